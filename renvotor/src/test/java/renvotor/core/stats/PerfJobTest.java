/*
 * Runs the game stub in a child JVM with the Perf agent attached and reads the child's merged
 * output line by line. Each line tagged [TCLPERF] goes to a Perf.Recorder, and the test then
 * checks the exit code and that the result has samples, an average fps above 10 and a positive
 * heap maximum.
 */
package renvotor.core.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;

class PerfJobTest {

    @Test
    void theAgentInTheGameJvmFeedsTheRecorder(@TempDir Path root) throws Exception {
        Dirs.setRoot(root);
        // The child's classpath is the directory or jar that the stub's Main class was loaded
        // from.
        Path game = Path.of(stubs.game.Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The child uses the java binary of the running JVM, and stderr is merged into stdout so
        // the single reader below drains both streams.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Dstubs.game=quit:5", "-javaagent:" + Perf.agent(),
                "-cp", game.toString(), "stubs.game.Main", "--gameDir", root.toString())
                .redirectErrorStream(true).start();
        Perf.Recorder recorder = new Perf.Recorder();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = out.readLine()) != null; ) if (line.startsWith("[TCLPERF]")) recorder.feed(line);
        }
        assertEquals(0, p.waitFor());
        Perf perf = recorder.result();
        assertTrue(perf.samples() >= 1 && perf.avgFps() > 10 && perf.heapMaxMb() > 0, String.valueOf(perf));
    }
}
