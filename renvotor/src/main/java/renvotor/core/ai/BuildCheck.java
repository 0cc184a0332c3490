package renvotor.core.ai;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import renvotor.auth.Account;
import renvotor.core.GameRunner;
import renvotor.core.Installer;
import renvotor.core.Profile;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.core.crash.CrashReport;
import renvotor.util.Lang;

/** Перевірка збірки запуском: гра стартує в тестовому режимі, і ми стежимо за її логом. Якщо вона впала —
 *  підозрюваний мод прибирається, гра перезапускається. Спроб не більше трьох; не вийшло — повертається причина. */
public final class BuildCheck {

    /** Скільки разів перевіряємо збірку. */
    public static final int ATTEMPTS = 3;
    /** Скільки найдовше чекаємо головного меню. */
    private static final long START_TIMEOUT_MS = 8 * 60_000L;
    /** Скільки ще чекаємо ПІСЛЯ головного меню, щоб переконатися, що гра не впала одразу після нього. */
    private static final long SETTLE_MS = 10_000L;

    /** {@code started} — збірка дійшла головного меню. {@code cancelled} — перевірку скасовано.
     *  {@code removed} — прибрані моди. {@code problem} — причина невдачі. */
    public record Outcome(boolean started, boolean cancelled, List<String> removed, String problem) {}

    private BuildCheck() {}

    /** Рядок логу показує, що клієнт дійшов головного меню. */
    static boolean reachedMenu(String line) {
        return line.contains("Sound engine started")
                || line.contains("Created:") && line.contains("textures/atlas/blocks.png-atlas");
    }

    /** Рядок логу показує краш або відмову завантаження модів. */
    static boolean crashed(String line) {
        return line.contains("---- Minecraft Crash Report ----") || line.contains("Incompatible mods found!")
                || line.contains("Mod resolution failed");
    }

    public static Outcome run(Profile p, Settings global, VersionIndex index, Progress log) {
        List<String> removed = new ArrayList<>();
        Path gameDir = Path.of(p.gameDir);
        // Each failed attempt but the last moves at most one jar, so at most ATTEMPTS - 1 mods are
        // moved in one check.
        for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
            log.status(Lang.t("Перевіряємо запуском, спроба ") + attempt + "/" + ATTEMPTS);
            Attempt run;
            try {
                run = attempt(p, global, index, gameDir, log);
            } catch (Progress.Cancelled e) {
                return new Outcome(false, true, removed, "");
            } catch (IOException | RuntimeException e) {
                // Some exceptions have no message; `toString()` keeps `problem` non-null.
                return new Outcome(false, false, removed, e.getMessage() == null ? e.toString() : e.getMessage());
            }
            if (run.cancelled()) return new Outcome(false, true, removed, "");
            if (run.started()) return new Outcome(true, false, removed, "");
            if (run.timedOut()) {
                return new Outcome(false, false, removed,
                        Lang.t("Не дочекалися головного меню — перевірте збірку самі."));
            }

            CrashReport.Diagnosis d = CrashReport.ofLog(gameDir, run.log(), run.since());
            String cause = d == null ? Lang.t("Гра завершилася з помилкою") : d.title();
            java.nio.file.Path bad = d == null ? null : culprit(gameDir, d.suspects());
            // With no jar to blame there is nothing to change before a restart, and after the last
            // attempt there is no restart to test a removal, so the check stops here.
            if (bad == null || attempt == ATTEMPTS) {
                return new Outcome(false, false, removed, cause + (d == null ? "" : "\n" + d.advice()));
            }

            String name = bad.getFileName().toString();
            log.log(Lang.t("Гра впала, прибираємо ") + name + ": " + cause);
            // Не видаляємо, а переміщаємо в резервний каталог, щоб мод можна було повернути.
            try {
                java.nio.file.Path back = gameDir.resolve(".mod-backup");
                Files.createDirectories(back);
                // A backup with the same file name from an earlier check is overwritten.
                Files.move(bad, back.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // Не вдалося прибрати — перезапуск однаково впаде з тієї ж причини.
                return new Outcome(false, false, removed, cause);
            }
            removed.add(name);
        }
        return new Outcome(false, false, removed, Lang.t("Збірка не запустилася й після кількох спроб."));
    }

    /** Результат однієї спроби. */
    private record Attempt(boolean started, boolean cancelled, boolean timedOut, Path log, long since) {}

