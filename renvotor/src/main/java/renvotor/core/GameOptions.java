/*
 * Writes the narrator setting and the game language into the game's options.txt before launch. It
 * reads the existing lines, replaces or appends key:value entries through set(), and writes the
 * lines back. Write errors are logged through progress rather than thrown, so they do not stop the
 * launch.
 */
package renvotor.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import renvotor.util.Lang;

/** Налаштування гри, які лаунчер пише в {@code options.txt} перед кожним запуском. */
public final class GameOptions {

    /** 1.11 вийшла 2016-11-14: з неї коди мов гри пишуться малими літерами. */
    private static final String LOWERCASE_LANG_SINCE = "2016-11-14";

    private GameOptions() {}

    /** Диктор (settings.narrator: on/off/keep) і мова гри (коли settings.gameLanguage). */
    public static void apply(Path gameDir, Settings settings, VersionJson version, Progress progress) {
        // Only on or off change the narrator; any other value, null included, leaves it as it is,
        // and with no language either the file is not touched.
        boolean narrator = "on".equals(settings.narrator) || "off".equals(settings.narrator);
        if (!narrator && !settings.gameLanguage) return;
        Path file = gameDir.resolve("options.txt");
        try {
            List<String> lines = Files.isRegularFile(file)
                    ? new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8)) : new ArrayList<>();
            if (narrator) set(lines, "narrator", "on".equals(settings.narrator) ? "1" : "0");
            if (settings.gameLanguage) set(lines, "lang", gameLanguage(settings.language, version));
            // The game folder may not exist yet, in which case the file is created holding only
            // these lines.
            Files.createDirectories(gameDir);
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            progress.log(Lang.t("Не вдалося записати options.txt: ") + e.getMessage());
        }
    }

    private static void set(List<String> lines, String key, String value) {
        for (int i = 0; i < lines.size(); i++) {
            // The first line starting with the key and a colon is replaced, so narrator:0 becomes
            // narrator:1; if there is no such line, the entry is appended.
            if (lines.get(i).startsWith(key + ":")) {
                lines.set(i, key + ":" + value);
                return;
            }
        }
        lines.add(key + ":" + value);
    }

    /** Код мови гри: "uk_ua" (до 1.11 — "uk_UA"); порожня мова лаунчера — мова системи. */
    static String gameLanguage(String language, VersionJson version) {
        String code = language == null || language.isBlank() ? Lang.current() : language;
        String lang = code.toLowerCase(Locale.ROOT);
        String region = switch (lang) {
            case "uk" -> "ua";
            case "en" -> "us";
            default -> {
                // Other languages take the system locale's country when its language matches, and
                // otherwise repeat the language, so de on a system with a different locale
                // language gives de_de.
                String country = Locale.getDefault().getLanguage().equals(lang) ? Locale.getDefault().getCountry() : "";
                yield country.isBlank() ? lang : country.toLowerCase(Locale.ROOT);
            }
        };
        String released = version.raw().get("releaseTime").string("");
        // Release times compare as ISO text against the constant, so earlier versions get an
        // upper-case region (uk_UA) and later ones uk_ua; a missing releaseTime counts as new.
        boolean old = !released.isBlank() && released.compareTo(LOWERCASE_LANG_SINCE) < 0;
        return lang + "_" + (old ? region.toUpperCase(Locale.ROOT) : region);
    }
}
