/*
 * Keeps friend lists in memory under a normalized owner code and rewrites all of friends.json
 * after each change. load() fills the map from the file, and of() and has() read a copy of one
 * owner's list. add, remove and reassign save when they changed something. Friend objects are
 * shared between the map and the callers of of(), so edits made to them reach disk on the next
 * save.
 */
package renvotor.core.friends;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Друзі, згруповані за номером профілю власника ("" — без профілю), у friends.json.
 * Працює в потоці вікна; of() віддає збережені екземпляри, тож правки в них
 * лишаються після save().
 */
public final class Friends {

    private final Map<String, List<Friend>> byOwner = new LinkedHashMap<>();

    public List<Friend> of(String owner) {
        List<Friend> list = byOwner.get(key(owner));
        // The list is a copy, but the Friend objects in it are the stored ones.
        return list == null ? List.of() : new ArrayList<>(list);
    }

    public boolean has(String owner, String code) {
        String c = code == null ? "" : code.trim();
        // Codes are compared after trimming and ignoring case, so " #g73821" matches "#G73821".
        for (Friend f : of(owner)) if (f.code.trim().equalsIgnoreCase(c)) return true;
        return false;
    }

    public void add(String owner, Friend f) {
        byOwner.computeIfAbsent(key(owner), k -> new ArrayList<>()).add(f);
        save();
    }

    public void remove(String owner, Friend f) {
        List<Friend> list = byOwner.get(key(owner));
        // Friend defines no equals, so only the same instance obtained from of() is removed.
        if (list != null && list.remove(f)) save();
    }

    /** Переносить друзів зі старих власників на новий, без повторів номерів; одне збереження. */
    public void reassign(Collection<String> fromOwners, String target) {
        boolean moved = false;
        for (String from : fromOwners) {
            if (key(from).equals(key(target))) continue;
            List<Friend> src = byOwner.remove(key(from));
            if (src == null) continue;
            List<Friend> dst = byOwner.computeIfAbsent(key(target), k -> new ArrayList<>());
            for (Friend f : src) {
                // A friend whose code already exists at the target is dropped, so the target's own
                // entry wins.
                boolean known = dst.stream().anyMatch(d -> d.code.trim().equalsIgnoreCase(f.code.trim()));
                if (!known) dst.add(f);
            }
            moved = true;
        }
        if (moved) save();
    }

    private static String key(String owner) {
        // Trimming and upper-casing make " g1 " and "G1" the same owner; null becomes the empty
        // key.
        return owner == null ? "" : owner.trim().toUpperCase(Locale.ROOT);
    }

    private static Path file() { return Dirs.root().resolve("friends.json"); }

    public static Friends load() {
        Friends friends = new Friends();
        Path f = file();
        if (!Files.isRegularFile(f)) return friends;
        try {
            Json root = Json.parse(Dirs.readString(f)).get("friends");
            for (String owner : root.keys()) {
                List<Friend> list = new ArrayList<>();
                for (Json j : root.get(owner)) list.add(Friend.fromJson(j));
                // Owner keys read from the file are normalized as well, so they match lookups made
                // through key().
                friends.byOwner.put(key(owner), list);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося прочитати друзів: ") + e.getMessage());
            Dirs.keepCopy(f);
        }
        return friends;
    }

    public synchronized void save() {
        Json all = Json.object();
        for (var e : byOwner.entrySet()) {
            Json arr = Json.array();
            for (Friend f : e.getValue()) arr.add(f.toJson());
            all.put(e.getKey(), arr);
        }
        try { Dirs.writeString(file(), Json.object().put("friends", all).pretty()); }
        catch (IOException | RuntimeException e) { System.err.println(Lang.t("Не вдалося зберегти друзів: ") + e.getMessage()); }
    }
}
