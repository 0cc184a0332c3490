package renvotor.core.mods;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import renvotor.core.ai.JarMeta;
import renvotor.util.Http;
import renvotor.util.Lang;

/** Установка скачанного мода в каталог игры плюс подтягивание обязательных
 *  зависимостей и обновление уже стоящих модов. */
public final class ModInstall {

    /** Защита от лавины зависимостей (битый граф мог бы тянуть без конца). */
    private static final int MAX_DEPTH = 4;
    /** Подкаталог под копии заменённых модов — за пределами {@code mods/},
     *  чтобы загрузчик их не подхватил. */
    public static final String BACKUP_DIR = ".mod-backup";

    private ModInstall() {}

    public record Result(List<String> added, List<String> missed) {}

    /** Качает файл версии в каталог игры, возвращает путь к локально лежащему файлу. */
    public static Path install(Path game, String kind, Modrinth.Version version) throws IOException {
        Path dir = game.resolve(InstalledMods.folderFor(kind));
        Files.createDirectories(dir);
        // Only the bare file name from the catalog is used, so the download cannot land outside
        // dir.
        Path target = dir.resolve(safeName(version.file().name()));
        Http.download(version.file().url(), target, version.file().sha1(), null);
        return target;
    }

    /** Ставит мод и подтягивает обязательные зависимости рекурсивно.
     *  {@code alreadyInstalled} — project_id модов, которые уже стоят;
     *  их повторно не качаем.
     *  {@code progress} (может быть null) ловит шаги для статуса. */
    public static Result installAll(Path game, Modrinth.Version direct, String kind,
                                    String gameVersion, List<String> loaders,
                                    Set<String> alreadyInstalled,
                                    Consumer<String> progress) throws IOException {
        List<String> added = new ArrayList<>();
        List<String> missed = new ArrayList<>();
        // A copy, so the caller's set is never modified.
        Set<String> installed = new LinkedHashSet<>(alreadyInstalled);

        Path top = install(game, kind, direct);
        added.add(top.getFileName().toString());
        // Marking the direct project lets a dependency cycle back to it stop here.
        installed.add(direct.projectId());

        // Зависимости подтягиваем только для самих модов.
        if (!"mod".equals(kind)) return new Result(added, missed);

        Deque<Step> queue = new ArrayDeque<>();
        // Items are polled from the head and added at the tail, so dependencies are resolved
        // breadth-first.
        for (Modrinth.Dependency d : direct.dependencies()) queue.add(new Step(d, 1));

        while (!queue.isEmpty()) {
            Step step = queue.poll();
            Modrinth.Dependency dep = step.dep();
            if (!dep.required() || step.depth() > MAX_DEPTH) continue;
            // уже стоящий проект повторно не ставим
            if (!dep.projectId().isBlank() && installed.contains(dep.projectId())) continue;

            Modrinth.Version depVer = null;
            try {
                // A pinned version wins over picking the best version for the game and loaders.
                if (!dep.versionId().isBlank()) depVer = Modrinth.byId(dep.versionId());
                else                             depVer = Modrinth.best(dep.projectId(), gameVersion, loaders);
            } catch (IOException ignore) { /* не нашли — добавим в missed */ }

            if (depVer == null) {
                missed.add(dep.projectId().isBlank() ? dep.versionId() : Modrinth.projectTitle(dep.projectId()));
                continue;
            }
            if (installed.contains(depVer.projectId())) continue;
            // Marked before downloading, so a failed download is not retried when another mod
            // requires the same project.
            installed.add(depVer.projectId());

            try {
                Path depPath = install(game, "mod", depVer);
                added.add(depPath.getFileName().toString());
                if (progress != null)
                    progress.accept(Lang.t("Довантажено залежність: ") + depPath.getFileName());
            } catch (IOException e) {
                missed.add(depVer.file().name());
                // After a failed download its own dependencies are not queued.
                continue;
            }
            for (Modrinth.Dependency sub : depVer.dependencies()) queue.add(new Step(sub, step.depth() + 1));
        }
        return new Result(added, missed);
    }

