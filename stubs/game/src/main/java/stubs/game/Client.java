package stubs.game;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/** The stand-in client's life: start-up lines, its small window, a clean quit or a crash. */
public final class Client {

    final Map<String, String> opts = new HashMap<>();
    final String version;
    final Path gameDir;
    final Log log;
    private final List<String> loaders = new ArrayList<>();

    public Client(String[] args) {
        // Very old versions pass the player's name first, without a flag.
        if (args.length > 0 && !args[0].startsWith("--")) opts.put("username", args[0]);
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) continue;
            boolean flag = i + 1 >= args.length || args[i + 1].startsWith("--");
            opts.put(args[i].substring(2), flag ? "true" : args[++i]);
        }
        version = opt("version", "?");
        gameDir = Paths.get(opt("gameDir", ".")).toAbsolutePath();
        log = new Log(gameDir.resolve("logs").resolve("latest.log"));
    }

    String opt(String name, String def) {
        String v = opts.get(name);
        return v == null ? def : v;
    }

    /** Logs what the launcher's arguments gave the game. */
    public void start() {
        log.info("main", "Setting user: " + opt("username", "Player"));
        log.info("main", "Launching Minecraft " + version + " (stand-in game), type " + opt("versionType", "release"));
        try {
            Enumeration<URL> marks = Client.class.getClassLoader().getResources("stubs-loader.properties");
            for (URL u : Collections.list(marks)) {
                Properties p = new Properties();
                try (InputStream in = u.openStream()) {
                    p.load(in);
                }
                loaders.add(p.getProperty("name") + " " + p.getProperty("version"));
            }
        } catch (IOException e) {
            log.warn("main", "Loader marks unreadable: " + e);
        }
        if (!loaders.isEmpty()) {
            log.info("main", "Loading Minecraft " + version + " with " + String.join(", ", loaders));
            String[] mods = gameDir.resolve("mods").toFile().list((d, n) -> n.endsWith(".jar"));
            log.info("main", "Mods: " + (mods == null || mods.length == 0 ? "none" : String.join(", ", mods)));
            Mixins.load(gameDir.resolve("mods"), log);
        }
        assets();
        String natives = System.getProperty("java.library.path", "");
        File[] nat = new File(natives.split(File.pathSeparator)[0]).listFiles();
        log.info("Render thread", "Natives: " + (nat == null ? 0 : nat.length) + " files in " + natives);
        log.info("Render thread", "Sound engine started");
        if (opts.containsKey("quickPlaySingleplayer"))
            log.info("Render thread", "Loading world " + opts.get("quickPlaySingleplayer"));
        else if (opts.containsKey("quickPlayMultiplayer"))
            log.info("Render thread", "Connecting to " + opts.get("quickPlayMultiplayer"));
        else if (opts.containsKey("server"))
            log.info("Render thread", "Connecting to " + opts.get("server") + ", " + opt("port", "25565"));
        net.minecraft.client.Minecraft.run(gameDir, opt("username", "Player"), opts.get("quickPlaySingleplayer"), log::info);
    }

    /** Counts the asset objects the index names and the launcher put in place. */
    private void assets() {
        Path root = Paths.get(opt("assetsDir", opt("game_assets", "assets")));
        Path index = root.resolve("indexes").resolve(opt("assetIndex", "") + ".json");
        if (!Files.isRegularFile(index)) {
            // Old versions get the virtual folder itself.
            log.info("main", "Assets folder: " + root);
            return;
        }
        try {
            String text = new String(Files.readAllBytes(index), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"hash\"\\s*:\\s*\"([0-9a-f]{40})\"").matcher(text);
            int all = 0, here = 0;
            while (m.find()) {
                all++;
                String h = m.group(1);
                if (Files.isRegularFile(root.resolve("objects").resolve(h.substring(0, 2)).resolve(h))) here++;
            }
            if (here == all) log.info("main", "Assets: all " + all + " objects in place");
            else log.warn("main", "Assets: " + (all - here) + " of " + all + " objects missing");
        } catch (IOException e) {
            log.warn("main", "Asset index unreadable: " + e);
        }
    }

    /** "quit", "crash", either with ":seconds"; otherwise the window, or a quit after 3 s headless. */
    public void then(String what) {
        frames();
        String[] p = what.split(":", 2);
        long delay = p.length > 1 ? Long.parseLong(p[1].trim()) * 1000 : 0;
        if (p[0].equals("crash")) later(delay, this::crash);
        else if (p[0].equals("quit") || GraphicsEnvironment.isHeadless()) later(p[0].equals("quit") ? delay : 3000, this::quit);
        else SwingUtilities.invokeLater(this::window);
    }

    /** The render loop's buffer swap, about 60 frames a second, for as long as the game runs. */
    private static void frames() {
        Thread t = new Thread(() -> {
            while (true) {
                // Passes a fixed window handle of 1 to a swap that draws nothing here, where the
                // real client swaps the buffers of its own window.
                org.lwjgl.glfw.GLFW.glfwSwapBuffers(1L);
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Render loop");
        t.setDaemon(true);
        t.start();
    }

    private static void later(long ms, Runnable r) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        r.run();
    }

    private void window() {
        JFrame f = new JFrame("Minecraft " + version + " (stand-in)");
        f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        f.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { quit(); }
        });
        JLabel info = new JLabel("<html><center>" + opt("username", "Player") + " · " + version
                + (loaders.isEmpty() ? "" : " · " + String.join(", ", loaders)) + "<br>" + gameDir
                + "</center></html>", SwingConstants.CENTER);
        JPanel buttons = new JPanel(new FlowLayout());
        JButton quit = new JButton("Quit game");
        quit.addActionListener(e -> quit());
        JButton crash = new JButton("Crash game");
        crash.addActionListener(e -> crash());
        buttons.add(quit);
        buttons.add(crash);
        f.add(info, BorderLayout.CENTER);
        f.add(buttons, BorderLayout.SOUTH);
        // The window never exceeds 854×480: a larger --width or --height is capped, whereas the
        // real client opens at the size it is given.
        f.setSize(Math.min(Integer.parseInt(opt("width", "854")), 854), Math.min(Integer.parseInt(opt("height", "480")), 480));
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }

    /** A clean shutdown: the line the launcher waits for, then exit code 0. */
    void quit() {
        log.info("Render thread", "Stopping!");
        saveStats();
        log.close();
        System.exit(0);
    }

    /** The open world's statistics: the time it was open, in ticks (20 a second), added to its play time. */
    private void saveStats() {
        net.minecraft.client.Minecraft game = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.server.IntegratedServer open = game == null ? null : game.singleplayerServer;
        if (open == null) return;
        // Play time comes from wall-clock time since the server started, at one tick per 50 ms,
        // whereas the real game counts the ticks it runs; a world open for 3 s adds 60.
        long ticks = (System.nanoTime() - open.started) / 50_000_000L;
        String uuid = opt("uuid", UUID.nameUUIDFromBytes(("OfflinePlayer:" + opt("username", "Player")).getBytes(StandardCharsets.UTF_8))
                .toString()).replaceFirst("^(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})$", "$1-$2-$3-$4-$5");
        Path f = gameDir.resolve("saves").resolve(open.levelName).resolve("stats").resolve(uuid + ".json");
        try {
            String text = Files.exists(f) ? new String(Files.readAllBytes(f), StandardCharsets.UTF_8) : "";
            Matcher m = Pattern.compile("\"minecraft:play_time\"\\s*:\\s*(\\d+)").matcher(text);
            text = m.find() ? text.substring(0, m.start(1)) + (Long.parseLong(m.group(1)) + ticks) + text.substring(m.end(1))
                    : "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":" + ticks + "}}}";
            Files.createDirectories(f.getParent());
            Files.write(f, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.warn("Render thread", "Statistics not saved: " + e);
        }
    }

    /** A crash: the report in crash-reports/, echoed to stdout, then a non-zero exit. */
    void crash() {
        Date now = new Date();
        // The report holds only a fixed description, a one-line trace and version, Java and loader
        // lines, far less than the real client's report.
        StringBuilder r = new StringBuilder("---- Minecraft Crash Report ----\n")
                .append("// Stand-in game: the crash was asked for.\n\n")
                .append("Time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now)).append('\n')
                .append("Description: Manually triggered debug crash\n\n")
                .append("java.lang.Throwable: Manually triggered debug crash\n")
                .append("\tat stubs.game.Client.crash(Client.java)\n\n")
                .append("-- System Details --\nDetails:\n")
                .append("\tMinecraft Version: ").append(version).append('\n')
                .append("\tJava Version: ").append(System.getProperty("java.version")).append('\n')
                .append("\tMod loaders: ").append(loaders.isEmpty() ? "none" : String.join(", ", loaders)).append('\n');
        Path file = gameDir.resolve("crash-reports").resolve(
                "crash-" + new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(now) + "-client.txt");
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, r.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.warn("Render thread", "Crash report not saved: " + e);
        }
        log.error("Render thread", "Reported exception thrown!");
        log.plain(r.toString());
        log.plain("#@!@# Game crashed! Crash report saved to: #@!@# " + file);
        log.close();
        System.exit(-1);
    }
}
