package renvotor.core.ai;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Per-owner AI chat history. Each owner keeps its own conversations in its own file
 * under {@link Dirs#root()}; the anonymous store (owner "") uses ai-chats.json, which is
 * migrated into the first owner-scoped store that has no file yet.
 */
public final class ChatStore {

    /**
     * The trim in touch keeps at most this many chats, dropping the least recently updated first.
     */
    private static final int LIMIT = 60;

    public static final class Chat {
        /**
         * A fresh random id. load() overwrites it when the stored entry has one, and applyRemote
         * overwrites it with the server's id.
         */
        public String id = UUID.randomUUID().toString();
        public String title = "";
        public long updated = System.currentTimeMillis();
        public Json messages = Json.array();

        public String titleOrDefault() {
            if (!title.isBlank()) return title;
            for (Json message : messages) {
                // The title comes from the first user message that has a non-blank text part.
                // Whitespace is collapsed, so a 60-character prompt becomes its first 48
                // characters plus "…".
                if (!"user".equals(message.get("role").string(""))) continue;
                for (Json part : message.get("content")) {
                    String text = part.get("text").string("");
                    if (!text.isBlank()) {
                        String single = text.strip().replaceAll("\\s+", " ");
                        return single.length() > 48 ? single.substring(0, 48) + "…" : single;
                    }
                }
            }
            return Lang.t("Нова розмова");
        }
    }

    /** A conversation prepared for upload (images stripped, messages deep-cloned). */
    public record Outgoing(String id, String title, long updated, Json messages) { }

    /**
     * Each owner key has one shared instance. computeIfAbsent reads the file only on the first
     * request for that key.
     */
    private static final Map<String, ChatStore> STORES = new ConcurrentHashMap<>();

    private final String owner;
    private final List<Chat> chats = new ArrayList<>();
    private final Map<String, Long> synced = new LinkedHashMap<>();
    private final Set<String> deleted = new LinkedHashSet<>();
    private long pulledUpTo;
    private volatile Runnable onChange;

    /**
     * A null owner is treated as the anonymous "" owner.
     */
    private ChatStore(String owner) { this.owner = owner == null ? "" : owner; }

    public static ChatStore forOwner(String uuid) {
        return STORES.computeIfAbsent(uuid == null ? "" : uuid, ChatStore::load);
    }

    /** The anonymous store (owner key ""). */
    public static ChatStore load() {
        return forOwner("");
    }

    public String owner() { return owner; }

    /** Listener run after remote changes have been applied. */
    public void onChange(Runnable listener) { onChange = listener; }

    /**
     * Returns a copy sorted newest first, so callers cannot reorder or change the internal list.
     */
    public synchronized List<Chat> all() {
        List<Chat> list = new ArrayList<>(chats);
        list.sort((a, b) -> Long.compare(b.updated, a.updated));
        return list;
    }

    public synchronized Chat create() {
        Chat chat = new Chat();
        chats.add(chat);
        return chat;
    }

    public synchronized void remove(Chat chat) {
        chats.remove(chat);
        // Record the deletion for replication when the chat was synced or the store has an owner.
        if (synced.remove(chat.id) != null || !owner.isBlank()) deleted.add(chat.id);
        save();
    }

    /** Mark a chat as updated, keep it in the store, and trim to the newest {@link #LIMIT}. */
    public synchronized void touch(Chat chat) {
        chat.updated = System.currentTimeMillis();
        // The title is fixed the first time a non-empty chat is touched; later messages do not
        // change it.
        if (chat.title.isBlank() && chat.messages.size() > 0) chat.title = chat.titleOrDefault();
        if (!chats.contains(chat)) chats.add(chat);
        while (chats.size() > LIMIT) {
            // all() is sorted newest first, so its last index is the oldest chat. Chats trimmed
            // here do not get a pending deletion.
            Chat oldest = all().get(chats.size() - 1);
            chats.remove(oldest);
        }
        save();
    }

    // -- replication ----------------------------------------------------------

    /** Chats changed locally since the last successful upload, payloads stripped of images. */
    public synchronized List<Outgoing> dirty() {
        List<Outgoing> out = new ArrayList<>();
        for (Chat chat : chats) {
            // Chats with no messages are never uploaded, and save() never writes them either.
            if (chat.messages.size() == 0) continue;
            Long synchedAt = synced.get(chat.id);
            // The Long is unboxed here, so this compares values. A chat is clean only when its
            // synced timestamp equals its current updated.
            if (synchedAt != null && synchedAt == chat.updated) continue;
            out.add(new Outgoing(chat.id, chat.titleOrDefault(), chat.updated, withoutImages(chat.messages)));
        }
        return out;
    }

    public synchronized List<String> pendingDeletes() {
        return new ArrayList<>(deleted);
    }

    public synchronized void markSynced(String id, long updated) {
        synced.put(id, updated);
        save();
    }

    /** Forget the pending deletion and sync state of a chat. */
    public synchronized void deleteSynced(String id) {
        deleted.remove(id);
        synced.remove(id);
        save();
    }

    public synchronized long pulledUpTo() { return pulledUpTo; }

    /**
     * The high-water mark never moves backwards; a smaller seq is ignored.
     */
    public synchronized void pulledUpTo(long seq) { pulledUpTo = Math.max(pulledUpTo, seq); save(); }

    /** Local {@code updated} of a chat, or -1 if absent. */
    public synchronized long localUpdated(String id) {
        for (Chat chat : chats) if (chat.id.equals(id)) return chat.updated;
        return -1;
    }

    /** Apply a newer chat pulled from the server. An older remote version never clobbers local. */
    public void applyRemote(String id, String title, long updated, Json messages) {
        synchronized (this) {
            // A chat whose local deletion is still pending is not brought back by a pull.
            if (deleted.contains(id)) return;
            Chat existing = null;
            for (Chat chat : chats) if (chat.id.equals(id)) existing = chat;
            // Equal versions accept the server copy.
            if (existing != null && existing.updated > updated) return;
            if (existing == null) {
                existing = new Chat();
                existing.id = id;
                chats.add(existing);
            }
            existing.title = title == null ? "" : title;
            existing.updated = updated;
            existing.messages = messages.isArray() ? messages : Json.array();
            // Recording the remote timestamp keeps dirty() from uploading this chat straight back.
            synced.put(id, updated);
            save();
        }
        // The listener runs after the monitor is released, so it can call back into the store.
        fire();
    }

    public void removeRemote(String id) {
        boolean removed;
        synchronized (this) {
            removed = chats.removeIf(chat -> chat.id.equals(id));
            synced.remove(id);
            deleted.remove(id);
            if (removed) save();
        }
        if (removed) fire();
    }

    private void fire() {
        // Reads the volatile field once, so a concurrent onChange() cannot null it between the
        // check and the call.
        Runnable listener = onChange;
        if (listener != null) listener.run();
    }

    /**
     * Replace image parts with a text placeholder so an upload carries no image data.
     * Deep-clones via a serialize round-trip, since the copies still reference the
     * message objects of the live conversation.
     */
    private static Json withoutImages(Json messages) {
        Json out = Json.array();
        for (Json message : messages) {
            Json parts = message.get("content");
            if (!parts.isArray()) {
                // Messages whose content is not an array are kept unchanged; the final round-trip
                // still copies them.
                out.add(message);
                continue;
            }
            Json kept = Json.array();
            for (Json part : parts) {
                String type = part.get("type").string("");
                if ("image".equals(type) || "image_url".equals(type))
                    kept.add(Json.object().put("type", "text").put("text", Lang.t("[зображення]")));
                else kept.add(part);
            }
            Json copy = Json.object();
            for (String key : message.keys()) copy.put(key, message.get(key));
            copy.put("content", kept);
            out.add(copy);
        }
        return Json.parse(out.write(false));
    }

    // -- persistence ----------------------------------------------------------

    private Path file() {
        // Non-alphanumerics are stripped from the owner, so "12ab-34cd" maps to
        // ai-chats-12ab34cd.json. A blank owner uses the shared file.
        return Dirs.root().resolve(owner.isBlank() ? "ai-chats.json"
                : "ai-chats-" + owner.replaceAll("[^A-Za-z0-9]", "") + ".json");
    }

    private static ChatStore load(String owner) {
        ChatStore store = new ChatStore(owner);
        Path path = store.file();
        boolean legacy = false;
        boolean read = false;
        // Migration happens only for an owner-scoped store that has no file of its own yet.
        if (!Files.isRegularFile(path) && !store.owner.isBlank()) {
            // First owner-scoped open: migrate the old shared history in as ours.
            Path old = Dirs.root().resolve("ai-chats.json");
            if (Files.isRegularFile(old)) {
                path = old;
                legacy = true;
            }
        }
        if (!Files.isRegularFile(path)) return store;
        try {
            Json root = Json.parse(Dirs.readString(path));
            for (Json entry : root.get("chats")) {
                Chat chat = new Chat();
                // An entry without an id keeps the random id that new Chat() generated.
                chat.id = entry.get("id").string(chat.id);
                chat.title = entry.get("title").string("");
                chat.updated = entry.get("updated").asLong(chat.updated);
                Json messages = entry.get("messages");
                if (messages.isArray()) chat.messages = messages;
                // Entries with no messages are skipped on load.
                if (chat.messages.size() > 0) store.chats.add(chat);
            }
            // Sync bookkeeping of a migrated legacy file is not taken over, so its chats count as dirty.
            if (!legacy) {
                Json syncedMap = root.get("synced");
                for (String id : syncedMap.keys()) store.synced.put(id, syncedMap.get(id).asLong(0));
                store.deleted.addAll(root.get("deleted").strings());
                store.pulledUpTo = root.get("pulledUpTo").asLong(0);
            }
            read = true;
        } catch (IOException | RuntimeException e) {
            // A read failure is reported and the file is set aside, so the next save does not
            // overwrite it. Chats parsed before the failure stay loaded.
            System.err.println(Lang.t("Не вдалося прочитати розмови з помічником: ") + e.getMessage());
            try {
                Files.move(path, path.resolveSibling(path.getFileName() + "." + System.currentTimeMillis() + ".bak"),
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException | RuntimeException moveFailed) {
                System.err.println(moveFailed.getMessage());
            }
        }
        if (legacy) {
            // The store is written to the owner's own file. The shared file is removed only when it
            // was read whole and that write succeeded.
            if (store.write() && read) {
                try {
                    Files.deleteIfExists(Dirs.root().resolve("ai-chats.json"));
                } catch (IOException ignored) { }
            }
        }
        return store;
    }

    /**
     * Writes the whole store each time. Failures are printed and never thrown to the caller.
     */
    public synchronized void save() {
        write();
    }

    /** Writes the whole store and returns whether the write succeeded. */
    private synchronized boolean write() {
        Json all = Json.array();
        for (Chat chat : chats) {
            if (chat.messages.size() == 0) continue;
            all.add(Json.object()
                    .put("id", chat.id)
                    .put("title", chat.title)
                    .put("updated", chat.updated)
                    .put("messages", chat.messages));
        }
        Json syncedMap = Json.object();
        synced.forEach(syncedMap::put);
        Json deletes = Json.array();
        deleted.forEach(deletes::add);
        try {
            Dirs.writeString(file(), Json.object()
                    .put("chats", all)
                    .put("synced", syncedMap)
                    .put("deleted", deletes)
                    .put("pulledUpTo", pulledUpTo)
                    .toString());
            return true;
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося зберегти розмови з помічником: ") + e.getMessage());
            return false;
        }
    }
}
