package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Stand-in for the game's way into a saved world by its folder name; not the product's code. */
public class WorldOpenFlows {

    private final Minecraft game;

    public WorldOpenFlows(Minecraft game) { this.game = game; }

    public void loadLevel(Screen lastScreen, String levelName) { game.loadWorld(levelName); }
}
