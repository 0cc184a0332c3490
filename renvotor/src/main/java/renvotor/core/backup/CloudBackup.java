/*
 * Backs up every game world, and optionally every server world, into a chosen local or network
 * folder or into a Google Drive folder tree, keeping a set number of archives per world. run
 * validates the settings, picks a Target, then for each world asks the target whether any file is
 * newer than its newest stored archive. Only then does it build a local ZIP, copy or upload it,
 * prune local and target copies, and count the outcome. Per-world failures become messages in the
 * Result rather than exceptions, and the finish time is written to Settings and saved after every
 * full pass.
 */
package renvotor.core.backup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.drive.Drive;
import renvotor.core.server.Backups;
import renvotor.core.server.PlayerData;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.Servers;
import renvotor.core.worlds.PlayerStats;
import renvotor.core.worlds.World;
import renvotor.core.worlds.WorldBackups;
import renvotor.core.worlds.Worlds;
import renvotor.util.Lang;

/**
 * Хмарний бекап світів і серверів. Пакує кожен світ (Worlds.list) і кожен сервер
 * (PlayerData.worldDir) у ZIP через WorldBackups/Backups і кладе в обране сховище —
 * обрану папку або Google Диск — зберігаючи «N останніх».
 */
public final class CloudBackup {

    /** Коренева папка бекапів світів на Google Диску. */
    public static final String DRIVE_FOLDER = "Бекапи світів";

    /**
     * copied counts archives placed in the target and unchanged counts sources skipped because
     * nothing was newer; errors holds one readable message per failed world or server, or a single
     * message when the run stops before starting.
     */
    public record Result(int copied, int unchanged, List<String> errors) {}

    private CloudBackup() {
    }

    /** Корінь бекапів на диску: <cloudDir>/RenvoTor/. */
    public static Path root(Settings s) {
        // For example a cloudDir of D:/Cloud yields D:/Cloud/RenvoTor, under which the worlds and
        // servers subfolders are created.
        return Path.of(s.cloudDir).resolve("RenvoTor");
    }

    /** Обрано Google Диск замість папки. */
    public static boolean toDrive(Settings s) {
        // Calling equals on the literal means a null cloudTarget simply selects folder mode.
        return "drive".equals(s.cloudTarget);
    }

    /** Є куди писати: для Диска — прапорець, для папки — каталог, що існує. */
    public static boolean configured(Settings s) {
        // Drive mode counts as configured without checking the connection; run checks that
        // separately before writing anything.
        if (toDrive(s)) return true;
        return s.cloudDir != null && !s.cloudDir.isBlank() && Files.isDirectory(Path.of(s.cloudDir));
    }

    /** Час фонового запуску: бекап увімкнено, інтервал задано і настав. */
    public static boolean due(Settings s, long now) {
        // With cloudEveryHours = 6 the interval is 21,600,000 ms, so a run is due once that much
        // has passed since cloudLast; zero or negative hours disables background runs.
        return configured(s) && s.cloudEveryHours > 0
                && now - s.cloudLast >= s.cloudEveryHours * 3_600_000L;
    }

    public static Result run(Settings s, Profiles profiles, Servers servers, Consumer<String> log) {
        // With no Drive passed, a run in drive mode stops with the not-connected error.
        return run(s, profiles, servers, null, log);
    }

