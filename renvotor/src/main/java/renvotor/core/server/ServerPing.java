/*
 * Asks a game server for its status over TCP with the Server List Ping exchange. It sends a
 * handshake that switches the connection to the status state, then an empty status request, and
 * reads back one length-prefixed packet that carries JSON. Every packet is framed as a VarInt
 * length followed by its body, and writeVarInt and readVarInt do the 7-bits-per-byte encoding.
 * parse turns the JSON into a Status, and text flattens the description. Any I/O or runtime
 * failure along the way ends in null, not an exception.
 */
package renvotor.core.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import renvotor.util.Json;

/** Пінг зі списку серверів гри (Server List Ping): хто онлайн, скільки місць, яка версія. */
public final class ServerPing {

    /** version — не null, може бути порожнім; sample — частина ніків онлайн, яку дав сервер. */
    public record Status(int online, int max, String version, List<String> sample, String motd) {}

    private ServerPing() {}

    /** null — сервер не відповів як слід за timeoutMillis. */
    public static Status query(String host, int port, int timeoutMillis) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            // The same limit applies to every read after connecting, so a server that accepts the
            // connection but never answers ends in a timeout that the catch turns into null.
            socket.setSoTimeout(timeoutMillis);
            OutputStream out = socket.getOutputStream();
            // Рукостискання: протокол (-1 — «будь-який»), адреса, порт, наступний стан 1 (статус).
            ByteArrayOutputStream hs = new ByteArrayOutputStream();
            hs.write(0x00);
            writeVarInt(hs, -1);
            byte[] h = host.getBytes(StandardCharsets.UTF_8);
            writeVarInt(hs, h.length);
            hs.write(h);
            // The port goes out as two bytes, high byte first: 25565 (0x63DD) is sent as 0x63 and
            // then 0xDD.
            hs.write(port >> 8 & 0xff);
            hs.write(port & 0xff);
            writeVarInt(hs, 1);
            packet(out, hs.toByteArray());
            // The status request is a packet whose body is only packet id 0, with no fields.
            packet(out, new byte[] {0x00});
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The first VarInt is the packet length. It is skipped because the JSON string carries
            // its own length prefix.
            readVarInt(in);
            if (readVarInt(in) != 0x00) return null;
            // A negative length makes the array allocation throw NegativeArraySizeException, which
            // is a RuntimeException and so also yields null.
            byte[] text = new byte[readVarInt(in)];
            in.readFully(text);
            return parse(Json.parse(new String(text, StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static Status parse(Json j) {
        Json players = j.get("players");
        List<String> sample = new ArrayList<>();
        for (Json p : players.get("sample")) {
            String name = p.get("name").string("");
            // Blank names are dropped, so the sample may be shorter than the list the server sent.
            if (!name.isBlank()) sample.add(name);
        }
        return new Status(players.get("online").asInt(0), players.get("max").asInt(0),
                j.get("version").get("name").string(""), sample, text(j.get("description")));
    }

    /** Опис буває рядком або компонентом тексту з extra. */
    private static String text(Json c) {
        if (c.isString()) return c.string("");
        StringBuilder sb = new StringBuilder(c.get("text").string(""));
        // Each extra part may itself be a string or a component, so the recursion follows nested
        // parts depth-first in document order.
        for (Json e : c.get("extra")) sb.append(text(e));
        return sb.toString();
    }

    private static void packet(OutputStream out, byte[] body) throws IOException {
        ByteArrayOutputStream len = new ByteArrayOutputStream();
        writeVarInt(len, body.length);
        out.write(len.toByteArray());
        out.write(body);
    }

    static void writeVarInt(ByteArrayOutputStream out, int value) {
        // While any bits above the low seven remain, it emits those seven bits with the
        // continuation bit set. 300 becomes 0xAC 0x02. The unsigned shift makes -1 end after five
        // bytes (0xFF 0xFF 0xFF 0xFF 0x0F) instead of looping.
        while ((value & ~0x7f) != 0) {
            out.write(value & 0x7f | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        // It reads at most five bytes (shifts 0 to 28). A fifth byte that still has the
        // continuation bit set ends in the exception below.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }
}
