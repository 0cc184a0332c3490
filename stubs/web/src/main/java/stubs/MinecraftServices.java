/*
 * An in-process imitation of the Minecraft services and Mojang profile, session and texture hosts,
 * serving a fixed list of players. Skins and tokens are kept in static maps and written to the
 * saved state.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for Minecraft services (login with Xbox, profile, skin upload) and Mojang's public
 * profile, session and texture hosts; not the product's code. Its players are listed in
 * {@code stubs/minecraftservices/players.txt} ({@code name [skin.png] [slim]}); each UUID is
 * derived from the name, each texture is served under its SHA-256. An uploaded skin replaces the
 * player's own; uploaded skins and the services' tokens are kept in the stand's saved state
 * ({@link Saved}).
 */
final class MinecraftServices implements HttpHandler {

    private record Player(String name, String id, String skin, boolean slim) {}

    private static final Map<String, Player> PLAYERS = new LinkedHashMap<>();
    /** Texture hash → PNG. */
    private static final Map<String, byte[]> TEXTURES = new ConcurrentHashMap<>();
    /** Minecraft services token → player name. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** Uploaded skins by player: {png (Base64), slim}. */
    private static final JSONObject UPLOADS = new JSONObject();

    static {
        try (InputStream in = MinecraftServices.class.getResourceAsStream("/stubs/minecraftservices/players.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] f = line.trim().split("\\s+");
                if (f[0].isEmpty() || f[0].startsWith("#")) continue;
                String skin = "";
                if (f.length > 1) {
                    try (InputStream png = MinecraftServices.class.getResourceAsStream("/stubs/minecraftservices/" + f[1])) {
                        skin = texture(png.readAllBytes());
                    }
                }
                put(new Player(f[0], UUID.nameUUIDFromBytes(("stand:" + f[0]).getBytes(StandardCharsets.UTF_8))
                        .toString().replace("-", ""), skin, f.length > 2 && f[2].equals("slim")));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Saved.keep("minecraftservices", saved -> {
            JSONObject skins = saved.optJSONObject("skins", new JSONObject());
            for (String name : skins.keySet()) {
                upload(PLAYERS.get(name), Base64.getDecoder().decode(skins.getJSONObject(name).getString("png")),
                        skins.getJSONObject(name).getBoolean("slim"));
            }
            saved.optJSONObject("tokens", new JSONObject()).toMap().forEach((t, name) -> TOKENS.put(t, (String) name));
        });
    }

    private static synchronized void put(Player p) {
        PLAYERS.put(p.name().toLowerCase(), p);
    }

    static synchronized String firstPlayer() {
        return PLAYERS.values().iterator().next().name();
    }

    static synchronized boolean known(String name) {
        return PLAYERS.containsKey(name.toLowerCase());
    }

    /** An uploaded skin: it replaces the player's own and is saved. */
    private static synchronized Player upload(Player p, byte[] png, boolean slim) {
        UPLOADS.put(p.name().toLowerCase(), new JSONObject().put("png", Base64.getEncoder().encodeToString(png))
                .put("slim", slim));
        put(p = new Player(p.name(), p.id(), texture(png), slim));
        save();
        return p;
    }

    private static synchronized void save() {
        Saved.write("minecraftservices", new JSONObject().put("skins", UPLOADS).put("tokens", TOKENS));
    }

    private static synchronized Player byId(String id) {
        for (Player p : PLAYERS.values()) if (p.id().equals(id)) return p;
        return null;
    }

    private static String texture(byte[] png) {
        String hash = Web.digest("SHA-256", png);
        TEXTURES.put(hash, png);
        return hash;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = ex.getRequestURI().getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        switch (host) {
            case "textures.minecraft.net" -> {
                byte[] png = TEXTURES.get(last);
                if (png == null) Web.text(ex, 404, "not found");
                else Web.send(ex, 200, "image/png", png);
            }
            case "api.mojang.com" -> {
                Player p = PLAYERS.get(last.toLowerCase());
                if (p == null) Web.json(ex, 404, "{\"errorMessage\":\"Couldn't find any profile with name " + last + "\"}");
                else Web.json(ex, 200, "{\"id\":\"" + p.id() + "\",\"name\":\"" + p.name() + "\"}");
            }
            case "sessionserver.mojang.com" -> {
                Player p = byId(last.replace("-", ""));
                if (p == null) {
                    Web.send(ex, 204, "application/json", new byte[0]);
                    return;
                }
                String skin = p.skin().isEmpty() ? "" : "\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/"
                        + p.skin() + "\"" + (p.slim() ? ",\"metadata\":{\"model\":\"slim\"}" : "") + "}";
                String textures = "{\"timestamp\":" + System.currentTimeMillis() + ",\"profileId\":\"" + p.id()
                        + "\",\"profileName\":\"" + p.name() + "\",\"textures\":{" + skin + "}}";
                Web.json(ex, 200, "{\"id\":\"" + p.id() + "\",\"name\":\"" + p.name()
                        + "\",\"properties\":[{\"name\":\"textures\",\"value\":\""
                        + Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8)) + "\"}]}");
            }
            default -> services(ex, path);
        }
    }