    private static Attempt attempt(Profile profile, Settings global, VersionIndex index, Path gameDir, Progress log)
            throws IOException {
        // Налаштування перевірки: без сервера й світу, маленьке вікно, без замірів і збереження логів гри.
        Settings check = profile.merge(global);
        check.serverAddress = "";
        check.serverPort = "";
        check.quickWorld = "";
        check.roomHost = false;
        check.fullscreen = false;
        check.windowWidth = 854;
        check.windowHeight = 480;
        check.measurePerformance = false;
        check.saveGameLogs = false;

        // Версію могли щойно встановити, тож оновлюємо індекс.
        index.rescanLocal();
        VersionEntry entry = index.find(profile.versionId);
        if (entry == null) entry = new VersionEntry(profile.versionId, "custom", null, null, "", true);

        Installer.Prepared prepared = Installer.prepare(entry, index, check, log);
        // Preparing can take long, so cancellation is checked again before the game starts.
        log.checkCancelled();

        // Лог перевірки збираємо самі й записуємо у файл після завершення.
        Path logFile = gameDir.resolve("logs").resolve("tcl-check.log");
        Files.createDirectories(logFile.getParent());
        CopyOnWriteArrayList<String> captured = new CopyOnWriteArrayList<>();
        // These flags and the captured list are filled as output lines arrive while the loop below
        // polls them, hence the atomic and copy-on-write types.
        AtomicBoolean pressStart = new AtomicBoolean(), crash = new AtomicBoolean(),
                stopping = new AtomicBoolean();
        Progress quiet = new Progress() {
            @Override public void status(String s) { log.status(s); }
            @Override public void bytes(long d, long t) {}
            @Override public void log(String line) {
                captured.add(line);
                if (reachedMenu(line)) pressStart.set(true);
                if (crashed(line)) crash.set(true);
            }
            @Override public boolean cancelled() { return log.cancelled(); }
        };
        long started = System.currentTimeMillis();
        Process process = GameRunner.launch(prepared, Account.offline("TCLCheck"), check, quiet,
                code -> stopping.set(true));
        boolean settled = false, cancelled = false;
        boolean stalled = false;
        try {
            long deadline = started + START_TIMEOUT_MS;
            long menuSeenAt = 0L;
            while (true) {
                if (log.cancelled()) { cancelled = true; break; }
                // An exit with no crash line and no settled menu is reported as not started, not
                // as timed out, so it goes to log diagnosis.
                if (stopping.get() || !process.isAlive()) break;
                // Gives the game up to 20 seconds to finish writing its crash output before it is
                // stopped.
                if (crash.get()) { waitExit(process, 20_000); break; }
                if (pressStart.get()) {
                    // The settle timer starts at the first poll after the menu line, up to 500 ms
                    // late.
                    if (menuSeenAt == 0) menuSeenAt = System.currentTimeMillis();
                    if (System.currentTimeMillis() - menuSeenAt > SETTLE_MS) { settled = true; break; }
                }
                // The deadline counts from launch, so a menu seen less than SETTLE_MS before it
                // still ends as stalled.
                if (System.currentTimeMillis() > deadline) { stalled = true; break; }
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            cancelled = true;
        } finally {
            // Runs on every exit path, including cancel, so the game never outlives the check and
            // its log is always written.
            stop(process);
            try { Files.write(logFile, captured, StandardCharsets.UTF_8); } catch (IOException ignored) {}
        }
        // Меню показалося, але гра все одно впала — це не успішний запуск.
        if (settled && crash.get()) { settled = false; }
        // A stall with a crash line counts as a crash, so the caller diagnoses it instead of
        // reporting a timeout.
        return new Attempt(settled, cancelled, stalled && !crash.get(), logFile, started);
    }

    private static void waitExit(Process p, long ms) throws InterruptedException {
        p.waitFor(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Завершує процес разом з усіма його нащадками; якщо за 5 секунд не завершилися — убиває примусово. */
    private static void stop(Process p) {
        if (!p.isAlive()) return;
        // Children are signalled first so they are not left running once the parent is gone.
        p.descendants().forEach(ProcessHandle::destroy);
        p.destroy();
        try {
            if (!p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
                p.descendants().forEach(ProcessHandle::destroyForcibly);
                p.destroyForcibly();
                p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Найімовірніший винуватець крашу серед jar-файлів у mods. Порівнюємо, прибравши все, крім букв/цифр,
     *  і з назвою файлу, і з id мода з jar. Не знайшли — null. */
    static Path culprit(Path gameDir, List<String> suspects) {
        Path mods = gameDir.resolve("mods");
        if (suspects == null || suspects.isEmpty() || !Files.isDirectory(mods)) return null;
        List<Path> jars = new ArrayList<>();
        try (java.util.stream.Stream<Path> s = Files.list(mods)) {
            for (Path j : s.toList()) {
                String n = j.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
                if (n.endsWith(".jar")) jars.add(j);
            }
        } catch (IOException e) { return null; }
        for (String suspect : suspects) {
            // Ключ має бути хоча б із трьох символів, інакше збіг за префіксом знайде чужий мод.
            String key = squash(suspect);
            if (key.length() < 3) continue;
            for (Path jar : jars) {
                // Suspects are tried in order. For each one, an exact file name or mod id match
                // across all jars wins over a prefix match.
                if (jar.getFileName().toString().equalsIgnoreCase(suspect)) return jar;
                // A jar whose metadata cannot be read is treated as having no mod id.
                String id = ""; try { id = JarMeta.read(jar).modId; } catch (IOException ignored) {}
                if (!id.isBlank() && squash(id).equals(key)) return jar;
            }
            // A prefix match, e.g. suspect "Foo-Lib" gives key "foolib", which matches
            // "FooLib-1.2.jar", squashed to "foolib12jar".
            for (Path jar : jars) if (squash(jar.getFileName().toString()).startsWith(key)) return jar;
        }
        return null;
    }

    private static String squash(String s) {
        // Keeps only lowercase letters and digits, e.g. "My_Mod-1.0.jar" becomes "mymod10jar".
        return s.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
