/*
 * Installs a game version into the launcher folders and returns what a launch needs. plan() merges
 * the version description with its inheritsFrom parents. It also lists every file to fetch (client
 * jar, libraries, natives archives, asset objects, logging config) together with the classpath.
 * prepare() downloads the files that are missing or of the wrong size, then finish() builds what
 * is derived from them, and java() picks the executable. verify() walks the same plan with full
 * hash checks and can repair. finish() has to run after the downloads, since it copies and unpacks
 * the downloaded files.
 */
package renvotor.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import renvotor.util.Hash;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Ставить версію гри: опис (з батьками через {@code inheritsFrom}), jar клієнта, бібліотеки й
 * нативні, ресурси, конфіг логів і Java. Усе лежить у теці лаунчера: versions/, libraries/,
 * assets/, runtime/.
 */
public final class Installer {

    private static final String LIBRARIES = "https://libraries.minecraft.net/";
    private static final String RESOURCES = "https://resources.download.minecraft.net/";

    private Installer() {}

    /** Усе, що потрібно для запуску встановленої версії. */
    public record Prepared(VersionJson version, List<Path> classpath, Path nativesDir, Path assetsRoot,
                           String assetIndexId, Path javaExe, String loggingArgument) {}

    /** Архів із нативними, які треба розпакувати (без {@code exclude}). */
    private record Natives(Path jar, List<String> exclude) {}

    /** Що версія має на диску: файли для завантаження й те, що з них потім складається. */
    private static final class Plan {
        VersionJson version;
        final List<Downloader.Task> files = new ArrayList<>();
        final List<Path> classpath = new ArrayList<>();
        final List<Natives> natives = new ArrayList<>();
        /**
         * The client jar is downloaded to jarSource in the root ancestor's folder, and finish()
         * copies it to jar under the version's own id; for a version without parents both are the
         * same path.
         */
        Path jarSource;
        Path jar;
        Path nativesDir;
        String assetId;
        /**
         * This stays an empty object when the version has no downloadable index, and finish() then
         * copies no assets.
         */
        Json assetIndex = Json.object();
        Path assetsRoot;
        /**
         * This is null when the version has no logging config.
         */
        String loggingArgument;
    }

    /** Довантажує, чого бракує (за наявністю й розміром), і повертає готовий запуск. */
    public static Prepared prepare(VersionEntry entry, VersionIndex index, Settings settings, Progress progress) throws IOException {
        Plan plan = plan(entry, index, settings, progress);
        Downloader d = new Downloader(settings, progress);
        // Only presence and size decide what is queued; hashes are compared only by verify().
        // Cancellation is checked before and after the download, so finish() never runs on a
        // cancelled install.
        for (Downloader.Task t : plan.files) if (!t.present()) d.add(t);
        progress.checkCancelled();
        d.run();
        progress.checkCancelled();
        finish(plan, settings);
        Path java = java(plan.version, settings, progress);
        return new Prepared(plan.version, plan.classpath, plan.nativesDir, plan.assetsRoot, plan.assetId,
                java, plan.loggingArgument);
    }

    /** Перераховує хеші всіх файлів версії; з {@code repair} — завантажує відсутні й пошкоджені заново. */
    public static Downloader.VerifyResult verify(VersionEntry entry, VersionIndex index, Settings settings,
                                                 Progress progress, boolean repair) throws IOException {
        Plan plan = plan(entry, index, settings, progress);
        progress.status(Lang.t("Перевіряємо файлів: ") + plan.files.size());
        int missing = 0, broken = 0, checked = 0;
        Downloader d = new Downloader(settings, progress);
        for (Downloader.Task t : plan.files) {
            progress.checkCancelled();
            checked++;
            // The progress byte counter is reused here as a count of checked files.
            progress.bytes(checked, plan.files.size());
            // A missing file counts as missing without hashing. An existing file goes through
            // intact(), and any mismatch in size or sha1 counts as broken. With repair, both kinds
            // are queued.
            if (!Files.isRegularFile(t.target())) missing++;
            else if (t.intact()) continue;
            else {
                broken++;
                progress.log(Lang.t("Пошкоджено: ") + t.target());
            }
            if (repair) d.add(t);
        }
        // The count is taken before running: with 2 missing and 1 broken, repaired is 3. A failed
        // repair throws from run(), so no result is returned in that case.
        int repaired = d.size();
        if (repair) {
            d.run();
            finish(plan, settings);
        }
        return new Downloader.VerifyResult(checked, missing, broken, repair ? repaired : 0);
    }

