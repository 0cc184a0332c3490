package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the No-IP update API (dynupdate.no-ip.com/nic/update); not the product's code.
 * Any Basic credentials are taken as the account's; the host name is pointed at myip (or the
 * caller's public address) in {@link McSrvStat#NAMES}.
 */
final class NoIp implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            Web.text(ex, 401, "badauth");
            return;
        }
        Map<String, String> q = Web.query(ex);
        String host = q.getOrDefault("hostname", "").trim().toLowerCase();
        if (host.isEmpty()) {
            Web.text(ex, 200, "nohost");
            return;
        }
        String ip = q.getOrDefault("myip", "").isBlank() ? Router.EXTERNAL : q.get("myip");
        String old = McSrvStat.NAMES.put(host, ip);
        Web.text(ex, 200, (ip.equals(old) ? "nochg " : "good ") + ip);
    }
}
