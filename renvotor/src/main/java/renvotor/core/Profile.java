/*
 * Holds one launcher profile: its game version and loader, optional overrides of launcher
 * settings, display data and play statistics. merge layers the overrides that are set onto
 * base.copy(), while resolvedDir and isolated answer where the profile runs. toJson and fromJson
 * convert the fields to and from Json, with defaults for missing keys. duplicate round-trips
 * through that JSON and then resets identity, statistics and room.
 */
package renvotor.core;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Locale;
import java.util.UUID;

import renvotor.core.loaders.LoaderKind;
import renvotor.util.Json;
import renvotor.util.Lang;

/** A launcher profile: a game version and loader with optional overrides of the launcher settings. */
public final class Profile {

    /**
     * Each new instance gets a random UUID, which fromJson replaces with the stored id when one
     * exists.
     */
    public String id = UUID.randomUUID().toString();
    public String name = Lang.t("Нова збірка");

    public String versionId = "";
    /**
     * Stored as an enum constant name, which loaderKind parses back.
     */
    public String loader = LoaderKind.VANILLA.name();
    public String loaderVersion = "";

    /** Empty means the profile shares the launcher's common game directory. */
    public String gameDir = "";

    /** 0/empty overrides fall back to the launcher-wide settings. */
    public int ramMb;
    public String javaPath = "";
    public String jvmArgs = "";
    public int windowWidth;
    public int windowHeight;
    /**
     * Null means the launcher setting is inherited. toJson writes the key only when it is
     * non-null.
     */
    public Boolean fullscreen;

    public String serverAddress = "";
    public String serverPort = "";

    /** Room id; empty when none. */
    public String roomId = "";
    public String note = "";
    /**
     * Defaults to 140 both here and in fromJson when the key is missing.
     */
    public int hue = 140;
    public boolean favorite;

    public long created = System.currentTimeMillis();
    public long lastPlayed;
    /**
     * Play time in seconds, formatted by playTimeText.
     */
    public long playSeconds;

    /**
     * A name that is not a LoaderKind constant falls back to detecting the loader from versionId.
     */
    public LoaderKind loaderKind() {
        try {
            return LoaderKind.valueOf(loader);
        } catch (IllegalArgumentException e) {
            return LoaderKind.detect(versionId);
        }
    }

    /** The game directory this profile runs in. */
    public Path resolvedDir(Settings settings) {
        return (gameDir == null || gameDir.isBlank()) ? settings.resolvedGameDir() : Path.of(gameDir);
    }

    public boolean isolated() {
        return gameDir != null && !gameDir.isBlank();
    }

    /** The launcher settings with this profile's overrides applied on top. */
    public Settings merge(Settings base) {
        // Overrides apply only when set. Window size is applied only when both dimensions are
        // positive. The port is copied along with a non-blank address even if the port is blank,
        // and GameRunner then uses 25565.
        Settings s = base.copy();
        if (gameDir != null && !gameDir.isBlank()) s.gameDir = gameDir;
        if (ramMb > 0) s.ramMb = ramMb;
        if (javaPath != null && !javaPath.isBlank()) s.javaPath = javaPath;
        if (jvmArgs != null && !jvmArgs.isBlank()) s.jvmArgs = jvmArgs;
        if (windowWidth > 0 && windowHeight > 0) {
            s.windowWidth = windowWidth;
            s.windowHeight = windowHeight;
        }
        if (fullscreen != null) s.fullscreen = fullscreen;
        if (serverAddress != null && !serverAddress.isBlank()) {
            s.serverAddress = serverAddress;
            s.serverPort = serverPort;
        }
        return s;
    }

    public String playTimeText() {
        // Results: 0 gives the "not launched yet" text, 45 gives seconds, 300 gives 5 minutes, and
        // 5400 gives 90 minutes, shown as "1.5" hours. Locale.ROOT keeps the decimal point a dot.
        if (playSeconds < 60) return (playSeconds <= 0 ? Lang.t("ще не запускалась") : playSeconds + Lang.t(" с у грі"));
        long min = playSeconds / 60;
        if (min < 60) return min + Lang.t(" хв у грі");
        return String.format(Locale.ROOT, Lang.t("%.1f год у грі"), min / 60.0);
    }

