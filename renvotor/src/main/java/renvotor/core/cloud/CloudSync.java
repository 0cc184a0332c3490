/*
 * Keeps the launcher's local profile data in step with a remote account service and exposes the
 * results to the UI. One daemon worker thread runs periodic ticks. Each tick sends presence and,
 * every few minutes, a full sync: push the profile and new sessions, pull a snapshot, then apply
 * premium, privacy, friends, room invites, admin messages, badges, sessions, chats and game stats
 * in that order. Remote results are published through volatile fields that hold immutable copies,
 * so readers see an old or new map whole. Swing-owned objects are mostly read through
 * invokeAndWait or changed through invokeLater. Public blocking calls run their network work on
 * the same worker through onWorker, so they queue behind any running sync, and listeners hear of
 * changes through changed().
 */
package renvotor.core.cloud;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import renvotor.core.ProfileId;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.ai.ChatStore;
import renvotor.core.ai.TclAi;
import renvotor.core.friends.Friend;
import renvotor.core.friends.Friends;
import renvotor.core.inbox.Inbox;
import renvotor.core.inbox.Notice;
import renvotor.core.mods.Cheats;
import renvotor.core.stats.Badges;
import renvotor.core.stats.Session;
import renvotor.core.stats.Sessions;
import renvotor.core.worlds.PlayerStats;
import renvotor.util.Json;
import renvotor.util.Lang;

public final class CloudSync {

    /**
     * Minimum gap between full syncs started by tick; also the age under which the on-disk friends
     * cache still counts as fresh in restoreFriends.
     */
    private static final long SYNC_EVERY = TimeUnit.MINUTES.toMillis(3);
    /**
     * Presence resend interval while no game runs; sendPresence subtracts 5 s of slack, so with 60
     * s ticks a resend goes out at the tick at 300 s, since 300 000 ≥ 295 000.
     */
    private static final long ONLINE_EVERY = TimeUnit.MINUTES.toMillis(5);
    /**
     * Presence resend interval while a game runs; with the 5 s slack, a 60 s tick (60 000 ≥ 55
     * 000) resends every time even if it fires slightly early.
     */
    private static final long PLAYING_EVERY = TimeUnit.MINUTES.toMillis(1);

    /**
     * pushGameStats sends world totals at most this often, measured from link.gameStatsAt.
     */
    private static final long GAME_STATS_EVERY = TimeUnit.HOURS.toMillis(6);
    /**
     * A local friend code the service rejected with no_user or requests_closed is not requested
     * again until this long has passed.
     */
    private static final long NO_CABINET_RETRY = TimeUnit.DAYS.toMillis(1);

    /**
     * pushSessions sends at most this many sessions per request; 1000 new sessions go out as 400,
     * 400 and 200.
     */
    private static final int BATCH = 400;

    private final Settings settings;
    private final Sessions sessions;
    private final Friends friends;
    private final Inbox inbox;
    private final Profiles profiles;
    private final Consumer<String> log;

    /**
     * Loaded once per instance; holds device credentials, sync watermarks, premium state and the
     * friends cache, and is written back with save() after changes.
     */
    private final CloudLink link = CloudLink.load();

