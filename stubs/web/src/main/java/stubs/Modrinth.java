/*
 * Reads a catalogue from a classpath resource once, then serves it on three hosts picked by the
 * Host header: CDN files and icons, project pages, and /v2 API answers. Each version's archive is
 * built in memory, so the sizes, SHA-1 and SHA-512 hashes it reports match the bytes the CDN route
 * sends. Unlike Modrinth, it answers only the few v2 routes tested in handle and returns 404 for
 * every other route.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for Modrinth's API, CDN and project pages (api.modrinth.com/v2, cdn.modrinth.com, modrinth.com);
 * not the product's code.
 * It serves the small catalogue in {@code stubs/modrinth/catalogue.txt}: on the first request it
 * builds every version's file from that data (mod jars with fabric.mod.json, mods.toml or
 * neoforge.mods.toml, resource and shader packs, .mrpack modpacks) and each project's icon, and
 * answers search, projects, versions, hash lookups and update checks with the real sizes and
 * hashes of what it built.
 */
public final class Modrinth implements HttpHandler {

    private static final String CDN = "https://cdn.modrinth.com/data/";
    /** Fixed entry time, so the same data always gives the same bytes and hashes. */
    private static final long ZIP_TIME = 1_700_000_000_000L;

    private final Map<String, Project> projects = new LinkedHashMap<>();
    private final Map<String, Version> versions = new LinkedHashMap<>();
    private final Map<String, Version> bySha1 = new LinkedHashMap<>();

    private static final class Project {
        String id, slug, type, author, client, server, title, description;
        long downloads;
        byte[] icon;
        final List<Version> versions = new ArrayList<>();   // newest first
    }

