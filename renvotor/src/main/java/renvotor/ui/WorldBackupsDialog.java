/*
 * Builds a modal window for one world's backups and drives WorldBackups from its buttons. show
 * builds the body and opens the dialog; once setVisible returns, it runs onChanged. Making and
 * restoring a backup run on a background thread through work, guarded by busy; deleting runs
 * directly on the calling thread. After each action, fill re-reads the list from WorldBackups and
 * rebuilds the rows.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.worlds.World;
import renvotor.core.worlds.WorldBackups;
import renvotor.util.Lang;

/**
 * Бекапи одного світу: список архівів, зробити новий, відновити світ з архіву, видалити архів.
 * Модальне вікно; коли воно закривається, викликає {@code onChanged}, щоб список світів і розмір
 * бекапів перечиталися.
 */
final class WorldBackupsDialog {

    /**
     * Formats backup times in the machine's default time zone, with two spaces between date and
     * time.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM.yyyy  HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private final Path gameDir;
    private final World world;
    /**
     * Shown in the header and passed to prune after each new backup.
     */
    private final int keep;
    private final Consumer<String> log;
    private final Runnable onChanged;
    /**
     * Holds one card per backup plus the struts between them. fill rebuilds it.
     */
    private final JPanel rows = new JPanel();
    private final JLabel status = new JLabel(" ");
    /**
     * Created in body. work disables it while a job runs and enables it again when the job ends.
     */
    private Ui.Btn make;
    /**
     * Assigned by show only after body returns. The close button and the confirm dialogs use it,
     * so they rely on that assignment.
     */
    private JDialog dialog;
    /**
     * Set from the start of work until its Ui.later task runs. restore and delete also refuse to
     * act while it is true.
     */
    private boolean busy;

    private WorldBackupsDialog(Path gameDir, World world, int keep, Consumer<String> log, Runnable onChanged) {
        this.gameDir = gameDir;
        this.world = world;
        this.keep = keep;
        this.log = log;
        this.onChanged = onChanged;
    }

    static void show(Window owner, Path gameDir, World world, int keep, Consumer<String> log, Runnable onChanged) {
        WorldBackupsDialog d = new WorldBackupsDialog(gameDir, world, keep, log, onChanged);
        // body already calls fill, so the list is populated before the dialog appears.
        d.dialog = Dialogs.custom(owner, Lang.t("Бекапи · ") + world.title(), d.body(), 760, 560);
        d.dialog.setVisible(true);
        // The window is modal, so setVisible returns only after it closes. onChanged then runs
        // once, after all changes made in the dialog.
        if (onChanged != null) onChanged.run();
    }

    private JComponent body() {
        JPanel body = new JPanel(new BorderLayout(0, 12));
        body.setOpaque(false);

        // HTML with a body width makes the JLabel wrap the text at about 600 pixels.
        JLabel head = new JLabel("<html><body width='600'>" + Lang.t("Зберігаємо останніх: ") + keep
                + Lang.t(". Відновлення замінить світ станом з архіву; поточний стан перед цим теж ляже в бекап. ")
                + Lang.t("Закрийте гру, якщо цей світ відкритий: вона перезапише його своїм.") + "</body></html>");
        head.setFont(Theme.SMALL);
        head.setForeground(Theme.TEXT_SOFT);
        body.add(head, BorderLayout.NORTH);

        rows.setOpaque(false);
        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
        JPanel wrap = new Ui.Column();
        wrap.add(rows, BorderLayout.NORTH);
        body.add(Ui.scroll(wrap), BorderLayout.CENTER);

        JPanel bottom = new JPanel();
        bottom.setOpaque(false);
        bottom.setLayout(new BoxLayout(bottom, BoxLayout.X_AXIS));
        status.setFont(Theme.SMALL);
        status.setForeground(Theme.TEXT_DIM);
        bottom.add(status);
        bottom.add(Box.createHorizontalGlue());
        make = new Ui.Btn(Lang.t("Зробити бекап зараз"), Ui.Kind.PRIMARY, this::makeNow);
        make.fixed(210, 36).font(Theme.SMALL_B);
        bottom.add(make);
        bottom.add(Box.createHorizontalStrut(8));
        Ui.Btn folder = new Ui.Btn(Lang.t("Тека бекапів"), Ui.Kind.GHOST,
                () -> BackupsDialog.open(WorldBackups.dir(gameDir).resolve(folderName()), log));
        folder.fixed(150, 36).font(Theme.SMALL_B);
        bottom.add(folder);
        bottom.add(Box.createHorizontalStrut(8));
        Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.GHOST, () -> dialog.dispose());
        close.fixed(120, 36).font(Theme.SMALL_B);
        bottom.add(close);
        body.add(bottom, BorderLayout.SOUTH);

