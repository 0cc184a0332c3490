package renvotor.core.worlds;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import renvotor.util.Lang;

/**
 * Локальні zip-бекапи світів теки гри: {@code backups/<тека світу>/<тека світу>-дата-час.zip}.
 * Усередині архіву все лежить під {@code <тека світу>/}, тож його можна поставити як звичайний
 * світ ({@link Worlds#install}).
 */
public final class WorldBackups {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** Один архів: файл, тека світу, коли зроблено (мс) і розмір. */
    public record Backup(Path file, String world, long created, long size) {}

    private WorldBackups() {}

    /** Корінь бекапів цієї теки гри. */
    public static Path dir(Path gameDir) {
        return gameDir.resolve("backups");
    }

    /** Бекапи одного світу, новіші зверху; немає — порожньо. */
    public static List<Backup> list(Path gameDir, String worldFolderName) {
        List<Backup> out = new ArrayList<>();
        Path folder = dir(gameDir).resolve(worldFolderName);
        if (!Files.isDirectory(folder)) return out;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path p : files.toList()) {
                if (!p.getFileName().toString().endsWith(".zip") || !Files.isRegularFile(p)) continue;
                out.add(new Backup(p, worldFolderName, Files.getLastModifiedTime(p).toMillis(), Files.size(p)));
            }
        } catch (IOException ignored) {
            // що встигли прочитати
        }
        out.sort(Comparator.comparingLong(Backup::created).thenComparing(b -> b.file().getFileName().toString())
                .reversed());
        return out;
    }

    /** Скільки займають усі бекапи теки гри, байтів. */
    public static long totalSize(Path gameDir) {
        return Worlds.size(dir(gameDir));
    }

    /** Пакує світ у новий архів (без session.lock): спершу .part, потім перейменування. */
    public static Backup create(Path gameDir, Path worldDir, Consumer<String> log) throws IOException {
        String world = worldDir.getFileName().toString();
        Path folder = Files.createDirectories(dir(gameDir).resolve(world));
        String stamp = world + "-" + LocalDateTime.now().format(STAMP);
        Path target = folder.resolve(stamp + ".zip");
        for (int i = 2; Files.exists(target); i++) target = folder.resolve(stamp + "-" + i + ".zip");
        Path part = folder.resolve(target.getFileName() + ".part");
        try (OutputStream out = Files.newOutputStream(part); ZipOutputStream zip = new ZipOutputStream(out);
             Stream<Path> walk = Files.walk(worldDir)) {
            for (Path src : walk.toList()) {
                if (!Files.isRegularFile(src) || src.getFileName().toString().equals("session.lock")) continue;
                zip.putNextEntry(new ZipEntry(world + "/" + worldDir.relativize(src).toString().replace('\\', '/')));
                Files.copy(src, zip);
                zip.closeEntry();
            }
        } catch (IOException e) {
            Files.deleteIfExists(part);
            throw e;
        }
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        Backup made = new Backup(target, world, Files.getLastModifiedTime(target).toMillis(), Files.size(target));
        if (log != null) log.accept(Lang.t("Бекап світу: ") + target.getFileName());
        return made;
    }

    /** Лишає {@code keep} найновіших архівів світу, решту видаляє. */
    public static void prune(Path gameDir, String worldFolderName, int keep) throws IOException {
        List<Backup> all = list(gameDir, worldFolderName);
        for (int i = Math.max(0, keep); i < all.size(); i++) Files.deleteIfExists(all.get(i).file());
    }

    /**
     * Перед запуском: пакує світ, у який грали останнім, і лише якщо в ньому щось новіше
     * за його останній бекап. Помилки — у журнал, запуск від них не зупиняється.
     */
    public static void beforeLaunch(Path gameDir, int keep, Consumer<String> log) {
        List<World> worlds = Worlds.list(gameDir);
        if (worlds.isEmpty()) return;
        World last = worlds.get(0);
        String folder = last.dir().getFileName().toString();
        try {
            List<Backup> had = list(gameDir, folder);
            if (!had.isEmpty() && newest(last.dir()) <= had.get(0).created()) return;
            create(gameDir, last.dir(), log);
            prune(gameDir, folder, Math.max(1, keep));
        } catch (IOException | RuntimeException e) {
            log.accept(Lang.t("Бекап світу «") + last.title() + Lang.t("» не вдався: ")
                    + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }

    /**
     * Повертає світ із бекапу в {@code saves/<тека світу>}. Поточний стан світу спершу
     * пакується окремим бекапом; якщо розпакувати не вдалося, стара тека повертається на місце.
     */
    public static Path restore(Backup backup, Path gameDir, Consumer<String> log) throws IOException {
        Path world = gameDir.resolve("saves").resolve(backup.world());
        Path aside = null;
        if (Files.isDirectory(world)) {
            create(gameDir, world, log);
            aside = world.resolveSibling("." + backup.world() + "-" + System.currentTimeMillis());
            Files.move(world, aside);
        }
        Path back;
        try {
            back = Worlds.install(backup.file(), gameDir);
        } catch (IOException | RuntimeException e) {
            if (aside != null) Files.move(aside, world);
            throw e;
        }
        if (aside != null) deleteTree(aside);
        return back;
    }

    /** Видаляє архів; false — не вийшло. */
    public static boolean delete(Backup backup) {
        try {
            return Files.deleteIfExists(backup.file());
        } catch (IOException e) {
            return false;
        }
    }

    /** Найсвіжіший час зміни файлу в теці світу. */
    private static long newest(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            long newest = 0;
            for (Path p : walk.toList())
                if (Files.isRegularFile(p)) newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
            return newest;
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }
}
