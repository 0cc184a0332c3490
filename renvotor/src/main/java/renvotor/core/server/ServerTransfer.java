/*
 * Imports worlds, settings, player lists, plugins and mods into a target server's folder, either
 * from another server instance or from a zip archive or folder. fromArchive unpacks a file into a
 * temporary folder, then looks for the shallowest server.properties (a whole server) and, failing
 * that, level.dat (a lone world); fromServer goes straight to copyServerDir. copyServerDir merges
 * properties, copies top-level items, then handles plugins and mods by the loader kinds of source
 * and target. Mods are matched by SHA-1 on Modrinth and reinstalled for the target's game version
 * and loaders. The returned list holds warnings about items that were not carried over cleanly.
 */
package renvotor.core.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.CharacterCodingException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import renvotor.core.Progress;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModFile;
import renvotor.core.mods.ModInstall;
import renvotor.core.mods.Modrinth;
import renvotor.util.Lang;

/**
 * Перенос миров, настроек, плагинов и модов в сервер — из другого сервера или из архива.
 */
public final class ServerTransfer {

    /** Имена верхнего уровня, которые не копируются. */
    private static final Set<String> SKIP = Set.of(
            "libraries", "versions", "cache", "logs", "crash-reports", "bundler", ".fabric", ".mixin.out",
            "eula.txt", "user_jvm_args.txt", "run.bat", "run.sh", "start.bat", "start.sh",
            "mods", "plugins", "server.properties");

    /**
     * Files from this list overwrite the target's copy; any other top-level file is copied only
     * when the target lacks it.
     */
    private static final List<String> LISTS = List.of(
            "whitelist.json", "ops.json", "banned-players.json", "banned-ips.json", "usercache.json");

    private ServerTransfer() {}

    /** Переносит данные из другого сервера. */
    public static List<String> fromServer(ServerInstance from, ServerInstance to, Progress progress)
            throws IOException {
        // The source kind comes from the instance itself, so no guessing from folder layout is
        // needed here.
        return copyServerDir(Path.of(from.dir), from.loaderKind(), to, progress);
    }

    /** archive — zip-архив или папка с сервером либо отдельным миром. */
    public static List<String> fromArchive(Path archive, ServerInstance to, Progress progress)
            throws IOException {
        Path work = archive;
        // Stays null when the input is already a folder, so the finally block deletes only the
        // folder this method created, never the user's input.
        Path temp = null;
        try {
            // распаковываем, только если это файл; иначе нам дали уже папку
            if (Files.isRegularFile(archive)) {
                progress.status(Lang.t("Розпаковуємо архів"));
                temp = Files.createTempDirectory("tcl-import");
                unzip(archive, temp);
                work = temp;
            }
            // A server takes precedence: an archive holding both server.properties and level.dat
            // is imported as a whole server, with its kind guessed from its layout.
            Path dir = find(work, "server.properties");
            if (dir != null) return copyServerDir(dir, guessKind(dir), to, progress);
            // одиночный мир
            dir = find(work, "level.dat");
            if (dir == null) throw new IOException(Lang.t(
                    "В архіві немає ні сервера (server.properties), ні світу (level.dat)."));
            progress.status(Lang.t("Копіюємо світ"));
            Path td = Path.of(to.dir);
            // The world lands under the target's level-name, and any folder already there is
            // deleted first, so the import replaces rather than merges.
            Path worldTo = td.resolve(levelName(td));
            deleteTree(worldTo);
            copyTree(dir, worldTo);
            // A lone world produces no warnings.
            return List.of();
        } finally {
            if (temp != null) deleteTree(temp);
        }
    }

