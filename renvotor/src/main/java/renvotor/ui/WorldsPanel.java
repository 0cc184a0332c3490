/*
 * Shows the worlds found under one chosen folder, which is either the general game folder or a
 * separate folder of a pack, and lets the user add, copy, delete and back them up. The sources()
 * method builds the list of folders, and reload() redraws the selector chips, the backup card and
 * a placeholder. It then reads the worlds on a worker thread and fills the list through fill() and
 * worldCard(). Installing, copying and deleting also run on daemon threads and end by calling
 * reload() through Ui.later. The shared source index and generation counter decide which folder is
 * shown and which background scan may still write into the column.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.cloud.CloudSync;
import renvotor.core.drive.DrivePack;
import renvotor.core.worlds.World;
import renvotor.core.worlds.WorldBackups;
import renvotor.core.worlds.Worlds;
import renvotor.util.Lang;

/**
 * Вкладка «Світи»: список світів обраної теки з бекапами, копіюванням
 * і видаленням.
 */
public final class WorldsPanel extends JComponent {

    /**
     * Profiles supply the separate pack folders and the active pack, whose folder is picked by
     * default.
     */
    private final Profiles profiles;
    /**
     * Settings resolve the folders, hold the backup toggle and count, and are saved as soon as
     * either control changes.
     */
    private final Settings settings;
    /**
     * Receives the outcome of each install, copy and delete, including from worker threads.
     */
    private final Consumer<String> log;

    /**
     * Assigned from outside, since the constructor leaves it null; deleteWorld hands it to
     * DriveDelete to tell whether a world belongs to the cloud.
     */
    public CloudSync cloud;

    /**
     * Vertical stack that reload() empties and rebuilds each time: chips, backup card, caption,
     * then world cards or a placeholder.
     */
    private final JPanel column = new JPanel();
    /**
     * Header label that shows progress text while work runs and the world count with total size
     * after a scan.
     */
    private final JLabel counter = new JLabel();

    /** Індекс обраного джерела; -1 — ще не обрано. */
    private int source = -1;

    /**
     * Лічильник перезавантажень: фоновий обхід тек озивається лише до
     * того переходу, що його запустив.
     */
    private int generation;