    /** {@code drive} потрібен, коли s.cloudTarget == "drive". */
    public static synchronized Result run(Settings s, Profiles profiles, Servers servers,
                                          Drive drive, Consumer<String> log) {
        // The early returns below leave cloudLast untouched, so due() keeps reporting the backup
        // as pending until a pass actually runs.
        List<String> errors = new ArrayList<>();
        int copied = 0, unchanged = 0;
        if (!configured(s)) {
            errors.add(Lang.t("Хмарну теку не вказано або її немає."));
            return new Result(0, 0, errors);
        }
        Target target;
        if (toDrive(s)) {
            if (drive == null) {
                errors.add(Lang.t("Google Диск не підключено — підключіть його у вкладці «Google Диск»."));
                return new Result(0, 0, errors);
            }
            try {
                // state() may throw, and any such failure ends the run with one error before any
                // archive is built.
                if (!drive.state().connected()) {
                    errors.add(Lang.t("Google Диск не підключено — підключіть його у вкладці «Google Диск»."));
                    return new Result(0, 0, errors);
                }
            } catch (IOException | RuntimeException e) {
                errors.add(Lang.t("Google Диск недоступний: ") + (e.getMessage() == null ? e.toString() : e.getMessage()));
                return new Result(0, 0, errors);
            }
            target = new DriveTarget(drive, log);
        } else {
            target = new FolderTarget(root(s));
        }

        // світи кожного ігрового каталогу
        for (Path dir : PlayerStats.gameDirs(s, profiles == null ? List.of() : profiles.all())) {
            String profile = labelOf(dir, s, profiles);
            for (World w : Worlds.list(dir)) {
                // These parts form the target subpath worlds/profile/world-folder; safe() turns
                // characters not allowed in Windows file names into underscores, so a:b becomes
                // a_b.
                String[] parts = {"worlds", safe(profile), safe(w.dir().getFileName().toString())};
                try {
                    // The check runs before the ZIP is built, so unchanged worlds cost only a
                    // file-time scan and no archive.
                    if (!target.changed(w.dir(), parts)) {
                        unchanged++;
                        continue;
                    }
                    // The local archive is built first and its file handed to the target, so the
                    // target only ever copies or uploads a finished ZIP.
                    target.put(WorldBackups.create(dir, w.dir(), log).file(), parts, w.title());
                    // обрізаємо локальні бекапи світу до «N останніх»
                    WorldBackups.prune(dir, w.dir().getFileName().toString(), Math.max(1, s.worldBackupKeep));
                    // A cloudKeep of zero or less keeps every archive in the target, since both
                    // prune implementations return at once.
                    target.prune(parts, s.cloudKeep);
                    copied++;
                } catch (IOException | RuntimeException e) {
                    // When the exception has no message its toString is used, so the exception
                    // type still appears.
                    errors.add(w.title() + ": " + (e.getMessage() == null ? e.toString() : e.getMessage()));
                }
            }
        }

        // сервери
        if (s.cloudServers && servers != null) {
            for (ServerInstance srv : servers.all()) {
                Path world = PlayerData.worldDir(srv);
                // Servers whose world folder does not exist are skipped silently and counted
                // neither as unchanged nor as errors.
                if (!Files.isDirectory(world)) continue;
                String[] parts = {"servers", safe(srv.name)};
                try {
                    // A running server is reported as an error on each pass until it stops, and is
                    // then backed up on the next one.
                    if (servers.isRunning(srv.id)) {
                        errors.add(srv.name + ": " + Lang.t("сервер працює — його світ збережемо, коли зупиниться"));
                        continue;
                    }
                    if (!target.changed(world, parts)) {
                        unchanged++;
                        continue;
                    }
                    target.put(Backups.create(srv, log).file(), parts, srv.name);
                    Backups.prune(srv, Math.max(1, srv.backupKeep));
                    target.prune(parts, s.cloudKeep);
                    copied++;
                } catch (IOException | RuntimeException e) {
                    errors.add(srv.name + ": " + (e.getMessage() == null ? e.toString() : e.getMessage()));
                }
            }
        }

        // Set even when some items failed, so due() waits a full interval before retrying them.
        s.cloudLast = System.currentTimeMillis();
        s.save();
        if (log != null) {
            // The summary names the target kind and appends the error count only when there were
            // errors.
            log.accept((toDrive(s) ? Lang.t("Бекап на Google Диск: покладено архівів ") : Lang.t("Хмарний бекап: покладено архівів ")) + copied
                    + Lang.t(", без змін ") + unchanged
                    + (errors.isEmpty() ? "" : Lang.t(", помилок ") + errors.size()));
        }
        return new Result(copied, unchanged, errors);
    }

