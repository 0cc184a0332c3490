package renvotor.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;

public final class Settings {
    public String gameDir = ""; // vacio = directorio raiz renvotor
    public String javaPath = ""; // ruta concreta, o vacio = automatico
    public boolean autoJava = true;
    public int ramMb = defaultRam();
    public String jvmArgs = "-XX:+UnlockExperimentalVMOptions -XX:+UseG1GC "
        + "-XX:G1NewSizePercent=20 -XX:MaxGCPauseMillis=50 -XX:G1HeapRegionSize=32M "
        + "-Dfile.encoding=UTF-8";

    public int windowWidth = 0;
    public int windowHeight = 0;
    public boolean fullscreen = false;
    public String lastVersion = "";
    public boolean showSnapshots = false;
    public boolean showOld = false;
    public boolean closeOnLaunch = false; // cerrar el lanzador tras abrir el juego
    public boolean hideOnLaunch = true;   // ocultarlo mientras se juega
    public int downloadThreads = 12;
    public String msClientId = "";
    public String serverAddress = "";
    public String serverPort = "";
    /** Mundo para entrar directamente al arrancar (no se guarda). */
    public transient String quickWorld = "";
    /** Quien arranca es el anfitrion de la sala (no se guarda). */
    public transient boolean roomHost = false;
    /** Perfil local. */
    public String profileName = "";
    public String profileEmail = "";   // solo correo
    public long profileCreated;        // cuando se creo este perfil local
    /** Identificador del perfil. */
    public String profileId = "";
    /** Momento del cambio de nombre del perfil (0 = nunca). */
    public long profileNameChanged;
    /** Ids antiguos del perfil migrados de versiones anteriores (ver load). */
    public final List<String> legacyProfileCodes = new ArrayList<>();
    public String language = "";  // "" = idioma del sistema
    public String accent = "auto";      // auto = color por defecto
    /** Si el color lo eligio el usuario (ver la migracion en load). */
    public boolean accentChosen;
    public String theme = "midnight";
    public boolean updateOnStart = true;
    public int launcherX = -1, launcherY = -1, launcherWidth, launcherHeight;
    public boolean launcherMaximized;
    public String lastTab = "home";
    public int consoleLines = 4000;
    public boolean saveGameLogs = true;
    /** Medir el rendimiento del juego. */
    public boolean measurePerformance = true;

    // Nube: copias de seguridad.
    public String cloudDir = "";
    public int cloudEveryHours;     // cada cuantas horas
    public boolean cloudAfterGame;  // ademas al volver de una partida
    public int cloudKeep = 5;       // copias que se conservan
    public boolean cloudServers = true; // subir tambien los servidores
    public long cloudLast;          // momento de la ultima subida
    /** Destino de la copia: carpeta propia o "drive". */
    public String cloudTarget = CLOUD_FOLDER;
    public static final String CLOUD_FOLDER = "folder", CLOUD_DRIVE = "drive";

    public boolean autoLaunch;      // arrancar el lanzador con el sistema
    public boolean multipleGames = true; // permitir varios juegos a la vez
    public boolean trayNotices = true;  // avisos del sistema
    public boolean checkModUpdates = true; // avisar de mods con versiones nuevas
    public boolean worldBackupOnLaunch;
    public String releaseWelcomeHidden = "";
    public int worldBackupKeep = 5;
    public boolean quietMode;
    public boolean dynamicTheme;
    public boolean dynamicTime = true;
    /** Escena del lanzador segun el clima del sitio. */
    public boolean dynamicWeather;
    /** Escena que dibuja el lanzador: WEATHER_AUTO sigue al clima real, WEATHER_OFF la apaga,
     *  cualquier otro id fija esa escena. */
    public String weatherScene = WEATHER_AUTO;
    public static final String WEATHER_OFF = "off", WEATHER_AUTO = "auto";
    /** Ciudad manual para el clima. */
    public String weatherCity = "";
    /** Ultimo sitio conocido para el clima (coordenadas + etiqueta). */
    public double weatherLat, weatherLon;
    public String weatherPlace = "";
    /** Narrador del juego ("keep" = sin cambios). */
    public String narrator = "keep";
    /** Mostrar el juego en el idioma del lanzador. Apagado por defecto. */
    public boolean gameLanguage = false;
    /** Proxy: "none" = sin proxy. */
    public String proxyType = "none";
    public String proxyHost = "";
    public int proxyPort;
    public String proxyUser = "";
    public String proxyPassword = "";
    /** Cifrar las cuentas guardadas. */
    public boolean encryptAccounts = true;
    /** Ultima partida por perfil (id → momento); como mucho 60 entradas, las mas viejas
     *  salen primero. */
    public final Map<String, Long> playedAt = new LinkedHashMap<>();

