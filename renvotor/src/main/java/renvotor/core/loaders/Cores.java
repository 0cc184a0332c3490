/*
 * Fetches the server core builds published for one game version and turns each into a
 * LoaderVersion, newest first. Paper builds come in the service's own order and have their
 * recommended flag set afterwards by Loaders.markFirst. For Purpur, the order is reversed and the
 * build equal to "latest" is marked recommended. An HTTP error from either service yields an empty
 * list.
 */
package renvotor.core.loaders;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import renvotor.util.Http;
import renvotor.util.Json;

/** Збірки серверних ядер Paper і Purpur для версії гри, найновіші першими. */
public final class Cores {

    private static final String PAPER = "https://fill.papermc.io/v3/projects/paper/versions/";
    private static final String PURPUR = "https://api.purpurmc.org/v2/purpur/";

    private Cores() {}

    /** Порожньо, коли для версії збірок немає (сервіс відповів помилкою). */
    public static List<LoaderVersion> list(LoaderKind kind, String gameVersion) throws IOException {
        // The version is URL-encoded because it is spliced into the request path.
        String mc = URLEncoder.encode(gameVersion, StandardCharsets.UTF_8);
        List<LoaderVersion> out = new ArrayList<>();
        try {
            if (kind == LoaderKind.PAPER) {
                // Збірки вже йдуть від найновішої; рекомендована — перша стабільна.
                for (Json b : Http.getJson(PAPER + mc + "/builds")) {
                    String id = b.get("id").string(null);
                    // Builds without an id are skipped. A build is stable only when its channel is
                    // exactly "STABLE", and recommended starts false for every entry.
                    if (id != null) out.add(new LoaderVersion(id, "#" + id, "STABLE".equals(b.get("channel").string("")), false));
                }
                return Loaders.markFirst(out);
            }
            if (kind == LoaderKind.PURPUR) {
                Json builds = Http.getJson(PURPUR + mc).get("builds");
                String latest = builds.get("latest").string("");
                List<String> all = builds.get("all").strings();
                // Walks the list backwards, so builds [1, 2, 3] become #3, #2, #1. Every Purpur
                // build counts as stable.
                for (int i = all.size() - 1; i >= 0; i--)
                    out.add(new LoaderVersion(all.get(i), "#" + all.get(i), true, all.get(i).equals(latest)));
            }
        } catch (Http.HttpError e) {
            // Only HttpError is turned into an empty list; any other IOException still reaches the
            // caller.
            return List.of();
        }
        // Kinds other than PAPER and PURPUR add nothing and return this empty list.
        return out;
    }
}
