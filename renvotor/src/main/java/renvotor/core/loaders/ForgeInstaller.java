/*
 * Installs Forge or NeoForge by running the loader's own installer jar in a child process. The
 * vanilla game is prepared first, and the installer jar is fetched into the cache once and reused.
 * The installer's install_profile.json is read for the version id it will create. A
 * launcher_profiles.json is ensured before the run. Installer output is streamed to progress, and
 * the version json under the launcher root is checked afterwards.
 */
package renvotor.core.loaders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import renvotor.core.Dirs;
import renvotor.core.Installer;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Ставить Forge або NeoForge їхнім власним інсталятором: спершу сама версія гри (інсталятору
 * потрібен її jar), потім {@code java -jar <інсталятор> --installClient <тека лаунчера>}.
 */
public final class ForgeInstaller {

    private static final String FORGE = "https://maven.minecraftforge.net/net/minecraftforge/forge/";
    private static final String NEOFORGE = "https://maven.neoforged.net/releases/net/neoforged/neoforge/";
    /** Збірки NeoForge для 1.20.1 лежать під старим артефактом forge. */
    private static final String NEOFORGE_LEGACY = "https://maven.neoforged.net/releases/net/neoforged/forge/";

    private ForgeInstaller() {}

    /**
     * Expects the full Maven version from mavenVersion. NeoForge "20.4.80" gives a
     * neoforge-20.4.80-installer.jar URL, while "1.20.1-47.1.100" falls through to the legacy base
     * with a forge- file name.
     */
    public static String installerUrl(LoaderKind kind, String version) {
        if (kind == LoaderKind.NEOFORGE && !version.startsWith("1.20.1-"))
            return NEOFORGE + version + "/neoforge-" + version + "-installer.jar";
        String base = kind == LoaderKind.NEOFORGE ? NEOFORGE_LEGACY : FORGE;
        return base + version + "/forge-" + version + "-installer.jar";
    }

    /** Повна версія Maven: Forge "47.2.0" для 1.20.1 → "1.20.1-47.2.0"; NeoForge 1.20.1 так само. */
    static String mavenVersion(LoaderKind kind, String gameVersion, String loaderVersion) {
        // A version already prefixed with the game version, such as "1.20.1-47.2.0", is returned
        // unchanged so it is never prefixed twice.
        if (loaderVersion.startsWith(gameVersion + "-")) return loaderVersion;
        // Forge always takes the game prefix, so "47.2.0" for 1.20.1 becomes "1.20.1-47.2.0".
        // NeoForge takes it only on 1.20.1, which matches the "1.20.1-" test in installerUrl.
        if (kind == LoaderKind.FORGE || "1.20.1".equals(gameVersion)) return gameVersion + "-" + loaderVersion;
        // Later NeoForge versions such as "20.4.80" already carry their own numbering.
        return loaderVersion;
    }

    /** Повертає id встановленої версії (те, що записав інсталятор). */
    public static String install(LoaderKind kind, String gameVersion, String loaderVersion, VersionIndex index,
                                 Settings settings, Progress progress) throws IOException {
        String version = mavenVersion(kind, gameVersion, loaderVersion);
        // When the index does not know the game version, a "custom" entry is built from the bare
        // id, so prepare still runs and the installer finds the game jar.
        VersionEntry game = index.find(gameVersion);
        Installer.prepare(game != null ? game : new VersionEntry(gameVersion, "custom", null, null, "", true),
                index, settings, progress);

        progress.status(Lang.t("Завантажуємо інсталятор ") + kind.title + " " + version);
        // Cache name from the lower-cased kind and the version, for example
        // forge-1.20.1-47.2.0-installer.jar.
        Path jar = Dirs.cache().resolve("installers").resolve(kind.name().toLowerCase(java.util.Locale.ROOT) + "-" + version + "-installer.jar");
        // A jar already in the cache is reused without downloading again.
        if (!Files.isRegularFile(jar)) Http.download(installerUrl(kind, version), jar, null, null);
        progress.checkCancelled();

        String id;
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            var entry = zip.getEntry("install_profile.json");
            if (entry == null) throw new IOException(Lang.t("В інсталяторі немає install_profile.json"));
            // Opens the profile inside the jar so the id is known before the installer runs.
            Json profile = Json.parse(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            // Старі інсталятори (до 1.13) кладуть id у versionInfo.
            id = profile.get("version").string(profile.get("versionInfo").get("id").string(""));
        }
        // Without an id, the final check for the version json could not be made.
        if (id.isBlank()) throw new IOException(Lang.t("Інсталятор не назвав версію"));

        // Інсталятор ставить лише туди, де вже є профілі офіційного лаунчера.
        Path profiles = Dirs.root().resolve("launcher_profiles.json");
        // An existing profiles file is left as it is; only a missing one gets this minimal
        // content.
        if (!Files.isRegularFile(profiles)) Dirs.writeString(profiles, "{\"profiles\":{}}");

        progress.status(Lang.t("Ставимо ") + kind.title + " " + version + "…");
        // Runs the installer on the same Java runtime as the launcher.
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        // Merging stderr into stdout lets one reader drain all output, so the child cannot stall
        // on a full pipe.
        Process p = new ProcessBuilder(List.of(java.toString(), "-jar", jar.toString(), "--installClient", Dirs.root().toString()))
                .directory(Dirs.root().toFile()).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                progress.log(line);
                // After destroy the loop keeps reading until the stream closes. Then
                // checkCancelled below throws.
                if (progress.cancelled()) p.destroy();
            }
            int code = p.waitFor();
            progress.checkCancelled();
            // A non-zero exit code fails the install even when output looked normal.
            if (code != 0) throw new IOException(kind.title + Lang.t(": інсталятор завершився з кодом ") + code);
        } catch (InterruptedException e) {
            p.destroy();
            Thread.currentThread().interrupt();
            throw new Progress.Cancelled();
        }
        // The installer's exit code alone is not trusted; the version json it should have written
        // must exist.
        if (!Files.isRegularFile(Dirs.version(id).resolve(id + ".json")))
            throw new IOException(Lang.t("Інсталятор не створив версію ") + id);
        progress.log(Lang.t("Встановлено ") + id);
        return id;
    }
}
