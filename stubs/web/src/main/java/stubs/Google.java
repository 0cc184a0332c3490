/*
 * An in-process imitation of Google sign-in and of a small part of the Drive v3 files API.
 * Accounts, codes, tokens, file metadata and upload sessions live only in static maps. File
 * contents are kept in one temp folder.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Google sign-in (OAuth authorization code with PKCE and a loopback redirect)
 * and the Drive v3 files API with resumable upload; not the product's code.
 * Sign-in is plain: the consent URL redirects straight back with a code (no password);
 * {@code login_hint} picks the account e-mail. Files are kept on disk under a temp folder,
 * per account; the launcher's cabinet ({@link Cabinet}) trades codes for tokens in-process.
 */
public final class Google implements HttpHandler {

    record Grant(String accessToken, long expires, String email) {}

    private record Code(String clientId, String challenge, String redirectUri, String email, long expires) {}

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Code> CODES = new ConcurrentHashMap<>();
    /** Access token → account e-mail. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> UPLOADS = new ConcurrentHashMap<>();
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static Path store;

    // ------------------------------------------------------------- OAuth --

    static Grant exchange(String clientId, String code, String verifier, String redirectUri) {
        Code c = CODES.remove(code == null ? "" : code);
        if (c == null || c.expires < System.currentTimeMillis() || !c.clientId.equals(clientId)
                || !c.redirectUri.equals(redirectUri) || !c.challenge.equals(s256(verifier))) return null;
        return grant(c.email);
    }

    /**
     * Refresh here is keyed by the current access token and removes it. Google instead trades a
     * separate refresh token and leaves earlier access tokens working until they expire.
     */
    static Grant refresh(String oldToken) {
        String email = TOKENS.remove(oldToken);
        if (email == null) throw new IllegalStateException("unknown token");
        return grant(email);
    }

    static void revoke(String token) {
        TOKENS.remove(token);
    }

    private static Grant grant(String email) {
        String token = "ya29." + random(24);
        TOKENS.put(token, email);
        return new Grant(token, System.currentTimeMillis() + 3_600_000L, email);
    }

