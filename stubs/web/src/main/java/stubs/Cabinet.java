/*
 * Serves each request while holding the handler's lock: route picks the call from the method and
 * raw path, handlers throw Fail to send an error reply, and after a non-GET call returns without
 * throwing, save rewrites the saved accounts, devices and skin owners. Calls other than sign-in,
 * link polling, badges, feedback, admin messages, attestations, screenshots and the two pages need
 * an Authorization header of the form Device id:secret that names a linked device, and each such
 * call updates that device's last-seen time. Rooms, chats, inbox messages, drive rows, pending
 * codes and links are kept only in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the launcher's own cloud ("cabinet"); not the product's code.
 * A plain server that keeps its state in memory, the accounts and linked devices also in the
 * stand's saved state ({@link Saved}): sign-in by e-mail code (the code is
 * printed to the stand's log, no mail is sent), device links, profile and privacy, sync of
 * sessions, friends, inbox messages and AI chats, presence, rooms, feedback, skins and the
 * Google Drive registry (the token exchange goes to {@link Google}). Premium is a purchase
 * this stand-in never makes: every account is unpaid (tier 0).
 * {@code POST /admin/message} with {@code {kind,title,body,options,multi,link}} files a message
 * to every account, as the real cabinet's admin would.
 */
public final class Cabinet implements HttpHandler {

    static final String BASE = "https://cabinet.example";
    static final String CLIENT_ID = "renvotor-stand.apps.googleusercontent.com";
    private static final long PRESENCE_TTL = 6 * 60_000L;
    private static final int AI_FREE_PER_DAY = 10;
    private static final int ROOM_CAPACITY = 8;
    private static final long EXTRAS_MAX = 32L << 20;

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(1);

    static final class User {
        String code, email, name = "", status = "";
        long nameChanged, created = System.currentTimeMillis();
        Object avatar = JSONObject.NULL;
        boolean showPresence = true, showPlaytime = true, friendRequests = true, publicProfile;
        List<String> badges = new ArrayList<>(), showcase = new ArrayList<>();
        int showcaseCols;
        String showcaseStyle = "cards";
        final Map<String, Long> friends = new LinkedHashMap<>();
        final Map<String, Long> outgoing = new LinkedHashMap<>();
        final JSONArray sessions = new JSONArray();
        JSONObject presence = new JSONObject().put("state", "offline").put("seen", 0);
        JSONObject gameStats = new JSONObject();
        final Map<String, JSONObject> chats = new LinkedHashMap<>();
        String aiDay = "";
        int aiUsed;
        final Set<Long> doneMessages = new LinkedHashSet<>();
        String driveEmail = "", driveToken = "";
        long driveExpires;
        final String driveKey;
        final Map<String, JSONObject> driveFiles = new LinkedHashMap<>();

        User(String code, String email, String key) { this.code = code; this.email = email; this.driveKey = key; }

        /** The account as it is saved: its profile, privacy, friends and play sessions. */
        JSONObject saved() {
            return new JSONObject().put("code", code).put("email", email).put("key", driveKey).put("name", name)
                    .put("nameChanged", nameChanged).put("created", created).put("avatar", avatar)
                    .put("showPresence", showPresence).put("showPlaytime", showPlaytime)
                    .put("friendRequests", friendRequests).put("badges", badges).put("showcase", showcase)
                    .put("showcaseCols", showcaseCols).put("showcaseStyle", showcaseStyle)
                    .put("friends", friends).put("outgoing", outgoing).put("sessions", sessions);
        }

        static User of(JSONObject j) {
            User u = new User(j.getString("code"), j.getString("email"), j.getString("key"));
            u.name = j.getString("name");
            u.nameChanged = j.getLong("nameChanged");
            u.created = j.getLong("created");
            u.avatar = j.get("avatar");
            u.showPresence = j.getBoolean("showPresence");
            u.showPlaytime = j.getBoolean("showPlaytime");
            u.friendRequests = j.getBoolean("friendRequests");
            u.badges = strings(j.getJSONArray("badges"));
            u.showcase = strings(j.getJSONArray("showcase"));
            u.showcaseCols = j.getInt("showcaseCols");
            u.showcaseStyle = j.getString("showcaseStyle");
            j.getJSONObject("friends").toMap().forEach((c, since) -> u.friends.put(c, ((Number) since).longValue()));
            j.getJSONObject("outgoing").toMap().forEach((c, since) -> u.outgoing.put(c, ((Number) since).longValue()));
            u.sessions.putAll(j.getJSONArray("sessions"));
            return u;
        }
    }

    record Device(String id, String secret, String user, String label, long created, long[] lastSeen) {}

    private static final class Pending {
        String code;
        long expires, resendAt;
        int attempts;
        String poll = "", label = "";
    }

    private static final class Link {
        final String email, label, hint, client;
        final long created = System.currentTimeMillis(), expires = created + 10 * 60_000L;
        String id, status = "pending";
        JSONObject answer;
        Link(String email, String label, String hint, String client) {
            this.email = email; this.label = label; this.hint = hint; this.client = client;
        }
    }

