/*
 * Checks which game versions MclSkin accepts, and that installing it into a modded game folder
 * replaces an older copy, leaves other skin mods in place, is idempotent, and refuses loaders it
 * has no build for. It also checks that InGameSkin stores a player's PNG where the skin mods read
 * it.
 */
package renvotor.core.mods;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.loaders.LoaderKind;
import renvotor.core.skins.InGameSkin;

class MclSkinTest {

    @TempDir
    Path game;

    @Test
    void onlyReleasesFromOneFourteenOn() {
        // Only plain numbered releases of 1.14 and later pass, including a number like 26.1;
        // snapshots, pre-releases, loader-prefixed ids and an empty string are all refused.
        assertTrue(MclSkin.supports("1.14"));
        assertTrue(MclSkin.supports("1.20.1"));
        assertTrue(MclSkin.supports("26.1"));
        assertFalse(MclSkin.supports("1.13.2"));
        assertFalse(MclSkin.supports("24w33a"));
        assertFalse(MclSkin.supports("1.21-pre1"));
        assertFalse(MclSkin.supports("fabric-loader-0.16.10-1.21"));
        assertFalse(MclSkin.supports(""));
    }

    /** Скін офлайн-ніка у збірці: мод під загрузчик (старий прибрано) і PNG для обох модів скінів. */
    @Test
    void putsTheModAndTheSkinIntoAModdedPack() throws IOException {
        stubs.Stand.up();
        Path mods = Files.createDirectories(game.resolve("mods"));
        // An older mclskin jar is placed here first so the install has something to replace.
        Files.writeString(mods.resolve("mclskin-fabric-0.9.jar"), "old");
        // A CustomSkinLoader jar is placed here to show that the install leaves other skin mods
        // alone and that customSkinLoader detects them.
        Files.writeString(mods.resolve("CustomSkinLoader_Fabric-14.20.jar"), "csl");
        List<String> log = new ArrayList<>();

        MclSkin.install(game, LoaderKind.FABRIC, "1.20.1", log::add);
        // The second call finds the current jar already there and logs nothing, which is why the
        // log holds a single line after two installs.
        MclSkin.install(game, LoaderKind.FABRIC, "1.20.1", log::add);
        assertEquals(1, log.size());
        try (Stream<Path> s = Files.list(mods)) {
            assertEquals(List.of("CustomSkinLoader_Fabric-14.20.jar", "mclskin-fabric-1.0.0.jar"),
                    s.map(p -> p.getFileName().toString()).sorted().toList());
        }
        assertTrue(MclSkin.customSkinLoader(game));

        Path png = Files.write(game.resolve("skin.png"), new byte[] {1, 2, 3});
        // The PNG bytes are copied unchanged to mclskin/skins under the player's name.
        InGameSkin.put(game, "Steve", png, log::add);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(game.resolve("mclskin/skins/Steve.png")));
        assertTrue(InGameSkin.hasSkin(game, "Steve"));

        // Vanilla has no mod loader and Paper is a server core, so both installs fail with
        // IOException.
        assertThrows(IOException.class, () -> MclSkin.install(game, LoaderKind.VANILLA, "1.20.1", log::add));
        assertThrows(IOException.class, () -> MclSkin.install(game, LoaderKind.PAPER, "1.20.1", log::add));
    }
}
