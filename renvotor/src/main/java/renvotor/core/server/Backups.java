package renvotor.core.server;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import renvotor.core.Dirs;
import renvotor.util.Lang;

/**
 * Архіви світу сервера: світ ({@link PlayerData#worldDir}) разом із Bukkit-сусідами
 * {@code <світ>_nether} і {@code <світ>_the_end}. Лежать поза текою сервера —
 * у {@code <корінь>/backups/servers/<id>/}, щоб не їздити разом із сервером.
 */
public final class Backups {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    /** Один архів. */
    public record Backup(Path file, long size, long created) {}

    private Backups() {}

    static Path dir(ServerInstance srv) {
        return Dirs.root().resolve("backups").resolve("servers").resolve(srv.id);
    }

    /** Пакує світ зупиненого сервера (це гарантує той, хто кличе). */
    public static Backup create(ServerInstance srv, Consumer<String> log) throws IOException {
        Path world = PlayerData.worldDir(srv);
        if (!Files.isDirectory(world)) throw new IOException(Lang.t("Світу сервера ще немає: ") + world);
        Path out = dir(srv);
        Files.createDirectories(out);
        // Своя тимчасова назва для кожного запуску: два бекапи в ту саму секунду не змішаються.
        Path part = Files.createTempFile(out, world.getFileName() + "-", ".part");
        if (log != null) log.accept(Lang.t("Архівуємо світ сервера «") + srv.name + "»…");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(part))) {
            for (String suffix : List.of("", "_nether", "_the_end")) {
                Path dir = world.resolveSibling(world.getFileName() + suffix);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> walk = Files.walk(dir)) {
                    for (Path f : walk.filter(Files::isRegularFile).sorted().toList()) {
                        // session.lock тримає живий сервер; у копії він не потрібен.
                        if (f.getFileName().toString().equals("session.lock")) continue;
                        z.putNextEntry(new ZipEntry(world.getParent().relativize(f).toString().replace('\\', '/')));
                        Files.copy(f, z);
                        z.closeEntry();
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Files.deleteIfExists(part);
            throw e;
        }
        String stamp = world.getFileName() + "-" + LocalDateTime.now().format(STAMP);
        Path zip = out.resolve(stamp + ".zip");
        for (int i = 2; ; i++) {
            try {
                Files.move(part, zip);
                break;
            } catch (FileAlreadyExistsException taken) {
                zip = out.resolve(stamp + "-" + i + ".zip");
            }
        }
        long size = Files.size(zip);
        if (log != null) log.accept(Lang.t("Архів світу сервера: ") + zip.getFileName());
        return new Backup(zip, size, System.currentTimeMillis());
    }

    /** Лишає {@code keep} найновіших архівів сервера. */
    public static void prune(ServerInstance srv, int keep) throws IOException {
        Path dir = dir(srv);
        if (!Files.isDirectory(dir)) return;
        List<Path> zips;
        try (Stream<Path> list = Files.list(dir)) {
            zips = new ArrayList<>(list.filter(p -> p.getFileName().toString().endsWith(".zip")).toList());
        }
        // Префікс імені залежить від назви світу, тож сортуємо за часом файлу (за рівного — за іменем):
        // новіші першими.
        zips.sort(Comparator.comparingLong((Path p) -> p.toFile().lastModified()).thenComparing(Path::getFileName)
                .reversed());
        for (int i = Math.max(1, keep); i < zips.size(); i++) Files.deleteIfExists(zips.get(i));
    }
}
