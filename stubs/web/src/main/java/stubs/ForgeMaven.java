/*
 * Unlike the real Forge and NeoForge repositories, only the fixed builds in BUILDS exist here, and
 * any other path gets 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Forge and NeoForge Maven repositories and Forge's promotions file; not the
 * product's code. It lists the builds below in {@code maven-metadata.xml} (oldest first) and serves
 * each build's installer jar, made on first ask: the stand-in installer program
 * ({@link ForgeSetup}), its {@code install_profile.json}, the version JSON it installs and the
 * loader library it unpacks, and the dedicated server it sets up (the stand-in server jar). Hosts: maven.minecraftforge.net, files.minecraftforge.net,
 * maven.neoforged.net.
 */
public final class ForgeMaven implements HttpHandler {

    /** Maven folder → versions, oldest first. */
    static final Map<String, List<String>> BUILDS = Map.of(
            "/net/minecraftforge/forge/", List.of("1.20.1-47.1.0", "1.20.1-47.2.0", "1.21.1-52.0.16"),
            "/releases/net/neoforged/neoforge/", List.of("21.1.72", "21.1.77"),
            "/releases/net/neoforged/forge/", List.of("1.20.1-47.1.79", "1.20.1-47.1.106"));

    private final Map<String, byte[]> installers = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // The real promotions file lists many game versions; this stub answers three fixed
        // promotion keys.
        if (path.equals("/net/minecraftforge/forge/promotions_slim.json")) {
            Web.json(ex, 200, "{\"homepage\":\"https://files.minecraftforge.net/\",\"promos\":{"
                    + "\"1.20.1-latest\":\"47.2.0\",\"1.20.1-recommended\":\"47.2.0\",\"1.21.1-latest\":\"52.0.16\"}}");
            return;
        }
        for (var e : BUILDS.entrySet()) {
            if (!path.startsWith(e.getKey())) continue;
            String rest = path.substring(e.getKey().length());
            if (rest.equals("maven-metadata.xml")) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata>\n  <versioning>\n    <versions>\n");
                for (String v : e.getValue()) xml.append("      <version>").append(v).append("</version>\n");
                xml.append("    </versions>\n  </versioning>\n</metadata>\n");
                Web.send(ex, 200, "text/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] parts = rest.split("/");
            String artifact = e.getKey().contains("neoforge/") ? "neoforge" : "forge";
            if (parts.length == 2 && e.getValue().contains(parts[0])
                    && parts[1].equals(artifact + "-" + parts[0] + "-installer.jar")) {
                byte[] jar = installers.computeIfAbsent(e.getKey() + parts[0], k -> installer(e.getKey(), parts[0]));
                Web.send(ex, 200, "application/java-archive", jar);
                return;
            }
        }
        Web.text(ex, 404, "not found");
    }

    /** The installer of one build: what it installs is written into it here. */
    static byte[] installer(String folder, String version) {
        boolean neo = folder.contains("neoforged");
        boolean modern = folder.contains("neoforge/");
        String mc = modern ? "1." + version.split("\\.")[0] + "." + version.split("\\.")[1] : version.substring(0, version.indexOf('-'));
        String build = modern ? version : version.substring(version.indexOf('-') + 1);
        String id = neo ? "neoforge-" + version : mc + "-forge-" + build;
        String group = neo ? "net.neoforged" : "net.minecraftforge";
        String artifact = modern ? "neoforge" : "forge";
        String libPath = group.replace('.', '/') + "/" + artifact + "/" + version + "/" + artifact + "-" + version + "-client.jar";
        byte[] lib = Mojang.loaderJar(neo ? "NeoForge" : "Forge", build);
        String versionJson = "{\"id\":\"" + id + "\",\"inheritsFrom\":\"" + mc + "\",\"type\":\"release\","
                + "\"mainClass\":\"stubs.game.Main\",\"arguments\":{\"game\":[\"--launchTarget\",\"forgeclient\","
                + "\"--fml." + (neo ? "neoForgeVersion" : "forgeVersion") + "\",\"" + build + "\",\"--fml.mcVersion\",\"" + mc + "\"],"
                + "\"jvm\":[\"-DlibraryDirectory=${library_directory}\",\"-DignoreList=client-extra,${version_name}.jar\"]},"
                + "\"libraries\":[{\"name\":\"" + group + ":" + artifact + ":" + version + ":client\",\"downloads\":{\"artifact\":{"
                + "\"path\":\"" + libPath + "\",\"sha1\":\"" + Web.digest("SHA-1", lib) + "\",\"size\":" + lib.length + ",\"url\":\"\"}}}]}";
        String serverDir = group.replace('.', '/') + "/" + artifact + "/" + version;
        String profile = "{\"spec\":1,\"profile\":\"" + (neo ? "NeoForge" : "forge") + "\",\"version\":\"" + id
                + "\",\"minecraft\":\"" + mc + "\",\"json\":\"/version.json\",\"server\":\"" + serverDir + "\"}";
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: stubs.ForgeSetup\n".getBytes(StandardCharsets.UTF_8));
        files.put("stubs/ForgeSetup.class", ServerJars.classFile(ForgeSetup.class));
        files.put("install_profile.json", profile.getBytes(StandardCharsets.UTF_8));
        files.put("version.json", versionJson.getBytes(StandardCharsets.UTF_8));
        // The real installer jar does not carry a dedicated server. Its installer fetches the
        // vanilla server and libraries and runs the profile's processors, none of which this
        // stub's profile or installer holds.
        files.put("maven/" + libPath, lib);
        // the dedicated server it sets up: the stand-in server jar
        files.put("server/server.jar", ServerJars.jar(neo ? "NeoForge" : "Forge", mc, build));
        return Mojang.zip(files);
    }
}
