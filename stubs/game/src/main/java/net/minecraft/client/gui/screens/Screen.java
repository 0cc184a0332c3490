package net.minecraft.client.gui.screens;

/** Stand-in for the game's screen base class (set by {@code Minecraft.setScreen}); not the product's code. */
public class Screen {

    /** Called each time the screen is shown. */
    public void init() {}
}
