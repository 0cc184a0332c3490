/*
 * Runs the server jobs against real child processes: installing vanilla, Paper, Fabric, Forge and
 * Quilt servers, starting and stopping them, sending console commands, scheduled restarts and
 * backups, player info, inventory watching, the anti-cheat kick, world transfer, router port
 * mapping, leftover processes and stopping everything on exit. Each test gets a fresh data root
 * and a reloaded Servers, and @AfterEach stops whatever is still running. Waits poll with until,
 * since the servers answer on their own threads.
 */
package renvotor.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.cloud.Cloud;
import renvotor.core.cloud.CloudLink;
import renvotor.core.loaders.LoaderKind;
import renvotor.util.Json;
import renvotor.util.Lang;

/** The server jobs as the Server tab drives them, against the stand-in server, sites and router. */
class ServerJobsTest {

    /**
     * Progress that drops every report, for jobs whose progress the tests don't check.
     */
    private static final Progress QUIET = new Progress() {
        @Override public void status(String text) {}
        @Override public void bytes(long done, long total) {}
        @Override public void log(String line) {}
    };

    @TempDir Path root;
    private Servers servers;
    /**
     * A new VersionIndex per test; only the install test refreshes it.
     */
    private final VersionIndex index = new VersionIndex();
    /** The server runs on this JVM's Java: no runtime download per test. */
    private final Settings settings = new Settings();