    /** api.minecraftservices.com */
    private static void services(HttpExchange ex, String path) throws IOException {
        if (path.equals("/authentication/login_with_xbox")) {
            String identity = Web.bodyText(ex).replaceAll("(?s).*\"identityToken\"\\s*:\\s*\"XBL3\\.0 x=([^\"]*)\".*", "$1");
            int semi = identity.indexOf(';');
            String player = semi < 0 ? null : Microsoft.player(identity.substring(0, semi), identity.substring(semi + 1));
            if (player == null) {
                Web.json(ex, 401, "{\"error\":\"UNAUTHORIZED\",\"errorMessage\":\"Invalid identity token\"}");
                return;
            }
            // The expires_in value is never enforced, so a token here stays valid indefinitely and
            // survives restarts through the saved state.
            String token = UUID.randomUUID().toString().replace("-", "");
            TOKENS.put(token, player);
            save();
            Web.json(ex, 200, "{\"username\":\"" + player + "\",\"access_token\":\"" + token
                    + "\",\"token_type\":\"Bearer\",\"expires_in\":86400}");
            return;
        }
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String name = TOKENS.get(auth.replaceFirst("^Bearer ", ""));
        Player p = name == null ? null : PLAYERS.get(name.toLowerCase());
        if (p == null) {
            Web.json(ex, 401, "{\"path\":\"" + path + "\",\"errorMessage\":\"Unauthorized\"}");
            return;
        }
        // Only a multipart file upload is read, and only the PNG signature bytes are checked. The
        // real service also accepts a JSON body with a skin URL and checks the image dimensions.
        if (path.equals("/minecraft/profile/skins") && "POST".equals(ex.getRequestMethod())) {
            Map<String, byte[]> parts = multipart(ex);
            byte[] png = parts.get("file");
            if (png == null || png.length < 8 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
                Web.json(ex, 400, "{\"errorMessage\":\"Could not read the skin file\"}");
                return;
            }
            boolean slim = "slim".equals(new String(parts.getOrDefault("variant", new byte[0]), StandardCharsets.UTF_8).trim());
            p = upload(p, png, slim);
        } else if (!path.equals("/minecraft/profile")) {
            Web.text(ex, 404, "not found");
            return;
        }
        String skins = p.skin().isEmpty() ? "" : "{\"id\":\"" + p.skin().substring(0, 32) + "\",\"state\":\"ACTIVE\",\"url\":"
                + "\"http://textures.minecraft.net/texture/" + p.skin() + "\",\"variant\":\"" + (p.slim() ? "SLIM" : "CLASSIC") + "\"}";
        // Capes are always empty here.
        Web.json(ex, 200, "{\"id\":\"" + p.id() + "\",\"name\":\"" + p.name() + "\",\"skins\":[" + skins + "],\"capes\":[]}");
    }

    /** Form parts of a multipart/form-data body: name → bytes. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = Web.body(ex);
        byte[] sep = ("--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> out = new LinkedHashMap<>();
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2;
            int next = indexOf(body, sep, start);
            if (next < 0) break;
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, Math.max(0, head - start), StandardCharsets.ISO_8859_1);
            String name = headers.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            out.put(name, Arrays.copyOfRange(body, head + 4, next - 2));
            at = next;
        }
        return out;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
