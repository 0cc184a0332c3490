package renvotor.core.worlds;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Settings;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerProperties;
import renvotor.util.Json;

/**
 * Статистика гравця Minecraft — зведення з ванільних файлів гри: статистики
 * ({@code <світ>/stats/<uuid>.json}) і досягнень. Збираємо те, що лежить в
 * усіх світах, і підсумовуємо. Лише читання.
 */
public final class PlayerStats {

    /** Позиція рейтингу: ідентифікатор, назва для показу, кількість. */
    public record Count(String id, long value) {
        /** Назва для людини: minecraft:iron_pickaxe → «iron pickaxe». */
        public String title() {
            // Only the "minecraft:" namespace is stripped, so other namespaces stay visible, e.g.
            // "mod:copper_ore" → "mod:copper ore".
            return (id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id).replace('_', ' ');
        }
    }

    /**
     * Зведення. Дистанції — у метрах, час — у секундах.
     *
     * @param playSeconds   час у грі
     * @param advancementsDone скільки досягнень виконано
     * @param worlds        у скількох світах збиралось
     */
    public record Totals(long playSeconds, long deaths, long mobKills, long jumps,
                         long damageTaken, long timesSlept,
                         long walkedMetres, long sprintedMetres, long boatMetres,
                         long horseMetres, long flownMetres, long swumMetres,
                         long minedTotal, long craftedTotal,
                         List<Count> topMined, List<Count> topKilled, List<Count> killedBy,
                         int advancementsDone, int worlds) {

        /** Чи порожня статистика (гравець ще не грав). */
        public boolean empty() {
            // Only these four counters decide emptiness. A world where the player only walked or
            // crafted still counts as empty.
            return playSeconds == 0 && minedTotal == 0 && deaths == 0
                    && advancementsDone == 0;
        }

        /** Загальна відстань у метрах — сума всіх способів переміщення. */
        public long totalMetres() {
            return walkedMetres + sprintedMetres + boatMetres + horseMetres
                    + flownMetres + swumMetres;
        }
    }

    private PlayerStats() {}

    /**
     * Каталоги гри для пошуку світів: глобальний + персональні папки профілів.
     * Так статистика збирається з усіх зіграних кубів, а не лише з глобальної теки.
     */
    public static List<Path> gameDirs(Settings settings, Collection<Profile> profiles) {
        List<Path> result = new ArrayList<>();
        // The global game dir always comes first. With no settings, the launcher root stands in
        // for it.
        result.add(settings == null ? Dirs.root() : settings.resolvedGameDir());
        if (profiles != null) {
            for (Profile p : profiles) {
                Path d = p.resolvedDir(settings);
                // Dirs already present are skipped, so a profile that shares the global dir does
                // not have its worlds summed twice.
                if (!result.contains(d)) result.add(d);
            }
        }
        return result;
    }

    /**
     * Джерело для збору: тека світу і предикат, які UUID гравців беремо.
     * Клієнтський гравець — усі записи; серверний — лише свої ніки (UUID).
     */
    public record Source(Path world, Predicate<String> player) {}

    /** Джерела від клієнтських ігрових тек (беремо усіх гравців). */
    public static List<Source> clientWorlds(Collection<Path> gameDirs) {
        List<Source> result = new ArrayList<>();
        for (Path gameDir : gameDirs)
            for (World w : Worlds.list(gameDir))
                result.add(new Source(w.dir(), n -> true));
        return result;
    }

    /**
     * Джерела від серверів: світ із {@code level-name} у server.properties і
     * UUID гравців за ніками — офлайнові та з usercache.json сервера.
     */
    public static List<Source> serverWorlds(Collection<ServerInstance> servers,
                                            Collection<String> names) {
        List<Source> result = new ArrayList<>();
        // Without names there is nothing to match, so no server is scanned at all.
        if (names == null || names.isEmpty()) return result;
        for (ServerInstance srv : servers) {
            Path dir = srv.path();
            Set<String> uuids = new HashSet<>();
            // This is the offline-mode id: a name-based (MD5, version 3) UUID of "OfflinePlayer:"
            // + nick, in lower-case text form.
            for (String n : names)
                uuids.add(UUID.nameUUIDFromBytes(
                        ("OfflinePlayer:" + n).getBytes(StandardCharsets.UTF_8)).toString());
            // Nicks match case-insensitively. Stored UUIDs are lower-cased so the predicate below
            // can compare them directly.
            for (Json e : read(dir.resolve("usercache.json"))) {
                String name = e.get("name").string("");
                for (String n : names)
                    if (n.equalsIgnoreCase(name))
                        uuids.add(e.get("uuid").string("").toLowerCase(Locale.ROOT));
            }
            String level = "world";
            try { level = ServerProperties.read(dir).get("level-name", "world"); }
            catch (IOException ignored) {}
            // A blank level-name falls back to "world". A server whose world folder is absent
            // gives no source.
            Path world = dir.resolve(level.isBlank() ? "world" : level);
            // The predicate lower-cases the file-name UUID too, so upper-case stats file names
            // still match.
            if (Files.isDirectory(world))
                result.add(new Source(world, u -> uuids.contains(u.toLowerCase(Locale.ROOT))));
        }
        return result;
    }

    /** Зведення по всіх світах клієнтських ігрових тек. */
    public static Totals of(Collection<Path> gameDirs) {
        return of(clientWorlds(gameDirs));
    }

