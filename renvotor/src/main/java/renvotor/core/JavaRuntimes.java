/*
 * Installs a Java runtime for a named component under the runtimes directory and returns the java
 * executable to launch with. ensure first asks installed, which accepts a component only when its
 * marker file and a bin directory are both present. Otherwise it reads the remote runtime index
 * for this platform, fetches the file manifest of the component's first listing and queues files
 * that are not already intact on a Downloader. After the downloads it sets executable bits,
 * creates links and writes the marker last. On macOS the Java home sits inside
 * jre.bundle/Contents/Home, while the marker stays at the component directory.
 */
package renvotor.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;

/** Офіційні збірки Java від Mojang: {@code <root>/runtime/<component>/}. */
public final class JavaRuntimes {

    static final String INDEX =
            "https://launchermeta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";
    /** Позначка завершеного встановлення: sha1 маніфесту, з якого його зроблено. */
    private static final String DONE = ".renvotor-runtime";

    private JavaRuntimes() {}

    /** Тека Java (з {@code bin/java}) уже завантаженого компонента або null. */
    public static Path installed(String component) {
        Path dir = Dirs.runtimes().resolve(component);
        Path home = OS.MAC ? dir.resolve("jre.bundle/Contents/Home") : dir;
        // Both checks must pass: a bin directory without the marker counts as not installed.
        return Files.isRegularFile(dir.resolve(DONE)) && Files.isDirectory(home.resolve("bin")) ? home : null;
    }

    /** Файл java у теці Java; на Windows — javaw.exe, без вікна консолі. */
    static Path javaExe(Path home) {
        return home.resolve("bin").resolve(OS.WINDOWS ? "javaw.exe" : "java");
    }

    /** Ключ платформи в індексі Mojang. */
    static String platform() {
        // Any arch string containing "64" counts as 64-bit, so "amd64" on Windows without ARM
        // gives "windows-x64".
        boolean arm = OS.ARM, x64 = OS.ARCH.contains("64");
        if (OS.WINDOWS) return arm ? "windows-arm64" : x64 ? "windows-x64" : "windows-x86";
        if (OS.MAC) return arm ? "mac-os-arm64" : "mac-os";
        return x64 ? "linux" : "linux-i386";
    }

    /** Java для компонента: уже встановлена або завантажена зараз. */
    public static Path ensure(String component, Settings settings, Progress progress) throws IOException {
        Path home = installed(component);
        if (home != null) return javaExe(home);
        progress.status(Lang.t("Шукаємо Java ") + component);
        Json list = Http.getJson(INDEX).get(platform()).get(component);
        // Only the first listing of the component is used, and only its manifest reference.
        Json manifestRef = list.get(0).get("manifest");
        String url = manifestRef.get("url").string(null);
        // A missing url is reported as this component not being available for this system.
        if (url == null) throw new IOException(Lang.t("Mojang не має Java ") + component + Lang.t(" для цієї системи"));
        String sha1 = manifestRef.get("sha1").string("");
        Json files = Json.parse(Http.get(url)).get("files");

        Path dir = Dirs.runtimes().resolve(component);
        // The marker is removed before anything is written, so a failed or cancelled download
        // leaves the component counted as not installed and the next call starts again.
        Files.deleteIfExists(dir.resolve(DONE));
        Downloader d = new Downloader(settings, progress);
        Map<Path, String> links = new LinkedHashMap<>();
        for (String name : files.keys()) {
            Json f = files.get(name);
            Path to = dir.resolve(name).normalize();
            // normalize plus startsWith skips entries such as "../x" that would land outside the
            // component directory.
            if (!to.startsWith(dir)) continue;
            switch (f.get("type").string("")) {
                case "directory" -> Files.createDirectories(to);
                // Links are only collected here and made after the downloads, because their
                // targets may not exist yet.
                case "link" -> links.put(to, f.get("target").string(""));
                case "file" -> {
                    Json raw = f.get("downloads").get("raw");
                    Downloader.Task t = new Downloader.Task(raw.get("url").string(""), to,
                            raw.get("sha1").string(""), raw.get("size").asLong(0));
                    // Files that Task.intact() accepts are not queued, so a repeat install fetches
                    // only the rest.
                    if (!t.intact()) d.add(t);
                }
                default -> { }
            }
        }
        progress.status(Lang.t("Завантажуємо Java ") + component);
        d.run();
        for (String name : files.keys()) {
            // setExecutable(true, false) gives execute permission to all users, not only the
            // owner.
            if (files.get(name).get("executable").asBool(false)) dir.resolve(name).toFile().setExecutable(true, false);
        }
        for (var link : links.entrySet()) {
            // An existing path is left alone, so a rerun does not fail on createSymbolicLink.
            if (Files.exists(link.getKey())) continue;
            Files.createDirectories(link.getKey().getParent());
            // The target is resolved against the link's directory only for the copy fallback; the
            // symlink itself stores the raw relative value.
            Path target = link.getKey().getParent().resolve(link.getValue()).normalize();
            // Без прав на посилання (Windows) кладемо копію.
            try {
                Files.createSymbolicLink(link.getKey(), Path.of(link.getValue()));
            } catch (IOException | UnsupportedOperationException e) {
                if (Files.isRegularFile(target)) Files.copy(target, link.getKey());
            }
        }
        // The marker holds the sha1 of the manifest reference and is written only after every step
        // above succeeded.
        Files.writeString(dir.resolve(DONE), sha1);
        home = installed(component);
        // The check is repeated so a manifest that produced no bin directory fails here instead of
        // returning a missing executable.
        if (home == null) throw new IOException(Lang.t("Java ") + component + Lang.t(" не встановилася"));
        progress.log(Lang.t("Встановлено Java ") + component + ": " + home);
        return javaExe(home);
    }
}
