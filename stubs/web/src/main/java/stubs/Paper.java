package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the PaperMC downloads service (fill.papermc.io v3, the older api.papermc.io v2
 * and the fill-data file host); not the product's code. Builds come from stubs/paper/builds.txt,
 * each served as the stand-in server jar with its real size and SHA-256.
 */
final class Paper implements HttpHandler {

    private final Map<String, List<String>> builds = ServerJars.builds("/stubs/paper/builds.txt");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String[] p = ex.getRequestURI().getPath().split("/");
        if (host.startsWith("fill-data")) {
            // /v1/objects/<sha256>/paper-<mc>-<build>.jar
            String[] name = p[p.length - 1].replace(".jar", "").split("-");
            // Only the file name is checked; the sha256 folder in the path is ignored, unlike the
            // real file host, which keys objects by their hash.
            if (name.length == 3 && builds.getOrDefault(name[1], List.of()).contains(name[2])) {
                Web.send(ex, 200, "application/java-archive", ServerJars.jar("Paper", name[1], name[2]));
            } else {
                Web.text(ex, 404, "not found");
            }
            return;
        }
        if (p.length == 4 && p[3].equals("paper")) {
            // v2 /v2/projects/paper
            Web.json(ex, 200, "{\"project_id\":\"paper\",\"project_name\":\"Paper\",\"versions\":"
                    + list(new ArrayList<>(builds.keySet()), true) + "}");
            return;
        }
        // /v{2,3}/projects/paper/versions/<mc>/builds[/<build>[/downloads/<name>]]
        String mc = p.length > 5 ? p[5] : "";
        List<String> all = builds.get(mc);
        if (all == null || p.length < 7 || !p[6].equals("builds")) {
            Web.json(ex, 404, "{\"error\":\"Version not found.\"}");
            return;
        }
        boolean v3 = p[1].equals("v3");
        if (p.length == 7) {
            List<String> out = new ArrayList<>();
            for (String b : all) out.add(build(mc, b, v3));
            if (v3) java.util.Collections.reverse(out);
            Web.json(ex, 200, v3 ? "[" + String.join(",", out) + "]"
                    : "{\"project_id\":\"paper\",\"project_name\":\"Paper\",\"version\":\"" + mc
                    + "\",\"builds\":[" + String.join(",", out) + "]}");
            return;
        }
        String b = p[7].equals("latest") ? all.get(all.size() - 1) : p[7];
        if (!all.contains(b)) {
            Web.json(ex, 404, "{\"error\":\"Build not found.\"}");
        } else if (p.length == 8) {
            Web.json(ex, 200, build(mc, b, v3));
        } else {
            // Any longer path under the build gets the jar, whatever file name follows, while
            // PaperMC answers only the build's own download name.
            Web.send(ex, 200, "application/java-archive", ServerJars.jar("Paper", mc, b));
        }
    }

    private static String build(String mc, String b, boolean v3) {
        byte[] jar = ServerJars.jar("Paper", mc, b);
        String name = "paper-" + mc + "-" + b + ".jar";
        String sha = Web.digest("SHA-256", jar);
        if (!v3) {
            return "{\"build\":" + b + ",\"channel\":\"default\",\"promoted\":false,\"changes\":[],"
                    + "\"downloads\":{\"application\":{\"name\":\"" + name + "\",\"sha256\":\"" + sha + "\"}}}";
        }
        return "{\"id\":" + b + ",\"channel\":\"STABLE\",\"commits\":[],\"downloads\":{\"server:default\":{"
                + "\"name\":\"" + name + "\",\"checksums\":{\"sha256\":\"" + sha + "\"},\"size\":" + jar.length
                + ",\"url\":\"https://fill-data.papermc.io/v1/objects/" + sha + "/" + name + "\"}}}";
    }

    static String list(List<String> items, boolean quoted) {
        List<String> out = new ArrayList<>();
        for (String i : items) out.add(quoted ? "\"" + i + "\"" : i);
        return "[" + String.join(",", out) + "]";
    }
}