    public String lastPlayedText() {
        if (lastPlayed <= 0) return "";
        // Counts whole 24-hour periods, not calendar days, so 30 hours ago gives 1 ("yesterday").
        // A future timestamp gives 0 or less and reads as "today". Seven days or more shows the
        // ISO local date.
        long days = (System.currentTimeMillis() - lastPlayed) / 86_400_000L;
        if (days <= 0) return Lang.t("сьогодні");
        if (days == 1) return Lang.t("вчора");
        if (days < 7) return days + Lang.t(" дн. тому");
        return Instant.ofEpochMilli(lastPlayed)
                .atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    /** A filesystem-safe folder name derived from the visible name. */
    public String folderName() {
        // Keeps letters, digits (including non-Latin ones), '-', '_' and spaces, then turns spaces
        // into dashes. "My Pack #2!" gives "My-Pack-2". A name left empty becomes "profile", and
        // the result is cut to 40 characters.
        String base = name == null ? "" : name.trim();
        StringBuilder sb = new StringBuilder();
        for (char c : base.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ' ') sb.append(c);
        }
        String clean = sb.toString().trim().replace(' ', '-');
        if (clean.isEmpty()) clean = "profile";
        if (clean.length() > 40) clean = clean.substring(0, 40);
        return clean;
    }

    public Json toJson() {
        Json j = Json.object()
                .put("id", id).put("name", name)
                .put("versionId", versionId)
                .put("loader", loader).put("loaderVersion", loaderVersion)
                .put("gameDir", gameDir)
                .put("ramMb", ramMb)
                .put("javaPath", javaPath).put("jvmArgs", jvmArgs)
                .put("windowWidth", windowWidth).put("windowHeight", windowHeight)
                .put("serverAddress", serverAddress).put("serverPort", serverPort)
                .put("roomId", roomId)
                .put("note", note).put("hue", hue).put("favorite", favorite)
                .put("created", created).put("lastPlayed", lastPlayed).put("playSeconds", playSeconds);
        if (fullscreen != null) j.put("fullscreen", fullscreen);
        return j;
    }

    public static Profile fromJson(Json j) {
        Profile p = new Profile();
        p.id = j.get("id").string(p.id);
        p.name = j.get("name").string(p.name);
        p.versionId = j.get("versionId").string("");
        // When the loader key is missing, it is detected from the already-read versionId, so
        // versionId must be read first.
        p.loader = j.get("loader").string(LoaderKind.detect(p.versionId).name());
        p.loaderVersion = j.get("loaderVersion").string("");
        p.gameDir = j.get("gameDir").string("");
        p.ramMb = j.get("ramMb").asInt(0);
        p.javaPath = j.get("javaPath").string("");
        p.jvmArgs = j.get("jvmArgs").string("");
        p.windowWidth = j.get("windowWidth").asInt(0);
        p.windowHeight = j.get("windowHeight").asInt(0);
        // The has check keeps a missing key as null (inherit) rather than false.
        p.fullscreen = j.has("fullscreen") ? j.get("fullscreen").asBool(false) : null;
        p.serverAddress = j.get("serverAddress").string("");
        p.serverPort = j.get("serverPort").string("");
        p.roomId = j.get("roomId").string("");
        p.note = j.get("note").string("");
        p.hue = j.get("hue").asInt(140);
        p.favorite = j.get("favorite").asBool(false);
        p.created = j.get("created").asLong(System.currentTimeMillis());
        p.lastPlayed = j.get("lastPlayed").asLong(0);
        p.playSeconds = j.get("playSeconds").asLong(0);
        return p;
    }

    public Profile duplicate() {
        // Copies by converting to JSON and back, then gives the copy a new id, a suffixed name,
        // fresh creation time, zeroed play stats and no room.
        Profile copy = fromJson(toJson());
        copy.id = UUID.randomUUID().toString();
        copy.name = name + Lang.t(" (копія)");
        copy.created = System.currentTimeMillis();
        copy.lastPlayed = 0;
        copy.playSeconds = 0;
        copy.roomId = "";
        return copy;
    }
}
