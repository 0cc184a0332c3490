package renvotor.core.ai;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Налаштування помічника-ШІ: адреса сервера, модель та id клієнта. Зберігаються у файлі ai.json
 * у каталозі лаунчера.
 */
public final class AiConfig {

    /** Адреса локального сервера ШІ, яка береться, якщо іншої не задано. */
    public static final String LOCAL_URL = "http://127.0.0.1:11434/v1";
    /** Адреса сервера ШІ, задана при збірці. "" — взяти з ai.json або локальний сервер. */
    private static final String SERVER_URL = "";
    /** Токен до сервера ШІ, заданий при збірці. "" — токен не потрібен. */
    private static final String TOKEN = "";

    // Вбудовані моделі: id і назва для показу.
    public static final String[][] MODELS = {
            { "tclai", "TCL AI" },
    };

    /** Модель для опису зображень. */
    public static final String VISION_MODEL = "tclai-vision";

    /** Чи дозволено створювати шкіру за фото. */
    public static final boolean SKIN_FROM_PHOTO = false;

    /** Адреса сторінки встановлення локальної моделі. */
    public static final String INSTALL_URL = "https://ollama.com/download";

    // Зберігаються між запусками у файлі ai.json.
    private static String url = SERVER_URL;
    private static String model = MODELS[0][0];
    private static String client = "";
    private static boolean loaded;

    private AiConfig() {}

    /**
     * Lookup happens once; `loaded` is set before reading, so a file that fails to parse is not
     * re-read on every call and the defaults stay in effect.
     */
    private static Path file() {
        return Dirs.root().resolve("ai.json");
    }

    private static synchronized void ensure() {
        if (loaded) return;
        loaded = true;
        Path f = file();
        if (Files.isRegularFile(f)) {
            try {
                Json j = Json.parse(Dirs.readString(f));
                model = j.get("model").string(model);
                url   = j.get("url").string(url);
                client = j.get("client").string("");
                // Збережена модель завжди замінюється першою вбудованою.
                model = MODELS[0][0];
            } catch (IOException | RuntimeException e) {
                // If the file could not be read, `client` usually stays empty, so a new id is
                // generated below and `save()` overwrites the unreadable file.
                System.err.println(Lang.t("Не вдалося прочитати налаштування ШІ: ") + e.getMessage());
            }
        }
        // A blank address falls back to the build-time address if one is set, otherwise to the
        // local server.
        if (url.isBlank()) url = SERVER_URL.isBlank() ? LOCAL_URL : SERVER_URL.trim();
        // Стабільний випадковий id копії лаунчера. Відсутній чи зіпсований — генеруємо новий і одразу зберігаємо.
        if (!client.matches("[A-Za-z0-9-]{16,64}")) { client = UUID.randomUUID().toString(); save(); }
    }

    /** Адреса сервера ШІ без кінцевих слешів. */
    public static synchronized String url() {
        ensure();
        String s = url.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Null or blank resets to the local server, not to the build-time address.
     */
    public static synchronized void setUrl(String v) { ensure(); url = (v == null || v.isBlank()) ? LOCAL_URL : v.trim(); save(); }

    /** Сервер ШІ лежить на цій машині. */
    public static boolean local() {
        String u = url();
        // A substring match anywhere in the address, not only in the host part.
        return u.contains("127.0.0.1") || u.contains("localhost") || u.contains("[::1]");
    }

    /** Токен до сервера ШІ. Порожній рядок — токен не потрібен. */
    public static String token() {
        return TOKEN.trim();
    }

    /** Стабільний анонімний id цієї копії лаунчера. */
    public static synchronized String client() { ensure(); return client; }

    public static synchronized String model() { ensure(); return model; }

    /**
     * A null or blank value leaves the model unchanged, but the file is still rewritten.
     */
    public static synchronized void setModel(String v) { ensure(); if (v != null && !v.isBlank()) model = v.trim(); save(); }

    public static String modelTitle(String m) {
        // Ids without a built-in entry are shown as they are.
        for (String[] e : MODELS) if (e[0].equals(m)) return e[1];
        return m;
    }

    private static void save() {
        try {
            // All three fields are written every time, so one setter also persists the current
            // values of the others.
            Dirs.writeString(file(), Json.object().put("url", url).put("model", model)
                    .put("client", client).pretty());
        } catch (IOException e) {
            System.err.println(Lang.t("Не вдалося зберегти налаштування ШІ: ") + e.getMessage());
        }
    }
}
