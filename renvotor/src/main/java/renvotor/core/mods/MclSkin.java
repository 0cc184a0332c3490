package renvotor.core.mods;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import renvotor.core.loaders.LoaderKind;
import renvotor.util.Hash;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/** Мод MCL Skin: показывает в игре скин офлайн-ника из {@code mclskin/skins}. */
public final class MclSkin {

    /** Манифест сборок мода по загрузчикам: {"loaders":{"fabric":{"file","sha1"},…}}. */
    public static final String MANIFEST = "https://downloads.example/mods/mclskin/mclskin.json";

    private static final Pattern RELEASE = Pattern.compile("(\\d+)\\.(\\d+)(\\.\\d+)?");

    private MclSkin() {}

    /** Мод есть для релизов игры начиная с 1.14; снапшоты и пре-релизы — нет. */
    public static boolean supports(String gameVersion) {
        Matcher m = RELEASE.matcher(gameVersion == null ? "" : gameVersion.trim());
        if (!m.matches()) return false;
        int major = Integer.parseInt(m.group(1)), minor = Integer.parseInt(m.group(2));
        return major > 1 || minor >= 14;
    }

    /**
     * Кладёт в {@code mods/} сборку мода под загрузчик; совпадающую по SHA-1 не трогает,
     * другие {@code mclskin*.jar} убирает.
     */
    public static void install(Path gameDir, LoaderKind kind, String gameVersion, Consumer<String> log) throws IOException {
        if (kind == LoaderKind.VANILLA || kind.isCore() || !supports(gameVersion)) {
            throw new IOException(Lang.t("MCL Skin ставиться лише у збірки з Fabric, Quilt, Forge чи NeoForge на версії 1.14 або новішій."));
        }
        Json build = Http.getJson(MANIFEST).get("loaders").get(kind.name().toLowerCase(Locale.ROOT));
        String file = build.get("file").string("");
        String sha1 = build.get("sha1").string("");
        // Только голое имя вида mclskin*.jar: иначе файл лёг бы не туда или не узнавался бы как наш.
        if (!file.toLowerCase(Locale.ROOT).startsWith("mclskin") || !file.endsWith(".jar")
                || file.contains("/") || file.contains("\\") || sha1.isBlank()) {
            throw new IOException(Lang.t("Немає збірки MCL Skin для ") + kind.title + " " + gameVersion);
        }
        Path mods = gameDir.resolve("mods");
        Path target = mods.resolve(file);
        if (!Files.isRegularFile(target) || !sha1.equalsIgnoreCase(Hash.sha1(target))) {
            Files.createDirectories(mods);
            Http.download(URI.create(MANIFEST).resolve(file).toString(), target, sha1, null);
            if (log != null) log.accept(Lang.t("Мод MCL Skin встановлено: ") + file);
        }
        for (Path old : jars(mods)) {
            String n = old.getFileName().toString().toLowerCase(Locale.ROOT);
            if (n.startsWith("mclskin") && !old.equals(target)) Files.deleteIfExists(old);
        }
    }

    /** Стоит ли включённый CustomSkinLoader: тогда его конфиг правится перед запуском. */
    public static boolean customSkinLoader(Path gameDir) {
        try {
            for (Path jar : jars(gameDir.resolve("mods"))) {
                if (jar.getFileName().toString().toLowerCase(Locale.ROOT).contains("customskinloader")) return true;
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    private static List<Path> jars(Path mods) throws IOException {
        if (!Files.isDirectory(mods)) return List.of();
        try (Stream<Path> s = Files.list(mods)) {
            return s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")).toList();
        }
    }
}