    // ─── куди писати архіви ───

    private interface Target {
        /**
         * Returns true when the source holds a regular file modified after the newest archive
         * already stored in that subfolder.
         */
        boolean changed(Path source, String[] folder) throws IOException;

        /** Кладе зібраний ZIP (source) у вказану підпапку сховища. */
        void put(Path source, String[] folder, String label) throws IOException;

        /**
         * Keeps the keep newest archives in the subfolder and deletes the rest; keep of zero or
         * less deletes nothing.
         */
        void prune(String[] folder, int keep) throws IOException;
    }

    /** Локальна/мережева папка: RenvoTor/{worlds|servers}/...  */
    private record FolderTarget(Path root) implements Target {
        /**
         * Each part becomes one nested folder, so {"servers","Main"} resolves to
         * root/servers/Main.
         */
        private Path dir(String[] folder) {
            Path d = root;
            for (String part : folder) d = d.resolve(part);
            return d;
        }

        @Override
        public boolean changed(Path source, String[] folder) throws IOException {
            return changedSince(source, newestZip(dir(folder)));
        }

        @Override
        public void put(Path source, String[] folder, String label) throws IOException {
            // The local ZIP's file name is kept, so an archive with the same name in the target is
            // replaced.
            copy(source, dir(folder));
        }

        @Override
        public void prune(String[] folder, int keep) throws IOException {
            CloudBackup.prune(dir(folder), keep);
        }
    }

    /**
     * Google Диск: {@link #DRIVE_FOLDER}/{worlds|servers}/...; великі архіви
     * вивантажуються з прогресом у лозі.
     */
    private static final class DriveTarget implements Target {
        private final Drive drive;
        private final Consumer<String> log;
        /** Кеш folder-id за шляхом підпапки в межах одного запуску. */
        private final Map<String, String> folders = new HashMap<>();

        /**
         * A DriveTarget is made once per run, so its folder-id cache lives only for that run.
         */
        DriveTarget(Drive drive, Consumer<String> log) { this.drive = drive; this.log = log; }

        /** Шлях під {@link #DRIVE_FOLDER} → folder-id підпапки. */
        private String folder(String[] parts) throws IOException {
            // changed, put and prune each look up the same subfolder, so the cache turns three
            // drive.path calls per world into one.
            String key = String.join("/", parts);
            String id = folders.get(key);
            if (id == null) {
                String[] full = new String[parts.length + 1];
                full[0] = DRIVE_FOLDER;
                System.arraycopy(parts, 0, full, 1, parts.length);
                id = drive.path(full);
                folders.put(key, id);
            }
            return id;
        }

        /** ZIP-архіви в підпапці — від НАЙНОВІШОГО до найстарішого (сортує Drive.list). */
        private List<Drive.Remote> zips(String[] folder) throws IOException {
            List<Drive.Remote> out = new ArrayList<>();
            for (Drive.Remote r : drive.list(folder(folder))) {
                // Subfolders and non-ZIP files in the same folder are ignored for both change
                // detection and pruning.
                if (!r.folder() && r.name().endsWith(".zip")) out.add(r);
            }
            return out;
        }

        @Override
        public boolean changed(Path source, String[] folder) throws IOException {
            List<Drive.Remote> zips = zips(folder);
            // The first entry's created time is compared with local file times; an empty folder
            // gives 0, which forces a backup.
            long newest = zips.isEmpty() ? 0L : zips.get(0).created();
            return changedSince(source, newest);
        }

