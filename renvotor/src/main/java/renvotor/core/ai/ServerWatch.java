package renvotor.core.ai;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerLog;
import renvotor.core.server.Servers;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Watches a server's console for the lines that mean something broke - "Can't
 * keep up!", OutOfMemoryError, a plugin that refuses to enable - and, when one
 * appears, asks the administrator assistant for a diagnosis and hands it to
 * the given sink.
 *
 * <p>Only the trouble markers do anything, the policy level has to be at
 * least 2, and a cooldown per server bounds how often one burst can fire.
 */
public final class ServerWatch {
    /**
     * find() matches anywhere in the line. "mods?" covers both "Incompatible mod" and
     * "Incompatible mods".
     */
    private static final java.util.regex.Pattern TROUBLE =
            java.util.regex.Pattern.compile("Can't keep up!"
                    + "|OutOfMemoryError"
                    + "|Exception in server tick loop"
                    + "|This crash report has been saved"
                    + "|Error occurred while enabling"
                    + "|Could not load '"
                    + "|Encountered an unexpected exception"
                    + "|Failed to start the minecraft server"
                    + "|Mod resolution failed"
                    + "|Incompatible mods?");

    /**
     * The cooldown is 20 minutes, so a trigger at minute 0 blocks further ones for the same server
     * until minute 20.
     */
    private static final long QUIET_MS = 20 * 60_000L;
    private static final int LINES = 160;

    /**
     * Both maps are keyed by server id. LAST holds the time of the last diagnosis started, and
     * BUSY marks one in flight.
     */
    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> BUSY = new ConcurrentHashMap<>();

    private ServerWatch() {
    }

    /**
     * Called for every console line. Cheap by default: the regex rejects
     * almost everything before any work starts.
     */
    public static void line(Servers servers, String serverId, String line,
                            java.util.function.IntSupplier policy,
                            java.util.function.BiConsumer<String, String> sink) {
        // Matching runs on ServerLog.tail(line), not on the raw line.
        String clean = ServerLog.tail(line);
        if (clean.isEmpty() || !TROUBLE.matcher(clean).find()) {
            return;
        }
        // The policy is consulted only for lines that already matched.
        if (policy.getAsInt() < 2) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = LAST.get(serverId);
        if (last != null && now - last < QUIET_MS) {
            return;
        }
        // One diagnosis in flight per server.
        if (BUSY.putIfAbsent(serverId, Boolean.TRUE) != null) {
            return;
        }
        // The cooldown is stamped before diagnosing, so a diagnosis that fails or yields nothing
        // still starts it.
        LAST.put(serverId, now);
        ServerInstance instance = servers.find(serverId);
        // BUSY is cleared in finally, even when the instance is gone or diagnose throws. The
        // daemon thread does not keep the JVM alive.
        Thread thread = new Thread(() -> {
            try {
                if (instance != null) {
                    diagnose(servers, instance, clean, sink);
                }
            } finally {
                BUSY.remove(serverId);
            }
        }, "server-watch");
        thread.setDaemon(true);
        thread.start();
    }

    /** One call, one answer, no tools: the console excerpt is the evidence. */
    private static void diagnose(Servers servers, ServerInstance instance, String trigger,
                                 java.util.function.BiConsumer<String, String> sink) {
        renvotor.core.server.ServerProcess run = servers.running(instance.id);
        // If the server has stopped there is no live history, and nothing is reported.
        if (run == null) {
            return;
        }
        List<String> h = run.history();
        String excerpt = String.join("\n",
                h.subList(Math.max(0, h.size() - LINES), h.size()));

        String system = """
                You are the on-duty administrator of a Minecraft server that the user runs on their own computer \
                through RenvoTor. Something just went wrong in the server console. Read the console excerpt, name \
                the most likely cause in one sentence, then give at most 3 concrete steps to fix it — server.properties \
                values, console commands in `code`, which plugin or mod to update or remove. Do not invent problems \
                that the log does not show. No greetings, under 120 words.
                """;
        String evidence = "Server: " + instance.name + " ("
                + instance.versionText() + ")\nTrigger line: " + trigger
                + "\n\nLast console lines:\n" + excerpt;
        try {
            // There are no tools, and the answer is capped at 700 tokens.
            String text = new Conversation(() -> system + TclAi.languageRule(), java.util.List.of())
                    .feature("server")
                    .maxTokens(700)
                    .send(Json.array().add(TclAi.text(evidence)), null, null).trim();
            // An empty answer produces no alert.
            if (!text.isEmpty()) {
                sink.accept(Lang.t("ШІ-адмін: ") + instance.name, text);
            }
        } catch (Exception e) {
            // A diagnosis that cannot be produced is not worth an alert.
        }
    }
}
