/*
 * Plays many outside HTTPS and HTTP hosts at once on one address, routing each request by its Host
 * header to the handler registered in SITES. Before serving, prepare makes a certificate and a
 * hosts file from that same SITES list, so both depend on the static registrations.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside web hosts the launcher calls; not the product's code.
 * One program serves every registered host on one loopback address ({@code STAND_IP},
 * default 127.0.0.1): HTTPS on 443 and HTTP on 80, choosing the handler by the Host header.
 * {@code --prepare <dir>} only writes the stand folder: a certificate naming every host,
 * a trust store and a hosts file. A JVM reaches the stand with
 * {@code -Djdk.net.hosts.file=<dir>/hosts -Djavax.net.ssl.trustStore=<dir>/trust.p12
 * -Djavax.net.ssl.trustStorePassword=renvotor}.
 */
public final class Stand {

    public static final String PASSWORD = "renvotor";

    /** Host name → the handler that plays that service. */
    static final Map<String, HttpHandler> SITES = new LinkedHashMap<>();

    static {
        // One line per outside service: its handler and the host names it answers.
        site(new Cabinet(), "cabinet.example");
        site(new Google(), "accounts.google.com", "www.googleapis.com");
        site(new Mojang(), "piston-meta.mojang.com", "piston-data.mojang.com", "launchermeta.mojang.com",
                "libraries.minecraft.net", "resources.download.minecraft.net");
        site(new ForgeMaven(), "maven.minecraftforge.net", "files.minecraftforge.net", "maven.neoforged.net");
        site(new QuiltMeta(), "meta.quiltmc.org", "maven.quiltmc.org");
        site(new FabricMeta(), "meta.fabricmc.net", "maven.fabricmc.net");
        site(new Modrinth(), "api.modrinth.com", "cdn.modrinth.com", "modrinth.com");
        site(new Updates(), "updates.example");
        site(new OpenMeteo(), "api.open-meteo.com", "geocoding-api.open-meteo.com");
        site(new Nominatim(), "nominatim.openstreetmap.org");
        site(new OsmTiles(), "tile.openstreetmap.org");
        site(new Microsoft(), "login.live.com", "login.microsoftonline.com", "www.microsoft.com",
                "user.auth.xboxlive.com", "xsts.auth.xboxlive.com");
        site(new MinecraftServices(), "api.minecraftservices.com", "api.mojang.com", "sessionserver.mojang.com",
                "textures.minecraft.net");
        site(new Downloads(), "downloads.example");
        site(new Models(), "models.example");
        site(new Paper(), "fill.papermc.io", "fill-data.papermc.io", "api.papermc.io");
        site(new Purpur(), "api.purpurmc.org");
        site(new McSrvStat(), "api.mcsrvstat.us");
        site(new Ipify(), "api.ipify.org");
        site(new DuckDns(), "www.duckdns.org");
        site(new NoIp(), "dynupdate.no-ip.com");
    }

    private static boolean up;

    private Stand() {}

    static void site(HttpHandler handler, String... hosts) {
        for (String h : hosts) SITES.put(h, handler);
    }

    /** The loopback address the stand answers on; several checkouts can each take their own. */
    public static String ip() {
        String ip = System.getenv("STAND_IP");
        return ip == null || ip.isBlank() ? System.getProperty("stand.ip", "127.0.0.1") : ip;
    }

    public static void main(String[] args) throws Exception {
        boolean prepareOnly = args.length > 0 && args[0].equals("--prepare");
        Path dir = Path.of(args.length > 0 ? args[args.length - 1] : "stubs/web/target/stand");
        prepare(dir);
        if (prepareOnly) return;
        Saved.open(dir.resolve("saved.json"));
        serve(dir);
        Files.writeString(dir.resolve("ready"), ip());
        System.out.println("[stand] serving " + SITES.size() + " hosts on " + ip());
    }

    /** Writes the certificate, trust store and hosts file, unless the host list is unchanged. */
    public static void prepare(Path dir) throws IOException, InterruptedException {
        Files.createDirectories(dir);
        StringBuilder hosts = new StringBuilder("127.0.0.1 localhost\n");
        List<String> san = new ArrayList<>(List.of("dns:localhost", "ip:" + ip()));
        for (String h : SITES.keySet()) {
            hosts.append(ip()).append(' ').append(h).append('\n');
            san.add("dns:" + h);
        }
        Path hostsFile = dir.resolve("hosts");
        // The key pair and trust store are rebuilt only when the hosts text differs. Adding a site
        // therefore forces a new certificate whose SAN names it.
        if (Files.exists(dir.resolve("trust.p12")) && Files.exists(hostsFile)
                && Files.readString(hostsFile).contentEquals(hosts)) return;
        Files.deleteIfExists(dir.resolve("stand.p12"));
        Files.deleteIfExists(dir.resolve("trust.p12"));
        keytool(dir, "-genkeypair", "-alias", "stand", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=stand", "-ext", "SAN=" + String.join(",", san),
                "-keystore", "stand.p12", "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool(dir, "-exportcert", "-alias", "stand", "-keystore", "stand.p12",
                "-storepass", PASSWORD, "-file", "stand.cer");
        keytool(dir, "-importcert", "-noprompt", "-alias", "stand", "-file", "stand.cer",
                "-keystore", "trust.p12", "-storetype", "PKCS12", "-storepass", PASSWORD);
        Files.writeString(hostsFile, hosts);
    }

    private static void keytool(Path dir, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    /** Starts HTTPS on 443 and HTTP on 80 with the keys in {@code dir}. */
    public static void serve(Path dir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("stand.p12").toFile())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress at = InetAddress.getByName(ip());
        HttpsServer https = HttpsServer.create(new InetSocketAddress(at, 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(at, 80), 64);
        for (HttpServer s : List.of(https, http)) {
            s.createContext("/", Stand::dispatch);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
        Router.start(ip());
        ModelServer.startDefault(ip());
    }

    /**
     * A Host that names no registered host, once its port is stripped, gets a plain 404. A handler
     * failure becomes a 500 with the exception text if headers are not yet sent.
     */
    private static void dispatch(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT);
        if (host.indexOf(':') > 0) host = host.substring(0, host.indexOf(':'));
        System.out.println("[stand] " + ex.getRequestMethod() + " " + host + ex.getRequestURI());
        HttpHandler site = SITES.get(host);
        try {
            if (site == null) Web.text(ex, 404, "no stand-in for " + host);
            else site.handle(ex);
        } catch (IOException | RuntimeException e) {
            System.out.println("[stand] " + host + ": " + e);
            try {
                Web.text(ex, 500, String.valueOf(e));
            } catch (IOException | RuntimeException ignored) {
                // the answer had already begun
            }
        } finally {
            ex.close();
        }
    }

    /** For tests: starts the stand in this JVM once, unless another process already serves it. */
    public static synchronized void up() {
        // A BindException is taken to mean another process already holds the ports. up is still
        // set, so later calls do nothing.
        if (up) return;
        Path dir = Path.of(System.getProperty("jdk.net.hosts.file", "stand/hosts")).getParent();
        try {
            prepare(dir);
            serve(dir);
        } catch (BindException already) {
            // the stand-in program from the start script answers
        } catch (Exception e) {
            throw new IllegalStateException("stand-in host did not start", e);
        }
        up = true;
    }
}
