/*
 * Parses a Modrinth pack archive into the values a later install needs: the game version, one
 * loader kind with its version, and the list of files to download. read opens the archive, rejects
 * packs for another game and hands the parsed index to the private constructor. looksLikePack is a
 * cheaper test by file name and zip contents. name and summary stay public and mutable, while the
 * other fields are package-private and read by ModpackInstall.
 */
package renvotor.core.mods;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import renvotor.core.loaders.LoaderKind;
import renvotor.util.Json;
import renvotor.util.Lang;

/** Модпак Modrinth ({@code .mrpack}): zip з {@code modrinth.index.json} і теками overrides. */
public final class Modpack {

    /**
     * Entry name at the archive root; a nested copy is not found.
     */
    static final String INDEX = "modrinth.index.json";

    /** Один файл паку: куди лягає, звідки качати, хеш і розмір. */
    record File(String path, List<String> downloads, String sha1, long size) {}

    /**
     * Taken from the index and trimmed, so an all-space name becomes empty and suggestedName falls
     * back to the file name.
     */
    public String name;
    public String summary;
    final Path source;
    final String packVersion;
    final String mc;
    final LoaderKind kind;
    final String loaderVersion;
    /** Файли для гри (серверні — {@code env.client: unsupported} — відкинуті). */
    final List<File> files = new ArrayList<>();

    /**
     * The pack file path is kept so overrides can be extracted from the same archive later.
     */
    private Modpack(Path source, Json index) throws IOException {
        this.source = source;
        name = index.get("name").string("").trim();
        summary = index.get("summary").string("");
        packVersion = index.get("versionId").string("");
        Json deps = index.get("dependencies");
        mc = deps.get("minecraft").string("");
        // The game version is the only required dependency; without it the constructor throws.
        if (mc.isBlank()) throw new IOException(Lang.t("Модпак не вказує версію Minecraft"));
        LoaderKind k = LoaderKind.VANILLA;
        String lv = "";
        // Unknown keys are ignored. If several loader keys appear, the one iterated last wins.
        // With none, the pack is VANILLA with an empty loader version.
        for (String key : deps.keys()) {
            LoaderKind found = switch (key) {
                case "fabric-loader" -> LoaderKind.FABRIC;
                case "quilt-loader" -> LoaderKind.QUILT;
                case "forge" -> LoaderKind.FORGE;
                case "neoforge" -> LoaderKind.NEOFORGE;
                default -> null;
            };
            if (found != null) {
                k = found;
                lv = deps.get(key).string("");
            }
        }
        kind = k;
        loaderVersion = lv;
        for (Json f : index.get("files")) {
            // Only an explicit client "unsupported" drops a file; a missing env reads as "" and
            // the file is kept.
            if ("unsupported".equals(f.get("env").get("client").string(""))) continue;
            // Missing fields become "" or size 0; a blank path or empty download list is rejected
            // at install time.
            files.add(new File(f.get("path").string(""), f.get("downloads").strings(),
                    f.get("hashes").get("sha1").string(""), f.get("fileSize").asLong(0)));
        }
    }

    /** {@code .mrpack} або zip, у якому лежить {@code modrinth.index.json}. */
    public static boolean looksLikePack(Path file) {
        String n = file.getFileName().toString().toLowerCase(Locale.ROOT);
        // A .mrpack name is accepted without opening the file.
        if (n.endsWith(".mrpack")) return true;
        // A .zip counts only if it opens and has the index; an unreadable zip gives false instead
        // of an exception.
        if (!n.endsWith(".zip") || !Files.isRegularFile(file)) return false;
        try (ZipFile zip = new ZipFile(file.toFile())) {
            return zip.getEntry(INDEX) != null;
        } catch (IOException e) {
            return false;
        }
    }

    public static Modpack read(Path file) throws IOException {
        try (ZipFile zip = new ZipFile(file.toFile())) {
            ZipEntry e = zip.getEntry(INDEX);
            if (e == null) throw new IOException(Lang.t("У файлі немає ") + INDEX);
            try (InputStream in = zip.getInputStream(e)) {
                Json index = Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // A missing "game" defaults to "minecraft", so only an explicit other value is
                // rejected.
                if (!"minecraft".equals(index.get("game").string("minecraft")))
                    throw new IOException(Lang.t("Це модпак не для Minecraft"));
                return new Modpack(file, index);
            }
        }
    }

    /** Один рядок: версія гри, завантажувач, скільки файлів. */
    public String about() {
        // Example: "Minecraft 1.20.1 · Fabric 0.15.0 · 42" plus the translated word for files; the
        // loader version is omitted when blank.
        return "Minecraft " + mc + " · " + kind.title + (loaderVersion.isBlank() ? "" : " " + loaderVersion)
                + " · " + files.size() + Lang.t(" файлів");
    }

    /** Назва паку з його версією, або ім'я файлу. */
    public String suggestedName() {
        // Strips one trailing extension from the file name, so "Pack.mrpack" becomes "Pack".
        String base = name.isBlank() ? source.getFileName().toString().replaceFirst("\\.(mrpack|zip)$", "") : name;
        // Name "Foo" with version "1.2" gives "Foo 1.2", while "Foo 1.2" stays as it is, so the
        // version is never doubled.
        return packVersion.isBlank() || base.contains(packVersion) ? base : base + " " + packVersion;
    }
}
