package renvotor.core.drive;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

import renvotor.core.cloud.CloudSync;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Google Drive integration. The launcher keeps its files in a `RenvoTor`
 * folder of the player's own Drive and registers them with the launcher
 * cloud.
 *
 * The access token and the account key come from the launcher cloud. The
 * connect (authorization-code + PKCE) runs in the user's own browser with a
 * one-shot loopback listener.
 */
public final class Drive {
    private static final String API = "https://www.googleapis.com/drive/v3";
    private static final String UPLOAD = "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&fields=id";
    private static final String FOLDER = "RenvoTor";
    // Size of one resumable-upload chunk (2 MiB).
    private static final int CHUNK = 2 * 1024 * 1024;

    /** Client for media downloads; follows redirects. */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /** Client for API calls and uploads; never follows redirects (the upload session answers 308). */
    private final HttpClient api = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private final CloudSync cloud;
    private String accessToken;
    private long accessUntil;
    private String keyBase64 = "";
    /** Cached once per session: the RenvoTor folder id. */
    private String folderId;

    public Drive(CloudSync cloud) { this.cloud = cloud; }

    /** What the account's Drive wiring looks like to the UI. */
    public record State(boolean available, boolean connected, String email, String clientId, String scope) {}

    public State state() throws IOException {
        Json r = cloud.drive("GET", "/api/drive", null);
        // Missing fields default to false or empty, so an answer without "clientId" makes
        // connect() refuse.
        return new State(r.get("available").asBool(false), r.get("connected").asBool(false),
                r.get("email").string(""), r.get("clientId").string(""), r.get("scope").string(""));
    }

    // ─── connect (browser consent → code → token) ─────────────────────

