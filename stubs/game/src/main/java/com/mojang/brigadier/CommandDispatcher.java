package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;
import java.util.function.ToIntBiFunction;

/**
 * Stand-in for Brigadier's command dispatcher: commands by their first word, run with the rest of
 * the line and the source; not the product's code.
 */
public class CommandDispatcher<S> {

    private final Map<String, ToIntBiFunction<String, S>> commands = new HashMap<>();

    public void register(String name, ToIntBiFunction<String, S> command) { commands.put(name, command); }

    public int execute(String input, S source) {
        int space = input.indexOf(' ');
        String name = space < 0 ? input : input.substring(0, space);
        ToIntBiFunction<String, S> command = commands.get(name);
        if (command == null) throw new IllegalArgumentException("Unknown or incomplete command: " + name);
        return command.applyAsInt(space < 0 ? "" : input.substring(space + 1), source);
    }
}
