package renvotor.core.mods;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Перевірка збірки для античита кабінету: які відомі чит-клієнти лежать серед увімкнених
 * модів і скільки модів узагалі.
 */
public final class Cheats {

    /** Ідентифікатори модів-читів (mod id або початок назви файлу). */
    private static final Set<String> KNOWN = Set.of("wurst", "meteor-client", "aristois", "impact",
            "liquidbounce", "inertia", "future", "rusherhack", "bleachhack", "thunderhack",
            "xray", "advanced-xray", "freecam", "baritone");

    private Cheats() {}

    /** Ідентифікатори знайдених читів, за абеткою й без повторів. */
    public static List<String> find(Path gameDir) throws IOException {
        Set<String> found = new TreeSet<>();
        for (Path jar : jars(gameDir)) {
            ModFile mod = ModFile.read(jar);
            String file = jar.getFileName().toString().toLowerCase(Locale.ROOT);
            for (String id : KNOWN) {
                if (mod != null && (id.equalsIgnoreCase(mod.modId) || mod.provides.contains(id))) found.add(id);
                else if (file.startsWith(id + "-") || file.startsWith(id + "_") || file.equals(id + ".jar")) found.add(id);
            }
        }
        return List.copyOf(found);
    }

    /** Скільки увімкнених модів у збірці. */
    public static int count(Path gameDir) throws IOException {
        return jars(gameDir).size();
    }

    private static List<Path> jars(Path gameDir) throws IOException {
        Path mods = gameDir.resolve("mods");
        if (!Files.isDirectory(mods)) return List.of();
        try (Stream<Path> list = Files.list(mods)) {
            return list.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")).sorted().toList();
        }
    }
}
