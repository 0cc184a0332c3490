/*
 * Opens and closes a TCP port on the local router, first over UPnP IGD and then, when that finds
 * nothing or fails, over NAT-PMP. Each successful mapping is appended to port-mappings.json with
 * the details needed to delete it later. close() and closeAll() work only from that file, not by
 * asking the router. Every read of the file parses a new Json, and the write paths (remember,
 * forget, router(String)) are synchronized on the class so their read-modify-write steps do not
 * interleave. NAT-PMP mappings expire, so the first one starts a background task that re-requests
 * every stored NAT-PMP mapping. UPnP discovery goes through SSDP, an XML device description and
 * SOAP calls over HTTP.
 */
package renvotor.core.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Відкриває порт сервера на роутері: спершу UPnP IGD, потім NAT-PMP. Відкриті порти
 * записані в port-mappings.json, тож закрити їх можна й після падіння лаунчера.
 */
public final class PortMapper {

    private static final String SSDP = "239.255.255.250";
    private static final String IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
    /**
     * Lifetime in seconds requested for NAT-PMP mappings. The renewal period below is half of it.
     */
    private static final long NATPMP_LIFETIME = 7200;
    /**
     * Created lazily by keepRenewing() and never shut down. Its thread is a daemon, so it does not
     * keep the process alive.
     */
    private static ScheduledExecutorService renew;

    /** Відкритий порт: зовнішня адреса роутера (може бути null) і наша адреса, куди він веде. */
    public record Opened(String externalIp, String localIp) {}

    private PortMapper() {}

    private static Path file() {
        return Dirs.root().resolve("port-mappings.json");
    }

    /**
     * A missing or unparseable file gives a fresh state with an empty router and no open ports.
     */
    private static synchronized Json state() {
        try {
            if (Files.exists(file())) return Json.parse(Dirs.readString(file()));
        } catch (IOException | RuntimeException ignored) {
            // зіпсований файл — починаємо з чистого
        }
        return Json.object().put("router", "").put("open", Json.array());
    }

    /**
     * A write failure is only printed, so the in-memory change is lost and the mapping will not be
     * remembered for closing later.
     */
    private static synchronized void store(Json state) {
        try {
            Dirs.writeString(file(), state.pretty());
        } catch (IOException e) {
            System.err.println("port-mappings.json: " + e.getMessage());
        }
    }

    /** Адреса роутера з налаштувань; "" — шукати самим (SSDP і шлюз системи). */
    public static String router() {
        return state().get("router").string("").trim();
    }

    /**
     * Null is stored as "", which means auto-discovery.
     */
    public static synchronized void router(String address) {
        store(state().put("router", address == null ? "" : address.trim()));
    }

    /** Шлюз для NAT-PMP: із налаштувань або з таблиці маршрутів. */
    private static String gateway() {
        // A configured router wins. Otherwise the first gateway from the routing table is used,
        // and null means none was found.
        String r = router();
        if (!r.isEmpty()) return r;
        List<String> gws = NatPmp.fromRoutingTable();
        return gws.isEmpty() ? null : gws.get(0);
    }

    /** Чи відповідає роутер, що вміє відкривати порти сам. */
    public static boolean available() {
        // Tries UPnP first, which can take the full SSDP timeout, then a NAT-PMP external-address
        // query to the gateway.
        if (discover() != null) return true;
        String gw = gateway();
        return gw != null && NatPmp.externalAddress(gw) != null;
    }