    /** Скільки займають дані лаунчера (уся його тека). */
    public static long diskUsage() {
        return Disk.size(Dirs.root());
    }

    private static Plan plan(VersionEntry entry, VersionIndex index, Settings settings, Progress progress) throws IOException {
        Plan plan = new Plan();
        progress.status(Lang.t("Отримуємо опис версії ") + entry.id());
        List<String> chain = new ArrayList<>();
        Json merged = resolve(entry.id(), entry, index, progress, chain);
        plan.version = new VersionJson(merged);
        String id = entry.id();

        // Jar клієнта: у нащадка — копія батьківського під власним ім'ям (на нього посилаються
        // аргументи Forge, напр. -DignoreList=…,${version_name}.jar).
        String jarId = merged.get("jar").string(chain.get(chain.size() - 1));
        // chain runs from this version to its root ancestor, so without a jar field the last id
        // names the jar; for a loader version built over a release, the release's jar is used.
        plan.jarSource = Dirs.version(jarId).resolve(jarId + ".jar");
        plan.jar = Dirs.version(id).resolve(id + ".jar");
        Json client = merged.get("downloads").get("client");
        if (client.has("url"))
            plan.files.add(new Downloader.Task(client.get("url").string(""), plan.jarSource,
                    client.get("sha1").string(""), client.get("size").asLong(0)));

        plan.nativesDir = Dirs.version(id).resolve("natives");
        libraries(merged, plan);
        assets(merged, plan, settings, progress);

        Json log = merged.get("logging").get("client");
        Json file = log.get("file");
        // The logging config goes to assets/log_configs, and ${path} in the argument becomes its
        // absolute path, so the argument is set only together with its download.
        if (file.has("url") && log.has("argument")) {
            Path config = Dirs.assets().resolve("log_configs").resolve(file.get("id").string("client.xml"));
            plan.files.add(new Downloader.Task(file.get("url").string(""), config,
                    file.get("sha1").string(""), file.get("size").asLong(0)));
            plan.loggingArgument = log.get("argument").string("").replace("${path}", config.toAbsolutePath().toString());
        }
        // The game jar goes last, after every library.
        plan.classpath.add(plan.jar);
        return plan;
    }

    /** Опис версії з батьками; {@code chain} отримує id від нащадка до кореня. */
    private static Json resolve(String id, VersionEntry entry, VersionIndex index, Progress progress,
                                List<String> chain) throws IOException {
        // chain doubles as the visited set: meeting an id twice means inheritsFrom loops, which
        // fails with an error instead of recursing forever.
        if (chain.contains(id)) throw new IOException(Lang.t("Версії успадковують одна одну по колу: ") + chain);
        chain.add(id);
        Path file = Dirs.version(id).resolve(id + ".json");
        // Заглушка без адреси ("custom") — беремо справжній запис зі списку.
        VersionEntry known = entry != null && entry.url() != null ? entry : index.find(id);
        String url = known == null ? null : known.url();
        String sha1 = known == null ? "" : known.sha1();
        // A file already on disk is fetched again only when the list knows its sha1 and the hash
        // differs; a version known only locally, with no url, is kept as it is.
        boolean stale = Files.isRegularFile(file) && url != null && sha1 != null && !sha1.isBlank()
                && !Hash.sha1(file).equalsIgnoreCase(sha1);
        if (!Files.isRegularFile(file) || stale) {
            if (url == null)
                throw new IOException(Lang.t("Версії ") + id + Lang.t(" немає ні на диску, ні у списку версій"));
            progress.checkCancelled();
            Http.download(url, file, sha1, null);
        }
        Json own = Json.parse(Dirs.readString(file));
        String parent = own.get("inheritsFrom").string("");
        if (parent.isBlank()) return own;
        // Parents are resolved without an entry, so their url comes from the index; the parent is
        // passed to merge first and the child's own description second.
        return VersionJson.merge(resolve(parent, null, index, progress, chain), own);
    }

