/*
 * Runs Uninstaller.schedule in a separate JVM whose main is this class, then waits for the
 * scheduled script to finish and delete itself. The test then checks whether the saves folder
 * survived: it must stay when data is kept and go when everything is removed.
 */
package renvotor.core.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;

class UninstallJobTest {

    /** A launcher process that schedules the uninstall and exits at once. */
    public static void main(String[] args) throws Exception {
        Dirs.setRoot(Path.of(args[0]));
        Uninstaller.schedule(Boolean.parseBoolean(args[1]));
    }

    private static void uninstall(Path root, boolean withData) throws Exception {
        // The child gets this JVM's java binary and classpath, plus the root and the flag as its
        // two arguments.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), UninstallJobTest.class.getName(),
                root.toString(), String.valueOf(withData)).inheritIO().start();
        // The script name carries the child's pid, which is known as soon as start returns.
        Path script = Path.of(System.getProperty("java.io.tmpdir"), "renvotor-uninstall-" + p.pid() + ".sh");
        p.waitFor();
        // Скрипт чекає на вихід процесу, прибирає і видаляє сам себе.
        for (int i = 0; i < 100 && Files.exists(script); i++) Thread.sleep(100);
        // The polling above waits at most 100 × 100 ms, about ten seconds.
        assertFalse(Files.exists(script));
    }

    @Test
    void dataStaysWithTheLauncherOnlyAndGoesWithEverything(@TempDir Path tmp) throws Exception {
        for (boolean withData : List.of(false, true)) {
            Path root = Files.createDirectories(tmp.resolve("root-" + withData).resolve("saves"));
            uninstall(root.getParent(), withData);
            // Here root is the saves folder, and it must exist exactly when withData is false.
            assertTrue(Files.exists(root) != withData);
        }
    }
}
