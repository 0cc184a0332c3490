/*
 * Feeds hand-written [TCLPERF] lines into Perf.Recorder to check which samples and fields it keeps
 * and how it aggregates them, and checks Perf's JSON round trip and a missing entry.
 */
package renvotor.core.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import renvotor.util.Json;

class PerfTest {

    @Test
    void recorderAveragesUsableSamplesAndSkipsBrokenTokens() {
        Perf.Recorder r = new Perf.Recorder();
        r.feed("[TCLPERF] fps=-1 heapUsed=100 heapMax=4096 cpu=-1 gcMs=0");
        r.feed("[TCLPERF] fps=60 heapUsed=1000 heapMax=4096 cpu=0.40 gcMs=12");
        r.feed("[TCLPERF] fps=abc heapUsed=9999");
        r.feed("[TCLPERF] fps=30 heapUsed=1800 junk heapMax=4096 cpu=oops gcMs=8");
        for (int i = 0; i < 18; i++) r.feed("[TCLPERF] fps=90 heapUsed=1200 heapMax=4096 cpu=0.20 gcMs=1");
        Perf p = r.result();
        // Twenty usable samples: the fps=60 and fps=30 lines plus the 18 repeats, while the fps=-1
        // and fps=abc lines are dropped whole.
        assertEquals(20, p.samples());
        // (60 + 30 + 18 × 90) / 20 = 85.5, reported as 86.
        assertEquals(86, p.avgFps());
        assertEquals(30, p.lowFps());
        assertEquals(1800, p.peakHeapMb());
        assertEquals(4096, p.heapMaxMb());
        // Only 19 samples carry a readable cpu, because cpu=oops drops just that field: 0.40 + 18
        // × 0.20 = 4.0 over 19.
        assertEquals(4.0 / 19, p.avgCpu(), 1e-9);
        // gcMs is a sum: 12 + 8 + 18 × 1 = 38.
        assertEquals(38, p.gcMs());
    }

    @Test
    void noUsableSampleMeansNoPerfAndOldRowsHaveNone() {
        Perf.Recorder r = new Perf.Recorder();
        r.feed("[TCLPERF] fps=0 heapUsed=1 heapMax=2 cpu=0.5 gcMs=1");
        // A lone sample with fps=0 leaves nothing usable, so result() is null.
        assertNull(r.result());
        assertNull(Perf.fromJson(Json.object().get("pf")));
        Perf p = new Perf(60, 40, 900, 4096, -1, 5, 3);
        assertEquals(p, Perf.fromJson(Json.parse(p.toJson().toString())));
    }
}