        @Override
        public void put(Path source, String[] folder, String label) throws IOException {
            long size = Files.size(source);
            if (log != null) log.accept(Lang.t("Google Диск: заливаємо ") + label
                    + " (" + mb(size) + ")…");
            // для архівів понад 32 МіБ логуємо прогрес не частіше ніж кожні ~25%
            final long[] lastReported = {0};
            drive.upload(source, source.getFileName().toString(), null, folder(folder),
                    sent -> {
                        // For a 100 MB archive a line is logged only after at least 25 MB more has
                        // been sent since the last one, roughly at 25, 50 and 75 percent; the
                        // callback at sent == size stays silent because the saved line follows.
                        if (log == null || size <= 33_554_432L) return;
                        if (sent - lastReported[0] < size / 4 || sent >= size) return;
                        lastReported[0] = sent;
                        log.accept(Lang.t("Google Диск") + ": " + label + " — "
                                + (sent * 100 / Math.max(1, size)) + "%");
                    }, null);
            if (log != null) log.accept(Lang.t("Google Диск") + ": " + label + Lang.t(" — збережено"));
        }

        private static String mb(long bytes) {
            // Locale.ROOT keeps a dot as the decimal sign, so 1,572,864 bytes prints as 1.5 MB.
            return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
        }

        @Override
        public void prune(String[] folder, int keep) throws IOException {
            if (keep <= 0) return;
            List<Drive.Remote> zips = zips(folder);
            // Since the list runs newest first, everything from index keep onward is older; with
            // keep 3 and five archives, indexes 3 and 4 are deleted.
            for (int i = keep; i < zips.size(); i++) drive.deleteFile(zips.get(i).id());
        }
    }

    // ─── загальна логіка ───

    /** Час зміни найсвіжішого ZIP у теці; немає теки чи архівів → 0. */
    private static long newestZip(Path dir) throws IOException {
        long newest = 0;
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
                for (Path p : list.toList()) {
                    if (p.getFileName().toString().endsWith(".zip")) {
                        newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
                    }
                }
            }
        }
        return newest;
    }

    /** true, якщо у теці світу щось змінилось після {@code since} (since==0 → перший бекап). */
    private static boolean changedSince(Path world, long since) throws IOException {
        // A since of 0 means no archive exists yet, so the world is reported changed without
        // walking it.
        if (since == 0) return true;
        long newest = 0;
        try (Stream<Path> walk = Files.walk(world)) {
            for (Path p : walk.toList()) {
                if (Files.isRegularFile(p)) newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
            }
        }
        // Strictly greater, so a file last modified in the very millisecond of the archive time
        // does not count as a change.
        return newest > since;
    }

    /** Копіює локальний архів у цільову теку: спершу .part, потім перейменування. */
    private static void copy(Path source, Path dir) throws IOException {
        Files.createDirectories(dir);
        // Writing under a .part name first means a half-copied file never carries the .zip suffix
        // that newestZip and prune look for.
        Path tmp = dir.resolve(source.getFileName() + ".part");
        Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING);
        Files.move(tmp, dir.resolve(source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Лишає «keep» найсвіжіших ZIP у теці. */
    private static void prune(Path dir, int keep) throws IOException {
        if (keep <= 0 || !Files.isDirectory(dir)) return;
        List<Path> zips;
        try (Stream<Path> list = Files.list(dir)) {
            zips = new ArrayList<>(list.filter(p -> p.getFileName().toString().endsWith(".zip")).toList());
        }
        zips.sort(Comparator.comparingLong((Path p) -> {
            // A file whose time cannot be read sorts as 0, the oldest, so it is among the first to
            // be deleted.
            try { return Files.getLastModifiedTime(p).toMillis(); } catch (IOException e) { return 0; }
        }).reversed());
        for (int i = keep; i < zips.size(); i++) Files.deleteIfExists(zips.get(i));
    }

    /** Назва ізольованого профілю за його текою, інакше «Спільна тека». */
    private static String labelOf(Path gameDir, Settings s, Profiles profiles) {
        if (profiles != null) {
            for (Profile p : profiles.sorted()) {
                // Only isolated profiles whose resolved directory matches get their own name;
                // every other directory shares the common label.
                if (p.isolated() && p.resolvedDir(s).equals(gameDir)) return p.name;
            }
        }
        return Lang.t("Спільна тека");
    }

    private static String safe(String name) {
        // A null or blank-after-cleaning name becomes a single underscore so the folder path never
        // has an empty part.
        String c = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return c.isEmpty() ? "_" : c;
    }
}
