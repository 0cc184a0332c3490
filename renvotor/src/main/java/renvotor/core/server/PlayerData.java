/*
 * Reads a server world's players from its files on disk and shapes them into records for display.
 * read() joins three sources: nicknames from usercache.json keyed by UUID, one NBT file per player
 * under the world's playerdata folder, and the caller's list of online nicknames. Players whose
 * NBT parses become full records. Online players without a parsed file become placeholders with
 * default stats. worldDir() resolves the world folder used by read() and worldSize(). operators()
 * and names() both go through json(), which turns a missing or broken file into an empty array.
 */
package renvotor.core.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import renvotor.core.Disk;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.Nbt;

/** Гравці світу сервера з його файлів: playerdata/*.dat, usercache.json, ops.json. */
public final class PlayerData {

    public record Player(String uuid, String name, boolean online, double health, int food, int level,
                         int gameMode, String dimension, double x, double y, double z, long lastSeen,
                         List<Item> inventory, List<Item> enderChest) {

        /**
         * Game mode codes 1, 2 and 3 get their own labels; 0 and any unknown code fall through to
         * survival.
         */
        public String gameModeText() {
            return switch (gameMode) {
                case 1 -> Lang.t("творчий");
                case 2 -> Lang.t("пригоди");
                case 3 -> Lang.t("глядач");
                default -> Lang.t("виживання");
            };
        }

        /**
         * Accepts both a namespaced text id and the older numeric id. For example
         * "minecraft:the_nether" and "-1" both give the Nether label, while an unrecognised id is
         * shown as it is.
         */
        public String dimensionText() {
            String d = dimension == null ? "" : dimension;
            if (d.endsWith("the_nether") || d.equals("-1")) return Lang.t("Незер");
            if (d.endsWith("the_end") || d.equals("1")) return Lang.t("Енд");
            if (d.isEmpty() || d.endsWith("overworld") || d.equals("0")) return Lang.t("Звичайний світ");
            return d;
        }

        public String positionText() {
            return "x " + Math.round(x) + ", y " + Math.round(y) + ", z " + Math.round(z);
        }
    }

    /** title — назва предмета, place — де він лежить («хотбар 3», «броня: голова»). */
    public record Item(String id, int count, String title, String place) {}

    private PlayerData() {}

    /** Тека світу: level-name із server.properties; порожнє ім'я чи «..» — «world». */
    public static Path worldDir(ServerInstance s) {
        // Stays "world" when server.properties cannot be read.
        String level = "world";
        try {
            level = ServerProperties.read(s.path()).get("level-name", "world").trim();
        } catch (IOException ignored) {
            // лишається world
        }
        // A blank level-name or one containing "..", such as "../other", falls back to "world", so
        // the folder is always resolved inside the server folder.
        return s.path().resolve(level.isEmpty() || level.contains("..") ? "world" : level);
    }

