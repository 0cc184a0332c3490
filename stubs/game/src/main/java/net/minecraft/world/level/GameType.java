package net.minecraft.world.level;

/** Stand-in for the game's game modes; not the product's code. */
public enum GameType { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