        fill();
        return body;
    }

    /**
     * Backups are grouped by the world's directory name, not its title, so two worlds with the
     * same title stay apart.
     */
    private String folderName() {
        return world.dir().getFileName().toString();
    }

    private void fill() {
        rows.removeAll();
        List<WorldBackups.Backup> all = WorldBackups.list(gameDir, folderName());
        if (all.isEmpty()) {
            JLabel none = new JLabel(Lang.t("Бекапів цього світу ще немає."));
            none.setFont(Theme.BODY);
            none.setForeground(Theme.TEXT_DIM);
            none.setBorder(BorderFactory.createEmptyBorder(20, 4, 20, 4));
            rows.add(none);
        }
        for (WorldBackups.Backup b : all) {
            rows.add(row(b));
            rows.add(Box.createVerticalStrut(6));
        }
        // While a job runs, the status keeps its working text. With no archives the label holds a
        // single space, as at construction.
        if (!busy) status.setText(all.isEmpty() ? " " : Lang.t("Архівів: ") + all.size());
        rows.revalidate();
        rows.repaint();
    }

    private JComponent row(WorldBackups.Backup b) {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.X_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 10));
        card.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 56));

        // created is epoch milliseconds, formatted through WHEN.
        JLabel when = new JLabel(WHEN.format(Instant.ofEpochMilli(b.created())));
        when.setFont(Theme.BODY_B);
        when.setForeground(Theme.TEXT);
        card.add(when);
        card.add(Box.createHorizontalStrut(12));
        JLabel size = new JLabel(Theme.humanBytes(b.size()) + "   ·   " + b.file().getFileName());
        size.setFont(Theme.SMALL);
        size.setForeground(Theme.TEXT_DIM);
        card.add(size);
        card.add(Box.createHorizontalGlue());

        Ui.Btn restore = new Ui.Btn(Lang.t("Відновити"), Ui.Kind.SOFT, () -> restore(b));
        restore.fixed(120, 32).font(Theme.SMALL_B);
        card.add(restore);
        card.add(Box.createHorizontalStrut(6));
        Ui.Btn del = new Ui.Btn(Lang.t("Видалити"), Ui.Kind.DANGER, () -> delete(b));
        del.fixed(110, 32).font(Theme.SMALL_B);
        card.add(del);
        return card;
    }

    private void makeNow() {
        // create and prune both run on the worker thread, and prune uses the same folder name that
        // fill lists.
        work(Lang.t("Пакуємо світ…"), () -> {
            WorldBackups.create(gameDir, world.dir(), log);
            WorldBackups.prune(gameDir, folderName(), keep);
        });
    }

    private void restore(WorldBackups.Backup b) {
        // While busy, the request is refused before any confirmation is shown.
        if (busy || !Dialogs.confirm(dialog, Lang.t("Відновити світ?"),
                world.title() + "\n" + WHEN.format(Instant.ofEpochMilli(b.created())) + "\n\n"
                        + Lang.t("Світ стане таким, яким був у цьому архіві. Поточний стан спершу ляже в окремий бекап.\n")
                        + Lang.t("Якщо гра зараз відкрила цей світ — закрийте її, інакше вона запише поверх."),
                Lang.t("Відновити"))) return;
        work(Lang.t("Відновлюємо світ…"), () -> {
            WorldBackups.restore(b, gameDir, log);
            // Logged only if WorldBackups.restore returns without throwing. Otherwise work reports
            // the error.
            log.accept(Lang.t("Світ відновлено з бекапу: ") + world.title());
        });
    }

    private void delete(WorldBackups.Backup b) {
        if (busy || !Dialogs.confirm(dialog, Lang.t("Видалити бекап?"),
                b.file().getFileName().toString(), Lang.t("Видалити"))) return;
        // Runs on the calling thread, not through work. The boolean from WorldBackups.delete only
        // chooses which log line is written, and fill runs in both cases.
        if (WorldBackups.delete(b)) log.accept(Lang.t("Бекап видалено: ") + b.file().getFileName());
        else log.accept(Lang.t("Не вдалося видалити бекап: ") + b.file().getFileName());
        fill();
    }

    /**
     * Lets a job throw any checked exception. work catches all of them.
     */
    private interface Job {
        void run() throws Exception;
    }

    /** Довга дія у фоні: поки триває, нова не починається. */
    private void work(String working, Job job) {
        // Also guards against a second click before the first job has started. make stays disabled
        // until the Ui.later task below.
        if (busy) return;
        busy = true;
        make.setOn(false);
        status.setText(working);
        Thread t = new Thread(() -> {
            String error = "";
            try {
                job.run();
            } catch (Exception e) {
                // A null message falls back to toString, so a failure always leaves a non-empty
                // error text that includes the exception class.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            // Copied into a final local so the lambda can capture it. An empty value means the job
            // succeeded.
            String fail = error;
            Ui.later(() -> {
                // busy is cleared before fill so that fill writes the archive count. On failure,
                // the error text then replaces that count.
                busy = false;
                make.setOn(true);
                fill();
                if (!fail.isEmpty()) {
                    status.setText(Lang.t("Не вийшло: ") + fail);
                    log.accept(Lang.t("Бекап світу: не вийшло — ") + fail);
                }
            });
        }, "world-backup");
        t.setDaemon(true);
        t.start();
    }
}
