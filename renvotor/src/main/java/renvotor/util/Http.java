/*
 * Wraps HttpURLConnection for most requests, routing them through the proxy field, and
 * java.net.http for PATCH, which uses the default ProxySelector. configureProxy sets that field
 * together with the JVM-wide selector and authenticator. connection opens each HttpURLConnection
 * with the common timeouts and user agent. open writes any body and calls check, which turns a
 * code outside 2xx into HttpError carrying the error body, so callers receive only successful
 * connections. text, save and downloadResumable then read the body into a string or a file.
 */
package renvotor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.function.Predicate;

import renvotor.core.Activity;

/**
 * HTTP лаунчера: усі запити йдуть через проксі з налаштувань ({@link #configureProxy}).
 * Статус поза 2xx — {@link HttpError} з тілом відповіді.
 */
public final class Http {

    /**
     * connection sets this before the caller's header pairs, and setRequestProperty replaces
     * earlier values, so a "User-Agent" pair overrides it there.
     */
    static final String USER_AGENT = "RenvoTor/1.2.4 (+https://launcher.example)";
    private static final int CONNECT_MS = 20_000;
    /**
     * Default read timeout. postJsonStream uses five minutes instead, and callers of postFile and
     * postJson pass their own.
     */
    private static final Duration READ = Duration.ofMinutes(2);

    /**
     * Captured at class load so configureProxy can restore the original selector when the proxy is
     * switched off.
     */
    private static final ProxySelector SYSTEM_SELECTOR = ProxySelector.getDefault();
    /**
     * volatile, so a proxy set by configureProxy on one thread is seen by requests made on other
     * threads.
     */
    private static volatile Proxy proxy = Proxy.NO_PROXY;

    static {
        // Basic для тунелю HTTPS через проксі JDK типово вимикає, а цю властивість читає лише раз,
        // під час першого запиту, тож задаємо її заздалегідь.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
    }

    private Http() {}

    /** Відповідь із кодом поза 2xx. */
    public static final class HttpError extends IOException {
        public final int status;
        public final String body;

        public HttpError(int status, String body) {
            super("HTTP " + status);
            this.status = status;
            // A null body becomes empty, so json() and callers never see null.
            this.body = body == null ? "" : body;
        }

        /** Тіло як JSON, або порожній об'єкт, якщо це не JSON. */
        public Json json() {
            try {
                // A body that fails to parse yields an empty object instead of an exception.
                return Json.parse(body);
            } catch (RuntimeException e) {
                return Json.object();
            }
        }
    }

    // ---- проксі ----

    /**
     * Проксі для всіх запитів одразу, без перезапуску: {@code "none"}, {@code "http"} чи
     * {@code "socks"}. Задає й загальні ProxySelector та Authenticator JVM — ними користуються
     * власні HttpClient-и (Диск).
     */
    public static void configureProxy(String type, String host, int port, String user, String password) {
        // The proxy is on only with a non-blank host, a positive port, and type "http" or "socks"
        // in any case. Anything else, such as "none", resets to NO_PROXY, the saved system
        // selector and no authenticator.
        boolean on = host != null && !host.isBlank() && port > 0
                && ("http".equalsIgnoreCase(type) || "socks".equalsIgnoreCase(type));
        if (!on) {
            proxy = Proxy.NO_PROXY;
            ProxySelector.setDefault(SYSTEM_SELECTOR);
            Authenticator.setDefault(null);
            return;
        }
        Proxy p = new Proxy("socks".equalsIgnoreCase(type) ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
                new InetSocketAddress(host.trim(), port));
        proxy = p;
        // Returns this proxy for every URI and ignores connection failures. HttpClient instances
        // that rely on the default selector therefore go through it too.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { return List.of(p); }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
        if (user != null && !user.isBlank()) {
            // The password is copied into a char array once. A null password becomes an empty
            // array.
            char[] pass = password == null ? new char[0] : password.toCharArray();
            Authenticator.setDefault(new Authenticator() {
                @Override protected PasswordAuthentication getPasswordAuthentication() {
                    // Credentials are returned only for proxy challenges. Server challenges get
                    // null.
                    return getRequestorType() == RequestorType.PROXY
                            ? new PasswordAuthentication(user, pass) : null;
                }
            });
        } else {
            // Without a user name, any previous authenticator is removed.
            Authenticator.setDefault(null);
        }
    }

