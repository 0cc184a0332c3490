package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import stubs.server.GameServer;

/**
 * Part of the stand-in host (not the product's code): the game-server jars the download sites
 * serve. Each is the stand-in server (stubs-server) plus a version.properties naming the game
 * version and the brand, built on first request from the classes this program holds. The Quilt
 * installer stand-in ({@link QuiltSetup}) carries those classes and this one, and makes its server jar here.
 */
public final class ServerJars {

    private static final Map<String, byte[]> JARS = new ConcurrentHashMap<>();

    private ServerJars() {}

    /** builds.txt of a download site: game version → its builds, oldest first. */
    public static Map<String, List<String>> builds(String resource) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        try (InputStream in = ServerJars.class.getResourceAsStream(resource)) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                String[] f = line.trim().split("\\s+");
                if (f.length > 1 && !f[0].startsWith("#")) out.put(f[0], List.of(f).subList(1, f.length));
            }
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
        return out;
    }

    /** build may be "" (vanilla). */
    public static byte[] jar(String brand, String version, String build) {
        return JARS.computeIfAbsent(brand + "/" + version + "/" + build, k -> build(brand, version, build));
    }

    private static byte[] build(String brand, String version, String build) {
        return withServerClasses(GameServer.class, Map.of("version.properties",
                ("id=" + version + "\nbrand=" + brand + "\nbuild=" + build + "\n").getBytes(StandardCharsets.UTF_8)));
    }

    /** A jar that starts {@code main}: the given entries and the stand-in server's classes. */
    static byte[] withServerClasses(Class<?> main, Map<String, byte[]> entries) {
        try {
            Manifest mf = new Manifest();
            mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, main.getName());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ByteArrayOutputStream manifest = new ByteArrayOutputStream();
            mf.write(manifest);
            // The manifest is put with the other entries, dated 0, so the jar and its sha1 stay the same across starts.
            try (JarOutputStream out = new JarOutputStream(bytes)) {
                put(out, JarFile.MANIFEST_NAME, manifest.toByteArray());
                for (var e : new TreeMap<>(entries).entrySet()) put(out, e.getKey(), e.getValue());
                Path from = Path.of(GameServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                if (Files.isDirectory(from)) {
                    try (Stream<Path> walk = Files.walk(from.resolve("stubs/server"))) {
                        for (Path p : walk.filter(Files::isRegularFile).toList()) {
                            put(out, from.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
                        }
                    }
                } else {
                    try (JarFile jar = new JarFile(from.toFile())) {
                        for (JarEntry e : jar.stream().filter(e -> e.getName().startsWith("stubs/server/")
                                && !e.isDirectory()).toList()) {
                            try (InputStream in = jar.getInputStream(e)) {
                                put(out, e.getName(), in.readAllBytes());
                            }
                        }
                    }
                }
            }
            return bytes.toByteArray();
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("stand-in jar of " + main.getName() + ": " + e, e);
        }
    }

    /** The compiled class of this program, to be put into a jar. */
    static byte[] classFile(Class<?> c) {
        try (InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class")) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(JarOutputStream out, String name, byte[] data) throws IOException {
        JarEntry e = new JarEntry(name);
        e.setTime(0);
        out.putNextEntry(e);
        out.write(data);
        out.closeEntry();
    }
}
