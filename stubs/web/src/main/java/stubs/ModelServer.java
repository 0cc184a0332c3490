package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a local model server (Ollama: its OpenAI-compatible {@code /v1} and the native
 * {@code /api} calls the launcher makes); not the product's code. It holds no model at start:
 * {@code /api/create} makes one from uploaded blobs. It is no language model either: it answers
 * by fixed rules from the request, so every answer comes from the input.
 * <ul>
 * <li>A user message that names an offered tool ({@code search_mods} or «search mods») calls it;
 * arguments come from {@code key=value} words, else the rest of the message fills the required
 * text fields and the first number the required integer fields.</li>
 * <li>When the build planner's {@code propose_build} is offered, the wanted mods («These mods must
 * be included: …») are searched, then proposed with the ids the searches found, for the loader
 * and game version the message names (or the latest release from {@code get_launcher_state}).</li>
 * <li>After tool results it answers with what the tools returned; with no tools it quotes the
 * message's trouble lines (the server watch).</li>
 * </ul>
 * Answers stream as SSE chunks, tool-call arguments in two pieces. A message content that is
 * neither a string nor an array is refused with 400, as Ollama does.
 */
public final class ModelServer implements HttpHandler {

    private static final Pattern PAIR = Pattern.compile("(\\w+)=(\"[^\"]*\"|\\S+)");
    private static final Pattern FOUND = Pattern.compile("- (.+?) \\[id (\\w+), slug [^]]+]");

    /** Blob digest → size; model name → size. */
    private final Map<String, Long> blobs = new ConcurrentHashMap<>();
    private final Map<String, Long> models = new ConcurrentHashMap<>();

