/*
 * Builds and applies a shareable room pack for a game profile. build checks each enabled jar in
 * the profile's mods folder against Modrinth by SHA-1. It lists the matches as downloadable
 * entries in a JSON manifest and adds e4mc with its required dependencies. It zips the unmatched
 * jars plus whole config folders into an extras archive capped at extrasMax bytes. install runs on
 * the receiving side: it prunes jars the pack does not list, downloads missing or changed manifest
 * entries from the Modrinth CDN while reporting percentage progress, then unpacks the extras
 * archive into the game directory.
 */
package renvotor.core.party;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystemException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import renvotor.core.Profile;
import renvotor.core.Settings;
import renvotor.core.drive.DrivePack;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ObviRa;
import renvotor.core.mods.ModFile;
import renvotor.core.mods.Modrinth;
import renvotor.util.Hash;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

public final class RoomPack {
    /**
     * Default extras archive cap of 32 MiB (32 × 1024 × 1024 = 33,554,432 bytes); the premium and
     * plus constants double and quadruple it.
     */
    public static final long EXTRAS_MAX = 32L * 1024 * 1024;

    public static final long EXTRAS_MAX_PREMIUM = 64L * 1024 * 1024;
    public static final long EXTRAS_MAX_PLUS = 128L * 1024 * 1024;

    /**
     * Cap that build compares the finished extras zip against, starting at the 32 MiB default;
     * volatile so a value stored from another thread is seen by the next build.
     */
    public static volatile long extrasMax = EXTRAS_MAX;

    /**
     * Folders under the game directory copied whole into the extras zip; any one of them existing
     * is enough to produce an archive even when every mod matched Modrinth.
     */
    private static final List<String> EXTRA_DIRS = List.of("config", "defaultconfigs", "kubejs");

    private static final String E4MC = "e4mc";

    private RoomPack() {
    }

    /**
     * Result of build: the manifest JSON and the path of the extras zip, which is null when there
     * were no unmatched jars and none of the extra folders exist.
     */
    public record Built(Json manifest, Path extras) {
    }

    /**
     * Throws an IOException with a user-facing message for a profile without a mod loader, when
     * e4mc has no version for this game version and loaders, or when the extras zip exceeds
     * extrasMax; status receives one line before each stage.
     */
    public static Built build(Profile profile, Settings settings, Path tmp, Consumer<String> status) throws IOException {
        LoaderKind kind = profile.loaderKind();
        if (kind == LoaderKind.VANILLA || kind.isCore()) {
            throw new IOException(Lang.t("Для кімнати потрібна збірка з Fabric, Quilt, Forge чи NeoForge — без них e4mc не працює."));
        }
        Path gameDir = profile.resolvedDir(settings);
        String mc = InstalledMods.gameVersion(profile);
        List<String> loaders = Modrinth.loaders(kind);

        status.accept(Lang.t("Звіряємо моди з Modrinth…"));
        List<ModFile> inDir = new ArrayList<>();
        // Disabled jars are left out entirely, and the launcher's own jars are skipped so they are
        // neither listed nor zipped.
        for (ModFile f : InstalledMods.list(gameDir)) {
            if (f.enabled && !ownMod(f.fileName())) {
                inDir.add(f);
            }
        }
        List<String> sha1s = new ArrayList<>();
        for (ModFile f : inDir) {
            sha1s.add(f.sha1());
        }
        // Skips the network lookup when there is nothing to look up.
        Map<String, Modrinth.Version> known = sha1s.isEmpty() ? Map.of() : Modrinth.known(sha1s);

        Json modsJson = Json.array();
        List<Path> extraFiles = new ArrayList<>();
        Set<String> knownProjects = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (ModFile f : inDir) {
            Modrinth.Version version = known.get(f.sha1());
            // A jar counts as a Modrinth mod only when the returned version's file has the same
            // SHA-1 (case ignored); anything else, including a hit without a file, is shipped in
            // the extras zip so the guest gets the exact bytes.
            if (version != null && version.file() != null && f.sha1().equalsIgnoreCase(version.file().sha1())) {
                modsJson.add(entry(f.fileName(), version.file(), version.projectId()));
                // Recording the project and file name here stops addWithDeps from adding e4mc or a
                // dependency a second time when the player already has it installed.
                knownProjects.add(version.projectId());
                names.add(f.fileName());
            } else {
                extraFiles.add(f.file);
            }
        }

        status.accept(Lang.t("Додаємо e4mc…"));
        Modrinth.Version e4mc = Modrinth.best(E4MC, mc, loaders);
        if (e4mc == null) {
            throw new IOException(Lang.t("e4mc ще не вийшов під ") + kind.title + " " + mc
                    + Lang.t(" — кімнату для цієї збірки не створити."));
        }
        addWithDeps(e4mc, mc, loaders, modsJson, knownProjects, names);

        Path extras = null;
        boolean hasExtras = !extraFiles.isEmpty() || EXTRA_DIRS.stream()
                .anyMatch(d -> Files.isDirectory(gameDir.resolve(d)));
        if (hasExtras) {
            status.accept(Lang.t("Пакуємо конфіги…"));
            Files.createDirectories(tmp);
            // nanoTime in the name keeps successive builds in the same tmp folder from writing to
            // the same archive.
            extras = tmp.resolve("room-extras-" + System.nanoTime() + ".zip");
            zipExtras(gameDir, extraFiles, extras);
            long size = Files.size(extras);
            // Example: a 40 MiB zip against the 32 MiB cap is deleted and reported as 40 of 32 МБ,
            // since both sizes are divided by 1,048,576 with integer division.
            if (size > extrasMax) {
                Files.deleteIfExists(extras);
                throw new IOException(Lang.t("Конфіги й моди не з Modrinth займають ") + (size / 1048576) + Lang.t(" МБ — через кабінет можна до ") + (extrasMax / 1048576) + Lang.t(" МБ. Приберіть із збірки великі моди не з Modrinth."));
            }
        }

        // Version 1 of the manifest format; install reads only the mods array from it.
        Json manifest = Json.object()
                .put("v", 1)
                .put("mc", mc)
                .put("versionId", profile.versionId)
                .put("loader", kind.name())
                .put("loaderVersion", profile.loaderVersion)
                .put("mods", modsJson);
        return new Built(manifest, extras);
    }

