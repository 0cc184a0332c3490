/*
 * Builds Session lists with the helper s and checks that PerfTrends.of groups measured sessions by
 * build, names each group and keeps its latest session. It also checks that a drop is reported,
 * with the mods that came in with it, only while it lasts.
 */
package renvotor.core.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class PerfTrendsTest {

    /**
     * An empty build leaves the pack name empty, and a negative fps gives a session with no Perf.
     */
    static Session s(String build, long start, int fps, List<String> mods) {
        return new Session("#A12345", "", "", build, build.isEmpty() ? "" : "Pack " + build, "1.20.1", "FABRIC",
                start, 600, 0, mods, fps < 0 ? null : new Perf(fps, fps / 2, 1000, 4096, 0.3, 0, 10));
    }

    @Test
    void groupsMeasuredSessionsAndNamesTheModsBehindADrop() {
        List<PerfTrends.Build> trends = PerfTrends.of(List.of(
                s("a", 1, 100, List.of("sodium")),
                s("a", 2, 110, List.of("sodium")),
                s("a", 3, -1, List.of("sodium")),
                s("", 4, 70, List.of()),
                s("a", 5, 60, List.of("sodium", "shaders")),
                s("a", 6, 62, List.of("sodium", "shaders"))));
        assertEquals(2, trends.size());
        PerfTrends.Build a = trends.get(0);
        assertEquals("Pack a", a.name());
        // Four of the five sessions of build a count, because the one without Perf is left out.
        assertEquals(4, a.sessions().size());
        assertEquals(6, a.last().start());
        // Before the drop the sessions run at 100 and 110 fps, averaging 105, and the mod
        // "shaders" appears only from the drop on.
        assertEquals(new PerfTrends.Drop(105, 60, List.of("shaders")), a.drop());
        // The session with no build forms its own group, named from game version and loader.
        assertEquals("1.20.1 · Fabric", trends.get(1).name());
    }

    @Test
    void aRecoveredDropIsNotShown() {
        // The later session at 95 fps brings the build back near its earlier level, so no drop is
        // kept.
        assertNull(PerfTrends.of(List.of(s("a", 1, 100, List.of()), s("a", 2, 50, List.of("x")),
                s("a", 3, 95, List.of("x")))).get(0).drop());
    }
}
