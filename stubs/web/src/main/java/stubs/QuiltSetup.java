package stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Quilt's installer program (the installer jar that {@link QuiltMeta} lists and serves);
 * not the product's code. {@code install server <game version> <loader version> [--download-server]
 * [--install-dir=<folder>]} sets up a Quilt server in the folder: {@code quilt-server-launch.jar},
 * played by the stand-in server (stubs-server) marked as Quilt on that game version and loader build.
 * That jar is the game server too, so {@code --download-server} has nothing more to fetch. Runs with
 * nothing but the JDK and the classes in its own jar.
 */
public final class QuiltSetup {

    private QuiltSetup() {}

    public static void main(String[] args) throws Exception {
        List<String> words = new ArrayList<>();
        Path dir = Path.of(".");
        for (String a : args) {
            if (a.startsWith("--install-dir=")) dir = Path.of(a.substring("--install-dir=".length()));
            else if (!a.startsWith("--")) words.add(a);
        }
        if (words.size() != 4 || !words.get(0).equals("install") || !words.get(1).equals("server") || words.get(3).isBlank()) {
            System.out.println("Usage: install server <minecraft version> <loader version> [--download-server] [--install-dir=<folder>]");
            System.exit(2);
        }
        dir = Files.createDirectories(dir.toAbsolutePath().normalize());
        System.out.println("Installing Quilt Loader " + words.get(3) + " server for Minecraft " + words.get(2) + " into " + dir);
        Files.write(dir.resolve("quilt-server-launch.jar"), ServerJars.jar("Quilt", words.get(2), words.get(3)));
        System.out.println("Server installed; start it with java -jar quilt-server-launch.jar nogui");
    }
}
