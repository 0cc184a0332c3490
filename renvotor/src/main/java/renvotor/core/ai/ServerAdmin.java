/*
 * Builds the server-administrator chat for one server instance by registering six tools with a
 * `Conversation` and a fixed system prompt followed by `TclAi.rules()`. Four tools only read
 * (status, console, server.properties, addon jars) and answer with plain text.
 * `run_server_command` and `set_server_property` first ask the user through `confirm.ask` and
 * return "The user declined." on a no. The `SECRET` set ties the two property tools together:
 * reading masks those values and writing refuses those keys.
 */
package renvotor.core.ai;

import java.util.ArrayList;
import java.util.List;

import renvotor.core.server.ServerInstance;
import renvotor.core.server.Servers;
import renvotor.core.sys.Forecast;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * The server-administrator assistant's tools: read what the server is doing,
 * read and adjust server.properties values, list addons, run console
 * commands.
 *
 * <p>Reading is free; any change - sending a command, editing a property -
 * shows exactly what will happen and waits for an explicit yes through
 * {@code Tools.Confirm}.
 */
public final class ServerAdmin {
    /** Keys whose VALUES must never reach a chat provider's servers. */
    private static final java.util.Set<String> SECRET =
            java.util.Set.of("rcon.password", "management-server-secret");

    private ServerAdmin() {
    }

    /**
     * `changed` may be null; it is only run by `set_server_property` after a save succeeds, so a
     * caller can refresh its settings view.
     */
    public static Conversation conversation(ServerInstance instance, Servers servers,
                                            Tools.Confirm confirm, Runnable changed) {
        List<Conversation.Tool> tools = new ArrayList<>();
        tools.add(status(instance, servers));
        tools.add(console(instance, servers));
        tools.add(command(instance, servers, confirm));
        tools.add(readProperties(instance));
        tools.add(setProperty(instance, servers, confirm, changed));
        tools.add(addons(instance));

        String system = """
                You are the server administrator assistant inside RenvoTor, a Minecraft launcher that runs the user's own \
                server on this computer. Help the user run a healthy server: diagnose lag ("Can't keep up!", long ticks, \
                too many entities, chunk loading), crashes and plugin/mod errors, explain who joined and what happened, \
                tune server.properties (view-distance, simulation-distance, max-players, difficulty, whitelist, online-mode, \
                spawn protection), and give ready-to-run console commands.

                Always look at the console with read_server_console before diagnosing. Use run_server_command and \
                set_server_property only for actions the user asked for or agreed to; the user confirms each one. Note that \
                server.properties changes apply after a restart. Never reveal passwords or secrets. Be concise; use short \
                lists and `code` for commands.
                """;
        return new Conversation(() -> system + TclAi.rules(), tools).feature("server");
    }

    private static Conversation.Tool status(ServerInstance instance, Servers servers) {
        return new Conversation.Tool("server_status",
                "Basic facts about this server: name, Minecraft version, core/loader, memory, whether it is running, port.",
                empty(),
                args -> {
                    // A null result is treated as "not running", so every optional line below
                    // checks `run` first.
                    renvotor.core.server.ServerProcess run = servers.running(instance.id);
                    // Optional lines are added only when they carry something: a stopped server
                    // shows "Running: false" and no port, and a port of 0 is also left out.
                    return "Name: " + instance.name
                            + "\nVersion: " + instance.versionId
                            + "\nCore: " + instance.loaderKind().title
                            + (instance.loaderVersion.isBlank() ? "" : " " + instance.loaderVersion)
                            + "\nMemory: " + Forecast.gb(instance.ramMb)
                            + "\nRunning: " + (run != null && run.alive())
                            + (run != null && run.ready() ? " (ready for players)" : "")
                            + (run != null && run.port() > 0 ? "\nPort: " + run.port() : "")
                            + (run != null && run.externalAddress() != null
                            ? "\nPublic address: " + run.externalAddress() : "")
                            + "\nFolder: " + instance.path();
                });
    }

