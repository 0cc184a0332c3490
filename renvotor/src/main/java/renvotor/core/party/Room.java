/*
 * Models a party room from the rooms API and a client for that API. Room.parse turns a response's
 * "room" object into a Room, filling defaults for missing fields. Api sends each request through
 * the shared CloudSync with an HTTP method, a path and an optional JSON body. Most actions return
 * the updated room parsed from the response, so callers can replace their copy. leave and close
 * return nothing. Extras uploads and downloads are passed to CloudSync's upload and download
 * calls.
 */
package renvotor.core.party;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import renvotor.core.cloud.CloudSync;
import renvotor.util.Json;

/**
 * A party room as the rooms API returns it: roster, readiness, address and manifest
 * arrive together in one response.
 */
public record Room(
        String id,
        String name,
        String status,
        String address,
        Json manifest,
        long extrasSize,
        String extrasSha256, // "" when absent
        Member host,
        List<Member> members,
        int ready,
        int inside,
        boolean allReady,
        int capacity,
        boolean forced
) {
    /** One row of the account's room list. */
    public record Summary(String id, String name, String status, String state, String role,
            String hostCode, String hostName) {
        /** Whether this row is a pending invite. */
        public boolean invited() {
            return "invited".equals(state);
        }

        /** Whether the account hosts this room. */
        public boolean host() {
            return "host".equals(role);
        }
    }

    /** One roster entry. */
    public record Member(String code, String name, Json avatar, String role, String state,
            int progress, boolean me, int tier) {
        public boolean host() {
            return "host".equals(role);
        }

        /** Display label: the live display name, else the immutable code. */
        public String title() {
            // Falls back to the code when the name is null or blank, so a member named "  " is
            // shown by code.
            return name != null && !name.isBlank() ? name : code;
        }
    }

    /** The caller's own entry (the member flagged {@code me}), or null. */
    public Member me() {
        // Returns the first member flagged me. With no such member it returns null, and amHost
        // then reports false.
        for (Member m : members) {
            if (m.me()) {
                return m;
            }
        }
        return null;
    }

    public boolean amHost() {
        Member mine = me();
        return mine != null && mine.host();
    }

    public boolean playing() {
        // Needs both the "playing" status and a non-blank address. parse always supplies at least
        // an empty string, so address is never null for parsed rooms.
        return "playing".equals(status) && !address.isBlank();
    }

    static Room parse(Json r) {
        List<Member> members = new ArrayList<>();
        Member host = null;
        // A member with no role defaults to "guest". If several members have the host role, the
        // last one becomes host; if none has it, host stays null.
        for (Json m : r.get("members")) {
            Member member = new Member(m.get("code").string(""), m.get("name").string(""),
                    m.get("avatar"), m.get("role").string("guest"), m.get("state").string(""),
                    m.get("progress").asInt(0), m.get("me").asBool(false), m.get("tier").asInt(0));
            members.add(member);
            if (member.host()) {
                host = member;
            }
        }
        // Extras size and sha256 are read from the nested "extras" object and default to 0 and ""
        // when it is absent. The manifest is kept as raw Json.
        return new Room(r.get("id").string(""), r.get("name").string(""), r.get("status").string(""),
                r.get("address").string(""), r.get("manifest"), r.get("extras").get("size").asLong(0),
                r.get("extras").get("sha256").string(""), host, members, r.get("ready").asInt(0),
                r.get("inside").asInt(0), r.get("allReady").asBool(false), r.get("capacity").asInt(0),
                r.get("forced").asBool(false));
    }

    /** Thin client over the room endpoints. The room id is URL-encoded in every path. */
    public static final class Api {
        private final CloudSync cloud;

        public Api(CloudSync cloud) {
            this.cloud = cloud;
        }

        /** The account's rooms, including pending invites. */
        public List<Summary> list() throws IOException {
            // GET requests pass a null body; POST actions without parameters send an empty object
            // instead.
            Json body = cloud.rooms("GET", "/api/rooms", null);
            List<Summary> summaries = new ArrayList<>();
            // Host code and name are flattened from each row's nested "host" object, each
            // defaulting to "".
            for (Json row : body.get("rooms")) {
                summaries.add(new Summary(row.get("id").string(""), row.get("name").string(""),
                        row.get("status").string(""), row.get("state").string(""),
                        row.get("role").string(""), row.get("host").get("code").string(""),
                        row.get("host").get("name").string("")));
            }
            return summaries;
        }

        public Room create(String name, Json manifest) throws IOException {
            // The manifest Json is embedded as-is in the request body next to the room name.
            Json body = cloud.rooms("POST", "/api/rooms",
                    Json.object().put("name", name).put("manifest", manifest));
            return Room.parse(body.get("room"));
        }

        public Room get(String id) throws IOException {
            Json body = cloud.rooms("GET", path(id, ""), null);
            return Room.parse(body.get("room"));
        }

        public Room invite(String id, String code) throws IOException {
            Json body = cloud.rooms("POST", path(id, "invite"), Json.object().put("code", code));
            return Room.parse(body.get("room"));
        }

        public Room join(String id) throws IOException {
            Json body = cloud.rooms("POST", path(id, "join"), Json.object());
            return Room.parse(body.get("room"));
        }

        public void leave(String id) throws IOException {
            cloud.rooms("POST", path(id, "leave"), Json.object());
        }

        public void close(String id) throws IOException {
            cloud.rooms("DELETE", path(id, ""), null);
        }

        /**
         * Reports the caller's own state and a numeric progress value. The server replies with the
         * whole room, so readiness counts arrive in the same response.
         */
        public Room state(String id, String state, int progress) throws IOException {
            Json body = cloud.rooms("POST", path(id, "state"),
                    Json.object().put("state", state).put("progress", progress));
            return Room.parse(body.get("room"));
        }

        public Room address(String id, String address) throws IOException {
            Json body = cloud.rooms("POST", path(id, "address"), Json.object().put("address", address));
            return Room.parse(body.get("room"));
        }

        public Room kick(String id, String code) throws IOException {
            Json body = cloud.rooms("POST", path(id, "kick"), Json.object().put("code", code));
            return Room.parse(body.get("room"));
        }

        public Room start(String id) throws IOException {
            Json body = cloud.rooms("POST", path(id, "start"), Json.object());
            return Room.parse(body.get("room"));
        }

        public void putExtras(String id, Path zip) throws IOException {
            cloud.roomsUpload(id, zip);
        }

        public void getExtras(String id, Path dest) throws IOException {
            cloud.roomsDownload(id, dest);
        }

        private static String path(String id, String tail) {
            // The id is URL-encoded so characters such as "/" cannot change the path. For example,
            // id "a b" becomes "/api/rooms/a+b". An empty tail gives the bare room path with no
            // trailing slash, which get and close use.
            String base = "/api/rooms/" + URLEncoder.encode(id, StandardCharsets.UTF_8);
            return tail.isEmpty() ? base : base + "/" + tail;
        }
    }
}
