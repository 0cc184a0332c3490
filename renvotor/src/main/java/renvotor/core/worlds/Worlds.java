/*
 * Reads the world folders under a game directory's saves folder into World records built from each
 * level.dat, and copies, installs or deletes those folders. list calls read for each subfolder,
 * and read calls size to total the bytes on disk. Before writing anything, copy, install and unzip
 * each get a target name from free that no existing entry uses. install takes either a folder,
 * whose world root levelDir finds, or a zip archive, which is unzipped with UTF-8 entry names
 * first and IBM866 names if that fails.
 */
package renvotor.core.worlds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import renvotor.util.Lang;
import renvotor.util.Nbt;

/**
 * Світи теки гри: список із level.dat (назва, версія, режим, сид) і дії над
 * ними — дублювати, встановити з теки чи zip-архіву, видалити.
 */
public final class Worlds {

    private Worlds() {}

    /** Світи теки гри: папки в {@code saves} із читабельним level.dat, новіші — зверху. */
    public static List<World> list(Path gameDir) {
        List<World> result = new ArrayList<>();
        // A null game directory or a missing saves folder gives an empty list, not an error.
        if (gameDir == null) return result;
        Path saves = gameDir.resolve("saves");
        if (!Files.isDirectory(saves)) return result;
        try (Stream<Path> dirs = Files.list(saves)) {
            // Plain files are skipped, and folders whose level.dat is missing or unreadable come
            // back null from read and are dropped.
            for (Path dir : dirs.toList()) {
                if (!Files.isDirectory(dir)) continue;
                World w = read(dir);
                if (w != null) result.add(w);
            }
        } catch (IOException ignored) { return result; }
        // Sorted by LastPlayed, largest first, so a world with no LastPlayed tag (read as 0) goes
        // last.
        result.sort(Comparator.comparingLong(World::lastPlayed).reversed());
        return result;
    }

    /** Світ за текою — або null, якщо це не цілий світ Minecraft. */
    static World read(Path dir) {
        Path level = dir.resolve("level.dat");
        if (!Files.isRegularFile(level)) return null;
        try {
            Nbt root = Nbt.read(level);
            Nbt data = root.get("Data");
            // Without LevelName, the folder name is used as the display name.
            String name = data.get("LevelName").string(dir.getFileName().toString());
            String version = data.get("Version").get("Name").string("");
            // The seed is read from WorldGenSettings first; a missing value there reads as 0 and
            // falls back to RandomSeed, as does a stored seed of exactly 0.
            long seed = data.get("WorldGenSettings").get("seed").asLong(0);
            if (seed == 0) seed = data.get("RandomSeed").asLong(0);   // сид у старому місці
            // When the tags are absent, GameType defaults to 0, Difficulty to 2, and hardcore and
            // allowCommands to false.
            return new World(dir, name, version,
                    data.get("GameType").asInt(0),
                    data.get("Difficulty").asInt(2),
                    data.get("hardcore").asInt(0) != 0,
                    data.get("allowCommands").asInt(0) != 0,
                    seed, data.get("LastPlayed").asLong(0), size(dir));
        } catch (IOException | RuntimeException e) {
            return null;   // битий level.dat — у списку світу не буде
        }
    }