    private static void libraries(Json merged, Plan plan) {
        for (Json lib : merged.get("libraries")) {
            if (!VersionJson.allowed(lib.get("rules"), Set.of())) continue;
            String name = lib.get("name").string("");
            Json natives = lib.get("natives");
            // A library with a natives map may also have a normal artifact that goes on the
            // classpath. Its natives archive for this OS is fetched but kept off the classpath,
            // then unpacked by finish(). ${arch} becomes 64 or 32, so natives-windows-${arch}
            // turns into natives-windows-64 on a 64-bit system.
            if (natives.isObject()) {
                if (lib.get("downloads").has("artifact")) {
                    Downloader.Task a = artifact(lib, lib.get("downloads").get("artifact"), name, null);
                    if (a != null) {
                        if (!a.url().isBlank()) plan.files.add(a);
                        plan.classpath.add(a.target());
                    }
                }
                String cls = natives.get(VersionJson.osName()).string(null);
                if (cls == null) continue;
                cls = cls.replace("${arch}", VersionJson.is64() ? "64" : "32");
                Downloader.Task t = artifact(lib, lib.get("downloads").get("classifiers").get(cls), name, cls);
                if (t == null) continue;
                plan.files.add(t);
                plan.natives.add(new Natives(t.target(), lib.get("extract").get("exclude").strings()));
                continue;
            }
            Downloader.Task t = artifact(lib, lib.get("downloads").get("artifact"), name, null);
            if (t == null) continue;
            // Бібліотеку без адреси (її поклав інсталятор завантажувача) лише беремо в classpath.
            if (!t.url().isBlank()) plan.files.add(t);
            plan.classpath.add(t.target());
        }
    }

    /** Файл бібліотеки: з {@code downloads}, а без нього — за ім'ям Maven з її {@code url}. */
    private static Downloader.Task artifact(Json lib, Json download, String name, String classifier) {
        // Without downloads.path, the Maven layout of the name is used. The url then is the
        // library's own url, or the default library host, with a slash added when the base lacks
        // one.
        String path = download.get("path").string(null);
        if (path == null) path = mavenPath(name, classifier);
        if (path == null) return null;
        String base = lib.get("url").string(LIBRARIES);
        String url = download.has("url") ? download.get("url").string("")
                : base + (base.endsWith("/") ? "" : "/") + path;
        // sha1 and size come from the download entry when it has them, otherwise from the library
        // itself.
        String sha1 = download.has("sha1") ? download.get("sha1").string("") : lib.get("sha1").string("");
        long size = download.has("size") ? download.get("size").asLong(0) : lib.get("size").asLong(0);
        return new Downloader.Task(url, Dirs.libraries().resolve(path), sha1, size);
    }