    private static Conversation.Tool console(ServerInstance instance, Servers servers) {
        return new Conversation.Tool("read_server_console",
                "Read the last N lines of the server console (live output if running, otherwise logs/latest.log).",
                schema("lines", "integer", "How many last lines, 50-600 (default 200)", false),
                args -> {
                    // Clamps the requested count into 50..600, with 200 when the argument gives
                    // none; for example 10 becomes 50 and 1000 becomes 600.
                    int n = Math.max(50, Math.min(600, args.get("lines").asInt(200)));
                    renvotor.core.server.ServerProcess run = servers.running(instance.id);
                    if (run != null && run.alive()) {
                        // The live history is preferred over the log file whenever the process is
                        // alive, since it holds output not yet written out.
                        List<String> h = run.history();
                        // The start index is floored at 0, so a history of 120 lines with n = 200
                        // returns all 120 lines.
                        return "Live console:\n" + String.join("\n",
                                h.subList(Math.max(0, h.size() - n), h.size()));
                    }
                    java.nio.file.Path log = instance.path().resolve("logs").resolve("latest.log");
                    if (!java.nio.file.Files.isRegularFile(log)) {
                        return "The server is not running and has no logs yet.";
                    }
                    // The whole log is read into memory as UTF-8 and `Tools.tail` keeps only the
                    // last n lines.
                    String text = new String(java.nio.file.Files.readAllBytes(log),
                            java.nio.charset.StandardCharsets.UTF_8);
                    return "Server is stopped. logs/latest.log:\n" + Tools.tail(text, n);
                });
    }

    private static Conversation.Tool command(ServerInstance instance, Servers servers, Tools.Confirm confirm) {
        return new Conversation.Tool("run_server_command",
                "Run a console command on the running server (without leading slash), e.g. 'list', 'tps', "
                        + "'op Steve', 'whitelist add Steve', 'save-all'. The user confirms first. Returns the console "
                        + "output that followed.",
                schema("command", "string", "Console command without leading slash", true),
                args -> {
                    // Trimming comes before the slash check, so " /list" becomes "list"; only one
                    // slash is removed, so "//list" becomes "/list".
                    String command = args.get("command").string("").trim();
                    if (command.startsWith("/")) {
                        command = command.substring(1);
                    }
                    if (command.isBlank()) {
                        return "Empty command.";
                    }
                    // Checked before asking, so the user is never asked to confirm a command that
                    // could not be delivered.
                    renvotor.core.server.ServerProcess run = servers.running(instance.id);
                    if (run == null || !run.alive()) {
                        return "The server is not running.";
                    }
                    if (!confirm.ask(Lang.t("Виконати команду на сервері?"),
                            "«" + instance.name + "»\n" + command)) {
                        return "The user declined.";
                    }
                    // Sniff what the server prints right after, for a short window.
                    java.util.List<String> seen = java.util.Collections.synchronizedList(new ArrayList<>());
                    // The tap is closed by try-with-resources right after the 1.5 s sleep, so only
                    // output printed inside that window is collected; later lines go nowhere.
                    try (AutoCloseable ignored = run.tap(seen::add)) {
                        run.send(command);
                        Thread.sleep(1500);
                    }
                    // `String.join` iterates the list, and a `Collections.synchronizedList` must
                    // be locked by hand while it is iterated.
                    synchronized (seen) {
                        return seen.isEmpty() ? "Command sent; the server printed nothing within 1.5 s."
                                : "Output:\n" + String.join("\n", seen);
                    }
                });
    }

    private static Conversation.Tool readProperties(ServerInstance instance) {
        return new Conversation.Tool("read_server_properties",
                "Read server.properties (secrets are masked).", empty(),
                args -> {
                    java.nio.file.Path file = instance.path().resolve("server.properties");
                    if (!java.nio.file.Files.isRegularFile(file)) {
                        return "server.properties does not exist yet (server never started).";
                    }
                    StringBuilder out = new StringBuilder();
                    // ISO-8859-1 is the standard encoding of a properties file, and decoding with
                    // it maps every byte to a character, so odd bytes cannot make the read fail.
                    for (String line : new String(java.nio.file.Files.readAllBytes(file),
                            java.nio.charset.StandardCharsets.ISO_8859_1).split("\\R")) {
                        if (line.startsWith("#") || line.isBlank()) {
                            continue;
                        }
                        // The key is everything before the first '='; a line with no '=' is taken
                        // whole as the key, so it is echoed unless it matches a secret name.
                        int eq = line.indexOf('=');
                        String key = eq < 0 ? line : line.substring(0, eq);
                        // Masked lines keep their key so the model still knows the setting exists,
                        // e.g. "rcon.password=********".
                        out.append(SECRET.contains(key)
                                ? key + "=********" : line).append('\n');
                    }
                    return out.toString();
                });
    }