    /** Розмір світу рекурсивно, байтів. */
    static long size(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // A file that cannot be sized counts as 0 bytes, so one bad file lowers the total
            // instead of failing the walk.
            return walk.filter(Files::isRegularFile).mapToLong(p -> {
                try { return Files.size(p); } catch (IOException e) { return 0; }
            }).sum();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Дублювати світ у {@code saves/} теки гри: копія з новим іменем.
     * @return шлях до копії
     */
    public static Path copy(World world, Path gameDir) throws IOException {
        Path saves = gameDir.resolve("saves");
        Files.createDirectories(saves);
        // If saves already holds a folder with the same name, free picks a suffixed one, so the
        // copy never lands on the original.
        Path target = free(saves, world.dir().getFileName().toString());
        try (Stream<Path> walk = Files.walk(world.dir())) {
            for (Path src : walk.toList()) {
                // блокування сесії не копіюємо
                if (src.getFileName().toString().equals("session.lock")) continue;
                // Each path is mapped by its position relative to the world root. Parents are
                // created for files too, so the copy does not depend on the walk order.
                Path dst = target.resolve(world.dir().relativize(src).toString());
                if (Files.isDirectory(src)) Files.createDirectories(dst);
                else {
                    Files.createDirectories(dst.getParent());
                    Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return target;
    }

    /**
     * Встановити світ у теку гри: папка-світ (з level.dat) або zip-архів.
     * Bedrock-світи (.mcworld) відмовляємо — їм потрібна інша гра.
     * @return папка встановленого світу в {@code saves/}
     */
    public static Path install(Path source, Path gameDir) throws IOException {
        Path saves = gameDir.resolve("saves");
        Files.createDirectories(saves);
        String name = source.getFileName().toString();
        if (java.nio.file.Files.isDirectory(source)) {
            // Only the subtree under the shallowest level.dat is copied, so a wrapper folder
            // around the world is dropped and the world folder's own name is kept.
            Path root = levelDir(source);
            if (root == null) throw new IOException(Lang.t(
                    "У теці «%s» немає level.dat — це не світ Minecraft.").formatted(name));
            Path target = free(saves, root.getFileName().toString());
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path src : walk.toList()) {
                    if (src.getFileName().toString().equals("session.lock")) continue;
                    Path dst = target.resolve(root.relativize(src).toString());
                    if (java.nio.file.Files.isDirectory(src)) java.nio.file.Files.createDirectories(dst);
                    else {
                        java.nio.file.Files.createDirectories(dst.getParent());
                        java.nio.file.Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            return target;
        }
        // This check runs only after the folder branch, so a folder whose name ends in .mcworld is
        // still installed as a folder.
        if (name.toLowerCase(Locale.ROOT).endsWith(".mcworld")) throw new IOException(
                Lang.t("«%s» — світ Bedrock (телефон, Windows-версія). "
                        + "Java-версія його не відкриє.").formatted(name));
        // Спершу UTF-8; якщо імена в архіві так не читаються — IBM866 (OEM-кодування Windows).
        try {
            // unzip signals undecodable entry names with IllegalArgumentException, which triggers
            // one retry in IBM866. Failures in that second attempt go to the caller.
            return unzip(source, saves, name, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return unzip(source, saves, name, Charset.forName("IBM866"));
        }
    }

    /** Розпакувати zip зі світом у {@code saves/}; {@link IllegalArgumentException} — погане ім'я файлу. */
    private static Path unzip(Path source, Path saves, String name, Charset cs) throws IOException {
        ZipFile zip;
        try {
            zip = new ZipFile(source.toFile(), cs);
        } catch (ZipException e) {
            // Names that don't decode in this charset can be rejected when the archive is opened.
            if (cs.equals(StandardCharsets.UTF_8)) throw new IllegalArgumentException(e);
            throw new IOException(Lang.t("«%s» — не архів zip і не тека світу.").formatted(name));
        }
        try (zip) {
            // Корінь світу — папка з найкоротшим шляхом до level.dat
            // (архів може містити ще й папку-обгортку).
            String prefix = null;
            // Example: the entry wrap/MyWorld/level.dat gives cut 13 and the prefix wrap/MyWorld/.
            // A level.dat at the archive root gives the empty prefix, which then always wins.
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                String path = e.nextElement().getName().replace('\\', '/');
                if (path.equals("level.dat") || path.endsWith("/level.dat")) {
                    int cut = path.lastIndexOf('/') + 1;   // 0 — level.dat у корені архіву
                    // The strictly shorter prefix replaces the earlier one, so on equal lengths
                    // the first one found is kept.
                    if (prefix == null || cut < prefix.length()) prefix = path.substring(0, cut);
                }
            }
            if (prefix == null) throw new IOException(
                    Lang.t("В архіві «%s» немає level.dat — це не світ Minecraft.").formatted(name));
            // Names under the root are checked as local paths before anything is created.
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                String path = e.nextElement().getName().replace('\\', '/');
                if (!path.startsWith(prefix) || path.endsWith("session.lock")) continue;
                // Entry names that cannot form a local path abort the install with IOException
                // here, before the target folder or any file is created.
                try { saves.resolve(path.substring(prefix.length())); }
                catch (InvalidPathException ex) { throw new IOException(ex.getMessage(), ex); }
            }
            // The folder name is the archive name without a case-insensitive .zip ending when the
            // world is at the root, or otherwise the last segment of the prefix, e.g.
            // wrap/MyWorld/ gives MyWorld.
            String folder = prefix.isEmpty()
                    ? name.replaceFirst("(?i)\\.zip$", "")
                    : prefix.substring(0, prefix.length() - 1).replaceFirst("^.*/", "");
            Path target = free(saves, folder.isBlank() ? "world" : folder);
            java.nio.file.Files.createDirectories(target);
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String path = entry.getName().replace('\\', '/');
                if (!path.startsWith(prefix)) continue;
                String rel = path.substring(prefix.length());
                if (rel.isEmpty() || rel.endsWith("session.lock")) continue;
                // normalize collapses .. segments, so an entry such as ../x resolves outside
                // target and fails the check below.
                Path dst = target.resolve(rel).normalize();
                if (!dst.startsWith(target)) continue; // zip slip — пропускаємо
                if (entry.isDirectory()) java.nio.file.Files.createDirectories(dst);
                else {
                    java.nio.file.Files.createDirectories(dst.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        java.nio.file.Files.copy(in, dst, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            return target;
        } catch (ZipException e) {
            throw new IOException(Lang.t("«%s» — не архів zip і не тека світу.").formatted(name));
        }
    }

    /** Папка з найближчим level.dat (сам корінь або до 4 рівнів углиб), інакше null. */
    private static Path levelDir(Path root) throws IOException {
        if (Files.isRegularFile(root.resolve("level.dat"))) return root;
        // Searches at most 4 levels down and takes the level.dat with the fewest path segments;
        // its parent folder is the world root.
        try (Stream<Path> walk = Files.walk(root, 4)) {
            return walk.filter(p -> p.getFileName().toString().equals("level.dat")
                            && Files.isRegularFile(p))
                    .min(Comparator.comparingInt(Path::getNameCount))
                    .map(Path::getParent).orElse(null);
        }
    }

    /** Видалити світ повністю. @return чи таки видалено */
    public static boolean delete(World world) {
        try (Stream<Path> walk = Files.walk(world.dir())) {
            // Reverse path order puts children before their parents, so each folder is already
            // empty when it is removed.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
            // Success is judged by whether the folder is gone. An IOException partway through
            // returns false and leaves the files deleted so far removed.
            return !Files.exists(world.dir());
        } catch (IOException e) {
            return false;
        }
    }

    private static Path free(Path parent, String name) {
        Path candidate = parent.resolve(name);
        if (!Files.exists(candidate)) return candidate;
        // The suffix goes through Lang.t, so it follows the interface language.
        String suffix = Lang.t("-копія");
        for (int i = 1; i < 100; i++) {
            // Tries name plus suffix, then name plus suffix plus -2 through -99, and returns the
            // first that does not exist; if all are taken, the current millisecond time is
            // appended instead.
            Path next = parent.resolve(i == 1 ? name + suffix : name + suffix + "-" + i);
            if (!Files.exists(next)) return next;
        }
        return parent.resolve(name + "-" + System.currentTimeMillis());
    }
}
