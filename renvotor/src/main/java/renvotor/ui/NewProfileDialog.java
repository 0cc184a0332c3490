/*
 * Builds the new-profile dialog plus form helpers that the migration dialog also uses. show
 * assembles captioned rows with add and refills the loader build list through loadBuilds whenever
 * the loader or game version changes. On Create it validates the input, builds a Profile with
 * versionId, adds it to profiles and returns it. loadBuilds fetches on a daemon thread and uses a
 * counter stored on the combo box to drop replies overtaken by a newer request.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.LoaderVersion;
import renvotor.core.loaders.Loaders;
import renvotor.util.Lang;

/** Майстер нової збірки: назва, версія гри, завантажувач і його збірка, тека, пам'ять. */
public final class NewProfileDialog {

    /** Завантажувачі, з яких буває клієнт. */
    static final LoaderKind[] CLIENT_LOADERS = {LoaderKind.VANILLA, LoaderKind.FABRIC, LoaderKind.QUILT,
            LoaderKind.FORGE, LoaderKind.NEOFORGE};

    private NewProfileDialog() {}

    /** Рядок списку: назва і тьмяна примітка під нею. */
    static class SimpleRenderer<T> implements ListCellRenderer<T> {
        private final Function<T, String> title;
        private final Function<T, String> note;
        /**
         * One panel and two labels are reused for every cell; each call only resets their text and
         * colours.
         */
        private final JPanel cell = new JPanel();
        private final JLabel top = new JLabel();
        private final JLabel bottom = new JLabel();

        SimpleRenderer(Function<T, String> title, Function<T, String> note) {
            this.title = title;
            this.note = note;
            cell.setLayout(new BoxLayout(cell, BoxLayout.Y_AXIS));
            cell.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
            top.setFont(Theme.BODY);
            bottom.setFont(Theme.SMALL);
            cell.add(top);
            cell.add(bottom);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
                                                      boolean selected, boolean focus) {
            top.setText(value == null ? " " : title.apply(value));
            String n = value == null ? "" : note.apply(value);
            bottom.setText(n);
            // A null or empty note hides the second label, so the cell takes one line.
            bottom.setVisible(n != null && !n.isEmpty());
            top.setForeground(Theme.TEXT);
            bottom.setForeground(Theme.TEXT_DIM);
            // The tinted background is set on every call but painted only when the cell is opaque,
            // which happens only when the row is selected.
            cell.setOpaque(selected);
            cell.setBackground(Theme.alpha(Theme.ACCENT, 60));
            return cell;
        }
    }

