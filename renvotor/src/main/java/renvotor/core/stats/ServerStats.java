package renvotor.core.stats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Статистика серверів лаунчера: запуски, час роботи, пік онлайну й час кожного гравця.
 * Її годує реєстр серверів ({@code Servers}): старт, зупинка і рядки консолі, з яких
 * беруться «joined the game» / «left the game». Лежить у {@code stats/servers.json}.
 */
public final class ServerStats {

    /** «[12:00:00] [Server thread/INFO]: Steve joined the game» і «[12:00:00 INFO]: Steve left the game». */
    private static final Pattern PRESENCE =
            Pattern.compile("(?:^|]: )([A-Za-z0-9_.]{1,32}) (joined|left) the game\\s*$");

    /** Підсумки одного сервера. */
    public static final class Entry {
        public int starts;
        public long uptimeSeconds;
        public int peakOnline;
        /** Нік → секунди на цьому сервері. */
        public Map<String, Long> players = new LinkedHashMap<>();

        /** Гравці за часом, від найбільшого. */
        public List<Map.Entry<String, Long>> topPlayers() {
            List<Map.Entry<String, Long>> out = new ArrayList<>(players.entrySet());
            out.sort(Map.Entry.<String, Long>comparingByValue().reversed());
            return out;
        }

        private Entry copy() {
            Entry e = new Entry();
            e.starts = starts;
            e.uptimeSeconds = uptimeSeconds;
            e.peakOnline = peakOnline;
            e.players = new LinkedHashMap<>(players);
            return e;
        }
    }

    private final Path file;
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /** Сервер → мить старту, поки він працює. */
    private final Map<String, Long> running = new HashMap<>();
    /** Сервер → (нік → мить входу) для тих, хто зараз на сервері. */
    private final Map<String, Map<String, Long>> online = new HashMap<>();

    ServerStats(Path file) {
        this.file = file;
    }

    /** Читає {@code stats/servers.json}; битий чи відсутній файл — порожня статистика. */
    public static ServerStats load() {
        ServerStats st = new ServerStats(Dirs.stats().resolve("servers.json"));
        if (!Files.isRegularFile(st.file)) return st;
        try {
            Json root = Json.parse(Dirs.readString(st.file));
            for (String id : root.keys()) {
                Json j = root.get(id);
                Entry e = new Entry();
                e.starts = j.get("starts").asInt(0);
                e.uptimeSeconds = j.get("uptime").asLong(0);
                e.peakOnline = j.get("peak").asInt(0);
                for (String nick : j.get("players").keys()) e.players.put(nick, j.get("players").get(nick).asLong(0));
                st.entries.put(id, e);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося прочитати статистику серверів: ") + e.getMessage());
        }
        return st;
    }

    /** Процес сервера стартував. */
    public synchronized void started(String id) {
        entry(id).starts++;
        running.put(id, System.currentTimeMillis());
        online.remove(id);
        save();
    }

    /** Процес сервера завершився: закриваємо його роботу і всіх, хто ще був онлайн. */
    public synchronized void stopped(String id) {
        long now = System.currentTimeMillis();
        Long since = running.remove(id);
        if (since != null) entry(id).uptimeSeconds += Math.max(0, (now - since) / 1000);
        Map<String, Long> here = online.remove(id);
        if (here != null) here.forEach((nick, at) -> credit(id, nick, now - at));
        save();
    }

    /** Рядок консолі сервера: входи й виходи гравців. */
    public synchronized void line(String id, String line) {
        if (line == null) return;
        Matcher m = PRESENCE.matcher(line);
        if (!m.find()) return;
        String nick = m.group(1);
        Map<String, Long> here = online.computeIfAbsent(id, k -> new LinkedHashMap<>());
        if ("joined".equals(m.group(2))) {
            here.putIfAbsent(nick, System.currentTimeMillis());
            Entry e = entry(id);
            e.peakOnline = Math.max(e.peakOnline, here.size());
            e.players.putIfAbsent(nick, 0L);
        } else {
            Long at = here.remove(nick);
            if (at != null) credit(id, nick, System.currentTimeMillis() - at);
        }
        save();
    }

    /** Підсумки сервера разом із поточним запуском; ніколи не null. */
    public synchronized Entry of(String serverId) {
        Entry base = entries.get(serverId);
        Entry e = base == null ? new Entry() : base.copy();
        long now = System.currentTimeMillis();
        Long since = running.get(serverId);
        if (since != null) e.uptimeSeconds += Math.max(0, (now - since) / 1000);
        Map<String, Long> here = online.get(serverId);
        if (here != null) here.forEach((nick, at) -> e.players.merge(nick, Math.max(0, (now - at) / 1000), Long::sum));
        return e;
    }

    /** Секунди ніка на всіх серверах лаунчера (нік — без огляду на регістр). */
    public synchronized long timeOf(String nick) {
        if (nick == null) return 0;
        long sum = 0;
        for (String id : allIds()) {
            for (Map.Entry<String, Long> p : of(id).players.entrySet()) {
                if (p.getKey().equalsIgnoreCase(nick)) sum += p.getValue();
            }
        }
        return sum;
    }

    /** Нік → id сервера для тих, хто зараз грає на серверах лаунчера. */
    public synchronized Map<String, String> onlineNow() {
        Map<String, String> out = new LinkedHashMap<>();
        online.forEach((id, here) -> here.keySet().forEach(nick -> out.put(nick, id)));
        return out;
    }

    private List<String> allIds() {
        List<String> ids = new ArrayList<>(entries.keySet());
        for (String id : online.keySet()) if (!ids.contains(id)) ids.add(id);
        return ids;
    }

    private Entry entry(String id) {
        return entries.computeIfAbsent(id, k -> new Entry());
    }

    private void credit(String id, String nick, long millis) {
        entry(id).players.merge(nick, Math.max(0, millis / 1000), Long::sum);
    }

    private void save() {
        Json root = Json.object();
        entries.forEach((id, e) -> {
            Json players = Json.object();
            e.players.forEach((nick, sec) -> players.put(nick, (long) sec));
            root.put(id, Json.object().put("starts", e.starts).put("uptime", e.uptimeSeconds)
                    .put("peak", e.peakOnline).put("players", players));
        });
        try {
            Dirs.writeString(file, root.pretty());
        } catch (IOException e) {
            System.err.println(Lang.t("Не вдалося зберегти статистику серверів: ") + e.getMessage());
        }
    }
}
