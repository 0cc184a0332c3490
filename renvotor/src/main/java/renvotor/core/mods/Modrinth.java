package renvotor.core.mods;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import renvotor.core.loaders.LoaderKind;
import renvotor.util.Http;
import renvotor.util.Json;

/** All traffic to api.modrinth.com (keyless). */
public final class Modrinth {
    private static final String API = "https://api.modrinth.com/v2";
    /**
     * Hash lookups are split into requests of at most this many hashes, so 250 hashes become three
     * POSTs of 100, 100 and 50.
     */
    private static final int BATCH = 100; // hashes per version_files request

    private Modrinth() {
    }

    // --- project types Modrinth accepts ---
    public static final String MOD = "mod";
    public static final String RESOURCEPACK = "resourcepack";
    public static final String SHADER = "shader";
    public static final String MODPACK = "modpack";

    // --- model ---

    public record Hit(String projectId, String slug, String title, String description, String author, long downloads,
            String iconUrl, String projectType) {
    }

    public record File(String url, String name, String sha1, String sha512, long size) {
    }

    public record Dependency(String projectId, String versionId, String type) {
        public boolean required() {
            return "required".equals(type);
        }
    }

    /** A single downloadable version row, as the project endpoint returns it. */
    public record Version(String id, String projectId, String name, String number, String channel, File file,
            List<String> gameVersions, List<String> loaders, List<Dependency> dependencies) {
        /** True when this version runs on the given Minecraft version + loader set. */
        public boolean fits(String mc, List<String> loaders) {
            // A null or blank mc accepts any game version, and a null or empty loader list accepts
            // any loader. Otherwise one shared loader tag is enough.
            boolean mcOk = mc == null || mc.isBlank() || gameVersions.contains(mc);
            boolean loaderOk = loaders == null || loaders.isEmpty();
            for (String l : (loaders == null ? List.<String>of() : loaders)) {
                if (this.loaders.contains(l)) {
                    loaderOk = true;
                }
            }
            return mcOk && loaderOk;
        }
    }

    // --- search ---

    /**
     * Searches Modrinth projects of one type, faceted to a Minecraft version (and, for
     * mods, a loader). Only mods get a loader facet, matched through the categories facet.
     */
    public static List<Hit> search(String query, String projectType, String gameVersion, List<String> loaders, int limit)
            throws IOException {
        // Outer facet groups are ANDed and entries inside one group are ORed. For a mod on 1.20.1
        // with Quilt this gives
        // [["project_type:mod"],["versions:1.20.1"],["categories:quilt","categories:fabric"]].
        StringBuilder facets = new StringBuilder("[[\"project_type:").append(projectType).append("\"]");
        if (gameVersion != null && !gameVersion.isBlank()) {
            facets.append(",[\"versions:").append(gameVersion).append("\"]");
        }
        if (MOD.equals(projectType) && loaders != null && !loaders.isEmpty()) {
            // a mod must match at least one of the instance's loaders (OR)
            facets.append(",[");
            for (int i = 0; i < loaders.size(); i++) {
                if (i > 0) {
                    facets.append(',');
                }
                facets.append('"').append("categories:").append(loaders.get(i)).append('"');
            }
            facets.append(']');
        }
        facets.append(']');

        // A null query is treated as empty, which switches the sort to downloads.
        String q = query == null ? "" : query.trim();
        // Empty query: order by downloads instead of relevance
        String index = q.isEmpty() ? "downloads" : "relevance";
        // The facet JSON is built raw and only URL-encoded as a whole here.
        String url = API + "/search?limit=" + limit + "&index=" + index
                + "&query=" + enc(q) + "&facets=" + enc(facets.toString());
        List<Hit> hits = new ArrayList<>();
        for (Json h : Http.getJson(url).get("hits")) {
            hits.add(new Hit(h.get("project_id").string(""), h.get("slug").string(""), h.get("title").string(""),
                    h.get("description").string(""), h.get("author").string(""), h.get("downloads").asLong(0),
                    h.get("icon_url").string(""), h.get("project_type").string(projectType)));
        }
        return hits;
    }

    /** Public Modrinth page for a project. */
    public static String pageUrl(String projectType, String slug) {
        return "https://modrinth.com/" + projectType + "/" + slug;
    }

    // --- versions ---

    /** All versions of a project that fit the given Minecraft version + loaders. */
    public static List<Version> versions(String projectId, String mc, List<String> loaders) throws IOException {
        StringBuilder url = new StringBuilder(API + "/project/" + enc(projectId) + "/version");
        char sep = '?';
        if (mc != null && !mc.isBlank()) {
            // Both filters are JSON arrays passed as query values, so each array is encoded after
            // it is built.
            url.append(sep).append("game_versions=").append(enc(array(List.of(mc))));
            sep = '&';
        }
        if (loaders != null && !loaders.isEmpty()) {
            url.append(sep).append("loaders=").append(enc(array(loaders)));
        }
        List<Version> out = new ArrayList<>();
        // Rows without a usable file are dropped, so the list can be shorter than the response.
        for (Json v : Http.getJson(url.toString())) {
            Version parsed = version(v);
            if (parsed != null) {
                out.add(parsed);
            }
        }
        return out;
    }

    /**
     * Picks the version to install: newest release, else newest of any channel.
     * Null when the project has nothing that fits the instance's game version/loader.
     */
    public static Version best(String projectId, String mc, List<String> loaders) throws IOException {
        List<Version> all = versions(projectId, mc, loaders);
        // The first release in response order wins. Only when there is none does this fall back to
        // the first row of any channel.
        for (Version v : all) {
            if ("release".equals(v.channel())) {
                return v;
            }
        }
        return all.isEmpty() ? null : all.get(0);
    }

