/*
 * Lists the PNG and JPEG files in the screenshots folder of one chosen source: the shared game
 * directory or a profile's own directory. reload rebuilds the source chips, then scans the folder
 * on a background thread. A generation counter throws away the result of any scan that a newer
 * reload has overtaken. Action buttons are enabled only while the list has a selection. View, Save
 * as and Delete work on local files. Share flattens and scales the image on a worker thread,
 * uploads it as JPEG through CloudSync, and copies the returned link to the clipboard.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.cloud.CloudSync;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Вкладка «Скріншоти»: знімки з {@code screenshots/} спільної теки гри або окремої теки збірки —
 * плитками з мініатюрами. Переглянути, зберегти копію, видалити, відкрити теку
 * й поділитися посиланням через кабінет (знімок іде туди як JPEG).
 */
public final class ScreenshotsPanel extends JComponent {

    /** Найбільша ширина знімка, що йде в кабінет; більші зменшуються. */
    private static final int SHARE_WIDTH = 1920;

    private final Profiles profiles;
    private final Settings settings;
    private final Consumer<String> log;

    /** Ставиться після створення; null або без входу — ділитися нема як. */
    public CloudSync cloud;

    private final JLabel counter = new JLabel();
    private final JPanel chips = new JPanel();
    /**
     * Holds the screenshot paths shown by the list; only the reload callback clears and refills
     * it.
     */
    private final DefaultListModel<Path> model = new DefaultListModel<>();
    private final JList<Path> list = new JList<>(model);
    private final JLabel empty = new JLabel("", SwingConstants.CENTER);
    /**
     * Every bottom action button, registered through action(), so buttons() can enable or disable
     * them together.
     */
    private final List<Ui.Btn> needSelection = new ArrayList<>();

    /** Обрана тека гри; -1 — ще не обрано (тоді тека активної збірки). */
    private int source = -1;
    /** Покоління читання: запізнілий результат старого читання не показуємо. */
    private int generation;
    /**
     * Set while an upload is in progress, so repeated Share clicks are ignored until the result
     * comes back.
     */
    private boolean sharing;

    /**
     * A selectable folder: the chip title and the root directory that contains screenshots/.
     */
    private record Source(String title, Path dir) {}

