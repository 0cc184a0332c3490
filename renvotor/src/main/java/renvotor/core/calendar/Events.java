/*
 * Keeps calendar events in memory, grouped by owner key, and rewrites all of events.json after
 * each change. load() builds an instance from the file, and of() and due() read one owner's list.
 * add, remove, reassign and due save only when they actually changed something. due() changes the
 * stored Event objects in place, moving repeats forward and setting reminded, so one call both
 * picks the reminders to send and records that they were sent.
 */
package renvotor.core.calendar;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Події календаря за номером профілю власника ("" — без профілю), у events.json.
 * Працює в потоці вікна.
 */
public final class Events {

    /** Нагадування, що запізнилося понад добу (лаунчер був закритий), уже не шлемо. */
    private static final long STALE = Duration.ofDays(1).toMillis();

    /**
     * Insertion-ordered, so owners appear in events.json in the order they were first added or
     * loaded; each list keeps insertion order and is sorted only on output.
     */
    private final Map<String, List<Event>> byOwner = new LinkedHashMap<>();

    /** Події власника за часом початку. */
    public List<Event> of(String owner) {
        // Sorting a copy leaves the stored order untouched, but the Event objects in the copy are
        // still the stored ones.
        List<Event> out = new ArrayList<>(byOwner.getOrDefault(key(owner), List.of()));
        out.sort(Comparator.comparingLong(e -> e.at));
        return out;
    }

    public void add(String owner, Event e) {
        byOwner.computeIfAbsent(key(owner), k -> new ArrayList<>()).add(e);
        save();
    }

    public void remove(String owner, Event e) {
        List<Event> list = byOwner.get(key(owner));
        if (list != null && list.remove(e)) save();
    }

    public void reassign(Collection<String> fromOwners, String target) {
        boolean moved = false;
        for (String from : fromOwners) {
            // An owner equal to the target is skipped, so the target's own list is not removed
            // from the map and re-added.
            if (key(from).equals(key(target))) continue;
            List<Event> src = byOwner.remove(key(from));
            if (src == null) continue;
            byOwner.computeIfAbsent(key(target), k -> new ArrayList<>()).addAll(src);
            moved = true;
        }
        if (moved) save();
    }

    /**
     * Події, чия мить нагадування ({@code at - lead}) настала і про які ще не нагадували.
     * Позначає їх і зберігає: кожна подія видається раз. Повторювані переходять на наступний
     * раз, що ще попереду; давно минулі пропускаються мовчки.
     */
    public List<Event> due(String owner, long now) {
        List<Event> out = new ArrayList<>();
        boolean touched = false;
        for (Event e : byOwner.getOrDefault(key(owner), List.of())) {
            long step = e.repeat == Event.Repeat.DAILY ? Duration.ofDays(1).toMillis()
                    : e.repeat == Event.Repeat.WEEKLY ? Duration.ofDays(7).toMillis() : 0;
            // Повтор, про який уже нагадали (або давно минулий), переходить на наступний раз.
            while (step > 0 && e.at < now && (e.reminded == e.at || now - e.at >= STALE)) {
                e.at += step;
                touched = true;
            }
            if (e.reminded == e.at) continue;
            // lead is in minutes, so with lead 10 the reminder comes due 600 000 ms before at.
            long remindAt = e.at - e.lead * 60_000L;
            if (remindAt > now) continue;
            e.reminded = e.at;
            touched = true;
            // An event more than a day past is still marked as reminded and saved, but it is not
            // returned, so it never produces a late reminder.
            if (now - e.at < STALE) out.add(e);
        }
        if (touched) save();
        return out;
    }

    private static String key(String owner) { return owner == null ? "" : owner; }

    private static Path file() { return Dirs.root().resolve("events.json"); }

    public static Events load() {
        Events events = new Events();
        Path f = file();
        if (!Files.isRegularFile(f)) return events;
        try {
            Json root = Json.parse(Dirs.readString(f)).get("events");
            for (String owner : root.keys()) {
                List<Event> list = new ArrayList<>();
                for (Json j : root.get(owner)) list.add(Event.fromJson(j));
                events.byOwner.put(owner, list);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося прочитати календар: ") + e.getMessage());
            Dirs.keepCopy(f);
        }
        return events;
    }

    public synchronized void save() {
        Json all = Json.object();
        for (var e : byOwner.entrySet()) {
            Json arr = Json.array();
            for (Event ev : e.getValue()) arr.add(ev.toJson());
            all.put(e.getKey(), arr);
        }
        try { Dirs.writeString(file(), Json.object().put("events", all).pretty()); }
        catch (IOException | RuntimeException e) { System.err.println(Lang.t("Не вдалося зберегти календар: ") + e.getMessage()); }
    }
}