    /**
     * Builds the header and the scrolling column, then calls reload() once so the first folder is
     * chosen and scanned right away.
     */
    public WorldsPanel(Profiles profiles, Settings settings, Consumer<String> log) {
        this.profiles = profiles;
        this.settings = settings;
        this.log = log;
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));
        add(header(), BorderLayout.NORTH);

        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        JPanel wrap = new Ui.Column();
        wrap.add(column, BorderLayout.NORTH);
        JScrollPane scroll = Ui.scroll(wrap);
        add(scroll, BorderLayout.CENTER);

        // One handler is set on the panel, the scroll pane, its wrapper and the column, so a drop
        // lands wherever the pointer is over the tab.
        Drops drops = new Drops();
        setTransferHandler(drops);
        scroll.setTransferHandler(drops);
        wrap.setTransferHandler(drops);
        column.setTransferHandler(drops);

        reload();
    }

    private JComponent header() {
        JPanel head = new JPanel();
        head.setOpaque(false);
        head.setLayout(new BoxLayout(head, BoxLayout.X_AXIS));
        head.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));

        JLabel title = new JLabel(Lang.t("Світи"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        head.add(title);
        head.add(Box.createHorizontalStrut(12));

        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        head.add(counter);

        head.add(Box.createHorizontalGlue());

        // Opens the file picker; the refresh button next to it just reruns reload().
        Ui.Btn add = new Ui.Btn(Lang.t("Завантажити світ…"), Ui.Kind.PRIMARY, this::pickWorlds);
        add.fixed(190, 40).font(Theme.SMALL_B);
        add.setToolTipText(Lang.t("Архів .zip зі світом або тека світу — можна й просто перетягнути сюди"));
        head.add(add);
        head.add(Box.createHorizontalStrut(8));

        Ui.Btn again = new Ui.Btn(Lang.t("Оновити"), Ui.Kind.GHOST, this::reload);
        again.fixed(140, 40).font(Theme.SMALL_B);
        head.add(again);
        return head;
    }

    /**
     * A cancelled picker gives null or an empty list, and then nothing is installed.
     */
    private void pickWorlds() {
        List<Path> picked = FilePicker.openManyMixed(this,
                Lang.t("Світ: архів .zip або тека світу"));
        if (picked == null || picked.isEmpty()) return;
        installWorlds(picked);
    }

    /**
     * Installs each path into the current folder on a worker thread, keeps going past failures and
     * reports them all together afterwards.
     */
    private void installWorlds(List<Path> dropped) {
        // Clamps the index into the list that sources() returns now. For example, source 3 with
        // only 2 folders picks index 1, and -1 picks index 0.
        Path dest = sources().get(Math.max(0, Math.min(source, sources().size() - 1))).dir();
        Window owner = SwingUtilities.getWindowAncestor(this);
        counter.setText(Lang.t("Додаємо світ…"));
        Thread t = new Thread(() -> {
            List<String> failed = new ArrayList<>();
            for (Path src : dropped) {
                try {
                    Path added = Worlds.install(src, dest);
                    log.accept(Lang.t("Світ додано: ") + added);
                } catch (Exception ex) {
                    // Falls back to toString() when the exception has no message, so the log and
                    // dialog still show the exception type.
                    String msg = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                    log.accept(Lang.t("Не вдалося додати світ: ") + msg);
                    failed.add(msg);
                }
            }
            // Refresh and the error dialog are handed to Ui.later instead of touching Swing from
            // the worker thread; the dialog lists one failure per line.
            Ui.later(() -> {
                reload();
                if (!failed.isEmpty())
                    Dialogs.info(owner, Lang.t("Не вдалося додати світ"),
                            String.join("\n", failed));
            });
        }, "world-install");
        t.setDaemon(true);
        t.start();
    }

    /** Перетягнути можна архів або теку світу — розпізнавання в Worlds. */
    private final class Drops extends TransferHandler {
        /**
         * Accepts only lists of files; whether each one is an archive or a world folder is decided
         * by Worlds.install.
         */
        @Override
        public boolean canImport(TransferSupport s) {
            return s.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean importData(TransferSupport s) {
            if (!canImport(s)) return false;
            try {
                List<File> files = (List<File>) s.getTransferable()
                        .getTransferData(DataFlavor.javaFileListFlavor);
                List<Path> dropped = new ArrayList<>();
                for (File f : files) dropped.add(f.toPath());
                // An empty drop, or any failure while reading the transfer, returns false and
                // starts no install.
                if (dropped.isEmpty()) return false;
                installWorlds(dropped);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Rebuilds the whole view for the selected folder; it is called from the constructor, the
     * chips, the refresh button and after every change.
     */
    public void reload() {

        List<Source> all = sources();
        // Resets the choice when none is made yet or the folder list has shrunk, for example after
        // a pack was removed.
        if (source < 0 || source >= all.size()) source = defaultSource(all);
        Source src = all.get(source);

        column.removeAll();
        // Chips appear only when there is more than one folder to switch between.
        if (all.size() > 1) {
            column.add(chips(all));
            column.add(Box.createVerticalStrut(14));
        }

        // A locked folder shows only the reason. The generation bump still makes any scan that is
        // under way discard its result instead of adding worlds under the lock message.
        DrivePack.Marker lock = DrivePack.lock(src.dir(), settings);
        if (lock != null) {
            generation++;
            counter.setText("");
            column.add(empty(DriveDelete.lockText(lock)));
            column.revalidate();
            column.repaint();
            return;
        }

        column.add(backupCard(src));
        column.add(Box.createVerticalStrut(16));
        column.add(caption(Lang.t("СВІТИ")));
        column.add(Box.createVerticalStrut(8));

        JComponent working = empty(Lang.t("Читаємо теку saves…"));
        column.add(working);
        counter.setText("");
        column.revalidate();
        column.repaint();

        // Tags this scan. If reload A takes 3 and a chip click runs reload B, which takes 4, A's
        // late result sees 3 ≠ 4 and is dropped.
        int mine = ++generation;
        Thread t = new Thread(() -> {
            List<World> worlds = Worlds.list(src.dir());
            Ui.later(() -> {
                if (mine != generation) return;
                // Swaps the placeholder for the scanned cards; the backup card and caption above
                // it stay in place.
                column.remove(working);
                fill(src, worlds);
            });
        }, "worlds-scan");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Adds one card per world and sums their sizes for the counter, or shows a single message when
     * the folder has none.
     */
    private void fill(Source src, List<World> worlds) {
        if (worlds.isEmpty()) {
            column.add(empty(Lang.t("Тут ще немає жодного світу. Він з'явиться після першої гри.")));
        } else {
            long total = 0;
            for (World w : worlds) {
                column.add(worldCard(src, w));
                column.add(Box.createVerticalStrut(8));
                total += w.size();
            }
            counter.setText(worlds.size() + Lang.t(" шт.   ·   разом ") + Theme.humanBytes(total));
        }
        column.add(Box.createVerticalStrut(24));
        column.revalidate();
        column.repaint();
    }

    /**
     * Card text has three lines: the name, then version, mode, difficulty and a command flag, then
     * size, last play time and seed.
     */
    private JComponent worldCard(Source src, World w) {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.X_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 12));
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 96));

        JPanel txt = new JPanel();
        txt.setOpaque(false);
        txt.setLayout(new BoxLayout(txt, BoxLayout.Y_AXIS));
        txt.setMinimumSize(new Dimension(150, 62));

        JLabel name = new JLabel(w.title());
        name.setFont(Theme.BODY_B);
        name.setForeground(Theme.TEXT);
        name.setAlignmentX(LEFT_ALIGNMENT);
        txt.add(name);
        txt.add(Box.createVerticalStrut(4));

        StringBuilder line1 = new StringBuilder();
        // A blank version is left out together with its separator, so the line starts with the
        // game mode.
        if (!w.version().isBlank()) line1.append(w.version()).append("   ·   ");
        line1.append(w.gameModeText()).append("   ·   ").append(w.difficultyText());
        if (w.cheats()) line1.append("   ·   ").append(Lang.t("команди"));
        JLabel l1 = new JLabel(line1.toString());
        l1.setFont(Theme.SMALL);
        l1.setForeground(Theme.TEXT_SOFT);
        l1.setAlignmentX(LEFT_ALIGNMENT);
        txt.add(l1);
        txt.add(Box.createVerticalStrut(3));

        // A seed of 0 is not shown.
        JLabel l2 = new JLabel(Theme.humanBytes(w.size()) + "   ·   " + when(w.lastPlayed())
                + (w.seed() == 0 ? "" : Lang.t("   ·   зерно ") + w.seed()));
        l2.setFont(Theme.SMALL);
        l2.setForeground(Theme.TEXT_DIM);
        l2.setAlignmentX(LEFT_ALIGNMENT);
        txt.add(l2);

        card.add(txt);

        card.add(Box.createHorizontalGlue());

        /** Заблокований світ показуємо з причиною і без кнопок керування. */
        DrivePack.Marker lk = DrivePack.lock(w.dir(), settings);
        // Early return: the card keeps only its text, with the size line replaced by the lock
        // reason.
        if (lk != null) {
            l2.setText(DriveDelete.lockText(lk));
            l2.setForeground(Theme.DANGER);
            return card;
        }

        // The backups dialog gets the clamped keep count and reload as its callback, so the list
        // updates after a restore.
        Ui.Btn backups = new Ui.Btn(Lang.t("Бекапи"), Ui.Kind.SOFT,
                () -> WorldBackupsDialog.show(
                        SwingUtilities.getWindowAncestor(this), src.dir(), w, keep(), log, this::reload));
        backups.fixed(118, 34).font(Theme.SMALL_B);
        card.add(backups);
        card.add(Box.createHorizontalStrut(6));

        Ui.Btn copy = new Ui.Btn(Lang.t("Копіювати"), Ui.Kind.GHOST, () -> copyWorld(src, w));
        copy.fixed(118, 34).font(Theme.SMALL_B);
        card.add(copy);
        card.add(Box.createHorizontalStrut(6));

        Ui.Btn folder = new Ui.Btn(Lang.t("Тека"), Ui.Kind.GHOST,
                () -> BackupsDialog.open(w.dir(), log));
        folder.fixed(84, 34).font(Theme.SMALL_B);
        card.add(folder);
        card.add(Box.createHorizontalStrut(6));

        Ui.Btn del = new Ui.Btn(Lang.t("Видалити"), Ui.Kind.DANGER, () -> deleteWorld(src, w));
        del.fixed(110, 34).font(Theme.SMALL_B);
        card.add(del);
        return card;
    }

    /** Копіює світ у saves іншої теки; оригінал лишається. */
    private void copyWorld(Source src, World w) {

        List<Dialogs.Choice> targets = new ArrayList<>();
        for (Source s : sources()) {
            // Skips the current folder, so with a single folder the user gets an explanation
            // instead of a choice.
            if (s.dir().equals(src.dir())) continue;
            // The choice value is the folder path as text, turned back into a Path after the
            // dialog.
            targets.add(new Dialogs.Choice(s.dir().toString(), s.title()));
        }
        if (targets.isEmpty()) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Копіювати нікуди"),
                    Lang.t("Окремої теки має лише збірка, якій її задали в налаштуваннях. ")
                    + Lang.t("Поки тека одна на всіх, копія лягла б поруч сама на себе."));
            return;
        }

        String to = Dialogs.choose(SwingUtilities.getWindowAncestor(this),
                Lang.t("Куди скопіювати світ"),
                Lang.t("Світ «") + w.title() + Lang.t("» ляже в saves обраної теки. ")
                + Lang.t("Оригінал лишиться на місці."),
                targets);
        // A null or blank answer means the dialog was cancelled.
        if (to == null || to.isBlank()) return;

        Path dest = Path.of(to);
        Thread t = new Thread(() -> {
            try {
                Path added = Worlds.copy(w, dest);
                log.accept(Lang.t("Світ скопійовано: ") + added);
                Ui.later(this::reload);
            } catch (Exception ex) {
                String msg = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                log.accept(Lang.t("Не вдалося скопіювати світ: ") + msg);
                Ui.later(() -> Dialogs.info(SwingUtilities.getWindowAncestor(this),
                        Lang.t("Не вдалося скопіювати"), msg));
            }
        }, "world-copy");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Світ із хмари можна прибрати локально, з хмари або звідусіль;
     * інший — після підтвердження, де видно, скільки бекапів лишиться.
     */
    private void deleteWorld(Source src, World w) {

        Window owner = SwingUtilities.getWindowAncestor(this);
        // Marker file name passed unchanged to every DriveDelete call for this world.
        String mark = ".tcl-drive.json";

        if (DriveDelete.lockedOut(owner, settings, w.dir(), mark, w.title())) return;

        // A non-null result means the world belongs to the cloud, and the user picks where to
        // delete it.
        DrivePack.Marker ours = DriveDelete.ours(cloud, settings, w.dir(), mark);
        if (ours != null) {
            DriveDelete.Where where = DriveDelete.ask(owner,
                    Lang.t("Видалити світ?"), w.title());
            if (where == null) return;
            // Cloud only: the local folder stays, and reload runs once the remote delete is done.
            if (where == DriveDelete.Where.DRIVE) {

                DriveDelete.fromDrive(owner, cloud, ours, w.dir(),
                        mark, w.title(), log, this::reload);
                return;
            }
            // Local removal is deferred so that BOTH can run it as the callback after the cloud
            // delete, while local-only runs it straight away.
            Runnable local = () -> removeWorld(w);
            if (where == DriveDelete.Where.BOTH)
                DriveDelete.fromDrive(owner, cloud, ours, w.dir(),
                        mark, w.title(), log, local);
            else
                local.run();
            return;
        }

        // Counts backups by the world's folder name under the current source, so the prompt can
        // say whether the world could be restored.
        int backups = WorldBackups.list(src.dir(),
                w.dir().getFileName().toString()).size();
        String body = w.title() + "   ·   " + Theme.humanBytes(w.size())
                + "\n\n" + (backups > 0
                        ? Lang.t("Бекапів цього світу лишиться: ") + backups
                        + Lang.t(" — з них його можна повернути.")
                        : Lang.t("Бекапів цього світу немає — повернути його буде нізвідки."));

        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Видалити світ?"), body, Lang.t("Видалити"))) return;
        removeWorld(w);
    }

    /**
     * Deletes on a worker thread. A false result is logged as a failure that may be due to the
     * game holding the world, and the list is refreshed in both cases.
     */
    private void removeWorld(World w) {

        Thread t = new Thread(() -> {
            boolean gone = Worlds.delete(w);
            log.accept(gone
                    ? Lang.t("Світ видалено: ") + w.title()
                    : Lang.t("Світ видалити не вдалося — можливо, його тримає гра: ") + w.title());
            Ui.later(this::reload);
        }, "world-delete");
        t.setDaemon(true);
        t.start();
    }

    /** Налаштування бекапів: чи пакувати перед запуском і скільки зберігати. */
    private JComponent backupCard(Source src) {
        // Card height is capped so the BoxLayout column does not stretch it.
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 176));

        JLabel head = new JLabel(Lang.t("БЕКАПИ"));
        head.setFont(Theme.SMALL_B);
        head.setForeground(Theme.TEXT_DIM);
        head.setAlignmentX(LEFT_ALIGNMENT);
        card.add(head);
        card.add(Box.createVerticalStrut(10));

        JPanel row1 = row();
        Ui.Toggle on = new Ui.Toggle(settings.worldBackupOnLaunch);
        // Each flip saves settings right away and logs the new state.
        on.onChange(v -> {
            settings.worldBackupOnLaunch = v;
            settings.save();
            log.accept(v
                    ? Lang.t("Бекап світу перед запуском увімкнено.")
                    : Lang.t("Бекап світу перед запуском вимкнено."));
        });
        row1.add(on);
        row1.add(Box.createHorizontalStrut(12));
        JLabel q = new JLabel(Lang.t("Пакувати світ перед запуском гри"));
        q.setFont(Theme.BODY);
        q.setForeground(Theme.TEXT_SOFT);
        row1.add(q);
        row1.add(Box.createHorizontalGlue());

        JLabel keep = new JLabel(Lang.t("Зберігати останніх"));
        keep.setFont(Theme.SMALL);
        keep.setForeground(Theme.TEXT_DIM);
        row1.add(keep);
        row1.add(Box.createHorizontalStrut(8));
        Ui.Field field = new Ui.Field("5", 3);
        // The field starts from the clamped stored value. The listener is attached afterwards, so
        // this first setText does not save anything.
        field.setText(String.valueOf(keep()));
        field.setMaximumSize(new Dimension(70, 38));
        field.getDocument().addDocumentListener(new DocumentListener() {
            private void fire() {
                // Saves on every edit. Typing "12" stores 1 and then 12, and clearing the field
                // stores 5 because an empty string does not parse.
                settings.worldBackupKeep = clampKeep(field.getText());
                settings.save();
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                fire();
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                fire();
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                fire();
            }
        });
        row1.add(field);
        card.add(row1);
        card.add(Box.createVerticalStrut(10));

        JPanel row2 = row();
        // Size of all backups for this folder. Zero switches the label to a dim "no backups yet"
        // message.
        long total = WorldBackups.totalSize(src.dir());
        JLabel used = new JLabel(total == 0
                ? Lang.t("Бекапів у цій теці ще немає.")
                : Lang.t("Бекапи цієї теки займають ") + Theme.humanBytes(total));
        used.setFont(Theme.BODY);
        used.setForeground(total == 0 ? Theme.TEXT_DIM : Theme.ACCENT);
        row2.add(used);
        row2.add(Box.createHorizontalGlue());

        Ui.Btn open = new Ui.Btn(Lang.t("Тека бекапів"), Ui.Kind.GHOST,
                () -> BackupsDialog.open(WorldBackups.dir(src.dir()), log));
        open.fixed(160, 34).font(Theme.SMALL_B);
        row2.add(open);
        card.add(row2);
        card.add(Box.createVerticalStrut(8));

        card.add(hint(Lang.t("Перед запуском лаунчер пакує лише той світ, у який заходили останнім, ")
                + Lang.t("і лише якщо той змінився. Робити це під час гри марно: відкритий світ ")
                + Lang.t("дописується будь-якої миті, тож знімок вийшов би нецілісним.")));
        return card;
    }

    /** A source of worlds: the general saves or the folder of one pack. */
    private record Source(String title, Path dir) {}

    /** Спільна тека й окремі теки збірок, без повторів. */
    private List<Source> sources() {
        // The general folder always comes first at index 0, and a pack whose folder equals one
        // already listed is skipped.
        List<Source> out = new ArrayList<>();
        out.add(new Source(Lang.t("Спільна тека"), settings.resolvedGameDir()));
        for (Profile p : profiles.all()) {
            Path d = p.resolvedDir(settings);
            boolean dup = false;
            for (Source s : out) if (s.dir().equals(d)) dup = true;
            if (!dup) out.add(new Source(p.name, d));
        }
        return out;
    }

    /** Тека активної збірки, а без неї — спільна. */
    private int defaultSource(List<Source> all) {
        // Returns the index of the active pack's folder. With no active pack, or a folder not in
        // the list, it returns 0, the general folder.
        Profile active = profiles.active();
        if (active != null) {
            Path d = active.resolvedDir(settings);
            for (int i = 0; i < all.size(); i++)
                if (all.get(i).dir().equals(d)) return i;
        }
        return 0;
    }

    private JComponent chips(List<Source> all) {
        JPanel wrap = new JPanel();
        wrap.setOpaque(false);
        wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));
        wrap.setAlignmentX(LEFT_ALIGNMENT);
        // Four chips per row at 34 px each. For example, 5 folders give (5+3)/4 = 2 rows and a 68
        // px cap.
        wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34 * ((all.size() + 3) / 4)));

        JPanel row = null;
        for (int i = 0; i < all.size(); i++) {
            if (i % 4 == 0) {
                if (row != null) wrap.add(row);
                row = row();
                row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
            }
            int at = i;
            // The chip of the current index starts selected. Its toggle stores its own index,
            // captured in the loop variable at, and rebuilds the view.
            Ui.Chip chip = new Ui.Chip(all.get(i).title(), i == source);
            chip.onToggle = () -> { source = at; reload(); };
            row.add(chip);
            row.add(Box.createHorizontalStrut(8));
        }
        // Adds the last row, which may be partly filled, since the loop only adds a row when the
        // next one starts.
        if (row != null) {
            row.add(Box.createHorizontalGlue());
            wrap.add(row);
        }
        return wrap;
    }

    /**
     * Reads the stored count through the same clamp as the field, so callers always get 1 to 50.
     */
    private int keep() {
        return clampKeep(String.valueOf(settings.worldBackupKeep));
    }

    /**
     * Trims and parses, and anything non-numeric becomes 5. The result is limited to 1..50, so "0"
     * gives 1 and "120" gives 50.
     */
    private static int clampKeep(String s) {
        int n;
        try { n = Integer.parseInt(s.trim()); } catch (NumberFormatException e) { n = 5; }
        return Math.max(1, Math.min(50, n));
    }

    /**
     * Turns a last-played epoch time in milliseconds into a relative label. Zero or negative means
     * the world was never opened.
     */
    private static String when(long lastPlayed) {
        if (lastPlayed <= 0) return Lang.t("ще не відкривали");
        // Whole days by integer division. For example, 36 hours ago gives 1 and shows "yesterday",
        // and a time in the future gives a negative count and shows "today".
        long days = (System.currentTimeMillis() - lastPlayed) / 86_400_000L;
        if (days <= 0) return Lang.t("сьогодні");
        if (days == 1) return Lang.t("вчора");
        if (days < 7) return days + Lang.t(" дн. тому");
        // From 7 days on it shows the plain date in the system time zone.
        return Instant.ofEpochMilli(lastPlayed).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    /**
     * Shared horizontal row with a 40 px height cap, used for the chips and the two rows of the
     * backup card.
     */
    private JPanel row() {
        JPanel r = new JPanel();
        r.setOpaque(false);
        r.setLayout(new BoxLayout(r, BoxLayout.X_AXIS));
        r.setAlignmentX(LEFT_ALIGNMENT);
        r.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        return r;
    }

    private JLabel caption(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Theme.SMALL_B);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    /** З переносами рядків: рядок пояснення ширший за панель. */
    private JLabel hint(String text) {
        JLabel l = new JLabel("<html><body width='560'>" + text + "</body></html>");
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    /**
     * Centered message card that stands in for the world list: the scan placeholder, the lock
     * reason or the empty-folder text.
     */
    private JComponent empty(String text) {
        Ui.Card c = new Ui.Card().bg(Theme.INPUT);
        c.setLayout(new BorderLayout());
        c.setBorder(BorderFactory.createEmptyBorder(22, 16, 22, 16));
        c.setAlignmentX(LEFT_ALIGNMENT);
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
        JLabel t = new JLabel(text, SwingConstants.CENTER);
        t.setFont(Theme.SMALL);
        t.setForeground(Theme.TEXT_DIM);
        c.add(t, BorderLayout.CENTER);
        return c;
    }

}
