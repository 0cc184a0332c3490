/*
 * Keeps the journal of finished game sessions in memory and in sessions.json, plus a separate file
 * for sessions that are still running. One shared instance is loaded lazily: finished sessions are
 * read first, then leftovers from the open-session file after a crash are folded in and saved.
 * Running sessions pass through opened, touchOpen and closed, which keep the static OPEN map and
 * rewrite the open-session file; finished sessions enter the list through append or mergeRemote.
 * Those methods save whenever they change the list, and save() stores mod names once in a table
 * that the records reference by index.
 */
package renvotor.core.stats;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Усі зіграні сесії. Щоб файл не роздувало однотипними назвами модів,
 * вони зберігаються однією таблицею, а сесії посилаються на номери.
 */
public final class Sessions {
    /** Скільки останніх сесій тримати. */
    private static final int LIMIT = 5_000;

    /**
     * Kept in start order by mergeRemote and trimmed from the front, so index 0 is treated as the
     * oldest session.
     */
    private final List<Session> list = new ArrayList<>();

    public List<Session> all() {
        // Returns the live list, not a copy; changes made through it are not saved until save() is
        // called.
        return list;
    }

    public List<Session> forOwner(String uuid) {
        // A null uuid and a null owner code both become "", so asking for null returns sessions
        // with no owner or an empty owner.
        String key = uuid == null ? "" : uuid;
        List<Session> out = new ArrayList<>();
        for (Session s : list) {
            if (key.equals(s.ownerCode() == null ? "" : s.ownerCode())) out.add(s);
        }
        return out;
    }

    /** Усі бачені власники з імʼям. */
    public java.util.Map<String, String> ownersSeen() {
        java.util.Map<String, String> out = new java.util.LinkedHashMap<>();
        for (Session s : list) {
            // A later session with the same code overwrites the name, while the LinkedHashMap
            // keeps the key where it first appeared. The value is therefore the name from the last
            // such session in list order.
            out.put(s.ownerCode() == null ? "" : s.ownerCode(), s.ownerName());
        }
        return out;
    }

    /** Ніки, під якими профіль бачився. */
    public java.util.Set<String> nicksOf(String uuid) {
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        for (Session s : forOwner(uuid)) {
            // The LinkedHashSet drops duplicates and keeps the order in which nicks first appear;
            // blank nicks are skipped.
            if (s.nick() != null && !s.nick().isBlank()) out.add(s.nick());
        }
        return out;
    }

    /** Переписати власника у всіх сесіях із {@code uuids} на {@code to}. */
    public void reassign(Collection<String> uuids, String to) {
        boolean touched = false;
        for (int i = 0; i < list.size(); i++) {
            Session s = list.get(i);
            String key = s.ownerCode() == null ? "" : s.ownerCode();
            // Skips sessions already owned by the target and those whose code is not listed. A
            // null owner compares as "", so passing "" in uuids moves ownerless sessions too.
            if (key.equals(to) || !uuids.contains(key)) continue;
            // Sessions are replaced, not edited: a copy is made with only the owner code changed,
            // and the old owner name is kept.
            list.set(i, new Session(to, s.ownerName(), s.nick(), s.buildId(), s.buildName(),
                    s.versionId(), s.loader(), s.start(), s.seconds(), s.exitCode(), s.mods(), s.perf()));
            touched = true;
        }
        if (touched) save();
    }

    /**
     * Дописати сесії з хмари. Сесії впізнаються за моментом старту,
     * і повторне злиття нічого не додає.
     *
     * @return чи додалось щось нове
     */
    public boolean mergeRemote(String uuid, List<Session> remote) {
        java.util.Set<Long> known = new java.util.HashSet<>();
        // Known starts come only from this owner's sessions, so another owner's session with the
        // same start does not block a remote one.
        for (Session s : forOwner(uuid)) known.add(s.start());
        boolean added = false;
        for (Session s : remote) {
            // known.add also rejects repeats within the remote batch: with remote starts 100, 100,
            // 200 and a local 200, only the first 100 is added.
            if (s.seconds() <= 0 || !known.add(s.start())) continue;
            list.add(s);
            added = true;
        }
        if (!added) return false;
        // Remote sessions can be older than local ones, so the list is re-sorted by start before
        // the oldest entries beyond LIMIT are removed.
        list.sort(java.util.Comparator.comparingLong(Session::start));
        while (list.size() > LIMIT) list.remove(0);
        save();
        return true;
    }