    public void markPlayed(String id) {
        // A null or blank id is ignored, and nothing is saved.
        if (id == null || id.isBlank()) return;
        playedAt.remove(id);
        playedAt.put(id, System.currentTimeMillis());
        // LinkedHashMap iterates in insertion order, so the first key is the one inserted
        // earliest. Removing it until the size is 60 caps the map there.
        while (playedAt.size() > 60) {
            playedAt.remove(playedAt.entrySet().iterator().next().getKey()); // mas viejo fuera
        }
        save();
    }
    /** Dias desde la ultima partida del perfil, o -1 si nunca se midio. */
    public long daysSincePlayed(String id) {
        Long t = playedAt.get(id);
        // Counts whole days, rounded down: 36 hours elapsed gives 1. A missing or non-positive
        // timestamp gives -1.
        return t == null || t <= 0 ? -1 : (System.currentTimeMillis() - t) / 86_400_000L;
    }
    /**
     * Half of total RAM, rounded down to a 512 MB step and clamped to 2048..8192. For example,
     * 16000 MB gives 8000 and then 7680, while 3000 MB gives 1500, then 1024, then 2048. An
     * unknown total (0 or less) gives 3072.
     */
    private static int defaultRam() {
        int total = OS.totalRamMb();
        if (total <= 0) return 3072;
        int suggested = total / 2;
        suggested = (suggested / 512) * 512;
        return Math.max(2048, Math.min(8192, suggested));
    }

    /** Copia parcial de los ajustes de lanzamiento. */
    public Settings copy() {
        // Copies the launch-related fields, including the unsaved quickWorld and roomHost.
        // Profile, cloud, theme, proxy and launcher window fields keep their defaults in the copy.
        Settings s = new Settings();
        s.gameDir = gameDir; s.javaPath = javaPath; s.autoJava = autoJava;
        s.ramMb = ramMb; s.jvmArgs = jvmArgs; s.windowWidth = windowWidth;
        s.windowHeight = windowHeight; s.fullscreen = fullscreen; s.lastVersion = lastVersion;
        s.showSnapshots = showSnapshots; s.showOld = showOld;
        s.closeOnLaunch = closeOnLaunch; s.hideOnLaunch = hideOnLaunch;
        s.downloadThreads = downloadThreads; s.msClientId = msClientId;
        s.serverAddress = serverAddress; s.serverPort = serverPort;
        s.quickWorld = quickWorld; s.roomHost = roomHost;
        s.language = language; s.narrator = narrator;
        s.gameLanguage = gameLanguage; s.measurePerformance = measurePerformance;
        s.saveGameLogs = saveGameLogs;
        return s;
    }

    public Path resolvedGameDir() {
        // A null or blank gameDir falls back to the launcher root.
        return gameDir == null || gameDir.isBlank() ? Dirs.root() : Path.of(gameDir);
    }

