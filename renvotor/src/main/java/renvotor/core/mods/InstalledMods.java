package renvotor.core.mods;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.loaders.Loaders;
import renvotor.util.Json;

/** Моды, лежащие в {@code mods/} каталога игры, и простые действия над файлами. */
public final class InstalledMods {

    private InstalledMods() {}

    /** Каталог модов внутри каталога игры. */
    public static Path dir(Path gameDir) {
        return gameDir.resolve("mods");
    }

    /** Все {@code .jar} и {@code .jar.disabled} из {@code mods/} (без подкаталогов),
     *  по названию; нет каталога — пустой список. */
    public static List<ModFile> list(Path gameDir) {
        List<ModFile> out = new ArrayList<>();
        Path dir = dir(gameDir);
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path p : files.toList()) {
                String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                if (Files.isRegularFile(p) && (n.endsWith(".jar") || n.endsWith(".jar" + ModFile.OFF)))
                    out.add(ModFile.read(p));
            }
        } catch (IOException ignore) {
            // каталог пропал или не читается — показываем, что успели
        }
        out.sort(Comparator.comparing((ModFile m) -> m.title, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ModFile::fileName));
        return out;
    }

    /** Версия Minecraft сборки; "" — не известна (тогда фильтры по версии не ставятся). */
    public static String gameVersion(Profile p) {
        String mc = Loaders.gameVersionOf(p.loaderKind(), p.versionId, p.loaderVersion);
        if (mc != null && !mc.isBlank()) return mc;
        // свой id версии: смотрим, от какой ванили она унаследована
        try {
            Path json = Dirs.version(p.versionId).resolve(p.versionId + ".json");
            if (!p.versionId.isBlank() && Files.isRegularFile(json))
                return Json.parse(Files.readString(json)).get("inheritsFrom").string("");
        } catch (IOException | RuntimeException ignore) { }
        return "";
    }

    /** Каталог под тип проекта Modrinth: мод, ресурспак или шейдер. */
    public static String folderFor(String kind) {
        return switch (String.valueOf(kind)) {
            case "resourcepack" -> "resourcepacks";
            case "shader" -> "shaderpacks";
            default -> "mods";
        };
    }

    /** modId, которые есть у двух и более включённых файлов (пустые id не считаются). */
    public static Set<String> duplicates(List<ModFile> mods) {
        Set<String> seen = new HashSet<>();
        Set<String> twice = new LinkedHashSet<>();
        for (ModFile m : mods) {
            if (m.enabled && !m.modId.isBlank() && !seen.add(m.modId)) twice.add(m.modId);
        }
        return twice;
    }

    /** Включает или выключает мод переименованием рядом; путь после, или null — не вышло. */
    public static Path setEnabled(ModFile f, boolean on) {
        if (f.enabled == on) return f.file;
        Path target = f.file.resolveSibling(on ? f.activeName() : f.fileName() + ModFile.OFF);
        try {
            return Files.move(f.file, target);
        } catch (IOException e) {
            return null;
        }
    }

    /** Удаляет файл мода; false — не вышло (например, его держит игра). */
    public static boolean delete(ModFile f) {
        try {
            Files.deleteIfExists(f.file);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
