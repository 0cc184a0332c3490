package net.minecraft.client.gui.screens;

import stubs.game.Mixins;

/**
 * Stand-in for the game's title screen; not the product's code. Where obvira's mixin joins
 * {@code init}, it calls the mod's title hook.
 */
public class TitleScreen extends Screen {

    @Override
    public void init() { Mixins.title(this); }
}
