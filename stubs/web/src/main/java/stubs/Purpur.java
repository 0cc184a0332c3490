package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Purpur downloads API (api.purpurmc.org v2); not the product's code.
 * Builds come from stubs/purpur/builds.txt, each served as the stand-in server jar with its MD5.
 */
final class Purpur implements HttpHandler {

    private final Map<String, List<String>> builds = ServerJars.builds("/stubs/purpur/builds.txt");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        // /v2/purpur[/<mc>[/<build>[/download]]]
        String[] p = ex.getRequestURI().getPath().split("/");
        if (p.length == 3) {
            Web.json(ex, 200, "{\"project\":\"purpur\",\"versions\":" + Paper.list(List.copyOf(builds.keySet()), true) + "}");
            return;
        }
        List<String> all = p.length > 3 ? builds.get(p[3]) : null;
        if (all == null) {
            Web.json(ex, 404, "{\"error\":\"version not found\"}");
            return;
        }
        String mc = p[3];
        String latest = all.get(all.size() - 1);
        if (p.length == 4) {
            Web.json(ex, 200, "{\"project\":\"purpur\",\"version\":\"" + mc + "\",\"builds\":{\"latest\":\""
                    + latest + "\",\"all\":" + Paper.list(all, true) + "}}");
            return;
        }
        String b = p[4].equals("latest") ? latest : p[4];
        if (!all.contains(b)) {
            Web.json(ex, 404, "{\"error\":\"build not found\"}");
        } else if (p.length == 5) {
            // This answer lacks the timestamp, duration and commits that Purpur's API gives for a
            // build.
            Web.json(ex, 200, "{\"project\":\"purpur\",\"version\":\"" + mc + "\",\"build\":\"" + b
                    + "\",\"result\":\"SUCCESS\",\"md5\":\"" + Web.digest("MD5", ServerJars.jar("Purpur", mc, b)) + "\"}");
        } else {
            // Any fifth path segment gets the jar here, not only download.
            Web.send(ex, 200, "application/java-archive", ServerJars.jar("Purpur", mc, b));
        }
    }
}