    private static Conversation.Tool setProperty(ServerInstance instance, Servers servers,
                                                 Tools.Confirm confirm, Runnable changed) {
        // Built by hand because `schema()` describes only one field, and both `key` and `value`
        // must be required here.
        Json props = Json.object()
                .put("key", Json.object().put("type", "string")
                        .put("description", "Property name, e.g. view-distance"))
                .put("value", Json.object().put("type", "string").put("description", "New value"));
        Json schema = Json.object().put("type", "object").put("properties", props)
                .put("required", Json.array().add("key").add("value"));
        return new Conversation.Tool("set_server_property",
                "Change one server.properties value. The user confirms first. Takes effect after a server restart.",
                schema,
                args -> {
                    String key = args.get("key").string("").trim();
                    String value = args.get("value").string("");
                    // Allows only lowercase letters, digits, dots and hyphens, 2 to 64 characters:
                    // "view-distance" passes, while "View Distance" or a name holding '=' or a
                    // line break is rejected before anything is read.
                    if (!key.matches("[a-z0-9.\\-]{2,64}")) {
                        return "Invalid property name.";
                    }
                    // Refused outright rather than confirmed, so the assistant can never change a
                    // secret even with the user's yes.
                    if (SECRET.contains(key)) {
                        return "Secrets are changed by the user in the server settings, not by the assistant.";
                    }
                    renvotor.core.server.ServerProperties sp =
                            renvotor.core.server.ServerProperties.read(instance.path());
                    // An absent key yields "", so the confirmation shows an empty old value before
                    // the arrow.
                    String old = sp.get(key, "");
                    if (!confirm.ask(Lang.t("Змінити налаштування сервера?"),
                            "«" + instance.name + "»\n" + key + ":  " + old + "  →  " + value)) {
                        return "The user declined.";
                    }
                    // Written only after the confirmation, so a declined change leaves the file
                    // untouched.
                    sp.set(key, value).save();
                    if (changed != null) {
                        changed.run();
                    }
                    // The restart hint is added only while the server runs, because a stopped
                    // server reads the new value on its next start.
                    return "Saved " + key + "=" + value
                            + (servers.isRunning(instance.id) ? ". Restart the server to apply it." : ".");
                });
    }

    private static Conversation.Tool addons(ServerInstance instance) {
        return new Conversation.Tool("list_server_addons",
                "List plugin or mod jars in the server folder (plugins/ for Paper/Purpur, mods/ for loaders).",
                empty(),
                args -> {
                    // The folder comes from the loader kind, so plugin-based cores and mod loaders
                    // each list their own directory.
                    java.nio.file.Path dir = instance.path().resolve(instance.loaderKind().addonFolder());
                    if (!java.nio.file.Files.isDirectory(dir)) {
                        return "No " + instance.loaderKind().addonFolder() + " folder.";
                    }
                    try (java.util.stream.Stream<java.nio.file.Path> files =
                                 java.nio.file.Files.list(dir)) {
                        // Only `.jar` and `.jar.disabled` names are kept and sorted by name; any
                        // other file in the folder is left out of the answer.
                        java.util.List<String> names = files
                                .map(java.nio.file.Path::getFileName)
                                .map(java.nio.file.Path::toString)
                                .filter(n -> n.endsWith(".jar") || n.endsWith(".jar.disabled"))
                                .sorted()
                                .toList();
                        return names.isEmpty() ? "The folder is empty." : String.join("\n", names);
                    }
                });
    }

    /**
     * A tool schema with no parameters: an object type with empty `properties` and an empty
     * `required` array.
     */
    private static renvotor.util.Json empty() {
        return Json.object().put("type", "object").put("properties", Json.object())
                .put("required", Json.array());
    }

    /**
     * A tool schema with exactly one parameter; with `required` false the `required` array is
     * empty, so the model may omit the field and the tool falls back to its default.
     */
    private static renvotor.util.Json schema(String field, String type, String description,
                                               boolean required) {
        return Json.object().put("type", "object")
                .put("properties", Json.object().put(field, Json.object()
                        .put("type", type).put("description", description)))
                .put("required", required ? Json.array().add(field) : Json.array());
    }
}
