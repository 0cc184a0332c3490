/*
 * Tests each hook of Rooms at the point where the mod's mixins call it. System properties named
 * obvira.* choose what Rooms does: the world to enter from the title screen, whether to open the
 * world to LAN, the game mode, commands, a chat message, and offline nicks. The properties are
 * cleared after every test. Everything written to System.out goes into one shared buffer, and each
 * test reads only the text written after a mark it takes before acting. Lines that the game
 * reports are collected in log, where tests wait for the server and chat lines.
 */
package obvira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each hook of Rooms where the mod's mixins call it, over the stand-in game's classes. */
class RoomsTest {

    /**
     * The buffer is never reset, so text from earlier tests stays in it. That is why tests take
     * out().length() as a mark and read only the substring after it.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    @TempDir static Path game;

    /**
     * Filled by the game's line callback, for example "Started serving on <port> (SURVIVAL)" and
     * "[CHAT] …". Game threads append to it while the test thread reads it, so a copy-on-write
     * list is used.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();

    /** A game whose publish method takes a visibility enum with a LAN constant first. */
    public static class LanServer extends IntegratedServer {
        /**
         * LOCAL is declared before LAN, so the assertion on chosen only passes if Rooms picks LAN
         * rather than simply the first constant.
         */
        public enum Visibility { LOCAL, LAN }

        /**
         * Written by the thread that Rooms publishes from and read by the test thread after
         * until(), so it is volatile.
         */
        volatile Visibility chosen;

        LanServer(Minecraft game) { super(game, "Castle"); }

        /**
         * Records the visibility it was given and then delegates to the three-argument publish, so
         * lanPort() and the log behave as they do for a plain server.
         */
        public boolean publishServer(Visibility visibility, GameType mode, boolean cheats, int port) {
            chosen = visibility;
            return publishServer(mode, cheats, port);
        }
    }

    @BeforeAll
    static void console() throws Exception {
        Files.createDirectories(game.resolve("saves/Castle"));
        PrintStream console = System.out;
        // Tee: each byte goes into OUT under its lock, so out() never sees a half-finished write,
        // and then to the real console, so the output stays visible. Autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                synchronized (OUT) { OUT.write(b); }
                console.write(b);
            }
        }, true));
    }

    @AfterEach
    void clear() {
        // Clears every property that any test sets. Without this, obvira.offline would still be
        // set when authenticationIsOffOnlyForOfflineNicks checks the default.
        for (String p : new String[] {"world64", "lan", "offline", "mode", "cheats", "ok64"}) System.clearProperty("obvira." + p);
    }

    @Test
    void theRoomsWorldOpensFromTheTitleScreenAndStaysClosedWithoutLan() throws Exception {
        // The world name is passed as URL-safe Base64 without padding, as produced by base64().
        System.setProperty("obvira.world64", base64("Castle"));
        Minecraft mc = Minecraft.run(game, "Host", null, (thread, line) -> log.add(line));
        until(() -> mc.screen instanceof TitleScreen);
        int mark = out().length();
        // Called with the title screen, as TitleMixin does after Screen.init().
        Rooms.title(mc.screen);
        until(() -> mc.player != null);
        assertEquals("Castle", mc.singleplayerServer.levelName);
        // obvira.lan is unset: the server hook leaves the world alone.
        Rooms.server(mc.singleplayerServer);
        // With obvira.lan unset, nothing should ever publish. The 3.5 s sleep gives a delayed
        // publish time to show up before the test asserts a zero port and no WORLD_READY.
        Thread.sleep(3500);
        assertEquals(0, mc.singleplayerServer.lanPort());
        assertFalse(out().substring(mark).contains(Log.WORLD_READY));
    }

    @Test
    void theWorldOpensToTheNetworkInItsModeWithCommandsAndSaysSoInChat() throws Exception {
        System.setProperty("obvira.lan", "1");
        // From the expectation in the log line below, mode 1 is CREATIVE and cheats=1 adds
        // "commands".
        System.setProperty("obvira.mode", "1");
        System.setProperty("obvira.cheats", "1");
        System.setProperty("obvira.ok64", base64("Друзі вже можуть зайти"));
        IntegratedServer server = inWorld(mc -> new IntegratedServer(mc, "Castle"));
        int mark = out().length();
        Rooms.server(server);
        // The chat line is waited for because it is the last thing Rooms produces, so the earlier
        // markers are already in the output.
        until(() -> log.stream().anyMatch(l -> l.startsWith("[CHAT]")));
        String said = out().substring(mark);
        Matcher open = Pattern.compile("\\[MCL Rooms] lan-open (\\d+)").matcher(said);
        assertTrue(open.find(), said);
        // Order check: world-ready must be printed before lan-open.
        assertTrue(said.indexOf("[MCL Rooms] world-ready") < open.start());
        assertEquals(Integer.parseInt(open.group(1)), server.lanPort());
        assertTrue(log.contains("Started serving on " + server.lanPort() + " (CREATIVE, commands)"), log.toString());
        assertTrue(log.contains("[CHAT] [MCL Rooms] Друзі вже можуть зайти"), log.toString());
    }

    @Test
    void aLanConstantIsChosenWhenThePublishMethodHasOne() throws Exception {
        System.setProperty("obvira.lan", "1");
        LanServer server = inWorld(LanServer::new);
        Rooms.server(server);
        // A nonzero lanPort means the publish happened.
        until(() -> server.lanPort() != 0);
        assertEquals(LanServer.Visibility.LAN, server.chosen);
        // No mode or cheats property is set, so the world opens in SURVIVAL without commands.
        assertTrue(log.contains("Started serving on " + server.lanPort() + " (SURVIVAL)"), log.toString());
    }

    @Test
    void aWorldThePlayerOpenedIsNotPublishedAgain() throws Exception {
        System.setProperty("obvira.lan", "1");
        IntegratedServer server = inWorld(mc -> new IntegratedServer(mc, "Castle"));
        // Esc → «Open to LAN» by hand; the mixin at publishServer's return marks it.
        assertTrue(server.publishServer(GameType.SURVIVAL, false, 0));
        Rooms.publishing(server);
        int mark = out().length();
        Rooms.server(server);
        until(() -> out().substring(mark).contains(Log.WORLD_READY));
        // WORLD_READY shows that Rooms has seen the world. The extra 3 s lets a wrong publish
        // attempt print LAN_OPEN or LAN_FAILED before the assertion.
        Thread.sleep(3000);
        String said = out().substring(mark);
        assertFalse(said.contains(Log.LAN_OPEN) || said.contains(Log.LAN_FAILED), said);
    }

    @Test
    void authenticationIsOffOnlyForOfflineNicks() {
        // Authentication stays on while obvira.offline is unset.
        assertTrue(Rooms.authentication());
        System.setProperty("obvira.offline", "1");
        assertFalse(Rooms.authentication());
    }

    /** A game with the player in a world whose server {@code make} builds. */
    private <S extends IntegratedServer> S inWorld(java.util.function.Function<Minecraft, S> make) {
        // Builds the game without running it and fills in the server, level and player fields
        // directly, so Rooms sees a player already in a world.
        Minecraft mc = new Minecraft(game, "Host", (thread, line) -> log.add(line));
        S server = make.apply(mc);
        mc.singleplayerServer = server;
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer();
        return server;
    }

    private static String out() {
        // Decodes the whole buffer as UTF-8 on each call, under OUT's lock so that no write is
        // half done.
        synchronized (OUT) { return new String(OUT.toByteArray(), StandardCharsets.UTF_8); }
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s. The final assertion turns a timeout into a
        // test failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }
}
