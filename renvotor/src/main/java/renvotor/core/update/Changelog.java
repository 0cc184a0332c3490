package renvotor.core.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import renvotor.util.Http;
import renvotor.util.Json;

/**
 * Історія версій: вбудована в лаунчер ({@code /renvotor/changelog.json}) і зі стрічки оновлень.
 * Обидві — {@code {"releases":[{"version","date","title","notes":[…],"url","size","sha256"}]}}
 * або просто масив таких записів.
 */
public final class Changelog {

    private Changelog() {}

    /** Вбудована історія; порожня, коли файлу немає чи він битий. */
    public static List<Release> bundled() {
        try (InputStream in = Changelog.class.getResourceAsStream("/renvotor/changelog.json")) {
            if (in == null) return List.of();
            return parse(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }

    /** Випуски зі стрічки оновлень. */
    public static List<Release> remote(String url) throws IOException {
        return parse(Http.getJson(url));
    }

    static List<Release> parse(Json root) {
        Json items = root.isArray() ? root : root.get("releases");
        List<Release> out = new ArrayList<>();
        for (Json j : items) {
            Release r = new Release(j.get("version").string(""), j.get("date").string(null),
                    j.get("title").string(""), j.get("notes").strings(), j.get("url").string(""),
                    j.get("size").asLong(0), j.get("sha256").string(""));
            if (!r.version().isBlank()) out.add(r);
        }
        return sorted(out);
    }

    /**
     * Об'єднання за версією: зі стрічки беруться файл, розмір, сума й нотатки,
     * дата й заголовок — коли вона їх має. Новіші спершу.
     */
    public static List<Release> merged(List<Release> bundled, List<Release> remote) {
        Map<String, Release> all = new LinkedHashMap<>();
        for (Release r : bundled) all.put(r.version(), r);
        for (Release r : remote) {
            Release old = all.get(r.version());
            all.put(r.version(), old == null ? r : new Release(r.version(),
                    r.date() != null ? r.date() : old.date(),
                    r.title().isBlank() ? old.title() : r.title(),
                    r.notes().isEmpty() ? old.notes() : r.notes(), r.url(), r.size(), r.sha256()));
        }
        return sorted(new ArrayList<>(all.values()));
    }

    /** Найновіший випуск, новіший за {@code current}, який можна завантажити; інакше null. */
    public static Release newest(List<Release> all, String current) {
        Release best = null;
        for (Release r : all) {
            if (r.downloadable() && Release.newer(r.version(), current)
                    && (best == null || Release.newer(r.version(), best.version()))) best = r;
        }
        return best;
    }

    private static List<Release> sorted(List<Release> list) {
        list.sort((a, b) -> Release.compare(b.version(), a.version()));
        return list;
    }
}
