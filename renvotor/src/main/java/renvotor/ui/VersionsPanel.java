/*
 * Shows the game versions known to VersionIndex as a filtered list of rows, rebuilding every row
 * on each reload. The search field and the two filter chips trigger reload, and the chips also
 * save their flags to Settings. refreshAsync refreshes the index on a daemon thread and reloads
 * afterwards through Ui.later. selectedId is shared state: pick and select set it and reload, and
 * each Row reads it once when built to decide its highlight. Row buttons pass the version to
 * onPick, then to onInstallLoader, onPlay or onVerify.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.Loaders;
import renvotor.util.Lang;

/** Вкладка «Версії»: список версій гри з фільтрами, пошуком і діями для кожної. */
public final class VersionsPanel extends JComponent {

    /** Список прийшов (чи не прийшов) — вибір можна відновлювати. */
    Runnable onLoaded;
    /** «Завантажувач»: версію вже вибрано, далі — майстер збірки. */
    Runnable onInstallLoader;
    /** «Перевірити файли» версії. */
    Consumer<VersionEntry> onVerify;

    private final VersionIndex index;
    private final Settings settings;
    private final Profiles profiles;
    private final Consumer<VersionEntry> onPick;
    private final Runnable onPlay;
    private final Consumer<String> log;

    /**
     * Holds the rows and the struts between them. reload clears it and fills it again.
     */
    private final JPanel list = new Ui.Column();
    private final JLabel counter = new JLabel();
    private final Ui.Field search = new Ui.Field(Lang.t("Пошук версії"), 16);
    /**
     * select turns null into an empty string, so this field is never null.
     */
    private String selectedId = "";
    /**
     * True while refreshAsync runs. It blocks a second refresh and stops reload from overwriting
     * the loading text in counter.
     */
    private boolean loading;

