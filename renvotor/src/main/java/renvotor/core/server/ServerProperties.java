/*
 * Keeps server.properties in two forms at once: the raw lines, which are written back, and a
 * Properties parsed from them, which answers lookups. set changes both. It rewrites the first line
 * whose key matches or appends a new line, so comments, ordering and unrelated lines survive save.
 * read decodes the file as UTF-8 and falls back to ISO-8859-1 when that fails, and save writes
 * with whichever charset succeeded.
 */
package renvotor.core.server;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * server.properties сервера. Правка міняє лише свій рядок: решта рядків і коментарі
 * лишаються як були.
 */
public final class ServerProperties {

    private final Path file;
    private final List<String> lines;
    private final Properties values = new Properties();
    /**
     * UTF-8 stays the charset for a file that did not exist, so a newly created file is written in
     * UTF-8.
     */
    private Charset charset = StandardCharsets.UTF_8;

    private ServerProperties(Path file, List<String> lines) throws IOException {
        this.file = file;
        this.lines = lines;
        // Joining the lines with newlines lets Properties handle values that continue across
        // several raw lines with a trailing backslash.
        values.load(new StringReader(String.join("\n", lines)));
    }

    /**
     * Файл відсутній — порожні властивості (діють значення за замовчуванням). Нові сервери
     * пишуть файл у UTF-8, старі — в ISO-8859-1: що не читається як UTF-8, читаємо по-старому.
     */
    public static ServerProperties read(Path serverDir) throws IOException {
        Path f = serverDir.resolve("server.properties");
        // The path is kept even when the file is missing, so a later save creates it.
        if (!Files.isRegularFile(f)) return new ServerProperties(f, new ArrayList<>());
        try {
            return new ServerProperties(f, new ArrayList<>(Files.readAllLines(f, StandardCharsets.UTF_8)));
        } catch (CharacterCodingException e) {
            // ISO-8859-1 maps every byte to a character, so this second read cannot fail on
            // decoding.
            ServerProperties p = new ServerProperties(f, new ArrayList<>(Files.readAllLines(f, StandardCharsets.ISO_8859_1)));
            p.charset = StandardCharsets.ISO_8859_1;
            return p;
        }
    }

    public String get(String key, String def) {
        return values.getProperty(key, def);
    }

    public int getInt(String key, int def) {
        try {
            // A missing key parses "" and falls to def. " 25565 " gives 25565 after trim, and
            // "abc" gives def.
            return Integer.parseInt(values.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public ServerProperties set(String key, String value) {
        values.setProperty(key, value);
        String line = escape(key, true) + "=" + escape(value, false);
        for (int i = 0; i < lines.size(); i++) {
            // Only the first line with a matching key is rewritten. If none matches, the new entry
            // goes at the end of the file.
            if (key.equals(keyOf(lines.get(i)))) {
                lines.set(i, line);
                return this;
            }
        }
        lines.add(line);
        return this;
    }

    public void save() throws IOException {
        // The parent directory is created first, so saving into a server directory that does not
        // exist yet does not fail.
        Files.createDirectories(file.getParent());
        Files.write(file, lines, charset);
    }

    /** Ключ рядка «ключ=значення»; null для коментаря чи порожнього рядка. */
    private static String keyOf(String line) {
        String t = line.stripLeading();
        // In the properties format, lines that start with '#' or '!' after leading whitespace are
        // comments.
        if (t.isEmpty() || t.startsWith("#") || t.startsWith("!")) return null;
        Properties one = new Properties();
        try {
            one.load(new StringReader(t));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        return one.isEmpty() ? null : one.stringPropertyNames().iterator().next();
    }

    /** Екранування як у Properties.store: не-латинські символи — через \\uXXXX. */
    private static String escape(String s, boolean key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '=', ':', '#', '!' -> sb.append('\\').append(c);
                // Every space in a key is escaped, because an unescaped one would end the key. In
                // a value only a leading space is escaped, because Properties strips leading
                // whitespace from values. Key "a b" becomes "a\ b", and value " x y" becomes "\ x
                // y".
                case ' ' -> sb.append(key || i == 0 ? "\\ " : " ");
                default -> {
                    if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
