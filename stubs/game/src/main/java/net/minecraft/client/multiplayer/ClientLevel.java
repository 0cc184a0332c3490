package net.minecraft.client.multiplayer;

/** Stand-in for the client's copy of the world being played; not the product's code. */
public class ClientLevel {}