    /** "group:artifact:version[:classifier]" → шлях у сховищі Maven, або null. */
    static String mavenPath(String name, String classifier) {
        // For example, org.ow2.asm:asm:9.5 gives org/ow2/asm/asm/9.5/asm-9.5.jar, and with
        // classifier natives-linux it gives asm-9.5-natives-linux.jar. An explicit classifier wins
        // over a fourth name part, later parts are ignored, and fewer than three parts give null.
        String[] p = name.split(":");
        if (p.length < 3) return null;
        String cls = classifier != null ? classifier : p.length > 3 ? p[3] : null;
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2]
                + (cls == null ? "" : "-" + cls) + ".jar";
    }

    private static void assets(Json merged, Plan plan, Settings settings, Progress progress) throws IOException {
        Json ref = merged.get("assetIndex");
        // The id comes from assetIndex.id, then from the assets field, then falls back to legacy.
        // Without an index url nothing is downloaded, and plan.assetIndex stays empty.
        plan.assetId = ref.get("id").string(merged.get("assets").string("legacy"));
        plan.assetsRoot = Dirs.assets();
        if (!ref.has("url")) return;
        Path file = Dirs.assets().resolve("indexes").resolve(plan.assetId + ".json");
        String sha1 = ref.get("sha1").string("");
        // && binds tighter than ||, so the index is fetched when it is missing, or when a known
        // sha1 does not match the file.
        if (!Files.isRegularFile(file) || !sha1.isBlank() && !Hash.sha1(file).equalsIgnoreCase(sha1)) {
            progress.checkCancelled();
            Http.download(ref.get("url").string(""), file, sha1, null);
        }
        plan.assetIndex = Json.parse(Dirs.readString(file));
        Json objects = plan.assetIndex.get("objects");
        for (String name : objects.keys()) {
            String hash = objects.get(name).get("hash").string("");
            // Each object is stored and fetched under the first two characters of its hash; a
            // shorter hash is skipped, since substring would fail on it.
            if (hash.length() < 2) continue;
            plan.files.add(new Downloader.Task(RESOURCES + hash.substring(0, 2) + "/" + hash,
                    object(hash), hash, objects.get(name).get("size").asLong(0)));
        }
        // Старі версії читають ресурси за іменами, а не з objects/.
        if (plan.assetIndex.get("map_to_resources").asBool(false))
            plan.assetsRoot = settings.resolvedGameDir().resolve("resources");
        else if (plan.assetIndex.get("virtual").asBool(false))
            plan.assetsRoot = Dirs.assets().resolve("virtual").resolve(plan.assetId);
    }

    private static Path object(String hash) {
        return Dirs.assets().resolve("objects").resolve(hash.substring(0, 2)).resolve(hash);
    }

    /** Після завантаження: копія jar для нащадка, нативні, ресурси під іменами для старих версій. */
    private static void finish(Plan plan, Settings settings) throws IOException {
        // The size comparison keeps the copy from being made again on every launch once it matches
        // the source.
        if (!plan.jar.equals(plan.jarSource) && Files.isRegularFile(plan.jarSource)
                && (!Files.isRegularFile(plan.jar) || Files.size(plan.jar) != Files.size(plan.jarSource)))
            Files.copy(plan.jarSource, plan.jar, StandardCopyOption.REPLACE_EXISTING);
        Files.createDirectories(plan.nativesDir);
        for (Natives n : plan.natives) extract(n, plan.nativesDir);
        // Assets are copied under their names only for index layouts that moved assetsRoot away
        // from assets/. normalize plus startsWith drops names that climb out with .., and files
        // already present with the same size are left alone.
        if (!plan.assetsRoot.equals(Dirs.assets())) {
            Json objects = plan.assetIndex.get("objects");
            for (String name : objects.keys()) {
                Path to = plan.assetsRoot.resolve(name).normalize();
                // An entry without a hash falls back to 00, which is skipped unless an object file
                // exists at that path.
                Path from = object(objects.get(name).get("hash").string("00"));
                if (!to.startsWith(plan.assetsRoot) || !Files.isRegularFile(from)) continue;
                if (Files.isRegularFile(to) && Files.size(to) == Files.size(from)) continue;
                Files.createDirectories(to.getParent());
                Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void extract(Natives n, Path dir) throws IOException {
        try (ZipFile zip = new ZipFile(n.jar().toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                // Directory entries and names starting with any exclude prefix are skipped. An
                // entry whose normalized path leaves dir is dropped, and existing files are
                // overwritten.
                if (e.isDirectory() || n.exclude().stream().anyMatch(e.getName()::startsWith)) continue;
                Path to = dir.resolve(e.getName()).normalize();
                if (!to.startsWith(dir)) continue;
                Files.createDirectories(to.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Java для гри: шлях із налаштувань (файл або тека JDK); інакше з «автоматично» — збірка Mojang
     * для {@code javaVersion.component} (без нього — jre-legacy); інакше та, що запускає лаунчер.
     */
    static Path java(VersionJson version, Settings settings, Progress progress) throws IOException {
        // An explicit path wins: a folder is treated as a Java home and passed to
        // JavaRuntimes.javaExe, and anything else is used as the executable without a check.
        // Otherwise autoJava takes the component from the merged javaVersion, defaulting to
        // jre-legacy. With neither, the Java home running the launcher is used.
        String path = settings.javaPath == null ? "" : settings.javaPath.trim();
        if (!path.isEmpty()) {
            Path p = Path.of(path);
            return Files.isDirectory(p) ? JavaRuntimes.javaExe(p) : p;
        }
        if (settings.autoJava) {
            String component = version.raw().get("javaVersion").get("component").string("jre-legacy");
            return JavaRuntimes.ensure(component, settings, progress);
        }
        return JavaRuntimes.javaExe(Path.of(System.getProperty("java.home")));
    }
}