    /**
     * Run the full connect: open the consent page, catch the redirect on a
     * loopback port, forward the code to the cloud. cancel is polled while
     * waiting; the wait gives up after five minutes. Returns the granted email.
     */
    public String connect(State st, BooleanSupplier cancel) throws IOException {
        if (st.clientId().isBlank()) {
            throw new IOException(Lang.t("У кабінеті не налаштовано вхід у Google."));
        }
        // 48 random bytes give a 64-character base64url verifier, inside PKCE's 43 to 128
        // character range. The challenge is its SHA-256 in unpadded base64url, as S256 requires.
        String verifier = random(48);
        String challenge;
        try {
            challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        String stateNonce = random(16);

        String[] code = new String[1];
        String[] error = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        // Port 0 lets the OS pick a free ephemeral port on the loopback interface. The redirect
        // URI is built from that port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        int port = server.getAddress().getPort();
        // Every request on any path answers once and counts the latch down. The first request to
        // arrive, matching or not, decides the outcome.
        server.createContext("/", ex -> {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) {
                        // Only values are percent-decoded. Keys are compared as sent, and a pair
                        // with an empty name or no '=' is dropped.
                        q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            // The code is accepted only when the state echoes this run's nonce, so a redirect from
            // another consent attempt lands in error[0] instead.
            boolean ok = stateNonce.equals(q.get("state")) && q.containsKey("code");
            if (ok) code[0] = q.get("code");
            else error[0] = q.getOrDefault("error", "no code");
            byte[] page = ("<!doctype html><meta charset=utf-8><title>RenvoTor</title>"
                    + "<body style='font:16px system-ui;background:#0b0e13;color:#e9eff5;display:grid;place-items:center;height:90vh'>"
                    + "<div>" + (ok
                    ? Lang.t("Google Диск підключено. Можна повернутися в лаунчер.")
                    : Lang.t("Google не дав доступу. Поверніться в лаунчер і спробуйте ще раз."))
                    + "</div>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(page); }
            // The response is fully written before the latch releases. The latch also makes
            // code[0]/error[0], written on the server thread, visible to the waiting thread.
            done.countDown();
        });
        server.start();
        try {
            String redirectUri = "http://127.0.0.1:" + port + "/";
            String url = "https://accounts.google.com/o/oauth2/v2/auth"
                    + "?client_id=" + enc(st.clientId())
                    + "&redirect_uri=" + enc(redirectUri)
                    + "&response_type=code"
                    + "&scope=" + enc(st.scope())
                    + "&code_challenge=" + challenge
                    + "&code_challenge_method=S256"
                    + "&access_type=offline"
                    + "&prompt=consent"
                    + "&state=" + stateNonce;
            OS.openBrowser(url);
            long deadline = System.currentTimeMillis() + 5 * 60_000L;
            // Waiting in 500 ms slices lets cancel and the five-minute deadline be checked at
            // least twice a second.
            while (!done.await(500, TimeUnit.MILLISECONDS)) {
                if (cancel != null && cancel.getAsBoolean()) {
                    throw new IOException(Lang.t("Скасовано користувачем"));
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException(Lang.t("Вхід у Google не завершили за 5 хвилин."));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            // Runs on success, cancel, timeout and interrupt alike, so the loopback port is always
            // released.
            server.stop(0);
        }
        if (code[0] == null) {
            throw new IOException(Lang.t("Google не дав доступу: ") + error[0]);
        }
        // The redirect_uri in the token exchange must equal the loopback one
        // byte for byte — both derive from the same port.
        String redirectUri = "http://127.0.0.1:" + port + "/";
        Json r = cloud.drive("POST", "/api/drive/connect", Json.object()
                .put("code", code[0]).put("verifier", verifier).put("redirectUri", redirectUri));
        // The account behind the token may have changed, so the cached token and folder id are
        // dropped and the next token() call fetches a fresh one.
        accessToken = null;
        folderId = null;
        return r.get("email").string("");
    }

    public void disconnect() throws IOException {
        cloud.drive("POST", "/api/drive/disconnect", Json.object());
        accessToken = null;
        // The folder id belongs to the old account's Drive and must not carry over to the next
        // one.
        folderId = null;
    }

    private synchronized String token() throws IOException {
        // Refreshes one minute before expiry. accessUntil is epoch milliseconds, compared against
        // the system clock. A missing "expires" gives 0, which forces a refresh on every call.
        if (accessToken != null && System.currentTimeMillis() < accessUntil - 60_000) {
            return accessToken;
        }
        Json r = cloud.drive("GET", "/api/drive/token", null);
        accessToken = r.get("accessToken").string("");
        accessUntil = r.get("expires").asLong(0L);
        // The account key is refreshed together with the token. That is why key() calls token()
        // first.
        keyBase64 = r.get("key").string("");
        if (accessToken.isBlank()) throw new IOException(Lang.t("Кабінет не видав доступ до Диска"));
        return accessToken;
    }

    public byte[] key() throws IOException { token(); return DriveCrypto.key(keyBase64); }

    // ─── content-store index ──────────────────────────────────────────

    public record Entry(String id, String driveId, String kind, String name, long size,
                        String sha256, boolean open, boolean encrypted, Json meta, long updated) {}

    public List<Entry> files() throws IOException {
        List<Entry> out = new ArrayList<>();
        for (Json f : cloud.drive("GET", "/api/drive/files", null).get("files")) {
            out.add(new Entry(f.get("id").string(""), f.get("driveId").string(""),
                    f.get("kind").string(""), f.get("name").string(""),
                    f.get("size").asLong(0L), f.get("sha256").string(""),
                    f.get("public").asBool(false), f.get("encrypted").asBool(false),
                    f.get("meta"), f.get("updated").asLong(0L)));
        }
        return out;
    }

    public Entry register(String driveId, String kind, String name, long size, String sha256,
                          boolean open, boolean encrypted, Json meta) throws IOException {
        // The "open" flag travels as the JSON field "public".
        Json f = cloud.drive("POST", "/api/drive/files", Json.object().put("driveId", driveId)
                .put("kind", kind).put("name", name).put("size", size).put("sha256", sha256)
                .put("public", open).put("encrypted", encrypted).put("meta", meta)).get("file");
        return new Entry(f.get("id").string(""), driveId, kind, name, size, sha256, open, encrypted,
                meta, f.get("updated").asLong(0L));
    }

    /** Drop a registered entry together with its Drive file. */
    public void remove(Entry e) throws IOException { remove(e.id(), e.driveId()); }

    /**
     * Remove content by id. A Drive file already gone is fine, but any other
     * Drive failure throws before the registry row is removed.
     */
    public void remove(String id, String driveId) throws IOException {
        HttpResponse<String> res = send(HttpRequest.newBuilder(URI.create(API + "/files/" + enc(driveId)))
                .header("Authorization", "Bearer " + token()).DELETE().build());
        // The Drive file is deleted first. The registry row is dropped only after Drive reports
        // success or 404, so a failed delete keeps the row pointing at the file.
        if (res.statusCode() / 100 != 2 && res.statusCode() != 404) {
            throw fail("delete", res);
        }
        cloud.drive("DELETE", "/api/drive/files/" + enc(id), null);
    }

    // ─── bytes ─────────────────────────────────────────────────────────

    /** Upload one file into the RenvoTor folder, or over an existing Drive file. */
    public String upload(Path file, String name, String oldDriveId, LongConsumer progress,
                         BooleanSupplier cancel) throws IOException {
        return upload(file, name, oldDriveId, null, progress, cancel);
    }

    /**
     * Upload into the RenvoTor folder — or, with a parent id, into that
     * folder. With an existing Drive id the file's content is replaced.
     * Returns the Drive file id.
     */
    public String upload(Path file, String name, String oldDriveId, String parent,
                         LongConsumer progress, BooleanSupplier cancel) throws IOException {
        long total = Files.size(file);
        Json meta = Json.object().put("name", name);
        String url;
        String method;
        if (oldDriveId != null && !oldDriveId.isBlank()) {
            // Replacing content sends a PATCH to the file's own id, e.g.
            // ".../upload/drive/v3/files/ID?uploadType=resumable&fields=id". No parents are sent,
            // so the file stays in its current folder.
            url = UPLOAD.replace("/files?", "/files/" + enc(oldDriveId) + "?");
            method = "PATCH";
        } else {
            meta.put("parents", Json.array().add(parent == null || parent.isBlank() ? folder() : parent));
            url = UPLOAD;
            method = "POST";
        }
        HttpResponse<String> init = send(HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", "Bearer " + token())
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("X-Upload-Content-Type", "application/octet-stream")
                .header("X-Upload-Content-Length", String.valueOf(total))
                .method(method, HttpRequest.BodyPublishers.ofString(meta.write(false))).build());
        if (init.statusCode() / 100 != 2) throw fail("upload", init);
        String session = init.headers().firstValue("Location")
                .orElseThrow(() -> new IOException("no upload session"));
        long sent = 0;
        byte[] buf = new byte[CHUNK];
        // Up to five consecutive transient failures are retried: ask Google
        // where the resumable session stands, then continue from there.
        int blips = 0;
        while (true) {
            if (cancel != null && cancel.getAsBoolean()) throw new IOException(Lang.t("Скасовано користувачем"));
            int len;
            // The file is reopened and positioned at `sent` on every pass. After a 308 or a
            // recovery query, the next chunk is read from exactly where Google says it stands, not
            // from where the previous read ended.
            try (var in = Files.newByteChannel(file, StandardOpenOption.READ)) {
                in.position(sent);
                ByteBuffer bb = ByteBuffer.wrap(buf);
                while (bb.hasRemaining() && in.read(bb) > 0) { }
                len = bb.position();
            }
            String range = total == 0 || sent >= total ? "bytes */" + total
                    : "bytes " + sent + "-" + (sent + len - 1) + "/" + total;
            HttpResponse<String> chunk;
            try {
                chunk = send(HttpRequest.newBuilder(URI.create(session))
                        .timeout(Duration.ofMinutes(5)).header("Content-Range", range)
                        .PUT(HttpRequest.BodyPublishers.ofByteArray(buf, 0, len)).build());
            } catch (IOException e) {
                // A network failure costs one of the five retries. The session is then queried,
                // and the loop continues from Google's offset, or from the last known one when the
                // query fails too. The counter resets only on a 308, so six failures in a row end
                // the upload.
                if (++blips > 5) throw e;
                try { sent = uploaded(session, total); } catch (IOException ignored) { }
                continue;
            }
            if (chunk.statusCode() == 200 || chunk.statusCode() == 201) {
                // On 200/201 the whole file is stored, so progress jumps to total even if the last
                // chunk was never reported.
                if (progress != null) progress.accept(total);
                return Json.parse(chunk.body()).get("id").string("");
            } else if (chunk.statusCode() == 308) {
                blips = 0;
                // Google answers 308 with a Range header such as "bytes=0-2097151", meaning bytes
                // 0 through 2097151 are stored, so the next chunk starts at 2097152. With no Range
                // header Google holds nothing yet, and sending restarts at 0.
                sent = chunk.headers().firstValue("Range")
                        .map(h -> Long.parseLong(h.substring(h.indexOf('-') + 1)) + 1).orElse(0L);
                if (progress != null) progress.accept(sent);
            } else if (chunk.statusCode() >= 500 && ++blips <= 5) {
                try { sent = uploaded(session, total); } catch (IOException ignored) { }
            } else {
                throw fail("upload", chunk);
            }
        }
    }

    /** Where the session stands: bytes Google already holds. */
    private long uploaded(String session, long total) throws IOException {
        HttpResponse<String> q = send(HttpRequest.newBuilder(URI.create(session))
                .header("Content-Range", "bytes */" + total)
                .PUT(HttpRequest.BodyPublishers.noBody()).build());
        if (q.statusCode() == 200 || q.statusCode() == 201) return total;
        if (q.statusCode() != 308) throw fail("upload", q);
        return q.headers().firstValue("Range")
                .map(h -> Long.parseLong(h.substring(h.indexOf('-') + 1)) + 1).orElse(0L);
    }

    /** Make the file readable by anyone. */
    public void share(String driveId) throws IOException {
        HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(API + "/files/" + enc(driveId) + "/permissions"))
                .header("Authorization", "Bearer " + token())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"role\":\"reader\",\"type\":\"anyone\"}")).build());
        if (r.statusCode() / 100 != 2) throw fail("share", r);
    }

