package net.minecraft.client.player;

/** Stand-in for the player in the world being played; not the product's code. */
public class LocalPlayer {}
