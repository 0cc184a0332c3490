/*
 * Drives the mod catalogue end to end in a temporary game folder: searching, picking the best
 * version for a game version and loader list, installing with required dependencies, scanning
 * installed jars for updates, and updating with dependents brought into line. Each test starts
 * from an empty folder, puts versions in by catalogue id, then reads the mods folder back through
 * InstalledMods to see the result. Failed aligned updates must leave the folder as it was before
 * the call.
 */
package renvotor.core.mods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Search, install with dependencies, check and update, against the Modrinth stand-in. */
class CatalogueTest {

    /**
     * The loader list passed to every search, scan and install, so only Fabric builds qualify.
     */
    static final List<String> FABRIC = List.of("fabric");

    @TempDir Path game;

    @BeforeAll
    static void stand() {
        // Runs once before any test, so every catalogue call below has something to answer it.
        stubs.Stand.up();
    }

    /**
     * Renders each installed mod as "title version", in the order InstalledMods.list returns them,
     * so assertions compare the whole folder at once.
     */
    List<String> installed() {
        return InstalledMods.list(game).stream().map(m -> m.title + " " + m.version).toList();
    }

    /**
     * Installs exactly one catalogue version as a mod, with no dependency resolution, which lets
     * tests set up an older or mismatched state.
     */
    void put(String versionId) throws IOException {
        ModInstall.install(game, "mod", Modrinth.byId(versionId));
    }

    @Test
    void searchAndInstallWithRequiredDependencies() throws IOException {
        Modrinth.Hit hit = Modrinth.search("iris", "mod", "1.20.1", FABRIC, 30).get(0);
        assertEquals("Iris Shaders", hit.title());
        Modrinth.Version best = Modrinth.best(hit.projectId(), "1.20.1", FABRIC);
        // The empty set means nothing counts as already installed, so every required dependency is
        // fetched; the result lists the added file names.
        ModInstall.Result r = ModInstall.installAll(game, best, "mod", "1.20.1", FABRIC, Set.of(), null);
        assertEquals(List.of("iris-mc1.20.1-1.6.11.jar", "sodium-fabric-0.5.8+mc1.20.1.jar"), r.added());
        assertEquals(List.of("Iris Shaders 1.6.11", "Sodium 0.5.8"), installed());

        // a pack goes to its own folder and pulls nothing
        Modrinth.Hit pack = Modrinth.search("", "resourcepack", "1.20.1", List.of(), 30).get(0);
        // Installing as "resourcepack" sends the file to resourcepacks instead of mods, and it
        // pulls no dependencies even though the Fabric list is passed.
        ModInstall.installAll(game, Modrinth.best(pack.projectId(), "1.20.1", List.of()), "resourcepack",
                "1.20.1", FABRIC, Set.of(), null);
        assertTrue(Files.exists(game.resolve("resourcepacks/Faithful-32x-1.20.1.zip")));
    }

    @Test
    void aDependencyWithNoBuildForTheGameIsReportedByTitle() throws IOException {
        // Asked for 1.16.5, the requested version's own file is still added as given, but the
        // dependency is looked up by game version, finds no build and is reported in missed by its
        // title rather than its id.
        ModInstall.Result r = ModInstall.installAll(game, Modrinth.byId("ZbLxU3p7"), "mod", "1.16.5", FABRIC,
                Set.of(), null);
        assertEquals(List.of("iris-mc1.20.1-1.6.11.jar"), r.added());
        assertEquals(List.of("Sodium"), r.missed());
        // an already installed project is not fetched again
        r = ModInstall.installAll(game, Modrinth.byId("gSoPJyVn"), "mod", "1.20.1", FABRIC, Set.of("P7dR8mSH"), null);
        assertEquals(List.of("modmenu-7.2.2.jar"), r.added());
    }

