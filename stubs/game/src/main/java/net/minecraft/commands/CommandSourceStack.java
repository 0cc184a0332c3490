package net.minecraft.commands;

import net.minecraft.client.server.IntegratedServer;

/** Stand-in for who runs a command: here always the world's server itself; not the product's code. */
public class CommandSourceStack {

    public final IntegratedServer server;

    public CommandSourceStack(IntegratedServer server) { this.server = server; }
}