    /** Відкриває TCP-порт на цей комп'ютер; null — роутер не відкрив. */
    public static Opened open(int port, Consumer<String> log) {
        // When UPnP discovery succeeds, the result is {controlURL, serviceType}.
        String[] igd = discover();
        if (igd != null) {
            try {
                // The internal client is the local interface address that routes to the router's
                // host, not an arbitrary local address.
                String local = localAddressTowards(URI.create(igd[0]).getHost());
                // External and internal ports are the same. A lease of 0 asks for a mapping
                // without expiry, which is why UPnP mappings are not renewed.
                soap(igd[0], igd[1], "AddPortMapping",
                        "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + port + "</NewExternalPort>"
                        + "<NewProtocol>TCP</NewProtocol><NewInternalPort>" + port + "</NewInternalPort>"
                        + "<NewInternalClient>" + local + "</NewInternalClient><NewEnabled>1</NewEnabled>"
                        + "<NewPortMappingDescription>RenvoTor " + port + "</NewPortMappingDescription>"
                        + "<NewLeaseDuration>0</NewLeaseDuration>");
                // Recorded before the external IP query, so even if that query fails, the mapping
                // can still be closed later.
                remember(Json.object().put("port", port).put("via", "upnp")
                        .put("control", igd[0]).put("service", igd[1]).put("local", local));
                log.accept(Lang.t("Роутер відкрив порт ") + port + Lang.t(" (UPnP) на ") + local);
                String ip;
                // The external IP is optional. A failure or empty answer becomes a null
                // externalIp, not an error.
                try {
                    ip = tag(soap(igd[0], igd[1], "GetExternalIPAddress", ""), "NewExternalIPAddress");
                } catch (IOException e) {
                    ip = "";
                }
                return new Opened(ip.isEmpty() ? null : ip, local);
            } catch (IOException e) {
                log.accept(Lang.t("UPnP: роутер не відкрив порт — ") + e.getMessage());
            }
        }
        // Reached when there is no UPnP router or AddPortMapping threw. A null gateway skips
        // NAT-PMP entirely.
        String gw = gateway();
        NatPmp.Mapping m = gw == null ? null : NatPmp.map(gw, port, port, NATPMP_LIFETIME);
        if (m == null) {
            log.accept(Lang.t("Роутер не відкриває порти сам (немає UPnP і NAT-PMP) — ")
                    + Lang.t("порт ") + port + Lang.t(" треба прокинути вручну."));
            return null;
        }
        // NAT-PMP may grant a different external port than requested, so the granted one is stored
        // and logged.
        remember(Json.object().put("port", port).put("via", "natpmp").put("gateway", gw)
                .put("external", m.externalPort()));
        // Must follow remember(), because each renewal run reads the open list from the file.
        keepRenewing();
        log.accept(Lang.t("Роутер відкрив порт ") + port + Lang.t(" (NAT-PMP), зовнішній ") + m.externalPort());
        String local;
        try {
            local = localAddressTowards(gw);
        } catch (IOException e) {
            local = "";
        }
        // The external address is queried again here and may be null. An empty local address means
        // the route lookup failed.
        return new Opened(NatPmp.externalAddress(gw), local);
    }

    /**
     * Answers from the stored state only, so a mapping removed on the router itself still counts
     * as open.
     */
    public static boolean isOpen(int port) {
        for (Json m : state().get("open")) if (m.get("port").asInt(0) == port) return true;
        return false;
    }

    /**
     * Iterates a freshly parsed copy, so forget() rewriting the file inside unmap() does not
     * disturb the loop.
     */
    public static void close(int port, Consumer<String> log) {
        for (Json m : state().get("open")) {
            if (m.get("port").asInt(0) == port) unmap(m, log);
        }
    }

    public static void closeAll(Consumer<String> log) {
        for (Json m : state().get("open")) {
            unmap(m, log);
        }
    }

    /**
     * On failure the entry is kept in the file, so a later close can retry it.
     */
    private static void unmap(Json m, Consumer<String> log) {
        int port = m.get("port").asInt(0);
        // UPnP entries are deleted by SOAP at the stored control URL. The others go through
        // NAT-PMP, where a request with lifetime 0 asks the gateway to drop the mapping.
        if ("upnp".equals(m.get("via").string(""))) {
            try {
                soap(m.get("control").string(""), m.get("service").string(""), "DeletePortMapping",
                        "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + port
                        + "</NewExternalPort><NewProtocol>TCP</NewProtocol>");
            } catch (IOException e) {
                log.accept(Lang.t("Не вдалося закрити порт ") + port + ": " + e.getMessage());
                return;
            }
        } else if (NatPmp.map(m.get("gateway").string(""), port, 0, 0) == null) {
            log.accept(Lang.t("Не вдалося закрити порт ") + port + Lang.t(" (NAT-PMP)"));
            return;
        }
        // Removed from the file only after the router confirmed the deletion.
        forget(port);
        log.accept(Lang.t("Порт ") + port + Lang.t(" на роутері закрито."));
    }

    /**
     * Drops any earlier entry for the same port before appending, so the file holds at most one
     * entry per port.
     */
    private static synchronized void remember(Json mapping) {
        Json s = state();
        Json open = Json.array();
        for (Json m : s.get("open")) {
            if (m.get("port").asInt(0) != mapping.get("port").asInt(0)) open.add(m);
        }
        store(s.put("open", open.add(mapping)));
    }

    private static synchronized void forget(int port) {
        Json s = state();
        Json open = Json.array();
        for (Json m : s.get("open")) if (m.get("port").asInt(0) != port) open.add(m);
        store(s.put("open", open));
    }

