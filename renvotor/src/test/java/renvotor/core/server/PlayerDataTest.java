/*
 * Writes gzip-compressed NBT player files by hand into a server's world folder and checks what
 * PlayerData reads from them. It covers health, food, level, game mode, dimension, rounded
 * position, inventory and ender chest places, as well as operators, the world folder chosen from
 * level-name, and the world's size. Online names are merged with players found on disk.
 */
package renvotor.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.util.Lang;

class PlayerDataTest {

    /**
     * Writes an NBT tag header: one type byte, then the name in the modified UTF-8 that writeUTF
     * uses, the same encoding NBT uses for names.
     */
    private static void tag(DataOutputStream out, int type, String name) throws IOException {
        out.writeByte(type);
        out.writeUTF(name);
    }

    /** An item compound: Slot, id, and the count as an int (1.20.5+) or the older byte Count. */
    private static void item(DataOutputStream out, int slot, String id, int count, boolean old) throws IOException {
        tag(out, 1, "Slot");
        out.writeByte(slot);
        tag(out, 8, "id");
        out.writeUTF(id);
        if (old) {
            tag(out, 1, "Count");
            out.writeByte(count);
        } else {
            tag(out, 3, "count");
            out.writeInt(count);
        }
        // Type 0 is the end tag that closes the item compound.
        out.writeByte(0);
    }

    /**
     * With full set, the player is in creative mode and carries two items in the inventory;
     * otherwise the inventory list is empty. The ender chest always holds one diamond.
     */
    private static void playerFile(Path file, boolean full) throws IOException {
        Files.createDirectories(file.getParent());
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            // The root is a compound (type 10) with an empty name; the tags after it are its
            // fields until the end tag at the bottom.
            tag(out, 10, "");
            tag(out, 5, "Health");
            out.writeFloat(17.5f);
            tag(out, 3, "foodLevel");
            out.writeInt(18);
            tag(out, 3, "XpLevel");
            out.writeInt(7);
            tag(out, 3, "playerGameType");
            out.writeInt(full ? 1 : 0);
            tag(out, 8, "Dimension");
            out.writeUTF("minecraft:the_nether");
            // A list tag (9) is followed by its element type, here 6 for doubles, then its length,
            // 3, then the values.
            tag(out, 9, "Pos");
            out.writeByte(6);
            out.writeInt(3);
            out.writeDouble(10.4);
            out.writeDouble(70);
            out.writeDouble(-3.6);
            tag(out, 9, "Inventory");
            // An empty inventory is still written as a list of compounds with length 0.
            out.writeByte(10);
            out.writeInt(full ? 2 : 0);
            if (full) {
                item(out, 0, "minecraft:torch", 32, false);
                // Slot 102 uses the old byte Count, so both count styles are read in one file.
                item(out, 102, "minecraft:iron_chestplate", 1, true);
            }
            tag(out, 9, "EnderItems");
            out.writeByte(10);
            out.writeInt(1);
            item(out, 4, "minecraft:diamond", 3, false);
            out.writeByte(0);
        }
    }

    @Test
    void playersFromWorldFilesAndOnlineNames(@TempDir Path dir) throws IOException {
        ServerInstance s = new ServerInstance();
        s.dir = dir.toString();
        Files.writeString(dir.resolve("server.properties"), "level-name=my world\n");
        String steve = "11111111-2222-3333-4444-555555555555";
        // usercache.json maps the UUID of Steve's file to his name; without it the file could not
        // be named.
        Files.writeString(dir.resolve("usercache.json"), "[{\"name\":\"Steve\",\"uuid\":\"" + steve + "\"}]");
        Files.writeString(dir.resolve("ops.json"), "[{\"uuid\":\"" + steve + "\",\"name\":\"Steve\",\"level\":4}]");
        Path players = dir.resolve("my world/playerdata");
        playerFile(players.resolve(steve + ".dat"), true);
        // an offline-mode player is known by the UUID the server derives from the nick
        playerFile(players.resolve(PlayerData.offlineUuid("Alex") + ".dat"), false);

        List<PlayerData.Player> all = PlayerData.read(s, List.of("Alex", "Newbie"));
        // Newbie has no file but is named online, so he is listed as online with an empty
        // inventory.
        assertEquals(List.of("Alex", "Newbie", "Steve"), all.stream().map(PlayerData.Player::name).toList());
        assertTrue(all.get(0).online() && all.get(1).online());
        assertTrue(all.get(1).inventory().isEmpty());

        PlayerData.Player p = all.get(2);
        assertFalse(p.online());
        assertEquals(17.5, p.health());
        assertEquals(18, p.food());
        assertEquals(7, p.level());
        assertEquals(Lang.t("творчий"), p.gameModeText());
        assertEquals(Lang.t("Незер"), p.dimensionText());
        // Coordinates are shown in whole blocks: 10.4 gives 10 and -3.6 gives -4.
        assertEquals("x 10, y 70, z -4", p.positionText());
        assertEquals(List.of(new PlayerData.Item("minecraft:torch", 32, "Torch", Lang.t("хотбар ") + 1),
                new PlayerData.Item("minecraft:iron_chestplate", 1, "Iron chestplate", Lang.t("броня: нагрудник"))),
                p.inventory());
        // Ender chest slots are shown from 1, so slot 4 becomes slot 5.
        assertEquals(List.of(new PlayerData.Item("minecraft:diamond", 3, "Diamond", Lang.t("скриня, слот ") + 5)),
                p.enderChest());

        assertEquals(List.of("Steve"), PlayerData.operators(s));
        // The level-name with a space is used as given for the world folder.
        assertEquals(dir.resolve("my world"), PlayerData.worldDir(s));
        // The world folder holds only the two player files, so its size is exactly their sum.
        assertEquals(Files.size(players.resolve(steve + ".dat"))
                + Files.size(players.resolve(PlayerData.offlineUuid("Alex") + ".dat")), PlayerData.worldSize(s));
    }

    @Test
    void worldNameThatLeavesTheFolderFallsBackToWorld(@TempDir Path dir) throws IOException {
        ServerInstance s = new ServerInstance();
        s.dir = dir.toString();
        // A level-name that climbs out of the server folder, or an empty one, falls back to
        // "world".
        Files.writeString(dir.resolve("server.properties"), "level-name=../elsewhere\n");
        assertEquals(dir.resolve("world"), PlayerData.worldDir(s));
        Files.writeString(dir.resolve("server.properties"), "level-name=\n");
        assertEquals(dir.resolve("world"), PlayerData.worldDir(s));
        // With no world folder at all, reading gives no players and the size is 0.
        assertEquals(List.of(), PlayerData.read(s, List.of()));
        assertEquals(0, PlayerData.worldSize(s));
    }
}
