/*
 * Reads the mod's settings from obvira.* JVM system properties, looking each one up again on every
 * call so nothing is cached. Flags count as set only when the value is exactly "1". Text values
 * arrive as URL-safe base64 in UTF-8, and both chat messages fall back to built-in English text
 * when their property is empty or cannot be decoded.
 */
package obvira;

import java.nio.charset.Charset;
import java.util.Base64;

/** Налаштування із системних властивостей obvira.*. */
public final class Props {

    private Props() {}

    /** Чи є взагалі підстава брати участь у роботі. */
    public static boolean wanted() { return !world().isEmpty() || lan() || offline(); }

    /**
     * Empty when obvira.world64 is absent or malformed, which Rooms.title treats as having no
     * world to open.
     */
    public static String world() { return decode("obvira.world64"); }

    public static boolean lan() { return "1".equals(System.getProperty("obvira.lan")); }

    /** Сервер світу має приймати офлайн-ніки (online-mode вимкнено). */
    public static boolean offline() { return "1".equals(System.getProperty("obvira.offline")); }

    /**
     * A value such as " 2 " trims to 2; an absent or non-numeric value gives -1, which Rooms.mode
     * reads as no mode chosen.
     */
    public static int mode() {
        try { return Integer.parseInt(System.getProperty("obvira.mode", "-1").trim()); }
        catch (NumberFormatException e) { return -1; }
    }

    public static boolean cheats() { return "1".equals(System.getProperty("obvira.cheats")); }

    public static String okMessage() {
        String msg = decode("obvira.ok64");
        return msg.isEmpty()
                ? "The world is open to your friends - they will join as soon as e4mc assigns the address."
                : msg;
    }

    public static String failMessage() {
        String msg = decode("obvira.fail64");
        return msg.isEmpty() ? "Could not open the world automatically. Open it yourself: Esc - Open to LAN." : msg;
    }

    /**
     * Значення властивості у URL-base64 (UTF-8). Порожнє або зіпсоване значення дає порожній рядок.
     */
    private static String decode(String propertyName) {
        String value = System.getProperty(propertyName, "");
        if (value == null || value.trim().isEmpty()) return "";
        try {
            // The URL decoder rejects characters outside its alphabet, such as '+' or '/', with
            // IllegalArgumentException, and that becomes an empty result.
            return new String(Base64.getUrlDecoder().decode(value.trim()),
                    Charset.forName("UTF-8"));
        } catch (IllegalArgumentException garbled) { return ""; }
    }
}
