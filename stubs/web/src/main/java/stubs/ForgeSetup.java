package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the Forge / NeoForge installer program (the main class of the installer jars that
 * {@link ForgeMaven} serves); not the product's code. {@code --installClient <dir>} checks the
 * folder like the real one does (a launcher profile file and the game version's client jar), then
 * unpacks the loader library into {@code <dir>/libraries} and writes the version JSON into
 * {@code <dir>/versions/<id>/<id>.json}. {@code --installServer [dir]} sets up the dedicated server
 * there. Runs with nothing but the JDK.
 */
public final class ForgeSetup {

    private ForgeSetup() {}

    public static void main(String[] args) throws Exception {
        List<String> a = Arrays.asList(args);
        if (a.contains("--installServer")) {
            installServer(Path.of(a.indexOf("--installServer") + 1 < args.length ? args[a.indexOf("--installServer") + 1] : "."));
            return;
        }
        int at = a.indexOf("--installClient");
        // Run with no arguments, the real installer opens its window. This stub prints usage and
        // exits with status 2.
        if (at < 0) {
            System.out.println("Usage: --installClient <folder> | --installServer [folder]");
            System.exit(2);
        }
        Path dir = Path.of(at + 1 < args.length ? args[at + 1] : ".").toAbsolutePath();
        Path self = Path.of(ForgeSetup.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (ZipFile jar = new ZipFile(self.toFile())) {
            String profile = text(jar, "install_profile.json");
            String id = field(profile, "version"), mc = field(profile, "minecraft");
            System.out.println("Installing " + id + " into " + dir);
            if (!Files.isRegularFile(dir.resolve("launcher_profiles.json")))
                fail("There is no minecraft launcher profile in " + dir + ", you need to run the launcher first!");
            if (!Files.isRegularFile(dir.resolve("versions").resolve(mc).resolve(mc + ".jar")))
                fail("Minecraft " + mc + " client jar is missing in " + dir.resolve("versions"));
            // Only the bundled maven/ entries are copied. The real installer also downloads the
            // libraries its profile names and runs processors, which this stub never does.
            for (Enumeration<? extends ZipEntry> en = jar.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                if (e.isDirectory() || !e.getName().startsWith("maven/")) continue;
                Path to = dir.resolve("libraries").resolve(e.getName().substring("maven/".length()));
                Files.createDirectories(to.getParent());
                try (InputStream in = jar.getInputStream(e)) {
                    Files.write(to, in.readAllBytes());
                }
                System.out.println("  Extracted " + to);
            }
            Path json = dir.resolve("versions").resolve(id).resolve(id + ".json");
            Files.createDirectories(json.getParent());
            Files.writeString(json, text(jar, "version.json"));
            System.out.println("Successfully installed client profile " + id);
        }
    }

    /**
     * The dedicated server: its jar under libraries/, user_jvm_args.txt and the argument files
     * (unix_args.txt, win_args.txt) that start it, as {@code java @user_jvm_args.txt @…/unix_args.txt}.
     */
    private static void installServer(Path dir) throws Exception {
        dir = dir.toAbsolutePath();
        Path self = Path.of(ForgeSetup.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (ZipFile jar = new ZipFile(self.toFile())) {
            String profile = text(jar, "install_profile.json");
            String where = "libraries/" + field(profile, "server");
            System.out.println("Installing server " + field(profile, "version") + " into " + dir);
            Path server = dir.resolve(where).resolve("server.jar");
            Files.createDirectories(server.getParent());
            // The server jar is copied out of this installer rather than downloaded and patched as
            // the real one does.
            try (InputStream in = jar.getInputStream(jar.getEntry("server/server.jar"))) {
                Files.write(server, in.readAllBytes());
            }
            String args = "-cp " + where + "/server.jar stubs.server.GameServer\n";
            Files.writeString(server.resolveSibling("unix_args.txt"), args);
            Files.writeString(server.resolveSibling("win_args.txt"), args);
            // The real modern installer also writes run.sh and run.bat beside these files. This
            // stub writes no start scripts.
            Files.writeString(dir.resolve("user_jvm_args.txt"), "# Xmx and other JVM arguments go here\n");
            System.out.println("The server installed successfully");
        }
    }

    private static String text(ZipFile jar, String name) throws IOException {
        ZipEntry e = jar.getEntry(name);
        if (e == null) fail("installer has no " + name);
        try (InputStream in = jar.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!m.find()) fail("install_profile.json has no " + key);
        return m.group(1);
    }

    private static void fail(String why) {
        System.out.println("Error: " + why);
        System.exit(1);
    }
}