    private static List<String> copyServerDir(Path source, LoaderKind kind, ServerInstance to,
                                              Progress progress) throws IOException {
        Path target = Path.of(to.dir);
        List<String> warnings = new ArrayList<>();

        // настройки переезжают, порт остаётся свой
        Path sp = source.resolve("server.properties");
        if (Files.isRegularFile(sp)) {
            Properties from = read(sp);
            // A missing target file yields empty Properties, so every source key is taken as is.
            Properties toProps = read(target.resolve("server.properties"));
            String ownPort = toProps.getProperty("server-port");
            for (String key : from.stringPropertyNames()) toProps.setProperty(key, from.getProperty(key));
            // Example: source server-port=25565, target 25570, so the merged file keeps 25570; if
            // the target had no port, the source's port stays.
            if (ownPort != null) toProps.setProperty("server-port", ownPort);
            try (OutputStream out = Files.newOutputStream(target.resolve("server.properties"))) {
                // Properties.store writes only the key-value pairs, so the target file's original
                // comments and key order are not kept.
                toProps.store(out, "Minecraft server properties");
            }
        }

        progress.status(Lang.t("Копіюємо світи й налаштування"));
        try (Stream<Path> items = Files.list(source)) {
            for (Path item : items.toList()) {
                progress.checkCancelled();
                String name = item.getFileName().toString();
                // The match is case-insensitive, so "Mods" is skipped too; mods, plugins and
                // server.properties are listed here because they are handled separately.
                if (SKIP.contains(name.toLowerCase(Locale.ROOT))) continue;
                // Top-level jars, such as the server core, belong to the source's own setup and
                // are left out.
                if (Files.isRegularFile(item) && name.toLowerCase(Locale.ROOT).endsWith(".jar")) continue;
                Path dest = target.resolve(name);
                if (Files.isDirectory(item)) {
                    // Directories like worlds are replaced wholesale rather than merged.
                    deleteTree(dest);
                    copyTree(item, dest);
                } else if (LISTS.contains(name) || !Files.exists(dest)) {
                    Files.copy(item, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }

        // плагины переносятся только между ядрами; если новое ядро их не запускает — предупреждение
        LoaderKind targetKind = to.loaderKind();
        if (kind.isCore() && targetKind.isCore() && Files.isDirectory(source.resolve("plugins"))) {
            progress.status(Lang.t("Переносимо плагіни"));
            // copyTree merges into an existing plugins folder: same-named files are overwritten,
            // others stay.
            copyTree(source.resolve("plugins"), target.resolve("plugins"));
        } else if (Files.isDirectory(source.resolve("plugins")) && !targetKind.isCore()) {
            try (Stream<Path> plugins = Files.list(source.resolve("plugins"))) {
                // Only names ending in lowercase ".jar" count; a folder of configs alone raises no
                // warning.
                long jars = plugins.filter(p -> p.toString().endsWith(".jar")).count();
                if (jars > 0) warnings.add(Lang.t("плагіни (нове ядро їх не запускає)"));
            }
        }

        // моды ставим заново под версию нового сервера через Modrinth
        if (!targetKind.isCore() && targetKind != LoaderKind.VANILLA
                && Files.isDirectory(source.resolve("mods"))) {
            // Runs only for modded targets, so a vanilla or core target never receives mods.
            warnings.addAll(moveMods(source, target, to, progress));
        }
        return warnings;
    }

    private static List<String> moveMods(Path source, Path target, ServerInstance to, Progress progress)
            throws IOException {
        List<String> warnings = new ArrayList<>();
        List<ModFile> found = InstalledMods.list(source);
        // Returns before creating the mods folder when the source has no mods.
        if (found.isEmpty()) return warnings;
        Files.createDirectories(target.resolve("mods"));

        String gameVersion = to.versionId;
        List<String> loaders = Modrinth.loaders(to.loaderKind());
        List<String> hashes = new ArrayList<>();
        // Hashes are lowercased so the lookups in the loop below use the same keys as these
        // requests.
        for (ModFile m : found) hashes.add(m.sha1().toLowerCase(Locale.ROOT));

        progress.status(Lang.t("Шукаємо моди під ") + gameVersion);
        // known identifies each installed file's project; updates holds, per hash, a version
        // chosen for the target game version and loaders.
        Map<String, Modrinth.Version> known = Modrinth.known(hashes);
        Map<String, Modrinth.Version> updates = new HashMap<>(Modrinth.updates(hashes, gameVersion, loaders));
        // Holds project ids already installed; it is shared with installAll and checked below so
        // one project is not installed twice.
        Set<String> placed = new LinkedHashSet<>();

        int i = 0;
        for (ModFile m : found) {
            progress.checkCancelled();
            // Reports the number of mods done before this one, e.g. 0 of 5 for the first.
            progress.bytes(i++, found.size());
            String hash = m.sha1().toLowerCase(Locale.ROOT);
            // Falls back to the file name when the mod has no usable title.
            String name = m.title == null || m.title.isBlank() ? m.file.getFileName().toString() : m.title;
            Modrinth.Version info = known.get(hash);
            if (info == null) {
                // мод не найден на Modrinth — копируем как есть
                Files.copy(m.file, target.resolve("mods").resolve(m.file.getFileName()),
                        StandardCopyOption.REPLACE_EXISTING);
                warnings.add(name + Lang.t(" — перенесено без перевірки версії"));
                continue;
            }
            // A second file of an already placed project is skipped without a warning.
            if (placed.contains(info.projectId())) continue; // проект уже поставлен
            Modrinth.Version better = updates.get(hash);
            // With no suitable version the mod is not copied at all; only its name goes into the
            // warnings.
            if (better == null || !better.fits(gameVersion, loaders)) {
                warnings.add(name);
                continue;
            }
            progress.status(Lang.t("Ставимо ") + name);
            try {
                ModInstall.Result result = ModInstall.installAll(
                        target, better, "mod", gameVersion, loaders, placed, progress::log);
                // The project is marked only after a successful install; an IOException below
                // becomes a warning and the loop goes on with the next mod.
                placed.add(info.projectId());
                warnings.addAll(result.missed());
            } catch (IOException ex) {
                warnings.add(name + ": " + ex.getMessage());
            }
        }
        return warnings;
    }

    /**
     * A folder with both plugins and mods counts as PAPER, since plugins are checked first.
     */
    private static LoaderKind guessKind(Path dir) {
        if (Files.isDirectory(dir.resolve("plugins"))) return LoaderKind.PAPER;
        if (Files.isDirectory(dir.resolve("mods"))) return LoaderKind.FABRIC;
        return LoaderKind.VANILLA;
    }

    private static String levelName(Path dir) {
        Properties p = read(dir.resolve("server.properties"));
        String v = p.getProperty("level-name", "world").trim();
        // Reads the target's level-name, defaulting to "world"; an empty value or one containing
        // ".." also falls back to "world".
        return v.isEmpty() || v.contains("..") ? "world" : v;
    }

    private static Properties read(Path file) {
        Properties p = new Properties();
        if (!Files.isRegularFile(file)) return p;
        // An unreadable file yields whatever was loaded before the error, and callers' defaults
        // fill the rest. As in ServerProperties, a file that is not UTF-8 is read as ISO-8859-1.
        try {
            // readString fails before anything is loaded, so the ISO-8859-1 fallback starts from
            // an empty Properties.
            p.load(new StringReader(Files.readString(file)));
        } catch (CharacterCodingException e) {
            try (InputStream in = Files.newInputStream(file)) { p.load(in); } catch (IOException ignored) {}
        } catch (IOException ignored) {}
        return p;
    }

    /** Ближайшая к корню папка с искомым файлом, не глубже четырёх уровней. */
    private static Path find(Path root, String file) throws IOException {
        // Depth 4 reaches root/a/b/c/file; the match with the fewest path parts wins, e.g.
        // root/x/server.properties over root/x/y/server.properties.
        try (Stream<Path> walk = Files.walk(root, 4)) {
            return walk.filter(p -> p.getFileName() != null
                            && p.getFileName().toString().equals(file) && Files.isRegularFile(p))
                    .min(Comparator.comparingInt(Path::getNameCount))
                    .map(Path::getParent)
                    .orElse(null);
        }
    }

    private static void unzip(Path archive, Path dest) throws IOException {
        Path base = dest.toAbsolutePath().normalize();
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            var entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Each entry is resolved against the normalized absolute base, so an entry like
                // "../x" normalizes outside it and is skipped.
                Path target = base.resolve(entry.getName()).normalize();
                if (!target.startsWith(base)) continue; // zip-slip
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parents are created for every file because a zip need not list its directory
                    // entries.
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /** Копирует дерево папок, пропуская session.lock. */
    private static void copyTree(Path from, Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                    throws IOException {
                // The relative path is resolved as a string, so the source and target trees can be
                // on different file systems.
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException {
                // The world's session.lock is left behind, so the copy does not carry the source's
                // lock file.
                if (!file.getFileName().toString().equals("session.lock")) {
                    Files.copy(file, to.resolve(from.relativize(file).toString()),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }
}
