package renvotor.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import renvotor.util.Http;
import renvotor.util.Json;

/**
 * Список версій гри: маніфест Mojang (з копією на диску для роботи без мережі) плюс версії, що
 * лежать у {@code versions/}. Читається з будь-якого потоку: списки лише замінюються цілком.
 */
public final class VersionIndex {

    public static final String MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";

    private volatile Json manifest = Json.object();
    private volatile List<VersionEntry> all = List.of();

    /** Одразу бере збережену копію маніфесту й локальні версії; мережу не чіпає. */
    public VersionIndex() {
        try {
            Path cached = cacheFile();
            if (Files.isRegularFile(cached)) manifest = Json.parse(Dirs.readString(cached));
        } catch (IOException | RuntimeException ignored) {
            // зіпсована копія — дочекаємося свіжої
        }
        rescanLocal();
    }

    private static Path cacheFile() {
        return Dirs.versions().resolve("version_manifest_v2.json");
    }

    /** Завантажує свіжий маніфест (блокує) і зберігає його копію. */
    public void refresh() throws IOException {
        String text = Http.get(MANIFEST);
        Json fresh = Json.parse(text);
        manifest = fresh;
        Dirs.writeString(cacheFile(), text);
        rescanLocal();
    }

    public String latestRelease() {
        return manifest.get("latest").get("release").string("");
    }

    public String latestSnapshot() {
        return manifest.get("latest").get("snapshot").string("");
    }

    /** Переглядає {@code versions/}: що вже встановлено і які власні версії там з'явилися. */
    public void rescanLocal() {
        Set<String> known = new HashSet<>();
        List<VersionEntry> out = new ArrayList<>();
        for (Json v : manifest.get("versions")) {
            String id = v.get("id").string("");
            if (id.isBlank() || !known.add(id)) continue;
            out.add(new VersionEntry(id, v.get("type").string("release"), v.get("url").string(null),
                    v.get("releaseTime").string(""), v.get("sha1").string(""), installed(id)));
        }
        List<Path> dirs = List.of();
        try (Stream<Path> s = Files.list(Dirs.versions())) {
            dirs = s.filter(Files::isDirectory).toList();
        } catch (IOException ignored) {
            // теки ще немає
        }
        for (Path dir : dirs) {
            String id = dir.getFileName().toString();
            Path json = dir.resolve(id + ".json");
            if (known.contains(id) || !Files.isRegularFile(json)) continue;
            String type = "custom", time = "";
            try {
                Json j = Json.parse(Dirs.readString(json));
                type = j.get("type").string("custom");
                time = j.get("releaseTime").string("");
            } catch (IOException | RuntimeException ignored) {
                // нечитаний опис — власна версія без дати
            }
            out.add(new VersionEntry(id, type, null, time, "", true));
        }
        // Найновіші вгорі; дати ISO-8601 порівнюються як текст.
        out.sort(Comparator.comparing(VersionEntry::releaseTime).reversed());
        all = List.copyOf(out);
    }

    /** Встановлена: є і опис, і jar. */
    private static boolean installed(String id) {
        Path dir = Dirs.version(id);
        return Files.isRegularFile(dir.resolve(id + ".json")) && Files.isRegularFile(dir.resolve(id + ".jar"));
    }

    public VersionEntry find(String id) {
        if (id == null) return null;
        for (VersionEntry e : all) if (e.id().equals(id)) return e;
        return null;
    }

    /** Усі версії, найновіші першими. */
    public List<VersionEntry> all() {
        return all;
    }
}
