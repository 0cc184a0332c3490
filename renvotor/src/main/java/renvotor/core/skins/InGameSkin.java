/*
 * Keeps a player's skin PNG in two game-dir folders, one for the mclskin mod and one for
 * CustomSkinLoader's LocalSkin, both named by the same sanitized player name. It also rewrites
 * CustomSkinLoader.json so LocalSkin is read first with capes and elytra off, and sets the server
 * address in mclskin's settings.json. Both JSON edits read the current file, fall back to an empty
 * object when it is missing or unparsable, and skip the write when nothing changed. configWarning
 * only reads the config and never edits it.
 */
package renvotor.core.skins;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Скін, який видно в самій грі: файли скіна для мода mclskin і
 * CustomSkinLoader та налаштування CustomSkinLoader.
 */
public final class InGameSkin {

    private InGameSkin() {}

    /**
     * The tail of this path matches the "LocalSkin/skins/{USERNAME}.png" pattern that localSource
     * writes into the config.
     */
    public static Path localDir(Path gameDir) {
        return gameDir.resolve("CustomSkinLoader").resolve("LocalSkin").resolve("skins");
    }

    /** Тека скінів мода mclskin. */
    public static Path modDir(Path gameDir) {
        return gameDir.resolve("mclskin").resolve("skins");
    }

    /** Файл скіна гравця в теці мода. */
    public static Path skinFile(Path gameDir, String playerName) {
        // The name goes through safe(), so " Steve! " is trimmed to "Steve!", loses the '!' and
        // becomes Steve.png.
        return modDir(gameDir).resolve(safe(playerName) + ".png");
    }

    /** Та сама назва — у теці LocalSkin CustomSkinLoader. */
    private static Path legacyFile(Path gameDir, String playerName) {
        return localDir(gameDir).resolve(safe(playerName) + ".png");
    }

    public static boolean hasSkin(Path gameDir, String playerName) {
        // Either copy is enough to count as having a skin.
        return Files.isRegularFile(skinFile(gameDir, playerName))
                || Files.isRegularFile(legacyFile(gameDir, playerName));
    }

    /** Кладе скін в обидві теки. */
    public static Path put(Path gameDir, String playerName, Path skinPng,
                           Consumer<String> log) throws IOException {
        // The copy is skipped only when both targets already match the source byte for byte. If
        // just one differs, both are rewritten.
        Path target = skinFile(gameDir, playerName);
        // обидва файли вже з тим самим вмістом — не переписуємо
        if (same(skinPng, target)
                && same(skinPng, legacyFile(gameDir, playerName))) return target;
        for (Path dstFile : new Path[] { target, legacyFile(gameDir, playerName) }) {
            // Creating the folders first lets the first copy into a fresh game dir succeed.
            Files.createDirectories(dstFile.getParent());
            Files.copy(skinPng, dstFile, StandardCopyOption.REPLACE_EXISTING);
        }
        if (log != null) log.accept(Lang.t("Скін для гри записано: ") + target);
        return target;
    }

    private static boolean same(Path a, Path b) {
        try {
            // Checking the file first means a missing target reads as different instead of
            // throwing. A mismatch result of -1 means the files are identical.
            return Files.isRegularFile(b) && Files.mismatch(a, b) == -1L;
        } catch (IOException e) { return false; }
    }

    private static Path configFile(Path gameDir) {
        return gameDir.resolve("CustomSkinLoader").resolve("CustomSkinLoader.json");
    }

    /**
     * Правимо CustomSkinLoader.json на місці: LocalSkin ставимо першим,
     * решту джерел лишаємо, косметику вимикаємо. Файл пишемо лише тоді,
     * коли щось змінилось або його ще немає.
     */
    public static void configure(Path gameDir, Consumer<String> log) throws IOException {
        Path configFile = configFile(gameDir);
        // Any RuntimeException from parsing drops the whole existing config and starts from an
        // empty object.
        Json cfg = Json.object();
        if (Files.isRegularFile(configFile)) {
            try { cfg = Json.parse(Files.readString(configFile, StandardCharsets.UTF_8)); }
            catch (RuntimeException badConfigFile) {
                // зіпсований конфіг — починаємо з порожнього
                cfg = Json.object();
            }
        }

        // Comparing the pretty-printed text before and after the edits detects whether anything
        // changed. A config that already lists LocalSkin first with no capes is left on disk
        // untouched.
        String before = cfg.pretty();
        preferLocal(cfg);
        dropCosmetics(cfg);
        String after = cfg.pretty();
        if (after.equals(before) && Files.isRegularFile(configFile)) return;

        Files.createDirectories(configFile.getParent());
        Files.writeString(configFile, after, StandardCharsets.UTF_8);
        if (log != null) log.accept(Lang.t(
                "Налаштування мода скінів: локальний скін першим, косметику вимкнено"));
    }