    /** Starts a model server on ip:port (0 — any free port) and returns its port. */
    public static int start(String ip, int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ip), port), 16);
        http.createContext("/", new ModelServer());
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "model-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        System.out.println("[models] model server on " + ip + ":" + http.getAddress().getPort());
        return http.getAddress().getPort();
    }

    /** The one the stand starts, on Ollama's port; busy (a real Ollama) — the stand goes on without it. */
    static void startDefault(String ip) throws IOException {
        try {
            start(ip, 11434);
        } catch (BindException e) {
            System.out.println("[models] port 11434 on " + ip + " is taken: no model server from the stand");
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            System.out.println("[models] " + route);
            if (route.startsWith("HEAD /api/blobs/") || route.startsWith("POST /api/blobs/")) {
                blob(ex, route.substring(route.lastIndexOf('/') + 1));
                return;
            }
            switch (route) {
                case "GET /api/version" -> Web.json(ex, 200, "{\"version\":\"0.5.0-stand\"}");
                case "GET /api/tags" -> {
                    JSONArray list = new JSONArray();
                    models.forEach((name, size) -> list.put(new JSONObject().put("name", name).put("model", name).put("size", size)));
                    Web.json(ex, 200, new JSONObject().put("models", list).toString());
                }
                case "GET /v1/models" -> {
                    JSONArray list = new JSONArray();
                    models.keySet().forEach(name -> list.put(new JSONObject().put("id", name).put("object", "model")));
                    Web.json(ex, 200, new JSONObject().put("object", "list").put("data", list).toString());
                }
                case "POST /api/generate" -> {
                    String model = model(new JSONObject(Web.bodyText(ex)).optString("model"));
                    if (model == null) missing(ex, "?");
                    else Web.json(ex, 200, new JSONObject().put("model", model).put("response", "").put("done", true).toString());
                }
                case "POST /api/create" -> create(ex, new JSONObject(Web.bodyText(ex)));
                case "POST /v1/chat/completions" -> chat(ex, new JSONObject(Web.bodyText(ex)));
                default -> Web.text(ex, 404, "404 page not found");
            }
        } finally {
            ex.close();
        }
    }

    /** The stored name of a model asked for as "m" or "m:tag"; null when there is none. */
    private String model(String asked) {
        String name = asked.contains(":") ? asked : asked + ":latest";
        return models.containsKey(name) ? name : null;
    }

    private static void missing(HttpExchange ex, String asked) throws IOException {
        Web.json(ex, 404, new JSONObject().put("error", new JSONObject().put("message",
                "model \"" + asked + "\" not found, try pulling it first")).toString());
    }

    /** HEAD: is the blob here; POST: take it, if its bytes have that digest. */
    private void blob(HttpExchange ex, String digest) throws IOException {
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(blobs.containsKey(digest) ? 200 : 404, -1);
            return;
        }
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        long size = 0;
        byte[] buf = new byte[1 << 16];
        try (InputStream in = ex.getRequestBody()) {
            for (int n; (n = in.read(buf)) > 0; size += n) sha.update(buf, 0, n);
        }
        if (!digest.equals("sha256:" + HexFormat.of().formatHex(sha.digest()))) {
            Web.json(ex, 400, "{\"error\":\"digest mismatch\"}");
            return;
        }
        blobs.put(digest, size);
        ex.sendResponseHeaders(201, -1);
    }

    /** A model from blobs already uploaded: {"model", "files": {name: digest}}. */
    private void create(HttpExchange ex, JSONObject body) throws IOException {
        JSONObject files = body.optJSONObject("files", new JSONObject());
        long size = 0;
        for (String file : files.keySet()) {
            Long blob = blobs.get(files.getString(file));
            if (blob == null) {
                Web.json(ex, 400, "{\"error\":\"blob " + files.getString(file) + " not found\"}");
                return;
            }
            size += blob;
        }
        String name = body.optString("model");
        if (files.isEmpty() || name.isBlank()) {
            Web.json(ex, 400, "{\"error\":\"neither 'from' or 'files' was specified\"}");
            return;
        }
        models.put(name.contains(":") ? name : name + ":latest", size);
        Web.json(ex, 200, "{\"status\":\"success\"}");
    }

    // ---------------------------------------------------------------- chat completions

    private void chat(HttpExchange ex, JSONObject request) throws IOException {
        JSONArray messages = request.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            Object content = messages.getJSONObject(i).opt("content");
            if (content != null && !(content instanceof String) && !(content instanceof JSONArray)) {
                Web.json(ex, 400, "{\"error\":{\"message\":\"invalid message content type\",\"type\":\"invalid_request_error\"}}");
                return;
            }
        }
        String model = model(request.optString("model"));
        if (model == null) {
            missing(ex, request.optString("model"));
            return;
        }
        Map<String, JSONObject> tools = new LinkedHashMap<>();
        JSONArray offered = request.optJSONArray("tools", new JSONArray());
        for (int i = 0; i < offered.length(); i++) {
            JSONObject fn = offered.getJSONObject(i).getJSONObject("function");
            tools.put(fn.getString("name"), fn.optJSONObject("parameters", new JSONObject()));
        }
        Reply reply = reply(messages, tools);

        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < reply.text().length(); i += 12) {
                String piece = reply.text().substring(i, Math.min(reply.text().length(), i + 12));
                chunk(out, model, new JSONObject().put("content", piece), null);
            }
            for (int i = 0; i < reply.calls().size(); i++) {
                String name = reply.calls().get(i).getKey(), args = reply.calls().get(i).getValue().toString();
                int half = args.length() / 2;
                chunk(out, model, call(i, new JSONObject().put("name", name).put("arguments", args.substring(0, half))), null);
                chunk(out, model, call(i, new JSONObject().put("arguments", args.substring(half))), null);
            }
            chunk(out, model, new JSONObject(), reply.calls().isEmpty() ? "stop" : "tool_calls");
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject call(int index, JSONObject function) {
        JSONObject call = new JSONObject().put("index", index).put("function", function);
        if (function.has("name")) call.put("id", "call_" + Long.toString(System.nanoTime(), 36)).put("type", "function");
        return new JSONObject().put("tool_calls", new JSONArray().put(call));
    }

    private static void chunk(OutputStream out, String model, JSONObject delta, String finish) throws IOException {
        JSONObject choice = new JSONObject().put("index", 0).put("delta", delta)
                .put("finish_reason", finish == null ? JSONObject.NULL : finish);
        JSONObject c = new JSONObject().put("object", "chat.completion.chunk").put("model", model)
                .put("choices", new JSONArray().put(choice));
        out.write(("data: " + c + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        try {
            Thread.sleep(8);  // a stream that can be watched
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** What the model says: text, or tool calls (name → arguments). */
    record Reply(String text, List<Map.Entry<String, JSONObject>> calls) {
        static Reply say(String text) { return new Reply(text, List.of()); }
    }

    static Reply reply(JSONArray messages, Map<String, JSONObject> tools) {
        int user = messages.length() - 1;
        while (user > 0 && !"user".equals(messages.getJSONObject(user).optString("role"))) user--;
        String asked = text(messages.getJSONObject(user).opt("content"));
        // This turn so far: the tools called and what they returned.
        Map<String, String> names = new LinkedHashMap<>();
        List<String[]> results = new ArrayList<>();
        for (int i = user + 1; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            JSONArray calls = m.optJSONArray("tool_calls", new JSONArray());
            for (int c = 0; c < calls.length(); c++)
                names.put(calls.getJSONObject(c).optString("id"), calls.getJSONObject(c).getJSONObject("function").optString("name"));
            if ("tool".equals(m.optString("role")))
                results.add(new String[] {names.getOrDefault(m.optString("tool_call_id"), "?"), m.optString("content")});
        }
        if (tools.containsKey("propose_build")) return planner(asked, results, tools);
        if (!results.isEmpty()) return report(results);
        if (tools.isEmpty()) return watch(asked);
        String flat = asked.toLowerCase(Locale.ROOT).replace('_', ' ');
        String chosen = null;
        int at = Integer.MAX_VALUE;
        for (String name : tools.keySet()) {
            int i = flat.indexOf(name.replace('_', ' '));
            if (i >= 0 && i < at) {
                at = i;
                chosen = name;
            }
        }
        if (chosen == null) {
            return Reply.say("You asked: «" + asked.strip() + "». I answer only with what my tools return: name one of "
                    + String.join(", ", tools.keySet()) + " in your message.");
        }
        String rest = asked.substring(at + chosen.length()).strip();
        return new Reply("", List.of(Map.entry(chosen, arguments(rest, tools.get(chosen)))));
    }

    /** key=value words, then the rest for required text fields and its first number for required integers. */
    static JSONObject arguments(String rest, JSONObject schema) {
        JSONObject args = new JSONObject();
        JSONObject props = schema.optJSONObject("properties", new JSONObject());
        Matcher m = PAIR.matcher(rest);
        while (m.find()) {
            if (!props.has(m.group(1))) continue;
            String v = m.group(2).replace("\"", "");
            if ("integer".equals(props.getJSONObject(m.group(1)).optString("type")) && v.matches("-?\\d+"))
                args.put(m.group(1), Long.parseLong(v));
            else args.put(m.group(1), v);
        }
        String free = PAIR.matcher(rest).replaceAll("").strip().replaceAll("\\s+", " ");
        Matcher number = Pattern.compile("\\d+").matcher(free);
        JSONArray required = schema.optJSONArray("required", new JSONArray());
        for (int i = 0; i < required.length(); i++) {
            String key = required.getString(i);
            if (args.has(key) || !props.has(key)) continue;
            if ("integer".equals(props.getJSONObject(key).optString("type"))) {
                if (number.find(0)) args.put(key, Long.parseLong(number.group()));
            } else if (!free.isEmpty()) {
                args.put(key, free);
            }
        }
        return args;
    }

    /** What the tools returned, up to 20 lines each. */
    private static Reply report(List<String[]> results) {
        StringBuilder b = new StringBuilder();
        for (String[] r : results) {
            String[] lines = r[1].strip().split("\n");
            b.append("**").append(r[0]).append("** returned:\n\n```\n");
            for (int i = 0; i < Math.min(20, lines.length); i++) b.append(lines[i]).append('\n');
            if (lines.length > 20) b.append("… ").append(lines.length - 20).append(" more lines\n");
            b.append("```\n\n");
        }
        return Reply.say(b.toString().strip());
    }

    /** No tools: the lines of the message that tell of trouble. */
    private static Reply watch(String asked) {
        List<String> trouble = new ArrayList<>();
        for (String line : asked.split("\n"))
            if (line.matches("(?i).*(error|exception|can't|failed|warn|trigger).*") && trouble.size() < 5) trouble.add("- " + line.strip());
        return Reply.say(trouble.isEmpty() ? "Nothing in this excerpt looks wrong: " + asked.strip().split("\n")[0]
                : "The console shows:\n" + String.join("\n", trouble));
    }

    /** The build planner: search the wanted mods, propose what was found, then say what the launcher did. */
    private static Reply planner(String asked, List<String[]> results, Map<String, JSONObject> tools) {
        for (String[] r : results)
            if (r[0].equals("propose_build"))
                return Reply.say(r[1].startsWith("error:") ? "The plan was refused: " + r[1]
                        : "The plan is ready.\n\n" + String.join("\n", r[1].lines().filter(l -> l.startsWith("- ")).toList()));
        String loader = field(asked, "Mod loader: (\\w+)\\.", "\\b(fabric|quilt|neoforge|forge)\\b", "fabric").toLowerCase(Locale.ROOT);
        String version = field(asked, "Minecraft version: ([\\w.]+)\\.", "\\b(1\\.\\d+(?:\\.\\d+)?)\\b", "");
        for (String[] r : results)
            if (version.isEmpty() && r[0].equals("get_launcher_state")) version = field(r[1], "Latest Minecraft release: (\\S+)", "$^", "");
        List<String> wanted = new ArrayList<>();
        Matcher must = Pattern.compile("These mods must be included: (.+)\\.").matcher(asked);
        if (must.find()) for (String w : must.group(1).split(",")) if (!w.isBlank()) wanted.add(w.strip());
        if (version.isEmpty() && results.isEmpty() && tools.containsKey("get_launcher_state"))
            return new Reply("", List.of(Map.entry("get_launcher_state", new JSONObject())));
        boolean searched = false;
        JSONArray items = new JSONArray();
        for (String[] r : results) {
            if (!r[0].equals("search_mods")) continue;
            searched = true;
            Matcher hit = FOUND.matcher(r[1]);
            if (hit.find()) items.put(new JSONObject().put("project_id", hit.group(2)).put("title", hit.group(1))
                    .put("type", "mod").put("reason", "asked for"));
        }
        if (!searched) {
            if (wanted.isEmpty()) return Reply.say("Name the mods to include (the «wanted mods» field), and I will search for them.");
            List<Map.Entry<String, JSONObject>> calls = new ArrayList<>();
            for (String w : wanted)
                calls.add(Map.entry("search_mods", new JSONObject().put("query", w).put("game_version", version).put("loader", loader)));
            return new Reply("", calls);
        }
        if (items.isEmpty()) return Reply.say("The catalogue has none of: " + String.join(", ", wanted) + ".");
        String name = asked.split("\n")[0].strip();
        return new Reply("", List.of(Map.entry("propose_build", new JSONObject()
                .put("name", name.length() > 40 ? name.substring(0, 40) : name)
                .put("minecraft_version", version).put("loader", loader).put("ram_mb", 4096)
                .put("summary", "Built from: " + String.join(", ", wanted) + ".").put("items", items))));
    }

    /** The first group of the first pattern found, else of the second, else def. */
    private static String field(String text, String first, String second, String def) {
        for (String p : new String[] {first, second}) {
            Matcher m = Pattern.compile(p, Pattern.CASE_INSENSITIVE).matcher(text);
            if (m.find()) return m.group(1);
        }
        return def;
    }

    /** The text of a message: the string itself or its text parts. */
    private static String text(Object content) {
        if (content instanceof String s) return s;
        StringBuilder b = new StringBuilder();
        if (content instanceof JSONArray parts)
            for (int i = 0; i < parts.length(); i++) b.append(parts.getJSONObject(i).optString("text"));
        return b.toString();
    }
}
