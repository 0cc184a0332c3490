package renvotor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Importing, exporting and forgetting packs kept in folders. */
class PackFoldersTest {

    @TempDir Path root;

    @Test
    void aForgeFolderWithoutItsBuildGetsTheRecommendedOne() throws Exception {
        stubs.Stand.up();
        Dirs.setRoot(root);
        Path folder = root.resolve("elsewhere/Create");
        Files.createDirectories(folder.resolve(".minecraft"));
        Files.writeString(folder.resolve("mmc-pack.json"), "{\"components\":[{\"uid\":\"net.minecraft\",\"version\":\"1.20.1\"},"
                + "{\"uid\":\"net.minecraftforge\",\"version\":\"\"}]}");
        Profile p = FolderImport.fromFolder(folder, true);
        assertEquals("1.20.1-forge-47.2.0", p.versionId);
        assertEquals("1.20.1-47.2.0", p.loaderVersion);
        assertEquals(folder.resolve(".minecraft").toString(), p.gameDir);
    }

    @Test
    void aDeletedPrismPackStaysDeletedAndAnExportComesBack() throws Exception {
        Dirs.setRoot(root);
        Path folder = root.resolve("profiles/Old");
        Files.createDirectories(folder.resolve(".minecraft"));
        Files.writeString(folder.resolve("mmc-pack.json"), "{\"components\":[{\"uid\":\"net.minecraft\",\"version\":\"1.20.1\"}]}");
        Profiles profiles = Profiles.load();
        Profile p = profiles.all().get(0);
        Path export = root.resolve("old.json");
        profiles.export(p, export);
        profiles.remove(p);
        FolderImport.forget(p);
        assertTrue(FolderImport.adopt(profiles).isEmpty());
        assertTrue(profiles.all().isEmpty());
        Profile back = profiles.importFrom(export);
        assertEquals("1.20.1", back.versionId);
        assertEquals(back, profiles.active());
    }
}
