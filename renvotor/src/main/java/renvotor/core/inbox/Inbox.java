/*
 * Keeps notices per owner in memory, writes all of them to one inbox.json under Dirs.root() and
 * then runs the registered listeners. Each method that changes something ends with save() then
 * fire(), so the file is rewritten whole and listeners run on the caller's thread. Readers get
 * sorted copies of an owner's list, but the Notice objects inside are the stored ones, which is
 * how the read and answer methods take effect. A new Inbox starts empty; load() is what reads the
 * file.
 */
package renvotor.core.inbox;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;

public final class Inbox {

    /**
     * Per-owner cap. add trims from index 0, the earliest inserted, not the oldest when, so a
     * notice bumped by replied keeps its old position.
     */
    private static final int LIMIT = 300;

    private final Map<String, List<Notice>> byOwner = new LinkedHashMap<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * An unknown owner gives an immutable empty list; otherwise a fresh ArrayList, so callers may
     * sort or edit it without touching storage.
     */
    public List<Notice> of(String owner) {
        List<Notice> list = byOwner.get(key(owner));
        if (list == null) return List.of();
        List<Notice> copy = new ArrayList<>(list);
        // newest first
        copy.sort((a, b) -> Long.compare(b.when, a.when));
        return copy;
    }

    /**
     * Moved notices are appended after the target's own, and the LIMIT trim is not applied. A key
     * equal to the target is skipped, so the target's list is never removed.
     */
    public void reassign(Collection<String> fromKeys, String target) {
        boolean moved = false;
        for (String from : fromKeys) {
            if (key(from).equals(key(target))) continue;
            List<Notice> src = byOwner.remove(key(from));
            if (src == null) continue;
            List<Notice> dst = byOwner.computeIfAbsent(key(target), k -> new ArrayList<>());
            dst.addAll(src);
            moved = true;
        }
        if (moved) { save(); fire(); }
    }

    public int unread(String owner) {
        int n = 0;
        for (Notice x : of(owner)) if (!x.read) n++;
        return n;
    }

    public void add(String owner, Notice n) {
        List<Notice> list = byOwner.computeIfAbsent(key(owner), k -> new ArrayList<>());
        list.add(n);
        while (list.size() > LIMIT) list.remove(0);
        save(); fire();
    }

    public boolean hasWaitingRequest(String owner, String senderCode) {
        for (Notice n : of(owner)) if (n.waiting() && n.code.equalsIgnoreCase(senderCode)) return true;
        return false;
    }

    /**
     * Because of() sorts newest first, this returns the most recent SENT notice still waiting for
     * that code, or null.
     */
    public Notice sentTo(String owner, String targetCode) {
        for (Notice n : of(owner)) if (n.awaitingReply() && n.code.equalsIgnoreCase(targetCode)) return n;
        return null;
    }

    public void markAllRead(String owner) {
        boolean any = false;
        for (Notice n : of(owner)) if (!n.read) { n.read = true; any = true; }
        if (any) { save(); fire(); }
    }

    /**
     * Changes n directly and does not use owner; a null or already-read notice causes no save.
     */
    public void markRead(String owner, Notice n) {
        if (n == null || n.read) return;
        n.read = true; save(); fire();
    }

    public void answer(String owner, Notice n, Notice.Answer a) {
        n.answer = a; n.read = true; save(); fire();
    }

    /**
     * Resetting when to now and read to false puts the notice back at the top of of() as new.
     */
    public void replied(String owner, Notice n, Notice.Answer a, String title, String text) {
        n.answer = a; n.title = title; n.text = text; n.read = false; n.when = System.currentTimeMillis();
        save(); fire();
    }

    /**
     * Notice does not override equals, so n must be the very object held here, such as one taken
     * from of().
     */
    public void remove(String owner, Notice n) {
        List<Notice> list = byOwner.get(key(owner));
        if (list != null && list.remove(n)) { save(); fire(); }
    }

    /**
     * Saves and fires whenever the list is non-empty, even if every notice was kept.
     */
    public void clear(String owner) {
        List<Notice> list = byOwner.get(key(owner));
        // requests and admin messages still awaiting an answer are kept
        if (list != null && !list.isEmpty()) { list.removeIf(n -> !n.waiting() && !n.pendingMessage()); save(); fire(); }
    }

    public void onChange(Runnable r) { listeners.add(r); }
    /**
     * Listeners run in registration order; the copy-on-write list lets one register another while
     * firing without breaking the loop.
     */
    private void fire() { for (Runnable r : listeners) r.run(); }

    /**
     * A null owner is stored under the same key as the empty string.
     */
    private static String key(String owner) { return owner == null ? "" : owner; }


    private static Path file() { return Dirs.root().resolve("inbox.json"); }

    /**
     * A missing file gives an empty inbox. Each owner is put only after its whole list parses, so
     * after a failure the owners read before it stay and the rest are lost.
     */
    public static Inbox load() {
        Inbox inbox = new Inbox();
        Path f = file();
        if (!Files.isRegularFile(f)) return inbox;
        try {
            Json root = Json.parse(Dirs.readString(f)).get("inbox");
            for (String owner : root.keys()) {
                List<Notice> list = new ArrayList<>();
                for (Json n : root.get(owner)) list.add(Notice.fromJson(n));
                inbox.byOwner.put(owner, list);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося прочитати сповіщення: ") + e.getMessage());
            // Keep a copy of the unreadable file, since the next save rewrites inbox.json.
            Dirs.keepCopy(f);
        }
        return inbox;
    }

    /**
     * Failures are printed, not thrown, so the in-memory state stays and callers carry on.
     */
    public synchronized void save() {
        Json root = Json.object();
        Json obj = Json.object();
        for (var e : byOwner.entrySet()) {
            Json arr = Json.array();
            for (Notice n : e.getValue()) arr.add(n.toJson());
            obj.put(e.getKey(), arr);
        }
        root.put("inbox", obj);
        try { Dirs.writeString(file(), root.pretty()); }
        catch (IOException | RuntimeException e) { System.err.println(Lang.t("Не вдалося зберегти сповіщення: ") + e.getMessage()); }
    }
}
