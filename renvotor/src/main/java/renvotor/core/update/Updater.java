package renvotor.core.update;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;

import renvotor.core.Dirs;
import renvotor.core.Progress;
import renvotor.util.Hash;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Self-update for the launcher itself.
 *
 * Flow: download(release) records a pending jar -> applyAndRestart() hands
 * the swap and relaunch to a helper script that waits for this JVM to exit.
 */
public final class Updater {

    /** The release feed URL. */
    public static final String FEED = "https://updates.example/releases.json";

    private static final String VERSION = "1.2.4";

    private Updater() {}

    public static String currentVersion() { return VERSION; }

    public static Path dir() { return Dirs.root().resolve("updates"); }

    private static Path pendingFile() { return dir().resolve("pending.json"); }

    /** The jar currently running, or null when not launched from a jar. */
    public static Path currentJar() {
        try {
            CodeSource cs = Updater.class.getProtectionDomain().getCodeSource();
            if (cs == null) return null;
            Path p = Path.of(cs.getLocation().toURI());
            return Files.isRegularFile(p) && p.toString().endsWith(".jar") ? p : null;
        } catch (URISyntaxException | RuntimeException e) { return null; }
    }

    /* ---------- Pending auto-install ---------- */

    /** Jar downloaded first, metadata second — so a pending record never
     *  points at a jar that isn't complete. */
    public record Pending(String version, Path jar) {}

    /** The downloaded update, if its jar exists and it's newer than this build; otherwise null. */
    public static Pending pending() {
        Path marker = pendingFile();
        if (!Files.isRegularFile(marker)) return null;
        try {
            Json j = Json.parse(Dirs.readString(marker));
            Path jar = Path.of(j.get("file").string(""));
            String v = j.get("version").string("");
            if (v.isBlank() || !Files.isRegularFile(jar)) { forget(); return null; }
            if (!Release.newer(v, VERSION)) { forget(); return null; }  // already incorporated
            return new Pending(v, jar);
        } catch (IOException | RuntimeException e) { return null; }
    }

    public static void forget() {
        try { Files.deleteIfExists(pendingFile()); } catch (IOException ignored) {}
    }

    /* ---------- Download ---------- */

    /** Downloads the launcher jar for this release and records it as
     *  pending. Throws on any problem; the caller logs. */
    public static Pending download(Release rel, Progress progress) throws IOException {
        if (!rel.downloadable()) throw new IOException(Lang.t("У цього випуску немає файлу для завантаження."));
        Files.createDirectories(dir());
        Path jar = dir().resolve("RenvoTor-" + rel.version() + ".jar");
        progress.status(Lang.t("Завантажуємо лаунчер ") + rel.version());
        long[] done = {0};
        Http.download(rel.url(), jar, null, n -> {
            done[0] += n;
            progress.bytes(done[0], rel.size());
        });
        progress.bytes(0, 0);

        if (!rel.sha256().isBlank() && !Hash.matches(jar, "SHA-256", rel.sha256())) {
            Files.deleteIfExists(jar);
            throw new IOException(Lang.t("Файл завантажився пошкодженим — оновлення скасовано."));
        }
        // Sanity: a jar is a zip — catch an HTML error page served with 200.
        if (Files.size(jar) < 100_000) {
            Files.deleteIfExists(jar);
            throw new IOException(Lang.t("Завантажене не схоже на лаунчер: файл замалий."));
        }

        Dirs.writeString(pendingFile(), Json.object()
                .put("version", rel.version())
                .put("file", jar.toAbsolutePath().toString())
                .put("downloaded", System.currentTimeMillis())
                .pretty());
        progress.log(Lang.t("Оновлення завантажено: ") + jar);
        return new Pending(rel.version(), jar);
    }

    /* ---------- Apply + restart ---------- */

    /**
     * Writes the platform helper script via {@link #writeHelper} and starts
     * it; the caller should exit the JVM afterwards. Throws when there's no
     * pending update or this process wasn't started from a launcher jar.
     */
    public static void applyAndRestart() throws IOException {
        Pending p = pending();
        if (p == null) throw new IOException(Lang.t("Немає завантаженого оновлення."));
        Path jar = currentJar();
        if (jar == null) throw new IOException(Lang.t("Лаунчер запущено не з jar-файлу — підміняти нічого. ")
                + Lang.t("Файл оновлення лежить у теці updates."));
        Path helper = writeHelper(p, jar);
        // The running jar is in use by this process, so the swap happens in
        // the helper script after we exit.
        List<String> cmd = OS.WINDOWS
                ? List.of("cmd", "/c", "start", "", "/min", helper.toAbsolutePath().toString())
                : List.of("/bin/sh", helper.toAbsolutePath().toString());
        new ProcessBuilder(cmd).directory(dir().toFile()).start();
        // Caller exits; the script swaps and relaunches.
    }

