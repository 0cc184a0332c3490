/*
 * Holds this machine's side of the cabinet link in public mutable fields and moves it to and from
 * an encrypted JSON file under Dirs.root(). load() decrypts with the accounts key file and fills
 * each field, falling back to defaults. save() writes the fields back under the same JSON keys and
 * then restricts the file to its owner. Cloud reads deviceId and secret through authorization() on
 * linked calls, and forget() changes memory only, so a save() must follow to persist it.
 */
package renvotor.core.cloud;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.Secrets;

/**
 * The local half of the device link: the device id + secret, the sync
 * watermarks and last known social data. Stored encrypted with the
 * accounts key — it holds a credential.
 */
public final class CloudLink {
    /**
     * Together with secret it forms the credential; its JSON key is device, not deviceId.
     */
    public String deviceId = "";
    public String secret = "";
    /** The personal pairing code. */
    public String code = "";
    public long linkedAt;
    public long lastSync;
    /** Watermark of the sessions the server already has. */
    public long sessionsUpTo;
    /** Device profile last sent. */
    public String profileSent = "";
    /** When anonymous game stats were last pushed. */
    public long gameStatsAt;
    public long premiumUntil;
    public int premiumTier;
    public String siteUrl = "";
    /**
     * Kept in insertion order, so a load and save round trip keeps the order; final, so forget()
     * clears it instead of replacing it.
     */
    public final Map<String, Long> noCabinet = new LinkedHashMap<>();
    /** Last fetched social graph. */
    public Json friendsCache = Json.object();
    public long friendsCachedAt;
    /** Our own avatar. */
    public Json avatar = Json.nul();

    /**
     * Both id and secret must be non-blank; a half-filled link counts as unlinked.
     */
    public boolean linked() {
        return !deviceId.isBlank() && !secret.isBlank();
    }

    /** The value for the {@code Authorization} header. */
    String authorization() {
        // Gives Device id:secret, for example Device abc:xyz; Cloud sends it as the Authorization
        // header value.
        return "Device " + deviceId + ":" + secret;
    }

    /**
     * Resets the credential, code, sync watermarks, premium data, noCabinet and the caches to
     * their starting values in memory; call save() afterwards to overwrite the stored file.
     */
    public void forget() {
        deviceId = "";
        secret = "";
        code = "";
        linkedAt = 0;
        lastSync = 0;
        sessionsUpTo = 0;
        profileSent = "";
        gameStatsAt = 0;
        premiumUntil = 0;
        premiumTier = 0;
        noCabinet.clear();
        friendsCache = Json.object();
        friendsCachedAt = 0;
        avatar = Json.nul();
    }

    // --------------------------------------------------------------- i/o --

    private static Path file() {
        return Dirs.root().resolve("cloud.json");
    }

    private static Path keyFile() {
        return Dirs.root().resolve("accounts.key");
    }

    public static CloudLink load() {
        CloudLink link = new CloudLink();
        Path path = file();
        // No file means never linked: a fresh, unlinked instance is returned without error.
        if (!Files.isRegularFile(path)) return link;
        try {
            // The stored text is decrypted with the key in accounts.key before parsing; a wrong
            // key or corrupt content throws and lands in the catch below.
            Json json = Json.parse(Secrets.decrypt(Dirs.readString(path), keyFile()));
            link.deviceId = json.get("device").string("");
            link.secret = json.get("secret").string("");
            link.code = json.get("code").string("");
            link.linkedAt = json.get("linkedAt").asLong(0);
            link.lastSync = json.get("lastSync").asLong(0);
            link.sessionsUpTo = json.get("sessionsUpTo").asLong(0);
            link.profileSent = json.get("profileSent").string("");
            link.gameStatsAt = json.get("gameStatsAt").asLong(0);
            link.premiumUntil = json.get("premiumUntil").asLong(0);
            link.premiumTier = json.get("premiumTier").asInt(0);
            link.siteUrl = json.get("siteUrl").string("");
            Json nc = json.get("noCabinet");
            for (String k : nc.keys()) link.noCabinet.put(k, nc.get(k).asLong(0));
            // friendsCache and avatar are taken only when stored as objects; anything else keeps
            // the defaults.
            if (json.get("friendsCache").isObject()) link.friendsCache = json.get("friendsCache");
            link.friendsCachedAt = json.get("friendsCachedAt").asLong(0);
            if (json.get("avatar").isObject()) link.avatar = json.get("avatar");
        } catch (IOException | RuntimeException e) {
            // Errors are printed, not thrown; fields read before the failure keep their loaded
            // values and the rest keep their defaults.
            System.err.println(Lang.t("Не вдалося прочитати під'єднання до кабінету: ") + e.getMessage());
        }
        return link;
    }

    /**
     * synchronized so two saves of one instance do not interleave; load() and direct field writes
     * are not guarded by it.
     */
    public synchronized void save() {
        Json nc = Json.object();
        for (Map.Entry<String, Long> e : noCabinet.entrySet()) nc.put(e.getKey(), e.getValue());
        String text = Json.object()
                .put("device", deviceId)
                .put("secret", secret)
                .put("code", code)
                .put("linkedAt", linkedAt)
                .put("lastSync", lastSync)
                .put("sessionsUpTo", sessionsUpTo)
                .put("profileSent", profileSent)
                .put("gameStatsAt", gameStatsAt)
                .put("premiumUntil", premiumUntil)
                .put("premiumTier", premiumTier)
                .put("siteUrl", siteUrl)
                .put("noCabinet", nc)
                .put("friendsCache", friendsCache)
                .put("friendsCachedAt", friendsCachedAt)
                .put("avatar", avatar)
                .pretty();
        try {
            Path path = file();
            // Only the encrypted text is written, and access is narrowed to the owner right after.
            Dirs.writeString(path, Secrets.encrypt(text, keyFile()));
            Secrets.restrictToOwner(path);
        } catch (IOException | RuntimeException e) {
            // A failed save is only reported on stderr; the caller is not told.
            System.err.println(Lang.t("Не вдалося зберегти під'єднання до кабінету: ") + e.getMessage());
        }
    }
}
