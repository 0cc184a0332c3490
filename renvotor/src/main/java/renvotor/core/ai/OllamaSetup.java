package renvotor.core.ai;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import renvotor.core.Dirs;
import renvotor.core.Progress;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Gets Ollama installed and running, since a model only runs on a running
 * Ollama. On Windows (non-ARM) it downloads the official installer and runs it
 * silently; elsewhere the user is pointed at the download page.
 */
public final class OllamaSetup {

    /**
     * Manifest with the installer's file name, size and SHA-256, kept under
     * {@code ai/ollama/}.
     */
    public static final String MANIFEST = "https://downloads.example/ai/ollama/ollama.json";

    /**
     * Fallback installer URL, used when the manifest is missing or invalid, so
     * that the install degrades to "download only" rather than to failure.
     */
    public static final String WINDOWS_SETUP = "https://ollama.com/download/OllamaSetup.exe";

    /**
     * The download source and its expected size in bytes. sha256 is 64 hex characters from the
     * manifest, or empty on the fallback path, where the size is the only check.
     */
    public record Setup(String url, long size, String sha256) {
    }

    /** Where Ollama stands. */
    public enum State {
        /** Answering on its port. */
        RUNNING,
        /** Present but not answering. */
        INSTALLED,
        /** Not found on the machine. */
        MISSING
    }

    private OllamaSetup() {
    }

    /** Checks whether Ollama answers, then whether it is installed. */
    public static State state() {
        // This is checked before find(), so an Ollama that answers counts as RUNNING even if no
        // executable is found on this machine.
        if (ModelInstaller.ollamaRunning()) {
            return State.RUNNING;
        }
        return find() != null ? State.INSTALLED : State.MISSING;
    }

    /** Whether the silent installer can be used here: Windows, not ARM. */
    public static boolean canInstall() {
        return OS.WINDOWS && !OS.ARM;
    }

    /**
     * Windows only. Where to download from and what it should weigh: the
     * manifest if it is reachable and valid, the page's own numbers otherwise.
     */
    public static Setup setup() throws IOException {
        try {
            Json json = Http.getJson(MANIFEST);
            String file = json.get("file").string("");
            // A missing size reads as 0, which fails the size > 0 test below and drops to the
            // fallback. A SHA-256 is 32 bytes, which is 64 hex characters.
            long size = json.get("size").asLong(0);
            String sha256 = json.get("sha256").string("");
            // `file` is resolved against the manifest's own URL, and only a
            // bare name is accepted: an absolute URL or a ../ segment would
            // point the installer outside ai/ollama/.
            if (!file.isBlank() && !file.contains("/") && !file.contains("\\")
                    && size > 0 && sha256.length() == 64) {
                // resolve() replaces the manifest's last path segment, so a bare name lands in the
                // same directory as ollama.json.
                return new Setup(
                        URI.create(MANIFEST).resolve(file).toString(), size, sha256);
            }
        } catch (IOException | RuntimeException ignore) {
            // Fall through to the page. A bad manifest must not be what stops
            // someone installing.
        }
        // No hash is known here. A size is still worth having - it at least
        // fails the obviously-truncated case.
        return new Setup(WINDOWS_SETUP, Http.size(WINDOWS_SETUP), "");
    }

    /**
     * Finds an installed Ollama without starting it: the standard install
     * location first, then every PATH entry.
     */
    static Path find() {
        String exe = OS.WINDOWS ? "ollama.exe" : "ollama";
        if (OS.WINDOWS) {
            // The standard per-user install dir, checked first because it may
            // be missing from PATH.
            String local = System.getenv("LOCALAPPDATA");
            if (local != null) {
                Path p = Path.of(local, "Programs", "Ollama", exe);
                if (Files.isRegularFile(p)) {
                    return p;
                }
            }
        }
        if (OS.MAC) {
            // macOS keeps the CLI inside the app bundle.
            Path p = Path.of("/Applications/Ollama.app/Contents/Resources/ollama");
            if (Files.isRegularFile(p)) {
                return p;
            }
        }
        String path = System.getenv("PATH");
        if (path != null) {
            // The separator is ';' on Windows and ':' elsewhere. Blank entries are skipped because
            // Path.of("", exe) would resolve against the working directory.
            for (String dir : path.split(java.io.File.pathSeparator)) {
                if (dir.isBlank()) {
                    continue;
                }
                try {
                    Path p = Path.of(dir.trim(), exe);
                    if (Files.isRegularFile(p)) {
                        return p;
                    }
                } catch (RuntimeException ignore) {
                    // A malformed PATH entry shouldn't stop us checking the rest.
                }
            }
        }
        // Null means nothing was found; state() reports that as MISSING.
        return null;
    }

