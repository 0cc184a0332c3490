package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the Duck DNS update API (www.duckdns.org/update); not the product's code.
 * Any non-empty token is taken as the account's; each domain is pointed at ip (or at the
 * caller's public address) in {@link McSrvStat#NAMES}.
 */
final class DuckDns implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = Web.query(ex);
        String token = q.getOrDefault("token", "");
        String domains = q.getOrDefault("domains", "");
        if (!ex.getRequestURI().getPath().equals("/update") || token.isBlank() || domains.isBlank()) {
            Web.text(ex, 200, "KO");
            return;
        }
        String ip = q.getOrDefault("ip", "").isBlank() ? Router.EXTERNAL : q.get("ip");
        for (String d : domains.split(",")) McSrvStat.NAMES.put(d.trim().toLowerCase() + ".duckdns.org", ip);
        Web.text(ex, 200, "OK");
    }
}
