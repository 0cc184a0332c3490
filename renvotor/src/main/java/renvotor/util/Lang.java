package renvotor.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Мова інтерфейсу. Ключ перекладу — сам український текст: {@code Lang.t("Грати")}.
 *
 * <p>Переклад мови {@code <code>} — ресурс {@code /renvotor/lang/<code>.json}: об'єкт, що зіставляє
 * точний український рядок з перекладом. Нема файлу чи запису — лишається український текст.
 */
public final class Lang {

    /** Мови, що постачаються; перша — мова оригіналу. */
    public static final String[] CODES = {"uk", "en"};

    private static volatile String current = "uk";
    private static volatile Map<String, String> table = Map.of();

    private Lang() {}

    /** Переклад поточною мовою або сам ключ. */
    public static String t(String uk) {
        String s = table.get(uk);
        return s == null ? uk : s;
    }

    /** Перемикає мову; {@code ""} — мова системи (якщо її не постачаємо — українська). */
    public static void use(String code) {
        String c = code == null || code.isBlank() ? Locale.getDefault().getLanguage() : code.trim();
        if (!known(c)) c = CODES[0];
        Map<String, String> t = new HashMap<>();
        if (!c.equals(CODES[0])) {
            try (InputStream in = Lang.class.getResourceAsStream("/renvotor/lang/" + c + ".json")) {
                if (in != null) {
                    Json j = Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    for (String k : j.keys()) {
                        String v = j.get(k).string(null);
                        if (v != null) t.put(k, v);
                    }
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("Lang: " + c + ": " + e.getMessage());
            }
        }
        table = t;
        current = c;
    }

    /** Код мови, що діє зараз (ISO 639-1). */
    public static String current() { return current; }

    /** Назва мови нею самою. */
    public static String name(String code) {
        return switch (code) {
            case "uk" -> "Українська";
            case "en" -> "English";
            default -> code;
        };
    }

    private static boolean known(String code) {
        for (String c : CODES) if (c.equals(code)) return true;
        return false;
    }
}