    /** LocalSkin — перший; усе інше лишається як fallback. */
    private static void preferLocal(Json cfg) {
        Json local = null;
        List<Json> rest = new ArrayList<>();
        // If several entries are named LocalSkin, only the last one is kept and the earlier ones
        // are dropped. The other entries keep their original order.
        for (Json entry : cfg.get("loadlist")) {
            if ("LocalSkin".equals(entry.get("name").string(""))) local = entry;
            else rest.add(entry);
        }
        if (local == null) local = localSource();
        // Without this, a config holding only LocalSkin would have no other source to fall back
        // to.
        if (rest.isEmpty()) {
            // fallback-джерел не було — додаємо профіль гри й Mojang
            rest.add(Json.object().put("name", "GameProfile").put("type", "GameProfile"));
            rest.add(Json.object().put("name", "Mojang").put("type", "MojangAPI")
                    .put("apiRoot", "https://api.mojang.com/")
                    .put("sessionRoot", "https://sessionserver.mojang.com/"));
        }
        // The list is rebuilt from scratch so LocalSkin always ends up at index 0.
        Json loadList = Json.array().add(local);
        for (Json rule : rest) loadList.add(rule);
        cfg.put("loadlist", loadList);
    }

    /** Вимикає плащі й елітри в усіх джерелах. */
    private static void dropCosmetics(Json cfg) {
        // This runs after preferLocal, so the cape and elytra keys are also stripped from any
        // entries that were just added.
        cfg.put("enableCape", false);
        cfg.put("forceLoadAllTextures", false);
        for (Json rule : cfg.get("loadlist")) {
            rule.remove("cape"); rule.remove("elytra");
        }
    }

    private static Json localSource() {
        return Json.object().put("name", "LocalSkin").put("type", "Legacy")
                .put("checkPNG", false)           // PNG беремо як є, без перевірки
                .put("skin", "LocalSkin/skins/{USERNAME}.png")
                .put("model", "auto");
    }

    /** Записує адресу сервера в settings.json мода; порожня адреса прибирає її. */
    public static void setServer(Path gameDir, String serverAddress) throws IOException {
        Path settings = gameDir.resolve("mclskin").resolve("settings.json");
        Json cfg = Json.object();
        if (Files.isRegularFile(settings)) {
            try { cfg = Json.parse(Files.readString(settings, StandardCharsets.UTF_8)); }
            catch (RuntimeException e) { cfg = Json.object(); }
        }
        // A null address is treated as empty. When it equals the stored "server" value, or both
        // are absent, the file is not written.
        String want = serverAddress == null ? "" : serverAddress.trim();
        if (want.equals(cfg.get("server").string(""))) return;
        if (want.isEmpty()) cfg.remove("server"); else cfg.put("server", want);
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, cfg.pretty(), StandardCharsets.UTF_8);
    }

    /** Видаляє скін з обох тек. */
    public static boolean clear(Path gameDir, String playerName) {
        try {
            // Storing the first result before the second delete keeps `||` from short-circuiting,
            // so both files are always deleted.
            boolean removed = Files.deleteIfExists(skinFile(gameDir, playerName));
            return Files.deleteIfExists(legacyFile(gameDir, playerName)) || removed;
        } catch (java.io.IOException e) { return false; }
    }

    /**
     * Попередження, якщо в наявному CustomSkinLoader.json немає LocalSkin;
     * інакше порожній рядок.
     */
    public static String configWarning(Path gameDir) {
        Path configFile = configFile(gameDir);
        // A missing config gives no warning. The check is a plain substring search, so "LocalSkin"
        // anywhere in the raw text counts as present.
        if (!Files.isRegularFile(configFile)) return "";
        try {
            String raw = Files.readString(configFile, StandardCharsets.UTF_8);
            if (raw.contains("LocalSkin")) return "";
            return Lang.t("У налаштуваннях мода (CustomSkinLoader.json) немає LocalSkin — ")
                    + Lang.t("поверніть його в loadlist, інакше локальний скін не читається.");
        } catch (IOException e) { return ""; }
    }

    /** Лишає в імені лише літери, цифри, '_' і '-'. */
    private static String safe(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : (s == null ? "" : s.trim()).toCharArray())
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-') b.append(c);
        // A name with no allowed characters, such as "!!!", becomes "player". Names that differ
        // only in dropped characters share one file.
        return b.length() == 0 ? "player" : b.toString();
    }
}