    /** Усі, кого бачив світ, плюс ті, хто онлайн; спершу онлайн, далі за ім'ям. */
    public static List<Player> read(ServerInstance s, Collection<String> online) {
        // Keys are lower-cased UUIDs, so they match the lower-cased file names built below.
        Map<String, String> names = names(s.path());
        // Adds the offline-mode UUID of each online nick without overriding usercache entries, so
        // data files on offline-mode servers still get a real name.
        for (String n : online) names.putIfAbsent(offlineUuid(n), n);
        List<Player> out = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        Path dir = worldDir(s).resolve("playerdata");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path f : files.filter(p -> p.toString().endsWith(".dat")).toList()) {
                    // The file name without ".dat" is taken as the UUID. Without a known name, the
                    // first 8 characters of the UUID stand in for it.
                    String uuid = f.getFileName().toString().replace(".dat", "").toLowerCase(Locale.ROOT);
                    String name = names.getOrDefault(uuid, uuid.substring(0, Math.min(8, uuid.length())));
                    // Online status is a case-insensitive match of the resolved name against the
                    // online list. An unreadable file gives null and the player is skipped here.
                    Player p = player(f, uuid, name, contains(online, name));
                    if (p != null) {
                        out.add(p);
                        seen.add(name.toLowerCase(Locale.ROOT));
                    }
                }
            } catch (IOException ignored) {
                // світ без читабельної теки гравців — лише онлайн
            }
        }
        // Any online nick with no parsed file gets a placeholder: offline UUID, 20 health and 20
        // food, empty position and inventories, and the current time as last seen.
        for (String n : online) {
            if (!seen.contains(n.toLowerCase(Locale.ROOT))) {
                out.add(new Player(offlineUuid(n), n, true, 20, 20, 0, 0, "", 0, 0, 0,
                        System.currentTimeMillis(), List.of(), List.of()));
            }
        }
        // Sorting on !online puts online players first, because false orders before true. Names
        // are then compared case-insensitively.
        out.sort(Comparator.comparing((Player p) -> !p.online())
                .thenComparing(p -> p.name().toLowerCase(Locale.ROOT)));
        return out;
    }

    /**
     * Any IO or runtime failure while reading or walking the NBT yields null rather than a partial
     * record. Missing tags fall back to the defaults passed to asDouble and asInt.
     */
    private static Player player(Path file, String uuid, String name, boolean online) {
        try {
            Nbt root = Nbt.read(file);
            Nbt pos = root.get("Pos");
            // Dimension may be stored as text or as a number. Its numeric value, rendered as text,
            // is the fallback when it is not a string.
            Nbt dim = root.get("Dimension");
            return new Player(uuid, name, online,
                    root.get("Health").asDouble(20), root.get("foodLevel").asInt(20),
                    root.get("XpLevel").asInt(0), root.get("playerGameType").asInt(0),
                    dim.string(String.valueOf(dim.asInt(0))),
                    pos.get(0).asDouble(0), pos.get(1).asDouble(0), pos.get(2).asDouble(0),
                    Files.getLastModifiedTime(file).toMillis(),
                    items(root.get("Inventory"), false), items(root.get("EnderItems"), true));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static List<Item> items(Nbt list, boolean ender) {
        List<Item> out = new ArrayList<>();
        for (Nbt n : list) {
            // до 1.20.5 — Count (байт), далі — count (ціле)
            int count = n.get("count").asInt(n.get("Count").asInt(1));
            // A missing Slot tag counts as slot 0, so the item is placed in the first hotbar cell.
            out.add(item(n.get("id").string(""), count, n.get("Slot").asInt(0), ender));
        }
        return out;
    }

    static Item item(String id, int count, int slot, boolean ender) {
        // Strips the 10-character "minecraft:" prefix. For example "minecraft:diamond_sword"
        // becomes bare "diamond_sword" and title "Diamond sword". An empty id leaves the title
        // empty.
        String bare = id.startsWith("minecraft:") ? id.substring(10) : id;
        String title = bare.isEmpty() ? id
                : Character.toUpperCase(bare.charAt(0)) + bare.substring(1).replace('_', ' ');
        String place;
        // Ender chest slots are shown 1-based, so slot 0 becomes slot 1. Inventory slots 0..8
        // become hotbar 1..9, slots 9..35 the backpack, and the listed special numbers name armour
        // pieces or the off hand. Anything else is shown as a raw slot number.
        if (ender) place = Lang.t("скриня, слот ") + (slot + 1);
        else if (slot >= 0 && slot <= 8) place = Lang.t("хотбар ") + (slot + 1);
        else if (slot <= 35 && slot > 8) place = Lang.t("рюкзак");
        else if (slot == 100) place = Lang.t("броня: ноги");
        else if (slot == 101) place = Lang.t("броня: штани");
        else if (slot == 102) place = Lang.t("броня: нагрудник");
        else if (slot == 103) place = Lang.t("броня: голова");
        else if (slot == -106) place = Lang.t("ліва рука");
        else place = Lang.t("слот ") + slot;
        return new Item(id, count, title, place);
    }

    /** Розмір теки світу в байтах. */
    public static long worldSize(ServerInstance s) {
        return Disk.size(worldDir(s));
    }

    /** Імена з ops.json. */
    public static List<String> operators(ServerInstance s) {
        List<String> out = new ArrayList<>();
        // Entries with a blank or missing name are dropped.
        for (Json op : json(s.path().resolve("ops.json"))) {
            String n = op.get("name").string("");
            if (!n.isBlank()) out.add(n);
        }
        return out;
    }

    /** uuid → нік з usercache.json. */
    private static Map<String, String> names(Path dir) {
        Map<String, String> out = new HashMap<>();
        // If a UUID appears twice, the later entry wins.
        for (Json e : json(dir.resolve("usercache.json"))) {
            out.put(e.get("uuid").string("").toLowerCase(Locale.ROOT), e.get("name").string(""));
        }
        return out;
    }

    /**
     * A missing, unreadable or unparseable file all come back as an empty array, so callers can
     * iterate without checks.
     */
    private static Json json(Path f) {
        try {
            return Files.isRegularFile(f) ? Json.parse(Files.readString(f)) : Json.array();
        } catch (IOException | RuntimeException e) {
            return Json.array();
        }
    }

    /** UUID гравця на сервері без входу через Mojang (online-mode=false). */
    static String offlineUuid(String nick) {
        // Builds a name-based UUID from "OfflinePlayer:" plus the nick. The nick is
        // case-sensitive, so "Steve" and "steve" give different UUIDs.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + nick).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Linear case-insensitive scan over the online collection.
     */
    private static boolean contains(Collection<String> names, String name) {
        for (String n : names) if (n.equalsIgnoreCase(name)) return true;
        return false;
    }
}
