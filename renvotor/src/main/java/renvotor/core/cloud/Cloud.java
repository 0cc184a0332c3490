/*
 * Wraps each launcher request to the cabinet server in a static method that builds a JSON body,
 * sends it through the private call helper and maps the reply into records or plain values. call
 * takes the base address from CloudConfig and adds a Device Authorization header when a CloudLink
 * is given. It then picks the Http verb and turns an empty reply into an empty object, so callers
 * can chain get(...) with defaults. Server errors come back as CloudException carrying the HTTP
 * status and the reply's error code. sync also moves ServerClock, and the room-extras file methods
 * go to Http directly instead of through call.
 */
package renvotor.core.cloud;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import renvotor.core.Settings;
import renvotor.core.stats.Perf;
import renvotor.core.stats.Session;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * The launcher's client of the cabinet server.
 *
 * <p>All calls are blocking. Failures are thrown as {@link CloudException},
 * whose {@link CloudException#code} is the server's machine code.
 */
public final class Cloud {
    private Cloud() {}

    /** A failed cloud call. {@code code} is the server's machine code. */
    public static final class CloudException extends IOException {
        /**
         * HTTP status of the failed reply; 0 when call refuses before any request because no
         * cabinet address is set.
         */
        public final int status;
        public final String code;

        /**
         * A null code is stored as an empty string, so callers can compare code with equals
         * without a null check.
         */
        CloudException(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code == null ? "" : code;
        }

        /** The link itself was revoked (HTTP 401). */
        public boolean revoked() {
            return status == 401;
        }
    }

    /**
     * One entry of the friends, incoming or outgoing lists of a sync reply; built only by
     * people(), which fills absent fields with empty strings, zeros and false.
     */
    public record Person(String code, String name, long since, Presence presence,
                         long totalSeconds, long lastPlayed, boolean playtimeHidden,
                         Json avatar, int tier, String status) {}

    /**
     * A person's live state as the server reports it; playing() and online() match the exact
     * lowercase strings, so any other state, including the default offline, counts as neither.
     */
    public record Presence(String state, long seen, String version, String loader, String build) {
        public boolean playing() {
            return "playing".equals(state);
        }

        public boolean online() {
            return "online".equals(state);
        }

        /**
         * Missing fields become offline, 0 or an empty string, so a person whose row has no
         * presence values reads as offline.
         */
        static Presence of(Json json) {
            return new Presence(json.get("state").string("offline"),
                    json.get("seen").asLong(0),
                    json.get("version").string(""),
                    json.get("loader").string(""),
                    json.get("build").string(""));
        }
    }

    /**
     * The parsed reply of sync(); user and roomInvites stay raw Json, and messages is null rather
     * than empty when the reply had no messages field.
     */
    public record Snapshot(Json user, long latestSession, List<Person> friends,
                           List<Person> incoming, List<Person> outgoing, String siteUrl,
                           Json roomInvites, List<Message> messages) {}

    /** One message from the cabinet ({@code null} list on the Snapshot when the reply has none). */
    public record Message(long id, String kind, String title, String body, List<String> options,
                          boolean multi, String link, long starts, long expires) {
        /**
         * A message without a kind is treated as announce; starts and expires default to 0.
         */
        static Message of(Json item) {
            return new Message(item.get("id").asLong(0), item.get("kind").string("announce"),
                    item.get("title").string(""), item.get("body").string(""),
                    item.get("options").strings(), item.get("multi").asBool(false),
                    item.get("link").string(""), item.get("starts").asLong(0),
                    item.get("expires").asLong(0));
        }
    }

    // ---------------------------------------------------------- device link --

    public static Json startEmail(String email, String lang, String name, String hint, boolean save) throws IOException {
        // Starts email sign-in with no link, so no Authorization header is sent; client is always
        // launcher, and save is sent as byEmail.
        return call("POST", "/api/auth/email/start",
                Json.object().put("email", email).put("lang", lang).put("client", "launcher")
                        .put("label", name).put("hint", hint).put("byEmail", save), null);
    }

    /**
     * Second step of email sign-in, sending the emailed code with the device label and the profile
     * name; the raw reply is returned for the caller to read.
     */
    public static Json verifyEmail(String email, String code, String name, String profileName) throws IOException {
        return call("POST", "/api/auth/email/verify",
                Json.object().put("email", email).put("code", code).put("client", "launcher")
                        .put("label", name).put("name", profileName), null);
    }

    /** A URL that opens the cabinet for this link. */
    public static String openUrl(CloudLink link) throws IOException {
        // Returns an empty string when the reply carries no url.
        return call("POST", "/api/device/open", Json.object(), link).get("url").string("");
    }

    /** Revoke the link on the server; local forgetting is the caller's job. */
    public static void forget(CloudLink link) throws IOException {
        call("POST", "/api/device/forget", Json.object(), link);
    }

    /** A pending request to link a client to the account. */
    public record Approval(String id, String label, String hint, String client,
                           long created, long expires) {}

    /** Poll a link request once: the reply when approved, {@code null} otherwise. */
    public static Json linkPoll(String requestId) throws IOException {
        // A single request; a caller that waits for approval must repeat it itself.
        Json answer = call("POST", "/api/link/poll", Json.object().put("poll", requestId), null);
        // Any other status, or none, gives null, so null means not approved yet rather than an
        // error; server failures still throw.
        return "approved".equals(answer.get("status").string("")) ? answer : null;
    }

    public static List<Approval> approvals(CloudLink link) throws IOException {
        List<Approval> out = new ArrayList<>();
        // Fields missing in a row fall back to empty strings, to launcher for client, and to 0 for
        // the times.
        for (Json row : call("GET", "/api/me/approvals", null, link).get("approvals")) {
            out.add(new Approval(row.get("id").string(""), row.get("label").string(""),
                    row.get("hint").string(""), row.get("client").string("launcher"),
                    row.get("created").asLong(0), row.get("expires").asLong(0)));
        }
        return out;
    }

    public static void approve(CloudLink link, String id) throws IOException {
        call("POST", "/api/link/approve", Json.object().put("id", id), link);
    }

    public static void decline(CloudLink link, String id) throws IOException {
        call("POST", "/api/link/decline", Json.object().put("id", id), link);
    }

    // ------------------------------------------------ profile / privacy / linked --

    /** Linked devices of the account; {@code current} marks this one. */
    public record Device(String id, String label, long created, long lastSeen, boolean current) {}

    public static List<Device> devices(CloudLink link) throws IOException {
        List<Device> out = new ArrayList<>();
        // current defaults to false, so a row without it is treated as another device.
        for (Json row : call("GET", "/api/me/devices", null, link).get("devices")) {
            out.add(new Device(row.get("id").string(""), row.get("label").string(""),
                    row.get("created").asLong(0), row.get("lastSeen").asLong(0),
                    row.get("current").asBool(false)));
        }
        return out;
    }

    /** Unlink another device of the account. */
    public static void unlinkDevice(CloudLink link, String deviceId) throws IOException {
        call("DELETE", "/api/me/devices/" + deviceId, null, link);
    }

    /** Revoke every device of the account at once. */
    public static void signOutEverywhere(CloudLink link) throws IOException {
        call("POST", "/api/me/signout-all", Json.object(), link);
    }

    /** Set one privacy flag; returns user. */
    public static Json setPrivacy(CloudLink link, String key, boolean value) throws IOException {
        // key is sent as a field name of the same PATCH /api/me that the other profile setters
        // use; the reply's user object is returned.
        return call("PATCH", "/api/me", Json.object().put(key, value), link).get("user");
    }

    /** Report the anticheat result for a nick. */
    public static void attest(CloudLink link, String nick, List<String> cheats, int mods) throws IOException {
        // The cheat ids are copied into a JSON array in list order; an empty list sends an empty
        // array.
        Json c = Json.array();
        for (String id : cheats) c.add(id);
        call("POST", "/api/device/attest",
                Json.object().put("nick", nick).put("cheats", c).put("mods", mods), link);
    }

    /** Any player's public attestation record. */
    public static Json attestOf(String nick) throws IOException {
        // Sends no Authorization header; the nick is form-encoded (a space becomes +) before it
        // joins the path.
        return call("GET", "/api/attest/" + URLEncoder.encode(nick, StandardCharsets.UTF_8), null, null);
    }

    /** The server's badge catalog. */
    public static Json badgeCatalog() throws IOException {
        return call("GET", "/api/badges", null, null);
    }

    /** Report this machine's unlocked badge ids. */
    public static void reportBadges(CloudLink link, List<String> ids) throws IOException {
        Json arr = Json.array();
        for (String id : ids) arr.add(id);
        call("PATCH", "/api/me", Json.object().put("badges", arr), link);
    }

    /** Upload a JPEG screenshot as Base64; returns the shot URL. */
    public static String shareShot(CloudLink link, byte[] jpg, int w, int h, String title) throws IOException {
        // The image travels inline as a Base64 string in the JSON body, so the request carries
        // about four bytes for every three of JPEG; a null title is sent as an empty string.
        return call("POST", "/api/me/shots",
                Json.object().put("jpg", Base64.getEncoder().encodeToString(jpg))
                        .put("w", w).put("h", h).put("title", title == null ? "" : title), link)
                .get("url").string("");
    }

    /** The chosen showcase: build ids, columns, style; returns user. */
    public static Json setShowcase(CloudLink link, List<String> builds, int cols, String style) throws IOException {
        Json arr = Json.array();
        for (String id : builds) arr.add(id);
        return call("PATCH", "/api/me",
                Json.object().put("showcase", arr).put("showcaseCols", cols)
                        .put("showcaseStyle", style), link).get("user");
    }

    /** Show or hide the public profile; returns user. */
    public static Json setPublicProfile(CloudLink link, boolean on) throws IOException {
        return call("PATCH", "/api/me", Json.object().put("publicProfile", on), link).get("user");
    }

    /** Set the custom status (empty removes it); returns user. */
    public static Json setStatus(CloudLink link, String status) throws IOException {
        return call("PATCH", "/api/me", Json.object().put("status", status == null ? "" : status), link).get("user");
    }

    /** Set (or, with {@code null}, remove) the chosen head image. */
    public static Json setAvatar(CloudLink link, Json avatar) throws IOException {
        // A null avatar becomes an explicit JSON null in the body, not a missing field.
        return call("PATCH", "/api/me", Json.object().put("avatar", avatar == null ? Json.nul() : avatar), link).get("user");
    }

    /** One friend's profile detail. */
    public static Json friendProfile(CloudLink link, String code) throws IOException {
        // Returns only the friend object of the reply; the code is form-encoded into the query
        // string.
        return call("GET", "/api/friends/profile?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8), null, link)
                .get("friend");
    }

    /** Raw call into the /api/drive tree; other paths are refused. */
    public static Json driveCall(CloudLink link, String method, String path, Json body) throws IOException {
        // Only the path prefix is checked; method and body pass to call unchanged, so a POST, PUT
        // or PATCH here needs a non-null body.
        if (!path.startsWith("/api/drive")) throw new IllegalArgumentException(path);
        return call(method, path, body, link);
    }

    /** Raw call into the /api/rooms tree; other paths are refused. */
    public static Json roomsCall(CloudLink link, String method, String path, Json body) throws IOException {
        if (!path.startsWith("/api/rooms")) throw new IllegalArgumentException(path);
        // Unlike driveCall, a null body is replaced by an empty object, so no method needs one.
        return call(method, path, body == null ? Json.object() : body, link);
    }

    /** Stream one room-extras file to the store (raw body). */
    public static void roomsUpload(CloudLink link, String code, Path file) throws IOException {
        try {
            // Sends the file as the raw request body through Http.putFile instead of call, so no
            // JSON is built; the header is always added, so link must be non-null.
            Http.putFile(CloudConfig.url() + "/api/rooms/" + enc(code) + "/extras", file,
                    "Authorization", link.authorization());
        } catch (Http.HttpError e) {
            // Same error mapping as call: the reply's error field becomes the code and its message
            // field the text, with HTTP and the status as the fallback, for example HTTP 404.
            Json err = e.json();
            throw new CloudException(e.status, err.get("error").string(""),
                    err.get("message").string("HTTP " + e.status));
        }
    }

    /** Stream into a room-extras file from the store. */
    public static void roomsDownload(CloudLink link, String code, Path target) throws IOException {
        try {
            // Writes the reply body into target through Http.getToFile; errors map to
            // CloudException exactly as in roomsUpload.
            Http.getToFile(CloudConfig.url() + "/api/rooms/" + enc(code) + "/extras", target,
                    "Authorization", link.authorization());
        } catch (Http.HttpError e) {
            Json err = e.json();
            throw new CloudException(e.status, err.get("error").string(""),
                    err.get("message").string("HTTP " + e.status));
        }
    }

    /** A chat in the account's list (bodies are fetched separately). */
    public record ChatHead(String id, String title, long updated, boolean deleted) {}

    public static List<ChatHead> chats(CloudLink link, long since) throws IOException {
        List<ChatHead> out = new ArrayList<>();
        // since is appended as a plain number; rows marked deleted stay in the list with deleted
        // set to true.
        Json reply = call("GET", "/api/ai/chats?since=" + since, null, link);
        for (Json row : reply.get("chats")) {
            out.add(new ChatHead(row.get("id").string(""), row.get("title").string(""),
                    row.get("updated").asLong(0), row.get("deleted").asBool(false)));
        }
        return out;
    }

    public static Json chat(CloudLink link, String id) throws IOException {
        // Returns the whole reply; the id is form-encoded into the path.
        return call("GET", "/api/ai/chats/" + enc(id), null, link);
    }

    /** Replace a whole chat. */
    public static void putChat(CloudLink link, String id, String title, long updated,
                               Json messages) throws IOException {
        // One PUT carries title, updated and the full messages array, replacing the whole chat for
        // that id.
        call("PUT", "/api/ai/chats/" + enc(id),
                Json.object().put("title", title).put("updated", updated).put("messages", messages), link);
    }

    public static void deleteChat(CloudLink link, String id) throws IOException {
        call("DELETE", "/api/ai/chats/" + enc(id), null, link);
    }

    private static String enc(String text) {
        // Form encoding in UTF-8: a space becomes + and a slash becomes %2F, so an id or nick
        // cannot add path segments.
        return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------ skins --

    /** Upload a skin for a nick ({@code slim}: slim arm model); returns its hash. */
    public static String putSkin(CloudLink link, String nick, boolean slim, byte[] png) throws IOException {
        // The PNG travels as Base64 in the JSON body; the returned hash is empty when the reply
        // has none.
        return call("PUT", "/api/device/skin",
                Json.object().put("nick", nick).put("slim", slim)
                        .put("png", Base64.getEncoder().encodeToString(png)), link)
                .get("hash").string("");
    }

    public static void deleteSkin(CloudLink link, String nick) throws IOException {
        call("DELETE", "/api/device/skin?nick=" + enc(nick), null, link);
    }

    // ------------------------------------------------------------------ sync --

    /** Push the profile — only the fields of {@link #profile} leave the machine. Returns user. */
    public static Json pushProfile(CloudLink link, Settings settings) throws IOException {
        // Sends only what profile(settings) builds and returns the reply's user object.
        return call("PUT", "/api/device/profile", profile(settings), link).get("user");
    }

    /** Push sessions; the reply's {@code latest} is the advancing watermark. */
    public static long pushSessions(CloudLink link, List<Session> batch) throws IOException {
        Json arr = Json.array();
        for (Session s : batch) {
            // Each session is packed under one- or two-letter keys; stats() reads rows back with
            // the same keys, so a key renamed here must be renamed there too.
            Json o = Json.object().put("t", s.start()).put("s", s.seconds()).put("p", s.buildId())
                    .put("pn", s.buildName()).put("v", s.versionId()).put("l", s.loader())
                    .put("x", s.exitCode()).put("n", s.nick());
            Json mods = Json.array();
            for (String id : s.mods()) mods.add(id);
            o.put("m", mods);
            // pf is left out entirely when the session has no perf data.
            if (s.perf() != null) o.put("pf", s.perf().toJson());
            arr.add(o);
        }
        // Returns the reply's latest field, or 0 when it is missing.
        return call("POST", "/api/device/sessions", Json.object().put("sessions", arr), link)
                .get("latest").asLong(0);
    }

    /** Pull the account's session history. */
    public static List<Session> stats(CloudLink link, String nick, String deviceId) throws IOException {
        List<Session> out = new ArrayList<>();
        // nick and deviceId come from the caller, not the row, and are the same for every Session
        // built here; the row's pf value goes to Perf.fromJson as it is.
        for (Json row : call("GET", "/api/stats", null, link).get("sessions")) {
            out.add(new Session(nick, deviceId,
                    row.get("n").string(""), row.get("p").string(""),
                    row.get("pn").string(""), row.get("v").string(""), row.get("l").string(""),
                    row.get("t").asLong(0), row.get("s").asLong(0), row.get("x").asInt(0),
                    row.get("m").strings(), Perf.fromJson(row.get("pf"))));
        }
        return out;
    }

    /** Presence heartbeat. */
    public static void presence(CloudLink link, String state, String version, String loader,
                                String build, long since) throws IOException {
        call("POST", "/api/device/presence",
                Json.object().put("state", state).put("version", version).put("loader", loader)
                        .put("build", build).put("since", since), link);
    }

    /** Push the anonymous game stats aggregates. */
    public static void gameStats(CloudLink link, Json stats) throws IOException {
        call("POST", "/api/device/gamestats", Json.object().put("stats", stats), link);
    }

    /** Read the account: user, latest session, social graph and messages. */
    public static Snapshot sync(CloudLink link, String lang) throws IOException {
        // A null lang is sent as an empty value rather than the text null.
        Json s = call("GET", "/api/device/sync?lang=" + enc(lang == null ? "" : lang), null, link);
        // A reply without time yields 0, which ServerClock.update ignores, so the earlier offset
        // stays.
        ServerClock.update(s.get("time").asLong(0));
        // null (not empty) when the reply has no messages field.
        List<Message> messages = null;
        if (s.get("messages").exists()) {
            messages = new ArrayList<>();
            for (Json row : s.get("messages")) messages.add(Message.of(row));
        }
        // All three people lists go through the same people() helper; latestSession and siteUrl
        // default to 0 and to an empty string.
        return new Snapshot(s.get("user"), s.get("latestSession").asLong(0),
                people(s.get("friends")), people(s.get("incoming")), people(s.get("outgoing")),
                s.get("siteUrl").string(""), s.get("roomInvites"), messages);
    }

    /** Answer a question message. */
    public static void answerMessage(CloudLink link, long id, Json body) throws IOException {
        // body is sent as given and must be non-null, since call serializes it for POST.
        call("POST", "/api/device/messages/" + id + "/answer", body, link);
    }

    /** Dismiss a message on the server. */
    public static void dismissMessage(CloudLink link, long id) throws IOException {
        call("POST", "/api/device/messages/" + id + "/dismiss", Json.object(), link);
    }

    /** Send user feedback or a bug report. */
    public static void feedback(CloudLink link, Json body) throws IOException {
        call("POST", "/api/feedback", body, link);
    }

    /** Report a use of an AI feature; returns the server's reply. */
    public static Json aiUse(CloudLink link, String feature) throws IOException {
        return call("POST", "/api/device/ai", Json.object().put("feature", feature), link);
    }

    /** Send a friend request by code; returns the server's status. */
    public static String requestFriend(CloudLink link, String code) throws IOException {
        return call("POST", "/api/friends/request", Json.object().put("code", code), link)
                .get("status").string("");
    }

    public static void answerFriend(CloudLink link, String code, boolean accept) throws IOException {
        // One method covers both answers by choosing the accept or decline path; the body is the
        // same either way.
        call("POST", accept ? "/api/friends/accept" : "/api/friends/decline",
                Json.object().put("code", code), link);
    }

    public static void removeFriend(CloudLink link, String code) throws IOException {
        call("POST", "/api/friends/remove", Json.object().put("code", code), link);
    }

    // ----------------------------------------------------------- internals --

    /** The fields the device profile carries — nothing else local. */
    static Json profile(Settings settings) {
        // Only the profile name and whether it was changed are sent; no other setting leaves the
        // machine through pushProfile.
        return Json.object()
                .put("name", settings.profileName)
                .put("nameChanged", settings.profileNameChanged);
    }

    private static List<Person> people(Json array) {
        List<Person> out = new ArrayList<>();
        for (Json row : array) {
            // since falls back to created and then to 0, so a row with only created set to 1700
            // gets since 1700; avatar stays raw Json.
            out.add(new Person(row.get("code").string(""), row.get("name").string(""),
                    row.get("since").asLong(row.get("created").asLong(0)),
                    Presence.of(row.get("presence")),
                    row.get("totalSeconds").asLong(0), row.get("lastPlayed").asLong(0),
                    row.get("playtimeHidden").asBool(false),
                    row.get("avatar"), row.get("tier").asInt(0),
                    row.get("status").string("")));
        }
        return out;
    }

    private static Json call(String method, String path, Json body, CloudLink link) throws IOException {
        // Checked first, so with no address the caller gets status 0 and code not_configured
        // without a network attempt.
        if (!CloudConfig.configured()) {
            throw new CloudException(0, "not_configured",
                    Lang.t("Адресу кабінету в цій збірці лаунчера не задано."));
        }
        String url = CloudConfig.url() + path;
        // Without a link no Authorization header is sent; the endpoints that need no account pass
        // null here.
        String[] headers = link == null ? new String[0] : new String[]{"Authorization", link.authorization()};
        try {
            // GET and DELETE send no body; the other branches serialize body, so it must be
            // non-null for them.
            String reply = switch (method) {
                case "GET" -> Http.get(url, headers);
                case "PUT" -> Http.putJson(url, body.toString(), headers);
                case "PATCH" -> Http.patchJson(url, body.toString(), headers);
                case "DELETE" -> Http.delete(url, headers);
                // Any method other than GET, PUT, PATCH and DELETE, POST included, goes out as a
                // JSON POST.
                default -> Http.postJson(url, body.toString(), headers);
            };
            // A null or blank reply becomes an empty object, so callers can chain get() calls on
            // the result.
            return reply == null || reply.isBlank() ? Json.object() : Json.parse(reply);
        } catch (Http.HttpError e) {
            // HTTP failures become CloudException; a reply without an error field gives an empty
            // code, and one without a message gives HTTP plus the status, for example HTTP 500.
            Json err = e.json();
            throw new CloudException(e.status, err.get("error").string(""),
                    err.get("message").string("HTTP " + e.status));
        }
    }
}