    private final Map<String, User> byEmail = new HashMap<>();
    private final Map<String, User> byCode = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Pending> pending = new HashMap<>();
    private final Map<String, Link> links = new LinkedHashMap<>();
    private final Map<String, JSONObject> rooms = new LinkedHashMap<>();
    private final Map<String, byte[]> extras = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, String> skins = new HashMap<>();
    private final Map<String, JSONObject> attests = new HashMap<>();
    private final Map<String, byte[]> shots = new HashMap<>();

    public Cabinet() {
        Saved.keep("cabinet", this::restore);
    }

    /** An error the client maps to text: {@code {"error":code,"message":text}}. */
    private static final class Fail extends RuntimeException {
        final int status;
        final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Object reply;
        try {
            synchronized (this) {
                reply = route(ex, method, path);
                if (!method.equals("GET")) save();
            }
        } catch (Fail f) {
            Web.json(ex, f.status, new JSONObject().put("error", f.code).put("message", f.getMessage()).toString());
            return;
        }
        if (reply instanceof byte[] raw) Web.send(ex, 200, "application/octet-stream", raw);
        else if (reply instanceof String html) Web.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        else Web.json(ex, 200, reply == null ? "{}" : reply.toString());
    }

    private Object route(HttpExchange ex, String method, String path) throws IOException {
        String[] p = path.split("/");
        String at = method + " " + path;
        // Sign-in and device links: no Authorization header.
        switch (at) {
            case "POST /api/auth/email/start": return startEmail(body(ex));
            case "POST /api/auth/email/verify": return verifyEmail(body(ex));
            case "POST /api/link/poll": return linkPoll(body(ex));
            case "GET /api/badges": return badges();
            case "POST /api/feedback": return feedback(ex);
            case "POST /admin/message": return adminMessage(body(ex));
            default:
        }
        if (method.equals("GET") && path.startsWith("/api/attest/")) {
            JSONObject a = attests.get(dec(p[3]).toLowerCase(Locale.ROOT));
            if (a == null) throw new Fail(404, "no_user", "not attested");
            return a;
        }
        if (method.equals("GET") && path.startsWith("/s/")) {
            byte[] jpg = shots.get(p[2]);
            if (jpg == null) throw new Fail(404, "no_shot", "no such screenshot");
            return jpg;
        }
        if (method.equals("GET") && path.equals("/login")) {
            return "<!doctype html><meta charset=utf-8><title>Cabinet</title><p>Cabinet (stand-in): signed in.";
        }
        if (method.equals("GET") && path.equals("/index.html")) {
            return "<!doctype html><meta charset=utf-8><title>Cabinet</title><p>Cabinet (stand-in): no purchase is made here.";
        }
        Device device = device(ex);
        User me = byCode.get(device.user());
        device.lastSeen()[0] = System.currentTimeMillis();
        if (path.startsWith("/api/rooms")) return rooms(ex, method, p, me);
        if (path.startsWith("/api/drive")) return drive(ex, method, p, me);
        if (path.startsWith("/api/ai/chats")) return chats(ex, method, p, me);
        if (method.equals("DELETE") && path.startsWith("/api/me/devices/")) {
            Device d = devices.get(dec(p[4]));
            if (d == null || !d.user().equals(me.code)) throw new Fail(404, "no_device", "no such device");
            devices.remove(d.id());
            return new JSONObject();
        }
        if (path.startsWith("/api/device/messages/")) {
            long id = Long.parseLong(p[4]);
            JSONObject msg = messages.stream().filter(m -> m.getLong("id") == id).findFirst()
                    .orElseThrow(() -> new Fail(404, "closed", "closed"));
            JSONObject b = body(ex);
            if (p[5].equals("answer")) {
                String kind = msg.getString("kind");
                if (kind.equals("poll") && b.optJSONArray("choices", new JSONArray()).isEmpty()) throw new Fail(400, "no_choice", "no choice");
                if (kind.equals("rating") && (b.optInt("stars") < 1 || b.optInt("stars") > 5)) throw new Fail(400, "no_stars", "no stars");
                if (kind.equals("question") && b.optString("text").isBlank()) throw new Fail(400, "empty", "empty");
                System.out.println("[cabinet] answer from " + me.code + " to message " + id + ": " + b);
            }
            me.doneMessages.add(id);
            return new JSONObject();
        }
        switch (at) {
            case "POST /api/device/open":
                return new JSONObject().put("url", BASE + "/login?device=" + device.id());
            case "POST /api/device/forget":
                devices.remove(device.id());
                return new JSONObject();
            case "GET /api/me/approvals": {
                JSONArray out = new JSONArray();
                for (Link l : links.values()) {
                    if (l.email.equals(me.email) && l.status.equals("pending") && l.expires > System.currentTimeMillis()) {
                        out.put(new JSONObject().put("id", l.id).put("label", l.label).put("hint", l.hint)
                                .put("client", l.client).put("created", l.created).put("expires", l.expires));
                    }
                }
                return new JSONObject().put("approvals", out);
            }
            case "POST /api/link/approve", "POST /api/link/decline": {
                String id = body(ex).optString("id");
                Link l = links.values().stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
                if (l == null || !l.email.equals(me.email)) throw new Fail(404, "no_link", "no such request");
                if (path.endsWith("approve")) {
                    l.status = "approved";
                    l.answer = signedIn(me, l.label, false).put("status", "approved");
                } else {
                    l.status = "declined";
                }
                return new JSONObject();
            }
            case "GET /api/me/devices": {
                JSONArray out = new JSONArray();
                for (Device d : devices.values()) {
                    if (!d.user().equals(me.code)) continue;
                    out.put(new JSONObject().put("id", d.id()).put("label", d.label()).put("created", d.created())
                            .put("lastSeen", d.lastSeen()[0]).put("current", d == device));
                }
                return new JSONObject().put("devices", out);
            }
            case "POST /api/me/signout-all":
                devices.values().removeIf(d -> d.user().equals(me.code) && d != device);
                return new JSONObject();
            case "PATCH /api/me":
                return new JSONObject().put("user", patchMe(me, body(ex)));
            case "PUT /api/device/profile": {
                JSONObject b = body(ex);
                String name = b.optString("name").trim();
                JSONObject user = new JSONObject();
                boolean taken = byCode.values().stream().anyMatch(u -> u != me && !name.isEmpty() && u.name.equalsIgnoreCase(name));
                if (taken) {
                    user.put("nameTaken", name);
                } else if (!name.equals(me.name)) {
                    me.name = name;
                    me.nameChanged = b.optLong("nameChanged", System.currentTimeMillis());
                }
                return new JSONObject().put("user", user.put("name", me.name).put("nameChanged", me.nameChanged));
            }
            case "POST /api/device/sessions": {
                long latest = 0;
                Set<Long> known = new java.util.HashSet<>();
                for (int i = 0; i < me.sessions.length(); i++) known.add(me.sessions.getJSONObject(i).optLong("t"));
                for (Object o : body(ex).optJSONArray("sessions", new JSONArray())) {
                    JSONObject s = (JSONObject) o;
                    if (known.add(s.optLong("t"))) me.sessions.put(s);
                    latest = Math.max(latest, s.optLong("t"));
                }
                return new JSONObject().put("latest", latest);
            }
            case "GET /api/stats":
                return new JSONObject().put("sessions", me.sessions);
            case "POST /api/device/presence": {
                JSONObject b = body(ex);
                me.presence = new JSONObject().put("state", b.optString("state", "online"))
                        .put("seen", System.currentTimeMillis()).put("version", b.optString("version"))
                        .put("loader", b.optString("loader")).put("build", b.optString("build"))
                        .put("since", b.optLong("since"));
                return new JSONObject();
            }
            case "POST /api/device/gamestats":
                me.gameStats = body(ex).optJSONObject("stats", new JSONObject());
                return new JSONObject();
            case "GET /api/device/sync":
                return sync(me);
            case "POST /api/device/ai": {
                String today = LocalDate.now(ZoneId.systemDefault()).toString();
                if (!today.equals(me.aiDay)) { me.aiDay = today; me.aiUsed = 0; }
                // Every account here is unpaid: the free assistant is the chat (crash analysis asks in it).
                if (!"chat".equals(body(ex).optString("feature", "chat")))
                    throw new Fail(403, "premium_only", "premium only");
                if (me.aiUsed >= AI_FREE_PER_DAY) throw new Fail(429, "ai_limit", "daily limit reached");
                me.aiUsed++;
                return new JSONObject().put("used", me.aiUsed).put("limit", AI_FREE_PER_DAY).put("tier", 0);
            }
            case "POST /api/device/attest": {
                JSONObject b = body(ex);
                attests.put(b.optString("nick").toLowerCase(Locale.ROOT), b.put("code", me.code).put("at", System.currentTimeMillis()));
                System.out.println("[cabinet] attest " + b);
                return new JSONObject();
            }
            case "PUT /api/device/skin": {
                JSONObject b = body(ex);
                String nick = b.optString("nick").toLowerCase(Locale.ROOT);
                String owner = skins.get(nick);
                if (owner != null && !owner.equals(me.code)) throw new Fail(409, "nick_taken", "nick taken");
                skins.put(nick, me.code);
                byte[] png = Base64.getDecoder().decode(b.optString("png"));
                return new JSONObject().put("hash", Web.digest("SHA-256", png));
            }
            case "DELETE /api/device/skin": {
                String nick = Web.query(ex).getOrDefault("nick", "").toLowerCase(Locale.ROOT);
                if (me.code.equals(skins.get(nick))) skins.remove(nick);
                return new JSONObject();
            }
            case "POST /api/me/shots": {
                String id = token(9);
                shots.put(id, Base64.getDecoder().decode(body(ex).optString("jpg")));
                return new JSONObject().put("url", BASE + "/s/" + id);
            }
            case "POST /api/friends/request": {
                User other = friend(body(ex).optString("code"), me);
                if (me.friends.containsKey(other.code)) return new JSONObject().put("status", "friends");
                if (other.outgoing.containsKey(me.code)) {
                    befriend(me, other);
                    return new JSONObject().put("status", "friends");
                }
                if (!other.friendRequests) throw new Fail(403, "requests_closed", "requests closed");
                me.outgoing.put(other.code, System.currentTimeMillis());
                return new JSONObject().put("status", "sent");
            }
            case "POST /api/friends/accept", "POST /api/friends/decline": {
                User other = friend(body(ex).optString("code"), me);
                if (other.outgoing.remove(me.code) != null && path.endsWith("accept")) befriend(me, other);
                return new JSONObject();
            }
            case "POST /api/friends/remove": {
                User other = friend(body(ex).optString("code"), me);
                me.friends.remove(other.code);
                other.friends.remove(me.code);
                me.outgoing.remove(other.code);
                return new JSONObject();
            }
            case "GET /api/friends/profile": {
                User other = friend(Web.query(ex).getOrDefault("code", ""), me);
                if (!me.friends.containsKey(other.code)) throw new Fail(403, "not_friends", "not friends");
                return new JSONObject().put("friend", profile(other, me.friends.get(other.code)));
            }
            default:
                throw new Fail(404, "not_found", "no such call: " + at);
        }
    }

