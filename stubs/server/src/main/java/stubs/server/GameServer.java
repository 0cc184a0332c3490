/*
 * Reads version.properties for the version, brand and build, then steps in order through the eula
 * check, server.properties with missing defaults appended, the port bind, session.lock and
 * level.dat. A daemon thread then answers status pings while the main thread reads console
 * commands from stdin. Each command runs under the object's lock, which json() also takes, so the
 * ping thread sees the online map in a consistent state. Players are saved through leave() and
 * save-all, and shutdown(), guarded to run once, is reached both by stop and by the shutdown hook.
 * Unlike a real server, nothing runs between commands: there are no ticks and no chunks.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Minecraft game server jar; not the product's code. It plays the part the
 * launcher talks to: console commands on stdin, the log lines on stdout, the server-list ping
 * on its port, server.properties, eula.txt, the player lists, level.dat, session.lock,
 * playerdata and stats (each player's time online). There is no game: players are simulated with
 * the console command {@code fake join|leave|chat <nick> ...}, {@code fake lag}, {@code fake crash},
 * {@code fake hang}.
 */
public final class GameServer {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final Pattern DATA_GET = Pattern.compile("data get entity (\\w+) (Inventory|EnderItems)");
    private static final Pattern PLAY_TIME = Pattern.compile("\"minecraft:play_time\"\\s*:\\s*(\\d+)");

    private final Path dir = Path.of("").toAbsolutePath();
    private final Properties props = new Properties();
    private final String version;
    private final String brand;
    private final String build;
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Random random = new Random();
    private PrintStream log;
    private Path world;
    private FileLock lock;
    private boolean hang;
    private final java.util.concurrent.atomic.AtomicBoolean stopped = new java.util.concurrent.atomic.AtomicBoolean();

    /** A simulated player: what the world files and the console show of them. */
    private static final class Player {
        final String name;
        final String uuid;
        int gameType;
        double x = 0.5, y = 64, z = 0.5;
        long since = System.nanoTime();
        final List<int[]> slots = new ArrayList<>();
        final List<String> items = new ArrayList<>();

        Player(String name) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
        }

        void give(String id, int count) {
            int slot = 0;
            while (taken(slot)) slot++;
            slots.add(new int[] {slot, count});
            items.add(id.contains(":") ? id : "minecraft:" + id);
        }

