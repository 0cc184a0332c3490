/*
 * Serves a release list naming one release, whose download is the locally built launcher jar, read
 * again when its path or modification time changes.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Stand-in for the launcher's update feed ({@code updates.example}); not the product's code.
 * {@code /releases.json} names one newer release (its version and notes from
 * {@code stubs/updates/release.json}) whose file is the launcher build this stand-in finds:
 * {@code renvotor/target/renvotor.jar}, or, before it is packaged, a jar made from
 * {@code renvotor/target/classes}. Size and SHA-256 are those of the bytes served at
 * {@code /files/RenvoTor-<version>.jar}.
 */
final class Updates implements HttpHandler {

    private byte[] jar;
    private String jarKey = "";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String release;
        try (InputStream in = Updates.class.getResourceAsStream("/stubs/updates/release.json")) {
            release = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        // The version is cut out with a regex rather than parsed, and the metadata is spliced in
        // before the last closing brace, so release.json must hold a single object.
        String version = release.replaceAll("(?s).*\"version\"\\s*:\\s*\"([^\"]+)\".*", "$1");
        String file = "RenvoTor-" + version + ".jar";
        byte[] bytes = launcherJar();
        if (path.equals("/releases.json")) {
            String meta = bytes == null ? "" : ",\"url\":" + Places.q("https://updates.example/files/" + file)
                    + ",\"size\":" + bytes.length + ",\"sha256\":" + Places.q(Web.digest("SHA-256", bytes));
            Web.json(ex, 200, "{\"releases\":[" + release.substring(0, release.lastIndexOf('}')) + meta + "}]}");
        } else if (path.equals("/files/" + file) && bytes != null) {
            Web.send(ex, 200, "application/java-archive", bytes);
        } else {
            Web.text(ex, 404, "not found");
        }
    }

    /** The launcher build, re-read when it changes; null when there is none. */
    private synchronized byte[] launcherJar() throws IOException {
        Path target = null;
        for (Path base : List.of(Path.of(""), Path.of(".."))) {
            Path t = base.resolve("renvotor").resolve("target").toAbsolutePath().normalize();
            if (Files.isDirectory(t)) {
                target = t;
                break;
            }
        }
        if (target == null) return null;
        Path built = target.resolve("renvotor.jar"), classes = target.resolve("classes");
        Path source = Files.isRegularFile(built) ? built : Files.isDirectory(classes) ? classes : null;
        if (source == null) return null;
        String key = source + "@" + Files.getLastModifiedTime(source);
        if (!key.equals(jarKey)) {
            jar = source == built ? Files.readAllBytes(built) : pack(classes);
            jarKey = key;
        }
        return jar;
    }

    private static byte[] pack(Path classes) throws IOException {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "renvotor.Launcher");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out, mf); Stream<Path> walk = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) walk.sorted()::iterator) {
                if (!Files.isRegularFile(p)) continue;
                jar.putNextEntry(new JarEntry(classes.relativize(p).toString().replace('\\', '/')));
                jar.write(Files.readAllBytes(p));
                jar.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
