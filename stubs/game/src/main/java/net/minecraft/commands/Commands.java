package net.minecraft.commands;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.brigadier.CommandDispatcher;

/**
 * Stand-in for the server's command set, with the one command obvira runs: {@code tellraw}, whose
 * text parts show in chat (the log's {@code [CHAT]} line); not the product's code.
 */
public class Commands {

    private static final Pattern TEXT = Pattern.compile("\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        dispatcher.register("tellraw", (args, source) -> {
            // tellraw <targets> <json>: the text parts in order, as chat shows them.
            String json = args.substring(args.indexOf(' ') + 1);
            StringBuilder chat = new StringBuilder();
            Matcher m = TEXT.matcher(json);
            while (m.find()) chat.append(m.group(1).replaceAll("\\\\(.)", "$1"));
            source.server.game.log("Render thread", "[CHAT] " + chat);
            return 1;
        });
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }
}
