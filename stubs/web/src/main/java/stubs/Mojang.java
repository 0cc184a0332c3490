/*
 * Serves launcher metadata over HTTP from memory. On the first request it builds every version
 * JSON, library jar, asset index and the version manifest, keying them by SHA-1 or by Maven path.
 * The runtime listing is built from the running JDK only when its path is first asked for. The two
 * listings are matched by exact path; any other path is looked up by a 40-hex segment or else as a
 * library path, and anything unknown gets 404. Jars made by jar() have sorted entries and a fixed
 * timestamp, so their hashes repeat across starts.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for Mojang's version manifest, version JSONs, client and server jars, libraries, asset indexes and
 * objects, log configs and Java runtimes; not the product's code. Every version's client jar is the
 * stand-in game ({@code stubs/game}), its server jar the stand-in server ({@code stubs/server}); libraries are small jars made at start; the Java runtime is
 * this machine's own JDK. All sha1 and sizes are computed from what is served.
 * Hosts: piston-meta, piston-data, launchermeta (mojang.com), libraries.minecraft.net,
 * resources.download.minecraft.net.
 */
public final class Mojang implements HttpHandler {

    /**
     * One served game version. {@code modern}: {@code arguments} with quick play; otherwise the
     * legacy {@code minecraftArguments} string. {@code assets}: the asset index id.
     */
    record Version(String id, String type, String time, boolean modern, String java, int major, String assets) {}

    /** Newest first, as the manifest lists them. */
    static final List<Version> VERSIONS = List.of(
            new Version("24w33a", "snapshot", "2024-08-15T12:39:34+00:00", true, "java-runtime-delta", 21, "17"),
            new Version("1.21.1", "release", "2024-08-08T12:24:45+00:00", true, "java-runtime-delta", 21, "17"),
            new Version("1.20.1", "release", "2023-06-12T13:25:51+00:00", true, "java-runtime-gamma", 17, "5"),
            new Version("1.12.2", "release", "2017-09-18T08:39:46+00:00", false, "jre-legacy", 8, "1.12"),
            new Version("b1.7.3", "old_beta", "2011-07-07T22:00:00+00:00", false, "jre-legacy", 8, "pre-1.6"));

    static final String RUNTIMES = "/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";
    private static final Pattern SHA1 = Pattern.compile("/([0-9a-f]{40})(/|$)");

