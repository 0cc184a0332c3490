/*
 * Measures how much space the launcher data folder takes and builds cleanup plans whose items the
 * launcher can fetch again. Each plan method collects candidate paths, then plan() sums their
 * current sizes into an immutable Cleanup. apply() deletes those paths later and measures sizes
 * again at that time. The runtime and asset plans read the installed version descriptions under
 * versions/ and follow inheritsFrom to learn the Java component and the asset index each version
 * needs. Filesystem errors are swallowed almost everywhere: an unreadable folder lists as empty,
 * and sizes count only what could be reached.
 */
package renvotor.core;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import renvotor.core.update.Updater;
import renvotor.util.Json;
import renvotor.util.Lang;

/** Скільки місця займає лаунчер і що з цього можна безпечно прибрати: усе прибране завантажиться знову. */
public final class Disk {

    private Disk() {}

    /** Байти по частинах теки лаунчера; {@code profiles} — теки збірок. */
    public record Usage(long total, long assets, long libraries, long versions, long runtime,
                        long cache, long logs, long profiles) {}

    /** Що пропонується видалити і скільки це звільнить. */
    public record Cleanup(String title, List<Path> paths, long bytes) {
        public boolean isEmpty() {
            return paths.isEmpty();
        }
    }

    /**
     * Each field is measured on its own, so total covers the whole root, including files outside
     * the listed parts, and the parts need not add up to it; logs combines the logs and
     * crash-reports folders.
     */
    public static Usage usage() {
        Path root = Dirs.root();
        return new Usage(size(root), size(Dirs.assets()), size(Dirs.libraries()), size(Dirs.versions()),
                size(Dirs.runtimes()), size(Dirs.cache()),
                size(root.resolve("logs")) + size(root.resolve("crash-reports")), size(root.resolve("profiles")));
    }

    /** Кеш, збережені логи гри й звіти про падіння. */
    public static Cleanup planCache() {
        Path root = Dirs.root();
        List<Path> paths = new ArrayList<>();
        // Only the entries inside these folders are proposed, not the folders themselves, so the
        // layout stays; a missing folder adds nothing because children() returns an empty list.
        for (Path dir : List.of(Dirs.cache(), root.resolve("logs"), root.resolve("crash-reports"))) {
            paths.addAll(children(dir));
        }
        return plan(Lang.t("Кеш і логи"), paths);
    }

    /** Середовища Java, яких не просить жодна встановлена версія гри. */
    public static Cleanup planRuntimes() {
        // These are the component names the installed versions ask for, with jre-legacy when
        // neither a version nor its parents name one, and runtime folders are matched against them
        // by name. With no installed versions the set is empty, so every runtime folder is
        // proposed.
        Set<String> needed = new HashSet<>();
        for (Json version : installedVersions()) {
            needed.add(inherited(version, "javaVersion").get("component").string("jre-legacy"));
        }
        List<Path> paths = new ArrayList<>();
        for (Path dir : children(Dirs.runtimes())) {
            if (Files.isDirectory(dir) && !needed.contains(dir.getFileName().toString())) paths.add(dir);
        }
        return plan(Lang.t("Зайві Java"), paths);
    }

    /** Недокачані файли, тимчасові теки і старі завантажені оновлення. */
    public static Cleanup planIntermediates() {
        Path root = Dirs.root();
        List<Path> paths = new ArrayList<>();
        for (String tmp : List.of("drive-tmp", "room-tmp")) {
            if (Files.exists(root.resolve(tmp))) paths.add(root.resolve(tmp));
        }
        // The jar named by Updater.pending() is kept; every other jar in the updater folder is
        // proposed.
        Updater.Pending pending = Updater.pending();
        for (Path f : children(Updater.dir())) {
            String name = f.getFileName().toString();
            if (name.endsWith(".jar") && (pending == null || !f.equals(pending.jar()))) paths.add(f);
        }
        // Leftover .part and .tmp files anywhere under the root are added unless they already sit
        // inside a path collected above, so a temporary folder is not counted twice. A walk error,
        // whether thrown here or part way through the lazy stream, ends the search but keeps what
        // was found.
        try (Stream<Path> all = Files.walk(root)) {
            all.filter(p -> {
                String name = p.getFileName().toString();
                return (name.endsWith(".part") || name.endsWith(".tmp")) && Files.isRegularFile(p)
                        && paths.stream().noneMatch(p::startsWith);
            }).forEach(paths::add);
        } catch (IOException | RuntimeException ignored) {
            // що встигли знайти, те й пропонуємо
        }
        return plan(Lang.t("Проміжні файли"), paths);
    }

