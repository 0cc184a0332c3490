/*
 * Checks Loaders.list against what stubs.Stand serves, clearing the cache first so earlier lookups
 * do not carry over between tests.
 */
package renvotor.core.loaders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class LoadersTest {

    @Test
    void fabricBuildsComeFromTheMetaWithTheFirstStableOneRecommended() throws Exception {
        stubs.Stand.up();
        Loaders.clearCache();
        // 0.16.10 has both flags false; 0.16.9 is the first with the third argument true and the
        // only one with the fourth true, matching the test name's first stable build recommended.
        assertEquals(List.of(new LoaderVersion("0.16.10", "0.16.10", false, false),
                        new LoaderVersion("0.16.9", "0.16.9", true, true),
                        new LoaderVersion("0.15.11", "0.15.11", true, false)),
                Loaders.list(LoaderKind.FABRIC, "1.20.1"));
        // An unknown game version gives an empty list rather than an error.
        assertEquals(List.of(), Loaders.list(LoaderKind.FABRIC, "0.0.0"));
    }

    @Test
    void mavenBuildsListNewestFirstSoTheNewestStableIsRecommended() throws Exception {
        stubs.Stand.up();
        Loaders.clearCache();
        // Builds come newest first, so the newest one with the third argument true is the one
        // marked in the fourth.
        assertEquals(List.of(new LoaderVersion("21.1.77", "21.1.77", true, true),
                        new LoaderVersion("21.1.72", "21.1.72", true, false)),
                Loaders.list(LoaderKind.NEOFORGE, "1.21.1"));
    }
}