    /** Зведення по списку джерел. Файли, що не читаються, просто пропускаються. */
    public static Totals of(List<Source> sources) {
        Map<String, Long> custom = new LinkedHashMap<>();
        Map<String, Long> mined = new LinkedHashMap<>();
        Map<String, Long> killed = new LinkedHashMap<>();
        Map<String, Long> killedBy = new LinkedHashMap<>();
        Map<String, Long> crafted = new LinkedHashMap<>();
        int advancements = 0, worlds = 0;

        for (Source src : sources) {
            // Every source is counted, even one with no stats or advancements folder.
            worlds++;
            for (Path f : jsonFiles(src.world().resolve("stats"))) {
                // Client sources accept every UUID, so all players of a client world are summed
                // together.
                if (!src.player().test(uuidOf(f))) continue;     // чужі гравці — мимо
                // read() gives an empty object instead of throwing, so a broken file adds nothing.
                Json data = read(f).get("stats");
                add(custom, data.get("minecraft:custom"));
                add(mined, data.get("minecraft:mined"));
                add(killed, data.get("minecraft:killed"));
                add(killedBy, data.get("minecraft:killed_by"));
                add(crafted, data.get("minecraft:crafted"));
            }
            for (Path f : jsonFiles(src.world().resolve("advancements"))) {
                if (!src.player().test(uuidOf(f))) continue;
                advancements += doneCount(read(f));
            }
        }

        // play_time або play_one_minute — обидва в тіках (20 на секунду).
        long playTicks = pick(custom, "minecraft:play_time", "minecraft:play_one_minute");
        // Integer division truncates: 72,010 ticks → 3,600 s. Damage is stored ×10, so 255 → 25.
        // Distances are in cm, so 12,345 → 123 m.
        return new Totals(playTicks / 20, pick(custom, "minecraft:deaths"),
                pick(custom, "minecraft:mob_kills"), pick(custom, "minecraft:jump"),
                pick(custom, "minecraft:damage_taken") / 10,
                pick(custom, "minecraft:sleep_in_bed"),
                pick(custom, "minecraft:walk_one_cm") / 100,
                pick(custom, "minecraft:sprint_one_cm") / 100,
                pick(custom, "minecraft:boat_one_cm") / 100,
                pick(custom, "minecraft:horse_one_cm") / 100,
                pick(custom, "minecraft:aviate_one_cm", "minecraft:fly_one_cm") / 100,
                (pick(custom, "minecraft:swim_one_cm")
                        + pick(custom, "minecraft:walk_under_water_one_cm")) / 100,
                sum(mined), sum(crafted),
                top(mined, 10), top(killed, 10), top(killedBy, 5),
                advancements, worlds);
    }

    /** UUID з імені файлу статистики. */
    private static String uuidOf(Path jsonFile) {
        String n = jsonFile.getFileName().toString();
        // Five is the length of ".json". Any other name is passed through whole.
        return n.endsWith(".json") ? n.substring(0, n.length() - 5) : n;
    }

    private static List<Path> jsonFiles(Path dir) {
        List<Path> result = new ArrayList<>();
        if (!Files.isDirectory(dir)) return result;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.toList())
                if (Files.isRegularFile(f) && f.getFileName().toString().endsWith(".json"))
                    result.add(f);
        } catch (IOException ignored) {}
        return result;
    }

    private static Json read(Path file) {
        try {
            return Json.parse(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return Json.object();   // порожнє — порожнє, не аварія
        }
    }

    private static void add(Map<String, Long> into, Json section) {
        for (String key : section.keys()) {
            long v = section.get(key).asLong(0);
            // Zero, negative and non-numeric values are dropped, so they never create a key that
            // could show up in the top lists.
            if (v > 0) into.merge(key, v, Long::sum);
        }
    }

    /** Скільки у файлі виконаних досягнень (з позначкою {@code done}). */
    private static int doneCount(Json root) {
        int done = 0;
        for (String key : root.keys()) {
            if (key.startsWith("DataVersion")) continue;     // службове поле
            if (key.contains("recipes/")) continue;          // рецепти — не досягнення
            // An entry without a "done" flag counts as not done.
            if (root.get(key).get("done").asBool(false)) done++;
        }
        return done;
    }

    /** Перший наявний з ключів, інакше 0. */
    private static long pick(Map<String, Long> m, String... keys) {
        // The first key present wins and later ones are ignored, even if both exist. Swim distance
        // is summed explicitly instead.
        for (String k : keys) {
            Long v = m.get(k);
            if (v != null) return v;
        }
        return 0;
    }

    private static long sum(Map<String, Long> m) {
        long total = 0;
        for (long v : m.values()) total += v;
        return total;
    }

    private static List<Count> top(Map<String, Long> m, int limit) {
        List<Count> all = new ArrayList<>();
        for (var e : m.entrySet()) all.add(new Count(e.getKey(), e.getValue()));
        // Ties are broken by id, ignoring case, so equal counts always come out in the same order.
        all.sort(Comparator.comparingLong(Count::value).reversed()
                .thenComparing(c -> c.id().toLowerCase(Locale.ROOT)));
        // The sublist is copied so the returned list does not keep the full list alive.
        return all.size() > limit ? new ArrayList<>(all.subList(0, limit)) : all;
    }
}