        private boolean taken(int slot) {
            for (int[] s : slots) if (s[0] == slot) return true;
            return false;
        }
    }

    private GameServer() throws IOException {
        Properties v = new Properties();
        try (InputStream in = GameServer.class.getResourceAsStream("/version.properties")) {
            if (in != null) v.load(in);
        }
        version = v.getProperty("id", "stand-in");
        brand = v.getProperty("brand", "vanilla");
        build = v.getProperty("build", "");
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, StandardCharsets.UTF_8));
        new GameServer().run();
    }

    private void run() throws Exception {
        Files.createDirectories(dir.resolve("logs"));
        log = new PrintStream(Files.newOutputStream(dir.resolve("logs/latest.log")), true, StandardCharsets.UTF_8);
        info("Starting minecraft server version " + version);
        if (brand.equals("Fabric") || brand.equals("Quilt")) info("Loading Minecraft " + version + " with " + brand + " Loader " + build);
        else if (!build.isEmpty()) info("This server is running " + brand + " version git-" + brand + "-" + build + " (MC: " + version + ")");
        if (!eula()) return;
        info("Loading properties");
        properties();
        world = dir.resolve(props.getProperty("level-name", "world").isBlank() ? "world" : props.getProperty("level-name"));
        info("Default game type: " + props.getProperty("gamemode").toUpperCase());
        int port = Integer.parseInt(props.getProperty("server-port").trim());
        String ip = props.getProperty("server-ip", "").trim();
        info("Starting Minecraft server on " + (ip.isEmpty() ? "*" : ip) + ":" + port);
        ServerSocket socket = new ServerSocket();
        try {
            socket.bind(ip.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(ip, port));
        } catch (IOException e) {
            line("WARN", "**** FAILED TO BIND TO PORT!");
            line("WARN", "The exception was: " + e);
            line("WARN", "Perhaps a server is already running on that port?");
            System.exit(1);
        }
        info("Preparing level \"" + world.getFileName() + "\"");
        if (!lockWorld()) System.exit(1);
        writeLevel();
        long started = System.nanoTime();
        Thread pings = new Thread(() -> accept(socket), "ping");
        pings.setDaemon(true);
        pings.start();
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "shutdown"));
        // The start-up time shown is the measured time plus a fixed 0.4 s, not the time of a real
        // world load.
        info(String.format("Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - started) / 1e9 + 0.4));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // EOF on the console (the launcher has gone) leaves the server running, as a real one does.
        for (String cmd; (cmd = in.readLine()) != null; ) {
            synchronized (this) {
                command(cmd.trim());
            }
        }
        Thread.currentThread().join();
    }

    /* ============================== output ============================== */

    private void line(String level, String text) {
        String prefix = brand.equals("Paper") || brand.equals("Purpur")
                ? "[" + LocalTime.now().format(TIME) + " " + level + "]: "
                : "[" + LocalTime.now().format(TIME) + "] [Server thread/" + level + "]: ";
        System.out.println(prefix + text);
        log.println(prefix + text);
    }

    private void info(String text) {
        line("INFO", text);
    }

    /* ============================== files ============================== */

    private boolean eula() throws IOException {
        Path f = dir.resolve("eula.txt");
        if (Files.exists(f) && Files.readString(f).contains("eula=true")) return true;
        Files.writeString(f, "#By changing the setting below to TRUE you are indicating your agreement to the EULA.\neula=false\n");
        line("WARN", "Failed to load eula.txt");
        info("You need to agree to the EULA in order to run the server. Go to eula.txt for more info.");
        return false;
    }

    private void properties() throws IOException {
        Path f = dir.resolve("server.properties");
        if (Files.exists(f)) {
            try (InputStream in = Files.newInputStream(f)) {
                props.load(in);
            }
        }
        String[][] defaults = {{"server-port", "25565"}, {"level-name", "world"}, {"motd", "A Minecraft Server"},
                {"max-players", "20"}, {"gamemode", "survival"}, {"difficulty", "easy"}, {"pvp", "true"},
                {"online-mode", "true"}, {"white-list", "false"}, {"view-distance", "10"}, {"server-ip", ""}};
        List<String> added = new ArrayList<>();
        for (String[] d : defaults) {
            if (props.getProperty(d[0]) == null) {
                props.setProperty(d[0], d[1]);
                added.add(d[0] + "=" + d[1]);
            }
        }
        if (!added.isEmpty()) {
            String head = Files.exists(f) ? "" : "#Minecraft server properties\n";
            Files.writeString(f, head + String.join("\n", added) + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private boolean lockWorld() throws IOException {
        Files.createDirectories(world);
        FileChannel ch = FileChannel.open(world.resolve("session.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            lock = ch.tryLock();
        } catch (java.nio.channels.OverlappingFileLockException e) {
            lock = null;
        }
        if (lock != null) return true;
        line("ERROR", "Failed to start the minecraft server");
        System.out.println("net.minecraft.util.DirectoryLock$LockException: " + world.resolve("session.lock")
                + ": already locked (possibly by other Minecraft instance?)");
        return false;
    }

    private void writeLevel() throws IOException {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("LevelName", world.getFileName().toString());
        data.put("Version", Map.of("Name", version, "Snapshot", (byte) 0));
        data.put("GameType", gameType(props.getProperty("gamemode")));
        data.put("LastPlayed", System.currentTimeMillis());
        data.put("hardcore", (byte) 0);
        data.put("allowCommands", (byte) 1);
        Tag.write(world.resolve("level.dat"), Map.of("Data", data));
    }

    private void savePlayer(Player p) throws IOException {
        List<Map<String, Object>> inv = new ArrayList<>();
        for (int i = 0; i < p.slots.size(); i++) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("Slot", (byte) p.slots.get(i)[0]);
            item.put("id", p.items.get(i));
            item.put("count", p.slots.get(i)[1]);
            inv.add(item);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("Health", 20f);
        root.put("foodLevel", 20);
        root.put("XpLevel", 3);
        root.put("playerGameType", p.gameType);
        root.put("Dimension", "minecraft:overworld");
        root.put("Pos", List.of(p.x, p.y, p.z));
        root.put("Inventory", inv);
        root.put("EnderItems", new ArrayList<>());
        Tag.write(world.resolve("playerdata").resolve(p.uuid + ".dat"), root);
        saveStats(p);
    }

    /** The time online since the last save, in ticks (20 a second), added to the play time in stats. */
    private void saveStats(Player p) throws IOException {
        // Play time is wall time at one tick per 50 ms, not counted ticks, and since moves forward
        // by whole ticks only; 130 ms saves 2 ticks and keeps 30 ms for the next save.
        long ticks = (System.nanoTime() - p.since) / 50_000_000L;
        p.since += ticks * 50_000_000L;
        Path f = world.resolve("stats").resolve(p.uuid + ".json");
        String text = Files.exists(f) ? Files.readString(f) : "";
        Matcher m = PLAY_TIME.matcher(text);
        text = m.find() ? text.substring(0, m.start(1)) + (Long.parseLong(m.group(1)) + ticks) + text.substring(m.end(1))
                : "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":" + ticks + "}}}";
        Files.createDirectories(f.getParent());
        Files.writeString(f, text);
    }

    /** Adds or removes one {name, uuid} entry of a player list; false when nothing changed. */
    private boolean list(String file, String nick, boolean add) throws IOException {
        Path f = dir.resolve(file);
        String text = Files.exists(f) ? Files.readString(f).trim() : "[]";
        Pattern entry = Pattern.compile("\\{[^{}]*\"name\"\\s*:\\s*\"" + Pattern.quote(nick) + "\"[^{}]*\\}", Pattern.CASE_INSENSITIVE);
        Matcher m = entry.matcher(text);
        boolean has = m.find();
        if (has == add) return false;
        if (add) {
            String uuid = new Player(nick).uuid;
            // Op entries always get level 4, and bans never expire and always record "Banned by an
            // operator." even when the command gives a reason, where a real server takes these
            // from its settings and the command.
            String extra = file.equals("ops.json") ? ", \"level\": 4, \"bypassesPlayerLimit\": false"
                    : file.startsWith("banned") ? ", \"source\": \"Server\", \"expires\": \"forever\", \"reason\": \"Banned by an operator.\"" : "";
            String item = "{\"uuid\": \"" + uuid + "\", \"name\": \"" + nick + "\"" + extra + "}";
            text = text.equals("[]") ? "[\n  " + item + "\n]" : text.substring(0, text.lastIndexOf(']')).stripTrailing() + ",\n  " + item + "\n]";
        } else {
            text = text.substring(0, m.start()) + text.substring(m.end());
            text = text.replaceAll(",\\s*,", ",").replaceAll("\\[\\s*,", "[").replaceAll(",\\s*]", "\n]");
        }
        Files.writeString(f, text + "\n");
        return true;
    }

    private boolean listed(String file, String nick) throws IOException {
        Path f = dir.resolve(file);
        return Files.exists(f) && Pattern.compile("\"name\"\\s*:\\s*\"" + Pattern.quote(nick) + "\"", Pattern.CASE_INSENSITIVE)
                .matcher(Files.readString(f)).find();
    }

    /* ============================== console ============================== */

    private void command(String cmd) throws IOException {
        if (cmd.isEmpty()) return;
        String[] a = cmd.startsWith("/") ? cmd.substring(1).split("\\s+") : cmd.split("\\s+");
        String rest = after(cmd, 2);
        Matcher data = DATA_GET.matcher(cmd);
        switch (a[0]) {
            case "stop" -> {
                // After fake hang, stop is ignored entirely, unlike a real server; only the
                // shutdown hook on a signal, or a kill, ends the process.
                if (hang) return;
                shutdown();
                System.exit(0);
            }
            case "help" -> info("stop, list, say, tell, kick, ban, pardon, op, deop, whitelist, give, gamemode, "
                    + "data get entity, save-all, save-off, save-on; stand-in: fake join|leave|chat|lag|crash|hang");
            case "list" -> info("There are " + online.size() + " of a max of " + props.getProperty("max-players")
                    + " players online: " + String.join(", ", online.keySet()));
            case "say" -> info("[Server] " + cmd.substring(cmd.indexOf(' ') + 1));
            case "tell", "msg", "w" -> {
                Player p = a.length > 2 ? online.get(a[1]) : null;
                if (p == null) info("No player was found");
                else info("You whisper to " + p.name + ": " + rest);
            }
            case "kick" -> {
                Player p = a.length > 1 ? online.get(a[1]) : null;
                if (p == null) info("No player was found");
                else {
                    info("Kicked " + p.name + ": " + (rest.isEmpty() ? "Kicked by an operator" : rest));
                    leave(p, "Kicked by an operator");
                }
            }
            case "ban" -> {
                if (a.length < 2) unknown(cmd);
                else if (!list("banned-players.json", a[1], true)) info("Nothing changed. The player is already banned");
                else {
                    info("Banned " + a[1] + ": " + (rest.isEmpty() ? "Banned by an operator." : rest));
                    if (online.containsKey(a[1])) leave(online.get(a[1]), "You are banned from this server.");
                }
            }
            case "pardon" -> info(a.length > 1 && list("banned-players.json", a[1], false)
                    ? "Unbanned " + a[1] : "Nothing changed. The player isn't banned");
            case "op" -> info(a.length > 1 && list("ops.json", a[1], true)
                    ? "Made " + a[1] + " a server operator" : "Nothing changed. The player already is an operator");
            case "deop" -> info(a.length > 1 && list("ops.json", a[1], false)
                    ? "Made " + a[1] + " no longer a server operator" : "Nothing changed. The player is not an operator");
            case "whitelist" -> whitelist(a);
            case "give" -> {
                Player p = a.length > 2 ? online.get(a[1]) : null;
                int count = a.length > 3 ? Integer.parseInt(a[3]) : 1;
                if (p == null) info("No player was found");
                else {
                    p.give(a[2], count);
                    info("Gave " + count + " [" + a[2] + "] to " + p.name);
                }
            }
            case "gamemode" -> {
                Player p = a.length > 2 ? online.get(a[2]) : null;
                if (p == null || gameType(a[1]) < 0) info("No player was found");
                else {
                    p.gameType = gameType(a[1]);
                    info("Set " + p.name + "'s game mode to " + a[1].substring(0, 1).toUpperCase() + a[1].substring(1) + " Mode");
                }
            }
            case "save-all" -> {
                info("Saving the game (this may take a moment!)");
                for (Player p : online.values()) savePlayer(p);
                writeLevel();
                info("Saved the game");
            }
            case "save-off" -> info("Automatic saving is now disabled");
            case "save-on" -> info("Automatic saving is now enabled");
            case "fake" -> fake(a, after(cmd, 3));
            // Only data get entity with Inventory or EnderItems is understood, and EnderItems is
            // always empty, whereas a real server reads any path of any entity.
            default -> {
                if (!data.matches()) unknown(cmd);
                else if (!online.containsKey(data.group(1))) info("No entity was found");
                else info(data.group(1) + " has the following entity data: " + snbt(online.get(data.group(1)), data.group(2)));
            }
        }
    }

    /** The text after the first n words. */
    private static String after(String cmd, int n) {
        String[] parts = cmd.trim().split("\\s+", n + 1);
        return parts.length > n ? parts[n] : "";
    }

    private void unknown(String cmd) {
        info("Unknown or incomplete command, see below for error");
        info(cmd + "<--[HERE]");
    }

    private void whitelist(String[] a) throws IOException {
        String sub = a.length > 1 ? a[1] : "";
        switch (sub) {
            case "add" -> info(a.length > 2 && list("whitelist.json", a[2], true)
                    ? "Added " + a[2] + " to the whitelist" : "Player is already whitelisted");
            case "remove" -> info(a.length > 2 && list("whitelist.json", a[2], false)
                    ? "Removed " + a[2] + " from the whitelist" : "Player is not whitelisted");
            case "on", "off" -> info("Whitelist is now turned " + sub);
            default -> unknown(String.join(" ", a));
        }
    }

    private String snbt(Player p, String what) {
        if (what.equals("EnderItems")) return "[]";
        List<String> out = new ArrayList<>();
        for (int i = 0; i < p.slots.size(); i++) {
            out.add("{Slot: " + p.slots.get(i)[0] + "b, id: \"" + p.items.get(i) + "\", count: " + p.slots.get(i)[1] + "}");
        }
        return "[" + String.join(", ", out) + "]";
    }

    /** The stand-in's own commands: what players and trouble would do on a real server. */
    private void fake(String[] a, String rest) throws IOException {
        String what = a.length > 1 ? a[1] : "";
        String nick = a.length > 2 ? a[2] : "";
        switch (what) {
            case "join" -> {
                if (nick.isEmpty() || online.containsKey(nick)) return;
                if (listed("banned-players.json", nick)
                        || "true".equals(props.getProperty("white-list")) && !listed("whitelist.json", nick)) {
                    info("Disconnecting " + nick + " (/127.0.0.1): You are not allowed on this server");
                    return;
                }
                Player p = new Player(nick);
                p.gameType = gameType(props.getProperty("gamemode"));
                p.give("stone_pickaxe", 1);
                p.give("bread", 16);
                p.give("torch", 32);
                online.put(nick, p);
                usercache(p);
                // The join line shows a random port and entity id, and every player starts at 0.5,
                // 64, 0.5 with the same three items, fixed values not taken from any world.
                info(nick + "[/127.0.0.1:" + (40000 + random.nextInt(20000)) + "] logged in with entity id "
                        + random.nextInt(1000) + " at (" + p.x + ", " + p.y + ", " + p.z + ")");
                info(nick + " joined the game");
            }
            case "leave" -> {
                if (online.containsKey(nick)) leave(online.get(nick), "Disconnected");
            }
            case "chat" -> {
                if (online.containsKey(nick)) info("<" + nick + "> " + rest);
            }
            case "lag" -> line("WARN", "Can't keep up! Is the server overloaded? Running 2500ms or 50 ticks behind");
            case "crash" -> {
                line("ERROR", "Encountered an unexpected exception");
                System.out.println("java.lang.IllegalStateException: stand-in crash on request");
                line("ERROR", "This crash report has been saved to: " + dir.resolve("crash-reports"));
                // Unlike a real server, no report file is written even though its folder is named,
                // and halt skips the shutdown hook, so players and level.dat are not saved.
                Runtime.getRuntime().halt(1);
            }
            case "hang" -> {
                hang = true;
                info("(stand-in) ignoring stop from now on");
            }
            default -> unknown("fake " + what);
        }
    }

    private void leave(Player p, String reason) throws IOException {
        online.remove(p.name);
        savePlayer(p);
        info(p.name + " lost connection: " + reason);
        info(p.name + " left the game");
    }

    private void usercache(Player p) throws IOException {
        Path f = dir.resolve("usercache.json");
        String text = Files.exists(f) ? Files.readString(f).trim() : "[]";
        if (text.contains("\"" + p.uuid + "\"")) return;
        String item = "{\"name\":\"" + p.name + "\",\"uuid\":\"" + p.uuid + "\",\"expiresOn\":\"2099-01-01 00:00:00 +0000\"}";
        Files.writeString(f, text.equals("[]") ? "[" + item + "]" : text.substring(0, text.length() - 1) + "," + item + "]");
    }

    private static int gameType(String mode) {
        return switch (mode == null ? "" : mode.toLowerCase()) {
            case "survival", "0" -> 0;
            case "creative", "1" -> 1;
            case "adventure", "2" -> 2;
            case "spectator", "3" -> 3;
            default -> -1;
        };
    }

    /** On stop and on SIGTERM: players are kicked and saved, the world saved and unlocked. */
    private void shutdown() {
        if (!stopped.compareAndSet(false, true)) return;
        try {
            info("Stopping the server");
            info("Stopping server");
            info("Saving players");
            for (Player p : new ArrayList<>(online.values())) leave(p, "Server closed");
            info("Saving worlds");
            writeLevel();
            info("Saving chunks for level 'ServerLevel[" + world.getFileName() + "]'/minecraft:overworld");
            info("ThreadedAnvilChunkStorage (" + world.getFileName() + "): All chunks are saved");
            if (lock != null) lock.release();
        } catch (IOException e) {
            line("ERROR", "Saving failed: " + e);
        }
    }

    /* ============================== server list ping ============================== */

    private void accept(ServerSocket socket) {
        while (true) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> status(s), "ping-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Handshake, status request → status JSON, ping → pong; a login attempt is refused. */
    private void status(Socket s) {
        try (s) {
            s.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            varInt(in);
            if (varInt(in) != 0) return;
            varInt(in);
            in.skipNBytes(varInt(in));
            in.readUnsignedShort();
            // Only a handshake whose next state is 1 (status) is served; next state 2, a login,
            // closes the socket, whereas a real server would begin the login.
            if (varInt(in) != 1) return;
            while (true) {
                int len = varInt(in);
                int id = varInt(in);
                if (id == 0) {
                    packet(out, 0, json().getBytes(StandardCharsets.UTF_8), true);
                } else if (id == 1) {
                    byte[] payload = in.readNBytes(len - 1);
                    packet(out, 1, payload, false);
                    return;
                } else {
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private synchronized String json() {
        List<String> sample = new ArrayList<>();
        for (Player p : online.values()) sample.add("{\"name\":\"" + p.name + "\",\"id\":\"" + p.uuid + "\"}");
        // The protocol number is fixed at 765 whatever version.properties names; a vanilla brand
        // reports the bare version, and any other brand is prefixed to it.
        return "{\"version\":{\"name\":\"" + (brand.equals("vanilla") ? "" : brand + " ") + version + "\",\"protocol\":765},"
                + "\"players\":{\"max\":" + props.getProperty("max-players") + ",\"online\":" + online.size()
                + ",\"sample\":[" + String.join(",", sample) + "]},"
                + "\"description\":{\"text\":\"" + props.getProperty("motd").replace("\"", "\\\"") + "\"}}";
    }

    private static void packet(DataOutputStream out, int id, byte[] body, boolean lengthPrefixed) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeVarInt(b, id);
        if (lengthPrefixed) writeVarInt(b, body.length);
        b.write(body);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        writeVarInt(all, b.size());
        all.write(b.toByteArray());
        out.write(all.toByteArray());
        out.flush();
    }

    /** VarInt of the game's protocol (the outside-check stand-in pings with it too). */
    public static void writeVarInt(ByteArrayOutputStream out, int v) {
        while ((v & ~0x7f) != 0) {
            out.write(v & 0x7f | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    public static int varInt(DataInputStream in) throws IOException {
        int v = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            v |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return v;
        }
        throw new IOException("VarInt too long");
    }
}
