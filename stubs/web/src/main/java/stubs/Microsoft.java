package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for Microsoft account sign-in (device code on login.live.com and
 * login.microsoftonline.com, the www.microsoft.com/link page) and Xbox Live user and XSTS tokens;
 * not the product's code. A plain stand-in: opening the link page with a code signs that code in
 * as a player of {@link MinecraftServices} (the first one, or {@code &login=<name>}) with no
 * password check.
 * Tokens live in memory, refresh tokens also in the stand's saved state ({@link Saved}); a used
 * refresh token is replaced by a new one.
 */
final class Microsoft implements HttpHandler {

    /** Device code → user code, and the player once the code is confirmed. */
    private static final Map<String, String> USER_CODES = new ConcurrentHashMap<>();
    private static final Map<String, String> CONFIRMED = new ConcurrentHashMap<>();
    /** Every token this stand-in gave out → the player it stands for. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    static {
        Saved.keep("microsoft", saved -> saved.keySet().forEach(r -> TOKENS.put(r, saved.getString(r))));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = ex.getRequestURI().getPath();
        switch (host) {
            case "www.microsoft.com" -> link(ex);
            case "user.auth.xboxlive.com" -> xbox(ex, ticket(Web.bodyText(ex), "RpsTicket").replaceFirst("^d=", ""));
            case "xsts.auth.xboxlive.com" -> xbox(ex, ticket(Web.bodyText(ex), "UserTokens"));
            default -> {
                Map<String, String> form = form(Web.bodyText(ex));
                if (path.endsWith("oauth20_connect.srf") || path.endsWith("/devicecode")) deviceCode(ex);
                else if (path.endsWith("oauth20_token.srf") || path.endsWith("/token")) token(ex, form);
                else Web.text(ex, 404, "not found");
            }
        }
    }

    private static void deviceCode(HttpExchange ex) throws IOException {
        String device = token();
        String user = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        USER_CODES.put(device, user);
        String uri = "https://www.microsoft.com/link";
        Web.json(ex, 200, "{\"device_code\":\"" + device + "\",\"user_code\":\"" + user
                + "\",\"verification_uri\":\"" + uri + "\",\"verification_uri_complete\":\"" + uri + "?otc=" + user
                + "\",\"interval\":1,\"expires_in\":900,\"message\":\"Open " + uri + " and enter " + user + "\"}");
    }

    /** The page the browser opens: with a known code it signs in, else it shows a form. */
    private static void link(HttpExchange ex) throws IOException {
        Map<String, String> q = Web.query(ex);
        String code = q.getOrDefault("otc", "").trim().toUpperCase();
        String login = q.getOrDefault("login", MinecraftServices.firstPlayer());
        for (Map.Entry<String, String> e : USER_CODES.entrySet()) {
            if (!code.isEmpty() && e.getValue().equals(code) && MinecraftServices.known(login)) {
                CONFIRMED.put(e.getKey(), login);
                Web.send(ex, 200, "text/html; charset=utf-8", ("<html><body><p>Signed in as " + login
                        + ". You can close this page.</p></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        Web.send(ex, 200, "text/html; charset=utf-8", ("<html><body><form method='get'>Code: <input name='otc'>"
                + "<button>Next</button></form></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String player;
        if ("refresh_token".equals(form.get("grant_type"))) {
            player = TOKENS.remove("r:" + form.getOrDefault("refresh_token", ""));
            if (player == null) {
                Web.json(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"The refresh token is not valid.\"}");
                return;
            }
        } else {
            String device = form.getOrDefault("device_code", "");
            if (!USER_CODES.containsKey(device)) {
                Web.json(ex, 400, "{\"error\":\"expired_token\"}");
                return;
            }
            player = CONFIRMED.remove(device);
            if (player == null) {
                Web.json(ex, 400, "{\"error\":\"authorization_pending\"}");
                return;
            }
            USER_CODES.remove(device);
        }
        String access = issue(player), refresh = token();
        TOKENS.put("r:" + refresh, player);
        JSONObject refreshTokens = new JSONObject();
        TOKENS.forEach((t, p) -> { if (t.startsWith("r:")) refreshTokens.put(t, p); });
        Saved.write("microsoft", refreshTokens);
        Web.json(ex, 200, "{\"token_type\":\"bearer\",\"expires_in\":3600,\"access_token\":\"" + access
                + "\",\"refresh_token\":\"" + refresh + "\"}");
    }

    /** Xbox user token for a Microsoft token, or an XSTS token for a user token. */
    private static void xbox(HttpExchange ex, String given) throws IOException {
        String player = TOKENS.get(given);
        if (player == null) {
            Web.json(ex, 401, "{\"XErr\":2148916233,\"Message\":\"\"}");
            return;
        }
        Web.json(ex, 200, "{\"Token\":\"" + issue(player) + "\",\"DisplayClaims\":{\"xui\":[{\"uhs\":\""
                + uhs(player) + "\"}]}}");
    }

    /** The player an XSTS token and user hash stand for, or null. */
    static String player(String uhs, String xsts) {
        String player = TOKENS.get(xsts);
        return player != null && uhs(player).equals(uhs) ? player : null;
    }

    private static String uhs(String player) {
        return Web.digest("SHA-1", player.getBytes(StandardCharsets.UTF_8)).substring(0, 16);
    }

    private static String issue(String player) {
        String t = token();
        TOKENS.put(t, player);
        return t;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    }

    /** The first string value of a JSON field, also inside an array ("UserTokens":["…"]). */
    private static String ticket(String json, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\\[?\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
