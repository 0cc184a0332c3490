package renvotor.core.update;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import renvotor.core.Dirs;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Removes RenvoTor from this machine. The app can't delete its own jar or
 * its own data directory while it's running, so the actual deletion is
 * deferred to a tiny helper script that waits for us to exit first.
 *
 * Removes the program (the jar, or a jpackage bundle containing its
 * {@code app/} folder) and, optionally, the data tree at {@link #data()}.
 */
public final class Uninstaller {

    private Uninstaller() {}

    /**
     * Best guess at what "the RenvoTor installation" means on this machine:
     *  - running from a jpackage bundle: the folder containing {@code app/} —
     *    the whole bundle, runtime included.
     *  - running from a jar directly: that jar.
     *  - anything else (no running jar): null — refuse to guess.
     */
    public static Path program() {
        Path jar = Updater.currentJar();
        if (jar == null) return null;
        Path app = jar.getParent();
        if (app != null && app.getFileName() != null && "app".equalsIgnoreCase(app.getFileName().toString())) {
            Path bundle = app.getParent();
            // Only if it looks like a real jpackage bundle root (has the
            // launcher exe, or a bin/ dir next to this app/) — never blindly
            // walk up for, e.g., a raw jar sitting in some random folder.
            if (bundle != null && (Files.exists(bundle.resolve("RenvoTor.exe"))
                    || Files.exists(bundle.resolve("bin")))) return bundle;
        }
        return jar;
    }

    /** The launcher's data folder ({@link Dirs#root()}). */
    public static Path data() { return Dirs.root(); }

    /**
     * Spawns a detached script that waits for this JVM to exit, then deletes
     * {@link #program()} (when known) and {@link #data()} (if deleteData).
     * The caller should exit once this returns.
     */
    public static void schedule(boolean deleteData) throws IOException {
        Path program = program();
        Path data = data();
        long pid = ProcessHandle.current().pid();
        Path tmp = Path.of(System.getProperty("java.io.tmpdir"));
        if (OS.WINDOWS) {
            // Poll until this pid is no longer listed before deleting anything.
            Path script = tmp.resolve("renvotor-uninstall-" + pid + ".cmd");
            StringBuilder sb = new StringBuilder()
                    .append("@echo off\r\n")
                    .append("chcp 65001 >nul\r\n")
                    .append(":wait\r\n")
                    .append("tasklist /FI \"PID eq ").append(pid).append("\" 2>nul | find \"").append(pid).append("\" >nul && (timeout /t 1 /nobreak >nul & goto wait)\r\n");
            if (program != null) sb.append(remove(program, true));
            if (deleteData) sb.append(remove(data, true));
            sb.append("del \"%~f0\"\r\n");
            Files.writeString(script, sb.toString(), StandardCharsets.UTF_8);
            // `start` detaches it so it outlives this JVM.
            new ProcessBuilder("cmd", "/c", "start", "\"\"", "/min", "cmd", "/c", script.toString()).start();
        } else {
            Path script = tmp.resolve("renvotor-uninstall-" + pid + ".sh");
            StringBuilder sb = new StringBuilder()
                    .append("#!/bin/sh\n")
                    .append("while kill -0 ").append(pid).append(" 2>/dev/null; do sleep 1; done\n");
            if (program != null) sb.append("rm -rf '").append(program.toString().replace("'", "'\\''")).append("'\n");
            if (deleteData) sb.append("rm -rf '").append(data.toString().replace("'", "'\\''")).append("'\n");
            sb.append("rm -f \"$0\"\n");
            Files.writeString(script, sb.toString(), StandardCharsets.UTF_8);
            script.toFile().setExecutable(true);
            new ProcessBuilder("sh", script.toString()).start();
        }
    }

    private static String remove(Path path, boolean recursive) {
        String p = path.toAbsolutePath().toString();
        if (Files.isDirectory(path))
            return "rmdir /s /q \"" + p + "\"\r\n";
        return "del /f /q \"" + p + "\"\r\n";
    }

    /** Human-readable summary of exactly what gets deleted, for the confirmation prompt. */
    public static String describe(boolean deleteData) {
        Path program = program();
        StringBuilder sb = new StringBuilder();
        sb.append(program == null ? "" : Lang.t("Програма: ") + program + "\n");
        if (deleteData) sb.append(Lang.t("Дані: ") + data() + "\n");
        return sb.toString();
    }
}
