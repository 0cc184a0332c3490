/*
 * Holds one inbox notice as a mutable record: kind separates plain messages, incoming requests,
 * sent requests and admin messages, and answer tracks whether it still waits. Factory methods fill
 * the fields each kind uses, and the predicates combine kind with answer for Inbox. toJson and
 * fromJson round-trip the fields, handling the admin-only ones only when kind is ADMIN.
 */
package renvotor.core.inbox;

import java.util.List;
import java.util.UUID;

import renvotor.util.Json;

public final class Notice {

    public enum Kind { MESSAGE, REQUEST, SENT, ADMIN }
    /**
     * Every new notice starts WAITING whatever its kind, so the predicates below also check kind.
     */
    public enum Answer { WAITING, ACCEPTED, DECLINED, CLOSED }

    /**
     * Random per object; admin() replaces it with "msg-" plus msgId, so one server message always
     * gets the same id.
     */
    public String id = UUID.randomUUID().toString();
    public Kind kind = Kind.MESSAGE;
    public String title = "";
    public String text = "";
    public String code = "";
    public String nick = "";
    /**
     * Creation time by default; Inbox orders notices by this value.
     */
    public long when = System.currentTimeMillis();
    public boolean read;
    public Answer answer = Answer.WAITING;
    public String target = "";
    public String link = "";
    public long msgId;
    public String msgKind = "";
    public List<String> options = List.of();
    public boolean multi;
    public String url = "";
    public long expires;
    public String reply = "";

    /**
     * Null tab or link become empty strings; returns this so it can follow a factory call.
     */
    public Notice goTo(String tab, String link) { this.target = tab == null ? "" : tab; this.link = link == null ? "" : link; return this; }
    public Notice goTo(String tab) { return goTo(tab, ""); }

    public static Notice message(String title, String text) {
        Notice n = new Notice(); n.kind = Kind.MESSAGE; n.title = title; n.text = text; return n;
    }

    public static Notice request(String code, String nick, String title, String text) {
        Notice n = new Notice(); n.kind = Kind.REQUEST; n.code = code; n.nick = nick; n.title = title; n.text = text; return n;
    }

    public static Notice admin(long msgId, String msgKind, String title, String text, List<String> options, boolean multi, String url, long createdAt, long expiresAt) {
        // Null text fields become empty, msgKind falls back to "announce", and options are copied
        // with List.copyOf into an unmodifiable list.
        Notice n = new Notice(); n.kind = Kind.ADMIN; n.id = "msg-" + msgId; n.msgId = msgId; n.msgKind = msgKind == null ? "announce" : msgKind; n.title = title == null ? "" : title; n.text = text == null ? "" : text; n.options = options == null ? List.of() : List.copyOf(options); n.multi = multi; n.url = url == null ? "" : url; n.expires = expiresAt;
        // A createdAt of zero or less keeps the construction time.
        if (createdAt > 0) n.when = createdAt;
        return n;
    }

    public static Notice sent(String code, String title, String text) {
        Notice n = new Notice(); n.kind = Kind.SENT; n.code = code; n.title = title; n.text = text; return n;
    }

    public boolean waiting() { return kind == Kind.REQUEST && answer == Answer.WAITING; }

    public boolean awaitingReply() { return kind == Kind.SENT && answer == Answer.WAITING; }

    public boolean fromAdmin() { return kind == Kind.ADMIN; }
    /**
     * An ADMIN notice not yet answered; Inbox.clear keeps these.
     */
    public boolean pendingMessage() { return kind == Kind.ADMIN && answer == Answer.WAITING; }

    public Json toJson() {
        Json o = Json.object().put("id", id).put("kind", kind.name()).put("title", title)
                .put("text", text).put("code", code).put("nick", nick).put("when", when)
                .put("read", read).put("answer", answer.name()).put("target", target).put("link", link);
        // For other kinds msgId, options, url, expires and reply are not written, so they come
        // back as their defaults.
        if (kind == Kind.ADMIN) {
            Json opts = Json.array(); for (String s : options) opts.add(s);
            o.put("msgId", msgId).put("msgKind", msgKind).put("options", opts).put("multi", multi)
             .put("url", url).put("expires", expires).put("reply", reply);
        }
        return o;
    }

    /**
     * Missing keys fall back to defaults: a missing id keeps the fresh random UUID, and a missing
     * when gives 0 rather than the current time, so such a notice sorts last in Inbox.
     */
    public static Notice fromJson(Json j) {
        Notice n = new Notice();
        n.id     = j.get("id").string(n.id);
        // An unknown kind name becomes MESSAGE, which also skips reading the admin fields.
        n.kind   = of(j.get("kind").string("MESSAGE"), Kind.MESSAGE);
        n.title  = j.get("title").string("");
        n.text   = j.get("text").string("");
        n.code   = j.get("code").string("");
        n.nick   = j.get("nick").string("");
        n.when   = j.get("when").asLong(0);
        n.read   = j.get("read").asBool(false);
        n.answer = answerOf(j.get("answer").string("WAITING"));
        n.target = j.get("target").string("");
        n.link   = j.get("link").string("");
        if (n.kind == Kind.ADMIN) {
            n.msgId = j.get("msgId").asLong(0);
            n.msgKind = j.get("msgKind").string("announce");
            n.options = j.get("options").strings();
            n.multi = j.get("multi").asBool(false);
            n.url = j.get("url").string("");
            n.expires = j.get("expires").asLong(0);
            n.reply = j.get("reply").string("");
        }
        return n;
    }

    /**
     * Both helpers turn an unrecognised enum name into a fallback instead of letting valueOf throw
     * IllegalArgumentException.
     */
    private static Kind of(String s, Kind f) { try { return Kind.valueOf(s); } catch (IllegalArgumentException e) { return f; } }
    private static Answer answerOf(String s) { try { return Answer.valueOf(s); } catch (IllegalArgumentException e) { return Answer.WAITING; } }
}
