/*
 * Keeps the launcher's skin library: a list of Skin entries, a map from account key to chosen skin
 * id and a cache of decoded textures, all mirrored to skins.json in the skins folder. load builds
 * this state from the index, and add, choose, setModel, rename and remove each change it and then
 * call save to rewrite the whole file. upload sends a library skin to the Minecraft profile
 * service and then marks it chosen for that account. byNick and byUuid fetch another player's
 * texture from Mojang without touching the library; the caller decides whether to pass it to add.
 */
package renvotor.core.skins;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import renvotor.auth.Account;
import renvotor.core.Dirs;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Бібліотека скінів: PNG у теці skins/ і покажчик skins.json з назвами, моделями рук
 * і тим, який скін обрано для кожного акаунта.
 */
public final class Skins {

    private final Path dir;
    private final List<Skin> list = new ArrayList<>();
    /** Ключ акаунта → id обраного скіна. */
    private final Map<String, String> chosen = new LinkedHashMap<>();
    /**
     * Decoded 64×64 textures by skin id; filled by image and add, dropped by remove.
     */
    private final Map<String, BufferedImage> images = new HashMap<>();

    private Skins(Path dir) { this.dir = dir; }

    public static Skins load() {
        Skins skins = new Skins(Dirs.root().resolve("skins"));
        Path index = skins.dir.resolve("skins.json");
        // A missing index gives an empty library; nothing is written until the first save.
        if (!Files.isRegularFile(index)) return skins;
        try {
            Json j = Json.parse(Dirs.readString(index));
            for (Json e : j.get("skins")) {
                String id = e.get("id").string("");
                Path file = skins.dir.resolve(id + ".png");
                // Скін без файлу (видалений руками) у список не потрапляє.
                if (id.isBlank() || !Files.isRegularFile(file)) continue;
                // Any stored value other than exactly "SLIM", including a missing one, becomes
                // CLASSIC.
                Skin.Model model = "SLIM".equals(e.get("model").string("")) ? Skin.Model.SLIM : Skin.Model.CLASSIC;
                skins.list.add(new Skin(id, e.get("name").string(id), e.get("source").string(""), model, file));
            }
            Json ch = j.get("chosen");
            for (String k : ch.keys()) skins.chosen.put(k, ch.get(k).string(""));
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося прочитати бібліотеку скінів: ") + e.getMessage());
            Dirs.keepCopy(index);
        }
        return skins;
    }

    /**
     * A failed write is only logged, so memory can stay ahead of disk until a later save succeeds.
     */
    private synchronized void save() {
        Json arr = Json.array();
        for (Skin s : list) {
            arr.add(Json.object().put("id", s.id).put("name", s.name)
                    .put("source", s.source).put("model", s.model.name()));
        }
        Json ch = Json.object();
        for (Map.Entry<String, String> e : chosen.entrySet()) ch.put(e.getKey(), e.getValue());
        try {
            Dirs.writeString(dir.resolve("skins.json"), Json.object().put("skins", arr).put("chosen", ch).pretty());
        } catch (IOException e) {
            System.err.println(Lang.t("Не вдалося зберегти бібліотеку скінів: ") + e.getMessage());
        }
    }

    /**
     * Snapshot, so callers can iterate without holding the lock while the library changes.
     */
    public synchronized List<Skin> all() { return List.copyOf(list); }

    public synchronized Skin find(String id) {
        for (Skin s : list) if (s.id.equals(id)) return s;
        return null;
    }

    /** Ключ вибору: UUID без рисок — однаковий і після продовження сесії. */
    private static String key(Account a) { return a.uuid.replace("-", ""); }

    public synchronized Skin chosenFor(Account account) {
        // A choice that still names a removed or unknown skin also yields null.
        return account == null ? null : find(chosen.getOrDefault(key(account), ""));
    }

    public synchronized void choose(Account account, Skin skin) {
        // One choice per account; a new choice replaces the old one.
        chosen.put(key(account), skin.id);
        save();
    }

    public synchronized void setModel(Skin skin, Skin.Model model) {
        skin.model = model;
        save();
    }

    public synchronized void rename(Skin skin, String name) {
        skin.name = name.trim();
        save();
    }

    public synchronized void remove(Skin skin) {
        list.removeIf(s -> s.id.equals(skin.id));
        // Clears the choice for every account that had picked this skin, so chosen never points at
        // a removed id.
        chosen.values().removeIf(skin.id::equals);
        images.remove(skin.id);
        try {
            // The entry is already gone from list and chosen, so a failed delete leaves only the
            // PNG on disk.
            Files.deleteIfExists(skin.file());
        } catch (IOException e) {
            System.err.println(Lang.t("Не вдалося видалити файл скіна: ") + e.getMessage());
        }
        save();
    }

    /** Текстура 64×64 ARGB. */
    public synchronized BufferedImage image(Skin skin) throws IOException {
        BufferedImage img = images.get(skin.id);
        if (img == null) {
            BufferedImage raw = ImageIO.read(skin.file().toFile());
            if (raw == null) throw new IOException(Lang.t("Файл скіна пошкоджено: ") + skin.file().getFileName());
            // Normalising here means legacy 64×32 and HD files also come back as 64×64.
            img = SkinRender.normalise(raw);
            images.put(skin.id, img);
        }
        return img;
    }