    /**
     * A single thread, so scheduled ticks, fast ticks and every onWorker task run one after
     * another, never at the same time; daemon so it does not keep the JVM alive.
     */
    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor(run -> {
                Thread thread = new Thread(run, "cloud-sync");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Copy-on-write, so changed() can iterate while another thread registers a listener.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * Friend presence keyed by key(code); the whole map is replaced, never mutated.
     */
    private volatile Map<String, Cloud.Presence> presence = Map.of();

    private volatile Map<String, Json> avatars = Map.of();

    private volatile Map<String, Integer> tiers = Map.of();
    private volatile Map<String, String> statuses = Map.of();

    /**
     * Own status text as last echoed by the server.
     */
    private volatile String status = "";

    /**
     * Custom badge definitions by id, refreshed by refreshBadgeCatalog.
     */
    private volatile Map<String, Badges.Custom> badgeCatalog = Map.of();
    /**
     * Ids of custom badges this account has earned, taken from the user object in applyExtras.
     */
    private volatile List<String> myCustomBadges = List.of();
    /**
     * Share of players holding each badge, by badge id.
     */
    private volatile Map<String, Double> badgePct = Map.of();

    /**
     * Time of the last successful catalog fetch; zero forces a fetch on the first sync.
     */
    private volatile long badgeCatalogAt;
    /**
     * Comma-joined badge list last sent; reset to empty when sending fails, so the next call
     * retries.
     */
    private volatile String badgesReported = "";

    private volatile List<String> showcase = List.of();
    /**
     * Server-provided showcase size; 3 until the server says otherwise.
     */
    private volatile int showcaseMax = 3;

    /**
     * Zero when the server's layout has no cols value.
     */
    private volatile int showcaseCols;
    private volatile String showcaseStyle = "cards";

    private volatile boolean publicProfile;
    private volatile String publicUrl = "";

    private volatile Json avatar;

    private volatile String lastError = "";

    /**
     * True while syncNow runs.
     */
    private volatile boolean busy;

        /**
         * Details of the most recently started game, sent along with "playing" presence.
         */
        private volatile String playingVersion = "";
        private volatile String playingLoader = "";
        private volatile String playingBuild = "";
        private volatile long playingSince;

        /**
         * Games started minus games stopped, floored at zero; any value above zero makes presence
         * "playing".
         */
        private volatile int gamesRunning;

    /**
     * Time and state of the last presence that went through; sendPresence uses them to skip
     * repeats and only updates them on success.
     */
    private long lastPresenceAt;
    private String lastPresenceState = "";

        /**
         * Until this time, fastTick runs a sync every 20 s; set by expectPremium and cleared when
         * premium turns on or its tier rises.
         */
        private volatile long fastUntil;

    /**
     * Privacy flags default to true until readPrivacy gets the server's settings.
     */
    private volatile boolean showPresence = true;
    private volatile boolean showPlaytime = true;
    private volatile boolean friendRequests = true;

    /**
     * Assistant usage counter from the server; zero until the first report.
     */
    private volatile int aiUsed;
    /**
     * Within this class, these quotas only fill in the limit messages built in checkAi.
     */
    public static final int AI_FREE_PER_DAY = 10;
    public static final int AI_PREMIUM_PER_DAY = 250;

    public static final int AI_PLUS_PER_DAY = 500;

    public static final int ROOM_PLUS_CAPACITY = 32;

    /**
     * Daily assistant limit from the server; zero until reported, and checkAi falls back to
     * AI_PLUS_PER_DAY when it is still zero.
     */
    private volatile int aiLimit;

    /**
     * migrateLegacy runs first because it may forget an invalid link, after which restoreFriends
     * returns early and no avatar is restored.
     */
    public CloudSync(Settings settings, Sessions sessions, Friends friends,
                     Inbox inbox, Profiles profiles, Consumer<String> log) {
        this.settings = settings;
        this.sessions = sessions;
        this.friends = friends;
        this.inbox = inbox;
        this.profiles = profiles;
        this.log = log;
        migrateLegacy();
        restoreFriends();
        if (link.linked() && link.avatar.isObject()) {avatar = link.avatar;}
    }

    /**
     * Fills the friend maps from the cache saved with the link, so friends show avatars, tiers and
     * statuses before the first sync finishes.
     */
    private void restoreFriends() {
        if (!link.linked()) {return;}
        Map<String, Cloud.Presence> p = new HashMap<>();
        Map<String, Json> a = new HashMap<>();
        Map<String, Integer> t = new HashMap<>();
        Map<String, String> s = new HashMap<>();
        Json cache = link.friendsCache;
        // A stale cache must not show friends as online; keep only their last-seen time.
        boolean fresh = System.currentTimeMillis() - link.friendsCachedAt < SYNC_EVERY;
        for (String code : cache.keys()) {
            Json entry = cache.get(code);
            String key = key(code);
            Cloud.Presence pr = Cloud.Presence.of(entry.get("presence"));
            // A friend cached as online or playing was certainly seen at cache time; for example
            // seen 1000, online, cached at 5000 gives 5000, while an offline friend keeps 1000.
            long seen = Math.max(pr.seen(),
                    pr.playing() || pr.online() ? link.friendsCachedAt : 0);
            p.put(key, fresh ? pr : new Cloud.Presence("offline", seen, "", "", ""));
            if (entry.get("avatar").isObject()) {a.put(key, entry.get("avatar"));}
            int tier = entry.get("tier").asInt(0);
            if (tier > 0) {t.put(key, tier);}
            String st = entry.get("status").string("");
            if (!st.isBlank()) {s.put(key, st);}
        }
        this.presence = Map.copyOf(p);
        this.avatars = Map.copyOf(a);
        this.tiers = Map.copyOf(t);
        this.statuses = Map.copyOf(s);
    }

    /**
     * Collects owner codes to retire: stored legacy codes, a linked code that is no longer valid
     * (the link is then dropped) and a profile id kept without a link. Sessions, friends and inbox
     * entries of these codes move to the empty owner.
     */
    private void migrateLegacy() {
        Set<String> codes = new LinkedHashSet<>(settings.legacyProfileCodes);
        if (link.linked() && !ProfileId.valid(link.code)) {
            codes.add(link.code);
            link.forget();
            link.save();
        }
        if (!link.linked() && !settings.profileId.isBlank()) {
            codes.add(settings.profileId);
            settings.profileId = "";
            settings.profileEmail = "";
        }
        codes.removeIf(String::isBlank);
        // Returns early only when nothing needs moving and the legacy list is already empty; a
        // list holding only blanks still gets cleared and saved.
        if (codes.isEmpty() && settings.legacyProfileCodes.isEmpty()) {return;}
        sessions.reassign(codes, "");
        friends.reassign(codes, "");
        inbox.reassign(codes, "");
        settings.legacyProfileCodes.clear();
        settings.save();
    }

    public boolean configured() {return CloudConfig.configured();}

    /**
     * Both sides must agree: a stored link and a valid profile id in settings.
     */
    public boolean signedIn() {
        return configured() && link.linked() && ProfileId.valid(settings.profileId);
    }

    public boolean showPresence() {return showPresence;}

    public boolean showPlaytime() {return showPlaytime;}

    public boolean friendRequests() {return friendRequests;}

    public int aiUsed() {return aiUsed;}

    public int aiLimit() {return aiLimit;}

    /**
     * Has the server count one assistant use for def before the request is made; returns quietly
     * when the cloud is not configured. Throws AiError when signed out or when the server refuses,
     * and blocks the caller until the worker finishes.
     */
    public void checkAi(String def) throws IOException {
        if (!configured()) {return;}
        if (!signedIn()) {
            throw new TclAi.AiError(TclAi.AiError.Kind.BAD_REQUEST, Lang.t(
                    "Помічник працює з профілем: увійдіть поштою у вкладці «Профіль»."));
        }
        try {
            Json state = onWorker(() -> Cloud.aiUse(link, def));
            // Missing fields keep the current counters.
            aiUsed = state.get("used").asInt(aiUsed);
            aiLimit = state.get("limit").asInt(aiLimit);
            // The tier is only taken while premium is still active locally, so an expired
            // subscription gains no tier.
            if (state.get("tier").exists() && link.premiumUntil > System.currentTimeMillis()) {
                link.premiumTier = state.get("tier").asInt(link.premiumTier);
            }
            changed();
            return;
        } catch (Cloud.CloudException ce) {
            // premium_only becomes BAD_REQUEST, ai_limit becomes BUSY, and any other code becomes
            // OTHER.
            TclAi.AiError.Kind kind = switch (ce.code) {
                case "premium_only" -> TclAi.AiError.Kind.BAD_REQUEST;
                case "ai_limit" -> TclAi.AiError.Kind.BUSY;
                default -> TclAi.AiError.Kind.OTHER;
            };
            String msg = switch (ce.code) {
                case "premium_only" -> Lang.t(
                        "Ця можливість помічника — для преміуму. Оформити підписку можна " +
                                "у вкладці «Профіль».");
                // The limit message depends on the tier: free users see 10, 250 and 500; tier 1
                // sees 250 and 500; tier 2 sees the server limit, or 500 while that is unknown.
                case "ai_limit" -> switch (premiumTier()) {
                    case 0 -> String.format(Lang.t(
                            "Безкоштовні запити до помічника на сьогодні вичерпано (%d на день). "
                                    + "Преміум дає %d запитів на день, Преміум+ — %d."),
                            AI_FREE_PER_DAY, AI_PREMIUM_PER_DAY, AI_PLUS_PER_DAY);
                    case 1 -> String.format(Lang.t(
                            "Денний ліміт помічника вичерпано (%d запитів). Преміум+ подвоює його — "
                                    + "до %d на день."),
                            AI_PREMIUM_PER_DAY, AI_PLUS_PER_DAY);
                    default -> String.format(Lang.t(
                            "Денний ліміт помічника вичерпано (%d запитів). Завтра він оновиться."),
                            aiLimit > 0 ? aiLimit : AI_PLUS_PER_DAY);
                };
                // Other codes reuse the shared mapping in message().
                default -> message(ce);
            };
            throw new TclAi.AiError(kind, msg);
        }
    }

    public boolean premium() {
        // Premium needs a signed-in state and an expiry time still in the future.
        return signedIn() && link.premiumUntil > System.currentTimeMillis();
    }

    public long premiumUntil() {return premium() ? link.premiumUntil : 0;}

    public int friendCount() {return friends.of(settings.profileId).size();}

    public int premiumTier() {
        // Clamps the stored tier into 1..2 while premium lasts, so a stored 0 reads as 1 and 5
        // reads as 2; otherwise returns 0.
        return premium() ? Math.max(1, Math.min(2, link.premiumTier)) : 0;
    }

    public static String tierTitle(int tier) {
        return tier >= 2 ? Lang.t("Преміум+")
                : tier == 1 ? Lang.t("Преміум") : "";
    }

    public String siteUrl() {return link.siteUrl == null ? "" : link.siteUrl;}

    /**
     * Static check that reads the link fresh from disk, for callers without an instance; applies
     * the same rule as premium().
     */
    public static boolean premiumOnDisk(renvotor.core.Settings settings) {
        if (!CloudConfig.configured() || !ProfileId.valid(settings.profileId)) {return false;}
        CloudLink link = CloudLink.load();
        return link.linked() && link.premiumUntil > System.currentTimeMillis();
    }

    /**
     * Same rule as premiumTier(), read from disk.
     */
    public static int premiumTierOnDisk(renvotor.core.Settings settings) {
        if (!CloudConfig.configured() || !ProfileId.valid(settings.profileId)) {return 0;}
        CloudLink link = CloudLink.load();
        if (!link.linked() || link.premiumUntil <= System.currentTimeMillis()) {return 0;}
        return Math.max(1, Math.min(2, link.premiumTier));
    }

    public long lastSync() {return link.lastSync;}

    public boolean busy() {return busy;}

    public String lastError() {return lastError;}

    /**
     * Looked up through key(), so case and surrounding spaces in code do not matter.
     */
    public String statusOf(String code) {
        return statuses.getOrDefault(key(code), "");
    }

    /**
     * Null when the friend has no avatar stored.
     */
    public Json avatarOf(String code) {
        return avatars.get(key(code));
    }

    /**
     * Fetches at most once per 10 minutes (600 000 ms). Any failure leaves the old catalog and its
     * timestamp in place, so the next sync tries again.
     */
    private void refreshBadgeCatalog() {
        if (System.currentTimeMillis() - badgeCatalogAt < 600_000L) {return;}
        try {
            Json b = Cloud.badgeCatalog();
            Map<String, Badges.Custom> catalog = new LinkedHashMap<>();
            for (Json c : b.get("custom")) {
                BufferedImage art = null;
                String data = c.get("art").string("");
                int comma = data.indexOf(',');
                // Art is decoded only from text after a comma preceded by at least one character;
                // a bad or missing image leaves art null, but the badge is still listed.
                if (comma > 0) {
                    try {
                        art = ImageIO.read(
                                new ByteArrayInputStream(
                                        Base64.getDecoder()
                                                .decode(data.substring(comma + 1))));
                    } catch (IOException | IllegalArgumentException ignored) {}
                }
                // Rarity falls back to "epic" when the server gives none.
                String id = c.get("id").string("");
                catalog.put(id, new Badges.Custom(id, c.get("title").string(""),
                        c.get("description").string(""),
                        Badges.Rarity.of(c.get("rarity").string("epic")), art));
            }
            Map<String, Double> pct = new HashMap<>();
            for (String id : b.get("stats").keys()) {
                pct.put(id, b.get("stats").get(id).get("pct").asDouble(0));
            }
            badgeCatalog = Map.copyOf(catalog);
            badgePct = Map.copyOf(pct);
            badgeCatalogAt = System.currentTimeMillis();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Keeps the order of earned and drops ids the catalog does not know.
     */
    public List<Badges.Custom> customBadges(List<String> earned) {
        List<Badges.Custom> result = new ArrayList<>();
        for (String id : earned) {
            Badges.Custom c = badgeCatalog.get(id);
            if (c != null) {result.add(c);}
        }
        return result;
    }

    public List<Badges.Custom> myCustomBadges() {return customBadges(myCustomBadges);}

    /**
     * Returns -1.0 for unknown badges, so callers can tell "no data" apart from 0 %.
     */
    public double badgePct(String id) {return badgePct.getOrDefault(id, -1.0);}

    /**
     * Skips when signed out or when the same list was already sent. The marker is set before
     * sending, so a second identical call does not start another upload. Sending runs on its own
     * daemon thread, outside the worker.
     */
    public void reportBadges(List<String> earned) {
        String joined = String.join(",", earned);
        if (!signedIn() || joined.equals(badgesReported)) {return;}
        badgesReported = joined;
        Thread thread = new Thread(() -> {
            try {Cloud.reportBadges(link, earned);}
            catch (IOException | RuntimeException ignored) {badgesReported = "";}
        }, "badges-report");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Used for the full user object and for the replies of setShowcase and setPublicProfile;
     * missing fields reset to their defaults rather than keeping old values.
     */
    private void applyExtras(Json user) {
        myCustomBadges = List.copyOf(user.get("customBadges").strings());
        showcase = List.copyOf(user.get("showcase").strings());
        showcaseMax = user.get("showcaseMax").asInt(3);
        showcaseCols = user.get("showcaseLayout").get("cols").asInt(0);
        showcaseStyle = user.get("showcaseLayout").get("style").string("cards");
        publicProfile = user.get("publicProfile").asBool(false);
        publicUrl = user.get("publicUrl").string("");
    }

    public List<String> showcase() {return showcase;}

    public int showcaseMax() {return showcaseMax;}

    public boolean publicProfile() {return publicProfile;}

    public String publicUrl() {return publicUrl;}

    /**
     * Blocks until the server answers, then applies the user fields it returns.
     */
    public void setShowcase(List<String> ids, int cols, String style) throws IOException {
        onWorker(() -> {applyExtras(Cloud.setShowcase(link, ids, cols, style));
            return null;});
        changed();
    }

    public int showcaseCols() {return showcaseCols;}

    public String showcaseStyle() {return showcaseStyle;}

    public void setPublicProfile(boolean on) throws IOException {
        onWorker(() -> {applyExtras(Cloud.setPublicProfile(link, on));
            return null;});
        changed();
    }

    public String shareShot(byte[] png, int width, int height, String caption)
            throws IOException {
        return onWorker(() -> Cloud.shareShot(link, png, width, height, caption));
    }

    public String status() {return status;}


    public void setStatus(String text) throws IOException {
        // Takes the status the server echoes back, not the text that was sent.
        onWorker(() -> {status = Cloud.setStatus(link, text).get("status").string("");
            return null;});
        changed();
    }

    /**
     * Null or unknown codes give tier 0.
     */
    public int tierOf(String code) {
        return code == null ? 0 : tiers.getOrDefault(key(code), 0);
    }

    public Json avatar() {return avatar;}

    /**
     * Only a nick of 1–16 letters, digits or underscores is attested; the check runs on its own
     * daemon thread and failures only go to the log.
     */
    public void attest(String nick, Path work) {
        if (!signedIn() || nick == null || !nick.matches("[A-Za-z0-9_]{1,16}")) {return;}
        Thread thread = new Thread(() -> {
            try {Cloud.attest(link, nick, Cheats.find(work), Cheats.count(work));}
            catch (IOException | RuntimeException error) {
                log.accept(Lang.t("Античит: не вдалося передати перевірку збірки — ")
                        + error.getMessage());
            }
        }, "attest");
        thread.setDaemon(true);
        thread.start();
    }

    public void setAvatar(Json avatar) throws IOException {
        // The server's stored avatar is remembered and the link saved on the worker before
        // listeners are told.
        onWorker(() -> {rememberAvatar(Cloud.setAvatar(link, avatar).get("avatar"));
            link.save();return null;});
        changed();
    }

    /**
     * Runs on the caller's thread, not on the worker; the only check here is the sign-in.
     */
    public Json rooms(String action, String room, Json body) throws IOException {
        if (!signedIn()) {throw new IOException(Lang.t("Спершу увійдіть у профіль."));}
        return Cloud.roomsCall(link, action, room, body);
    }

    public void roomsUpload(String room, Path zip) throws IOException {
        if (!signedIn()) {throw new IOException(Lang.t("Спершу увійдіть у профіль."));}
        Cloud.roomsUpload(link, room, zip);
    }

    public void roomsDownload(String room, Path zip) throws IOException {
        if (!signedIn()) {throw new IOException(Lang.t("Спершу увійдіть у профіль."));}
        Cloud.roomsDownload(link, room, zip);
    }

    public Json drive(String action, String path, Json body) throws IOException {
        if (!signedIn()) {throw new IOException(Lang.t("Спершу увійдіть у профіль."));}
        return Cloud.driveCall(link, action, path, body);
    }

    /**
     * Lower-cased nick to the stamp of the last successful upload in this run.
     */
    private final Map<String, String> sharedSkins = new ConcurrentHashMap<>();

    /**
     * Returns false when signed out or the name is blank. The stamp combines content hash, length
     * and slim flag; for a 2048-byte slim skin it is "<hash>:2048:slim". A matching stamp skips
     * the upload, and the stamp is stored only after an upload succeeds.
     */
    public boolean shareSkin(String name, Path png, boolean slim) throws IOException {
        if (!signedIn() || name == null || name.isBlank()) {return false;}
        byte[] data = Files.readAllBytes(png);
        String nick = name.trim().toLowerCase(java.util.Locale.ROOT);
        String stamp = Arrays.hashCode(data) + ":" + data.length + (slim ? ":slim" : "");
        if (stamp.equals(sharedSkins.get(nick))) {return true;}
        Cloud.putSkin(link, name.trim(), slim, data);
        sharedSkins.put(nick, stamp);
        return true;
    }

    /**
     * Drops the remembered stamp after deletion, so sharing the same skin again uploads it.
     */
    public void unshareSkin(String name) throws IOException {
        if (!signedIn() || name == null || name.isBlank()) {return;}
        Cloud.deleteSkin(link, name.trim());
        sharedSkins.remove(name.trim().toLowerCase(java.util.Locale.ROOT));
    }

    public Json friendProfile(String code) throws IOException {
        return onWorker(() -> Cloud.friendProfile(link, code));
    }

    public Cloud.Presence presenceOf(String code) {
        // Upper-cases the code but does not trim it, unlike key().
        return code == null ? null : presence.get(code.toUpperCase(Locale.ROOT));
    }

    public void onChange(Runnable listener) {listeners.add(listener);}

    /**
     * Runs on the calling thread; a listener's exception is printed, so later listeners still run.
     */
    private void changed() {
        for (Runnable listener : listeners) {
            try {listener.run();} catch (RuntimeException error) {System.err.println(error);}
        }
    }

    /**
     * tick first runs after 3 s and then 60 s after each run ends; fastTick every 20 s. Nothing is
     * scheduled when the cloud is not configured.
     */
    public void start() {
        if (!configured()) {return;}
        worker.scheduleWithFixedDelay(this::tick, 3, 60, TimeUnit.SECONDS);
        worker.scheduleWithFixedDelay(this::fastTick, 20, 20, TimeUnit.SECONDS);
    }

    /**
     * Opens a 15-minute window in which fastTick syncs every 20 s.
     */
    public void expectPremium() { fastUntil = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15); }

    public void refreshSoon() {
        if (!signedIn()) { return; }
        // Skips when the last successful sync was under 30 s ago.
        if (System.currentTimeMillis() - link.lastSync < TimeUnit.SECONDS.toMillis(30)) { return; }
        worker.execute(() -> syncNow(false));
    }

    /**
     * Does nothing outside the window set by expectPremium.
     */
    private void fastTick() {
        if (!signedIn() || System.currentTimeMillis() > fastUntil) { return; }
        syncNow(false);
    }

    /**
     * Queues an offline presence behind any running task and waits at most 2 s for it before
     * stopping the worker.
     */
    public void shutdown() {
        if (!signedIn()) { worker.shutdownNow(); return; }
        Future<?> bye = worker.submit(() -> {
            try { Cloud.presence(link, "offline", "", "", "", 0); } catch (IOException ignored) {}
        });
        try { bye.get(2, TimeUnit.SECONDS); } catch (Exception ignored) {}
        worker.shutdownNow();
    }

    public void requestSync() {
        if (!signedIn()) {return;}
        worker.execute(() -> syncNow(true));
    }

    /**
     * Game details are recorded even when signed out, so a later sign-in can still report them;
     * when signed in, presence is forced out at once.
     */
    public void gameStarted(String version, String loader, String build) {
        gamesRunning++;
        playingVersion = version == null ? "" : version;
        playingLoader = loader == null ? "" : loader;
        playingBuild = build == null ? "" : build;
        playingSince = System.currentTimeMillis();
        if (!signedIn()) {return;}
        worker.execute(() -> sendPresence(true));
    }

    /**
     * Sends presence, then runs a full sync so sessions from the finished game are pushed.
     */
    public void gameStopped() {
        gamesRunning = Math.max(0, gamesRunning - 1);
        if (!signedIn()) {return;}
        worker.execute(() -> {
            sendPresence(true);
            syncNow(true);
        });
    }

    /**
     * Runs every minute: presence first, then a full sync once SYNC_EVERY has passed since the
     * last success.
     */
    private void tick() {
        if (!signedIn()) {return;}
        sendPresence(false);
        if (System.currentTimeMillis() - link.lastSync >= SYNC_EVERY) {syncNow(false);}
    }

    /**
     * A forced call always sends. Otherwise it skips when the state is unchanged and less than the
     * interval minus 5 s has passed. Because the timestamps change only on success, a failed send
     * is retried at the next tick.
     */
    private void sendPresence(boolean forced) {
        String wanted = gamesRunning > 0 ? "playing" : "online";
        long now = System.currentTimeMillis();
        long every = "playing".equals(wanted) ? PLAYING_EVERY : ONLINE_EVERY;
        if (!forced && wanted.equals(lastPresenceState) && now - lastPresenceAt < every - 5_000L) {
            return;
        }
        try {
            if ("playing".equals(wanted)) {
                Cloud.presence(link, wanted, playingVersion, playingLoader, playingBuild, playingSince);
            } else {
                Cloud.presence(link, wanted, "", "", "", 0);
            }
            lastPresenceAt = now;
            lastPresenceState = wanted;
        } catch (IOException problem) { fail(problem); }
    }

    /**
     * Push errors do not stop the pull; their message becomes lastError only when the rest
     * succeeds, and a later failure replaces it through fail(). lastSync and the link are saved
     * only after every step succeeds.
     */
    private void syncNow(boolean manual) {
        if (!signedIn()) {return;}
        busy = true;
        // A manual sync tells listeners right away, so the UI can show it is busy.
        if (manual) {changed();}
        try {
            String flushed = "";
            try { pushProfile(); pushSessions(); }
            catch (IOException problem) { flushed = message(problem); }
            Cloud.Snapshot snapshot = Cloud.sync(link, Lang.current());
            applyProfile(snapshot.user());
            applyPremium(snapshot);
            readPrivacy(snapshot.user().get("settings"));
            applyFriends(snapshot);
            applyRoomInvites(snapshot);
            applyMessages(snapshot);
            refreshBadgeCatalog();
            pullSessions(snapshot.latestSession());
            syncChats();
            pushGameStats();
            link.lastSync = System.currentTimeMillis();
            link.save();
            lastError = flushed;
        } catch (IOException problem) {
            fail(problem);
        } finally {
            // Always cleared and announced, whether the sync succeeded or failed.
            busy = false;
            changed();
        }
    }

    /**
     * Builds the profile JSON on the EDT and sends it only when it differs from the last sent
     * text. When the server reports the name as taken, it returns the kept name; settings take
     * that name on the EDT and profileSent is rebuilt, so the next sync does not push it again.
     */
    private void pushProfile() throws IOException {
        String now = onEdt(() -> Cloud.profile(settings).toString());
        if (now.equals(link.profileSent)) {return;}
        Json back = Cloud.pushProfile(link, settings);
        link.profileSent = now;
        String clash = back.get("nameTaken").string("");
        if (clash.isBlank()) {return;}
        String taken = back.get("name").string("");
        long stamped = back.get("nameChanged").asLong(0);
        SwingUtilities.invokeLater(() -> {
            settings.profileName = taken;
            settings.profileNameChanged = stamped;
            settings.save();
            link.profileSent = Cloud.profile(settings).toString();
            changed();
        });
        log.accept(Lang.t("Ім'я «") + clash
                + Lang.t("» уже зайняте іншим профілем — лишили попереднє."));
    }

    /**
     * Sends sessions owned by the current profile (compared case-insensitively, with a null owner
     * read as empty) that start after sessionsUpTo, oldest first and in batches.
     */
    private void pushSessions() throws IOException {
        long base = link.sessionsUpTo;
        String code = settings.profileId;
        List<Session> outbox = new ArrayList<>();
        for (Session s : onEdt(() -> new ArrayList<>(this.sessions.all()))) {
            if (code.equalsIgnoreCase(s.ownerCode() == null ? "" : s.ownerCode())
                    && s.start() > base) {
                outbox.add(s);
            }
        }
        // Sorting makes the watermark safe: with sessionsUpTo 100 and new starts 150, 120 and 300,
        // one batch 120, 150, 300 goes out and the watermark becomes 300.
        outbox.sort(Comparator.comparingLong(Session::start));
        for (int from = 0; from < outbox.size(); from += BATCH) {
            List<Session> part = outbox.subList(from, Math.min(outbox.size(), from + BATCH));
            Cloud.pushSessions(link, part);
            base = Math.max(base, part.get(part.size() - 1).start());
            // The watermark is saved after each batch, so a failure part-way resumes after the
            // last batch that went through.
            link.sessionsUpTo = base;
            link.save();
        }
    }

    /**
     * Server timestamp of the last pulled session; -1 means nothing was pulled in this run, and it
     * is kept in memory only.
     */
    private long pulledUpTo = -1;

    /**
     * Skips when the server's latest session is not newer than what was already pulled; the merge
     * runs on the EDT, and listeners are told only when it changed something.
     */
    private void pullSessions(long latest) throws IOException {
        if (pulledUpTo >= 0 && latest <= pulledUpTo) {return;}
        String code = settings.profileId;
        String name = settings.profileName;
        List<Session> remote = Cloud.stats(link, code, name);
        boolean changed = onEdt(() -> sessions.mergeRemote(code, remote));
        pulledUpTo = latest;
        if (changed) {changed();}
    }

    /**
     * Sends pending deletes first, then fetches heads changed since the store's watermark, drops
     * deleted chats and pulls newer ones, advances the watermark, and finally uploads dirty chats.
     */
    private void syncChats() throws IOException {
        ChatStore store = ChatStore.forOwner(settings.profileId);
        for (String id : store.pendingDeletes()) {
            Cloud.deleteChat(link, id);
            store.deleteSynced(id);
        }
        // A local watermark for chats, separate from the session field of the same name; it
        // becomes the highest updated time seen.
        long pulledUpTo = store.pulledUpTo();
        for (Cloud.ChatHead head : Cloud.chats(link, store.pulledUpTo())) {
            pulledUpTo = Math.max(pulledUpTo, head.updated());
            if (head.deleted()) {
                store.removeRemote(head.id());
                continue;
            }
            if (store.localUpdated(head.id()) < head.updated()) {
                pullChat(store, head.id());
            }
        }
        store.pulledUpTo(pulledUpTo);
        for (ChatStore.Outgoing out : store.dirty()) {
            try {
                Cloud.putChat(link, out.id(), out.title(), out.updated(), out.messages());
                store.markSynced(out.id(), out.updated());
            } catch (Cloud.CloudException lost) {
                // On a 409 or "stale" conflict the server copy is pulled over the local one; a 413
                // is marked synced at its update time without uploading; any other error ends the
                // sync.
                if (lost.status == 409 || "stale".equals(lost.code)) {
                    pullChat(store, out.id());
                } else if (lost.status == 413) {
                    store.markSynced(out.id(), out.updated());
                } else {
                    throw lost;
                }
            }
        }
    }

    /**
     * A 404 means the chat is gone on the server and is ignored; other errors propagate.
     */
    private void pullChat(ChatStore store, String id) throws IOException {
        try {
            Json chat = Cloud.chat(link, id);
            store.applyRemote(id, chat.get("title").string(""),
                    chat.get("updated").asLong(0), chat.get("messages"));
        } catch (Cloud.CloudException gone) {
            if (gone.status != 404) {throw gone;}
        }
    }

    /**
     * Anything that is not an object clears the avatar and is stored in the link as JSON null.
     */
    private void rememberAvatar(Json own) {
        avatar = own.isObject() ? own : null;
        link.avatar = avatar == null ? Json.nul() : avatar;
    }

    /**
     * Skips when the snapshot has no user. The server's name wins only if it is non-blank, differs
     * and carries a newer nameChanged stamp; it is applied on the EDT, with profileSent rebuilt so
     * it is not pushed back.
     */
    private void applyProfile(Json user) {
        if (!user.exists()) {return;}
        status = user.get("status").string("");
        applyExtras(user);
        rememberAvatar(user.get("avatar"));
        String name = user.get("name").string("");
        long stamped = user.get("nameChanged").asLong(0);
        if (!name.isBlank() && !name.equals(settings.profileName)
                && stamped > settings.profileNameChanged) {
            SwingUtilities.invokeLater(() -> {
                settings.profileName = name;
                settings.profileNameChanged = stamped;
                settings.save();
                link.profileSent = Cloud.profile(settings).toString();
                changed();
            });
            log.accept(Lang.t("Ім'я профілю оновлено з кабінету: ") + name);
        }
    }

    /**
     * was and previous are read before the link fields are overwritten, so the logs below can
     * report the change. An inactive state zeroes both until and tier, and an active one defaults
     * to tier 1.
     */
    private void applyPremium(Cloud.Snapshot snapshot) {
        Json ai = snapshot.user().get("ai");
        aiUsed = ai.get("used").asInt(aiUsed);
        aiLimit = ai.get("limit").asInt(aiLimit);
        Json state = snapshot.user().get("premium");
        boolean was = premium();
        int previous = premiumTier();
        boolean active = state.get("active").asBool(false);
        link.premiumUntil = active ? state.get("until").asLong(0) : 0;
        link.premiumTier = active ? state.get("tier").asInt(1) : 0;
        if (premium() && was && premiumTier() != previous) {
            log.accept(Lang.t("Рівень преміуму тепер: ") + tierTitle(premiumTier()));
        }
        // A blank site URL keeps the stored one.
        if (!snapshot.siteUrl().isBlank()) {
            link.siteUrl = snapshot.siteUrl();
        }
        // Turning on or upgrading premium ends the 20 s polling window started by expectPremium.
        if (premium() && !was) {
            log.accept(Lang.t("Преміум увімкнено — дякуємо за підтримку!"));
            fastUntil = 0;
        }
        if (premium() && was && premiumTier() > previous) {
            fastUntil = 0;
        }
        if (!premium() && was) {
            log.accept(Lang.t("Підписка на преміум закінчилася."));
        }
    }

    /**
     * A non-object is ignored, and missing keys keep their current values.
     */
    private void readPrivacy(Json privacy) {
        if (!privacy.isObject()) {return;}
        showPresence = privacy.get("showPresence").asBool(showPresence);
        showPlaytime = privacy.get("showPlaytime").asBool(showPlaytime);
        friendRequests = privacy.get("friendRequests").asBool(friendRequests);
    }

    /**
     * Builds fresh friend maps keyed by key(). Edits to friends and inbox are gathered as
     * Runnables and run together on the EDT, sends requests for local-only friends, then publishes
     * the maps and rewrites the friends cache with its timestamp.
     */
    private void applyFriends(Cloud.Snapshot snapshot) {
        String code = settings.profileId;
        Map<String, Cloud.Presence> fresh = new HashMap<>();
        Map<String, Json> freshAvatars = new HashMap<>();
        Map<String, Integer> freshTiers = new HashMap<>();
        Map<String, String> freshStatuses = new HashMap<>();
        Set<String> cloudFriends = new HashSet<>();
        Set<String> cloudOut = new HashSet<>();
        for (Cloud.Person it : snapshot.outgoing()) {
            cloudOut.add(key(it.code()));
        }
        List<Runnable> applied = new ArrayList<>();
        for (Cloud.Person person : snapshot.friends()) {
            cloudFriends.add(key(person.code()));
            fresh.put(key(person.code()), person.presence());
            if (person.avatar() != null && person.avatar().isObject()) {
                freshAvatars.put(key(person.code()), person.avatar());
            }
            if (person.tier() > 0) {freshTiers.put(key(person.code()), person.tier());}
            if (person.status() != null && !person.status().isBlank()) {
                freshStatuses.put(key(person.code()), person.status());
            }
            // Once someone is a friend on the server, their waiting cloud request notices are
            // marked accepted.
            applied.add(() -> {
                if (!friends.has(code, person.code())) {
                    friends.add(code, new Friend(person.code(), person.name(), "", ""));
                    log.accept(Lang.t("Новий друг із кабінету: ") + title(person));
                }
                for (Notice n : inbox.of(code)) {
                    if (n.waiting() && "cloud".equals(n.link)
                            && n.code.equalsIgnoreCase(person.code())) {
                        inbox.answer(code, n, Notice.Answer.ACCEPTED);
                    }
                }
            });
        }
        for (Cloud.Person request : snapshot.incoming()) {
            applied.add(() -> {
                // Skips when a waiting request from this code already exists, so repeated syncs
                // add no duplicate notices.
                if (inbox.hasWaitingRequest(code, request.code())) {return;}
                Notice notice = Notice.request(
                        request.code(), "",
                        Lang.t("Заявка в друзі"),
                        title(request) + Lang.t(" хоче додати вас у друзі."
                                + " Прийняти можна тут або на сайті."));
                notice.link = "cloud";
                inbox.add(code, notice);
            });
        }
        long now = System.currentTimeMillis();
        // Local friends unknown to the cabinet get a request sent there, at most once a day per code.
        for (Friend local : onEdt(() -> friends.of(code))) {
            String key = key(local.code);
            // Skips invalid codes, the own code, existing friends, people already asked, and (on
            // the next line) people who asked first.
            if (!ProfileId.valid(key) || key.equals(key(code)) || cloudFriends.contains(key)
                        || cloudOut.contains(key)) {continue;}
            if (snapshot.incoming().stream().anyMatch(r -> key(r.code()).equals(key))) {continue;}
            Long thrown = link.noCabinet.get(key);
            // A code rejected at time T is not asked again before T plus 24 hours.
            if (thrown != null && now - thrown < NO_CABINET_RETRY) {continue;}
            try {
                String answer = Cloud.requestFriend(link, local.code);
                // A successful request clears any earlier rejection mark.
                link.noCabinet.remove(key);
                if ("sent".equals(answer)) {
                    log.accept(Lang.t("Заявку в друзі надіслано через кабінет: ") + local.title());
                }
            } catch (Cloud.CloudException refused) {
                // no_user and requests_closed set a rejection mark; self and bad_code are ignored
                // silently; other refusals are only printed.
                if ("no_user".equals(refused.code)) {
                    link.noCabinet.put(key, now);
                } else if ("requests_closed".equals(refused.code)) {
                    link.noCabinet.put(key, now);
                    log.accept(Lang.t("Не приймає заявок у друзі: ") + local.title());
                } else if (!"self".equals(refused.code) && !"bad_code".equals(refused.code)) {
                    System.err.println(Lang.t("Заявку в друзі не надіслано: ") + refused.getMessage());
                }
            } catch (IOException problem) {
                System.err.println(Lang.t("Заявку в друзі не надіслано: ") + problem.getMessage());
            }
        }
        presence = Map.copyOf(fresh);
        avatars = Map.copyOf(freshAvatars);
        tiers = Map.copyOf(freshTiers);
        statuses = Map.copyOf(freshStatuses);
        // Writes the cache in the shape restoreFriends reads: tier, the presence fields and, when
        // known, avatar and status.
        Json cache = Json.object();
        for (Map.Entry<String, Cloud.Presence> entry : fresh.entrySet()) {
            Cloud.Presence p = entry.getValue();
            Json slot = Json.object()
                    .put("tier", freshTiers.getOrDefault(entry.getKey(), 0))
                    .put("presence", Json.object()
                            .put("state", p.state()).put("seen", p.seen())
                            .put("version", p.version()).put("loader", p.loader())
                            .put("build", p.build()));
            if (freshAvatars.containsKey(entry.getKey())) {
                slot.put("avatar", freshAvatars.get(entry.getKey()));
            }
            if (freshStatuses.containsKey(entry.getKey())) {
                slot.put("status", freshStatuses.get(entry.getKey()));
            }
            cache.put(entry.getKey(), slot);
        }
        link.friendsCache = cache;
        link.friendsCachedAt = System.currentTimeMillis();
        if (!applied.isEmpty()) {SwingUtilities.invokeLater(() -> applied.forEach(Runnable::run));}
    }

    /**
     * Each invite becomes a notice linked as "room:" plus its id, unless a notice with that link
     * exists; the host name falls back to the host code.
     */
    private void applyRoomInvites(Cloud.Snapshot snapshot) {
        String code = settings.profileId;
        List<Json> invites = new ArrayList<>();
        for (Json invite : snapshot.roomInvites()) {invites.add(invite);}
        if (invites.isEmpty()) {return;}
        SwingUtilities.invokeLater(() -> {
            for (Json invite : invites) {
                // This local link is the notice target text, not the CloudLink field.
                String link = "room:" + invite.get("id").string("");
                if (inbox.of(code).stream().anyMatch(n -> link.equals(n.link))) {continue;}
                inbox.add(code, Notice.message(Lang.t("Запрошення в кімнату"),
                        invite.get("host").get("name").string(invite.get("host").get("code").string(""))
                                + Lang.t(" кличе вас у кімнату «") + invite.get("name").string("")
                                + "»").goTo("party", link));
            }
        });
    }

    /**
     * A null message list means the snapshot carried none, and the inbox is left alone. Otherwise
     * each message adds a new admin notice or reopens a closed one, and pending notices missing
     * from the snapshot are closed.
     */
    private void applyMessages(Cloud.Snapshot snapshot) {
        if (snapshot.messages() == null) {return; }
        String code = settings.profileId;
        List<Cloud.Message> arrived = List.copyOf(snapshot.messages());
        SwingUtilities.invokeLater(() -> {
            Set<Long> fromCloud = new HashSet<>();
            for (Cloud.Message message : arrived) {
                fromCloud.add(message.id());
                // When several notices share the message id, the last one is used.
                Notice kept = inbox.of(code).stream()
                        .filter(n -> n.fromAdmin() && n.msgId == message.id())
                        .reduce((first, second) -> second).orElse(null);
                if (kept == null) {
                    inbox.add(code, Notice.admin(
                            message.id(), message.kind(), message.title(), message.body(),
                            message.options(), message.multi(), message.link(),
                            message.starts(), message.expires()));
                } else if (kept.answer == Notice.Answer.CLOSED) {
                    inbox.answer(code, kept, Notice.Answer.WAITING);
                }
            }
            for (Notice notice : inbox.of(code)) {
                if (notice.pendingMessage() && !fromCloud.contains(notice.msgId)) {
                    inbox.answer(code, notice, Notice.Answer.CLOSED);
                }
            }
        });
    }

    /**
     * Throws when signed out; otherwise blocks until the worker finishes the call.
     */
    public void answerMessage(long id, Json reply) throws IOException {
        if (!signedIn()) {throw new IOException(Lang.t("Спершу увійдіть у профіль."));}
        onWorker(() -> {Cloud.answerMessage(link, id, reply);return null;});
    }

    public void dismissMessage(long id) throws IOException {
        if (!signedIn()) {throw new IOException(Lang.t("Спершу увійдіть у профіль."));}
        onWorker(() -> {Cloud.dismissMessage(link, id);return null;});
    }

    /**
     * When signed out, feedback goes without the link; the call runs on the caller's thread.
     */
    public void sendFeedback(Json note) throws IOException {
        Cloud.feedback(signedIn() ? link : null, note);
    }

    /**
     * Runs at most every six hours. Totals come from the game folders of all profiles (settings
     * only when profiles is null), and the timestamp moves only on success. Failures, runtime ones
     * included, are printed and do not fail the sync.
     */
    private void pushGameStats() {
        long now = System.currentTimeMillis();
        if (now - link.gameStatsAt < GAME_STATS_EVERY) {return;}
        try {
            PlayerStats.Totals stats = PlayerStats.of(
                    PlayerStats.gameDirs(settings, profiles == null ? List.of() : profiles.all()));
            Json body = Json.object()
                    .put("playSeconds", stats.playSeconds())
                    .put("deaths", stats.deaths())
                    .put("mobKills", stats.mobKills())
                    .put("jumps", stats.jumps())
                    .put("damageTaken", stats.damageTaken())
                    .put("timesSlept", stats.timesSlept())
                    .put("walkedMetres", stats.walkedMetres())
                    .put("sprintedMetres", stats.sprintedMetres())
                    .put("boatMetres", stats.boatMetres())
                    .put("horseMetres", stats.horseMetres())
                    .put("flownMetres", stats.flownMetres())
                    .put("swumMetres", stats.swumMetres())
                    .put("minedTotal", stats.minedTotal())
                    .put("craftedTotal", stats.craftedTotal())
                    .put("advancementsDone", stats.advancementsDone())
                    .put("worlds", stats.worlds())
                    .put("topMined", counts(stats.topMined()))
                    .put("topKilled", counts(stats.topKilled()))
                    .put("killedBy", counts(stats.killedBy()));
            Cloud.gameStats(link, body);
            link.gameStatsAt = now;
        } catch (IOException | RuntimeException failure) {
            System.err.println(Lang.t("Лічильники світів у кабінет не надіслано: ") + failure.getMessage());
        }
    }

    /**
     * Turns the list into an array of {id, value} objects in the same order.
     */
    private static Json counts(List<PlayerStats.Count> list) {
        Json out = Json.array();
        for (PlayerStats.Count count : list) {
            out.add(Json.object().put("id", count.id()).put("value", count.value()));
        }
        return out;
    }


    /**
     * Reply to an emailed code request, with values taken straight from the server; interval falls
     * back to 3000.
     */
    public record CodeSent(long expires, long resendAt, String devCode,
                           String poll, int interval) {}

    /**
     * again asks the server to resend a code; the email is trimmed before sending.
     */
    public CodeSent sendCode(String email, boolean again) throws IOException {
        return onWorker(() -> {
            Json sent = Cloud.startEmail(email.trim(), Lang.current(),
                    deviceLabel(), "RenvoTor 1.2.4", again);
            return new CodeSent(sent.get("expires").asLong(0), sent.get("resendAt").asLong(0),
                    sent.get("devCode").string(""), sent.get("poll").string(""),
                    (int) sent.get("interval").asLong(3000));
        });
    }

    /**
     * Passes the current local profile name, read on the EDT, and adopts the verified account on
     * the worker.
     */
    public void signIn(String email, String code) throws IOException {
        onWorker(() -> {
            String name = onEdt(() -> settings.profileName);
            adopt(Cloud.verifyEmail(email.trim(), code.trim(), deviceLabel(), name), email.trim());
            return null;
        });
    }

    /**
     * Rejects a reply without a valid code before touching the link. It then replaces the link
     * with the new device credentials, moves unowned friends and inbox entries to the code,
     * updates settings on the EDT and runs a full sync inline, since it is already on the worker.
     */
    private Void adopt(Json verified, String email) throws IOException {
        Json device = verified.get("device");
        Json user = verified.get("user");
        String code = user.get("code").string("");
        if (!ProfileId.valid(code)) {throw new IOException(Lang.t("Кабінет не видав номер профілю."));}

        link.forget();
        link.deviceId = device.get("id").string("");
        link.secret = device.get("secret").string("");
        link.code = code;
        link.linkedAt = System.currentTimeMillis();
        rememberAvatar(user.get("avatar"));

        onEdt(() -> {
            // The single empty code stands for entries owned by no profile.
            LinkedHashSet<String> codes = new LinkedHashSet<>(List.of(""));
            friends.reassign(codes, code);
            inbox.reassign(codes, code);
            settings.profileId = code;
            settings.profileEmail = user.get("email").string(email);
            settings.profileName = user.get("name").string(settings.profileName);
            settings.profileNameChanged = user.get("nameChanged").asLong(0);
            settings.profileCreated = user.get("created").asLong(System.currentTimeMillis());
            settings.save();
            // Set to the current profile, so the first sync does not push an unchanged profile
            // back.
            link.profileSent = Cloud.profile(settings).toString();
            return null;
        });
        link.save();
        lastError = "";
        // Cleared so the next tick sends presence for the new account.
        lastPresenceState = "";
        log.accept((verified.get("created").asBool(false)
                ? Lang.t("Профіль створено, ваш номер: ") : Lang.t("Ви увійшли в профіль ")) + code);
        changed();
        syncNow(true);
        return null;
    }

    /**
     * Returns false while the server has no confirmation yet, so callers keep polling; on
     * confirmation the account is adopted with the email from the reply.
     */
    public boolean linkPoll(String token) throws IOException {
        return onWorker(() -> {
            Json signedIn = Cloud.linkPoll(token);
            if (signedIn == null) {return false;}
            adopt(signedIn, signedIn.get("user").get("email").string(""));
            return true;
        });
    }

    public List<Cloud.Approval> approvals() throws IOException {
        return onWorker(() -> Cloud.approvals(link));
    }

    public void approve(String id) throws IOException {
        onWorker(() -> {Cloud.approve(link, id);return null;});
    }

    public void decline(String id) throws IOException {
        onWorker(() -> {Cloud.decline(link, id);return null;});
    }

    public List<Cloud.Device> devices() throws IOException {
        return onWorker(() -> Cloud.devices(link));
    }

    public void unlinkDevice(String id) throws IOException {
        onWorker(() -> {Cloud.unlinkDevice(link, id);return null;});
        changed();
    }

    public void signOutEverywhere() throws IOException {
        onWorker(() -> {Cloud.signOutEverywhere(link);return null;});
        changed();
    }

    public void setPrivacy(String key, boolean on) throws IOException {
        onWorker(() -> {readPrivacy(Cloud.setPrivacy(link, key, on).get("settings"));return null;});
        changed();
    }

    /**
     * Copies the device credentials before forgetting the link, so the server can still be told to
     * drop this device after local state is cleared. The local sign-out does not wait for the
     * server.
     */
    public void signOut() {
        CloudLink dropped = new CloudLink();
        dropped.deviceId = link.deviceId;
        dropped.secret = link.secret;
        link.forget();
        link.save();
        presence = Map.of();
        tiers = Map.of();
        avatars = Map.of();
        lastError = "";

        settings.profileId = "";
        settings.profileEmail = "";
        settings.profileName = "";
        settings.profileCreated = 0;
        settings.save();
        changed();

        // Only sent when the old link had credentials; a failure is printed and does not undo the
        // sign-out.
        if (dropped.linked()) {worker.execute(() -> {
            try {Cloud.forget(dropped);}
            catch (IOException problem) {System.err.println(Lang.t("Кабінет не підтвердив вихід: ") + problem.getMessage());}
        });}
        log.accept(Lang.t("Ви вийшли з профілю."));
    }

    public String openUrl() throws IOException {
        return onWorker(() -> Cloud.openUrl(link));
    }


    /**
     * Syncs after answering even when the answer failed, so the local view matches the server.
     */
    public void answerRequest(String code, boolean accept) {
        if (!signedIn()) {return;}
        worker.execute(() -> {
            try {Cloud.answerFriend(link, code, accept);}
            catch (IOException problem) {fail(problem);}
            syncNow(true);
        });
    }

    public void friendAdded(String code) {
        if (!signedIn()) {return;}
        // Clears any rejection mark, so the next sync asks for this friend at once.
        link.noCabinet.remove(key(code));
        requestSync();
    }

    public void friendRemoved(String code) {
        if (!signedIn()) {return;}
        worker.execute(() -> {
            try {Cloud.removeFriend(link, code);}
            catch (Cloud.CloudException refused) {
                // A no_user refusal means there is nothing to remove on the server and is not
                // reported.
                if (!"no_user".equals(refused.code)) {fail(refused);}
            } catch (IOException problem) {fail(problem);}
            syncNow(true);
        });
    }


    /**
     * Runs the action on the worker and blocks until it ends; a caller on the worker itself would
     * wait on a task queued behind it. After shutdown it throws at once.
     */
    private <T> T onWorker(Callable<T> action) throws IOException {
        if (worker.isShutdown()) {
            throw new IOException(Lang.t("Лаунчер закривається."));
        }
        try {
            return worker.submit(action).get();
        } catch (InterruptedException problem) {
            Thread.currentThread().interrupt();
            throw new IOException(problem);
        } catch (ExecutionException problem) {
            // IOExceptions, CloudException included, are rethrown as they are, so callers can
            // still read the code; runtime errors are rethrown as well, and anything else is
            // wrapped.
            if (problem.getCause() instanceof IOException io) {throw io;}
            if (problem.getCause() instanceof RuntimeException fatal) {throw fatal;}
            throw new IOException(problem.getCause());
        }
    }

    /**
     * Runs directly when already on the EDT; otherwise waits through invokeAndWait. After an
     * interrupt it returns null with the flag restored, and exceptions from the action surface as
     * IllegalStateException.
     */
    private static <T> T onEdt(Supplier<T> action) {
        if (SwingUtilities.isEventDispatchThread()) {return action.get();}
        Object[] out = new Object[1];
        try {SwingUtilities.invokeAndWait(() -> out[0] = action.get());}
        catch (InterruptedException problem) {Thread.currentThread().interrupt();}
        catch (InvocationTargetException problem) {throw new IllegalStateException(problem.getCause());}
        @SuppressWarnings("unchecked")
        T value = (T) out[0];
        return value;
    }

    private void fail(IOException problem) {
        // A revoked device is signed out on the EDT; the linked() check stops a second failure
        // from repeating the sign-out and the log line.
        if (problem instanceof Cloud.CloudException cloud && cloud.revoked()) {
            SwingUtilities.invokeLater(() -> {
                if (!link.linked()) {return;}
                link.forget();
                link.save();
                presence = Map.of();
                settings.profileId = "";
                settings.profileEmail = "";
                settings.save();
                lastError = Lang.t("Вхід скасовано на сайті — увійдіть поштою ще раз.");
                log.accept(lastError);
                changed();
            });
        } else {
            // Any other failure only shows its message and notifies listeners.
            lastError = message(problem);
            changed();
        }
    }



    /**
     * Known server codes get fixed localized texts. Unknown codes with status 0 or 500 and above
     * read as "service unavailable", and the rest show the server's message. A plain IOException
     * is prefixed as a connection problem, using toString when it has no message.
     */
    public static String message(IOException problem) {
        if (problem instanceof Cloud.CloudException cloud) {
            return switch (cloud.code) {
                case "bad_email" -> Lang.t("Це не схоже на адресу пошти — перевірте, чи є @ і крапка.");
                case "too_soon" -> Lang.t("Лист уже надіслано — новий можна попросити за хвилину.");
                case "too_many" -> Lang.t("Забагато спроб. Спробуйте трохи згодом.");
                case "mail_failed" -> Lang.t("Лист не вдалося надіслати — спробуйте ще раз пізніше.");
                case "mail_not_configured" -> Lang.t("На сервері кабінету не налаштовано надсилання листів.");
                case "bad_code" -> Lang.t("Впишіть шість цифр із листа.");
                case "wrong_code" -> Lang.t("Код не підходить — перевірте цифри в листі.");
                case "no_code" -> Lang.t("Спершу попросіть код — натисніть «Надіслати код».");
                case "expired" -> Lang.t("Код прострочено — попросіть новий.");
                case "too_many_attempts" -> Lang.t("Забагато неправильних кодів — попросіть новий.");
                case "requests_closed" -> Lang.t("Ця людина не приймає заявок у друзі.");
                case "closed" -> Lang.t("Це повідомлення вже не приймає відповідей.");
                case "room_full" -> Lang.t("Кімната заповнена — більше учасників у ній не вміститься.");
                case "too_short" -> Lang.t("Напишіть хоча б кілька слів.");
                case "no_choice" -> Lang.t("Виберіть варіант відповіді.");
                case "no_stars" -> Lang.t("Поставте від однієї до п'яти зірок.");
                case "empty" -> Lang.t("Напишіть відповідь.");
                case "nick_taken" -> Lang.t(
                        "Цей нік уже зайнятий іншим профілем RenvoTor. Скін у грі бачите лише ви — "
                                + "щоб його бачили й інші гравці, візьміть інший нік.");
                case "not_configured" -> cloud.getMessage();
                default -> cloud.status >= 500 || cloud.status == 0
                        ? Lang.t("Кабінет зараз недоступний — спробуйте пізніше.") : cloud.getMessage();
            };
        }
        return Lang.t("Немає зв'язку з кабінетом: ")
                + (problem.getMessage() == null ? problem.toString() : problem.getMessage());
    }

    /**
     * Uses COMPUTERNAME and falls back to HOSTNAME, giving "host · os name", or just the OS name
     * when neither is set.
     */
    private static String deviceLabel() {
        String host = System.getenv("COMPUTERNAME");
        if (host == null || host.isBlank()) {host = System.getenv("HOSTNAME");}
        String system = System.getProperty("os.name", "");
        return host != null && !host.isBlank() ? host + " · " + system : system;
    }

    /**
     * Normalises codes for map keys: trimmed, upper-cased with the root locale, and empty for
     * null.
     */
    private static String key(String code) {
        return code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Shows "name (code)", or just the code when the name is blank.
     */
    private static String title(Cloud.Person person) {
        return person.name().isBlank() ? person.code() : person.name() + " (" + person.code() + ")";
    }
}