    /** Заменяет мод версией {@code target}: ставит новый файл (выключенным,
     *  если старый был выключен), а старый jar переносит в {@link #BACKUP_DIR}
     *  (или удаляет, если перенести не вышло). */
    public static Path update(Path game, ModFile current, Modrinth.Version target) throws IOException {
        // The new file keeps the old name of an enabled mod: the download overwrites it in place,
        // so a copy goes to the backup first, for updateAligned to roll back to.
        if (current.file.getFileName().toString().equals(safeName(target.file().name()))) {
            Files.createDirectories(game.resolve(BACKUP_DIR));
            Files.copy(current.file, game.resolve(BACKUP_DIR).resolve(current.file.getFileName().toString()),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        Path fresh = install(game, "mod", target);
        if (!fresh.equals(current.file)) {
            // The old file leaves first, so a disabled old jar and the new one never both sit
            // under similar names.
            keep(game, current.file);
            // Был выключен — и новая версия не должна включиться сама собой,
            // прячем её под тем же .disabled.
            if (!current.enabled) {
                // Example: "x.jar" becomes "x.jar.disabled".
                Path off = fresh.resolveSibling(fresh.getFileName() + ModFile.OFF);
                java.nio.file.Files.move(fresh, off, StandardCopyOption.REPLACE_EXISTING);
                return off;
            }
        }
        return fresh;
    }

    /** {@link #update} с проверкой зависимостей: если только что поставленный
     *  jar требует другой версии уже установленного включённого мода, этот мод
     *  обновляется до версии из каталога, которая требованию удовлетворяет.
     *  Если такой версии нет — новый jar удаляется, старый возвращается из
     *  {@link #BACKUP_DIR}, и бросается {@link IOException} с объяснением.
     *
     *  @return пометки вида «X → версия» о попутно обновлённых модах;
     *          пустой список, если ничего не понадобилось */
    public static List<String> updateAligned(Path game, ModFile current,
            Modrinth.Version target, ModScan scan, String gameVersion,
            List<String> loaders) throws IOException {
        Path fresh = update(game, current, target);
        JarMeta freshMeta;
        try { freshMeta = JarMeta.read(fresh); }
        catch (IOException | RuntimeException e) { return new ArrayList<>(); }
        // сверяем требования свежего jar'а с версиями установленных модов
        List<String> out = new ArrayList<>();
        // Files put in place by updates made in this call, paired with the files they replaced.
        List<Path[]> aligned = new ArrayList<>();
        for (List<JarMeta.Dep> deps : freshMeta.requires.values()) {
            for (JarMeta.Dep dep : deps) {
                // Re-listed on every requirement, so files replaced by earlier update calls in
                // this loop are seen.
                for (ModFile other : InstalledMods.list(game)) {
                    if (!other.enabled || !dep.id().equals(other.modId)) continue;
                    if (JarMeta.satisfies(dep, other.version)) continue;
                    Modrinth.Version alt = null;
                    Modrinth.Version knownAlt = scan.knownFor(other);
                    if (knownAlt != null) {
                        for (Modrinth.Version v : Modrinth.versions(knownAlt.projectId(), gameVersion, loaders)) {
                            // Catalog numbers are stripped to their core version first. The first
                            // satisfying version in list order is taken.
                            if (JarMeta.satisfies(dep, ModScan.versionCore(v.number()))) { alt = v; break; }
                        }
                    }
                    if (alt == null) {
                        // Жёсткий блок: вытаскиваем новый jar и возвращаем
                        // старый из бэкапа на место — игрок остаётся с
                        // работающим состоянием, как до нажатия «Обновить».
                        Files.deleteIfExists(fresh);
                        // Same location keep() uses: BACKUP_DIR plus the old file name.
                        Path backup = game.resolve(BACKUP_DIR).resolve(current.file.getFileName().toString());
                        if (Files.exists(backup))
                            Files.move(backup, current.file, StandardCopyOption.REPLACE_EXISTING);
                        // Mods already updated in this call are returned to their old files too.
                        for (int i = aligned.size() - 1; i >= 0; i--) {
                            Files.deleteIfExists(aligned.get(i)[0]);
                            Path prev = game.resolve(BACKUP_DIR).resolve(aligned.get(i)[1].getFileName().toString());
                            if (Files.exists(prev))
                                Files.move(prev, aligned.get(i)[1], StandardCopyOption.REPLACE_EXISTING);
                        }
                        throw new IOException(current.title + Lang.t(" потребує іншої версії «")
                                + other.title + Lang.t("», а підходящої в каталозі немає — оновлення скасовано."));
                    }
                    // подходящая версия нашлась — обновляем и этот мод
                    Path altFresh = update(game, other, alt);
                    aligned.add(new Path[] { altFresh, other.file });
                    out.add(other.title + " → " + alt.number());
                }
            }
        }
        return out;
    }

    /** Переносит заменяемый файл в {@link #BACKUP_DIR}; если перенести
     *  не удалось — просто удаляет его. */
    static void keep(Path game, Path oldFile) throws IOException {
        try {
            Path dir = game.resolve(BACKUP_DIR);
            java.nio.file.Files.createDirectories(dir);
            // REPLACE_EXISTING keeps only the latest replaced copy for each file name.
            java.nio.file.Files.move(oldFile, dir.resolve(oldFile.getFileName().toString()),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // перенести не вышло — удаляем старый jar напрямую
            java.nio.file.Files.deleteIfExists(oldFile);
        }
    }

    private record Step(Modrinth.Dependency dep, int depth) { }

    /** Имя из Modrinth может содержать путь (например,
     *  «../» или «\») — отсекаем его, остаётся чистое имя файла. */
    private static String safeName(String name) {
        String n = name.replace('\\', '/');
        int slash = n.lastIndexOf('/');
        String base = slash < 0 ? n : n.substring(slash + 1);
        // Example: "../mods/x.jar" becomes "x.jar", and "dir/" becomes "mod.jar".
        return base.isBlank() ? "mod.jar" : base;
    }
}