    /** Дописати сесію й одразу зберегти. */
    public void append(Session session) {
        if (session == null) return;
        // Нульові сесії не зберігаються.
        if (session.seconds() <= 0) return;
        list.add(session);
        while (list.size() > LIMIT) list.remove(0);
        save();
    }

    private static Path file() {
        return renvotor.core.Dirs.stats().resolve("sessions.json");
    }

    /**
     * Created on the first call to shared() and guarded by that synchronized method.
     */
    private static Sessions shared;

    /** Спільне сховище, завантажується при першому зверненні. */
    public static synchronized Sessions shared() {
        if (shared == null) shared = load();
        return shared;
    }

    /** Сесії, які зараз іще йдуть. Лежать окремо - їх не губить падіння. */
    private static final java.util.Map<Long, Session> OPEN = new java.util.concurrent.ConcurrentHashMap<>();

    private static Path openFile() {
        return renvotor.core.Dirs.stats().resolve("open-sessions.json");
    }

    /** Сесії, що закрились раніше, ніж їх встигли відкрити (гра впала одразу після старту). */
    private static final java.util.Set<Long> CLOSED = new java.util.HashSet<>();

    /** Запущена сесія. Пишеться на диск одразу. */
    public static synchronized void opened(Session s) {
        // If closed() already ran for this start, the entry is consumed here and the session never
        // enters OPEN or the file.
        if (CLOSED.remove(s.start())) return;
        OPEN.put(s.start(), s);
        writeOpen();
    }

