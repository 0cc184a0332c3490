package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.server.GameServer;

/**
 * Stand-in for the Minecraft server status service api.mcsrvstat.us (v3), which checks a
 * server from the internet; not the product's code. Its internet is small: a name resolves
 * through the dynamic-DNS stand-ins ({@link #NAMES}), and only the stand-in router's external
 * address leads anywhere — through that router's port mappings to a real server-list ping.
 */
final class McSrvStat implements HttpHandler {

    /** Host names the dynamic-DNS stand-ins have pointed somewhere: name → IPv4. */
    static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        // /3/<host>[:<port>]
        String address = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(3), StandardCharsets.UTF_8);
        int colon = address.lastIndexOf(':');
        String host = colon > 0 ? address.substring(0, colon) : address;
        int port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : 25565;
        String ip = host.matches("\\d{1,3}(\\.\\d{1,3}){3}") ? host : NAMES.getOrDefault(host.toLowerCase(), "");
        String head = "\"ip\":\"" + ip + "\",\"port\":" + port + ",\"hostname\":\"" + host + "\"";
        InetSocketAddress inside = ip.equals(Router.EXTERNAL) ? Router.MAPPINGS.get(port) : null;
        String status = inside == null ? null : ping(inside);
        if (status == null) {
            Web.json(ex, 200, "{\"online\":false," + head + ",\"debug\":{\"ping\":false,\"dns\":" + !ip.isEmpty() + "}}");
            return;
        }
        java.util.regex.Matcher v = java.util.regex.Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"")
                .matcher(field(status, "version"));
        Web.json(ex, 200, "{\"online\":true," + head + ",\"debug\":{\"ping\":true},\"players\":"
                + field(status, "players") + ",\"version\":\"" + (v.find() ? v.group(1) : "") + "\"}");
    }

    /** The object under "key" in a status JSON, by brace counting. */
    private static String field(String json, String key) {
        int at = json.indexOf("\"" + key + "\"");
        int from = json.indexOf('{', at);
        int depth = 0;
        for (int i = from; i < json.length(); i++) {
            if (json.charAt(i) == '{') depth++;
            if (json.charAt(i) == '}' && --depth == 0) return json.substring(from, i + 1);
        }
        return "{}";
    }

    /** Server-list ping (handshake, status request) → the status JSON, or null. */
    private static String ping(InetSocketAddress to) {
        try (Socket s = new Socket()) {
            s.connect(to, 3000);
            s.setSoTimeout(3000);
            ByteArrayOutputStream hs = new ByteArrayOutputStream();
            hs.write(0);
            GameServer.writeVarInt(hs, 765);
            byte[] h = to.getHostString().getBytes(StandardCharsets.UTF_8);
            GameServer.writeVarInt(hs, h.length);
            hs.write(h);
            hs.write(to.getPort() >> 8);
            hs.write(to.getPort() & 0xff);
            GameServer.writeVarInt(hs, 1);
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            GameServer.writeVarInt(all, hs.size());
            all.write(hs.toByteArray());
            all.write(new byte[] {1, 0});
            out.write(all.toByteArray());
            DataInputStream in = new DataInputStream(s.getInputStream());
            GameServer.varInt(in);
            GameServer.varInt(in);
            byte[] json = in.readNBytes(GameServer.varInt(in));
            return new String(json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