    /** This process's own jpackage launcher ({@code jpackage.app-path}),
     *  or null when not running from jpackage. */
    private static Path appLauncher() {
        String s = System.getProperty("jpackage.app-path", "");
        if (s.isBlank()) return null;
        Path p = Path.of(s);
        return Files.isRegularFile(p) ? p.toAbsolutePath() : null;
    }

    /** Best-effort path to this JVM's own java launcher {@code name}, falling
     *  back to its plain java binary, then to the bare name. */
    private static String javaBinary(String name) {
        Path bin = Path.of(System.getProperty("java.home", "")).resolve("bin").resolve(name);
        if (Files.isRegularFile(bin)) return bin.toAbsolutePath().toString();
        bin = Path.of(System.getProperty("java.home", ""))
                .resolve("bin").resolve(OS.WINDOWS ? "java.exe" : "java");
        return Files.isRegularFile(bin) ? bin.toAbsolutePath().toString() : name;
    }

    /**
     * Writes the wait-then-swap-then-relaunch helper script for this
     * platform into {@link #dir()} and returns its path.
     */
    static Path writeHelper(Pending p, Path jar) throws IOException {
        Files.createDirectories(dir());
        return OS.WINDOWS ? windowsHelper(p, jar) : unixHelper(p, jar);
    }

    private static Path windowsHelper(Pending p, Path jar) throws IOException {
        Path script = dir().resolve("apply-update.cmd");
        long pid = ProcessHandle.current().pid();
        // Relaunch through the jpackage launcher when there is one,
        // otherwise run the jar with this JVM's javaw; --dir keeps the same data folder.
        Path app = appLauncher();
        String relaunch = (app != null
                ? "start \"\" \"" + app + "\""
                : "start \"\" \"" + javaBinary("javaw.exe") + "\" -jar \"" + jar + "\"")
                + " --dir \"" + Dirs.root() + "\"";
        Files.writeString(script, String.join("\r\n", List.of(
                "@echo off",
                "chcp 65001 >nul",
                "rem Підміна лаунчера: чекаємо, поки він закриється, і копіюємо новий файл",
                ":wait",
                "tasklist /FI \"PID eq " + pid + "\" 2>nul | find \"" + pid + "\" >nul",
                "if not errorlevel 1 (",
                "  ping -n 2 127.0.0.1 >nul",
                "  goto wait",
                ")",
                "copy /y \"" + p.jar() + "\" \"" + jar + "\" >nul",
                "if errorlevel 1 goto done",
                "del /q \"" + p.jar() + "\" >nul 2>&1",
                "del /q \"" + pendingFile() + "\" >nul 2>&1",
                relaunch,
                ":done",
                "del /q \"%~f0\" >nul 2>&1",
                ""
        )), StandardCharsets.UTF_8);
        return script;
    }

    private static Path unixHelper(Pending p, Path jar) throws IOException {
        Path script = dir().resolve("apply-update.sh");
        long pid = ProcessHandle.current().pid();
        // Relaunch through the jpackage launcher when there is one,
        // otherwise run the jar with this JVM's java; --dir keeps the same data folder.
        Path app = appLauncher();
        String relaunch = (app != null
                ? quote(app)
                : quote(javaBinary("java")) + " -jar " + quote(jar)) + " --dir " + quote(Dirs.root()) + " &";
        Files.writeString(script, String.join("\n", new ArrayList<String>(List.of(
                "#!/bin/sh",
                "# Підміна лаунчера: чекаємо, поки він закриється, і копіюємо новий файл",
                "while kill -0 " + pid + " 2>/dev/null; do sleep 1; done",
                "cp -f " + quote(p.jar()) + " " + quote(jar) + " || exit 1",
                "rm -f " + quote(p.jar()) + " " + quote(pendingFile()),
                relaunch,
                "rm -f \"$0\""))) + "\n", StandardCharsets.UTF_8);
        script.toFile().setExecutable(true);
        return script;
    }

    /** Single-quotes a value for /bin/sh, escaping embedded single quotes. */
    private static String quote(Object value) {
        return "'" + value.toString().replace("'", "'\\''") + "'";
    }
}
