package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the launcher maker's download host (downloads.example); not the product's code.
 * Under {@code /mods/mclskin/} it serves stand-in jars of the MCL Skin mod (a mod descriptor and
 * nothing else, built at start) and the manifest {@code mclskin.json} that names the jar for each
 * loader with its SHA-1. Under {@code /ai/ollama/} it serves the manifest {@code ollama.json} (file,
 * size, SHA-256) of Ollama's Windows installer and a stand-in of that installer, which only names
 * itself: the launcher runs it on Windows alone.
 */
final class Downloads implements HttpHandler {

    private static final String VERSION = "1.0.0";
    /** File name → jar bytes. */
    private static final Map<String, byte[]> FILES = new LinkedHashMap<>();
    private static final String MANIFEST;
    private static final byte[] OLLAMA_SETUP = "stand-in for OllamaSetup.exe; not a program\n".getBytes(StandardCharsets.UTF_8);

    static {
        StringBuilder loaders = new StringBuilder();
        for (String loader : new String[] {"fabric", "quilt", "forge", "neoforge"}) {
            // Quilt loads Fabric mods: it gets the Fabric build.
            String build = loader.equals("quilt") ? "fabric" : loader;
            String file = "mclskin-" + build + "-" + VERSION + ".jar";
            byte[] jar = FILES.computeIfAbsent(file, f -> jar(build));
            if (loaders.length() > 0) loaders.append(',');
            loaders.append('"').append(loader).append("\":{\"file\":\"").append(file)
                    .append("\",\"sha1\":\"").append(Web.digest("SHA-1", jar)).append("\"}");
        }
        MANIFEST = "{\"version\":\"" + VERSION + "\",\"loaders\":{" + loaders + "}}";
    }

    private static byte[] jar(String loader) {
        String descriptor = switch (loader) {
            case "fabric" -> "{\"schemaVersion\":1,\"id\":\"mclskin\",\"version\":\"" + VERSION
                    + "\",\"name\":\"MCL Skin\",\"environment\":\"client\"}";
            default -> "modLoader=\"javafml\"\nloaderVersion=\"[1,)\"\nlicense=\"stand-in\"\n[[mods]]\n"
                    + "modId=\"mclskin\"\nversion=\"" + VERSION + "\"\ndisplayName=\"MCL Skin\"\n";
        };
        String name = switch (loader) {
            case "fabric" -> "fabric.mod.json";
            case "neoforge" -> "META-INF/neoforge.mods.toml";
            default -> "META-INF/mods.toml";
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry e = new ZipEntry(name);
            e.setTime(0);
            zip.putNextEntry(e);
            zip.write(descriptor.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/ai/ollama/ollama.json")) {
            Web.json(ex, 200, "{\"file\":\"OllamaSetup.exe\",\"size\":" + OLLAMA_SETUP.length
                    + ",\"sha256\":\"" + Web.digest("SHA-256", OLLAMA_SETUP) + "\"}");
            return;
        }
        if (path.equals("/ai/ollama/OllamaSetup.exe")) {
            Web.send(ex, 200, "application/octet-stream", OLLAMA_SETUP);
            return;
        }
        if (path.equals("/mods/mclskin/mclskin.json")) {
            Web.json(ex, 200, MANIFEST);
            return;
        }
        byte[] jar = path.startsWith("/mods/mclskin/") ? FILES.get(path.substring(14)) : null;
        if (jar == null) Web.text(ex, 404, "not found");
        else Web.send(ex, 200, "application/java-archive", jar);
    }
}
