/*
 * Holds the stored settings and runtime bookkeeping of one user-managed server as public mutable
 * fields. toJson() and fromJson() carry every field to and from Json, and fromJson() supplies for
 * each absent key the same default as the field initializer (except id and created, which get new
 * values). A new field therefore has to be added to both methods. The derived getters turn the
 * stored strings and timestamps into a loader kind, a folder path and display texts.
 */
package renvotor.core.server;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.UUID;

import renvotor.core.loaders.LoaderKind;
import renvotor.core.sys.Forecast;
import renvotor.util.Json;
import renvotor.util.Lang;

/** Свій сервер: тека, версія, ядро, пам'ять і те, як до нього ходять ззовні. */
public final class ServerInstance {

    /**
     * A fresh random id is made for every new instance. fromJson keeps it only when the Json has
     * no id.
     */
    public String id = UUID.randomUUID().toString();
    public String name = Lang.t("Новий сервер");
    /** Тека сервера. */
    public String dir = "";

    public String versionId = "";
    public String loader = LoaderKind.VANILLA.name();
    /** Збірка ядра чи версія завантажувача; порожньо для vanilla. */
    public String loaderVersion = "";
    /** Компонент Java з опису версії (java-runtime-delta…); порожньо — яка є. */
    public String javaComponent = "";
    /**
     * Memory in megabytes, 2048 by default. memoryText() formats it for display.
     */
    public int ramMb = 2048;
    public int hue = 200;

    /** Адреса, яку ввів сам користувач, як є (може бути з портом). */
    public String customAddress = "";
    /** Зовнішня адреса без порту, знайдена автоматично (роутер). */
    public String autoAddress = "";
    /** Локальна адреса, на яку роутер прокинув порт. */
    public String workingLocalIp = "";
    /** Ім'я {@link DynamicDns.Provider}; порожньо — без DNS. */
    public String dnsProvider = "";
    public String dnsHost = "";
    public String dnsUser = "";

    public boolean warnBeforeStart = true;
    public boolean autoRestart;
    public boolean startWithLauncher;
    /** Кікати гравців, у яких кабінет бачить чит-моди. */
    public boolean kickCheaters;
    public int backupKeep = 5;

    /** Щоденний перезапуск «ГГ:ХХ»; порожньо — вимкнено. */
    public String restartAt = "";
    /**
     * Epoch-millisecond timestamps, 0 meaning never.
     */
    public long lastRestart;
    /** Бекап світу кожні N годин; 0 — вимкнено. */
    public int backupHours;
    public long lastBackup;

    /** PID процесу, поки сервер працює; 0 — не працює. */
    public long runningPid;
    public long lastStarted;
    public long created = System.currentTimeMillis();

    /**
     * The loader is stored as an enum constant name. A string that is not one falls back to
     * guessing the kind from versionId.
     */
    public LoaderKind loaderKind() {
        try {
            return LoaderKind.valueOf(loader);
        } catch (IllegalArgumentException e) {
            return LoaderKind.detect(versionId);
        }
    }

    public Path path() {
        return Path.of(dir);
    }

    /** «1.20.4 · Paper 496». */
    public String versionText() {
        LoaderKind kind = loaderKind();
        // Vanilla shows only the version. Other loaders append their title and, if set, the loader
        // version.
        if (kind == LoaderKind.VANILLA) return versionId;
        return versionId + " · " + kind.title + (loaderVersion.isBlank() ? "" : " " + loaderVersion);
    }

    public String memoryText() {
        return Forecast.gb(ramMb);
    }

    public String lastStartedText() {
        if (lastStarted <= 0) return Lang.t("ще не запускався");
        // Counts whole 24-hour periods since the last start. For example 36 hours ago gives 1 and
        // "yesterday", and a start time in the future gives a negative count and "today". From 7
        // days on, the local calendar date is shown instead.
        long days = (System.currentTimeMillis() - lastStarted) / 86_400_000L;
        if (days <= 0) return Lang.t("запускався сьогодні");
        if (days == 1) return Lang.t("запускався вчора");
        if (days < 7) return Lang.t("запускався ") + days + Lang.t(" дн. тому");
        return Lang.t("запускався ") + Instant.ofEpochMilli(lastStarted)
                .atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Resolved from the stored provider name on every call, so changing dnsProvider takes effect
     * at once.
     */
    public DynamicDns.Provider dnsProviderKind() {
        return DynamicDns.Provider.of(dnsProvider);
    }

    /** Повне DNS-ім'я сервера; "" — якщо його немає. */
    public String dnsFullHost() {
        return DynamicDns.fullHost(dnsProviderKind(), dnsHost);
    }

    /**
     * Writes every field under its own name.
     */
    public Json toJson() {
        return Json.object()
                .put("id", id).put("name", name).put("dir", dir)
                .put("versionId", versionId).put("loader", loader).put("loaderVersion", loaderVersion)
                .put("javaComponent", javaComponent)
                .put("ramMb", ramMb).put("hue", hue)
                .put("customAddress", customAddress).put("autoAddress", autoAddress)
                .put("workingLocalIp", workingLocalIp)
                .put("dnsProvider", dnsProvider).put("dnsHost", dnsHost).put("dnsUser", dnsUser)
                .put("warnBeforeStart", warnBeforeStart).put("autoRestart", autoRestart)
                .put("startWithLauncher", startWithLauncher).put("kickCheaters", kickCheaters)
                .put("backupKeep", backupKeep)
                .put("restartAt", restartAt).put("lastRestart", lastRestart)
                .put("backupHours", backupHours).put("lastBackup", lastBackup)
                .put("runningPid", runningPid).put("lastStarted", lastStarted).put("created", created);
    }

    /**
     * Each key missing from the Json keeps the same default as the field initializer, so older
     * saved data without newer keys still loads.
     */
    public static ServerInstance fromJson(Json j) {
        ServerInstance s = new ServerInstance();
        s.id = j.get("id").string(s.id);
        s.name = j.get("name").string(s.name);
        s.dir = j.get("dir").string("");
        s.versionId = j.get("versionId").string("");
        s.loader = j.get("loader").string(LoaderKind.VANILLA.name());
        s.loaderVersion = j.get("loaderVersion").string("");
        s.javaComponent = j.get("javaComponent").string("");
        s.ramMb = j.get("ramMb").asInt(2048);
        s.hue = j.get("hue").asInt(200);
        s.customAddress = j.get("customAddress").string("");
        s.autoAddress = j.get("autoAddress").string("");
        s.workingLocalIp = j.get("workingLocalIp").string("");
        s.dnsProvider = j.get("dnsProvider").string("");
        s.dnsHost = j.get("dnsHost").string("");
        s.dnsUser = j.get("dnsUser").string("");
        s.warnBeforeStart = j.get("warnBeforeStart").asBool(true);
        s.autoRestart = j.get("autoRestart").asBool(false);
        s.startWithLauncher = j.get("startWithLauncher").asBool(false);
        s.kickCheaters = j.get("kickCheaters").asBool(false);
        s.backupKeep = j.get("backupKeep").asInt(5);
        s.restartAt = j.get("restartAt").string("");
        s.lastRestart = j.get("lastRestart").asLong(0);
        s.backupHours = j.get("backupHours").asInt(0);
        s.lastBackup = j.get("lastBackup").asLong(0);
        s.runningPid = j.get("runningPid").asLong(0);
        s.lastStarted = j.get("lastStarted").asLong(0);
        // A missing creation time becomes the load time.
        s.created = j.get("created").asLong(System.currentTimeMillis());
        return s;
    }
}
