package net.minecraft.client.server;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.level.GameType;
import stubs.game.Mixins;

/**
 * Stand-in for the server of a singleplayer world, with its task queue on the server thread,
 * opening to LAN and the command dispatcher; not the product's code. Where obvira's mixins join
 * it (the constructor, {@code usesAuthentication}, {@code publishServer}), it calls the mod's
 * hooks. Publishing listens on the port for real. It also plays the e4mc mod's part when that
 * mod is in {@code mods/}: a published world gets a public address, logged as e4mc logs it.
 */
public class IntegratedServer implements Executor {

    public final Minecraft game;
    public final String levelName;
    public final long started = System.nanoTime();
    private final Commands commands = new Commands();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        return t;
    });
    private volatile ServerSocket lan;

    public IntegratedServer(Minecraft game, String levelName) {
        this.game = game;
        this.levelName = levelName;
        Mixins.server(this);
    }

    @Override
    public void execute(Runnable task) { thread.execute(task); }

    public boolean usesAuthentication() { return Mixins.authentication(); }

    /** Opens the world to the network on {@code port}; false when the port cannot be had. */
    public boolean publishServer(GameType mode, boolean cheats, int port) {
        boolean done = publish(mode, cheats, port);
        if (done) Mixins.publishing(this);
        return done;
    }

    private boolean publish(GameType mode, boolean cheats, int port) {
        if (lan != null) return false;
        try {
            ServerSocket socket = new ServerSocket();
            socket.bind(new InetSocketAddress(port));
            lan = socket;
        } catch (IOException e) {
            game.log("Server thread", "Couldn't open port " + port + ": " + e.getMessage());
            return false;
        }
        game.log("Server thread", "Started serving on " + port + " (" + mode + (cheats ? ", commands" : "") + ")");
        if (!usesAuthentication()) game.log("Server thread", "**** SERVER IS RUNNING IN OFFLINE/INSECURE MODE!");
        String[] mods = game.gameDir.resolve("mods").toFile().list((File d, String n) -> n.startsWith("e4mc") && n.endsWith(".jar"));
        if (mods != null && mods.length > 0)
            game.log("e4mc", "Local game hosted on domain assigned: lan-" + port + ".stand.e4mc.link");
        return true;
    }

    /** Whether the world is open to the network, and on which port (0 when not). */
    public int lanPort() { return lan == null ? 0 : lan.getLocalPort(); }

    public Commands getCommands() { return commands; }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this); }
}
