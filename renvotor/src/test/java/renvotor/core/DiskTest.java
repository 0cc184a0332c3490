/*
 * Builds a small launcher tree under a temporary root: an installed version, a child version that
 * inherits from it, two Java runtimes, two asset indexes, two asset objects and a partial
 * download. It then checks that each Disk cleanup plan picks only what no installed version needs.
 * The runtime plan keeps the runtime named by the parent's javaVersion component. The asset plan
 * keeps the index named by assetIndex and the objects that index lists. Applying the asset plan
 * deletes the planned files, and planning again finds nothing.
 */
package renvotor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskTest {

    /**
     * Creates the parent folders first so any nested path can be written in one call; returns the
     * written path, which lets callers take getParent() to get a folder.
     */
    static Path file(Path p, String text) throws Exception {
        Files.createDirectories(p.getParent());
        return Files.writeString(p, text);
    }

    @Test
    void cleanupsKeepWhatInstalledVersionsNeed(@TempDir Path root) throws Exception {
        Dirs.setRoot(root);
        file(Dirs.version("1.20.1").resolve("1.20.1.json"),
                "{\"javaVersion\":{\"component\":\"java-runtime-gamma\"},\"assetIndex\":{\"id\":\"5\"}}");
        file(Dirs.version("fabric-1.20.1").resolve("fabric-1.20.1.json"), "{\"inheritsFrom\":\"1.20.1\"}");
        file(Dirs.runtimes().resolve("java-runtime-gamma").resolve("release"), "17");
        Path old = file(Dirs.runtimes().resolve("jre-legacy").resolve("release"), "8").getParent();
        file(Dirs.assets().resolve("indexes").resolve("5.json"), "{\"objects\":{\"a\":{\"hash\":\"aa11\"}}}");
        Path oldIndex = file(Dirs.assets().resolve("indexes").resolve("1.json"), "{}");
        Path kept = file(Dirs.assets().resolve("objects").resolve("aa").resolve("aa11"), "k");
        Path stray = file(Dirs.assets().resolve("objects").resolve("bb").resolve("bb22"), "12345");
        Path part = file(root.resolve("saves").resolve("w.zip.part"), "xx");

        assertEquals(List.of(old), Disk.planRuntimes().paths());
        Disk.Cleanup assets = Disk.planAssets();
        assertEquals(List.of(oldIndex, stray), assets.paths());
        // 7 is the byte sum of the planned files: "{}" is 2 bytes and "12345" is 5.
        assertEquals(7, assets.bytes());
        assertEquals(List.of(part), Disk.planIntermediates().paths());

        assertEquals(7, Disk.apply(assets));
        assertFalse(Files.exists(stray));
        assertTrue(Files.exists(kept));
        assertTrue(Disk.planAssets().isEmpty());
        // The 2 bytes beyond assets, versions and runtime match the two-byte partial file under
        // saves, which none of those three areas covers.
        assertEquals(Disk.usage().total(), Disk.usage().assets() + Disk.usage().versions() + Disk.usage().runtime() + 2);
    }
}
