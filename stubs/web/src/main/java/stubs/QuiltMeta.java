package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Quilt's meta service and Maven repository; not the product's code. It lists the
 * loader builds below for every game version the Mojang stand-in serves, answers the launcher
 * profile JSON of one build, and serves that build's loader jar (a small jar made on ask that tells
 * the stand-in game which loader it runs under). It also lists the installer and serves its jar:
 * the stand-in installer program ({@link QuiltSetup}) that sets up a Quilt server.
 * Hosts: meta.quiltmc.org, maven.quiltmc.org.
 */
public final class QuiltMeta implements HttpHandler {

    /** Newest first; a dash marks a beta (Quilt's meta has no "stable" flag). */
    static final List<String> BUILDS = List.of("0.27.0-beta.1", "0.26.4", "0.26.3");
    static final String MAVEN = "https://maven.quiltmc.org/repository/release/";
    static final String INSTALLER = "0.9.2";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] p = path.split("/");
        if (path.startsWith("/repository/release/org/quiltmc/quilt-loader/") && p.length == 8
                && BUILDS.contains(p[6]) && p[7].equals("quilt-loader-" + p[6] + ".jar")) {
            Web.send(ex, 200, "application/java-archive", Mojang.loaderJar("Quilt", p[6]));
            return;
        }
        String installer = "org/quiltmc/quilt-installer/" + INSTALLER + "/quilt-installer-" + INSTALLER + ".jar";
        if (path.equals("/v3/versions/installer")) {
            Web.json(ex, 200, "[{\"url\":\"" + MAVEN + installer + "\",\"maven\":\"org.quiltmc:quilt-installer:"
                    + INSTALLER + "\",\"version\":\"" + INSTALLER + "\"}]");
            return;
        }
        if (path.equals("/repository/release/" + installer)) {
            Web.send(ex, 200, "application/java-archive", ServerJars.withServerClasses(QuiltSetup.class, Map.of(
                    "stubs/QuiltSetup.class", ServerJars.classFile(QuiltSetup.class),
                    "stubs/ServerJars.class", ServerJars.classFile(ServerJars.class))));
            return;
        }
        // /v3/versions/loader/<mc>[/<loader>/profile/json]
        boolean known = p.length >= 5 && Mojang.VERSIONS.stream().anyMatch(v -> v.id().equals(p[4]));
        if (!path.startsWith("/v3/versions/loader/") || !known) {
            Web.json(ex, 404, "[]");
        } else if (p.length == 5) {
            List<String> out = new ArrayList<>();
            for (String b : BUILDS)
                out.add("{\"loader\":{\"separator\":\".\",\"build\":" + (out.size() + 1) + ",\"maven\":\"org.quiltmc:quilt-loader:" + b
                        + "\",\"version\":\"" + b + "\"},\"intermediary\":{\"maven\":\"net.fabricmc:intermediary:" + p[4]
                        + "\",\"version\":\"" + p[4] + "\"}}");
            Web.json(ex, 200, "[" + String.join(",", out) + "]");
        } else if (p.length == 8 && BUILDS.contains(p[5]) && path.endsWith("/profile/json")) {
            Web.json(ex, 200, profile("quilt-loader-" + p[5] + "-" + p[4], p[4],
                    "{\"name\":\"org.quiltmc:quilt-loader:" + p[5] + "\",\"url\":\"" + MAVEN + "\"}"));
        } else {
            Web.json(ex, 404, "{\"error\":\"no such build\"}");
        }
    }

    /** A launcher profile that inherits the game version and puts the loader library first. */
    static String profile(String id, String mc, String libraries) {
        return "{\"id\":\"" + id + "\",\"inheritsFrom\":\"" + mc + "\",\"type\":\"release\","
                + "\"releaseTime\":\"2024-09-01T00:00:00+00:00\",\"time\":\"2024-09-01T00:00:00+00:00\","
                + "\"mainClass\":\"stubs.game.Main\",\"arguments\":{\"game\":[],\"jvm\":[\"-DFabricMcEmu= stubs.game.Main \"]},"
                + "\"libraries\":[" + libraries + "]}";
    }
}
