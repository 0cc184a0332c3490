package renvotor.core.stats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Моди сесії за коротким ім'ям файлу: різні версії одного мода
 * («sodium-fabric-0.5.8+mc1.20.1.jar» і «sodium-0.5.3.jar») дають одне ім'я.
 */
public final class Mods {

    private static final String OFF = ".disabled";

    private Mods() {}

    /** Ім'я мода без версії, загрузчика й розширення; регістр лишається як у файлі. */
    public static String name(String fileName) {
        String n = fileName;
        if (n.toLowerCase(Locale.ROOT).endsWith(OFF)) n = n.substring(0, n.length() - OFF.length());
        n = n.replaceFirst("(?i)\\.(jar|zip)$", "");
        // Шматки з роздільником попереду; перший, що схожий на версію, обриває ім'я.
        StringBuilder out = new StringBuilder();
        for (String part : n.split("(?=[-_+ ])")) {
            String token = part.replaceFirst("^[-_+ ]", "");
            if (token.isEmpty()) continue;
            if (Character.isDigit(token.charAt(0)) || token.matches("(?i)(mc|v)\\d.*")) break;
            out.append(part);
        }
        String name = out.toString();
        // Хвостові назви загрузчиків («sodium-fabric») до імені не належать.
        String bare;
        while (!(bare = name.replaceFirst("(?i)[-_+ ](fabric|quilt|neoforge|forge)$", "")).equals(name)
                && !bare.isBlank()) name = bare;
        return name.isBlank() ? n : name;
    }

    /** Імена ввімкнених модів теки гри, без повторів і за абеткою; порожньо, якщо модів немає. */
    public static List<String> list(Path gameDir) {
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Path jar : enabledJars(gameDir)) names.add(name(jar.getFileName().toString()));
        return new ArrayList<>(names);
    }

    /** Вимикає (дописує {@code .disabled}) кожен увімкнений мод з таким ім'ям; скільки вимкнено. */
    public static int disable(Path gameDir, String name) {
        int done = 0;
        for (Path jar : enabledJars(gameDir)) {
            String file = jar.getFileName().toString();
            if (!name(file).equalsIgnoreCase(name)) continue;
            try {
                Files.move(jar, jar.resolveSibling(file + OFF));
                done++;
            } catch (IOException ignored) {
                // файл тримає гра — лишаємо як є
            }
        }
        return done;
    }

    private static List<Path> enabledJars(Path gameDir) {
        Path dir = gameDir.resolve("mods");
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> Files.isRegularFile(p)
                    && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")).toList();
        } catch (IOException e) {
            return List.of();
        }
    }
}
