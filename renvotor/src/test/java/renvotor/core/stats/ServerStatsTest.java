/*
 * Feeds ServerStats a start, console lines and a stop for one server, then loads it again from the
 * same root to check what was saved: starts, peak online, per-player time and uptime.
 */
package renvotor.core.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;

class ServerStatsTest {

    @Test
    void joinsAndLeavesCountTimePeakAndSurviveARestart(@TempDir Path root) throws Exception {
        Dirs.setRoot(root);
        ServerStats st = ServerStats.load();
        st.started("srv");
        st.line("srv", "[12:00:00] [Server thread/INFO]: Steve joined the game");
        st.line("srv", "[12:00:00 INFO]: Alex joined the game");
        // This chat line holds the join phrase inside a message, yet onlineNow lists only the two
        // players from the real join lines.
        st.line("srv", "[12:00:01] [Server thread/INFO]: <Bob> Mallory joined the game");
        assertEquals(Map.of("Steve", "srv", "Alex", "srv"), st.onlineNow());
        // The pause lets the recorded uptime reach at least one second.
        Thread.sleep(1100);
        st.line("srv", "[12:00:02] [Server thread/INFO]: Steve left the game");
        st.stopped("srv");

        ServerStats again = ServerStats.load();
        ServerStats.Entry e = again.of("srv");
        assertEquals(1, e.starts);
        assertEquals(2, e.peakOnline);
        // Both joined players have an entry, including the one still online at the stop.
        assertEquals(2, e.players.size());
        assertTrue(e.uptimeSeconds >= 1);
        // timeOf finds the player from a lower-case name.
        assertEquals(e.players.get("Steve"), again.timeOf("steve"));
        // An unknown server gives an entry with zero starts rather than null.
        assertEquals(0, again.of("nope").starts);
        assertTrue(again.onlineNow().isEmpty());
    }
}