    // ------------------------------------------------------------ saved state --

    private synchronized void restore(JSONObject saved) {
        for (Object o : saved.optJSONArray("users", new JSONArray())) {
            User u = User.of((JSONObject) o);
            byEmail.put(u.email, u);
            byCode.put(u.code, u);
        }
        for (Object o : saved.optJSONArray("devices", new JSONArray())) {
            JSONObject d = (JSONObject) o;
            devices.put(d.getString("id"), new Device(d.getString("id"), d.getString("secret"), d.getString("user"),
                    d.getString("label"), d.getLong("created"), new long[]{d.getLong("lastSeen")}));
        }
        saved.optJSONObject("skins", new JSONObject()).toMap().forEach((nick, code) -> skins.put(nick, (String) code));
    }

    /** Accounts, devices and the nicks their skins hold, as a real host keeps them across a restart. */
    private void save() {
        JSONArray users = new JSONArray(), linked = new JSONArray();
        for (User u : byCode.values()) users.put(u.saved());
        for (Device d : devices.values()) {
            linked.put(new JSONObject().put("id", d.id()).put("secret", d.secret()).put("user", d.user())
                    .put("label", d.label()).put("created", d.created()).put("lastSeen", d.lastSeen()[0]));
        }
        Saved.write("cabinet", new JSONObject().put("users", users).put("devices", linked).put("skins", skins));
    }