    /** Скін з файлу: назва — ім'я файлу без розширення. */
    public Skin addFile(Path path) throws IOException {
        String file = path.getFileName().toString();
        // dot > 0 keeps a name like ".png" whole; "steve.png" gives the name "steve" and the
        // source "steve.png".
        int dot = file.lastIndexOf('.');
        return add(SkinImport.read(path), dot > 0 ? file.substring(0, dot) : file, file, null);
    }

    /** Додати картинку в бібліотеку; model null — угадати з розкрою. */
    public synchronized Skin add(BufferedImage img, String name, String source, Skin.Model model) throws IOException {
        BufferedImage tex = SkinRender.normalise(img);
        String id;
        // First 8 characters of a random UUID, drawn again until no existing skin has that id.
        do id = UUID.randomUUID().toString().substring(0, 8); while (find(id) != null);
        Path file = dir.resolve(id + ".png");
        Files.createDirectories(dir);
        if (!ImageIO.write(tex, "png", file.toFile())) throw new IOException(Lang.t("Не вдалося записати PNG"));
        // The model is guessed from the normalised texture, so a legacy skin is judged on its
        // 64×64 layout.
        Skin skin = new Skin(id, name, source, model == null ? SkinImport.guessModel(tex) : model, file);
        list.add(skin);
        // Caching the written texture saves image from reading the PNG back.
        images.put(id, tex);
        save();
        return skin;
    }

    /**
     * Поставити скін Microsoft-акаунту в службі Minecraft. Повертає нік з відповіді
     * (і записує його в акаунт) та позначає скін обраним.
     */
    public String upload(Account account, Skin skin) throws IOException {
        // A random boundary makes it very unlikely that the PNG bytes contain the delimiter.
        String boundary = "----renvotor" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Two form parts: the variant text ("slim" or "classic"), then the library PNG as the file
        // part.
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"variant\"\r\n\r\n"
                + skin.model.variant() + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"skin.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(Files.readAllBytes(skin.file()));
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        Json reply;
        try {
            reply = Json.parse(Http.post("https://api.minecraftservices.com/minecraft/profile/skins",
                    "multipart/form-data; boundary=" + boundary, body.toByteArray(),
                    "Authorization", "Bearer " + account.accessToken));
        } catch (Http.HttpError e) {
            // 401 means the access token was rejected; any other status reports the service's
            // errorMessage, or "HTTP " plus the status.
            if (e.status == 401) {
                throw new IOException(Lang.t("Сесія Microsoft скінчилась — продовжте її у вкладці «Акаунти»."));
            }
            throw new IOException(Lang.t("Служба Minecraft не прийняла скін: ")
                    + e.json().get("errorMessage").string("HTTP " + e.status));
        }
        String name = reply.get("name").string("");
        // The account's nick changes only when the reply has one; the returned name may still be
        // empty.
        if (!name.isBlank()) account.name = name;
        // Done only after a successful reply, so a failed upload leaves the choice unchanged.
        choose(account, skin);
        return name;
    }

    /** Скін ліцензійного гравця за ніком: нік → UUID у Mojang → профіль → текстура. */
    public static BufferedImage byNick(String nick) throws IOException {
        String reply;
        try {
            reply = Http.get("https://api.mojang.com/users/profiles/minecraft/"
                    + URLEncoder.encode(nick, StandardCharsets.UTF_8));
        } catch (Http.HttpError e) {
            // Only 404 means "no such player"; other HTTP errors propagate unchanged.
            if (e.status != 404) throw e;
            reply = "";
        }
        // An empty body and a reply without an id both end in the same "no such player" message.
        String id = reply.isBlank() ? "" : Json.parse(reply).get("id").string("");
        if (id.isBlank()) throw new IOException(Lang.t("Ліцензійного гравця з ніком ") + nick + Lang.t(" немає."));
        return byUuid(id);
    }

    /** Скін гравця за UUID з сервера сесій Mojang. */
    public static BufferedImage byUuid(String uuid) throws IOException {
        Json profile = Http.getJson("https://sessionserver.mojang.com/session/minecraft/profile/"
                + uuid.replace("-", ""));
        String url = "";
        // If several properties are named "textures", the URL from the last one wins.
        for (Json p : profile.get("properties")) {
            if (!"textures".equals(p.get("name").string(""))) continue;
            // The property value is Base64-encoded JSON whose textures.SKIN.url points at the PNG.
            Json textures = Json.parse(new String(Base64.getDecoder().decode(p.get("value").string("")),
                    StandardCharsets.UTF_8));
            url = textures.get("textures").get("SKIN").get("url").string("");
        }
        if (url.isBlank()) throw new IOException(Lang.t("У гравця немає власного скіна."));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(
                Http.bytesAs(url, "RenvoTor/1.2.4 (+https://launcher.example)")));
        if (img == null) throw new IOException(Lang.t("Mojang віддав не картинку."));
        // Returned as downloaded, not normalised; add normalises it when the skin is stored.
        return img;
    }
}