    /**
     * Gets Ollama running: installing it if this machine has no Ollama at all,
     * and starting it if nothing answers.
     *
     * <p>Checks {@link ModelInstaller#ollamaRunning()} itself rather than
     * trusting an earlier snapshot, since Ollama can have started in the
     * meantime.
     */
    public static void ensure(Progress progress) throws IOException {
        if (ModelInstaller.ollamaRunning()) {
            return;
        }
        Path run = find();
        if (run == null) {
            if (!canInstall()) {
                throw new IOException(Lang.t("Ollama не встановлена. Візьміть її на ")
                        + "https://ollama.com/download");
            }
            // Wait up to 15 seconds for the installer to bring Ollama up by itself.
            install(setup(), progress);
            // The installer may start Ollama itself; only if it does not,
            // look for the installed executable and start it.
            if (waitRunning(progress, 15)) {
                return;
            }
            // System.getenv sees only this process's environment, so a PATH change made by the
            // installer is invisible here. The fixed install location is what finds a fresh
            // install.
            run = find();
            if (run == null) {
                throw new IOException(Lang.t("Установник Ollama завершився, але ollama.exe не знайдено"));
            }
        }
        // Also reached when Ollama is installed but not answering.
        start(run, progress);
    }

    /**
     * Downloads and runs the silent installer, reporting download bytes
     * through {@code progress}, then an indeterminate wait while it installs.
     */
    private static void install(Setup setup, Progress progress) throws IOException {
        // A fixed path is used so that an interrupted download resumes into the same file on the
        // next attempt.
        Path is = Dirs.root().resolve("ai").resolve("OllamaSetup.exe");
        long size = setup.size();
        progress.status(Lang.t("Завантажуємо Ollama…"));
        try {
            // Checked by SHA-256 when the manifest carries one, by size
            // otherwise. Resumes an interrupted download.
            Http.downloadResumable(setup.url(), is, setup.sha256(), size,
                    done -> progress.bytes(done, size), progress::cancelled);
        } catch (java.util.concurrent.CancellationException c) {
            // A cancelled download surfaces as Progress.Cancelled, the same as any other cancel.
            throw new Progress.Cancelled();
        }
        // Checking again here means a cancel that arrives just as the download finishes still
        // stops the installer from starting.
        progress.checkCancelled();

        progress.status(Lang.t("Встановлюємо Ollama…"));
        progress.bytes(0, 0);
        // These are Inno Setup switches: no wizard, no message boxes, no reboot, no opening
        // prompt. Output is discarded, so an unread pipe cannot fill up and stall the installer.
        try {
            // A time limit, so an installer that never exits cannot block
            // this method forever.
            Process p = new ProcessBuilder(is.toString(),
                    "/VERYSILENT", "/SUPPRESSMSGBOXES", "/NORESTART", "/SP-")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // On timeout the installer is killed before the error is raised.
            if (!p.waitFor(10, java.util.concurrent.TimeUnit.MINUTES)) {
                p.destroyForcibly();
                throw new IOException(Lang.t("Установник Ollama не завершився за 10 хвилин"));
            }
            // Any nonzero exit is a failure. The downloaded installer is deleted only after a zero
            // exit, so on any error it stays on disk.
            if (p.exitValue() != 0) {
                throw new IOException(Lang.t("Установник Ollama завершився з кодом ")
                        + p.exitValue());
            }
        } catch (InterruptedException e) {
            // Restore the interrupt flag so callers up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new IOException(Lang.t("Установлення Ollama перервано"), e);
        }
        Files.deleteIfExists(is);
        progress.log(Lang.t("Ollama встановлено."));
    }

    /**
     * Starts Ollama and waits for it to actually answer, because "running the
     * executable" and "having a port" are different things and the second is
     * the one that matters.
     */
    private static void start(Path run, Progress progress) throws IOException {
        progress.status(Lang.t("Запускаємо Ollama…"));
        progress.bytes(0, 0);
        // `ollama app.exe` (the tray app) when it sits next to the
        // executable, `ollama serve` otherwise.
        Path app = run.resolveSibling("ollama app.exe");
        (Files.isRegularFile(app)
                ? new ProcessBuilder(app.toString())
                : new ProcessBuilder(run.toString(), "serve"))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();

        // The started process is not waited on and not kept. Success means the port answers within
        // 30 seconds.
        if (!waitRunning(progress, 30)) {
            throw new IOException(Lang.t("Ollama запущено, але вона не відповідає: ")
                    + AiConfig.url());
        }
    }

    /**
     * Polls {@link ModelInstaller#ollamaRunning()} every half second.
     *
     * @return {@code true} if Ollama answered within {@code maxSeconds}.
     */
    private static boolean waitRunning(Progress progress, int maxSeconds) {
        // There are two polls per second, so maxSeconds = 15 gives 30 polls of 500 ms. A cancel
        // between polls throws out of the loop.
        for (int i = 0; i < maxSeconds * 2; i++) {
            if (ModelInstaller.ollamaRunning()) {
                return true;
            }
            progress.checkCancelled();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // With the flag restored, an interrupt reads as "not running".
                return false;
            }
        }
        // One last check, so the final half-second sleep still counts.
        return ModelInstaller.ollamaRunning();
    }
}
