/*
 * Tests the server status query against a one-shot loopback listener that decodes the client's
 * handshake and status request and replies with a hand-built status packet. Each test opens a
 * ServerSocket on a free loopback port and starts answerOnce on it. It then calls ServerPing.query
 * and compares the parsed Status with the expected one, and the handshake fields the listener
 * echoed with what the client had to send. The failure cases use a port whose socket is already
 * closed and a listener that never accepts, and both must yield null.
 */
package renvotor.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class ServerPingTest {

    /** One status exchange on a loopback socket; returns what the client sent in its handshake. */
    private static CompletableFuture<String> answerOnce(ServerSocket server, String json) {
        // Runs on the common pool so the blocking accept and reads overlap the query made on the
        // test thread.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                // The first VarInt is the handshake's packet length, read only to skip it.
                ServerPing.readVarInt(in);
                int id = ServerPing.readVarInt(in);
                int protocol = ServerPing.readVarInt(in);
                String host = new String(in.readNBytes(ServerPing.readVarInt(in)), StandardCharsets.UTF_8);
                int port = in.readUnsignedShort();
                int next = ServerPing.readVarInt(in);
                // The status request is a second frame: its length, then its packet id, with no
                // payload.
                int len = ServerPing.readVarInt(in);
                int request = ServerPing.readVarInt(in);
                // Reply framing: packet id 0 and the JSON as a VarInt-length-prefixed UTF-8 string
                // form the body, and the body's byte count is prefixed to the whole.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                ServerPing.writeVarInt(body, 0);
                byte[] text = json.getBytes(StandardCharsets.UTF_8);
                ServerPing.writeVarInt(body, text.length);
                body.write(text);
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                ServerPing.writeVarInt(packet, body.size());
                packet.write(body.toByteArray());
                s.getOutputStream().write(packet.toByteArray());
                return id + " " + protocol + " " + host + " " + port + " " + next + " " + len + " " + request;
            } catch (IOException e) {
                // An I/O failure becomes the result text, so the caller's string comparison
                // reports the exception itself.
                return e.toString();
            }
        });
    }

    @Test
    void statusExchangeReadsPlayersVersionAndDescription() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // more than 127 bytes of JSON: its length needs a two-byte VarInt
            CompletableFuture<String> sent = answerOnce(server, "{\"version\":{\"name\":\"Paper 1.21.1\",\"protocol\":767},"
                    + "\"players\":{\"max\":20,\"online\":2,\"sample\":[{\"name\":\"Steve\",\"id\":\"x\"}]},"
                    + "\"description\":{\"text\":\"Наш \",\"extra\":[{\"text\":\"сервер\"}]}}");
            ServerPing.Status st = ServerPing.query("127.0.0.1", server.getLocalPort(), 3000);
            // Online and max come from players, the version from version.name, and the sample is
            // reduced to names. The motd joins the description text with each extra text: Наш plus
            // сервер.
            assertEquals(new ServerPing.Status(2, 20, "Paper 1.21.1", List.of("Steve"), "Наш сервер"), st);
            // The handshake as the client must send it: packet id 0, protocol -1, the host and
            // port it dialled, next state 1, then a one-byte status request with id 0.
            assertEquals("0 -1 127.0.0.1 " + server.getLocalPort() + " 1 1 0", sent.get());
        }
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Here the description is a bare string and version is absent, which must give an
            // empty version rather than null; this future is never awaited.
            answerOnce(server, "{\"description\":\"Plain\",\"players\":{\"max\":5,\"online\":0}}");
            ServerPing.Status st = ServerPing.query("127.0.0.1", server.getLocalPort(), 3000);
            assertEquals("Plain", st.motd());
            assertEquals("", st.version());
        }
    }

    @Test
    void noAnswerGivesNull() throws Exception {
        int port;
        // Binding and then closing leaves a port number with nothing listening, so the connect is
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        assertNull(ServerPing.query("127.0.0.1", port, 1000));
        // a listener that never answers: the read times out
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The connection still completes through the listen backlog, so this null comes from
            // the read, not the connect.
            assertNull(ServerPing.query("127.0.0.1", silent.getLocalPort(), 500));
        }
    }
}