    public ScreenshotsPanel(Profiles profiles, Settings settings, Consumer<String> log) {
        this.profiles = profiles;
        this.settings = settings;
        this.log = log;
        setOpaque(false);
        setLayout(new BorderLayout(0, 12));
        add(header(), BorderLayout.NORTH);

        JPanel centre = new JPanel(new BorderLayout(0, 10));
        centre.setOpaque(false);
        chips.setOpaque(false);
        chips.setLayout(new BoxLayout(chips, BoxLayout.X_AXIS));
        centre.add(chips, BorderLayout.NORTH);

        list.setOpaque(false);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The tile renderer and the list's tile layout come from FileTiles.
        list.setCellRenderer(FileTiles.renderer(p -> p, p -> false));
        FileTiles.apply(list, true, 0);
        list.addListSelectionListener(e -> buttons());
        // A double click opens the viewer only when it lands inside a cell. locationToIndex
        // returns the nearest row even for clicks in the empty area below the tiles, so the cell
        // bounds are checked as well.
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = list.locationToIndex(e.getPoint());
                if (e.getClickCount() == 2 && row >= 0 && list.getCellBounds(row, row).contains(e.getPoint()))
                    view();
            }
        });
        JPanel shots = new JPanel(new BorderLayout());
        shots.setOpaque(false);
        empty.setFont(Theme.BODY);
        empty.setForeground(Theme.TEXT_DIM);
        empty.setBorder(BorderFactory.createEmptyBorder(30, 0, 10, 0));
        // The empty-state label sits above the list and is shown only when the scan finds no
        // images.
        shots.add(empty, BorderLayout.NORTH);
        shots.add(Ui.scroll(list), BorderLayout.CENTER);
        centre.add(shots, BorderLayout.CENTER);
        add(centre, BorderLayout.CENTER);
        add(actions(), BorderLayout.SOUTH);
        reload();
    }

    private JComponent header() {
        JPanel head = new JPanel();
        head.setOpaque(false);
        head.setLayout(new BoxLayout(head, BoxLayout.X_AXIS));
        JLabel title = new JLabel(Lang.t("Скріншоти"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        head.add(title);
        head.add(Box.createHorizontalStrut(12));
        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        head.add(counter);
        head.add(Box.createHorizontalGlue());
        Ui.Btn folder = new Ui.Btn(Lang.t("Тека"), Ui.Kind.GHOST,
                () -> BackupsDialog.open(current().dir().resolve("screenshots"), log));
        folder.fixed(100, 40).font(Theme.SMALL_B);
        head.add(folder);
        head.add(Box.createHorizontalStrut(8));
        Ui.Btn again = new Ui.Btn(Lang.t("Оновити"), Ui.Kind.GHOST, this::reload);
        again.fixed(140, 40).font(Theme.SMALL_B);
        head.add(again);
        return head;
    }

    private JComponent actions() {
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.add(action(Lang.t("Переглянути"), Ui.Kind.SOFT, this::view, 140));
        row.add(Box.createHorizontalStrut(8));
        row.add(action(Lang.t("Поділитися посиланням"), Ui.Kind.PRIMARY, this::share, 220));
        row.add(Box.createHorizontalStrut(8));
        row.add(action(Lang.t("Зберегти як…"), Ui.Kind.GHOST, this::saveAs, 150));
        row.add(Box.createHorizontalGlue());
        row.add(action(Lang.t("Видалити"), Ui.Kind.DANGER, this::delete, 120));
        buttons();
        return row;
    }

    private Ui.Btn action(String text, Ui.Kind kind, Runnable act, int w) {
        Ui.Btn b = new Ui.Btn(text, kind, act);
        b.fixed(w, 38).font(Theme.SMALL_B);
        needSelection.add(b);
        return b;
    }

    private void buttons() {
        // Called on every selection change and after each scan, so no action can run with an empty
        // selection.
        for (Ui.Btn b : needSelection) b.setOn(!list.isSelectionEmpty());
    }

    /** Спільна тека й окремі теки збірок, без повторів. */
    private List<Source> sources() {
        List<Source> out = new ArrayList<>();
        out.add(new Source(Lang.t("Спільна тека"), settings.resolvedGameDir()));
        for (Profile p : profiles.all()) {
            Path d = p.resolvedDir(settings);
            if (out.stream().noneMatch(s -> s.dir().equals(d))) out.add(new Source(p.name, d));
        }
        return out;
    }

    /**
     * Resolves the source index. When it is -1 or beyond the current list (for example, after a
     * profile was removed), it picks the entry whose directory matches the active profile, or the
     * shared directory if none matches.
     */
    private Source current() {
        List<Source> all = sources();
        if (source < 0 || source >= all.size()) {
            source = 0;
            Profile active = profiles.active();
            for (int i = 0; active != null && i < all.size(); i++)
                if (all.get(i).dir().equals(active.resolvedDir(settings))) source = i;
        }
        return all.get(source);
    }

    /** Перечитати знімки обраної теки (у фоні). */
    public void reload() {
        // current() has to run before the chips are built, because it may reset source, and the
        // chip loop compares against that value.
        Source src = current();
        List<Source> all = sources();
        chips.removeAll();
        // With only the shared folder there is nothing to choose, so no chips are shown.
        if (all.size() > 1) {
            for (int i = 0; i < all.size(); i++) {
                int at = i;
                Ui.Chip chip = new Ui.Chip(all.get(i).title(), i == source);
                // Captures the loop index in at, because a lambda cannot capture the changing loop
                // variable; the toggle selects that source and rescans.
                chip.onToggle = () -> { source = at; reload(); };
                chips.add(chip);
                chips.add(Box.createHorizontalStrut(8));
            }
        }
        chips.add(Box.createHorizontalGlue());
        chips.revalidate();
        chips.repaint();

        // Each reload takes a new generation number. A scan that finishes after a newer reload
        // started sees a mismatch and leaves the list alone, so the view never jumps back to a
        // previous folder.
        int mine = ++generation;
        Path dir = src.dir().resolve("screenshots");
        Thread t = new Thread(() -> {
            List<Path> shots = read(dir);
            Ui.later(() -> {
                if (mine != generation) return;
                model.clear();
                long total = 0;
                for (Path p : shots) {
                    model.addElement(p);
                    // File sizes are summed here; a file that vanished or cannot be read adds 0
                    // rather than aborting the list.
                    try { total += Files.size(p); } catch (IOException ignored) { }
                }
                // Shows, for example, "12 шт. · разом 8.4 MB"; the counter is blank when the
                // folder is empty.
                counter.setText(shots.isEmpty() ? "" : shots.size() + Lang.t(" шт.   ·   разом ") + Theme.humanBytes(total));
                empty.setText(Lang.t("Скріншотів тут ще немає. У грі їх робить клавіша F2."));
                empty.setVisible(shots.isEmpty());
                buttons();
            });
        }, "screenshots-scan");
        t.setDaemon(true);
        t.start();
    }

    /** Картинки теки, новіші першими. */
    private static List<Path> read(Path dir) {
        // A missing folder, or any listing error, gives an empty list, which shows the empty-state
        // hint instead of an error.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            // Matches the extensions png, jpg and jpeg case-insensitively on the whole name, and
            // skips subfolders and other files.
            return files.filter(p -> Files.isRegularFile(p)
                            && p.getFileName().toString().toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g)"))
                    .sorted(Comparator.comparingLong(ScreenshotsPanel::modified).reversed()).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    private static long modified(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            // An unreadable modification time counts as 0, which sorts that file after all others
            // in the newest-first order.
            return 0;
        }
    }

    private Window owner() {
        return SwingUtilities.getWindowAncestor(this);
    }

    private void view() {
        Path shot = list.getSelectedValue();
        // Uses only the first selected item when several are selected.
        if (shot != null) FilesPanel.showImage(owner(), shot);
    }

    private void saveAs() {
        Path shot = list.getSelectedValue();
        if (shot == null) return;
        Path to = FilePicker.save(this, Lang.t("Зберегти скріншот"), shot.getFileName().toString());
        if (to == null) return;
        try {
            // Overwrites an existing target file; the file picker is expected to have handled
            // confirmation.
            Files.copy(shot, to, StandardCopyOption.REPLACE_EXISTING);
            log.accept(Lang.t("Скріншот збережено: ") + to);
        } catch (IOException e) {
            // Falls back to the exception's toString when it has no message, so the dialog never
            // shows "null".
            Dialogs.info(owner(), Lang.t("Не вдалося зберегти"), e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private void delete() {
        List<Path> chosen = list.getSelectedValuesList();
        // The confirm text names the file for a single selection and gives a count for several.
        if (chosen.isEmpty() || !Dialogs.confirm(owner(), Lang.t("Видалити скріншоти?"),
                chosen.size() == 1 ? chosen.get(0).getFileName().toString()
                        : Lang.t("Вибрано знімків: ") + chosen.size(), Lang.t("Видалити"))) return;
        // Deletes one file at a time and logs each failure without stopping, then rescans so the
        // list matches the disk.
        for (Path p : chosen) {
            try {
                Files.deleteIfExists(p);
                log.accept(Lang.t("Скріншот видалено: ") + p.getFileName());
            } catch (IOException e) {
                log.accept(Lang.t("Не вдалося видалити: ") + p.getFileName());
            }
        }
        reload();
    }

    /** Знімок іде в кабінет JPEG-ом (альфа — на біле тло), посилання — у буфер обміну. */
    private void share() {
        Path shot = list.getSelectedValue();
        if (shot == null || sharing) return;
        if (cloud == null || !cloud.signedIn()) {
            Dialogs.info(owner(), Lang.t("Потрібен вхід"),
                    Lang.t("Посилання на скріншот дає кабінет RenvoTor. Увійдіть у профіль — і ділитися можна буде звідси."));
            return;
        }
        sharing = true;
        log.accept(Lang.t("Завантажуємо скріншот у кабінет: ") + shot.getFileName());
        // Copies the field into a local so the worker keeps the same CloudSync even if the cloud
        // field is reassigned during the upload.
        CloudSync link = cloud;
        Thread t = new Thread(() -> {
            String url = null, error = null;
            try {
                BufferedImage img = ImageIO.read(shot.toFile());
                // ImageIO.read returns null for files it cannot decode; turning that into an
                // IOException sends it through the same error path as upload failures.
                if (img == null) throw new IOException(Lang.t("це не картинка або вона пошкоджена"));
                BufferedImage rgb = flatten(img);
                url = link.shareShot(jpeg(rgb), rgb.getWidth(), rgb.getHeight(),
                        shot.getFileName().toString().replaceFirst("\\.[^.]+$", ""));
            } catch (IOException e) {
                error = CloudSync.message(e);
            } catch (RuntimeException e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            // Copies into effectively final locals so the Ui.later lambda can capture them.
            String done = url, fail = error;
            Ui.later(() -> {
                // Cleared before the result is handled, whether it succeeded or failed, so sharing
                // can be retried.
                sharing = false;
                if (fail != null) {
                    log.accept(Lang.t("Не вдалося поділитися скріншотом: ") + fail);
                    Dialogs.info(owner(), Lang.t("Не вдалося поділитися"), fail);
                    return;
                }
                OS.copyToClipboard(done);
                log.accept(Lang.t("Посилання на скріншот (скопійовано): ") + done);
                Dialogs.info(owner(), Lang.t("Посилання скопійовано"), done);
            });
        }, "screenshot-share");
        t.setDaemon(true);
        t.start();
    }

    /** RGB без прозорості, не ширше {@link #SHARE_WIDTH}: у JPEG альфа стала б чорною. */
    private static BufferedImage flatten(BufferedImage src) {
        // The scale factor is capped at 1 so images are only ever shrunk. For example, 3840×2160
        // gives s = 0.5 and becomes 1920×1080, while 1280×720 stays unchanged.
        double s = Math.min(1, SHARE_WIDTH / (double) src.getWidth());
        int w = Math.max(1, (int) Math.round(src.getWidth() * s)), h = Math.max(1, (int) Math.round(src.getHeight() * s));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        // Fills with white before drawing, so transparent pixels blend onto white in the RGB
        // result.
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static byte[] jpeg(BufferedImage rgb) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no JPEG writer is available for the image; this turns
        // that into an IOException.
        if (!ImageIO.write(rgb, "jpg", out)) throw new IOException("JPEG");
        return out.toByteArray();
    }
}
