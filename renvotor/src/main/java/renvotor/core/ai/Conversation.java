package renvotor.core.ai;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * One agentic chat: streams a model reply, lets it call tools, feeds the results back,
 * and repeats until the model finishes or the step limit is reached.
 */
public final class Conversation {

    /** A tool the model may call. */
    public record Tool(String name, String description, Json schema, ToolRun run) { }

    @FunctionalInterface
    public interface ToolRun {
        String run(Json args) throws Exception;
    }

    /** Receives streamed reply text and a notice when a tool runs (both on the calling thread). */
    public interface Listener {
        void text(String delta);

        default void tool(String name, Json args) { }
    }

    private final Supplier<String> system;
    private final List<Tool> tools;
    private final Json messages; // mutable conversation thread (user/assistant/tool)
    private int maxTokens = 4096;
    /**
     * With 100 steps, step 97 gets the "2 steps left" note on its tool results.
     */
    private final int maxSteps = 100;
    private String feature = "chat";

    public Conversation(Supplier<String> system, List<Tool> tools) {
        this(system, tools, Json.array());
    }

    /** Build a conversation over an existing messages array. */
    public Conversation(Supplier<String> system, List<Tool> tools, Json messages) {
        this.system = system;
        this.tools = tools == null ? List.of() : tools;
        this.messages = messages == null ? Json.array() : messages;
    }

    public Conversation maxTokens(int max) {
        this.maxTokens = max;
        return this;
    }

    /** The feature name checked with {@link AiAccess} before each turn. */
    public Conversation feature(String feature) {
        this.feature = feature;
        return this;
    }

    public Json history() {
        return messages;
    }

    public boolean isEmpty() {
        return messages.size() == 0;
    }

    /**
     * Run the tool loop for {@code userContent}, streaming text into {@code listener}.
     * Returns the full assistant reply text. If the turn fails while only the user message
     * has been added, that message is rolled back so {@link #messages} stays replayable.
     */
    public synchronized String send(Json userContent, Listener listener, BooleanSupplier cancelled) throws IOException {
        // Refuse before the thread is touched.
        AiAccess.check(feature);
        // markBefore is the index of the new user message. A size of markBefore + 1 means nothing
        // but that message has been added.
        int markBefore = messages.size();
        messages.add(Json.object().put("role", "user").put("content", userContent));
        StringBuilder reply = new StringBuilder();
        int regens = 0;           // regenerations after empty replies following tool results
        try {
            for (int step = 0; step < maxSteps; step++) {
                // The request is rebuilt from the current thread on every step, so it includes the
                // tool results just added.
                TclAi.Reply r = TclAi.send(request(), delta -> {
                    reply.append(delta);
                    if (listener != null) listener.text(delta);
                }, cancelled);

                // Cancelled mid-stream: keep the partial text as a normal message.
                if (cancelled != null && cancelled.getAsBoolean()) {
                    keepPartial(r, markBefore);
                    return reply.toString();
                }

                List<Json> calls = r.toolCalls();
                // An empty reply after tool results: regenerate up to twice.
                if (r.empty() && messages.size() > markBefore + 1 && ++regens <= 2) continue;

                // An empty reply is never stored.
                if (!r.empty()) messages.add(r.message());
                if (calls.isEmpty()) {
                    if (r.truncated()) {
                        String note = "\n\n" + Lang.t("_(відповідь обрізано — вона задовга)_");
                        reply.append(note);
                        if (listener != null) listener.text(note);
                    }
                    // Still empty after the regenerations: finish with the unfinished note.
                    if (r.empty() && messages.size() > markBefore + 1) break;
                    // This is reached only when no tool step ran, so the thread returns to its
                    // state before send.
                    if (r.empty()) dropSince(markBefore); // nothing said ⇒ the question too vanishes
                    return reply.toString();
                }
                for (Json call : calls) {
                    Json fn = call.get("function");
                    String name = fn.get("name").string("");
                    Json args = arguments(fn);
                    if (listener != null) listener.tool(name, args);
                    Tool tool = find(name);
                    String result;
                    try {
                        // Checked before each call, so after cancellation every remaining call
                        // still gets a result, an error one.
                        if (cancelled != null && cancelled.getAsBoolean())
                            throw new IllegalStateException("cancelled by user");
                        if (tool == null) throw new IllegalArgumentException("unknown tool " + name);
                        result = tool.run().run(args);
                    } catch (Exception e) {
                        // Deliver the failure as the tool's result instead of aborting the
                        // turn — otherwise the call just made is left without its result.
                        result = "error: " + (e.getMessage() == null ? e.toString() : e.getMessage());
                    }
                    // This is added only at that exact step, and to every tool result of that
                    // step.
                    if (step == maxSteps - 3)
                        result += "\n\n[Only 2 steps left for this answer: finish now"
                                + " with what you already have.]";
                    messages.add(Json.object()
                            .put("role", "tool")
                            .put("tool_call_id", call.get("id").string(""))
                            .put("content", result == null ? "" : result));
                }
                // Separate the text of consecutive steps.
                if (reply.length() > 0 && !reply.toString().endsWith("\n")) {
                    reply.append("\n\n");
                    if (listener != null) listener.text("\n\n");
                }
                // Once cancelled after the tool results are in, no further request is made.
                if (cancelled != null && cancelled.getAsBoolean()) return reply.toString();
            }
            String note = Lang.t("_(помічник не встиг закінчити — напишіть «продовжуй»)_");
            reply.append(note);
            if (listener != null) listener.text(note);
            return reply.toString();
        } catch (IOException | RuntimeException failure) {
            // Roll a lone user message off the thread, so a failed turn can be retried
            // or edited without corrupting the history.
            if (messages.size() == markBefore + 1) dropSince(markBefore);
            throw failure;
        }
    }

