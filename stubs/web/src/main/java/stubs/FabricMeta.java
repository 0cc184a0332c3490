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
 * unknown game version gets an error status, as the real service answers. Host: meta.fabricmc.net.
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