    // ---------------------------------------------------------------- sign-in --

    private JSONObject startEmail(JSONObject b) {
        String email = b.optString("email").trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "bad_email", "bad e-mail");
        long now = System.currentTimeMillis();
        Pending p = pending.get(email);
        if (p != null && b.optBoolean("byEmail") && now < p.resendAt) throw new Fail(429, "too_soon", "too soon");
        p = new Pending();
        p.code = String.format("%06d", random.nextInt(1_000_000));
        p.expires = now + 15 * 60_000L;
        p.resendAt = now + 60_000L;
        p.label = b.optString("label");
        // Another linked device of this account may approve the sign-in instead of the code.
        User user = byEmail.get(email);
        if (user != null && devices.values().stream().anyMatch(d -> d.user().equals(user.code))) {
            Link l = new Link(email, p.label, b.optString("hint"), b.optString("client", "launcher"));
            l.id = token(12);
            p.poll = token(18);
            links.put(p.poll, l);
        }
        pending.put(email, p);
        System.out.println("[cabinet] sign-in code for " + email + ": " + p.code);
        return new JSONObject().put("expires", p.expires).put("resendAt", p.resendAt)
                .put("poll", p.poll).put("interval", 2000);
    }

    private JSONObject verifyEmail(JSONObject b) {
        String email = b.optString("email").trim().toLowerCase(Locale.ROOT);
        String code = b.optString("code").trim();
        if (!code.matches("\\d{6}")) throw new Fail(400, "bad_code", "six digits");
        Pending p = pending.get(email);
        if (p == null) throw new Fail(400, "no_code", "no code");
        if (System.currentTimeMillis() > p.expires) throw new Fail(400, "expired", "expired");
        if (p.attempts >= 5) throw new Fail(429, "too_many_attempts", "too many attempts");
        if (!p.code.equals(code)) {
            p.attempts++;
            throw new Fail(400, "wrong_code", "wrong code");
        }
        pending.remove(email);
        links.remove(p.poll);
        boolean created = !byEmail.containsKey(email);
        User user = byEmail.computeIfAbsent(email, e -> {
            String c;
            do c = "#" + (char) ('A' + random.nextInt(26)) + String.format("%05d", random.nextInt(100_000));
            while (byCode.containsKey(c));
            User u = new User(c, e, Base64.getEncoder().encodeToString(bytes(32)));
            u.name = b.optString("name").trim();
            byCode.put(c, u);
            return u;
        });
        return signedIn(user, b.optString("label"), created);
    }

    private JSONObject signedIn(User user, String label, boolean created) {
        Device d = new Device(token(12), token(24), user.code, label, System.currentTimeMillis(), new long[]{System.currentTimeMillis()});
        devices.put(d.id(), d);
        System.out.println("[cabinet] " + user.email + " (" + user.code + ") linked device " + d.id() + " " + label);
        return new JSONObject().put("device", new JSONObject().put("id", d.id()).put("secret", d.secret()))
                .put("user", userJson(user)).put("created", created);
    }

    private JSONObject linkPoll(JSONObject b) {
        Link l = links.get(b.optString("poll"));
        if (l == null || l.status.equals("declined")) throw new Fail(410, "gone", "request gone");
        if (!l.status.equals("approved")) return new JSONObject().put("status", l.status);
        links.remove(b.optString("poll"));
        pending.remove(l.email);
        return l.answer;
    }

    private Device device(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Device ")) {
            String[] parts = auth.substring(7).split(":", 2);
            Device d = devices.get(parts[0]);
            if (d != null && parts.length == 2 && d.secret().equals(parts[1]) && byCode.containsKey(d.user())) return d;
        }
        throw new Fail(401, "revoked", "device not linked");
    }

    // ---------------------------------------------------------------- profile --

    private JSONObject userJson(User u) {
        return new JSONObject().put("code", u.code).put("email", u.email).put("name", u.name)
                .put("nameChanged", u.nameChanged).put("created", u.created).put("avatar", u.avatar)
                .put("status", u.status).put("customBadges", new JSONArray())
                .put("showcase", new JSONArray(u.showcase)).put("showcaseMax", 3)
                .put("showcaseLayout", new JSONObject().put("cols", u.showcaseCols).put("style", u.showcaseStyle))
                .put("publicProfile", u.publicProfile).put("publicUrl", u.publicProfile ? BASE + "/u/" + u.code.substring(1) : "")
                .put("ai", new JSONObject().put("used", u.aiUsed).put("limit", AI_FREE_PER_DAY))
                .put("premium", new JSONObject().put("active", false).put("until", 0).put("tier", 0))
                .put("settings", new JSONObject().put("showPresence", u.showPresence)
                        .put("showPlaytime", u.showPlaytime).put("friendRequests", u.friendRequests));
    }

    private JSONObject patchMe(User me, JSONObject b) {
        for (String key : b.keySet()) {
            switch (key) {
                case "showPresence" -> me.showPresence = b.getBoolean(key);
                case "showPlaytime" -> me.showPlaytime = b.getBoolean(key);
                case "friendRequests" -> me.friendRequests = b.getBoolean(key);
                case "badges" -> me.badges = strings(b.getJSONArray(key));
                case "showcase" -> {
                    List<String> ids = strings(b.getJSONArray(key));
                    me.showcase = ids.subList(0, Math.min(3, ids.size()));
                }
                case "showcaseCols" -> me.showcaseCols = Math.max(0, Math.min(5, b.getInt(key)));
                case "showcaseStyle" -> me.showcaseStyle = b.getString(key).equals("compact") ? "compact" : "cards";
                // A public page and a status are premium: an unpaid account is refused.
                case "publicProfile", "status" -> {
                    if (!(b.get(key) instanceof String s && s.isEmpty()) && !Boolean.FALSE.equals(b.opt(key))) {
                        throw new Fail(403, "premium_only", "premium only");
                    }
                    if (key.equals("status")) me.status = "";
                    else me.publicProfile = false;
                }
                case "avatar" -> me.avatar = b.get(key);
                default -> throw new Fail(400, "bad_field", key);
            }
        }
        return userJson(me);
    }

    private JSONObject sync(User me) {
        long now = System.currentTimeMillis();
        JSONArray friends = new JSONArray(), incoming = new JSONArray(), outgoing = new JSONArray();
        for (Map.Entry<String, Long> f : me.friends.entrySet()) friends.put(person(byCode.get(f.getKey()), f.getValue(), true));
        for (User u : byCode.values()) {
            if (u.outgoing.containsKey(me.code)) incoming.put(person(u, u.outgoing.get(me.code), false));
        }
        for (Map.Entry<String, Long> o : me.outgoing.entrySet()) outgoing.put(person(byCode.get(o.getKey()), o.getValue(), false));
        JSONArray invites = new JSONArray();
        for (JSONObject room : rooms.values()) {
            JSONObject m = member(room, me.code);
            if (m != null && m.getString("state").equals("invited")) {
                JSONObject host = host(room);
                invites.put(new JSONObject().put("id", room.getString("id")).put("name", room.getString("name"))
                        .put("host", new JSONObject().put("code", host.getString("code")).put("name", host.getString("name"))));
            }
        }
        JSONArray msgs = new JSONArray();
        for (JSONObject m : messages) {
            if (!me.doneMessages.contains(m.getLong("id")) && m.optLong("expires", Long.MAX_VALUE) > now) msgs.put(m);
        }
        long latest = 0;
        for (int i = 0; i < me.sessions.length(); i++) latest = Math.max(latest, me.sessions.getJSONObject(i).optLong("t"));
        return new JSONObject().put("time", now).put("user", userJson(me)).put("latestSession", latest)
                .put("friends", friends).put("incoming", incoming).put("outgoing", outgoing)
                .put("siteUrl", BASE).put("roomInvites", invites).put("messages", msgs);
    }

    private JSONObject person(User u, long since, boolean friend) {
        JSONObject p = new JSONObject().put("code", u.code).put("name", u.name).put("since", since)
                .put("avatar", u.avatar).put("tier", 0);
        if (!friend) return p;
        long total = 0, last = 0;
        for (int i = 0; i < u.sessions.length(); i++) {
            JSONObject s = u.sessions.getJSONObject(i);
            total += s.optLong("s");
            last = Math.max(last, s.optLong("t"));
        }
        return p.put("presence", presence(u)).put("totalSeconds", u.showPlaytime ? total : 0)
                .put("lastPlayed", u.showPlaytime ? last : 0).put("playtimeHidden", !u.showPlaytime)
                .put("status", u.status);
    }

    /** Presence as friends see it: hidden or stale presence reads as offline. */
    private static JSONObject presence(User u) {
        JSONObject p = new JSONObject(u.presence.toString());
        if (!u.showPresence) return new JSONObject().put("state", "offline").put("seen", 0);
        if (System.currentTimeMillis() - p.optLong("seen") > PRESENCE_TTL) p.put("state", "offline");
        return p;
    }

    private User friend(String code, User me) {
        String c = code.trim().toUpperCase(Locale.ROOT);
        if (!c.matches("#[A-Z]\\d{5}")) throw new Fail(400, "bad_code", "bad code");
        if (c.equals(me.code)) throw new Fail(400, "self", "that is you");
        User u = byCode.get(c);
        if (u == null) throw new Fail(404, "no_user", "no such profile");
        return u;
    }

    private static void befriend(User a, User b) {
        long now = System.currentTimeMillis();
        a.friends.put(b.code, now);
        b.friends.put(a.code, now);
        a.outgoing.remove(b.code);
        b.outgoing.remove(a.code);
    }

    private JSONObject profile(User u, long since) {
        JSONObject f = new JSONObject().put("code", u.code).put("name", u.name).put("avatar", u.avatar)
                .put("tier", 0).put("friendsSince", since).put("created", u.created)
                .put("presenceHidden", !u.showPresence).put("presence", presence(u))
                .put("showcase", new JSONArray(u.showcase))
                .put("showcaseLayout", new JSONObject().put("cols", u.showcaseCols).put("style", u.showcaseStyle))
                .put("badges", new JSONArray(u.badges)).put("customBadges", new JSONArray())
                .put("statsHidden", !u.showPlaytime);
        if (!u.showPlaytime) return f;
        long total = 0, last = 0;
        int crashes = 0;
        long[] days = new long[30];
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        Map<String, Long> versions = new LinkedHashMap<>(), loaders = new LinkedHashMap<>();
        List<JSONObject> all = new ArrayList<>();
        for (int i = 0; i < u.sessions.length(); i++) {
            JSONObject s = u.sessions.getJSONObject(i);
            all.add(s);
            long secs = s.optLong("s");
            total += secs;
            last = Math.max(last, s.optLong("t"));
            if (s.optInt("x") != 0) crashes++;
            LocalDate day = java.time.Instant.ofEpochMilli(s.optLong("t")).atZone(ZoneId.systemDefault()).toLocalDate();
            long back = java.time.temporal.ChronoUnit.DAYS.between(day, today);
            if (back >= 0 && back < 30) days[29 - (int) back] += secs;
            versions.merge(s.optString("v"), secs, Long::sum);
            loaders.merge(s.optString("l"), secs, Long::sum);
        }
        JSONArray d = new JSONArray();
        for (long secs : days) d.put(new JSONObject().put("seconds", secs));
        all.sort((a, b) -> Long.compare(b.optLong("t"), a.optLong("t")));
        JSONArray recent = new JSONArray();
        for (JSONObject s : all.subList(0, Math.min(10, all.size()))) {
            recent.put(new JSONObject().put("t", s.optLong("t")).put("v", s.optString("v")).put("l", s.optString("l"))
                    .put("s", s.optLong("s")).put("x", s.optInt("x")));
        }
        return f.put("stats", new JSONObject().put("totalSeconds", total).put("sessions", all.size())
                .put("crashes", crashes).put("lastPlayed", last).put("days", d)
                .put("versions", named(versions)).put("loaders", named(loaders)).put("recent", recent));
    }

    private static JSONArray named(Map<String, Long> seconds) {
        JSONArray out = new JSONArray();
        seconds.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                .forEach(e -> out.put(new JSONObject().put("name", e.getKey()).put("seconds", e.getValue())));
        return out;
    }

    private JSONObject badges() {
        Map<String, Integer> count = new HashMap<>();
        for (User u : byCode.values()) for (String id : u.badges) count.merge(id, 1, Integer::sum);
        JSONObject stats = new JSONObject();
        int users = Math.max(1, byCode.size());
        count.forEach((id, n) -> stats.put(id, new JSONObject().put("pct", 100.0 * n / users)));
        return new JSONObject().put("custom", new JSONArray()).put("stats", stats);
    }

    private JSONObject feedback(HttpExchange ex) throws IOException {
        User from = null;
        try { from = byCode.get(device(ex).user()); } catch (Fail anonymous) { /* без профілю */ }
        JSONObject b = body(ex);
        if (b.optString("text").trim().length() < 3) throw new Fail(400, "too_short", "too short");
        System.out.println("[cabinet] feedback (" + (from == null ? "anonymous" : from.code) + "): " + b);
        return new JSONObject();
    }

    private JSONObject adminMessage(JSONObject b) {
        JSONObject m = new JSONObject().put("id", ids.getAndIncrement()).put("kind", b.optString("kind", "announce"))
                .put("title", b.optString("title")).put("body", b.optString("body"))
                .put("options", b.optJSONArray("options", new JSONArray())).put("multi", b.optBoolean("multi"))
                .put("link", b.optString("link")).put("starts", System.currentTimeMillis())
                .put("expires", b.optLong("expires", System.currentTimeMillis() + 7 * 86_400_000L));
        messages.add(m);
        return m;
    }

    // ------------------------------------------------------------------ chats --

    private Object chats(HttpExchange ex, String method, String[] p, User me) throws IOException {
        if (p.length == 4) {
            long since = Long.parseLong(Web.query(ex).getOrDefault("since", "0"));
            JSONArray out = new JSONArray();
            for (Map.Entry<String, JSONObject> c : me.chats.entrySet()) {
                JSONObject chat = c.getValue();
                if (chat.getLong("updated") > since) {
                    out.put(new JSONObject().put("id", c.getKey()).put("title", chat.optString("title"))
                            .put("updated", chat.getLong("updated")).put("deleted", chat.optBoolean("deleted")));
                }
            }
            return new JSONObject().put("chats", out);
        }
        String id = dec(p[4]);
        JSONObject chat = me.chats.get(id);
        switch (method) {
            case "GET":
                if (chat == null || chat.optBoolean("deleted")) throw new Fail(404, "no_chat", "no chat");
                return chat;
            case "PUT": {
                JSONObject b = body(ex);
                if (chat != null && chat.getLong("updated") > b.optLong("updated")) throw new Fail(409, "stale", "stale");
                me.chats.put(id, new JSONObject().put("title", b.optString("title")).put("updated", b.optLong("updated"))
                        .put("messages", b.optJSONArray("messages", new JSONArray())));
                return new JSONObject();
            }
            default:
                me.chats.put(id, new JSONObject().put("deleted", true).put("updated", System.currentTimeMillis()));
                return new JSONObject();
        }
    }

    // ------------------------------------------------------------------ rooms --

    private Object rooms(HttpExchange ex, String method, String[] p, User me) throws IOException {
        if (p.length == 3) {
            if (method.equals("GET")) {
                JSONArray out = new JSONArray();
                for (JSONObject room : rooms.values()) {
                    JSONObject m = member(room, me.code);
                    if (m == null) continue;
                    JSONObject host = host(room);
                    out.put(new JSONObject().put("id", room.getString("id")).put("name", room.getString("name"))
                            .put("status", room.getString("status")).put("state", m.getString("state"))
                            .put("role", m.getString("role"))
                            .put("host", new JSONObject().put("code", host.getString("code")).put("name", host.getString("name"))));
                }
                return new JSONObject().put("rooms", out);
            }
            JSONObject b = body(ex);
            String id = token(8);
            JSONObject room = new JSONObject().put("id", id).put("name", b.optString("name", "Room"))
                    .put("status", "open").put("address", "").put("manifest", b.opt("manifest"))
                    .put("extras", JSONObject.NULL).put("capacity", ROOM_CAPACITY).put("forced", false)
                    .put("members", new JSONArray().put(memberOf(me, "host", "joined")));
            rooms.put(id, room);
            return roomReply(room, me);
        }
        JSONObject room = rooms.get(dec(p[3]));
        if (room == null) throw new Fail(404, "no_room", "room closed");
        JSONObject mine = member(room, me.code);
        if (mine == null) throw new Fail(404, "no_room", "not in this room");
        boolean host = mine.getString("role").equals("host");
        String action = p.length > 4 ? p[4] : "";
        switch (method + " " + action) {
            case "GET ":
                return roomReply(room, me);
            case "DELETE ":
                if (!host) throw new Fail(403, "not_host", "only the host closes the room");
                rooms.remove(room.getString("id"));
                extras.remove(room.getString("id"));
                return new JSONObject();
            case "PUT extras": {
                if (!host) throw new Fail(403, "not_host", "only the host uploads extras");
                byte[] zip = Web.body(ex);
                if (zip.length > EXTRAS_MAX) throw new Fail(413, "too_large", "extras too large");
                extras.put(room.getString("id"), zip);
                room.put("extras", new JSONObject().put("size", zip.length).put("sha256", Web.digest("SHA-256", zip)));
                return new JSONObject();
            }
            case "GET extras": {
                byte[] zip = extras.get(room.getString("id"));
                if (zip == null) throw new Fail(404, "no_extras", "no extras");
                return zip;
            }
            default:
        }
        JSONObject b = body(ex);
        switch (action) {
            case "invite" -> {
                if (!host) throw new Fail(403, "not_host", "only the host invites");
                User guest = friend(b.optString("code"), me);
                if (member(room, guest.code) == null) {
                    if (room.getJSONArray("members").length() >= ROOM_CAPACITY) throw new Fail(409, "room_full", "room full");
                    room.getJSONArray("members").put(memberOf(guest, "guest", "invited"));
                }
            }
            case "join" -> mine.put("state", "joined");
            case "state" -> {
                mine.put("state", b.optString("state", "joined")).put("progress", b.optInt("progress"));
                // The host's game stopped: its session ends, and the next play publishes a new address.
                if (host && !List.of("ready", "playing").contains(mine.getString("state"))) {
                    room.put("status", "open").put("address", "").put("forced", false);
                }
            }
            case "address" -> {
                room.put("address", b.optString("address"));
                if (!room.getString("address").isBlank()) room.put("status", "playing");
            }
            case "kick" -> {
                if (!host) throw new Fail(403, "not_host", "only the host kicks");
                JSONArray ms = room.getJSONArray("members");
                for (int i = ms.length() - 1; i >= 0; i--) {
                    if (ms.getJSONObject(i).getString("code").equalsIgnoreCase(b.optString("code").trim())
                            && !ms.getJSONObject(i).getString("role").equals("host")) ms.remove(i);
                }
            }
            case "start" -> {
                if (!host) throw new Fail(403, "not_host", "only the host starts");
                room.put("forced", true);
            }
            case "leave" -> {
                if (host) {
                    rooms.remove(room.getString("id"));
                    extras.remove(room.getString("id"));
                } else {
                    JSONArray ms = room.getJSONArray("members");
                    for (int i = ms.length() - 1; i >= 0; i--) if (ms.getJSONObject(i) == mine) ms.remove(i);
                }
                return new JSONObject();
            }
            default -> throw new Fail(404, "not_found", "no such room call: " + action);
        }
        return roomReply(room, me);
    }

    private static JSONObject memberOf(User u, String role, String state) {
        return new JSONObject().put("code", u.code).put("name", u.name).put("avatar", u.avatar)
                .put("role", role).put("state", state).put("progress", 0).put("tier", 0);
    }

    private static JSONObject member(JSONObject room, String code) {
        for (Object o : room.getJSONArray("members")) {
            if (((JSONObject) o).getString("code").equals(code)) return (JSONObject) o;
        }
        return null;
    }

    private static JSONObject host(JSONObject room) {
        for (Object o : room.getJSONArray("members")) {
            if (((JSONObject) o).getString("role").equals("host")) return (JSONObject) o;
        }
        return new JSONObject().put("code", "").put("name", "");
    }

    /** The room as its caller sees it, with the counts the client waits on. */
    private JSONObject roomReply(JSONObject room, User me) {
        JSONObject r = new JSONObject(room.toString());
        int inside = 0, ready = 0;
        for (Object o : r.getJSONArray("members")) {
            JSONObject m = (JSONObject) o;
            m.put("me", m.getString("code").equals(me.code));
            User u = byCode.get(m.getString("code"));
            if (u != null) m.put("name", u.name).put("avatar", u.avatar);
            String state = m.getString("state");
            if (!state.equals("invited")) inside++;
            if (state.equals("ready") || state.equals("playing")) ready++;
        }
        r.put("inside", inside).put("ready", ready)
                .put("allReady", room.getBoolean("forced") || inside > 0 && ready == inside);
        return new JSONObject().put("room", r);
    }

    // ------------------------------------------------------------------ drive --

    private Object drive(HttpExchange ex, String method, String[] p, User me) throws IOException {
        String at = method + " " + String.join("/", List.of(p).subList(2, p.length));
        switch (at) {
            case "GET drive":
                return new JSONObject().put("available", true).put("connected", !me.driveToken.isEmpty())
                        .put("email", me.driveEmail).put("clientId", CLIENT_ID)
                        .put("scope", "https://www.googleapis.com/auth/drive.file");
            case "POST drive/connect": {
                JSONObject b = body(ex);
                Google.Grant g = Google.exchange(CLIENT_ID, b.optString("code"), b.optString("verifier"), b.optString("redirectUri"));
                if (g == null) throw new Fail(400, "bad_grant", "Google refused the code");
                me.driveEmail = g.email();
                me.driveToken = g.accessToken();
                me.driveExpires = g.expires();
                return new JSONObject().put("email", g.email());
            }
            case "POST drive/disconnect":
                Google.revoke(me.driveToken);
                me.driveToken = "";
                me.driveEmail = "";
                return new JSONObject();
            case "GET drive/token": {
                if (me.driveToken.isEmpty()) throw new Fail(409, "not_connected", "Google Drive not connected");
                if (System.currentTimeMillis() > me.driveExpires - 60_000) {
                    Google.Grant g = Google.refresh(me.driveToken);
                    me.driveToken = g.accessToken();
                    me.driveExpires = g.expires();
                }
                return new JSONObject().put("accessToken", me.driveToken).put("expires", me.driveExpires).put("key", me.driveKey);
            }
            case "GET drive/files":
                return new JSONObject().put("files", new JSONArray(me.driveFiles.values()));
            case "POST drive/files": {
                JSONObject b = body(ex);
                // Upsert by Drive file id: an update keeps its registry row.
                JSONObject row = me.driveFiles.values().stream()
                        .filter(f -> f.getString("driveId").equals(b.optString("driveId"))).findFirst()
                        .orElseGet(() -> new JSONObject().put("id", "f" + ids.getAndIncrement()));
                for (String k : List.of("driveId", "kind", "name", "size", "sha256", "public", "encrypted", "meta")) row.put(k, b.opt(k));
                row.put("updated", System.currentTimeMillis());
                me.driveFiles.put(row.getString("id"), row);
                return new JSONObject().put("file", row);
            }
            default:
                if (method.equals("DELETE") && p.length == 5 && p[3].equals("files")) {
                    me.driveFiles.remove(dec(p[4]));
                    return new JSONObject();
                }
                throw new Fail(404, "not_found", "no such drive call: " + at);
        }
    }

    // ---------------------------------------------------------------- helpers --

    private static JSONObject body(HttpExchange ex) throws IOException {
        String text = Web.bodyText(ex);
        return text.isBlank() ? new JSONObject() : new JSONObject(text);
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (Object o : a) out.add(String.valueOf(o));
        return out;
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private String token(int n) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(n));
    }
}