    private static Json arguments(Json fn) {
        Json raw = fn.get("arguments"); // may be a JSON string or an already parsed object
        String text = raw.string("");
        // A string is parsed as JSON. Malformed text yields an empty object instead of failing the
        // turn.
        if (!text.isBlank()) {
            try {
                return Json.parse(text);
            } catch (RuntimeException e) {
                return Json.object();
            }
        }
        return raw.size() > 0 ? raw : Json.object();
    }

    /** Keep a cancelled turn's partial answer in the thread as a regular message. */
    private void keepPartial(TclAi.Reply r, int markBefore) {
        String partial = r.text().strip();
        // The thread cannot be empty here, because send added the user message first.
        Json last = messages.get(messages.size() - 1);
        boolean dangling = "user".equals(last.get("role").string(""))
                || "tool".equals(last.get("role").string(""));
        // Only a thread ending in a user or tool message gets the partial answer.
        if (!dangling) return;
        if (partial.isEmpty()) {
            // Only a thread holding just this turn's user message is rolled back; earlier tool
            // steps stay.
            if (messages.size() == markBefore + 1) dropSince(markBefore);
            return;
        }
        // The partial answer is stored as plain content, with no tool_calls.
        messages.add(Json.object().put("role", "assistant").put("content", partial));
    }

    private void dropSince(int mark) {
        messages.truncate(mark);
    }

    private Tool find(String name) {
        for (Tool tool : tools) if (tool.name().equals(name)) return tool;
        return null;
    }

    private Json request() {
        Json all = Json.array();
        // The system prompt is fetched on every request, so changes take effect on the next step.
        all.add(Json.object().put("role", "system").put("content", system.get()));
        // Only the newest few tool results travel at full size; older long ones are shortened.
        int freshResults = 4;
        int fresh = 0;
        // The scan runs from the newest message. With six tool results, the two oldest are marked
        // for shortening, and only when their content is longer than 300 characters.
        boolean[] keep = new boolean[messages.size()];
        for (int i = messages.size() - 1; i >= 0; i--) {
            if ("tool".equals(messages.get(i).get("role").string(""))) {
                keep[i] = fresh++ < freshResults;
            } else {
                keep[i] = true;
            }
        }
        // Only the newest message with bulky tool-call arguments keeps them; older bulky
        // arguments are replaced by a short note.
        int newestBulky = -1;
        // This ends as the index of the last message that has any argument longer than 600
        // characters, or -1.
        for (int i = 0; i < messages.size(); i++) {
            for (Json tc : messages.get(i).get("tool_calls")) {
                if (tc.get("function").get("arguments").string("").length() > 600) newestBulky = i;
            }
        }
        for (int i = 0; i < messages.size(); i++) {
            Json msg = messages.get(i);
            if (!keep[i]) {
                String content = msg.get("content").string("");
                // Shortening works on a parsed copy, so the stored history keeps the full text.
                if (content.length() > 300) msg = Json.parse(msg.toString()).put("content", shortened(content));
            } else if (i != newestBulky && msg.get("tool_calls").size() > 0) {
                // This is also a copy, so the replacement note never reaches the stored thread.
                Json patched = Json.parse(msg.toString());
                for (Json tc : patched.get("tool_calls")) {
                    Json fn = tc.get("function");
                    if (fn.get("arguments").string("").length() > 600)
                        fn.put("arguments", "{\"note\":\"earlier version, superseded\"}");
                }
                msg = patched;
            }
            all.add(msg);
        }
        Json body = Json.object().put("max_tokens", maxTokens).put("messages", all);
        if (!tools.isEmpty()) {
            Json toolsArray = Json.array();
            for (Tool tool : tools) {
                toolsArray.add(Json.object().put("type", "function").put("function",
                        Json.object()
                                .put("name", tool.name())
                                .put("description", tool.description())
                                .put("parameters", tool.schema())));
            }
            body.put("tools", toolsArray);
        }
        return body;
    }

    /** A budget-capped gist of an old tool result: headline lines kept, details cut. */
    private static String shortened(String content) {
        StringBuilder gist = new StringBuilder();
        for (String line : content.split("\n")) {
            // Only "- " bullet lines are cut at " — "; other lines are kept whole.
            int cut = line.indexOf(" — "); // trim per-item descriptions, keep the headline
            String head = line.startsWith("- ") && cut > 0 ? line.substring(0, cut) : line;
            if (head.length() > 200) head = head.substring(0, 200) + "…";
            // The total is capped near 1200 characters. For example, seven 200-character heads
            // fill 1407, so the seventh is replaced by the marker.
            if (gist.length() + head.length() > 1200) {
                gist.append("…[older result shortened]");
                break;
            }
            gist.append(head).append('\n');
        }
        // trim() removes the trailing newline added after the last head.
        return gist.toString().trim();
    }

    // -- JSON-schema builder for tool parameters ------------------------------

    /** Build {@code {"type":"object","properties":{...},"required":[...]}} from compact rows. */
    public static Json schema(String[][] props, String... required) {
        Json properties = Json.object();
        for (String[] p : props) {
            // Each row is {name, description} or {name, description, type}; the type defaults to
            // "string".
            String type = p.length > 2 ? p[2] : "string";
            properties.put(p[0], Json.object().put("type", type).put("description", p[1]));
        }
        Json req = Json.array();
        for (String name : required) req.add(name);
        return Json.object().put("type", "object").put("properties", properties).put("required", req);
    }
}