    public static String link(String driveId) { return "https://drive.google.com/file/d/" + driveId + "/view"; }

    // ─── bytes back from Drive ─────────────────────────────────────────

    /**
     * Stream one object from Drive (alt=media) to a local file. A non-2xx
     * body is read fully and put into the exception message.
     */
    public void download(String driveId, Path dest, long expectedBytes, LongConsumer progress,
                         BooleanSupplier cancel) throws IOException {
        Files.createDirectories(dest.getParent());
        try {
            // Uses the redirect-following client, so a media answer that redirects elsewhere is
            // still fetched.
            HttpResponse<InputStream> r = http.send(HttpRequest.newBuilder(
                            URI.create(API + "/files/" + enc(driveId) + "?alt=media"))
                    .header("Authorization", "Bearer " + token()).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (r.statusCode() == 404) {
                // The body stream is closed before throwing so the connection is not left open.
                r.body().close();
                throw new IOException(Lang.t("Цього файлу вже немає на Google Диску — його прибрали там вручну. «Прибрати з Диска» забуде й запис."));
            }
            if (r.statusCode() / 100 != 2) {
                String body = new String(r.body().readAllBytes(), StandardCharsets.UTF_8);
                throw new IOException("Google Drive " + r.statusCode() + ": " + body);
            }
            long done = 0;
            try (InputStream in = r.body(); OutputStream out = Files.newOutputStream(dest)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Cancel is checked after each read of up to 64 KiB, before that block is
                    // written.
                    if (cancel != null && cancel.getAsBoolean()) throw new IOException(Lang.t("Скасовано користувачем"));
                    out.write(buf, 0, n);
                    done += n;
                    if (progress != null) progress.accept(done);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    // ─── folders and listings ──────────────────────────────────────────

    /** Escape a name for a files.list query string literal. */
    private static String quote(String name) { return name.replace("\\", "\\\\").replace("'", "\\'"); }

    /** The folder id of `parent/name`, created when missing. */
    private String child(String parent, String name) throws IOException {
        HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(API
                + "/files?fields=files(id)&q=" + enc("name='" + quote(name) + "' and '" + quote(parent)
                + "' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false")))
                .header("Authorization", "Bearer " + token()).GET().build());
        if (r.statusCode() / 100 != 2) throw fail("folder", r);
        Json files = Json.parse(r.body()).get("files");
        // If several folders share the name, the first match is used. A new folder is created only
        // when none exists.
        if (files.size() > 0) return files.get(0).get("id").string("");
        HttpResponse<String> c = send(HttpRequest.newBuilder(URI.create(API + "/files?fields=id"))
                .header("Authorization", "Bearer " + token())
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(Json.object().put("name", name)
                        .put("mimeType", "application/vnd.google-apps.folder")
                        .put("parents", Json.array().add(parent)).write(false))).build());
        if (c.statusCode() / 100 != 2) throw fail("folder", c);
        return Json.parse(c.body()).get("id").string("");
    }

    /** Walk/create {@code segs} under the RenvoTor folder; the terminal folder id. */
    public synchronized String path(String... segs) throws IOException {
        // The lock is held for the whole walk, so two concurrent walks cannot both create the same
        // missing folder. folder() re-enters the same monitor.
        String parent = folder();
        for (String s : segs) parent = child(parent, s);
        return parent;
    }

    /** A file or folder found on Drive. */
    public record Remote(String id, String name, long created, long size, boolean folder) {}

    /** A folder's direct children, newest first. */
    public List<Remote> list(String parent) throws IOException {
        List<Remote> out = new ArrayList<>();
        String q = "'" + quote(parent) + "' in parents and trashed=false";
        String token = "";
        do {
            // Fetches 1000 entries per page and keeps following nextPageToken until it comes back
            // empty.
            HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(API + "/files?pageSize=1000"
                            + "&orderBy=createdTime%20desc&fields=" + enc("nextPageToken,files(id,name,createdTime,size,mimeType)")
                            + "&q=" + enc(q) + (token.isBlank() ? "" : "&pageToken=" + enc(token))))
                    .header("Authorization", "Bearer " + token()).GET().build());
            if (r.statusCode() / 100 != 2) throw fail("list", r);
            Json j = Json.parse(r.body());
            for (Json f : j.get("files")) {
                long created = 0;
                // A missing or unparsable createdTime becomes 0, so that entry sorts last.
                try { created = Instant.parse(f.get("createdTime").string("")).toEpochMilli(); }
                catch (RuntimeException ignored) { }
                long size = 0;
                // Folders have no size field, so they default to "0".
                try { size = Long.parseLong(f.get("size").string("0")); } catch (NumberFormatException ignored) { }
                out.add(new Remote(f.get("id").string(""), f.get("name").string(""), created, size,
                        "application/vnd.google-apps.folder".equals(f.get("mimeType").string(""))));
            }
            token = j.get("nextPageToken").string("");
        } while (!token.isBlank());
        // Re-sorts the combined pages newest first by the parsed time.
        out.sort((a, b) -> Long.compare(b.created(), a.created()));
        return out;
    }

    /** Delete a Drive file. 404 counts as success; other failures throw. */
    public void deleteFile(String fileId) throws IOException {
        HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(API + "/files/" + enc(fileId)))
                .header("Authorization", "Bearer " + token()).DELETE().build());
        if (r.statusCode() / 100 != 2 && r.statusCode() != 404) throw fail("delete", r);
    }

    private String folder() throws IOException {
        synchronized (this) {
            if (folderId != null) return folderId;
            // Matches a folder named RenvoTor anywhere in the Drive, not only at the root. The
            // first hit is cached for the life of this object.
            HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(API + "/files?fields=files(id)&q="
                            + enc("name='" + FOLDER + "' and mimeType='application/vnd.google-apps.folder' and trashed=false")))
                    .header("Authorization", "Bearer " + token()).GET().build());
            if (r.statusCode() / 100 != 2) throw fail("folder", r);
            Json files = Json.parse(r.body()).get("files");
            if (files.size() > 0) return folderId = files.get(0).get("id").string("");
            // No parents are given, so Drive creates the folder at the root of My Drive.
            HttpResponse<String> c = send(HttpRequest.newBuilder(URI.create(API + "/files?fields=id"))
                    .header("Authorization", "Bearer " + token())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(Json.object().put("name", FOLDER)
                            .put("mimeType", "application/vnd.google-apps.folder").write(false))).build());
            if (c.statusCode() / 100 != 2) throw fail("folder", c);
            return folderId = Json.parse(c.body()).get("id").string("");
        }
    }

    private HttpResponse<String> send(HttpRequest req) throws IOException {
        try { return api.send(req, HttpResponse.BodyHandlers.ofString()); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException(e); }
    }

    /**
     * A Google failure as Google words it: their JSON error message, else
     * the raw body, cut to 300 characters.
     */
    private static IOException fail(String what, HttpResponse<String> r) {
        String body = r.body() == null ? "" : r.body();
        String msg = body;
        // Uses Google's error.message when the body is JSON carrying one, and otherwise the raw
        // body. Longer text is cut to 300 characters plus an ellipsis.
        try { msg = Json.parse(body).get("error").get("message").string(body); } catch (RuntimeException ignored) { }
        if (msg.length() > 300) msg = msg.substring(0, 300) + "…";
        return new IOException("Google Drive (" + what + ") " + r.statusCode() + ": " + msg);
    }

    /**
     * Form-style encoding: a space becomes '+', other reserved characters become %XX.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        // The 16-byte state nonce encodes to 22 characters.
        new SecureRandom().nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
