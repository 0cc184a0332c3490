/*
 * Builds a new Profile for a parsed Modpack and fills its own folder. It first installs the loader
 * through Loaders.install and stores the returned version id. It then downloads each pack file
 * with byte progress, and finally copies the archive's overrides over the result. On any failure,
 * a folder this call created is removed and the error is rethrown. The profile is returned without
 * being added to profiles.
 */
package renvotor.core.mods;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.Loaders;
import renvotor.util.Http;
import renvotor.util.Lang;

/** Ставить модпак у власну теку нової збірки. Збірку повертає, але не додає — це робить діалог. */
public final class ModpackInstall {

    private ModpackInstall() {}

    public static Profile install(Modpack pack, String name, Profiles profiles, Settings settings,
                                  VersionIndex index, Progress progress) throws IOException {
        Profile p = new Profile();
        // A null or blank name falls back to the pack's suggested name; otherwise the name is
        // trimmed.
        p.name = name == null || name.isBlank() ? pack.suggestedName() : name.trim();
        p.loader = pack.kind.name();
        p.loaderVersion = pack.loaderVersion;
        // The hue is derived from the name, so the same name always gives the same colour.
        p.hue = Math.abs(p.name.hashCode()) % 360;
        // The folder comes from the profile, so the name must be set before this call.
        Path dir = profiles.isolatedDirFor(p);
        p.gameDir = dir.toString();
        // Recorded before anything is written, so cleanup never deletes a folder that already
        // existed.
        boolean existed = Files.exists(dir);
        try {
            progress.status(Lang.t("Ставимо ") + pack.kind.title + "…");
            // The loader goes in first; a failure here leaves no pack files behind.
            p.versionId = Loaders.install(pack.kind, pack.mc, pack.loaderVersion, index, settings, progress);
            Files.createDirectories(dir);
            long total = 0;
            // Sums the declared sizes to use as the progress total; files without a size add 0.
            for (Modpack.File f : pack.files) total += f.size();
            // A one-element array, because the download callback lambda cannot change a local
            // long.
            long[] done = {0};
            int n = 0;
            for (Modpack.File f : pack.files) {
                progress.checkCancelled();
                Path to = dir.resolve(f.path()).normalize();
                // Rejects paths that leave the folder after normalising, such as "../x", and blank
                // paths that would resolve to the folder itself.
                if (!to.startsWith(dir) || f.path().isBlank())
                    throw new IOException(Lang.t("Файл паку веде за межі теки: ") + f.path());
                if (f.downloads().isEmpty()) throw new IOException(Lang.t("Для файлу немає адреси: ") + f.path());
                progress.status(Lang.t("Файли паку: ") + (++n) + " / " + pack.files.size());
                // An effectively final copy of the total, so the lambda can capture it.
                long all = total;
                // Only the first listed address is used. The declared SHA-1 is passed along with
                // the download.
                Http.download(f.downloads().get(0), to, f.sha1(), got -> progress.bytes(done[0] += got, all));
            }
            // Спільні overrides, потім клієнтські поверх них.
            try (ZipFile zip = new ZipFile(pack.source.toFile())) {
                // The two passes run in this order, and REPLACE_EXISTING lets client-overrides win
                // over a shared file with the same path.
                for (String folder : new String[]{"overrides/", "client-overrides/"}) {
                    for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                        if (e.isDirectory() || !e.getName().startsWith(folder)) continue;
                        Path to = dir.resolve(e.getName().substring(folder.length())).normalize();
                        // An override that would land outside the folder is skipped silently,
                        // whereas a bad pack file above aborts the install.
                        if (!to.startsWith(dir)) continue;
                        Files.createDirectories(to.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            progress.log(Lang.t("Пак розкладено в ") + dir);
            return p;
        } catch (IOException | RuntimeException e) {
            // Cleans up only the folder; the loader version installed earlier stays.
            if (!existed) delete(dir);
            throw e;
        }
    }

    private static void delete(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order deletes children before their parent directories, so each
            // directory is empty when it is removed.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(f);
        } catch (IOException ignored) {
            // що лишилося — приберуть руками
        }
    }
}
