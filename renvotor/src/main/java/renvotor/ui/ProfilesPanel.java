/*
 * Shows every profile as a card in a scrollable vertical list, under a header with a title, a
 * count and buttons for import, AI assembly and a new profile. reload() is the single refresh: it
 * adopts profiles found in the folder, then rebuilds all cards from profiles.sorted(). Each action
 * that changes profiles calls reload(), and one that yields a profile passes it to onPick so the
 * caller can select it; onPlay is fired only by a card's play button. Folder import parses on a
 * daemon thread and hands the result to Ui.later before it touches profiles or components. The
 * public fields servers and cloud are read only when AI assembly or deletion runs.
 */
package renvotor.ui;

import static renvotor.util.Lang.t;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.core.FolderImport;
import renvotor.core.Profile;
import renvotor.core.ProfileId;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.cloud.CloudSync;
import renvotor.core.drive.DrivePack;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.mods.Modpack;
import renvotor.core.server.Servers;

/** Список збірок (профілів): картки з плиткою, версією, завантажувачем і діями. */
public final class ProfilesPanel extends JComponent {

    /**
     * Shared profile store; cards and actions read and change it directly, and reload() reads its
     * sorted order and active profile.
     */
    private final Profiles profiles;
    private final VersionIndex index;
    private final Settings settings;
    /**
     * Called with the profile that should become selected after a pick, create, import, copy,
     * migrate or delete; after a delete it receives profiles.active().
     */
    private final Consumer<Profile> onPick;
    private final Consumer<Profile> onPlay;
    private final Consumer<String> log;

    /**
     * Holds the cards; it is emptied and refilled by each reload(), so no card outlives a refresh.
     */
    private final JPanel list = new JPanel();
    /**
     * Filled by reload() with the profile count, or left empty when there are none.
     */
    private final JLabel counter = new JLabel();

    /** Версія, яку майстер підставляє для нової збірки. */
    public String suggestedVersion = "";
    /** Сервери, які передаються в підбір збірки з ШІ. */
    public Servers servers;
    /** Хмарна синхронізація — щоб видалення чіпало і збірку на Диску. */
    public CloudSync cloud;

    /**
     * Builds the header and list, then calls reload() at once, so log must already accept messages
     * during construction.
     */
    public ProfilesPanel(Profiles profiles, VersionIndex index, Settings settings,
                         Consumer<Profile> onPick, Consumer<Profile> onPlay,
                         Consumer<String> log) {
        this.profiles = profiles;
        this.index = index;
        this.settings = settings;
        this.onPick = onPick;
        this.onPlay = onPlay;
        this.log = log;

        setOpaque(false);
        setLayout(new BorderLayout(0, 14));
        add(header(), BorderLayout.NORTH);

        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        var wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        // The list sits in NORTH so it keeps its preferred height instead of stretching to the
        // viewport, which keeps cards packed at the top.
        wrap.add(list, BorderLayout.NORTH);
        add(Ui.scroll(wrap), BorderLayout.CENTER);

        reload();
    }

