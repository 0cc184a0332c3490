/*
 * Reads mod metadata out of jar files built on the fly in a temporary mods folder, for Fabric,
 * Quilt, Forge and NeoForge formats, and checks the folder-level rules built on top of it. These
 * rules cover listing broken and disabled files, grouping files by a name cut from the file name,
 * disabling by that name, finding duplicate mod ids, and enabling, disabling and deleting. The jar
 * helper is also used by CatalogueTest to write mods the catalogue does not know.
 */
package renvotor.core.mods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.stats.Mods;

/** Reading a mod's metadata from its jar, and the rules the Mods tab builds on it. */
class ModFileTest {

    @TempDir Path game;

    /** A jar (zip) of name → text, or name → bytes for nested jars. */
    static byte[] jar(Object... nameAndContent) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < nameAndContent.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) nameAndContent[i]));
                Object c = nameAndContent[i + 1];
                // A byte[] content is written as is, so a jar built by this same method can be
                // nested inside another; anything else is written as UTF-8 text.
                zip.write(c instanceof byte[] b ? b : c.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // The bytes are taken only after the try block has closed the ZipOutputStream, since the
        // zip's closing directory is written on close and the archive is incomplete before it.
        return out.toByteArray();
    }

    Path put(String name, byte[] bytes) throws IOException {
        // Creates the mods folder if missing, so each test can put its first file without setup;
        // the name may include a subfolder that already exists.
        Path mods = Files.createDirectories(game.resolve("mods"));
        return Files.write(mods.resolve(name), bytes);
    }

    @Test
    void fabricQuiltForgeAndNeoForgeMetadata() throws IOException {
        ModFile fabric = ModFile.read(put("lib.jar", jar("fabric.mod.json", """
                {"id":"lib","name":"Lib","version":"2.1","description":"Line one\\n   line   two",
                 "depends":{"fabricloader":">=0.14","cloth-config":"*"},"provides":["lib-api"],
                 "jars":[{"file":"META-INF/jars/inner.jar"}]}""",
                "META-INF/jars/inner.jar", jar("fabric.mod.json", "{\"id\":\"lib-inner\"}"))));
        assertEquals("Lib", fabric.title);
        assertEquals("2.1", fabric.version);
        // Runs of whitespace, including the escaped line break, collapse to single spaces: "Line
        // one\n   line   two" becomes "Line one line two".
        assertEquals("Line one line two", fabric.description);
        // The provided ids gather the mod's own id, its declared provides and the ids of jars
        // nested under "jars", read from inside the inner jar.
        assertEquals(Set.of("lib", "lib-api", "lib-inner"), fabric.provides);
        // Every key of "depends" counts as required, including the loader itself.
        assertEquals(Set.of("fabricloader", "cloth-config"), fabric.requires("fabric"));
        // quilt без власного списку бере fabric-овий
        assertEquals(fabric.requires("fabric"), fabric.requires("quilt"));

        ModFile quilt = ModFile.read(put("q.jar", jar("quilt.mod.json", """
                {"quilt_loader":{"id":"q","version":"1.0","metadata":{"name":"Quilted"},
                 "depends":["qsl",{"id":"opt","optional":true},{"id":"need"}],"provides":[{"id":"q2"}]}}""")));
        assertEquals("Quilted", quilt.title);
        // Quilt depends entries may be plain strings or objects; objects marked optional are
        // dropped, so only qsl and need remain.
        assertEquals(Set.of("qsl", "need"), quilt.requires("quilt"));
        assertEquals(Set.of("q", "q2"), quilt.provides);

        ModFile forge = ModFile.read(put("f.jar", jar("META-INF/mods.toml", """
                modLoader="javafml"
                [[mods]]
                modId="ftools"
                version="${file.jarVersion}"
                displayName="Forge Tools"
                description='''
                Multi-line
                '''
                [[dependencies.ftools]]
                modId="minecraft"
                mandatory=true
                [[dependencies.ftools]]
                modId="jei"
                mandatory=false
                """, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nImplementation-Version: 3.4.5\r\n")));
        assertEquals("ftools", forge.modId);
        // The version placeholder in mods.toml is filled from Implementation-Version in the jar's
        // manifest, giving 3.4.5.
        assertEquals("3.4.5", forge.version);
        assertEquals(Set.of("forge"), forge.loaders);
        // Only dependencies with mandatory=true are required, so jei is left out.
        assertEquals(Set.of("minecraft"), forge.requires("forge"));

        ModFile neo = ModFile.read(put("n.jar", jar("META-INF/neoforge.mods.toml", """
                [[mods]]
                modId="nn"
                displayName="Neo"
                [[dependencies.nn]]
                modId="geckolib"
                type="required"
                """)));
        // The neoforge.mods.toml file name alone marks the jar as NeoForge, and type="required"
        // makes geckolib a requirement.
        assertEquals(Set.of("neoforge"), neo.loaders);
        assertEquals(Set.of("geckolib"), neo.requires("neoforge"));
    }

    @Test
    void brokenOrDisabledFilesStillListWithANameFromTheFile() throws IOException {
        put("sodium-fabric-0.5.8+mc1.20.1.jar.disabled", "not a zip".getBytes(StandardCharsets.UTF_8));
        put("Xaeros_Minimap_23.9.7_Fabric_1.20.4.jar", "nope".getBytes(StandardCharsets.UTF_8));
        put("readme.txt", "x".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(game.resolve("mods/sub"));
        put("sub/inner.jar", jar("fabric.mod.json", "{\"id\":\"inner\"}"));

        List<ModFile> list = InstalledMods.list(game);
        // Files that are not zips still list, with a name cut from the file name; readme.txt is
        // skipped because it is not a jar, and the jar in a subfolder is skipped because only the
        // top level is read.
        assertEquals(List.of("sodium", "Xaeros_Minimap"), list.stream().map(m -> m.title).toList());
        assertFalse(list.get(0).enabled);
        // activeName is the file name with the .disabled suffix dropped.
        assertEquals("sodium-fabric-0.5.8+mc1.20.1.jar", list.get(0).activeName());
        // A missing mods folder gives an empty list rather than an error.
        assertTrue(InstalledMods.list(game.resolve("nowhere")).isEmpty());
    }

    @Test
    void namesGroupVersionsOfOneMod() {
        // The name is the file name up to where version-like parts begin: a trailing version, an
        // mc-prefixed game version or a loader word after the name all get cut off.
        assertEquals("fabric-api", Mods.name("fabric-api-0.92.0+1.20.1.jar"));
        assertEquals("jei", Mods.name("jei-1.20.1-forge-15.2.0.27.jar"));
        assertEquals("iris", Mods.name("iris-mc1.20.1-1.6.11.jar"));
        assertEquals("sodium", Mods.name("sodium-fabric-0.5.8+mc1.20.1.jar.disabled"));
        assertEquals("forge", Mods.name("forge.jar"));
        // When nothing but a version is left, the whole stem is kept, so "1.2.3.jar" stays
        // "1.2.3".
        assertEquals("1.2.3", Mods.name("1.2.3.jar"));
        // Case is kept as in the file, so callers compare names ignoring case.
        assertTrue(Mods.name("sodium.jar").equalsIgnoreCase(Mods.name("Sodium-0.5.3.jar")));
    }

    @Test
    void sessionNamesAndDisablingByName() throws IOException {
        byte[] empty = jar("x", "y");
        put("sodium-fabric-0.5.3.jar", empty);
        put("sodium-fabric-0.5.8+mc1.20.1.jar", empty);
        put("lithium-fabric-mc1.20.1-0.11.2.jar", empty);
        put("iris-1.6.4.jar.disabled", empty);
        // Only enabled files count, so the disabled iris jar is absent, and the two Sodium files
        // give one name.
        assertEquals(List.of("lithium", "sodium"), Mods.list(game));
        // The match ignores case, and the count is the number of files renamed, here both Sodium
        // jars.
        assertEquals(2, Mods.disable(game, "SODIUM"));
        assertEquals(List.of("lithium"), Mods.list(game));
        assertTrue(Files.exists(game.resolve("mods/sodium-fabric-0.5.3.jar.disabled")));
        assertEquals(List.of(), Mods.list(game.resolve("nowhere")));
    }

    @Test
    void duplicatesCountOnlyEnabledFilesWithAnId() throws IOException {
        byte[] a = jar("fabric.mod.json", "{\"id\":\"a\"}");
        put("a-1.jar", a);
        put("a-2.jar", jar("fabric.mod.json", "{\"id\":\"a\",\"version\":\"2\"}"));
        put("b-1.jar", jar("fabric.mod.json", "{\"id\":\"b\"}"));
        put("b-2.jar.disabled", jar("fabric.mod.json", "{\"id\":\"b\",\"version\":\"2\"}"));
        put("plain-1.jar", jar("x", "1"));
        put("plain-2.jar", jar("x", "2"));
        // Only a is reported: b has one enabled file and one disabled one, and the plain jars have
        // no metadata id, so matching file names alone don't make them duplicates.
        assertEquals(Set.of("a"), InstalledMods.duplicates(InstalledMods.list(game)));
    }

    @Test
    void enableDisableAndDelete() throws IOException {
        put("lithium-0.11.2.jar", jar("fabric.mod.json", "{\"id\":\"lithium\"}"));
        ModFile mod = InstalledMods.list(game).get(0);
        // setEnabled returns the file's new path after the rename.
        Path off = InstalledMods.setEnabled(mod, false);
        assertEquals("lithium-0.11.2.jar.disabled", off.getFileName().toString());
        ModFile disabled = InstalledMods.list(game).get(0);
        assertFalse(disabled.enabled);
        // a file already there under the target name is not overwritten
        put("lithium-0.11.2.jar", jar("x", "other"));
        // Null means the rename was refused because a file already holds the target name.
        assertNull(InstalledMods.setEnabled(disabled, true));
        assertTrue(InstalledMods.delete(disabled));
        // Deleting the disabled file leaves only the unrelated jar that had taken its enabled
        // name.
        assertEquals(List.of("lithium-0.11.2.jar"), InstalledMods.list(game).stream().map(ModFile::fileName).toList());
    }
}
