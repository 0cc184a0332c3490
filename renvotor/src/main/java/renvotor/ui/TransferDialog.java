/*
 * Exports the launcher's root directory to one zip and restores it back, with each job running on
 * a daemon thread. export asks for a target path, then pack walks Dirs.root() and writes each
 * regular file that is not under a SKIP name into a ".part" file. That file is moved onto the
 * target only after the zip is closed. restore asks for confirmation, unpacks over the root with
 * unpack, then exits the JVM from a Ui.later task. Failures from either job are sent to the log
 * and shown in an info dialog through background.
 */
package renvotor.ui;

import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import renvotor.core.Dirs;
import renvotor.util.Lang;

/**
 * Увесь лаунчер одним архівом і назад: збірки, друзі, статистика, світи, сервери й налаштування.
 * Версії гри, бібліотеки, ресурси, Java, кеш і логи в архів не йдуть — вони завантажуються самі.
 */
final class TransferDialog {

    /** Теки й файли кореня, яких в архіві немає: їх можна завантажити знову або вони лише цієї машини. */
    private static final Set<String> SKIP = Set.of("versions", "libraries", "assets", "runtime", "cache", "logs",
            "crash-reports", "updates", "ai", "agent", "drive-tmp", "room-tmp", "launcher.log", "launcher.lock",
            "accounts.json", "accounts.key");

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private TransferDialog() {}

    /** «Зберегти все в архів». */
    static void export(Window owner, Consumer<String> log) {
        // The suggested file name is "renvotor-", then LocalDate.now() in its ISO form, then
        // ".zip".
        Path target = FilePicker.save(owner, Lang.t("Зберегти все в архів"),
                "renvotor-" + LocalDate.now() + ".zip");
        // With no chosen path, nothing is logged and no thread starts.
        if (target == null) return;
        log.accept(Lang.t("Пакуємо лаунчер в архів: ") + target);
        // pack runs on the worker thread. The info dialog is handed to Ui.later instead of being
        // opened from that thread.
        background("transfer-export", () -> {
            int files = pack(Dirs.root(), target);
            log.accept(Lang.t("Архів готовий: ") + target + " (" + files + Lang.t(" файлів)"));
            Ui.later(() -> Dialogs.info(owner, Lang.t("Зберегти все в архів"), Lang.t("Збережено: ") + target));
        }, owner, log);
    }

    /**
     * «Відновити з архіву». {@code archive} null — спитати файл. Після розпакування лаунчер
     * закривається без збереження: інакше він записав би поверх відновленого те, що тримає в пам'яті.
     */
    static void restore(Window owner, Consumer<String> log, Path archive) {
        // A given archive skips the picker. Otherwise a null from the picker ends the method
        // before any confirmation.
        Path from = archive != null ? archive : FilePicker.open(owner, Lang.t("Відновити з архіву"), "zip");
        if (from == null) return;
        if (!Dialogs.confirm(owner, Lang.t("Відновити з архіву?"),
                Lang.t("Файли з архіву замінять нинішні: налаштування, збірки, світи, сервери й статистику.") + "\n"
                + Lang.t("Після цього лаунчер закриється — запустіть його знову."), Lang.t("Відновити"))) return;
        log.accept(Lang.t("Відновлюємо з архіву: ") + from);
        background("transfer-restore", () -> {
            // unpack only writes the entries in the archive. Files under the root that the archive
            // lacks are left as they are.
            int files = unpack(from, Dirs.root());
            log.accept(Lang.t("Відновлено файлів: ") + files);
            Ui.later(() -> {
                Dialogs.info(owner, Lang.t("Відновити з архіву"),
                        Lang.t("Готово. Лаунчер закриється — запустіть його знову."));
                System.exit(0);
            });
        }, owner, log);
    }

    /** Пакує корінь без {@link #SKIP}; повертає кількість файлів. */
    static int pack(Path root, Path target) throws IOException {
        // The zip is written beside the target under the target's name plus ".part", so an
        // existing target stays intact until the final move. For backup.zip the temporary file is
        // backup.zip.part.
        Path part = target.resolveSibling(target.getFileName() + ".part");
        int count = 0;
        try (OutputStream file = Files.newOutputStream(part); ZipOutputStream zip = new ZipOutputStream(file);
             Stream<Path> walk = Files.walk(root)) {
            // Casting walk::iterator to Iterable lets a plain for loop consume the stream, so the
            // checked IOException from putNextEntry and transferTo can propagate.
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path rel = root.relativize(p);
                // The loop skips the root itself (empty relative path) and anything whose first
                // path element is in SKIP, so versions/x/y.jar is skipped because of "versions".
                // It also skips non-regular files, the part and target files when they lie inside
                // the root, and any leftover ".part" file.
                if (rel.toString().isEmpty() || SKIP.contains(rel.getName(0).toString())
                        || !Files.isRegularFile(p) || p.equals(part) || p.equals(target)
                        || p.getFileName().toString().endsWith(".part")) continue;
                // Entry names use forward slashes, so an archive built on Windows keeps the same
                // relative paths wherever it is unpacked.
                zip.putNextEntry(new ZipEntry(rel.toString().replace('\\', '/')));
                try (InputStream in = Files.newInputStream(p)) {
                    in.transferTo(zip);
                }
                zip.closeEntry();
                count++;
            }
        } catch (IOException | RuntimeException e) {
            // On any failure the partial zip is removed and the exception is rethrown, so a
            // previous target file is never touched.
            Files.deleteIfExists(part);
            throw e;
        }
        // This runs after try-with-resources has closed the zip, so only a finished archive
        // replaces the target. REPLACE_EXISTING overwrites an older file of the same name.
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        return count;
    }

    /** Розпаковує архів у корінь, поверх наявного; шляхи поза коренем пропускає. */
    static int unpack(Path archive, Path root) throws IOException {
        int count = 0;
        // The root is made absolute and normalized once, so each entry can be checked against it
        // with startsWith.
        Path base = root.toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // An entry such as "../x" normalizes to a path outside base and is skipped. An
                // entry that resolves to base itself, such as ".", is skipped too.
                Path to = base.resolve(e.getName()).normalize();
                if (!to.startsWith(base) || to.equals(base)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(to);
                    continue;
                }
                // Parents are created for every file because an archive may contain no directory
                // entries, and pack never writes any.
                Files.createDirectories(to.getParent());
                // Files.copy reads only the current entry's bytes from the ZipInputStream. Only
                // files are counted, not directory entries.
                Files.copy(zip, to, StandardCopyOption.REPLACE_EXISTING);
                count++;
            }
        }
        return count;
    }

    /**
     * Lets a job throw the checked IOException, which Runnable cannot.
     */
    private interface Work {
        void run() throws IOException;
    }

    /**
     * Runs the job on a named daemon thread, so an unfinished export does not keep the JVM alive.
     * IOException and RuntimeException go to the log and a dialog. A null message falls back to
     * toString.
     */
    private static void background(String name, Work work, Window owner, Consumer<String> log) {
        Thread t = new Thread(() -> {
            try {
                work.run();
            } catch (IOException | RuntimeException e) {
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                log.accept(Lang.t("Архів не вдався: ") + msg);
                Ui.later(() -> Dialogs.info(owner, Lang.t("Архів не вдався"), msg));
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }
}
