/*
 * Checks that Settings written to launcher.json under the root load back unchanged, and that
 * concurrent saves never leave a file a reader fails on. Values are picked to strain the JSON
 * writer: escapes, non-ASCII text, a fraction and a long beyond double precision.
 */
package renvotor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @TempDir Path root;

    @BeforeEach
    void useRoot() {
        Dirs.setRoot(root);
    }

    @Test
    void savedSettingsLoadBack() {
        Settings s = Settings.load();
        // One string holding non-ASCII letters, quotes, a backslash, a tab and a newline exercises
        // every escape the writer needs.
        s.jvmArgs = "-Dname=\"Світ \\ мій\"\t-Xmx2G\n";
        s.weatherLat = 50.4501;
        // This is 2^53 + 1, the first integer a double cannot hold, so it loads back exactly only
        // if it never passes through a double.
        s.cloudLast = 9_007_199_254_740_993L;
        s.proxyPort = 8080;
        s.quietMode = true;
        s.markPlayed("pack-1");

        // No save() call comes before this check, so one of the calls above must have written the
        // file.
        assertTrue(Files.isRegularFile(root.resolve("launcher.json")));
        Settings back = Settings.load();
        assertEquals(s.jvmArgs, back.jvmArgs);
        assertEquals(50.4501, back.weatherLat);
        assertEquals(9_007_199_254_740_993L, back.cloudLast);
        assertEquals(8080, back.proxyPort);
        assertTrue(back.quietMode);
        assertEquals(s.playedAt, back.playedAt);
    }

    @Test
    void savesFromSeveralThreadsNeverLeaveAHalfWrittenFile() throws Exception {
        Settings s = Settings.load();
        s.lastTab = "mods";
        s.save();
        List<Thread> savers = new ArrayList<>();
        // Two threads save 150 times each while the main thread loads 300 times. A load that
        // caught a truncated file would lose lastTab, and the assertion would fail.
        for (int i = 0; i < 2; i++) {
            Thread t = new Thread(() -> { for (int n = 0; n < 150; n++) s.save(); });
            t.start();
            savers.add(t);
        }
        try {
            for (int n = 0; n < 300; n++) assertEquals("mods", Settings.load().lastTab);
        } finally {
            // In finally, so the saver threads are joined even when an assertion fails.
            for (Thread t : savers) t.join();
        }
    }
}