    @Test
    void checkAndUpdateBringsTheRequiredVersionAlong() throws IOException {
        put("kL7wQ8Hn");   // Iris 1.6.4
        put("rAfhHfow");   // Sodium 0.5.3
        List<ModFile> mods = InstalledMods.list(game);
        // The scan compares each installed file with the catalogue for 1.20.1 and Fabric; here
        // both the Iris and the Sodium files have newer versions.
        ModScan scan = ModScan.of(mods, "1.20.1", FABRIC);
        assertEquals(2, scan.updates());
        ModFile iris = mods.get(0);
        // Updating Iris alone also moves Sodium to the version the new Iris requires; the returned
        // lines name each mod brought along and its new version.
        List<String> along = ModInstall.updateAligned(game, iris, scan.updateFor(iris), scan, "1.20.1", FABRIC);
        assertEquals(List.of("Sodium → mc1.20.1-0.5.8"), along);
        assertEquals(List.of("Iris Shaders 1.6.11", "Sodium 0.5.8"), installed());
        // The replaced Iris jar is kept in BACKUP_DIR rather than deleted.
        assertTrue(Files.exists(game.resolve(ModInstall.BACKUP_DIR).resolve("iris-mc1.20.1-1.6.4.jar")));
        // A fresh scan after the update finds nothing left to update.
        assertEquals(0, ModScan.of(InstalledMods.list(game), "1.20.1", FABRIC).updates());
    }

    @Test
    void updateThatCannotBeAlignedRollsBackAndKeepsTheMod() throws IOException {
        put("Ka9xP1vB");   // Tooltip Fix 1.0.0 as tooltipfix.jar; 1.1.0 has the same file name
        put("2xQdCMyG");   // Cloth Config 11, while Tooltip Fix 1.1.0 needs 13
        put("tFw0iWAk");
        List<ModFile> mods = InstalledMods.list(game);
        ModScan scan = ModScan.of(mods, "1.20.1", FABRIC);
        ModFile fix = mods.stream().filter(m -> m.modId.equals("tooltipfix")).findFirst().orElseThrow();
        // The newer Tooltip Fix needs a Cloth Config the catalogue cannot supply for this setup,
        // so the update throws.
        assertThrows(IOException.class,
                () -> ModInstall.updateAligned(game, fix, scan.updateFor(fix), scan, "1.20.1", FABRIC));
        // Because the new file would have had the same name, this checks that the rollback
        // restored the old contents in place: version 1.0.0 is still what is read.
        assertEquals(List.of("Cloth Config API 11.1.106", "Fabric API 0.92.0+1.20.1", "Tooltip Fix 1.0.0"), installed());
    }

    @Test
    void aRollBackAlsoReturnsTheModsUpdatedAlongTheWay() throws IOException {
        put("kL7wQ8Hn");   // Iris 1.6.4
        put("rAfhHfow");   // Sodium 0.5.3, which the catalogue can bring to 0.5.8
        // a second, older Sodium the catalogue doesn't know, so nothing can align it
        Files.write(game.resolve("mods/sodium-old.jar"),
                ModFileTest.jar("fabric.mod.json", "{\"id\":\"sodium\",\"name\":\"Sodium\",\"version\":\"0.5.0\"}"));
        List<ModFile> mods = InstalledMods.list(game);
        ModScan scan = ModScan.of(mods, "1.20.1", FABRIC);
        // The update of Iris fails because this second Sodium cannot be brought to the required
        // version.
        assertThrows(IOException.class,
                () -> ModInstall.updateAligned(game, mods.get(0), scan.updateFor(mods.get(0)), scan, "1.20.1", FABRIC));
        // All three files are back at their first versions, including the Sodium 0.5.3 that had
        // already been moved to 0.5.8 during the failed attempt.
        assertEquals(List.of("Iris Shaders 1.6.4", "Sodium 0.5.3", "Sodium 0.5.0"), installed());
    }

    @Test
    void disabledModStaysDisabledAfterUpdate() throws IOException {
        put("rAfhHfow");
        ModFile off = InstalledMods.list(game).get(0);
        // Disabling renames the file, so the list is read again to get a ModFile that points at
        // the renamed jar.
        InstalledMods.setEnabled(off, false);
        ModFile sodium = InstalledMods.list(game).get(0);
        ModScan scan = ModScan.of(List.of(sodium), "1.20.1", FABRIC);
        Path now = ModInstall.update(game, sodium, scan.updateFor(sodium));
        // The new file keeps the .disabled suffix, so updating does not turn a switched-off mod
        // back on.
        assertEquals("sodium-fabric-0.5.8+mc1.20.1.jar.disabled", now.getFileName().toString());
        assertEquals(List.of("Sodium 0.5.8"), installed());
    }
}