    /**
     * Depth-first walk that adds a version and then its required dependencies. Marking the project
     * as known before recursing ends dependency cycles, and the names set keeps two projects that
     * ship the same file name from producing duplicate entries. A null version or one without a
     * file is ignored, so a dependency Modrinth can't resolve is dropped without error.
     */
    private static void addWithDeps(Modrinth.Version version, String mc, List<String> loaders,
                                    Json mods, Set<String> known, Set<String> names) throws IOException {
        if (version == null || version.file() == null || known.contains(version.projectId())) {
            return;
        }
        known.add(version.projectId());
        if (names.add(version.file().name())) {
            mods.add(entry(version.file().name(), version.file(), version.projectId()));
        }
        for (Modrinth.Dependency dep : version.dependencies()) {
            if (!dep.required() || dep.projectId() != null && known.contains(dep.projectId())) {
                continue;
            }
            // A pinned dependency version is fetched by its id; otherwise the best version of the
            // project for this game version and loaders is chosen, and a dependency with neither
            // id yields null.
            Modrinth.Version depVersion = dep.versionId() != null && !dep.versionId().isBlank()
                    ? Modrinth.byId(dep.versionId())
                    : dep.projectId() == null ? null : Modrinth.best(dep.projectId(), mc, loaders);
            addWithDeps(depVersion, mc, loaders, mods, known, names);
        }
    }

    /**
     * The project field is written as an empty string rather than null when no project id is
     * known.
     */
    private static Json entry(String name, Modrinth.File file, String projectId) {
        return Json.object()
                .put("name", name)
                .put("url", file.url())
                .put("sha1", file.sha1())
                .put("size", file.size())
                .put("project", projectId == null ? "" : projectId);
    }

