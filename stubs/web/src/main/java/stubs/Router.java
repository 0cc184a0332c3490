/*
 * Answers SSDP gateway searches, serves one IGD description and a SOAP control endpoint over HTTP,
 * and handles NAT-PMP packets. Both protocols write into the shared MAPPINGS table. start binds
 * every socket to the given address and runs the two UDP loops on daemon threads.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a home router with UPnP IGD (SSDP on UDP 1900, description and SOAP control on
 * HTTP 5000) and NAT-PMP (UDP 5351); not the product's code. It answers on the stand's address
 * only, so the launcher reaches it when its router setting names that address. Its port
 * mappings are kept in memory and read by the outside-probe stand-in ({@link McSrvStat}), which
 * plays a player connecting from the internet to {@link #EXTERNAL}.
 */
public final class Router {

    /** The router's address on the internet side (a documentation range: nothing is sent there). */
    public static final String EXTERNAL = "203.0.113.7";
    static final int HTTP = 5000;
    private static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";

    /** External TCP port → the LAN address and port it leads to. */
    static final Map<Integer, InetSocketAddress> MAPPINGS = new ConcurrentHashMap<>();

    private Router() {}

    public static void start(String ip) throws IOException {
        InetAddress at = InetAddress.getByName(ip);
        HttpServer http = HttpServer.create(new InetSocketAddress(at, HTTP), 16);
        http.createContext("/", Router::http);
        http.start();
        DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress(at, 1900));
        DatagramSocket pmp = new DatagramSocket(new InetSocketAddress(at, 5351));
        daemon(() -> loop(ssdp, ip, true), "router-ssdp");
        daemon(() -> loop(pmp, ip, false), "router-natpmp");
        System.out.println("[router] UPnP and NAT-PMP on " + ip + ", external address " + EXTERNAL);
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void loop(DatagramSocket socket, String ip, boolean ssdp) {
        byte[] buf = new byte[2048];
        while (true) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                byte[] out = ssdp ? search(new String(buf, 0, in.getLength(), StandardCharsets.US_ASCII), ip)
                        : natPmp(ByteBuffer.wrap(buf, 0, in.getLength()), in.getAddress());
                if (out != null) socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** SSDP M-SEARCH for a gateway → where its description lies. */
    private static byte[] search(String msg, String ip) {
        if (!msg.startsWith("M-SEARCH") || !(msg.contains("InternetGatewayDevice") || msg.contains("ssdp:all")
                || msg.contains("upnp:rootdevice"))) return null;
        System.out.println("[router] M-SEARCH");
        // The reply always carries the InternetGatewayDevice search target, even for ssdp:all or
        // upnp:rootdevice, whereas a real device echoes the target it was asked for.
        return ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                + "LOCATION: http://" + ip + ":" + HTTP + "/rootDesc.xml\r\nSERVER: stand-in router UPnP/1.1\r\n"
                + "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n"
                + "USN: uuid:stand-in-router::urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
    }

    /** NAT-PMP: op 0 external address; op 1/2 map UDP/TCP, lifetime 0 removes. */
    private static byte[] natPmp(ByteBuffer in, InetAddress from) {
        if (in.remaining() < 2 || in.get(0) != 0) return null;
        int op = in.get(1);
        ByteBuffer out = ByteBuffer.allocate(op == 0 ? 12 : 16);
        // The epoch field is wall-clock seconds modulo 100000, not seconds since the mapping table
        // started as RFC 6886 defines, and the result code is always 0.
        out.put((byte) 0).put((byte) (128 + op)).putShort((short) 0)
                .putInt((int) (System.currentTimeMillis() / 1000 % 100000));
        if (op == 0) {
            for (String part : EXTERNAL.split("\\.")) out.put((byte) Integer.parseInt(part));
            return out.array();
        }
        // Opcodes 1 and 2 share one table keyed by external port, so UDP and TCP are not kept
        // apart, and granted lifetimes never expire. Any opcode other than 0 is treated as a
        // mapping, where RFC 6886 answers result code 5.
        if (in.remaining() < 12) return null;
        int internal = in.getShort(4) & 0xffff;
        int external = in.getShort(6) & 0xffff;
        long life = in.getInt(8) & 0xffffffffL;
        if (life == 0) {
            MAPPINGS.values().removeIf(a -> a.getPort() == internal && a.getAddress().equals(from));
            external = 0;
        } else {
            if (external == 0) external = internal;
            MAPPINGS.put(external, new InetSocketAddress(from, internal));
        }
        System.out.println("[router] NAT-PMP " + (life == 0 ? "unmap " : "map ") + external + " → " + from.getHostAddress() + ":" + internal);
        return out.putShort((short) internal).putShort((short) external).putInt((int) life).array();
    }

    /**
     * Any GET, whatever its path, gets the root description, including the SCPD and event URLs.
     */
    private static void http(HttpExchange ex) throws IOException {
        try {
            if (ex.getRequestMethod().equals("GET")) {
                Web.send(ex, 200, "text/xml", description().getBytes(StandardCharsets.UTF_8));
                return;
            }
            String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
            action = action.substring(action.indexOf('#') + 1);
            String body = Web.bodyText(ex);
            System.out.println("[router] " + action);
            String reply = "";
            switch (action) {
                case "AddPortMapping" -> {
                    int port = Integer.parseInt(arg(body, "NewExternalPort"));
                    MAPPINGS.put(port, new InetSocketAddress(arg(body, "NewInternalClient"),
                            Integer.parseInt(arg(body, "NewInternalPort"))));
                }
                case "DeletePortMapping" -> {
                    if (MAPPINGS.remove(Integer.parseInt(arg(body, "NewExternalPort"))) == null) {
                        fault(ex, 714, "NoSuchEntryInArray");
                        return;
                    }
                }
                case "GetExternalIPAddress" -> reply = "<NewExternalIPAddress>" + EXTERNAL + "</NewExternalIPAddress>";
                default -> {
                    fault(ex, 401, "Invalid Action");
                    return;
                }
            }
            Web.send(ex, 200, "text/xml", envelope("<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">"
                    + reply + "</u:" + action + "Response>").getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            fault(ex, 402, "Invalid Args");
        } finally {
            ex.close();
        }
    }

    private static String arg(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
        if (!m.find()) throw new IllegalArgumentException(name);
        return m.group(1).trim();
    }

    private static void fault(HttpExchange ex, int code, String text) throws IOException {
        Web.send(ex, 500, "text/xml", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError"
                + "</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                + "</errorCode><errorDescription>" + text + "</errorDescription></UPnPError></detail></s:Fault>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
                + "<minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1"
                + "</deviceType><friendlyName>Stand-in router</friendlyName><deviceList><device><deviceType>"
                + "urn:schemas-upnp-org:device:WANDevice:1</deviceType><deviceList><device><deviceType>"
                + "urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType><serviceList><service><serviceType>"
                + SERVICE + "</serviceType><serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>"
                + "<controlURL>/ctl/IPConn</controlURL><eventSubURL>/evt/IPConn</eventSubURL><SCPDURL>/WANIPCn.xml"
                + "</SCPDURL></service></serviceList></device></deviceList></device></deviceList></device></root>";
    }
}