    /** Оновлює тривалість активних сесій і записує їх на диск. */
    public static void touchOpen() {
        // Returns early so an idle tick does not rewrite the file or delete it.
        if (OPEN.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Duration is recomputed from start to now and clamped at 0 if the clock is behind; a
        // start 10 minutes ago gives 600. The exit code is reset to 0 and perf to null.
        OPEN.replaceAll((start, s) -> new Session(s.ownerCode(), s.ownerName(), s.nick(),
                s.buildId(), s.buildName(), s.versionId(), s.loader(), s.start(),
                Math.max(0, (now - s.start()) / 1000), 0, s.mods(), null));
        writeOpen();
    }

    /** Сесія завершилась штатно - з openFile вона більше не потрібна. */
    public static synchronized void closed(long startedAt) {
        // An unknown start means the close arrived before opened(), so it is remembered in CLOSED
        // for opened() to consume.
        if (OPEN.remove(startedAt) != null) writeOpen();
        else CLOSED.add(startedAt);
    }

    /**
     * Uses the same short keys as save() but stores mod names directly and has no exit code or
     * perf. When nothing is open the file is deleted, so recoverOpen finds nothing next time.
     * Write errors are ignored.
     */
    private static synchronized void writeOpen() {
        renvotor.util.Json arr = renvotor.util.Json.array();
        for (Session s : OPEN.values()) {
            renvotor.util.Json mods = renvotor.util.Json.array();
            for (String m : s.mods()) mods.add(m);
            arr.add(renvotor.util.Json.object()
                    .put("o", s.ownerCode()).put("on", s.ownerName()).put("n", s.nick())
                    .put("p", s.buildId()).put("pn", s.buildName())
                    .put("v", s.versionId()).put("l", s.loader())
                    .put("t", s.start()).put("s", s.seconds())
                    .put("m", mods));
        }
        try {
            if (OPEN.isEmpty()) {
                java.nio.file.Files.deleteIfExists(openFile());
            } else {
                renvotor.core.Dirs.writeString(openFile(), arr.toString());
            }
        } catch (java.io.IOException ignored) {
        }
    }

    /**
     * Переносить у журнал сесії, що лишилися відкритими після падіння застосунку.
     * Службовий файл після цього зникає.
     */
    private static void recoverOpen(Sessions sessions) {
        Path file = openFile();
        if (!java.nio.file.Files.isRegularFile(file)) return;
        try {
            for (var j : renvotor.util.Json.parse(renvotor.core.Dirs.readString(file))) {
                long t = j.get("t").asLong(0);
                long s = j.get("s").asLong(0);
                // Entries without a usable start or with no elapsed time yet are dropped.
                if (t <= 0 || s <= 0) continue;
                // A start already in the journal, under any owner, means the session was appended
                // before the crash, so it is not added twice.
                if (sessions.list.stream().anyMatch(x -> x.start() == t)) continue;
                sessions.list.add(new Session(
                        j.get("o").string(""), j.get("on").string(""), j.get("n").string(""),
                        j.get("p").string(""), j.get("pn").string(""),
                        j.get("v").string(""), j.get("l").string(""),
                        t, s, 0, j.get("m").strings(), null));
            }
            // The file is removed only after every entry has been processed, so the next load does
            // not import them again.
            java.nio.file.Files.deleteIfExists(file);
            sessions.save();
        } catch (java.io.IOException | RuntimeException e) {
            System.err.println(renvotor.util.Lang.t("Не вдалося прочитати журнал сесій: ") + e.getMessage());
        }
    }

    public static Sessions load() {
        // Finished sessions must be loaded first so recoverOpen can skip starts that are already
        // present.
        Sessions result = loadFinished();
        recoverOpen(result);
        return result;
    }

    private static Sessions loadFinished() {
        Sessions result = new Sessions();
        Path file = file();
        // A missing file gives an empty journal rather than an error.
        if (!java.nio.file.Files.isRegularFile(file)) return result;
        try {
            renvotor.util.Json root = renvotor.util.Json.parse(renvotor.core.Dirs.readString(file));
            // Each record's "m" holds indices into this table, which must be read before the
            // records.
            List<String> mods = root.get("mods").strings();
            for (renvotor.util.Json node : root.get("sessions")) {
                try {
                    List<String> names = new ArrayList<>();
                    for (renvotor.util.Json m : node.get("m")) {
                        int i = m.asInt(-1);
                        // An index that asInt reads as -1, or one beyond the table, is dropped, so
                        // the session loads with fewer mod names.
                        if (i >= 0 && i < mods.size()) names.add(mods.get(i));
                    }
                    // Durations are taken as stored here, with no filter on zero seconds as in
                    // append.
                    result.list.add(new Session(
                            node.get("o").string(""), node.get("on").string(""),
                            node.get("n").string(""),
                            node.get("p").string(""), node.get("pn").string(""),
                            node.get("v").string(""), node.get("l").string(""),
                            node.get("t").asLong(0), node.get("s").asLong(0),
                            node.get("x").asInt(0), names,
                            Perf.fromJson(node.get("pf"))));
                } catch (RuntimeException e) {
                    // A damaged record is skipped so the records after it still load.
                    System.err.println(renvotor.util.Lang.t("Не вдалося прочитати журнал сесій: ") + e.getMessage());
                }
            }
        } catch (java.io.IOException | RuntimeException e) {
            // A failure that affects the whole file is only logged; the method returns the
            // sessions collected so far, possibly none.
            System.err.println(renvotor.util.Lang.t("Не вдалося прочитати журнал сесій: ") + e.getMessage());
        }
        return result;
    }

    public void save() {
        // Назви модів пишуться одним списком, а записи зберігають лише їхні номери.
        java.util.Map<String, Integer> names = new java.util.LinkedHashMap<>();
        renvotor.util.Json arr = renvotor.util.Json.array();
        for (Session s : list) {
            renvotor.util.Json m = renvotor.util.Json.array();
            for (String name : s.mods()) {
                Integer i = names.get(name);
                if (i == null) {
                    i = names.size();
                    names.put(name, i);
                }
                m.add(i);
            }
            renvotor.util.Json node = renvotor.util.Json.object();
            // Performance data is written only when present; loadFinished reads it back through
            // Perf.fromJson.
            if (s.perf() != null) node.put("pf", s.perf().toJson());
            arr.add(node
                    .put("o", s.ownerCode())
                    .put("on", s.ownerName())
                    .put("n", s.nick())
                    .put("p", s.buildId())
                    .put("pn", s.buildName())
                    .put("v", s.versionId())
                    .put("l", s.loader())
                    .put("t", s.start())
                    .put("s", s.seconds())
                    .put("x", s.exitCode())
                    .put("m", m));
        }
        renvotor.util.Json modList = renvotor.util.Json.array();
        for (String name : names.keySet()) modList.add(name);
        try {
            // The stats directory is created first so a first-time save has somewhere to write.
            renvotor.core.Dirs.ensure(renvotor.core.Dirs.stats());
            renvotor.core.Dirs.writeString(file(), renvotor.util.Json.object()
                    .put("mods", modList)
                    .put("sessions", arr)
                    .pretty());
        } catch (java.io.IOException | RuntimeException e) {
            // Errors are logged, not thrown, so the in-memory list stays current even when the
            // file is not updated.
            System.err.println(renvotor.util.Lang.t("Не вдалося зберегти журнал сесій: ") + e.getMessage());
        }
    }
}