    /** Створює збірку, додає її й повертає; null — передумали. */
    public static Profile show(Window owner, VersionIndex index, Profiles profiles, Settings settings,
                               String suggestedVersion, Consumer<String> log) {
        // Returns null if the dialog closes without Create; otherwise the returned profile has
        // already been added and logged.
        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        Ui.Field name = new Ui.Field(Lang.t("Назва збірки"), 24);
        add(body, Lang.t("Назва"), name);

        JComboBox<String> version = combo();
        // Релізи з переліку Mojang; збірки завантажувачів на диску теж мають тип "release".
        for (VersionEntry v : index.all()) if (v.isRelease() && v.url() != null) version.addItem(v.id());
        // Підказана версія може бути й не релізом, і навіть збіркою завантажувача.
        if (suggestedVersion != null && !suggestedVersion.isBlank()) {
            // A loader id is reduced to its game version; a version missing from the release list
            // is inserted at the top so it can still be selected.
            String mc = gameVersion(suggestedVersion);
            // The cast holds because combo creates the box with its default model.
            if (((javax.swing.DefaultComboBoxModel<String>) version.getModel()).getIndexOf(mc) < 0) version.insertItemAt(mc, 0);
            version.setSelectedItem(mc);
        }
        add(body, Lang.t("Версія Minecraft"), version);

        String[] titles = new String[CLIENT_LOADERS.length];
        for (int i = 0; i < titles.length; i++) titles[i] = CLIENT_LOADERS[i].title;
        Ui.Segment loader = new Ui.Segment(titles, 0);
        add(body, Lang.t("Завантажувач модів"), loader);

        JComboBox<LoaderVersion> build = builds();
        JLabel buildNote = note(" ");
        JPanel buildBox = new JPanel(new BorderLayout(0, 4));
        buildBox.setOpaque(false);
        buildBox.add(build, BorderLayout.CENTER);
        buildBox.add(buildNote, BorderLayout.SOUTH);
        // The whole row is kept so the loader refresh can hide it for vanilla.
        JComponent buildRow = add(body, Lang.t("Збірка завантажувача"), buildBox);

        Ui.Toggle own = new Ui.Toggle(true);
        add(body, Lang.t("Окрема тека (свої світи й моди)"), own);

        Ui.Slider ram = new Ui.Slider(0, 16384, 512, 0);
        JComponent ramBox = ram(ram);
        add(body, Lang.t("Пам'ять для гри"), ramBox);

        Ui.Field noteField = new Ui.Field(Lang.t("Примітка (не обов'язково)"), 24);
        add(body, Lang.t("Примітка"), noteField);
        body.add(Box.createVerticalGlue());

        JLabel error = note(" ");
        error.setForeground(Theme.DANGER);
        body.add(error);
        body.add(Box.createVerticalStrut(8));

        // Runs once at start and on every loader or version change; because loadBuilds clears the
        // list, any earlier build choice is replaced by the recommended one.
        Runnable loadBuilds = () -> {
            LoaderKind kind = CLIENT_LOADERS[loader.getSelected()];
            buildRow.setVisible(kind != LoaderKind.VANILLA);
            loadBuilds(build, kind, (String) version.getSelectedItem(), "", buildNote);
        };
        loader.onChange(i -> loadBuilds.run());
        version.addActionListener(e -> loadBuilds.run());
        loadBuilds.run();

        JDialog dialog = Dialogs.custom(owner, Lang.t("Нова збірка"), body, 560, 620);
        Profile[] result = {null};
        // Checks run in order (name, version, build), and only the first problem is shown.
        Ui.Btn create = new Ui.Btn(Lang.t("Створити"), Ui.Kind.PRIMARY, () -> {
            LoaderKind kind = CLIENT_LOADERS[loader.getSelected()];
            Object mc = version.getSelectedItem();
            LoaderVersion b = (LoaderVersion) build.getSelectedItem();
            if (name.getText().isBlank()) { error.setText(Lang.t("Дайте збірці назву.")); return; }
            if (mc == null) { error.setText(Lang.t("Виберіть версію Minecraft.")); return; }
            if (kind != LoaderKind.VANILLA && b == null) { error.setText(Lang.t("Виберіть збірку завантажувача.")); return; }
            Profile p = new Profile();
            p.name = name.getText().trim();
            p.loader = kind.name();
            p.loaderVersion = b == null ? "" : b.id();
            p.versionId = versionId(kind, mc.toString(), b);
            p.ramMb = ram.get();
            p.note = noteField.getText().trim();
            // The hue comes from the name's hash, so equal names get the same colour.
            p.hue = Math.abs(p.name.hashCode()) % 360;
            // The isolated folder is computed from the filled-in profile before it is added.
            if (own.get()) p.gameDir = profiles.isolatedDirFor(p).toString();
            profiles.add(p);
            DriveHint.created(p);
            log.accept(Lang.t("Створено збірку «") + p.name + "» · " + p.versionId);
            result[0] = p;
            dialog.dispose();
        });
        body.add(row(null, new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, dialog::dispose).fixed(140, 40), create.fixed(160, 40)));
        dialog.setVisible(true);
        // Non-null only if Create ran before setVisible returned.
        return result[0];
    }

    /** Id версії, під яким збірку ставить завантажувач (так само його читає {@link Loaders#gameVersionOf}). */
    static String versionId(LoaderKind kind, String mc, LoaderVersion b) {
        // b is dereferenced for every kind except the default, so callers must supply a build for
        // those kinds. For example, FABRIC with build "0.15.0" and mc "1.20.1" gives
        // "fabric-loader-0.15.0-1.20.1"; FORGE uses the build's label instead of its id, and
        // NEOFORGE ignores mc.
        return switch (kind) {
            case FABRIC -> "fabric-loader-" + b.id() + "-" + mc;
            case QUILT -> "quilt-loader-" + b.id() + "-" + mc;
            case FORGE -> mc + "-forge-" + b.label();
            case NEOFORGE -> "neoforge-" + b.id();
            default -> mc;
        };
    }

    /** Версія гри в id збірки завантажувача ("fabric-loader-0.15.0-1.20.1" → "1.20.1"). */
    private static String gameVersion(String id) {
        // An id the loader parser cannot read yields a blank result, so the id is returned
        // unchanged; plain release ids pass through this way.
        LoaderKind kind = LoaderKind.detect(id);
        String mc = Loaders.gameVersionOf(kind, id, "");
        return mc.isBlank() ? id : mc;
    }

    /** Випадний список у кольорах теми. */
    static <T> JComboBox<T> combo() {
        JComboBox<T> box = new JComboBox<>();
        box.setBackground(Theme.INPUT);
        box.setForeground(Theme.TEXT);
        box.setFont(Theme.BODY);
        return box;
    }

    /** Список збірок завантажувача з позначками «рекомендована» / «бета». */
    static JComboBox<LoaderVersion> builds() {
        JComboBox<LoaderVersion> box = combo();
        // Recommended builds are marked, other non-stable builds are marked beta, and stable
        // non-recommended builds get no suffix; the note is always empty, so each row is one line.
        box.setRenderer(new SimpleRenderer<>(v -> v.label() + (v.recommended() ? "  ·  " + Lang.t("рекомендована")
                : v.stable() ? "" : "  ·  " + Lang.t("бета")), v -> ""));
        return box;
    }

    /**
     * Заповнює список збірок з мережі, поза потоком вікна; відповідь, що запізнилася (вибір уже
     * змінили), відкидає. Вибирає {@code keep}, а без неї — рекомендовану.
     */
    static void loadBuilds(JComboBox<LoaderVersion> box, LoaderKind kind, String mc, String keep, JLabel note) {
        // Clearing the list and bumping the counter happen even on the early return, so a reply
        // still in flight for an earlier request is discarded.
        box.removeAllItems();
        // The counter lives as a client property on the box itself, so each box tracks its own
        // requests; a missing property counts as 0.
        int mine = (box.getClientProperty(ASK) instanceof Integer n ? n : 0) + 1;
        box.putClientProperty(ASK, mine);
        if (kind == LoaderKind.VANILLA || mc == null) return;
        note.setText(Lang.t("Завантажуємо список збірок…"));
        Thread t = new Thread(() -> {
            List<LoaderVersion> found;
            String fail = null;
            try {
                // Network or parse failures become an empty list plus a message that is shown in
                // note.
                found = Loaders.list(kind, mc);
            } catch (IOException | RuntimeException e) {
                found = List.of();
                fail = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            List<LoaderVersion> list = found;
            String problem = fail;
            Ui.later(() -> {
                // The check runs on the event thread; a stale reply changes neither the list nor
                // the note.
                if (!Integer.valueOf(mine).equals(box.getClientProperty(ASK))) return;
                for (LoaderVersion v : list) box.addItem(v);
                // The first build whose id equals keep is selected; with an empty keep, the first
                // recommended build is. If nothing matches, the first added item stays selected.
                for (LoaderVersion v : list) if (v.id().equals(keep) || keep.isEmpty() && v.recommended()) { box.setSelectedItem(v); break; }
                // The note shows the failure, a notice that no builds exist, or a single space
                // that keeps the label's height.
                note.setText(problem != null ? Lang.t("Список не завантажився: ") + problem
                        : list.isEmpty() ? kind.title + Lang.t(" для ") + mc + Lang.t(" немає") : " ");
            });
        }, "loader-list");
        t.setDaemon(true);
        t.start();
    }

    private static final String ASK = "renvotor.builds";

    /** Повзунок пам'яті з підписом: 0 — як у налаштуваннях лаунчера. */
    static JComponent ram(Ui.Slider ram) {
        JLabel text = note("");
        // 0 means the launcher's own setting; any other value is megabytes shown as gigabytes with
        // one decimal, e.g. 3584 becomes 3.5.
        Runnable label = () -> text.setText(ram.get() == 0 ? Lang.t("як у налаштуваннях")
                : String.format(java.util.Locale.ROOT, "%.1f", ram.get() / 1024.0) + Lang.t(" ГБ"));
        ram.onChange(v -> label.run());
        label.run();
        JPanel box = new JPanel(new BorderLayout(10, 0));
        box.setOpaque(false);
        box.add(ram, BorderLayout.CENTER);
        box.add(text, BorderLayout.EAST);
        return box;
    }

    /** Рядок поруч: кнопки чи поля; null — розпірка, що забирає вільне місце. */
    static JPanel row(JComponent... items) {
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(0f);
        // The height cap stops a vertical BoxLayout from stretching the row.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        // A null item adds horizontal glue, so row(null, a, b) pushes a and b to the right edge
        // with 8-pixel gaps between them; no gap is placed before the glue or before the first
        // item.
        for (JComponent c : items) {
            // Кнопки однієї висоти; без сталого розміру рядок BoxLayout стискає їх.
            if (c instanceof Ui.Btn b && !b.isMinimumSizeSet()) b.fixed(b.getPreferredSize().width, 40);
            if (row.getComponentCount() > 0 && c != null) row.add(Box.createHorizontalStrut(8));
            row.add(c == null ? Box.createHorizontalGlue() : c);
        }
        return row;
    }

    /**
     * Puts a small caption above field with a 4-pixel gap and 10 pixels below it, appends the row
     * to body, and returns it so a caller can hide the whole row.
     */
    static JComponent add(JPanel body, String caption, JComponent field) {
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.Y_AXIS));
        row.setAlignmentX(0f);
        JLabel c = new JLabel(caption);
        c.setFont(Theme.SMALL_B);
        c.setForeground(Theme.TEXT_DIM);
        c.setAlignmentX(0f);
        row.add(c);
        row.add(Box.createVerticalStrut(4));
        field.setAlignmentX(0f);
        // Перемикач лишається свого розміру, решта тягнеться на всю ширину.
        if (!(field instanceof Ui.Toggle))
            field.setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(34, field.getPreferredSize().height)));
        row.add(field);
        row.add(Box.createVerticalStrut(10));
        // Capping the row at its preferred height makes the vertical BoxLayout give spare space to
        // the glue instead of stretching the rows.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
        body.add(row);
        return row;
    }

    static JLabel note(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(0f);
        return l;
    }
}