    private static void consent(HttpExchange ex) throws IOException {
        Map<String, String> q = Web.query(ex);
        String redirect = q.getOrDefault("redirect_uri", "");
        // Only S256 PKCE and loopback redirects pass here. Google also accepts the plain challenge
        // method.
        if (!redirect.matches("http://(127\\.0\\.0\\.1|localhost|\\[::1]):\\d+/.*") || q.getOrDefault("client_id", "").isBlank()
                || !"code".equals(q.get("response_type")) || !"S256".equals(q.get("code_challenge_method"))) {
            Web.text(ex, 400, "Error 400: invalid_request");
            return;
        }
        String code = "4/" + random(18);
        String email = q.getOrDefault("login_hint", "player@gmail.example");
        CODES.put(code, new Code(q.get("client_id"), q.getOrDefault("code_challenge", ""), redirect, email,
                System.currentTimeMillis() + 600_000L));
        String to = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code)
                + "&state=" + enc(q.getOrDefault("state", "")) + "&scope=" + enc(q.getOrDefault("scope", ""));
        System.out.println("[google] " + email + " signed in for " + q.get("client_id"));
        ex.getResponseHeaders().set("Location", to);
        ex.sendResponseHeaders(302, -1);
    }

    // --------------------------------------------------------------- Drive --

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (path.equals("/o/oauth2/v2/auth")) {
            consent(ex);
            return;
        }
        Map<String, String> q = Web.query(ex);
        // An upload session URL carries its own id and no Authorization header.
        if (path.startsWith("/upload/drive/v3/files") && q.containsKey("upload_id")) {
            chunk(ex, q.get("upload_id"));
            return;
        }
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        // The expiry in Grant is never checked, so a token here works until it is refreshed or
        // revoked. Google access tokens stop working after they expire.
        String owner = auth.startsWith("Bearer ") ? TOKENS.get(auth.substring(7)) : null;
        if (owner == null) {
            error(ex, 401, "Request had invalid authentication credentials.");
            return;
        }
        String method = ex.getRequestMethod();
        String[] p = path.split("/");
        if (path.startsWith("/upload/drive/v3/files")) {
            startUpload(ex, owner, p.length > 5 ? p[5] : null);
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            list(ex, owner, q);
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            JSONObject meta = new JSONObject(Web.bodyText(ex));
            JSONObject f = create(owner, meta.optString("name"), meta.optString("mimeType", "application/octet-stream"),
                    meta.optJSONArray("parents", new JSONArray()));
            Web.json(ex, 200, new JSONObject().put("id", f.getString("id")).toString());
        } else {
            JSONObject f = p.length > 4 ? FILES.get(p[4]) : null;
            if (f == null || !f.getString("owner").equals(owner)) {
                error(ex, 404, "File not found: " + (p.length > 4 ? p[4] : ""));
            } else if (p.length > 5 && p[5].equals("permissions") && method.equals("POST")) {
                f.put("anyone", true);
                Web.json(ex, 200, new JSONObject().put("id", "anyoneWithLink").put("role", "reader").toString());
            } else if (method.equals("DELETE")) {
                FILES.remove(f.getString("id"));
                Files.deleteIfExists(content(f.getString("id")));
                ex.sendResponseHeaders(204, -1);
            } else if ("media".equals(q.get("alt"))) {
                Web.file(ex, content(f.getString("id")), "application/octet-stream");
            } else {
                Web.json(ex, 200, view(f).toString());
            }
        }
    }

    private static final Pattern CLAUSE = Pattern.compile(
            "(name|mimeType)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|trashed\\s*=\\s*false");

    /**
     * Only name/mimeType equality, 'x' in parents and trashed=false are understood, and every
     * match must hold. Drive also supports or, not, contains and other fields, where this stub
     * silently ignores any other clause.
     */
    private static void list(HttpExchange ex, String owner, Map<String, String> q) throws IOException {
        List<JSONObject> hits = new ArrayList<>();
        String query = q.getOrDefault("q", "");
        for (JSONObject f : FILES.values()) {
            if (!f.getString("owner").equals(owner)) continue;
            boolean ok = true;
            Matcher m = CLAUSE.matcher(query);
            while (ok && m.find()) {
                if (m.group(1) != null) ok = f.getString(m.group(1)).equals(unquote(m.group(2)));
                else if (m.group(3) != null) ok = f.getJSONArray("parents").toList().contains(unquote(m.group(3)));
            }
            if (ok) hits.add(f);
        }
        // Only createdTime desc is honoured; any other orderBy sorts oldest first.
        hits.sort((a, b) -> q.getOrDefault("orderBy", "").startsWith("createdTime desc")
                ? Long.compare(b.getLong("created"), a.getLong("created")) : Long.compare(a.getLong("created"), b.getLong("created")));
        int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
        int size = Integer.parseInt(q.getOrDefault("pageSize", "100"));
        JSONArray files = new JSONArray();
        for (JSONObject f : hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size()))) files.put(view(f));
        JSONObject out = new JSONObject().put("files", files);
        if (from + size < hits.size()) out.put("nextPageToken", String.valueOf(from + size));
        Web.json(ex, 200, out.toString());
    }

    private static void startUpload(HttpExchange ex, String owner, String fileId) throws IOException {
        JSONObject meta = new JSONObject(Web.bodyText(ex));
        long total = Long.parseLong(String.valueOf(ex.getRequestHeaders().getFirst("X-Upload-Content-Length")));
        if (fileId != null && !FILES.containsKey(fileId)) {
            error(ex, 404, "File not found: " + fileId);
            return;
        }
        String id = random(16);
        UPLOADS.put(id, new JSONObject().put("owner", owner).put("total", total).put("received", 0)
                .put("fileId", fileId == null ? "" : fileId).put("name", meta.optString("name"))
                .put("parents", meta.optJSONArray("parents", new JSONArray())));
        Files.deleteIfExists(content("upload-" + id));
        ex.getResponseHeaders().set("Location",
                "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
        ex.sendResponseHeaders(200, -1);
    }

    /** One PUT to a resumable session: bytes a-b/total, or a status query with bytes * /total. */
    private static void chunk(HttpExchange ex, String id) throws IOException {
        JSONObject up = UPLOADS.get(id);
        if (up == null) {
            error(ex, 404, "Upload session not found");
            return;
        }
        byte[] data = Web.body(ex);
        String range = String.valueOf(ex.getRequestHeaders().getFirst("Content-Range"));
        long received = up.getLong("received");
        long total = up.getLong("total");
        Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(range);
        if (m.matches()) {
            long from = Long.parseLong(m.group(1));
            if (from != received || Long.parseLong(m.group(2)) - from + 1 != data.length) {
                error(ex, 400, "Content-Range does not match the session");
                return;
            }
            Files.write(content("upload-" + id), data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            received += data.length;
            up.put("received", received);
        }
        if (received < total) {
            if (received > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (received - 1));
            ex.sendResponseHeaders(308, -1);
            return;
        }
        UPLOADS.remove(id);
        // An update is accepted on any method and ignores new metadata. Drive updates through
        // PATCH.
        JSONObject f = up.getString("fileId").isEmpty()
                ? create(up.getString("owner"), up.getString("name"), "application/octet-stream", up.getJSONArray("parents"))
                : FILES.get(up.getString("fileId"));
        Path part = content("upload-" + id);
        if (!Files.exists(part)) Files.createFile(part);
        Files.move(part, content(f.getString("id")), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        f.put("size", total);
        Web.json(ex, 200, new JSONObject().put("id", f.getString("id")).toString());
    }

    private static JSONObject create(String owner, String name, String mime, JSONArray parents) {
        String id = random(21);
        JSONObject f = new JSONObject().put("id", id).put("name", name).put("mimeType", mime).put("parents", parents)
                .put("owner", owner).put("created", System.currentTimeMillis()).put("size", 0);
        FILES.put(id, f);
        return f;
    }

    /**
     * Size and createdTime are always returned and the fields parameter is ignored. Drive v3
     * returns only a few basic fields unless fields asks for more.
     */
    private static JSONObject view(JSONObject f) {
        JSONObject v = new JSONObject().put("id", f.getString("id")).put("name", f.getString("name"))
                .put("mimeType", f.getString("mimeType"))
                .put("createdTime", Instant.ofEpochMilli(f.getLong("created")).toString());
        if (!f.getString("mimeType").equals(FOLDER)) v.put("size", String.valueOf(f.getLong("size")));
        return v;
    }

    private static synchronized Path content(String name) {
        try {
            if (store == null) store = Files.createTempDirectory("stand-drive-");
            return store.resolve(name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        Web.json(ex, status, new JSONObject().put("error", new JSONObject().put("code", status).put("message", message)).toString());
    }

    private static String unquote(String s) {
        return s.replace("\\'", "'").replace("\\\\", "\\");
    }

    private static String s256(String verifier) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

}