    /** Everything addressed by hash: byte[] or a file of the JDK. */
    private final Map<String, Object> objects = new ConcurrentHashMap<>();
    /** Libraries by their Maven path. */
    private final Map<String, byte[]> libraries = new ConcurrentHashMap<>();
    private String manifest;
    private String runtimes;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Lazy setup runs under the handler's lock, so concurrent first requests build the maps
        // only once; the maps themselves are concurrent because reads happen outside the lock.
        synchronized (this) {
            if (manifest == null) build();
            if (path.equals(RUNTIMES) && runtimes == null) runtimes = runtimes();
        }
        if (path.equals("/mc/game/version_manifest_v2.json")) {
            Web.json(ex, 200, manifest);
            return;
        }
        if (path.equals(RUNTIMES)) {
            Web.json(ex, 200, runtimes);
            return;
        }
        Matcher m = SHA1.matcher(path);
        // Neither the host nor the request method is checked, so all the listed hosts share these
        // two maps. A path with a 40-hex segment is looked up by that hash alone and gives 404
        // when the hash is absent, with no fallback to the library map.
        Object o = m.find() ? objects.get(m.group(1)) : libraries.get(path.substring(1));
        if (o instanceof Path file) Web.file(ex, file, "application/octet-stream");
        else if (o instanceof byte[] data) Web.send(ex, 200, "application/octet-stream", data);
        else Web.text(ex, 404, "not found");
    }

    private String put(byte[] data) {
        String sha1 = Web.digest("SHA-1", data);
        objects.put(sha1, data);
        return sha1;
    }

    /** {"sha1","size","url"} of served bytes; the url names the host and file. */
    private String download(byte[] data, String base, String name) {
        String sha1 = put(data);
        return "{\"sha1\":\"" + sha1 + "\",\"size\":" + data.length + ",\"url\":\"" + base + sha1 + "/" + name + "\"}";
    }

    private void build() throws IOException {
        byte[] client = clientJar();
        byte[] logConfig;
        try (InputStream in = Mojang.class.getResourceAsStream("/stubs/mojang/client-1.12.xml")) {
            logConfig = in.readAllBytes();
        }
        Map<String, String> indexes = new LinkedHashMap<>();
        StringBuilder list = new StringBuilder();
        for (Version v : VERSIONS) {
            String index = indexes.computeIfAbsent(v.assets(), this::assetIndex);
            String json = versionJson(v, client, logConfig, index);
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            String sha1 = put(bytes);
            list.append(list.length() == 0 ? "" : ",").append("{\"id\":\"").append(v.id())
                    .append("\",\"type\":\"").append(v.type())
                    .append("\",\"url\":\"https://piston-meta.mojang.com/v1/packages/").append(sha1).append('/').append(v.id())
                    .append(".json\",\"time\":\"").append(v.time()).append("\",\"releaseTime\":\"").append(v.time())
                    .append("\",\"sha1\":\"").append(sha1).append("\",\"complianceLevel\":").append(v.modern() ? 1 : 0).append('}');
        }
        String release = VERSIONS.stream().filter(v -> v.type().equals("release")).findFirst().orElseThrow().id();
        String snapshot = VERSIONS.stream().filter(v -> v.type().equals("snapshot")).findFirst().orElseThrow().id();
        manifest = "{\"latest\":{\"release\":\"" + release + "\",\"snapshot\":\"" + snapshot + "\"},\"versions\":[" + list + "]}";
    }

    /** The version JSON: the one place every served version is described. */
    private String versionJson(Version v, byte[] client, byte[] logConfig, String assetIndex) {
        StringBuilder j = new StringBuilder("{\"id\":\"").append(v.id()).append("\",\"type\":\"").append(v.type())
                .append("\",\"time\":\"").append(v.time()).append("\",\"releaseTime\":\"").append(v.time())
                .append("\",\"mainClass\":\"stubs.game.Main\",\"minimumLauncherVersion\":").append(v.modern() ? 21 : 18);
        if (v.modern()) {
            j.append(",\"arguments\":{\"game\":[");
            for (String a : List.of("username", "${auth_player_name}", "version", "${version_name}", "gameDir", "${game_directory}",
                    "assetsDir", "${assets_root}", "assetIndex", "${assets_index_name}", "uuid", "${auth_uuid}",
                    "accessToken", "${auth_access_token}", "clientId", "${clientid}", "xuid", "${auth_xuid}",
                    "userType", "${user_type}", "versionType", "${version_type}"))
                j.append(a.startsWith("$") ? "\"" + a + "\"," : "\"--" + a + "\",");
            j.append(feature("is_demo_user", "\"--demo\"")).append(',')
                    .append(feature("has_custom_resolution", "[\"--width\",\"${resolution_width}\",\"--height\",\"${resolution_height}\"]")).append(',')
                    .append(feature("has_quick_plays_support", "[\"--quickPlayPath\",\"${quickPlayPath}\"]")).append(',')
                    .append(feature("is_quick_play_singleplayer", "[\"--quickPlaySingleplayer\",\"${quickPlaySingleplayer}\"]")).append(',')
                    .append(feature("is_quick_play_multiplayer", "[\"--quickPlayMultiplayer\",\"${quickPlayMultiplayer}\"]")).append(',')
                    .append(feature("is_quick_play_realms", "[\"--quickPlayRealms\",\"${quickPlayRealms}\"]"))
                    .append("],\"jvm\":[")
                    .append("{\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}],\"value\":[\"-XstartOnFirstThread\"]},")
                    .append("{\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"windows\"}}],\"value\":\"-XX:HeapDumpPath=MojangTricksIntelDriversForPerformance_javaw.exe_minecraft.exe.heapdump\"},")
                    .append("{\"rules\":[{\"action\":\"allow\",\"os\":{\"arch\":\"x86\"}}],\"value\":\"-Xss1M\"},")
                    .append("\"-Djava.library.path=${natives_directory}\",\"-Djna.tmpdir=${natives_directory}\",")
                    .append("\"-Dminecraft.launcher.brand=${launcher_name}\",\"-Dminecraft.launcher.version=${launcher_version}\",")
                    .append("\"-cp\",\"${classpath}\"]}");
        } else {
            j.append(",\"minecraftArguments\":\"").append(v.type().equals("old_beta")
                    ? "${auth_player_name} ${auth_session} --gameDir ${game_directory} --assetsDir ${game_assets}"
                    : "--username ${auth_player_name} --version ${version_name} --gameDir ${game_directory} --assetsDir ${assets_root}"
                      + " --assetIndex ${assets_index_name} --uuid ${auth_uuid} --accessToken ${auth_access_token}"
                      + " --userType ${user_type} --versionType ${version_type}").append('"');
        }
        j.append(",\"libraries\":[").append(String.join(",", libraries(v))).append(']');
        j.append(",\"downloads\":{\"client\":").append(download(client, "https://piston-data.mojang.com/v1/objects/", "client.jar"));
        if (!v.type().equals("old_beta"))
            j.append(",\"server\":").append(download(ServerJars.jar("vanilla", v.id(), ""), "https://piston-data.mojang.com/v1/objects/", "server.jar"));
        j.append('}');
        j.append(",\"assets\":\"").append(v.assets()).append("\",\"assetIndex\":{\"id\":\"").append(v.assets()).append("\",")
                .append(assetIndex).append('}');
        if (!v.type().equals("old_beta"))
            j.append(",\"logging\":{\"client\":{\"argument\":\"-Dlog4j.configurationFile=${path}\",\"file\":{\"id\":\"client-1.12.xml\",")
                    .append(download(logConfig, "https://piston-data.mojang.com/v1/objects/", "client-1.12.xml").substring(1))
                    .append(",\"type\":\"log4j2-xml\"}}");
        j.append(",\"javaVersion\":{\"component\":\"").append(v.java()).append("\",\"majorVersion\":").append(v.major()).append("}}");
        return j.toString();
    }

    private static String feature(String name, String value) {
        return "{\"rules\":[{\"action\":\"allow\",\"features\":{\"" + name + "\":true}}],\"value\":" + value + "}";
    }

    /** Modern: a plain library and LWJGL 3 style natives gated by os rules; legacy: classifier natives. */
    private List<String> libraries(Version v) {
        List<String> out = new ArrayList<>();
        if (v.modern()) {
            out.add(library("com.mojang:brigadier:1.0.18", null));
            out.add(library("org.lwjgl:lwjgl:3.3.3:natives-linux", "linux"));
            out.add(library("org.lwjgl:lwjgl:3.3.3:natives-windows", "windows"));
            out.add(library("org.lwjgl:lwjgl:3.3.3:natives-macos", "osx"));
            return out;
        }
        out.add(library("net.sf.jopt-simple:jopt-simple:5.0.3", null)
                .replace("{\"name\"", "{\"rules\":[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"osx\"}}],\"name\""));
        String name = "org.lwjgl.lwjgl:lwjgl-platform:2.9.4-nightly-20150209";
        StringBuilder cls = new StringBuilder();
        for (String os : List.of("linux", "windows", "osx")) {
            String path = "org/lwjgl/lwjgl/lwjgl-platform/2.9.4-nightly-20150209/lwjgl-platform-2.9.4-nightly-20150209-natives-" + os + ".jar";
            byte[] jar = jar(Map.of("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n", "liblwjgl-" + os + ".so", "native stand-in for " + os));
            libraries.put(path, jar);
            cls.append(cls.length() == 0 ? "" : ",").append("\"natives-").append(os).append("\":{\"path\":\"").append(path)
                    .append("\",\"sha1\":\"").append(Web.digest("SHA-1", jar)).append("\",\"size\":").append(jar.length)
                    .append(",\"url\":\"https://libraries.minecraft.net/").append(path).append("\"}");
        }
        out.add("{\"name\":\"" + name + "\",\"downloads\":{\"classifiers\":{" + cls + "}},"
                + "\"natives\":{\"linux\":\"natives-linux\",\"windows\":\"natives-windows\",\"osx\":\"natives-osx\"},"
                + "\"extract\":{\"exclude\":[\"META-INF/\"]}}");
        return out;
    }

    /** A library jar with its artifact download; {@code os} gates it with an allow rule. */
    private String library(String name, String os) {
        String[] p = name.split(":");
        String path = p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2] + (p.length > 3 ? "-" + p[3] : "") + ".jar";
        Map<String, String> files = p.length > 3
                ? Map.of("linux/x64/org/lwjgl/liblwjgl-" + os + ".so", "native stand-in for " + os)
                : Map.of("stubs-lib.txt", name);
        byte[] jar = jar(files);
        libraries.put(path, jar);
        return "{" + (os == null ? "" : "\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"" + os + "\"}}],")
                + "\"name\":\"" + name + "\",\"downloads\":{\"artifact\":{\"path\":\"" + path + "\",\"sha1\":\""
                + Web.digest("SHA-1", jar) + "\",\"size\":" + jar.length + ",\"url\":\"https://libraries.minecraft.net/" + path + "\"}}}";
    }

    /** {"sha1","size","totalSize","url"} of an asset index with its objects served by hash. */
    private String assetIndex(String id) {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("minecraft/lang/en_us.json", "{\"language.name\":\"English\",\"menu.singleplayer\":\"Singleplayer\"}");
        files.put("minecraft/sounds.json", "{\"ambient.cave\":{\"sounds\":[\"ambient/cave/cave1\"]}}");
        files.put("pack.mcmeta", "{\"pack\":{\"description\":\"Assets " + id + "\",\"pack_format\":1}}");
        StringBuilder objs = new StringBuilder();
        long total = 0;
        for (var e : files.entrySet()) {
            byte[] data = e.getValue().getBytes(StandardCharsets.UTF_8);
            total += data.length;
            objs.append(objs.length() == 0 ? "" : ",").append('"').append(e.getKey()).append("\":{\"hash\":\"")
                    .append(put(data)).append("\",\"size\":").append(data.length).append('}');
        }
        String index = "{" + (id.equals("pre-1.6") ? "\"map_to_resources\":true," : id.equals("legacy") ? "\"virtual\":true," : "")
                + "\"objects\":{" + objs + "}}";
        byte[] bytes = index.getBytes(StandardCharsets.UTF_8);
        String sha1 = put(bytes);
        return "\"sha1\":\"" + sha1 + "\",\"size\":" + bytes.length + ",\"totalSize\":" + total
                + ",\"url\":\"https://piston-meta.mojang.com/v1/packages/" + sha1 + "/" + id + ".json\"";
    }

    /** The stand-in game's jar (its folder of classes zipped when it is not a jar yet). */
    private static byte[] clientJar() throws IOException {
        Path where;
        try {
            where = Path.of(stubs.game.Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        if (Files.isRegularFile(where)) return Files.readAllBytes(where);
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (Stream<Path> s = Files.walk(where)) {
            for (Path f : s.filter(Files::isRegularFile).sorted().toList())
                files.put(where.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
        }
        return zip(files);
    }

    /** A mod loader's library: the mark the stand-in game reads to know its loader. */
    static byte[] loaderJar(String name, String version) {
        return jar(Map.of("stubs-loader.properties", "name=" + name + "\nversion=" + version + "\n"));
    }

    static byte[] jar(Map<String, String> files) {
        Map<String, byte[]> bytes = new LinkedHashMap<>();
        files.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(e -> bytes.put(e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8)));
        return zip(bytes);
    }

    /** A zip with fixed entry times, so the same files give the same sha1 after every start. */
    static byte[] zip(Map<String, byte[]> files) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (var e : files.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(946684800000L);
                z.putNextEntry(entry);
                z.write(e.getValue());
                z.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** all.json: this machine's JDK as every runtime component on every platform. */
    private String runtimes() throws IOException {
        Path home = Path.of(System.getProperty("java.home"));
        StringBuilder files = new StringBuilder();
        List<Path> all = new ArrayList<>();
        for (String top : List.of("bin", "conf", "lib", "release")) {
            if (!Files.exists(home.resolve(top))) continue;
            try (Stream<Path> s = Files.walk(home.resolve(top))) {
                all.addAll(s.filter(Files::exists).sorted().toList());
            }
        }
        for (Path p : all) {
            String rel = home.relativize(p).toString().replace('\\', '/');
            files.append(files.length() == 0 ? "" : ",").append('"').append(rel).append("\":");
            if (Files.isDirectory(p)) {
                files.append("{\"type\":\"directory\"}");
                continue;
            }
            byte[] data = Files.readAllBytes(p);
            String sha1 = Web.digest("SHA-1", data);
            // Runtime files are stored as real paths rather than bytes, so they are read from this
            // machine's JDK again on every request.
            objects.put(sha1, p.toRealPath());
            files.append("{\"type\":\"file\",\"executable\":").append(Files.isExecutable(p) && rel.startsWith("bin/"))
                    .append(",\"downloads\":{\"raw\":{\"sha1\":\"").append(sha1).append("\",\"size\":").append(data.length)
                    .append(",\"url\":\"https://piston-data.mojang.com/v1/objects/").append(sha1).append('/')
                    .append(p.getFileName()).append("\"}}}");
        }
        String man = download(("{\"files\":{" + files + "}}").getBytes(StandardCharsets.UTF_8),
                "https://piston-meta.mojang.com/v1/packages/", "manifest.json");
        // The availability and released values are fixed; only the version name comes from the
        // running JVM.
        String entry = "[{\"availability\":{\"group\":1,\"progress\":100},\"manifest\":" + man + ","
                + "\"version\":{\"name\":\"" + System.getProperty("java.version") + "\",\"released\":\"2025-01-01T00:00:00+00:00\"}}]";
        StringBuilder comps = new StringBuilder();
        for (String c : List.of("java-runtime-alpha", "java-runtime-beta", "java-runtime-gamma", "java-runtime-delta", "jre-legacy"))
            comps.append(comps.length() == 0 ? "" : ",").append('"').append(c).append("\":").append(entry);
        StringBuilder out = new StringBuilder();
        for (String platform : List.of("linux", "linux-i386", "mac-os", "mac-os-arm64", "windows-x64", "windows-x86", "windows-arm64"))
            out.append(out.length() == 0 ? "" : ",").append('"').append(platform).append("\":{").append(comps).append('}');
        return "{" + out + "}";
    }
}
