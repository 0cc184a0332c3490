/*
 * Feeds sample console lines to the parsers that read a server's output: ServerLog strips the
 * prefixes of several log formats and spots joins and leaves, OnlinePlayers reads the reply to a
 * list command, and InventoryWatch reads an entity data reply into items with a display name and a
 * place.
 */
package renvotor.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import renvotor.util.Lang;

/** What the launcher reads out of a server's console lines. */
class ConsoleLinesTest {

    @Test
    void tailDropsEveryKnownPrefix() {
        // Each case is a different prefix: the vanilla time and thread tag, the shorter time and
        // level tag, the longer Forge format with date, logger and milliseconds, ANSI colour
        // codes, and a leading tab on stack trace lines.
        assertEquals("Done (3.210s)! For help, type \"help\"",
                ServerLog.tail("[12:00:00] [Server thread/INFO]: Done (3.210s)! For help, type \"help\""));
        assertEquals("Can't keep up!", ServerLog.tail("[12:00:00 WARN]: Can't keep up!"));
        assertEquals("Loading 3 mods", ServerLog.tail(
                "[17Dec2026 12:00:00.123] [main/INFO] [net.minecraftforge.fml.loading/]: Loading 3 mods"));
        assertEquals("Saved", ServerLog.tail("\u001B[32m[12:00:00 INFO]: Saved\u001B[0m"));
        assertEquals("at net.minecraft.Server.tick(Server.java:10)", ServerLog.tail("\tat net.minecraft.Server.tick(Server.java:10)"));
        // Brackets that come after the prefix, inside the message, are kept.
        assertEquals("<Steve> [12] hi: there", ServerLog.tail("[12:00:00] [Server thread/INFO]: <Steve> [12] hi: there"));
        // Null and blank lines both give an empty string, never null.
        assertEquals("", ServerLog.tail(null));
        assertEquals("", ServerLog.tail("   "));
    }

    @Test
    void joinsAndLeavesButNotChatOrEchoes() {
        assertEquals("Steve", ServerLog.joined("[12:00:00] [Server thread/INFO]: Steve joined the game"));
        // A renamed player's line yields the current name, without the part in parentheses.
        assertEquals("Alex_2", ServerLog.joined("[12:00:00 INFO]: Alex_2 (formerly known as Bob) joined the game"));
        assertEquals("Steve", ServerLog.left("[12:00:00] [Server thread/INFO]: Steve left the game"));
        // A chat message containing the words, or a console echo of a say command, is not a join.
        assertNull(ServerLog.joined("[12:00:00] [Server thread/INFO]: <Steve> Bob joined the game"));
        assertNull(ServerLog.joined("> say Bob joined the game"));
        assertNull(ServerLog.left("[12:00:00] [Server thread/INFO]: Steve joined the game"));
    }

    @Test
    void listReplyGivesNames() {
        assertEquals(List.of("Steve", "Alex"),
                OnlinePlayers.parse("[12:00:00] [Server thread/INFO]: There are 2 of a max of 20 players online: Steve, Alex"));
        // Zero players online gives an empty list, while a line that is not a list reply gives
        // null, so callers can tell the two apart.
        assertEquals(List.of(), OnlinePlayers.parse("[12:00:00 INFO]: There are 0 of a max of 20 players online: "));
        assertNull(OnlinePlayers.parse("[12:00:00] [Server thread/INFO]: Unknown or incomplete command"));
    }

    @Test
    void inventoryReplySkipsNestedComponents() {
        // The first item's components hold nested braces and a quoted "}", which must not end the
        // item early; the second item uses the older "Count" key with a byte suffix.
        List<PlayerData.Item> items = InventoryWatch.parse("[{Slot: 0b, id: \"minecraft:diamond_sword\", count: 1, "
                + "components: {\"minecraft:enchantments\": {levels: {\"minecraft:sharpness\": 5}}, "
                + "\"minecraft:custom_name\": '{\"text\":\"a } b\"}'}}, {Slot: 103b, id: \"minecraft:iron_helmet\", Count: 1b}, "
                + "{Slot: -106b, id: \"minecraft:torch\", count: 32}]");
        assertEquals(3, items.size());
        // The display name comes from the id: "minecraft:diamond_sword" gives "Diamond sword".
        // Slot 0 is shown as hotbar 1.
        assertEquals(new PlayerData.Item("minecraft:diamond_sword", 1, "Diamond sword", Lang.t("хотбар ") + 1), items.get(0));
        // Slot 103 is the head armour slot.
        assertEquals(Lang.t("броня: голова"), items.get(1).place());
        assertEquals(32, items.get(2).count());
        // Slot -106 is the off-hand.
        assertEquals(Lang.t("ліва рука"), items.get(2).place());
        assertEquals(List.of(), InventoryWatch.parse("[]"));
    }
}