    public static Settings load() {
        Settings s = new Settings();
        Path file = Dirs.settingsFile();
        // A missing file yields pure defaults, and nothing is written.
        if (!Files.isRegularFile(file)) return s;
        try {
            // Each key falls back to its field default when absent. If parsing or any later read
            // throws, fields already assigned keep the loaded values and the rest stay at
            // defaults. The error is logged and a copy of the file kept.
            Json j = Json.parse(Dirs.readString(file));
            s.gameDir = j.get("gameDir").string(s.gameDir);
            s.javaPath = j.get("javaPath").string(s.javaPath);
            s.autoJava = j.get("autoJava").asBool(s.autoJava);
            s.ramMb = j.get("ramMb").asInt(s.ramMb);
            s.jvmArgs = j.get("jvmArgs").string(s.jvmArgs);
            s.windowWidth = j.get("windowWidth").asInt(s.windowWidth);
            s.windowHeight = j.get("windowHeight").asInt(s.windowHeight);
            s.fullscreen = j.get("fullscreen").asBool(s.fullscreen);
            s.lastVersion = j.get("lastVersion").string(s.lastVersion);
            s.showSnapshots = j.get("showSnapshots").asBool(s.showSnapshots);
            s.showOld = j.get("showOld").asBool(s.showOld);
            s.closeOnLaunch = j.get("closeOnLaunch").asBool(s.closeOnLaunch);
            s.hideOnLaunch = j.get("hideOnLaunch").asBool(s.hideOnLaunch);
            // Clamped to 1..32, so a stored 0 becomes 1 and 100 becomes 32.
            s.downloadThreads = Math.max(1, Math.min(32,
                j.get("downloadThreads").asInt(s.downloadThreads)));
            s.msClientId = j.get("msClientId").string(s.msClientId);
            s.serverAddress = j.get("serverAddress").string(s.serverAddress);
            s.serverPort = j.get("serverPort").string(s.serverPort);
            s.profileName = j.get("profileName").string("");
            s.profileEmail = j.get("profileEmail").string("");
            s.profileCreated = j.get("profileCreated").asLong(0L);
            s.profileId = j.get("profileId").string("");
            s.profileNameChanged = j.get("profileNameChanged").asLong(0L);
            // Migracion de perfiles antiguos: sus ids pasan a legacyProfileCodes y se
            // vacian el id y el correo.
            if (j.has("profileGuestId") || j.has("profileEmailChecked")) {
                String old = j.get("profileGuestId").string("");
                if (!old.isBlank()) s.legacyProfileCodes.add(old);
                if (!s.profileId.isBlank()) s.legacyProfileCodes.add(s.profileId);
                s.profileId = "";
                s.profileEmail = "";
            }
            s.language = j.get("language").string(s.language);
            s.accent = j.get("accent").string(s.accent);
            s.accentChosen = j.get("accentChosen").asBool(false);
            s.theme = j.get("theme").string(s.theme);
            s.updateOnStart = j.get("updateOnStart").asBool(true);
            // Un verde que el usuario no eligio vuelve a "auto".
            if (!s.accentChosen && "green".equals(s.accent)) s.accent = "auto";
            s.launcherX = j.get("launcherX").asInt(-1);
            s.launcherY = j.get("launcherY").asInt(-1);
            s.launcherWidth = j.get("launcherWidth").asInt(0);
            s.launcherHeight = j.get("launcherHeight").asInt(0);
            s.launcherMaximized = j.get("launcherMaximized").asBool(false);
            s.lastTab = j.get("lastTab").string(s.lastTab);
            // Clamped to 200..50000 lines.
            s.consoleLines = Math.max(200, Math.min(50000,
                j.get("consoleLines").asInt(s.consoleLines)));
            s.saveGameLogs = j.get("saveGameLogs").asBool(s.saveGameLogs);
            s.measurePerformance = j.get("measurePerformance").asBool(true);
            s.cloudDir = j.get("cloudDir").string("");
            // A negative interval becomes 0.
            s.cloudEveryHours = Math.max(0, j.get("cloudEveryHours").asInt(0));
            s.cloudAfterGame = j.get("cloudAfterGame").asBool(false);
            // Loaded value is clamped to 1..50, so at least one copy is kept.
            s.cloudKeep = Math.max(1, Math.min(50, j.get("cloudKeep").asInt(5)));
            s.cloudServers = j.get("cloudServers").asBool(true);
            s.cloudLast = j.get("cloudLast").asLong(0L);
            // Any stored value other than "drive", including unknown ones, maps to the folder
            // target.
            s.cloudTarget = CLOUD_DRIVE.equals(j.get("cloudTarget").string(CLOUD_FOLDER)) ? CLOUD_DRIVE : CLOUD_FOLDER;
            s.autoLaunch = j.get("autoLaunch").asBool(s.autoLaunch);
            s.multipleGames = j.get("multipleGames").asBool(true);
            s.trayNotices = j.get("trayNotices").asBool(true);
            s.checkModUpdates = j.get("checkModUpdates").asBool(true);
            s.worldBackupOnLaunch = j.get("worldBackupOnLaunch").asBool(false);
            s.releaseWelcomeHidden = j.get("releaseWelcomeHidden").string("");
            // Same 1..50 range as cloudKeep.
            s.worldBackupKeep = Math.max(1, Math.min(50, j.get("worldBackupKeep").asInt(s.worldBackupKeep)));
            s.quietMode = j.get("quietMode").asBool(false);
            s.dynamicTheme = j.get("dynamicTheme").asBool(false);
            // The old dynamicMode applies only when neither new key is on disk. Its default "time"
            // turns time on and weather off. Once either new key has been saved, dynamicMode is
            // ignored.
            if (!j.get("dynamicTime").exists() && !j.get("dynamicWeather").exists()) {
                boolean weather = "weather".equals(j.get("dynamicMode").string("time")); // ajuste anterior dynamicMode
                s.dynamicTime = !weather;
                s.dynamicWeather = weather;
            } else {
                s.dynamicTime = j.get("dynamicTime").asBool(true);
                s.dynamicWeather = j.get("dynamicWeather").asBool(false);
            }
            // Read before the weatherEffects migration below, which overrides it only when
            // weatherScene is absent. An absent weatherEffects reads as true and changes nothing.
            s.weatherScene = j.get("weatherScene").string(s.weatherScene);
            // Migracion: el switch anterior "Efectos de clima" guardado apagado debe
            // heredarse; solo rige si el ajuste nuevo no existe todavia en disco.
            if (!j.get("weatherEffects").asBool(true) && !j.get("weatherScene").exists()) s.weatherScene = WEATHER_OFF;
            s.weatherCity = j.get("weatherCity").string("");
            s.weatherLat = j.get("weatherLat").asDouble(0.0);
            s.weatherLon = j.get("weatherLon").asDouble(0.0);
            s.weatherPlace = j.get("weatherPlace").string("");
            s.narrator = j.get("narrator").string(s.narrator);
            s.gameLanguage = j.get("gameLanguage").asBool(s.gameLanguage);
            s.proxyType = j.get("proxyType").string(s.proxyType);
            s.proxyHost = j.get("proxyHost").string(s.proxyHost);
            s.proxyPort = j.get("proxyPort").asInt(0);
            s.proxyUser = j.get("proxyUser").string(s.proxyUser);
            s.proxyPassword = j.get("proxyPassword").string(s.proxyPassword);
            s.encryptAccounts = j.get("encryptAccounts").asBool(s.encryptAccounts);
            Json pa = j.get("playedAt");
            for (String k : pa.keys()) {
                long t = pa.get(k).asLong(0L);
                // Entries with a timestamp of 0 or below are dropped. daysSincePlayed would report
                // them as never played anyway.
                if (t > 0) s.playedAt.put(k, t);
            }
        } catch (IOException | RuntimeException ex) {
            System.err.println(Lang.t("Не вдалося прочитати налаштування: ") + ex.getMessage());
            Dirs.keepCopy(file);
        }
        return s;
    }

