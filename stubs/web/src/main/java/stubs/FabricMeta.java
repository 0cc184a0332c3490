package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Fabric's meta service; not the product's code. It lists the loader builds below for
 * every game version the Mojang stand-in serves ({@code /v2/versions/loader/<game version>}) and
 * the installer versions, and serves the server launcher jar (the stand-in server); an
 * unknown game version gets an error status, as the real service answers. It also answers the launcher
 * profile JSON of a loader build, and its Maven repository serves the loader jar (the mark the stand-in
 * game reads) and the intermediary jar. Hosts: meta.fabricmc.net, maven.fabricmc.net.
 */
public final class FabricMeta implements HttpHandler {

    record Build(String version, boolean stable) {}

    /** Newest first, as the meta lists them. */
    static final String INSTALLER = "1.0.1";

    static final List<Build> BUILDS = List.of(
            new Build("0.16.10", false), new Build("0.16.9", true), new Build("0.15.11", true));

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] p = path.split("/");
        boolean known = p.length >= 5 && Mojang.VERSIONS.stream().anyMatch(v -> v.id().equals(p[4]));
        if (path.equals("/v2/versions/installer")) {
            Web.json(ex, 200, "[{\"url\":\"https://maven.fabricmc.net/net/fabricmc/fabric-installer/" + INSTALLER
                    + "/fabric-installer-" + INSTALLER + ".jar\",\"maven\":\"net.fabricmc:fabric-installer:" + INSTALLER
                    + "\",\"version\":\"" + INSTALLER + "\",\"stable\":true}]");
            return;
        }
        // /v2/versions/loader/<mc>/<loader>/<installer>/server/jar: the server launcher, played by the stand-in server
        if (known && p.length == 9 && path.endsWith("/server/jar")
                && BUILDS.stream().anyMatch(b -> b.version().equals(p[5])) && p[6].equals(INSTALLER)) {
            Web.send(ex, 200, "application/java-archive", ServerJars.jar("Fabric", p[4], p[5]));
            return;
        }
        // Maven: /net/fabricmc/<fabric-loader|intermediary>/<version>/<artifact>-<version>.jar
        if (path.startsWith("/net/fabricmc/") && p.length == 6 && p[5].equals(p[3] + "-" + p[4] + ".jar")
                && (p[3].equals("fabric-loader") && BUILDS.stream().anyMatch(b -> b.version().equals(p[4]))
                    || p[3].equals("intermediary") && Mojang.VERSIONS.stream().anyMatch(v -> v.id().equals(p[4])))) {
            Web.send(ex, 200, "application/java-archive", p[3].equals("fabric-loader") ? Mojang.loaderJar("Fabric", p[4])
                    : Mojang.jar(java.util.Map.of("stubs-lib.txt", "net.fabricmc:intermediary:" + p[4])));
            return;
        }
        // /v2/versions/loader/<mc>/<loader>/profile/json: the launcher profile of one build
        if (known && p.length == 8 && path.endsWith("/profile/json") && BUILDS.stream().anyMatch(b -> b.version().equals(p[5]))) {
            Web.json(ex, 200, QuiltMeta.profile("fabric-loader-" + p[5] + "-" + p[4], p[4],
                    "{\"name\":\"net.fabricmc:intermediary:" + p[4] + "\",\"url\":\"https://maven.fabricmc.net/\"},"
                    + "{\"name\":\"net.fabricmc:fabric-loader:" + p[5] + "\",\"url\":\"https://maven.fabricmc.net/\"}"));
            return;
        }
        if (!path.startsWith("/v2/versions/loader/") || p.length != 5) {
            Web.json(ex, 404, "{\"error\":\"not found\"}");
        } else if (!known) {
            Web.text(ex, 400, "no mappings version found for " + p[4]);
        } else {
            List<String> out = new ArrayList<>();
            for (Build b : BUILDS)
                out.add("{\"loader\":{\"separator\":\".\",\"build\":" + (BUILDS.size() - out.size())
                        + ",\"maven\":\"net.fabricmc:fabric-loader:" + b.version() + "\",\"version\":\"" + b.version()
                        + "\",\"stable\":" + b.stable() + "},\"intermediary\":{\"maven\":\"net.fabricmc:intermediary:"
                        + p[4] + "\",\"version\":\"" + p[4] + "\",\"stable\":true}}");
            Web.json(ex, 200, "[" + String.join(",", out) + "]");
        }
    }
}