    /**
     * Unmatched jars go under mods/ by file name; config folder files keep their path relative to
     * the game directory with backslashes turned into slashes, so config\a\b.toml becomes
     * config/a/b.toml.
     */
    private static void zipExtras(Path gameDir, List<Path> extraFiles, Path out) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(out), 64 * 1024))) {
            for (Path file : extraFiles) {
                put(zip, file, "mods/" + file.getFileName());
            }
            for (String dir : EXTRA_DIRS) {
                Path root = gameDir.resolve(dir);
                if (!Files.isDirectory(root)) {
                    continue;
                }
                Files.walkFileTree(root, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        try {
                            put(zip, file, gameDir.relativize(file).toString().replace('\\', '/'));
                        } catch (FileSystemException e) {
                            return visitFileFailed(file, e);
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException error) {
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        }
    }

    private static void put(ZipOutputStream zip, Path file, String entry) throws IOException {
        // The file is opened before the entry is started, so a file that can't be opened throws
        // without leaving an empty entry in the zip.
        try (InputStream in = Files.newInputStream(file)) {
            zip.putNextEntry(new ZipEntry(entry));
            in.transferTo(zip);
        }
        zip.closeEntry();
    }

    /**
     * Mods are pruned first, then each manifest entry is downloaded only if the target is not
     * already a regular file with the expected SHA-1. cancelled is polled before every mod and
     * raises an IOException, leaving jars already fetched in place. progress and cancelled may be
     * null.
     */
    public static void install(Json manifest, Path extras, Path gameDir,
                               IntConsumer progress,
                               BooleanSupplier cancelled) throws IOException {
        Path mods = gameDir.resolve("mods");
        Files.createDirectories(mods);

        List<Json> wanted = new ArrayList<>();
        for (Json mod : manifest.get("mods")) {
            wanted.add(mod);
        }
        Set<String> wantedNames = new HashSet<>();
        for (Json mod : wanted) {
            // Names go through safe and are lowercased just as the download targets below are, so
            // the comparison with files on disk uses the names that will actually be written.
            wantedNames.add(safe(mod.get("name").string("")).toLowerCase(Locale.ROOT));
        }
        Set<String> fromExtras = extras == null ? Set.of() : extrasMods(extras);

        // Drop jars that are neither in the room manifest nor in the extras archive.
        try (Stream<Path> list = Files.list(mods)) {
            for (Path file : list.toList()) {
                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                // Only top-level .jar files are considered, and names are compared in lower case,
                // so a mod listed as Foo.jar keeps an existing foo.jar.
                if (Files.isRegularFile(file) && name.endsWith(".jar")
                        && !wantedNames.contains(name) && !fromExtras.contains(name) && !ownMod(name)) {
                    Files.deleteIfExists(file);
                }
            }
        }

        long total = 0;
        for (Json mod : wanted) {
            // Each mod weighs its byte size, with a floor of 1 so zero or missing sizes still move
            // the bar and total is never zero. Example: sizes 3000 and 1000 give total 4000,
            // reporting 75 after the first mod and 100 after the second.
            total += Math.max(mod.get("size").asLong(0), 1);
        }
        long done = 0;
        for (Json mod : wanted) {
            if (cancelled != null && cancelled.getAsBoolean()) {
                throw new IOException(Lang.t("Скасовано."));
            }
            String name = safe(mod.get("name").string(""));
            String sha1 = mod.get("sha1").string("");
            Path target = mods.resolve(name);
            if (!(Files.isRegularFile(target) && Hash.matches(target, "SHA-1", sha1))) {
                String url = mod.get("url").string("");
                // Only URLs on the Modrinth CDN are accepted; any other URL fails the whole
                // install at that mod.
                if (!url.startsWith("https://cdn.modrinth.com/")) {
                    throw new IOException(Lang.t("Незнайома адреса мода: ") + name);
                }
                Http.download(url, target, sha1, null);
            }
            done += Math.max(mod.get("size").asLong(0), 1);
            if (progress != null) {
                progress.accept((int) (done * 100 / Math.max(total, 1)));
            }
        }

        // The extras archive is unpacked last, after every download has finished.
        if (extras != null) {
            DrivePack.unzip(extras, gameDir, null);
        }
    }

    /**
     * Collects lowercased file names of entries directly under mods/; index 5 is just past the
     * prefix, so mods/a.jar yields a.jar while mods/sub/a.jar is ignored.
     */
    private static Set<String> extrasMods(Path zip) throws IOException {
        Set<String> names = new HashSet<>();
        try (ZipInputStream stream = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                String name = entry.getName();
                if (name.startsWith("mods/") && name.indexOf('/', 5) < 0) {
                    names.add(name.substring(5).toLowerCase(Locale.ROOT));
                }
            }
        }
        return names;
    }

    /**
     * Jars the launcher manages itself: whatever ObviRa.ours accepts, plus any jar whose name
     * starts with mclskin. build never ships them and install never deletes them.
     */
    private static boolean ownMod(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return ObviRa.ours(lower) || lower.startsWith("mclskin") && lower.endsWith(".jar");
    }

    /**
     * Replaces path separators and other characters not allowed in Windows file names with
     * underscores, so a/b.jar becomes a_b.jar; a blank result or one starting with a dot is
     * replaced by a name built from the original string's hash code.
     */
    private static String safe(String name) {
        String clean = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (clean.isBlank() || clean.startsWith(".")) {
            clean = "mod-" + Math.abs(name.hashCode()) + ".jar";
        }
        return clean;
    }
}