    /** The stand-in cabinet prints sign-in codes; the anti-cheat test reads one here. */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    @BeforeAll
    static void stand() {
        PrintStream console = System.out;
        // System.out is replaced for the whole class by a stream that copies every byte into OUT
        // and still to the real console, so printed codes can be searched later.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                OUT.write(b);
                console.write(b);
            }
        }, true));
        // Runs after the console is swapped, so anything printed from here on is captured.
        stubs.Stand.up();
    }

    @BeforeEach
    void fresh() {
        // Each test gets its own data root, so servers.json and backups from earlier tests are not
        // seen.
        Dirs.setRoot(root);
        settings.autoJava = false;
        // the router setting points at the stand-in router on this machine
        PortMapper.router(stubs.Stand.ip());
        // Servers is loaded after the root is set, so it reads the fresh root's list.
        servers = Servers.load();
    }

    @AfterEach
    void stopAll() {
        // Stops any servers a test left running; 10 is passed as stopAll's limit.
        servers.stopAll(10);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Checks up to 150 times, 100 ms apart, about 15 seconds in all, then asserts so a timeout
        // fails the test.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the system pick a free port, which is read and released before the
        // server is told to use it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A server already installed (the stand-in vanilla jar) on a free port. */
    private ServerInstance server(String name) throws IOException {
        ServerInstance s = new ServerInstance();
        s.name = name;
        s.versionId = "1.21.1";
        s.ramMb = 256;
        // freeDirFor picks a folder for the server from the Servers list, and it must be set
        // before the jar and properties are written into it.
        s.dir = servers.freeDirFor(s).toString();
        Files.createDirectories(s.path());
        Files.write(s.path().resolve("server.jar"), stubs.ServerJars.jar("vanilla", s.versionId, ""));
        Files.writeString(s.path().resolve("server.properties"), "server-port=" + freePort() + "\n");
        servers.add(s);
        return s;
    }

    private ServerProcess start(ServerInstance s) throws Exception {
        ServerProcess p = ServerRunner.start(s, servers, index, settings, QUIET);
        // Returns only once the process reports ready, so tests can send commands right away.
        until(p::ready);
        return p;
    }

    private static boolean saw(ServerProcess p, String text) {
        // Searches the whole console history of the process, not just new lines.
        return p.history().stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void createVanillaAndPaperThenFirstStart() throws Exception {
        index.refresh();
        ServerInstance vanilla = new ServerInstance();
        vanilla.name = "Ваніль";
        vanilla.versionId = "1.21.1";
        vanilla.dir = servers.freeDirFor(vanilla).toString();
        ServerRunner.install(vanilla, index, settings, QUIET);
        assertTrue(Files.isRegularFile(vanilla.path().resolve("server.jar")));
        // The Java runtime component recorded at install is the one the index names for 1.21.1.
        assertEquals("java-runtime-delta", vanilla.javaComponent);

        ServerInstance paper = new ServerInstance();
        paper.name = "Папір";
        paper.versionId = "1.21.1";
        paper.loader = LoaderKind.PAPER.name();
        paper.loaderVersion = "132";
        paper.dir = servers.freeDirFor(paper).toString();
        // Two servers with the same version get different folders.
        assertNotEquals(vanilla.dir, paper.dir);
        ServerRunner.install(paper, index, settings, QUIET);
        Files.writeString(paper.path().resolve("server.properties"), "server-port=" + freePort() + "\n");
        servers.add(paper);

        ServerInstance fabric = new ServerInstance();
        fabric.versionId = "1.20.1";
        fabric.loader = LoaderKind.FABRIC.name();
        fabric.loaderVersion = "0.16.9";
        fabric.dir = root.resolve("fabric").toString();
        ServerRunner.install(fabric, index, settings, QUIET);
        assertTrue(Files.isRegularFile(fabric.path().resolve("fabric-server-launch.jar")));

        // Forge and Quilt set their servers up with their own installers (Forge's started through argument files)
        for (String[] core : new String[][] {{"FORGE", "1.20.1-47.2.0", "Forge version git-Forge-47.2.0 (MC: 1.20.1)"},
                {"QUILT", "0.26.4", "Loading Minecraft 1.20.1 with Quilt Loader 0.26.4"}}) {
            ServerInstance modded = server(core[0]);
            // Removing the vanilla jar means whatever starts afterwards comes from the loader's
            // own installer.
            Files.delete(modded.path().resolve("server.jar"));
            modded.versionId = "1.20.1";
            modded.loader = core[0];
            modded.loaderVersion = core[1];
            ServerRunner.install(modded, index, settings, QUIET);
            try (Stream<Path> left = Files.list(modded.path())) {
                // The installer files are removed after they have run.
                assertTrue(left.noneMatch(f -> f.getFileName().toString().contains("installer")));
            }
            // The loader's banner in the console shows the server started through that loader.
            assertTrue(saw(start(modded), core[2]));
        }

        ServerProcess p = start(paper);
        assertTrue(saw(p, "Paper version git-Paper-132 (MC: 1.21.1)"));
        // The first start accepts the EULA in eula.txt and lets the server create its world.
        assertEquals("eula=true", Files.readString(paper.path().resolve("eula.txt")).trim());
        assertTrue(Files.isRegularFile(paper.path().resolve("world/level.dat")));
        // versionText joins the game version and the core with its build: "1.21.1 · Paper 132".
        assertEquals("1.21.1 · Paper 132", paper.versionText());
    }

    @Test
    void startStopAndStartAgain() throws Exception {
        ServerInstance s = server("Щоденний");
        List<Boolean> stops = new CopyOnWriteArrayList<>();
        servers.onStopped((server, clean) -> stops.add(clean));
        ServerProcess first = start(s);
        // a second start while it runs gives the same process
        assertSame(first, ServerRunner.start(s, servers, index, settings, QUIET));
        // The running pid is saved with the server list, so a freshly loaded list sees it.
        assertTrue(Servers.load().find(s.id).runningPid > 0);

        first.stop();
        until(() -> stops.size() == 1);
        // A stop requested through the process is reported as clean.
        assertEquals(List.of(true), stops);
        assertFalse(servers.isRunning(s.id));
        // The saved pid is reset to 0 once the server has stopped.
        assertEquals(0, Servers.load().find(s.id).runningPid);

        ServerProcess second = start(s);
        // A restart gives a new process object.
        assertNotEquals(first, second);
        assertTrue(servers.isRunning(s.id));
    }

    @Test
    void crashIsNotCleanAndListenersAreReplaced() throws Exception {
        ServerInstance s = server("Крихкий");
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        servers.onLine((id, line) -> first.add(line));
        // a rebuilt window registers again: only the newest listener hears
        servers.onLine((id, line) -> second.add(line));
        Map<String, Boolean> stops = new ConcurrentHashMap<>();
        servers.onStopped((server, clean) -> stops.put(server.id, clean));
        ServerProcess p = start(s);
        p.send("fake crash");
        until(() -> stops.containsKey(s.id));
        // The crash ends the process without a requested stop, so it is reported as not clean.
        assertFalse(stops.get(s.id));
        // The first line listener was replaced by the second and heard nothing.
        assertTrue(first.isEmpty());

        // a start that never gets to «Done» (another process holds the world) is no crash to restart
        ServerInstance locked = server("Зайнятий");
        Files.createDirectories(locked.path().resolve("world"));
        // This test's own file lock on session.lock keeps the server from opening the world, so it
        // fails before getting ready.
        try (FileChannel ch = FileChannel.open(locked.path().resolve("world/session.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock lock = ch.lock()) {
            ServerRunner.start(locked, servers, index, settings, QUIET);
            until(() -> stops.containsKey(locked.id));
        }
        // A stop before the server is ready counts as clean, so it is not treated as a crash.
        assertTrue(stops.get(locked.id));
        // The failing start's output reached the newest line listener.
        assertTrue(second.stream().anyMatch(l -> l.contains("Encountered an unexpected exception")));
    }

    @Test
    void consoleCommandsAndPlayerActions() throws Exception {
        ServerInstance s = server("Консоль");
        ServerProcess p = start(s);
        List<String> live = new CopyOnWriteArrayList<>();
        p.listen(live::add);
        p.send("fake join Steve");
        p.send("say привіт усім");
        // the player buttons of the server info dialog send these
        for (String action : List.of("op", "whitelist add", "kick")) p.send(action + " Steve");
        p.send("ban Griefer");
        until(() -> live.stream().anyMatch(l -> l.contains("Banned Griefer")));
        assertTrue(live.stream().anyMatch(l -> l.contains("[Server] привіт усім")));
        assertTrue(live.stream().anyMatch(l -> l.contains("Steve left the game")));
        // The op command writes ops.json, which PlayerData.operators reads.
        assertEquals(List.of("Steve"), PlayerData.operators(s));
        assertTrue(Files.readString(s.path().resolve("whitelist.json")).contains("\"Steve\""));
        assertTrue(Files.readString(s.path().resolve("banned-players.json")).contains("\"Griefer\""));
    }

    @Test
    void scheduledRestartFiresOnceAndBackupIsMade() throws Exception {
        ServerInstance s = server("За розкладом");
        start(s);
        // The restart time is set to the start of the previous minute, so it is already due.
        s.restartAt = LocalTime.now().minusMinutes(1).withSecond(0).withNano(0).toString();
        // it has been running since before that minute
        s.lastStarted -= 3_600_000L;
        // A 6-hour backup interval on a server with no backup yet makes a backup due on this tick.
        s.backupHours = 6;
        List<ServerInstance> restarts = new CopyOnWriteArrayList<>();
        Caretaker caretaker = new Caretaker(servers, line -> {});
        caretaker.onRestart(restarts::add);
        caretaker.tick();
        // a new window makes a new caretaker: the restart is not repeated
        Caretaker again = new Caretaker(servers, line -> {});
        again.onRestart(restarts::add);
        // The second caretaker sees the saved lastRestart and does not restart again; only one
        // restart is recorded.
        again.tick();
        assertEquals(List.of(s), restarts);
        assertTrue(Servers.load().find(s.id).lastRestart > 0);

        Path backups = root.resolve("backups/servers").resolve(s.id);
        // The backup runs in the background, so the test waits for lastBackup to be saved.
        until(() -> Servers.load().find(s.id).lastBackup > 0);
        Path zip;
        try (Stream<Path> files = Files.list(backups)) {
            zip = files.filter(f -> f.toString().endsWith(".zip")).findFirst().orElseThrow();
        }
        try (ZipFile z = new ZipFile(zip.toFile())) {
            assertNotNull(z.getEntry("world/level.dat"));
        }
        ServerProcess p = servers.running(s.id);
        // The backup ends by turning saving back on, which shows in the console as the echoed
        // save-on.
        until(() -> saw(p, "> save-on"));
    }

    @Test
    void serverInfoPlayersPingAndInventory() throws Exception {
        ServerInstance s = server("Інфо");
        ServerProcess p = start(s);
        p.send("fake join Steve");
        p.send("give Steve diamond 3");
        until(() -> saw(p, "Gave 3 [diamond] to Steve"));
        int port = ServerProperties.read(s.path()).getInt("server-port", 0);
        // The status ping goes to the port from server.properties, with a 3000 ms timeout.
        ServerPing.Status status = ServerPing.query("127.0.0.1", port, 3000);
        assertEquals(1, status.online());
        // Names come from the running process, using the ping status.
        List<String> online = OnlinePlayers.query(p, status);
        assertEquals(List.of("Steve"), online);
        assertEquals(Map.of("Steve", s.id), servers.stats().onlineNow());

        InventoryWatch.poll(servers);
        // Live inventories are kept under the lower-cased player name.
        List<PlayerData.Item> live = InventoryWatch.live(s.id, "steve");
        assertTrue(live.stream().anyMatch(i -> i.id().equals("minecraft:diamond") && i.count() == 3));
        // the poll's reply stays out of the console
        assertFalse(saw(p, "has the following entity data"));

        p.send("fake leave Steve");
        until(() -> saw(p, "Steve left the game"));
        // After the leave, the list of online names is empty, so Steve is read from his saved file
        // and shown as offline.
        List<PlayerData.Player> players = PlayerData.read(s, OnlinePlayers.query(p, null));
        assertEquals(1, players.size());
        assertFalse(players.get(0).online());
        // The stats remember the peak of one player and Steve's name after he has left.
        assertEquals(1, servers.stats().of(s.id).peakOnline);
        assertTrue(servers.stats().of(s.id).players.containsKey("Steve"));
        assertTrue(players.get(0).inventory().stream().anyMatch(i -> i.title().equals("Diamond")));
        InventoryWatch.poll(servers);
        // The poll drops a player's live inventory once he is offline.
        assertNull(InventoryWatch.live(s.id, "steve"));
    }

    @Test
    void inventoryWatchNoticesForbiddenItemsOfNonOperators() throws Exception {
        ServerInstance s = server("Нагляд");
        ServerProcess p = start(s);
        p.send("fake join Cheater");
        p.send("fake join Admin");
        p.send("op Admin");
        p.send("give Cheater bedrock 2");
        p.send("give Admin command_block 1");
        until(() -> saw(p, "Gave 1 [command_block] to Admin"));
        // Two polls give one notice: the operator's command block is not reported, and the same
        // finding is not reported twice.
        InventoryWatch.poll(servers);
        InventoryWatch.poll(servers);
        List<String> notices = p.history().stream().filter(l -> l.startsWith(Lang.t("Інвентар: у "))).toList();
        assertEquals(1, notices.size());
        assertTrue(notices.get(0).contains("Cheater") && notices.get(0).contains("Bedrock"));
    }

    @Test
    void antiCheatWarnsAndKicksAPlayerTheCabinetSawCheating() throws Exception {
        // the cheater's own launcher has reported its cheat mods to the cabinet
        Cloud.startEmail("cheater@example.org", "uk", "test", "", false);
        Matcher m = Pattern.compile("sign-in code for cheater@example.org: (\\d{6})").matcher(OUT.toString());
        String code = null;
        while (m.find()) code = m.group(1);
        Json device = Cloud.verifyEmail("cheater@example.org", code, "test", "Cheater").get("device");
        CloudLink link = new CloudLink();
        link.deviceId = device.get("id").string("");
        link.secret = device.get("secret").string("");
        // The cheater's device reports its mod list, with "wurst" in it, to the cloud.
        Cloud.attest(link, "Cheater", List.of("wurst"), 4);

        ServerInstance s = server("Чесний");
        s.kickCheaters = true;
        List<String> log = new CopyOnWriteArrayList<>();
        // wired as the main window does
        servers.onLine((id, line) -> AntiCheat.line(servers, id, line, log::add));
        ServerProcess p = start(s);
        p.send("fake join Honest");
        p.send("fake join Cheater");
        until(() -> saw(p, "Kicked Cheater"));
        // One log line, naming the player and the reported mod; the other player is not kicked.
        assertEquals(1, log.size());
        assertTrue(log.get(0).contains("Cheater") && log.get(0).contains("wurst"));
        assertFalse(saw(p, "Kicked Honest"));
    }

    @Test
    void transferWorldAndPlayersIntoAnotherVersion() throws Exception {
        ServerInstance from = server("Старий");
        ServerProcess p = start(from);
        p.send("op Steve");
        p.send("stop");
        // The server is stopped with its own stop command, so the world is saved before it is
        // copied.
        until(() -> !servers.isRunning(from.id));
        ServerInstance to = server("Новий");
        int ownPort = ServerProperties.read(to.path()).getInt("server-port", 0);
        // An empty result means the transfer raised no issues.
        assertEquals(List.of(), ServerTransfer.fromServer(from, to, QUIET));
        assertTrue(Files.isRegularFile(to.path().resolve("world/level.dat")));
        assertEquals(List.of("Steve"), PlayerData.operators(to));
        // The target keeps its own port instead of taking the source's properties.
        assertEquals(ownPort, ServerProperties.read(to.path()).getInt("server-port", 0));
        // session.lock is not carried over, so the target can open the world.
        assertFalse(Files.exists(to.path().resolve("world/session.lock")));
    }

    @Test
    void startCardAdviceAndPortOpeningThroughTheRouter() throws Exception {
        ServerInstance s = server("Для друзів");
        int port = ServerProperties.read(s.path()).getInt("server-port", 0);
        // Before the start, the advice picks router port mapping for this server.
        assertEquals(StartAdvice.Way.UPNP, StartAdvice.gather(s, "").way());
        ServerProcess p = start(s);
        // The external address comes from the router, joined with the server's port, and is saved
        // on the server.
        assertEquals(stubs.Router.EXTERNAL + ":" + port, p.externalAddress());
        assertEquals(stubs.Router.EXTERNAL, s.autoAddress);
        assertTrue(PortMapper.isOpen(port));
        // The port is open on the router, and the address check reaches the running server.
        assertTrue(AddressCheck.check(p.externalAddress(), port, true).ok());

        p.stop();
        // Stopping the server closes the mapped port again.
        until(() -> !PortMapper.isOpen(port));
        assertFalse(AddressCheck.check(s.autoAddress + ":" + port, port, false).ok());
        // A private LAN address fails the check even while asking for an outside check.
        assertFalse(AddressCheck.check("192.168.1.20:" + port, port, true).ok());
    }

    @Test
    void leftoversOfAnEarlierRunAreStoppedAtStart() throws Exception {
        ServerInstance s = server("Сирота");
        start(s);
        // the launcher is gone; a new one reads servers.json
        Servers next = Servers.load();
        ServerInstance again = next.find(s.id);
        assertNotEquals(0, next.orphanPid(again));
        List<String> log = new ArrayList<>();
        // One leftover is stopped, and each one stopped writes one log line.
        assertEquals(1, next.stopLeftovers(log::add));
        assertEquals(1, log.size());
        until(() -> !servers.isRunning(s.id));
        assertEquals(0, Servers.load().find(s.id).runningPid);
        // stopped gently: the server saved its world on the way out
        assertTrue(Files.readString(s.path().resolve("logs/latest.log")).contains("Saving worlds"));
    }

    @Test
    void exitStopsEveryServer() throws Exception {
        ServerInstance a = server("Перший");
        ServerInstance b = server("Другий");
        List<Boolean> stops = new CopyOnWriteArrayList<>();
        servers.onStopped((server, clean) -> stops.add(clean));
        start(a);
        start(b);
        assertTrue(servers.anyRunning());
        // Returns only once every server has exited, so anyRunning is false right after.
        servers.stopAll(30);
        assertFalse(servers.anyRunning());
        // The stop events arrive on their own threads, so the test waits for both.
        until(() -> stops.size() == 2);
        assertEquals(List.of(true, true), stops);
        for (ServerInstance s : List.of(a, b)) {
            assertTrue(Files.readString(s.path().resolve("logs/latest.log")).contains("Saving worlds"));
        }
    }
}