    public void save() {
        // Every persistent field is written explicitly. A new field needs a put here and a read in
        // load, or it is lost on restart. quickWorld and roomHost are never written.
        Json j = Json.object()
                .put("gameDir", gameDir).put("javaPath", javaPath).put("autoJava", autoJava)
                .put("ramMb", ramMb).put("jvmArgs", jvmArgs)
                .put("windowWidth", windowWidth).put("windowHeight", windowHeight)
                .put("fullscreen", fullscreen).put("lastVersion", lastVersion)
                .put("showSnapshots", showSnapshots).put("showOld", showOld)
                .put("closeOnLaunch", closeOnLaunch).put("hideOnLaunch", hideOnLaunch)
                .put("downloadThreads", downloadThreads).put("msClientId", msClientId)
                .put("serverAddress", serverAddress).put("serverPort", serverPort);
        j.put("profileName", profileName).put("profileEmail", profileEmail)
                .put("profileCreated", profileCreated).put("profileId", profileId)
                .put("profileNameChanged", profileNameChanged);
        j.put("language", language).put("accent", accent)
                .put("accentChosen", accentChosen)
                .put("theme", theme).put("updateOnStart", updateOnStart)
                .put("launcherX", launcherX).put("launcherY", launcherY)
                .put("launcherWidth", launcherWidth).put("launcherHeight", launcherHeight)
                .put("launcherMaximized", launcherMaximized)
                .put("lastTab", lastTab).put("consoleLines", consoleLines)
                .put("saveGameLogs", saveGameLogs)
                .put("measurePerformance", measurePerformance)
                .put("cloudDir", cloudDir).put("cloudEveryHours", cloudEveryHours)
                .put("cloudAfterGame", cloudAfterGame).put("cloudKeep", cloudKeep)
                .put("cloudServers", cloudServers).put("cloudLast", cloudLast)
                .put("cloudTarget", cloudTarget)
                .put("autoLaunch", autoLaunch)
                .put("multipleGames", multipleGames)
                .put("trayNotices", trayNotices)
                .put("checkModUpdates", checkModUpdates)
                .put("worldBackupOnLaunch", worldBackupOnLaunch)
                .put("releaseWelcomeHidden", releaseWelcomeHidden)
                .put("worldBackupKeep", worldBackupKeep)
                .put("quietMode", quietMode)
                .put("dynamicTheme", dynamicTheme)
                .put("dynamicTime", dynamicTime)
                .put("dynamicWeather", dynamicWeather)
                .put("weatherScene", weatherScene)
                .put("weatherCity", weatherCity)
                .put("weatherLat", weatherLat).put("weatherLon", weatherLon)
                .put("weatherPlace", weatherPlace)
                .put("narrator", narrator)
                .put("gameLanguage", gameLanguage)
                .put("proxyType", proxyType).put("proxyHost", proxyHost)
                .put("proxyPort", proxyPort).put("proxyUser", proxyUser)
                .put("proxyPassword", proxyPassword)
                .put("encryptAccounts", encryptAccounts);
        Json pa = Json.object();
        for (Map.Entry<String, Long> e : playedAt.entrySet()) pa.put(e.getKey(), e.getValue());
        j.put("playedAt", pa);
        // A write error is only logged, and the in-memory settings remain.
        try { Dirs.writeString(Dirs.settingsFile(), j.pretty()); }
        catch (IOException ex) { System.err.println(Lang.t("Не вдалося зберегти налаштування: ") + ex.getMessage()); }
    }
}