    /** NAT-PMP тримає порт обмежений час: поновлюємо кожні півстроку. */
    private static synchronized void keepRenewing() {
        // Only the first call creates the scheduler. Later calls return at once.
        if (renew != null) return;
        renew = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "port-renew");
            t.setDaemon(true);
            return t;
        });
        // The first run and the period are both 3600 s (7200 / 2). Each run re-reads the file, so
        // ports closed in the meantime stop being renewed, and renewal failures are ignored.
        renew.scheduleAtFixedRate(() -> {
            for (Json m : state().get("open")) {
                if ("natpmp".equals(m.get("via").string(""))) {
                    int port = m.get("port").asInt(0);
                    NatPmp.map(m.get("gateway").string(""), port, port, NATPMP_LIFETIME);
                }
            }
        }, NATPMP_LIFETIME / 2, NATPMP_LIFETIME / 2, TimeUnit.SECONDS);
    }

    /* ============================== UPnP ============================== */

    /** SSDP-пошук роутера; {controlURL, serviceType} служби WANIP/WANPPP або null. */
    private static String[] discover() {
        // A configured router is asked directly by unicast, otherwise the SSDP multicast group is
        // used. The ST line asks only for Internet gateway devices, and MX 2 lets responders delay
        // up to 2 seconds.
        String r = router();
        String msg = "M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP + ":1900\r\nMAN: \"ssdp:discover\"\r\n"
                + "MX: 2\r\nST: " + IGD + "\r\n\r\n";
        byte[] out = msg.getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            // Відомий роутер питаємо напряму, інакше — усю мережу.
            InetAddress to = InetAddress.getByName(r.isEmpty() ? SSDP : r);
            socket.send(new DatagramPacket(out, out.length, new InetSocketAddress(to, 1900)));
            // The 2.5 s timeout applies to each receive. The loop ends when a reply yields a
            // usable service or when a receive times out, which returns null.
            socket.setSoTimeout(2500);
            byte[] buf = new byte[2048];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String reply = new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII);
                for (String line : reply.split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("location:")) {
                        // "location:" is 9 characters. The rest is the URL of the device
                        // description, fetched and searched for a WAN connection service.
                        String[] svc = service(line.substring(9).trim());
                        if (svc != null) return svc;
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            return null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Опис пристрою → керівна адреса WANIPConnection чи WANPPPConnection. */
    private static String[] service(String location) {
        try {
            // External entities and DTD loading are turned off, so the description fetched from
            // the network cannot make the parser load other resources.
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = f.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(http(location, null, null)));
            NodeList services = doc.getElementsByTagName("service");
            for (int i = 0; i < services.getLength(); i++) {
                Element s = (Element) services.item(i);
                String type = text(s, "serviceType");
                if (type.contains("WANIPConnection") || type.contains("WANPPPConnection")) {
                    // The first WANIPConnection or WANPPPConnection service wins. Its controlURL,
                    // often a bare path, is resolved against the description URL's scheme, host
                    // and port.
                    return new String[] {URI.create(location).resolve(text(s, "controlURL")).toString(), type};
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static String text(Element e, String tag) {
        NodeList n = e.getElementsByTagName(tag);
        return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
    }

    /**
     * The service type is both the namespace of the action element and, in the SOAPAction header,
     * the "service#action" value. args is inserted as raw XML.
     */
    private static String soap(String control, String service, String action, String args) throws IOException {
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                + " xmlns:u=\"" + service + "\">" + args + "</u:" + action + "></s:Body></s:Envelope>";
        return new String(http(control, body, "\"" + service + "#" + action + "\""), StandardCharsets.UTF_8);
    }

    /** Роутер у своїй мережі: без проксі. */
    private static byte[] http(String url, String body, String soapAction) throws IOException {
        // Connect and read timeouts of 3 s and 5 s keep a silent router from blocking the caller
        // indefinitely.
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection(Proxy.NO_PROXY);
        c.setConnectTimeout(3000);
        c.setReadTimeout(5000);
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            c.setRequestProperty("SOAPAction", soapAction);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // Codes from 400 up read the error stream, which may be null. Such answers become an
        // IOException carrying the UPnP errorDescription when the body has one.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] data = in == null ? new byte[0] : in.readAllBytes();
            if (code >= 400) {
                String err = tag(new String(data, StandardCharsets.UTF_8), "errorDescription");
                throw new IOException("HTTP " + code + (err.isEmpty() ? "" : " " + err));
            }
            return data;
        }
    }

    /**
     * Plain text search, not XML parsing. For "<x>5</x>" and tag "x": a = 0, b = 4, and
     * substring(3, 4) gives "5". A missing tag gives "".
     */
    private static String tag(String xml, String tag) {
        int a = xml.indexOf("<" + tag + ">");
        int b = xml.indexOf("</" + tag + ">");
        return a < 0 || b < a ? "" : xml.substring(a + tag.length() + 2, b).trim();
    }

    /** Адреса цього комп'ютера, з якої видно роутер. */
    static String localAddressTowards(String host) throws IOException {
        try (DatagramSocket s = new DatagramSocket()) {
            // Connecting a UDP socket sends no packets. It only picks the route, so the local
            // address is that of the interface facing the host.
            s.connect(InetAddress.getByName(host), 1900);
            return s.getLocalAddress().getHostAddress();
        }
    }
}