    // ---- запити з текстом ----

    public static String get(String url, String... headerPairs) throws IOException {
        // Header pairs alternate name and value. An odd last element is ignored by connection.
        return text(open(url, "GET", READ, headerPairs));
    }

    public static Json getJson(String url) throws IOException {
        return Json.parse(get(url));
    }

    public static Json getJsonAs(String url, String userAgent) throws IOException {
        return Json.parse(get(url, "User-Agent", userAgent));
    }

    public static byte[] bytesAs(String url, String userAgent) throws IOException {
        HttpURLConnection c = open(url, "GET", READ, "User-Agent", userAgent);
        try (InputStream in = c.getInputStream()) {
            // Reads the whole body into memory.
            return in.readAllBytes();
        }
    }

    public static String postJson(String url, String json, String... headerPairs) throws IOException {
        return sendJson("POST", url, json, READ, headerPairs);
    }

    public static String postJson(String url, String json, Duration timeout) throws IOException {
        return sendJson("POST", url, json, timeout);
    }

    /** POST довільного тіла (форма, multipart) з його типом. */
    public static String post(String url, String contentType, byte[] body, String... headerPairs) throws IOException {
        return text(open(url, "POST", READ, body, contentType, headerPairs));
    }

    public static String putJson(String url, String json, String... headerPairs) throws IOException {
        return sendJson("PUT", url, json, READ, headerPairs);
    }

    public static String delete(String url, String... headerPairs) throws IOException {
        return text(open(url, "DELETE", READ, headerPairs));
    }