    private static final class Version {
        Project project;
        String id, number, jarVersion, channel, fileName, sha1, sha512, published;
        List<String> loaders, games;
        final List<String[]> deps = new ArrayList<>();       // {type, slug, range}
        final List<String> pack = new ArrayList<>();
        final Map<String, String> packDeps = new LinkedHashMap<>();
        byte[] file;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        load();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
        String path = ex.getRequestURI().getPath();
        if (host.equals("cdn.modrinth.com")) {
            cdn(ex, path);
            return;
        }
        if (host.equals("modrinth.com")) {
            // the project page the launcher opens in the browser: /<type>/<slug>
            String[] p = path.split("/");
            Project pr = p.length == 3 ? project(p[2]) : null;
            if (pr == null) Web.text(ex, 404, "not found");
            else Web.send(ex, 200, "text/html; charset=utf-8", ("<!doctype html><meta charset=utf-8><title>" + pr.title
                    + "</title><h1>" + pr.title + "</h1><p>" + pr.description + "</p>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!path.startsWith("/v2/")) {
            Web.text(ex, 404, "not found");
            return;
        }
        String[] p = path.substring(4).split("/");
        Map<String, String> q = Web.query(ex);
        String post = "POST".equals(ex.getRequestMethod()) ? Web.bodyText(ex) : "";
        if (p[0].equals("search")) Web.json(ex, 200, search(q));
        else if (p[0].equals("projects")) {
            StringBuilder out = new StringBuilder();
            for (String id : strings(q.getOrDefault("ids", "[]"))) {
                Project pr = project(id);
                if (pr != null) out.append(out.length() == 0 ? "" : ",").append(projectJson(pr));
            }
            Web.json(ex, 200, "[" + out + "]");
        } else if (p[0].equals("project") && p.length >= 2) {
            Project pr = project(p[1]);
            if (pr == null) Web.json(ex, 404, "{\"error\":\"not_found\",\"description\":\"no project\"}");
            else if (p.length == 2) Web.json(ex, 200, projectJson(pr));
            else Web.json(ex, 200, list(filter(pr, strings(q.getOrDefault("loaders", "[]")),
                    strings(q.getOrDefault("game_versions", "[]")))));
        } else if (p[0].equals("version") && p.length == 2 && versions.containsKey(p[1])) {
            Web.json(ex, 200, versionJson(versions.get(p[1])));
        } else if (p[0].equals("version_files") && !post.isEmpty()) {
            boolean update = p.length == 2 && p[1].equals("update");
            StringBuilder out = new StringBuilder();
            // This stub ignores the body's "algorithm" field and always looks hashes up as
            // lowercase SHA-1. Modrinth reads that field and also accepts SHA-512 hashes.
            for (String hash : strings(field(post, "hashes"))) {
                Version v = bySha1.get(hash.toLowerCase(Locale.ROOT));
                if (v != null && update) {
                    List<Version> fit = filter(v.project, strings(field(post, "loaders")),
                            strings(field(post, "game_versions")));
                    v = fit.isEmpty() ? null : fit.get(0);
                }
                if (v != null) out.append(out.length() == 0 ? "" : ",").append(q(hash)).append(':')
                        .append(versionJson(v));
            }
            Web.json(ex, 200, "{" + out + "}");
        } else {
            Web.json(ex, 404, "{\"error\":\"not_found\",\"description\":\"the requested route does not exist\"}");
        }
    }

    private void cdn(HttpExchange ex, String path) throws IOException {
        // /data/<project>/icon.png and /data/<project>/versions/<version>/<file>
        String[] p = path.split("/");
        Project pr = p.length > 3 ? project(p[2]) : null;
        if (pr != null && p.length == 4 && p[3].equals("icon.png")) {
            Web.send(ex, 200, "image/png", pr.icon);
            return;
        }
        Version v = p.length == 6 ? versions.get(p[4]) : null;
        if (v != null && v.project == pr && v.fileName.equals(p[5])) {
            Web.send(ex, 200, "application/java-archive", v.file);
            return;
        }
        Web.text(ex, 404, "not found");
    }

    private Project project(String idOrSlug) {
        for (Project pr : projects.values())
            if (pr.id.equals(idOrSlug) || pr.slug.equalsIgnoreCase(idOrSlug)) return pr;
        return null;
    }

    /** Versions of a project (newest first) sharing a loader and a game version with the filters. */
    private static List<Version> filter(Project pr, List<String> loaders, List<String> games) {
        List<Version> out = new ArrayList<>();
        for (Version v : pr.versions) {
            if ((loaders.isEmpty() || loaders.stream().anyMatch(v.loaders::contains))
                    && (games.isEmpty() || games.stream().anyMatch(v.games::contains))) out.add(v);
        }
        return out;
    }

    /** Facets are ANDed groups of ORed "key:value"; every query word must appear in the project. */
    private String search(Map<String, String> q) {
        List<List<String>> facets = new ArrayList<>();
        Matcher group = Pattern.compile("\\[([^\\[\\]]*)]").matcher(q.getOrDefault("facets", "[]"));
        while (group.find()) facets.add(strings("[" + group.group(1) + "]"));
        String query = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        List<Project> hits = new ArrayList<>();
        for (Project pr : projects.values()) {
            String text = (pr.title + " " + pr.slug + " " + pr.description).toLowerCase(Locale.ROOT);
            // Unlike Modrinth's full-text search, a project is a hit here only when every query
            // word is a plain substring of its title, slug or description.
            boolean ok = query.isEmpty() || List.of(query.split("\\s+")).stream().allMatch(text::contains);
            for (List<String> any : facets) ok &= any.stream().anyMatch(f -> facet(pr, f));
            if (ok) hits.add(pr);
        }
        Comparator<Project> byDownloads = Comparator.comparingLong(pr -> -pr.downloads);
        // Only "relevance" with a non-empty query ranks hits by where the query sits in the title:
        // titles that start with it come first, then titles that contain it, then all others, with
        // downloads breaking ties. Any other index, such as Modrinth's "newest", "updated" or
        // "follows", falls back to most downloads first.
        if ("relevance".equals(q.get("index")) && !query.isEmpty())
            hits.sort(Comparator.comparingInt((Project pr) -> pr.title.toLowerCase(Locale.ROOT).startsWith(query) ? 0
                    : pr.title.toLowerCase(Locale.ROOT).contains(query) ? 1 : 2).thenComparing(byDownloads));
        else hits.sort(byDownloads);
        // Any limit is accepted here, where Modrinth caps it at 100. A non-numeric value throws
        // NumberFormatException instead of getting an error response.
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        StringBuilder out = new StringBuilder();
        for (Project pr : hits.subList(0, Math.min(limit, hits.size()))) {
            out.append(out.length() == 0 ? "" : ",").append("{\"project_id\":").append(q(pr.id))
                    .append(",\"project_type\":").append(q(pr.type)).append(",\"slug\":").append(q(pr.slug))
                    .append(",\"author\":").append(q(pr.author)).append(",\"title\":").append(q(pr.title))
                    .append(",\"description\":").append(q(pr.description))
                    .append(",\"categories\":").append(arr(loaders(pr))).append(",\"versions\":").append(arr(games(pr)))
                    .append(",\"downloads\":").append(pr.downloads).append(",\"icon_url\":").append(q(CDN + pr.id + "/icon.png"))
                    .append(",\"latest_version\":").append(q(pr.versions.get(0).id))
                    .append(",\"client_side\":").append(q(pr.client)).append(",\"server_side\":").append(q(pr.server)).append('}');
        }
        // The offset request parameter is ignored: results always start at the first hit and
        // report offset 0, so the hits cannot be paged as they can on Modrinth.
        return "{\"hits\":[" + out + "],\"offset\":0,\"limit\":" + limit + ",\"total_hits\":" + hits.size() + "}";
    }

    private static boolean facet(Project pr, String f) {
        int c = f.indexOf(':');
        String key = c < 0 ? f : f.substring(0, c), value = c < 0 ? "" : f.substring(c + 1);
        return switch (key) {
            case "project_type" -> pr.type.equals(value);
            case "versions" -> games(pr).contains(value);
            case "categories" -> loaders(pr).contains(value);
            case "client_side" -> pr.client.equals(value);
            case "server_side" -> pr.server.equals(value);
            default -> false;
        };
    }

    private static List<String> loaders(Project pr) {
        return pr.versions.stream().flatMap(v -> v.loaders.stream()).distinct().toList();
    }

    private static List<String> games(Project pr) {
        return pr.versions.stream().flatMap(v -> v.games.stream()).distinct().sorted().toList();
    }

    private String projectJson(Project pr) {
        // Both categories and loaders are filled with the loader list here. Modrinth's project
        // categories hold its genre tags, with loaders given separately.
        return "{\"id\":" + q(pr.id) + ",\"slug\":" + q(pr.slug) + ",\"project_type\":" + q(pr.type)
                + ",\"title\":" + q(pr.title) + ",\"description\":" + q(pr.description)
                + ",\"downloads\":" + pr.downloads + ",\"icon_url\":" + q(CDN + pr.id + "/icon.png")
                + ",\"client_side\":" + q(pr.client) + ",\"server_side\":" + q(pr.server)
                + ",\"categories\":" + arr(loaders(pr)) + ",\"loaders\":" + arr(loaders(pr))
                + ",\"game_versions\":" + arr(games(pr))
                + ",\"versions\":" + arr(pr.versions.stream().map(v -> v.id).toList()) + "}";
    }

    private String list(List<Version> vs) {
        StringBuilder out = new StringBuilder();
        for (Version v : vs) out.append(out.length() == 0 ? "" : ",").append(versionJson(v));
        return "[" + out + "]";
    }

    private String versionJson(Version v) {
        StringBuilder deps = new StringBuilder();
        for (String[] d : v.deps) {
            Project target = projects.get(d[1]);
            // Each dependency names only a project, and version_id and file_name are always null.
            // Modrinth can pin a dependency to a specific version or file.
            deps.append(deps.length() == 0 ? "" : ",").append("{\"version_id\":null,\"project_id\":")
                    .append(q(target.id)).append(",\"file_name\":null,\"dependency_type\":").append(q(d[0])).append('}');
        }
        return "{\"id\":" + q(v.id) + ",\"project_id\":" + q(v.project.id)
                + ",\"name\":" + q(v.project.title + " " + v.number) + ",\"version_number\":" + q(v.number)
                + ",\"version_type\":" + q(v.channel) + ",\"status\":\"listed\",\"date_published\":" + q(v.published)
                + ",\"game_versions\":" + arr(v.games) + ",\"loaders\":" + arr(v.loaders)
                + ",\"dependencies\":[" + deps + "],\"files\":[{\"hashes\":{\"sha1\":" + q(v.sha1)
                + ",\"sha512\":" + q(v.sha512) + "},\"url\":" + q(url(v)) + ",\"filename\":" + q(v.fileName)
                + ",\"primary\":true,\"size\":" + v.file.length + "}]}";
    }

    private static String url(Version v) {
        return CDN + v.project.id + "/versions/" + v.id + "/" + v.fileName;
    }

    /* ── Building the catalogue ───────────────────────────────────────── */

    private synchronized void load() {
        if (!projects.isEmpty()) return;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Modrinth.class.getResourceAsStream("/stubs/modrinth/catalogue.txt"), StandardCharsets.UTF_8))) {
            List<Version> order = new ArrayList<>();
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("project ")) {
                    String[] bar = line.split(" \\| ");
                    String[] f = bar[0].split(" ");
                    Project pr = new Project();
                    pr.slug = f[1];
                    pr.id = f[2];
                    pr.type = f[3];
                    pr.author = f[4];
                    pr.downloads = Long.parseLong(f[5]);
                    pr.client = f[6].split("/")[0];
                    pr.server = f[6].split("/")[1];
                    pr.title = bar[1];
                    pr.description = bar[2];
                    pr.icon = icon(pr.id);
                    projects.put(pr.slug, pr);
                } else if (line.startsWith("version ")) {
                    String[] f = line.split(" ");
                    Version v = new Version();
                    v.project = projects.get(f[1]);
                    v.id = f[2];
                    v.number = f[3];
                    v.jarVersion = f[4];
                    v.channel = f[5];
                    v.loaders = List.of(f[6].split(","));
                    v.games = List.of(f[7].split(","));
                    v.fileName = f[8];
                    for (int i = 9; i < f.length; i++) {
                        String[] kv = f[i].split(":", 2);
                        if (kv[0].equals("pack")) v.pack.add(kv[1]);
                        else if (kv[0].equals("dep")) v.packDeps.put(kv[1].split("=")[0], kv[1].split("=")[1]);
                        else v.deps.add(new String[]{kv[0].equals("req") ? "required" : "optional",
                                kv[1].split("@")[0], kv[1].contains("@") ? kv[1].split("@")[1] : "*"});
                    }
                    v.published = Instant.ofEpochMilli(ZIP_TIME + order.size() * 86_400_000L * 9).toString();
                    v.project.versions.add(0, v);
                    versions.put(v.id, v);
                    order.add(v);
                }
            }
            // Packs last: a .mrpack names the hashes of the files built before it.
            order.sort(Comparator.comparing(v -> v.project.type.equals("modpack")));
            for (Version v : order) {
                v.file = build(v);
                v.sha1 = Web.digest("SHA-1", v.file);
                v.sha512 = Web.digest("SHA-512", v.file);
                bySha1.put(v.sha1, v);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private byte[] build(Version v) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        Project pr = v.project;
        switch (pr.type) {
            case "mod" -> {
                files.put("META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\r\nImplementation-Title: " + pr.slug
                        + "\r\nImplementation-Version: " + v.jarVersion + "\r\n").getBytes(StandardCharsets.UTF_8));
                if (v.loaders.contains("fabric")) {
                    // Fabric API carries its modules inside (jar-in-jar).
                    String inner = pr.slug.equals("fabric-api")
                            ? "META-INF/jars/fabric-api-base-" + v.jarVersion.replaceFirst("\\+.*", "") + ".jar" : null;
                    files.put("fabric.mod.json", fabricJson(pr.slug, v, inner).getBytes(StandardCharsets.UTF_8));
                    if (inner != null) files.put(inner, zip(Map.of("fabric.mod.json", ("{\"schemaVersion\":1,"
                            + "\"id\":\"fabric-api-base\",\"version\":" + q(v.jarVersion) + "}").getBytes(StandardCharsets.UTF_8))));
                }
                if (v.loaders.contains("forge")) files.put("META-INF/mods.toml", toml(pr, v, "mandatory=true").getBytes(StandardCharsets.UTF_8));
                if (v.loaders.contains("neoforge")) files.put("META-INF/neoforge.mods.toml", toml(pr, v, "type=\"required\"").getBytes(StandardCharsets.UTF_8));
                files.put("assets/" + pr.slug.replace('-', '_') + "/icon.png", pr.icon);
            }
            case "resourcepack" -> {
                files.put("pack.mcmeta", ("{\"pack\":{\"pack_format\":15,\"description\":" + q(pr.title + " " + v.number) + "}}")
                        .getBytes(StandardCharsets.UTF_8));
                files.put("pack.png", pr.icon);
                files.put("assets/minecraft/textures/block/stone.png", icon(v.id));
            }
            case "shader" -> {
                files.put("shaders/shaders.properties", ("# " + pr.title + " " + v.number + "\nsunPathRotation=-30\n").getBytes(StandardCharsets.UTF_8));
                files.put("shaders/final.fsh", "#version 120\nuniform sampler2D gcolor;\nvarying vec2 texcoord;\nvoid main() { gl_FragColor = texture2D(gcolor, texcoord); }\n"
                        .getBytes(StandardCharsets.UTF_8));
            }
            default -> {
                StringBuilder list = new StringBuilder();
                for (String id : v.pack) {
                    Version m = versions.get(id);
                    list.append(list.length() == 0 ? "" : ",").append("{\"path\":").append(q("mods/" + m.fileName))
                            .append(",\"hashes\":{\"sha1\":").append(q(m.sha1)).append(",\"sha512\":").append(q(m.sha512))
                            .append("},\"env\":{\"client\":\"required\",\"server\":").append(q(m.project.server))
                            .append("},\"downloads\":[").append(q(url(m))).append("],\"fileSize\":").append(m.file.length).append('}');
                }
                StringBuilder deps = new StringBuilder("\"minecraft\":" + q(v.games.get(0)));
                v.packDeps.forEach((k, val) -> deps.append(',').append(q(k)).append(':').append(q(val)));
                files.put("modrinth.index.json", ("{\"formatVersion\":1,\"game\":\"minecraft\",\"versionId\":" + q(v.number)
                        + ",\"name\":" + q(pr.title) + ",\"summary\":" + q(pr.description) + ",\"files\":[" + list
                        + "],\"dependencies\":{" + deps + "}}").getBytes(StandardCharsets.UTF_8));
                files.put("overrides/options.txt", "renderDistance:10\nguiScale:2\n".getBytes(StandardCharsets.UTF_8));
                files.put("overrides/config/" + pr.slug + ".properties", ("pack=" + pr.slug + "\nversion=" + v.number + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip(files);
    }

    private static String fabricJson(String modId, Version v, String nested) {
        List<String> depends = new ArrayList<>(List.of(q("fabricloader") + ":" + q(">=0.14.0"),
                q("minecraft") + ":" + q(String.join(" || ", v.games.stream().map(g -> "~" + g).toList()))));
        List<String> suggests = new ArrayList<>();
        for (String[] d : v.deps) (d[0].equals("required") ? depends : suggests).add(q(d[1]) + ":" + q(d[2]));
        return "{\"schemaVersion\":1,\"id\":" + q(modId) + ",\"version\":" + q(v.jarVersion) + ",\"name\":" + q(v.project.title)
                + ",\"description\":" + q(v.project.description) + ",\"authors\":[" + q(v.project.author) + "],\"environment\":\"*\""
                + ",\"depends\":{" + String.join(",", depends) + "},\"suggests\":{" + String.join(",", suggests) + "}"
                + (nested != null ? ",\"jars\":[{\"file\":" + q(nested) + "}]" : "")
                + ",\"icon\":\"assets/" + modId.replace('-', '_') + "/icon.png\"}";
    }

    private static String toml(Project pr, Version v, String required) {
        String mc = v.games.get(0);
        return "modLoader=\"javafml\"\nloaderVersion=\"[1,)\"\nlicense=\"All rights reserved\"\n\n[[mods]]\nmodId=\"" + pr.slug.replace('-', '_')
                + "\"\nversion=\"" + v.jarVersion + "\"\ndisplayName=\"" + pr.title + "\"\nauthors=\"" + pr.author
                + "\"\ndescription='''\n" + pr.description + "\n'''\n\n[[dependencies." + pr.slug.replace('-', '_')
                + "]]\nmodId=\"minecraft\"\n" + required + "\nversionRange=\"[" + mc + ",)\"\nordering=\"NONE\"\nside=\"BOTH\"\n";
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(ZIP_TIME);
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A 64×64 tile whose colours come from the id: a gradient with a lighter block in it. */
    private static byte[] icon(String seed) throws IOException {
        int h = seed.hashCode();
        Color a = Color.getHSBColor((h & 0xff) / 255f, 0.55f, 0.85f);
        Color b = Color.getHSBColor(((h >> 8) & 0xff) / 255f, 0.65f, 0.45f);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, a, 64, 64, b));
        g.fillRect(0, 0, 64, 64);
        g.setColor(new Color(255, 255, 255, 150));
        g.fillRect(12 + (h >>> 16) % 16, 12 + (h >>> 20) % 16, 24, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /* ── Tiny JSON helpers for the request shapes the launcher sends ──── */

    /** The raw array text of {@code "key":[...]} in a flat JSON body, or "[]". */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\\[[^\\]]*])").matcher(json);
        return m.find() ? m.group(1) : "[]";
    }

    /** The strings of a flat JSON array of strings. */
    private static List<String> strings(String array) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(array);
        while (m.find()) out.add(m.group(1).replace("\\\"", "\""));
        return out;
    }

    private static String q(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static String arr(List<String> values) {
        return "[" + String.join(",", values.stream().map(Modrinth::q).toList()) + "]";
    }
}
