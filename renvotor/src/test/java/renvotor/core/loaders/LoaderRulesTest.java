/*
 * Checks how Loaders reads the game version from loader ids and builds, how LoaderKind is detected
 * from an id, and how ForgeInstaller forms maven versions for Forge and NeoForge.
 */
package renvotor.core.loaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Reading game versions back from loader ids and builds. */
class LoaderRulesTest {

    @Test
    void gameVersionComesOutOfEveryLoaderId() {
        assertEquals("1.20.1", Loaders.gameVersionOf(LoaderKind.FABRIC, "fabric-loader-0.15.0-1.20.1", "0.15.0"));
        assertEquals("1.21", Loaders.gameVersionOf(LoaderKind.QUILT, "quilt-loader-0.26.0-beta.1-1.21", ""));
        assertEquals("1.20.1", Loaders.gameVersionOf(LoaderKind.FORGE, "1.20.1-forge-47.2.0", "1.20.1-47.2.0"));
        // Newer NeoForge ids carry no game version, so it comes from the build: 21.1.77 gives
        // 1.21.1.
        assertEquals("1.21.1", Loaders.gameVersionOf(LoaderKind.NEOFORGE, "neoforge-21.1.77", ""));
        // NeoForge for 1.20.1 carries the game version in front of its build.
        assertEquals("1.20.1", Loaders.gameVersionOf(LoaderKind.NEOFORGE, "neoforge-1.20.1-47.1.106", "1.20.1-47.1.106"));
        // An id with no readable version gives an empty string.
        assertEquals("", Loaders.gameVersionOf(LoaderKind.NEOFORGE, "neoforge-x", ""));
        // 21.0.167 gives 1.21 with the zero dropped, a snapshot build keeps its snapshot name, and
        // a non-numeric build gives null.
        assertEquals("1.21", Loaders.mcVersionOf("21.0.167"));
        assertEquals("26.1-snapshot-1", Loaders.mcVersionOf("26.1.0.0-alpha+snapshot-1"));
        assertNull(Loaders.mcVersionOf("x.y"));
    }

    @Test
    void loaderKindIsReadFromTheId() {
        assertEquals(LoaderKind.NEOFORGE, LoaderKind.detect("neoforge-21.1.77"));
        assertEquals(LoaderKind.FORGE, LoaderKind.detect("1.20.1-forge-47.2.0"));
        assertEquals(LoaderKind.FABRIC, LoaderKind.detect("fabric-loader-0.15.0-1.20.1"));
        // A null id is read as VANILLA.
        assertEquals(LoaderKind.VANILLA, LoaderKind.detect(null));
        // For 1.20.1 both Forge and NeoForge put the game version in front of the build; newer
        // NeoForge builds stand alone.
        assertEquals("1.20.1-47.2.0", ForgeInstaller.mavenVersion(LoaderKind.FORGE, "1.20.1", "47.2.0"));
        assertEquals("1.20.1-47.1.106", ForgeInstaller.mavenVersion(LoaderKind.NEOFORGE, "1.20.1", "47.1.106"));
        assertEquals("21.1.77", ForgeInstaller.mavenVersion(LoaderKind.NEOFORGE, "1.21.1", "21.1.77"));
    }
}