    /** PATCH, якого HttpURLConnection не вміє, — через java.net.http (проксі HTTP з ProxySelector). */
    public static String patchJson(String url, String json, String... headerPairs) throws IOException {
        // The request carries its own timeout of READ, and the body is sent as UTF-8.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(READ)
                .header("User-Agent", USER_AGENT).header("Content-Type", "application/json")
                .method("PATCH", HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        for (int i = 0; i + 1 < headerPairs.length; i += 2) b.header(headerPairs[i], headerPairs[i + 1]);
        // Builds a new client for each call. Redirect.NORMAL follows redirects except from HTTPS
        // to HTTP.
        HttpClient.Builder client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofMillis(CONNECT_MS));
        // Passed explicitly because the client uses no authenticator unless one is set on its
        // builder.
        if (Authenticator.getDefault() != null) client.authenticator(Authenticator.getDefault());
        try {
            HttpResponse<String> r = client.build().send(b.build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Treats codes outside 2xx the same way check does for HttpURLConnection.
            if (r.statusCode() / 100 != 2) throw new HttpError(r.statusCode(), r.body());
            return r.body();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the InterruptedIOException is thrown, so code
            // further up can still see it.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(url);
        }
    }

    /**
     * POST JSON і читання відповіді рядок за рядком (SSE). Якщо {@code onLine} повертає false,
     * читання зупиняється, а з'єднання обривається.
     */
    public static void postJsonStream(String url, String json, Predicate<String> onLine, String... headerPairs)
            throws IOException {
        // The five-minute read timeout bounds the wait for each read, so a long gap between
        // streamed lines is tolerated.
        HttpURLConnection c = open(url, "POST", Duration.ofMinutes(5), json.getBytes(StandardCharsets.UTF_8),
                "application/json", headerPairs);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                // Returning false stops reading; the finally block then disconnects even though
                // the body is not fully read.
                if (!onLine.test(line)) break;
            }
        } finally {
            c.disconnect();
        }
    }

    // ---- файли ----

    /** Розмір за заголовком Content-Length (HEAD); −1, якщо сервер його не назвав. */
    public static long size(String url) throws IOException {
        // open has already thrown HttpError for a code outside 2xx, so this is reached only for
        // successful responses.
        HttpURLConnection c = open(url, "HEAD", READ);
        long size = c.getContentLengthLong();
        c.disconnect();
        return size;
    }

    /** HEAD: 2xx — є, 404 — нема; інший код — {@link HttpError}. */
    public static boolean exists(String url) throws IOException {
        try {
            // Any 2xx returns true. open throws HttpError for every other code, and only 404 is
            // turned into false.
            open(url, "HEAD", READ).disconnect();
            return true;
        } catch (HttpError e) {
            if (e.status == 404) return false;
            throw e;
        }
    }

    /**
     * Завантажує файл (через тимчасовий поруч, тож старий файл лишається до успіху). Якщо задано
     * SHA-1, перевіряє його: розбіжність — IOException, і нового файла нема. {@code onChunk} отримує розмір
     * кожного прочитаного шматка (не суму); байти йдуть і в смужку {@link Activity}.
     */
    public static void download(String url, Path target, String sha1OrNull, LongConsumer onChunk) throws IOException {
        // Only the SHA-1 check is optional. A null onChunk is skipped in save.
        save(open(url, "GET", READ), target, sha1OrNull, onChunk);
    }

    /** Потокове GET у файл. */
    public static void getToFile(String url, Path target, String... headerPairs) throws IOException {
        save(open(url, "GET", READ, headerPairs), target, null, null);
    }

    /**
     * Завантаження з докачуванням: частина лежить у {@code target + ".part"}. Перевіряє SHA-256,
     * а без нього — розмір. {@code onDone} отримує скільки вже є всього; скасування —
     * {@link CancellationException} (частина лишається для наступного разу).
     */
    public static void downloadResumable(String url, Path target, String sha256, long size,
                                         LongConsumer onDone, BooleanSupplier cancelled) throws IOException {
        // The partial file sits next to the target, for example pack.zip.part for pack.zip.
        Path part = target.resolveSibling(target.getFileName() + ".part");
        Files.createDirectories(target.toAbsolutePath().getParent());
        long have = Files.exists(part) ? Files.size(part) : 0;
        // A part longer than the expected size cannot be a prefix of the file, so it is deleted
        // and the download starts from zero.
        if (size > 0 && have > size) {
            Files.delete(part);
            have = 0;
        }
        // With a known size and a part of exactly that size, nothing is requested and only
        // verification runs. An unknown size (zero or less) always sends a request.
        if (size <= 0 || have < size) {
            // Resuming asks for bytes from have onward. With have = 1000 the header is "Range:
            // bytes=1000-".
            HttpURLConnection c = have > 0
                    ? open(url, "GET", READ, "Range", "bytes=" + have + "-")
                    : open(url, "GET", READ);
            // Сервер, що не вміє Range, шле весь файл заново.
            if (c.getResponseCode() != 206) have = 0;
            // have selects the open mode: after a 206 the new bytes are appended to the existing
            // part; otherwise the part is truncated and rewritten from zero.
            try (InputStream in = c.getInputStream();
                 OutputStream out = Files.newOutputStream(part, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                         have > 0 ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    // Checked once per block, after it is read and before it is written. Bytes
                    // already written stay in the part.
                    if (cancelled != null && cancelled.getAsBoolean()) {
                        c.disconnect();
                        throw new CancellationException();
                    }
                    out.write(buf, 0, n);
                    have += n;
                    // Reports the running total, including bytes from earlier runs, not the size
                    // of this block.
                    if (onDone != null) onDone.accept(have);
                }
            }
        }
        // A non-blank SHA-256 takes precedence. Without one the part must match the size, and with
        // no known size any part is accepted.
        boolean ok = sha256 != null && !sha256.isBlank()
                ? Hash.matches(part, "SHA-256", sha256)
                : size <= 0 || Files.size(part) == size;
        if (!ok) {
            // A failed check deletes the part, so the next attempt starts from zero.
            Files.deleteIfExists(part);
            throw new IOException(Lang.t("Контрольна сума не збігається: ") + target.getFileName());
        }
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** POST сирого файла; {@code sentSoFar} отримує скільки вже надіслано всього. */
    public static String postFile(String url, Path file, LongConsumer sentSoFar, Duration timeout) throws IOException {
        return text(upload(url, "POST", file, sentSoFar, timeout));
    }

    /** PUT сирого файла. */
    public static String putFile(String url, Path file, String... headerPairs) throws IOException {
        return text(upload(url, "PUT", file, null, READ, headerPairs));
    }

    // ---- нутрощі ----

    private static String sendJson(String method, String url, String json, Duration timeout, String... headerPairs)
            throws IOException {
        // The JSON string is sent as UTF-8 bytes.
        return text(open(url, method, timeout, json.getBytes(StandardCharsets.UTF_8), "application/json", headerPairs));
    }

    private static HttpURLConnection open(String url, String method, Duration timeout, String... headerPairs)
            throws IOException {
        return open(url, method, timeout, null, null, headerPairs);
    }

    /** Відкриває з'єднання, шле тіло й перевіряє код відповіді. */
    private static HttpURLConnection open(String url, String method, Duration timeout, byte[] body, String type,
                                          String... headerPairs) throws IOException {
        HttpURLConnection c = connection(url, method, timeout, headerPairs);
        if (body != null) {
            c.setRequestProperty("Content-Type", type);
            c.setDoOutput(true);
            // Fixed-length streaming sends body.length as Content-Length and writes the body
            // straight to the connection.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // For requests without a body, getResponseCode inside check is what performs the exchange.
        check(c);
        return c;
    }

    private static HttpURLConnection connection(String url, String method, Duration timeout, String... headerPairs)
            throws IOException {
        // Reads the current proxy value, so a later configureProxy call affects new connections,
        // not those already open.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(proxy);
        c.setRequestMethod(method);
        c.setConnectTimeout(CONNECT_MS);
        // toMillis is capped at Integer.MAX_VALUE before the int cast, so a very long Duration
        // cannot overflow.
        c.setReadTimeout((int) Math.min(Integer.MAX_VALUE, timeout.toMillis()));
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", USER_AGENT);
        // Reads the pairs two at a time. With an odd count, the final name that has no value is
        // skipped.
        for (int i = 0; i + 1 < headerPairs.length; i += 2) c.setRequestProperty(headerPairs[i], headerPairs[i + 1]);
        return c;
    }

    private static void check(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        // Any code from 200 to 299 passes.
        if (code / 100 == 2) return;
        String body = "";
        // getErrorStream can return null when there is no error body. In that case body stays
        // empty.
        InputStream err = c.getErrorStream();
        if (err != null) {
            try (err) {
                body = new String(err.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        c.disconnect();
        throw new HttpError(code, body);
    }

    private static HttpURLConnection upload(String url, String method, Path file, LongConsumer sent, Duration timeout,
                                            String... headerPairs) throws IOException {
        HttpURLConnection c = connection(url, method, timeout, headerPairs);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        c.setDoOutput(true);
        // Content-Length is taken from the file size before sending. sent receives the running
        // total after each 64 KiB block.
        c.setFixedLengthStreamingMode(Files.size(file));
        try (InputStream in = Files.newInputStream(file); OutputStream out = c.getOutputStream()) {
            byte[] buf = new byte[64 * 1024];
            long done = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                done += n;
                if (sent != null) sent.accept(done);
            }
        }
        // The response code is read only after the whole file has been written.
        check(c);
        return c;
    }

    private static String text(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            // Decodes the whole body as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Пише тіло відповіді в тимчасовий файл поруч і, якщо SHA-1 (коли задано) збігся, переносить на місце. */
    private static void save(HttpURLConnection c, Path target, String sha1, LongConsumer onChunk) throws IOException {
        Path dir = target.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        // The temporary file is created in the target's own directory, so the final move happens
        // within the same file system.
        Path tmp = Files.createTempFile(dir, target.getFileName().toString(), ".tmp");
        try {
            // Activity receives the announced length, which is −1 when unknown, and then each
            // block's byte count.
            Activity.file(c.getContentLengthLong());
            try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    Activity.chunk(n);
                    if (onChunk != null) onChunk.accept(n);
                }
            }
            // Only a non-blank SHA-1 that does not match throws. The target is then left as it
            // was.
            if (sha1 != null && !sha1.isBlank() && !Hash.matches(tmp, "SHA-1", sha1))
                throw new IOException(Lang.t("Контрольна сума не збігається: ") + target.getFileName());
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file no longer exists, so this deletes only
            // what a failure leaves behind.
            Files.deleteIfExists(tmp);
        }
    }
}