    private JComponent header() {
        JPanel block = new JPanel();
        block.setOpaque(false);
        block.setLayout(new BoxLayout(block, BoxLayout.Y_AXIS));

        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
        top.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the button row at 40 px so the vertical BoxLayout of the header cannot stretch it.
        top.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        JLabel title = new JLabel(t("Збірки"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        top.add(title);
        top.add(Box.createHorizontalStrut(12));
        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        top.add(counter);
        // Glue pushes the three buttons to the right edge, away from the title and counter.
        top.add(Box.createHorizontalGlue());
        var importBtn = new Ui.Btn(t("Імпорт…"), Ui.Kind.GHOST, this::importProfile);
        importBtn.fixed(120, 34);
        top.add(importBtn);
        top.add(Box.createHorizontalStrut(8));
        var ai = new Ui.Btn(t("Зібрати з ШІ"), Ui.Kind.SOFT, this::assembleWithAi);
        ai.fixed(180, 34);
        top.add(ai);
        top.add(Box.createHorizontalStrut(8));
        var create = new Ui.Btn(t("Нова збірка"), Ui.Kind.PRIMARY, this::createProfile);
        create.fixed(180, 34);
        top.add(create);
        block.add(top);

        block.add(Box.createVerticalStrut(8));
        // The html width style makes the label wrap at 760 px; the text is split into three t()
        // calls, each looked up on its own.
        var hint = new JLabel(t("<html><body style='width:760px'>Збірка — це власна версія: ")
                + t("своя основа й завантажувач модів, окрема тека зі світами та модами, ")
                + t("персональна пам'ять, Java і аргументи запуску.</body></html>"));
        hint.setFont(Theme.SMALL);
        hint.setForeground(Theme.TEXT_DIM);
        hint.setAlignmentX(LEFT_ALIGNMENT);
        block.add(hint);
        return block;
    }

    /**
     * Refreshes the whole list: adopts profiles found in the folder (logging each), then rebuilds
     * the counter and cards from the current sorted order.
     */
    public void reload() {
        // Підбираємо збірки, знайдені в теці.
        for (Profile p : FolderImport.adopt(profiles))
            log.accept(t("Знайдено збірку в теці: «") + p.name + "»");

        list.removeAll();
        List<Profile> all = profiles.sorted();
        // With three profiles the counter reads "3" followed by the translated suffix; with none
        // it is blank.
        counter.setText(all.isEmpty() ? "" : all.size() + t(" шт."));

        // With no profiles a hint label takes the place of the cards.
        if (all.isEmpty()) {
            JLabel empty = new JLabel(t("Ще немає жодної збірки. Натисніть «Нова збірка» — ")
                    + t("лаунчер сам поставить Fabric, Quilt, Forge або NeoForge."));
            empty.setFont(Theme.BODY);
            empty.setForeground(Theme.TEXT_DIM);
            empty.setBorder(BorderFactory.createEmptyBorder(24, 4, 4, 4));
            empty.setAlignmentX(LEFT_ALIGNMENT);
            list.add(empty);
        } else {
            // The active card is chosen by reference equality, so only the very object returned by
            // active() is highlighted.
            var active = profiles.active();
            for (var p : all) {
                Card card = new Card(p, p == active);
                card.setAlignmentX(LEFT_ALIGNMENT);
                list.add(card);
                list.add(Box.createVerticalStrut(10));
            }
        }
        // After removeAll and add, Swing needs revalidate and repaint to lay out and show the new
        // cards.
        list.revalidate();
        list.repaint();
    }

    /** Відкрити майстер створення (з підказаною версією). */
    public void openWizard(String suggestedVersion) {
        // A null or blank argument keeps the earlier suggestedVersion; a given value stays set for
        // later createProfile calls too.
        if (suggestedVersion != null && !suggestedVersion.isBlank())
            this.suggestedVersion = suggestedVersion;
        createProfile();
    }

    /**
     * Opens the new-profile dialog; a blank suggestion is passed as null, and a null result
     * (nothing created) leaves the list untouched.
     */
    private void createProfile() {
        var window = SwingUtilities.getWindowAncestor(this);
        Profile p = NewProfileDialog.show(window, index, profiles, settings,
                    suggestedVersion.isBlank() ? null : suggestedVersion, log);
        if (p != null) {
            reload();
            onPick.accept(p);
        }
    }

    /** «Зібрати з ШІ»: після створення збірки оновлюємо список і вибираємо її. */
    private void assembleWithAi() {
        var window = SwingUtilities.getWindowAncestor(this);
        // Passes the current servers field as it stands; the callback reloads and selects each
        // profile the dialog creates.
        BuildAiDialog.show(window, profiles, servers, settings, index,
                p -> { reload(); onPick.accept(p); }, log);
    }

    /** Імпорт: тека з іншого лаунчера, модпак (.mrpack) або файл збірки. */
    private void importProfile() {
        // Checks run in order: a directory goes to folder import, a file that looks like a modpack
        // to the modpack dialog, anything else to profiles.importFrom.
        var file = FilePicker.folder(this,
                t("Виберіть файл збірки, модпак (.mrpack) або теку збірки з іншого лаунчера"), true);
        // Null means the picker was dismissed, so nothing happens.
        if (file == null) return;
        if (Files.isDirectory(file)) {
            importFolder(file);
            return;
        }
        if (Modpack.looksLikePack(file)) {
            Profile p = ModpackDialog.show(SwingUtilities.getWindowAncestor(this), file,
                    profiles, settings, index, log);
            if (p != null) {
                reload();
                onPick.accept(p);
            }
            return;
        }
        try {
            Profile p = profiles.importFrom(file);
            log.accept(t("Імпортовано збірку «") + p.name + "»");
            reload();
            onPick.accept(p);
        } catch (IOException | RuntimeException e) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this), t("Не вдалося імпортувати"),
                    e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** Імпорт теки у фоновому потоці; теку, що вже належить збірці, вдруге не імпортуємо. */
    private void importFolder(Path dir) {
        Window owner = SwingUtilities.getWindowAncestor(this);
        // The ownership check runs before any thread starts, so a folder already tied to a profile
        // is refused without parsing it.
        if (FolderImport.owned(profiles, dir)) {
            Dialogs.info(owner, t("Вже є"), t("Ця тека вже належить одній зі збірок."));
            return;
        }
        log.accept(t("Розбираємо теку «") + dir.getFileName() + "»…");
        // Parsing the folder may take a while, so it runs off the UI thread; only the result or an
        // error message leaves the thread.
        Thread thread = new Thread(() -> {
            Profile p = null;
            String error = null;
            try {
                p = FolderImport.fromFolder(dir, true);
                // A null result with no exception means the folder held nothing recognisable, and
                // that case gets its own message.
                if (p == null)
                    error = t("У цій теці немає ні модів, ні світів, ні опису версії — "
                            + "на збірку Minecraft не схоже.");
            } catch (IOException | RuntimeException e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            // Copies into locals that are not reassigned so the Ui.later lambda can capture them.
            Profile imported = p;
            String fail = error;
            // Profiles and components are changed only inside this callback, never on the worker
            // thread.
            Ui.later(() -> {
                if (imported == null) {
                    Dialogs.info(owner, t("Не вдалося імпортувати"), fail);
                    return;
                }
                // Прибираємо з теки позначку про видалення.
                try {
                    // Removes the removal marker file from the folder; a failure to delete is
                    // ignored and the import still goes ahead.
                    Files.deleteIfExists(dir.resolve(".renvotor-removed"));
                } catch (IOException ignored) {
                }
                profiles.add(imported);
                log.accept(t("Імпортовано збірку «") + imported.name + "» · "
                        + imported.loaderKind().title + " "
                        + (imported.loaderVersion.isBlank() ? imported.versionId : imported.loaderVersion));
                reload();
                onPick.accept(imported);
            });
        }, "folder-import");
        // A daemon thread does not keep the JVM running if the app exits mid-import.
        thread.setDaemon(true);
        thread.start();
    }

    private void openDir(Profile p) {
        FolderDialog.show(this, p.resolvedDir(settings), log);
    }

    private void openMods(Profile p) {
        // Opens the mods subfolder of the profile's resolved directory.
        FolderDialog.show(this, p.resolvedDir(settings).resolve("mods"), log);
    }

    /**
     * Deletes in one of three ways: refuses a profile locked out on Drive, asks where to delete a
     * profile shared through Drive, or else asks a plain confirmation.
     */
    private void deleteProfile(Profile p) {
        Window owner = SwingUtilities.getWindowAncestor(this);
        // Заблоковану збірку не видаляємо.
        if (DriveDelete.lockedOut(owner, settings, p.resolvedDir(settings), DrivePack.markerName(p), p.name)) return;
        // Збірку, спільну через Диск, питаємо, звідки саме видалити.
        DrivePack.Marker shared = DriveDelete.ours(cloud, settings, p.resolvedDir(settings),
                DrivePack.markerName(p));
        // A null answer cancels; any answer other than DRIVE removes the local entry, and any
        // answer other than LOCAL deletes from Drive, so an answer that is neither does both.
        if (shared != null) {
            var where = DriveDelete.ask(owner, t("Видалити збірку?"), p.name);
            if (where == null) return;
            if (where != DriveDelete.Where.DRIVE) {
                profiles.remove(p);
                FolderImport.forget(p);
                log.accept(t("Збірку «") + p.name + t("» видалено."));
                reload();
                onPick.accept(profiles.active());
            }
            if (where != DriveDelete.Where.LOCAL)
                DriveDelete.fromDrive(owner, cloud, shared, p.resolvedDir(settings),
                        DrivePack.markerName(p), p.name, log, this::reload);
            return;
        }
        // The message depends on isolated(): an isolated profile names its gameDir, which stays on
        // disk.
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                t("Видалити збірку?"),
                t("Збірку «") + p.name + t("» буде прибрано зі списку.\n")
                        + (p.isolated()
                        ? t("Її тека (") + p.gameDir + t(") залишиться на диску — світи не постраждають.")
                        : t("Файли версії та світи не змінюються.")),
                t("Видалити"))) return;
        // Removes the profile from the store first, then calls FolderImport.forget on it, before
        // refreshing and selecting the new active profile.
        profiles.remove(p);
        FolderImport.forget(p);
        log.accept(t("Збірку «") + p.name + t("» видалено."));
        reload();
        onPick.accept(profiles.active());
    }

    /** Картка однієї збірки. */
    private final class Card extends JComponent {
        private final Profile p;
        private final boolean active;
        /** Позначка Диска, коли збірка недоступна поточному профілю. */
        private final DrivePack.Marker lock;
        private boolean hover;

        Card(Profile p, boolean active) {
            this.p = p;
            this.active = active;
            DrivePack.Marker m = DrivePack.marker(p, settings);
            this.lock = m != null && !m.usableBy(ProfileId.current(settings)) ? m : null;
            setOpaque(false);
            setLayout(new BorderLayout(14, 0));
            setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 12));
            // Height is fixed at 88 px (preferred and maximum), so cards stack evenly while the
            // width follows the list.
            setPreferredSize(new Dimension(700, 88));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 88));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            add(new Tile(p), BorderLayout.WEST);
            add(texts(), BorderLayout.CENTER);
            add(actions(), BorderLayout.EAST);

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover = false;
                    repaint();
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    // Sets active and notifies onPick before reload(), so the rebuilt cards
                    // highlight this profile; this card itself is dropped by that reload.
                    profiles.setActive(p);
                    onPick.accept(p);
                    reload();
                }
            });
        }

        /**
         * Three stacked lines: name with an optional star, loader badge with version, then status
         * or the lock notice.
         */
        private JComponent texts() {
            JPanel col = new JPanel();
            col.setOpaque(false);
            col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));

            JLabel name = new JLabel((p.favorite ? "★  " : "") + p.name);
            name.setFont(Theme.H3);
            name.setForeground(Theme.TEXT);
            name.setAlignmentX(LEFT_ALIGNMENT);
            col.add(name);
            col.add(Box.createVerticalStrut(4));

            // Рядок з версією і бейджем завантажувача.
            JPanel meta = new JPanel();
            meta.setOpaque(false);
            meta.setLayout(new BoxLayout(meta, BoxLayout.X_AXIS));
            meta.setAlignmentX(LEFT_ALIGNMENT);
            LoaderKind kind = p.loaderKind();
            JLabel badge = new JLabel(kind.title);
            badge.setFont(Theme.SMALL_B);
            badge.setForeground(kind.colour);
            meta.add(badge);
            meta.add(Box.createHorizontalStrut(8));
            JLabel version = new JLabel("·  " + p.versionId);
            version.setFont(Theme.SMALL);
            version.setForeground(Theme.TEXT_SOFT);
            meta.add(version);
            meta.add(Box.createHorizontalGlue());
            col.add(meta);
            col.add(Box.createVerticalStrut(4));

            // The status always has folder mode and play time; last-played text and the note are
            // added only when non-empty and non-blank.
            StringBuilder status = new StringBuilder();
            status.append(p.isolated() ? t("окрема тека") : t("спільна тека"));
            status.append("  ·  ").append(p.playTimeText());
            if (!p.lastPlayedText().isEmpty()) status.append("  ·  ").append(p.lastPlayedText());
            if (p.note != null && !p.note.isBlank()) status.append("  ·  ").append(p.note);

            // A locked card shows the owner from the marker, drawn in the danger colour, instead
            // of the status.
            JLabel note = new JLabel(lock != null
                    ? t("Лише в профілі ") + lock.owner()
                    + t(": увійдіть у нього, щоб користуватися")
                    : status.toString());
            note.setFont(Theme.SMALL);
            note.setForeground(lock != null ? Theme.DANGER : Theme.TEXT_DIM);
            note.setAlignmentX(LEFT_ALIGNMENT);
            col.add(note);
            return col;
        }

        private JComponent actions() {
            JPanel row = new JPanel();
            row.setOpaque(false);
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
            // Заблоковану збірку лише показуємо — без дій.
            if (lock != null) return row;
            var play = new Ui.Btn(t("Грати"), Ui.Kind.PRIMARY, () -> onPlay.accept(p));
            play.size(34, 18);
            row.add(play);
            row.add(Box.createHorizontalStrut(10));
            var settingsBtn = new Ui.IconBtn(Ui.IconBtn.Glyph.GEAR, () -> {
                // The pick and reload run only when the dialog returns true.
                if (ProfileSettingsDialog.show(SwingUtilities.getWindowAncestor(ProfilesPanel.this),
                        p, profiles, settings, log)) {
                    // Picked first: the rebuilt cards then mark this pack as the active one.
                    onPick.accept(p);
                    reload();
                }
            }).size(28, 26);
            row.add(settingsBtn);

            var folder = new Ui.IconBtn(Ui.IconBtn.Glyph.FOLDER, () -> openDir(p)).size(28, 26);
            row.add(folder);
            var mods = new Ui.IconBtn(Ui.IconBtn.Glyph.PLUS, () -> openMods(p)).size(28, 26);
            row.add(mods);
            var migrate = new Ui.IconBtn(Ui.IconBtn.Glyph.REFRESH,
                    () -> MigrateDialog.show(SwingUtilities.getWindowAncestor(ProfilesPanel.this), p,
                            profiles, settings, index, np -> {
                                reload();
                                onPick.accept(np);
                            }, log)).size(28, 26);
            migrate.setToolTipText(t("Перенести на нову версію Minecraft"));
            row.add(migrate);
            var copy = new Ui.IconBtn(Ui.IconBtn.Glyph.COPY, () -> {
                // The duplicate is added to the store and selected; the original stays in the
                // list.
                Profile np = p.duplicate();
                profiles.add(np);
                log.accept(t("Створено копію збірки «") + p.name + "»");
                reload();
                onPick.accept(np);
            }).size(28, 26);
            row.add(copy);
            var remove = new Ui.IconBtn(Ui.IconBtn.Glyph.TRASH, () -> deleteProfile(p))
                    .colors(Theme.alpha(Theme.DANGER, 60), Theme.TEXT_DIM)
                    .size(28, 26);
            row.add(remove);
            return row;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            int w = getWidth(), h = getHeight();
            // Fill precedence: active beats hover, which beats the plain card colour.
            g2.setColor(active ? Theme.alpha(Theme.ACCENT, 24)
                    : hover ? Theme.CARD_HOVER : Theme.CARD);
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 14, 14));
            g2.setColor(active ? Theme.alpha(Theme.ACCENT, 150) : Theme.LINE);
            // The outline is inset by half a pixel and shrunk by one so the 1 px stroke stays
            // inside the component bounds.
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, 14, 14));
            g2.dispose();
        }
    }

    /** Плитка збірки: градієнт за відтінком, перша літера назви і значок завантажувача. */
    private static final class Tile extends JComponent {
        private final Profile p;

        Tile(Profile p) {
            this.p = p;
            setOpaque(false);
            setPreferredSize(new Dimension(56, 56));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            // The tile is a square of the smaller side, left-aligned and centred vertically; at
            // 56×70 it is 56 px with y = 7.
            int d = Math.min(getWidth(), getHeight());
            int x = 0, y = (getHeight() - d) / 2;
            Color c1 = Color.getHSBColor(p.hue / 360f, 0.55f, 0.66f);
            // The second colour is the hue shifted by 32 degrees, wrapped: hue 350 gives (350 +
            // 32) % 360 = 22.
            Color c2 = Color.getHSBColor(((p.hue + 32) % 360) / 360f, 0.60f, 0.42f);
            g2.setPaint(new GradientPaint(x, y, c1, x + d, y + d, c2));
            g2.fill(new RoundRectangle2D.Float(x, y, d, d, d * 0.3f, d * 0.3f));

            // Uses "?" for a null or empty name, otherwise the first character in upper case.
            String letter = (p.name == null || p.name.isEmpty()) ? "?"
                    : p.name.substring(0, 1).toUpperCase();
            g2.setColor(new Color(255, 255, 255, 230));
            g2.setFont(Theme.H1.deriveFont(d * 0.46f));
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(letter,
                    x + (d - fm.stringWidth(letter)) / 2f,
                    y + (d - fm.getHeight()) / 2f + fm.getAscent());

            // Маленький значок із позначкою завантажувача.
            LoaderKind kind = p.loaderKind();
            // Vanilla profiles get no badge.
            if (kind != LoaderKind.VANILLA) {
                g2.setFont(Theme.SMALL_B);
                // The badge is the text width plus 10 px, which leaves 5 px padding on each side.
                int tw = g2.getFontMetrics().stringWidth(kind.badge) + 10;
                g2.setColor(Theme.alpha(Theme.INK, 220));
                // The badge sits at the bottom-right corner of the square, 15 px tall; its x uses
                // d − tw, which relies on x being 0.
                g2.fill(new RoundRectangle2D.Float(d - tw, y + d - 15, tw, 15, 7, 7));
                g2.setColor(kind.colour);
                // The baseline is 4 px above the square's bottom, inside the 15 px badge.
                g2.drawString(kind.badge, d - tw + 5, y + d - 4);
            }
            g2.dispose();
        }
    }
}
