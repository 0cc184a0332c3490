package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Random;

import org.json.JSONObject;

/**
 * Stand-in for the launcher maker's model catalogue (models.example); not the product's code.
 * {@code /ai/tclai/tclai.json} describes the model «tclai» and {@code /ai/tclai/tclai.gguf} is its
 * file: 8 MB of seeded noise behind a GGUF header, written to a temp file on the first request,
 * with its real size and SHA-256. Downloads resume ({@code Range}).
 */
final class Models implements HttpHandler {

    private static final String FILE = "tclai.gguf";
    private Path file;
    private String manifest;

    private synchronized void build() throws IOException {
        if (file != null) return;
        Path f = Files.createTempFile("stand-model-", ".gguf");
        f.toFile().deleteOnExit();
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        Random noise = new Random(11434);
        byte[] block = new byte[1 << 16];
        try (OutputStream out = new DigestOutputStream(Files.newOutputStream(f), sha)) {
            out.write("GGUF".getBytes(StandardCharsets.US_ASCII));
            for (int i = 0; i < 128; i++) {
                noise.nextBytes(block);
                out.write(block);
            }
        }
        manifest = new JSONObject().put("name", "tclai").put("file", FILE).put("size", Files.size(f))
                .put("sha256", HexFormat.of().formatHex(sha.digest()))
                .put("system", "You are TCL AI.").put("parameters", new JSONObject().put("temperature", 0.6))
                .toString();
        file = f;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        build();
        switch (ex.getRequestURI().getPath()) {
            case "/ai/tclai/tclai.json" -> Web.json(ex, 200, manifest);
            case "/ai/tclai/" + FILE -> Web.file(ex, file, "application/octet-stream");
            default -> Web.text(ex, 404, "not found");
        }
    }
}
