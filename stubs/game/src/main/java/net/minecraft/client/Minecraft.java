package net.minecraft.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

/**
 * Stand-in for the game client's main class, as far as the obvira mod reaches it: the singleton,
 * its task queue on the render thread, the screen, the world being played and its integrated
 * server; not the product's code. Opening a world from {@code saves/} starts the stand-in server
 * and puts the player in it.
 */
public class Minecraft implements Executor {

    private static volatile Minecraft instance;

    public final Path gameDir;
    public final String user;
    public volatile Screen screen;
    public volatile IntegratedServer singleplayerServer;
    public volatile ClientLevel level;
    public volatile LocalPlayer player;
    private final BiConsumer<String, String> log;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Render thread");
        t.setDaemon(true);
        return t;
    });

    public Minecraft(Path gameDir, String user, BiConsumer<String, String> log) {
        this.gameDir = gameDir;
        this.user = user;
        this.log = log;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    /** The game is up: the world of quick play, or else the title screen. */
    public static Minecraft run(Path gameDir, String user, String quickWorld, BiConsumer<String, String> log) {
        Minecraft game = new Minecraft(gameDir, user, log);
        game.execute(() -> {
            if (quickWorld != null) game.loadWorld(quickWorld);
            else game.setScreen(new TitleScreen());
        });
        return game;
    }

    @Override
    public void execute(Runnable task) { thread.execute(task); }

    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init();
    }

    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this); }

    /** Starts the world's integrated server and joins it; a missing folder leaves the game where it is. */
    public void loadWorld(String name) {
        if (!Files.isDirectory(gameDir.resolve("saves").resolve(name))) {
            log("Render thread", "Failed to load level " + name + ": no such world in saves");
            return;
        }
        setScreen(null);
        log("Render thread", "Starting integrated minecraft server");
        IntegratedServer server = new IntegratedServer(this, name);
        singleplayerServer = server;
        server.execute(() -> {
            log("Server thread", "Preparing level \"" + name + "\"");
            execute(() -> {
                level = new ClientLevel();
                player = new LocalPlayer();
                log("Server thread", user + " joined the game");
            });
        });
    }

    public void log(String thread, String message) { log.accept(thread, message); }
}