    public static Version byId(String versionId) throws IOException {
        return version(Http.getJson(API + "/version/" + enc(versionId)));
    }

    /** Title for one project id, or the id itself when the lookup fails. */
    public static String projectTitle(String projectId) {
        try {
            // Any failure, including a malformed response, yields the id, so this method never
            // throws.
            return Http.getJson(API + "/project/" + enc(projectId)).get("title").string(projectId);
        } catch (IOException | RuntimeException ignored) {
            return projectId;
        }
    }

    // --- identification by hash ---

    /** sha1 -> version for every file Modrinth recognises; unknown hashes are simply absent. */
    public static Map<String, Version> known(List<String> sha1) throws IOException {
        return lookup(API + "/version_files", sha1, null, null);
    }

    /** Same lookup, but returns the newest compatible version for the given game version + loaders. */
    public static Map<String, Version> updates(List<String> sha1, String mc, List<String> loaders) throws IOException {
        return lookup(API + "/version_files/update", sha1, mc, loaders);
    }

    private static Map<String, Version> lookup(String url, List<String> sha1, String mc, List<String> loaders)
            throws IOException {
        Map<String, Version> out = new LinkedHashMap<>();
        List<String> hashes = new ArrayList<>();
        // Null and blank hashes are dropped and the rest are lowercased. The returned keys are
        // therefore lowercase whatever case the caller used.
        for (String h : sha1) {
            if (h != null && !h.isBlank()) {
                hashes.add(h.toLowerCase(Locale.ROOT));
            }
        }
        for (int i = 0; i < hashes.size(); i += BATCH) {
            List<String> chunk = hashes.subList(i, Math.min(hashes.size(), i + BATCH));
            StringBuilder body = new StringBuilder("{\"hashes\":").append(array(chunk))
                    .append(",\"algorithm\":\"sha1\"");
            // A null mc marks a plain identification request with no filters. A blank mc still
            // sends filters, but with an empty game version list, and null loaders become an empty
            // list.
            if (mc != null) {
                body.append(",\"loaders\":").append(array(loaders == null ? List.of() : loaders))
                        .append(",\"game_versions\":").append(array(mc.isBlank() ? List.of() : List.of(mc)));
            }
            body.append('}');
            // Each batch is a separate request. If a later one fails, the method throws and the
            // results of earlier batches are lost.
            Json found = Json.parse(Http.postJson(url, body.toString()));
            for (String hash : found.keys()) {
                Version v = version(found.get(hash));
                if (v != null) {
                    // Insertion order follows the responses. A hash repeated in the input is sent
                    // again, and its later entry replaces the earlier one.
                    out.put(hash.toLowerCase(Locale.ROOT), v);
                }
            }
        }
        return out;
    }

    /** Public entry to the row parser. */
    public static Version parseVersion(Json v) {
        return version(v);
    }

    private static Version version(Json v) {
        // Null means the row is unusable: it is not an object or has no downloadable file. byId
        // and parseVersion pass that null on.
        if (v == null || !v.isObject()) {
            return null;
        }
        File file = file(v.get("files"));
        if (file == null) {
            return null;
        }
        List<Dependency> deps = new ArrayList<>();
        for (Json d : v.get("dependencies")) {
            String projectId = d.get("project_id").string("");
            String versionId = d.get("version_id").string("");
            // A dependency naming neither a project nor a version carries nothing to resolve and
            // is skipped.
            if (projectId.isBlank() && versionId.isBlank()) {
                continue;
            }
            deps.add(new Dependency(projectId, versionId, d.get("dependency_type").string("")));
        }
        // A missing version_type counts as release, so best can pick such a row.
        return new Version(v.get("id").string(""), v.get("project_id").string(""), v.get("name").string(""),
                v.get("version_number").string(""), v.get("version_type").string("release"), file,
                v.get("game_versions").strings(), v.get("loaders").strings(), deps);
    }

    /** The primary file when flagged, else the first one listed. */
    private static File file(Json files) {
        Json chosen = null;
        for (Json f : files) {
            // The first file is kept as a fallback. A primary flag overrides it and ends the scan.
            if (chosen == null) {
                chosen = f;
            }
            if (f.get("primary").asBool(false)) {
                chosen = f;
                break;
            }
        }
        if (chosen == null) {
            return null;
        }
        String url = chosen.get("url").string("");
        String name = chosen.get("filename").string("");
        // URL and filename are required. The hashes may be empty strings and the size may be 0.
        if (url.isBlank() || name.isBlank()) {
            return null;
        }
        return new File(url, name, chosen.get("hashes").get("sha1").string(""),
                chosen.get("hashes").get("sha512").string(""), chosen.get("size").asLong(0));
    }

    // --- tag mapping: launcher kinds -> Modrinth categories ---

    /**
     * The Modrinth categories that identify a loader for the given instance. Quilt also runs
     * Fabric mods, so it matches both tags. Vanilla has no loader tag (empty list).
     */
    public static List<String> loaders(LoaderKind kind) {
        // The switch has no default, so a new LoaderKind constant needs a case here before this
        // compiles.
        return switch (kind) {
            case FABRIC -> List.of("fabric");
            case QUILT -> List.of("quilt", "fabric");
            case FORGE -> List.of("forge");
            case NEOFORGE -> List.of("neoforge");
            case PAPER -> List.of("paper");
            case PURPUR -> List.of("purpur", "paper"); // Purpur is a Paper fork
            case VANILLA -> List.of();
        };
    }

    private static String array(List<String> values) {
        StringBuilder b = new StringBuilder("[");
        // Renders a JSON string array, e.g. [fabric, quilt] becomes ["fabric","quilt"].
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                b.append(',');
            }
            b.append('"').append(values.get(i).replace("\"", "\\\"")).append('"');
        }
        return b.append(']').toString();
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
