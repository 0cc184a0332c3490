/*
 * Checks three ways a pack becomes a Profile: a foreign instance folder described by
 * mmc-pack.json, an exported profile file, and a Modrinth modpack archive. FolderImport reads the
 * folder's components into a version id, and Profiles.load adopts instance folders found under
 * profiles. FolderImport.forget keeps a removed folder from being adopted again, while importing
 * an export brings the pack back. The modpack test downloads a pack file, installs it with its
 * loader and checks the mods folder.
 */
package renvotor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.mods.Modpack;
import renvotor.core.mods.ModpackInstall;
import renvotor.core.mods.Modrinth;
import renvotor.util.Http;

/** Packs from folders, exported files and Modrinth modpacks; forgetting a deleted one. */
class PacksTest {

    @TempDir Path root;

    @Test
    void aForgeFolderWithoutItsBuildGetsTheRecommendedOne() throws Exception {
        // The hosts are needed because an empty loader version makes the import look up the
        // recommended build.
        stubs.Stand.up();
        Dirs.setRoot(root);
        Path folder = root.resolve("elsewhere/Create");
        Files.createDirectories(folder.resolve(".minecraft"));
        Files.writeString(folder.resolve("mmc-pack.json"), "{\"components\":[{\"uid\":\"net.minecraft\",\"version\":\"1.20.1\"},"
                + "{\"uid\":\"net.minecraftforge\",\"version\":\"\"}]}");
        // The empty build resolves to "1.20.1-47.2.0", giving the version id
        // "1.20.1-forge-47.2.0". The game folder is the .minecraft inside the instance.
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
        // Loading adopts the folder placed under profiles, so it becomes the first profile.
        Profiles profiles = Profiles.load();
        Profile p = profiles.all().get(0);
        Path export = root.resolve("old.json");
        // The export is written before removal, so the file outlives the profile.
        profiles.export(p, export);
        profiles.remove(p);
        // Without forget, the folder still under profiles would be adopted again by the next adopt
        // call.
        FolderImport.forget(p);
        assertTrue(FolderImport.adopt(profiles).isEmpty());
        assertTrue(profiles.all().isEmpty());
        // An imported profile also becomes the active one.
        Profile back = profiles.importFrom(export);
        assertEquals("1.20.1", back.versionId);
        assertEquals(back, profiles.active());
    }

    @Test
    void aModrinthPackInstallsWithItsLoaderAndMods() throws Exception {
        stubs.Stand.up();
        Dirs.setRoot(root);
        VersionIndex index = new VersionIndex();
        index.refresh();
        Modrinth.Version v = Modrinth.byId("Nr8jH5dW");
        Path file = root.resolve(v.file().name());
        // The download is checked against the sha1 that the version lists before the file is
        // tested as a pack.
        Http.download(v.file().url(), file, v.file().sha1(), null);
        assertTrue(Modpack.looksLikePack(file));
        Settings settings = new Settings();
        settings.autoJava = false;
        // This Progress omits cancelled(), so the interface must give it a default; the object
        // only silences output.
        Profile p = ModpackInstall.install(Modpack.read(file), "", Profiles.load(), settings, index, new Progress() {
            @Override public void status(String text) { }
            @Override public void bytes(long done, long total) { }
            @Override public void log(String line) { }
        });
        assertEquals("Cozy Fabric 1.0.0", p.name);
        assertEquals("fabric-loader-0.15.11-1.20.1", p.versionId);
        assertTrue(Files.isRegularFile(Dirs.version(p.versionId).resolve(p.versionId + ".json")));
        // The pack's mods land in the profile's game folder; four files are expected there.
        try (var mods = Files.list(Path.of(p.gameDir, "mods"))) {
            assertEquals(4, mods.count());
        }
    }
}