    /** Об'єкти ресурсів, на які не посилається індекс жодної встановленої версії. */
    public static Cleanup planAssets() {
        Set<String> indexes = new HashSet<>();
        for (Json version : installedVersions()) {
            String id = inherited(version, "assetIndex").get("id").string("");
            if (!id.isBlank()) indexes.add(id + ".json");
        }
        Path indexDir = Dirs.assets().resolve("indexes");
        Set<String> used = new HashSet<>();
        List<Path> paths = new ArrayList<>();
        for (Path index : children(indexDir)) {
            // An index that no installed version uses is proposed whole, and its objects are not
            // marked as used.
            if (!indexes.contains(index.getFileName().toString())) {
                paths.add(index);
                continue;
            }
            // If a needed index cannot be read, the used set would be incomplete and live objects
            // would be proposed, so the whole plan comes back empty, including index files already
            // added.
            try {
                Json objects = Json.parse(Dirs.readString(index)).get("objects");
                for (String key : objects.keys()) used.add(objects.get(key).get("hash").string(""));
            } catch (IOException | RuntimeException e) {
                // індекс не прочитався — нічого з ресурсів не чіпаємо
                return plan(Lang.t("Зайві ресурси"), List.of());
            }
        }
        // Objects sit in bucket folders under objects/, and any object file whose name is not a
        // hash from a kept index is proposed; the bucket folders themselves stay even when
        // emptied.
        for (Path bucket : children(Dirs.assets().resolve("objects"))) {
            for (Path object : children(bucket)) {
                if (!used.contains(object.getFileName().toString())) paths.add(object);
            }
        }
        return plan(Lang.t("Зайві ресурси"), paths);
    }

    /** Видаляє заплановане; повертає, скільки байтів звільнилося. */
    public static long apply(Cleanup c) {
        long freed = 0;
        for (Path p : c.paths()) {
            // The size is taken before deleting. If the walk fails, what is still there is
            // subtracted: a 100 MB folder with 30 MB still locked adds 70 MB, and a path already
            // gone adds 0.
            long bytes = size(p);
            try (Stream<Path> walk = Files.walk(p)) {
                // Reverse order puts deeper paths before their parents, so each folder is already
                // empty when its turn comes.
                for (Path q : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(q);
                freed += bytes;
            } catch (IOException | RuntimeException e) {
                // зайняте чи захищене лишається; решта чиститься далі
                freed += bytes - size(p);
            }
        }
        return freed;
    }

    /**
     * The sizes are a snapshot taken at planning time, and the list is copied so the Cleanup
     * cannot change afterwards.
     */
    private static Cleanup plan(String title, List<Path> paths) {
        long bytes = 0;
        for (Path p : paths) bytes += size(p);
        return new Cleanup(title, List.copyOf(paths), bytes);
    }

    /** Розпарсені JSON версій, що лежать у {@code versions/<id>/<id>.json}. */
    private static List<Json> installedVersions() {
        List<Json> out = new ArrayList<>();
        for (Path dir : children(Dirs.versions())) {
            Json j = versionJson(dir.getFileName().toString());
            if (j != null) out.add(j);
        }
        return out;
    }

    private static Json versionJson(String id) {
        Path file = Dirs.version(id).resolve(id + ".json");
        if (!Files.isRegularFile(file)) return null;
        try {
            return Json.parse(Dirs.readString(file));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Поле версії, а коли його немає — батьківської ({@code inheritsFrom}, як у версій з ядром). */
    private static Json inherited(Json version, String key) {
        // Looks for the key in the version, then in the version it inherits from, and so on, at
        // most 8 levels so a cycle cannot loop forever; a missing parent description ends the
        // search. When nothing is found, an empty object is returned, so callers fall back to
        // their defaults.
        Json j = version;
        for (int depth = 0; depth < 8 && j != null; depth++) {
            if (j.get(key).exists()) return j.get(key);
            String parent = j.get("inheritsFrom").string("");
            j = parent.isBlank() ? null : versionJson(parent);
        }
        return Json.object();
    }

    /**
     * Returns immediate entries only, collected inside the try so the directory stream gets
     * closed; a missing folder or a listing error gives an empty list.
     */
    private static List<Path> children(Path dir) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> list = Files.list(dir)) {
            return list.toList();
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }

    /** Розмір файлу чи теки; посилання не розкриваються, недоступне — пропускається. */
    public static long size(Path path) {
        // Links are not followed because walkFileTree runs without FOLLOW_LINKS, and only regular
        // files add to the sum. Unreadable entries are skipped, and the one-element array lets the
        // visitor add to a local.
        if (!Files.exists(path)) return 0;
        long[] sum = {0};
        try {
            Files.walkFileTree(path, new SimpleFileVisitor<>() {
                @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile()) sum[0] += attrs.size();
                    return FileVisitResult.CONTINUE;
                }

                @Override public FileVisitResult visitFileFailed(Path file, IOException e) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
            // лічимо, що вдалося
        }
        return sum[0];
    }
}