    public VersionsPanel(VersionIndex index, Settings settings, Profiles profiles,
                         Consumer<VersionEntry> onPick, Runnable onPlay, Consumer<String> log) {
        this.index = index;
        this.settings = settings;
        this.profiles = profiles;
        this.onPick = onPick;
        this.onPlay = onPlay;
        this.log = log;
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));
        add(header(), BorderLayout.NORTH);
        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        add(Ui.scroll(list), BorderLayout.CENTER);
        // The first reload shows only what the index already has. Nothing is fetched from the
        // network here.
        reload();
    }

    private JComponent header() {
        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
        top.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        JLabel title = new JLabel(Lang.t("Версії"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        top.add(title);
        top.add(Box.createHorizontalStrut(12));
        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        top.add(counter);
        top.add(Box.createHorizontalGlue());

        search.setMaximumSize(new Dimension(220, 34));
        // Every edit of the search text, including each typed character, triggers a full reload.
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { reload(); }
            @Override public void removeUpdate(DocumentEvent e) { reload(); }
            @Override public void changedUpdate(DocumentEvent e) { reload(); }
        });
        top.add(search);
        top.add(Box.createHorizontalStrut(10));
        Ui.Chip snapshots = new Ui.Chip(Lang.t("Снапшоти"), settings.showSnapshots);
        // The chip writes the flag into settings, saves at once, and rebuilds the list.
        snapshots.onToggle = () -> { settings.showSnapshots = snapshots.selected; settings.save(); reload(); };
        top.add(snapshots);
        top.add(Box.createHorizontalStrut(6));
        Ui.Chip old = new Ui.Chip(Lang.t("Старі"), settings.showOld);
        old.onToggle = () -> { settings.showOld = old.selected; settings.save(); reload(); };
        top.add(old);
        top.add(Box.createHorizontalStrut(8));
        var refresh = new Ui.IconBtn(Ui.IconBtn.Glyph.REFRESH, this::refreshAsync).size(30, 28);
        refresh.setToolTipText(Lang.t("Оновити список версій"));
        top.add(refresh);
        return top;
    }

    /** Свіжий список з мережі у фоні; потім показ і {@link #onLoaded} — і тоді, коли мережі немає. */
    public void refreshAsync() {
        // While a refresh is in progress, further calls return at once. The flag is cleared only
        // in the Ui.later task below.
        if (loading) return;
        loading = true;
        counter.setText(Lang.t("завантажуємо список…"));
        Thread t = new Thread(() -> {
            // Списки збірок завантажувачів теж беремо наново: порожній після збою мережі інакше лишився б до виходу.
            Loaders.clearCache();
            try {
                index.refresh();
            } catch (IOException | RuntimeException e) {
                // On failure the error is logged and the index is rescanned locally instead. In
                // both cases the reload and onLoaded below still run.
                log.accept(Lang.t("Список версій не оновився: ")
                        + (e.getMessage() == null ? e.toString() : e.getMessage()));
                index.rescanLocal();
            }
            Ui.later(() -> {
                // The flag is cleared before reload so that reload writes the count into counter
                // again.
                loading = false;
                reload();
                if (onLoaded != null) onLoaded.run();
            });
        }, "versions");
        t.setDaemon(true);
        t.start();
    }

    /** Перемальовує список з того, що вже знає індекс. */
    public void reload() {
        // The query is trimmed and lower-cased with Locale.ROOT, as ids are in visible, so search
        // ignores case. For example "PRE" finds "1.20-pre1".
        String q = search.getText().trim().toLowerCase(Locale.ROOT);
        // The index order is kept. Nothing is sorted here.
        List<VersionEntry> shown = index.all().stream().filter(v -> visible(v, q)).toList();
        list.removeAll();
        if (shown.isEmpty()) {
            // One message covers an index with no entries at all; the other covers search or
            // filters hiding every entry.
            JLabel empty = new JLabel(index.all().isEmpty()
                    ? Lang.t("Список версій ще не завантажено. Перевірте з'єднання й натисніть «Оновити».")
                    : Lang.t("Нічого не знайдено — змініть пошук чи фільтри."));
            empty.setFont(Theme.BODY);
            empty.setForeground(Theme.TEXT_DIM);
            empty.setBorder(BorderFactory.createEmptyBorder(24, 4, 4, 4));
            list.add(empty);
        }
        for (VersionEntry v : shown) {
            list.add(new Row(v));
            list.add(Box.createVerticalStrut(6));
        }
        // During a refresh the counter keeps its loading text.
        if (!loading) counter.setText(shown.size() + Lang.t(" шт."));
        list.revalidate();
        list.repaint();
    }

    /**
     * A version passes when its lower-cased id contains the query, which an empty query always
     * does, and its type is allowed. "snapshot" needs showSnapshots; "old_beta" and "old_alpha"
     * need showOld; any other type, such as "release", always passes.
     */
    private boolean visible(VersionEntry v, String q) {
        if (!q.isEmpty() && !v.id().toLowerCase(Locale.ROOT).contains(q)) return false;
        return switch (v.type()) {
            case "snapshot" -> settings.showSnapshots;
            case "old_beta", "old_alpha" -> settings.showOld;
            default -> true;
        };
    }

    /** Підсвічує рядок, нічого не викликаючи. */
    public void select(String id) {
        // A null id clears the highlight.
        selectedId = id == null ? "" : id;
        reload();
    }

    /** Версію щойно поставлено: позначки «встановлено» перечитуються з диска. */
    public void markInstalled(String id) {
        index.rescanLocal();
        reload();
    }

    /**
     * Sets the highlight before notifying onPick, then rebuilds the rows so the new Row objects
     * read the new selectedId.
     */
    private void pick(VersionEntry v) {
        selectedId = v.id();
        onPick.accept(v);
        reload();
    }

    /** Рядок версії: назва, тип і дата, позначка встановлення, дії. */
    private final class Row extends JComponent {
        /**
         * Fixed when the row is built. A changed selection appears only after reload builds new
         * rows.
         */
        private final boolean chosen;
        private boolean hover;

        Row(VersionEntry v) {
            chosen = v.id().equals(selectedId);
            setOpaque(false);
            setLayout(new BorderLayout(12, 0));
            setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 10));
            setPreferredSize(new Dimension(600, 56));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 56));
            setAlignmentX(LEFT_ALIGNMENT);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            JPanel texts = new JPanel();
            texts.setOpaque(false);
            texts.setLayout(new BoxLayout(texts, BoxLayout.Y_AXIS));
            JLabel id = new JLabel(v.id());
            id.setFont(Theme.BODY_B);
            id.setForeground(Theme.TEXT);
            texts.add(id);
            // Counts profiles whose versionId equals this id, so two packs on the same version
            // show a pack count of 2.
            long packs = profiles.all().stream().map((Profile p) -> p.versionId).filter(v.id()::equals).count();
            // Keeps the first ten characters of releaseTime, the yyyy-MM-dd part of an ISO
            // timestamp. A null or shorter value shows no date.
            String date = v.releaseTime() == null || v.releaseTime().length() < 10 ? "" : "  ·  " + v.releaseTime().substring(0, 10);
            JLabel note = new JLabel(v.prettyType() + date
                    + (v.installed() ? "  ·  " + Lang.t("встановлено") : "")
                    + (packs > 0 ? "  ·  " + Lang.t("збірок: ") + packs : ""));
            note.setFont(Theme.SMALL);
            note.setForeground(v.installed() ? Theme.ACCENT : Theme.TEXT_DIM);
            texts.add(note);
            add(texts, BorderLayout.CENTER);

            JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 4));
            actions.setOpaque(false);
            // The verify button exists only for installed versions, and it does nothing while
            // onVerify is null.
            if (v.installed()) {
                var verify = new Ui.IconBtn(Ui.IconBtn.Glyph.CHECK, () -> {
                    if (onVerify != null) onVerify.accept(v);
                }).size(30, 28);
                verify.setToolTipText(Lang.t("Перевірити файли версії"));
                actions.add(verify);
            }
            // Both buttons call pick first, so the owner already holds the version when
            // onInstallLoader or onPlay runs.
            var loader = new Ui.Btn(Lang.t("Завантажувач"), Ui.Kind.GHOST, () -> {
                pick(v);
                if (onInstallLoader != null) onInstallLoader.run();
            });
            loader.size(32, 14);
            actions.add(loader);
            var play = new Ui.Btn(Lang.t("Грати"), Ui.Kind.PRIMARY, () -> {
                pick(v);
                onPlay.run();
            });
            play.size(32, 16);
            actions.add(play);
            add(actions, BorderLayout.EAST);

            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
                // Pressing anywhere on the row picks it. Hover only changes the painted colour.
                @Override public void mousePressed(MouseEvent e) { pick(v); }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Paints on a copy of the Graphics and disposes of it, so smoothing and colour changes
            // do not carry over to child components.
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            // Fill order: the chosen row gets a translucent accent, otherwise the hover colour,
            // otherwise the card colour. The border follows chosen the same way.
            g2.setColor(chosen ? Theme.alpha(Theme.ACCENT, 24) : hover ? Theme.CARD_HOVER : Theme.CARD);
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 12, 12));
            g2.setColor(chosen ? Theme.alpha(Theme.ACCENT, 150) : Theme.LINE);
            // The outline is inset by half a pixel and is one pixel smaller, so the stroke falls
            // inside the component's bounds.
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() - 1, 12, 12));
            g2.dispose();
        }
    }
}
