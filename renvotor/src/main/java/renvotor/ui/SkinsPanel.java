/*
 * A Swing tab that keeps a library of skin images, shows the selected one as a turning 3D figure
 * and applies it to the active account. Skins enter the library from a file picker, dropped files,
 * a nickname lookup or the editor. Each of these sets `selected` and calls reload, which rebuilds
 * the labels, button states and rows from the Skins store. Applying depends on the account type: a
 * Microsoft account uploads on a worker thread, while an offline nick records the choice, shares
 * it to the cloud when signed in, and copies it into a modded build the user picks. The `busy`
 * flag is set before the upload or the in-game install and cleared in done on the event thread;
 * background results come back through Ui.later.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;

import renvotor.auth.Account;
import renvotor.auth.Accounts;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.cloud.Cloud;
import renvotor.core.cloud.CloudSync;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.MclSkin;
import renvotor.core.skins.InGameSkin;
import renvotor.core.skins.Skin;
import renvotor.core.skins.SkinImport;
import renvotor.core.skins.SkinRender;
import renvotor.core.skins.Skins;
import renvotor.util.Lang;

/** Вкладка скінів: перегляд у 3D, зберігання, застосування по акаунту. */
public final class SkinsPanel extends JComponent {

    /**
     * Library store: lists, finds, adds, renames and removes skins, and records which skin is
     * chosen for each account.
     */
    private final Skins skins;
    /**
     * Gives the active account (possibly null) and is saved after a successful upload.
     */
    private final Accounts accounts;
    /** Збірки — куди можна покласти скін для гри з офлайн-ніком. */
    private final Profiles profiles;
    /**
     * Used only to resolve each build's directory in builds().
     */
    private final Settings settings;
    /**
     * Receives status lines from the event thread, and also directly from worker threads in share
     * and putInGame.
     */
    private final Consumer<String> log;

    /**
     * The single 3D preview, refreshed by reload and by the arm-model switch.
     */
    private final Viewer viewer = new Viewer();
    /**
     * Column of Row components plus spacers, cleared and refilled on every reload.
     */
    private final JPanel list = new JPanel();
    /**
     * Library size next to the title, blank when the library is empty.
     */
    private final JLabel counter = new JLabel();
    /**
     * Line under the viewer naming the active account, its type and, for offline nicks, the builds
     * that already hold its skin.
     */
    private final JLabel target = new JLabel();
    private final JLabel note = new JLabel();
    /**
     * Enabled only with a selection, an active account and no job running; its text changes during
     * a job and done restores it.
     */
    private final Ui.Btn apply;
    /** Прибирає скін офлайн-ніка зі збірки. */
    private final Ui.Btn clearGame;
    /**
     * Arm switch: index 0 maps to CLASSIC and 1 to SLIM, both when reload reads the selection and
     * when onChange writes it.
     */
    private final Ui.Segment model;

    /** Скін, вибраний у списку й показаний у переглядачі. */
    private Skin selected;
    /** true, поки скін вивантажується або ставиться у гру — кнопка не дає натиснути вдруге. */
    private boolean busy;

    /**
     * Кабінет у хмарі: якщо в нього увійшли, скін офлайн-ніка надсилається туди, щоб його
     * бачили інші гравці RenvoTor. Може бути null.
     */
    public CloudSync cloud;

    public SkinsPanel(Skins skins, Accounts accounts, Profiles profiles,
                      Settings settings, Consumer<String> log) {
        this.skins = skins;
        this.accounts = accounts;
        this.profiles = profiles;
        this.settings = settings;
        this.log = log;
        // These three must exist before left() runs below, because that method places them on the
        // card.
        this.apply = new Ui.Btn(Lang.t("Поставити скін"), Ui.Kind.PRIMARY, this::applySkin);
        this.clearGame = new Ui.Btn(Lang.t("Прибрати з гри"), Ui.Kind.GHOST, this::clearInGame);
        this.model = new Ui.Segment(new String[]{Lang.t("Звичайні руки"), Lang.t("Тонкі руки")}, 0);
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));

        add(header(), BorderLayout.NORTH);

        JPanel body = new JPanel(new BorderLayout(16, 0));
        body.setOpaque(false);
        body.add(left(), BorderLayout.WEST);
        body.add(right(), BorderLayout.CENTER);
        add(body, BorderLayout.CENTER);

        // Does nothing without a selection; otherwise it stores the new model and re-renders the
        // preview at once, so the figure changes arms before the list rebuilds.
        model.onChange(i -> {
            if (selected == null) return;
            skins.setModel(selected, i == 1 ? Skin.Model.SLIM : Skin.Model.CLASSIC);
            viewer.show(selected);
            // Якщо це скін, обраний для офлайн-ніка, нова модель рук теж іде в кабінет.
            Account active = accounts.active();
            // The cloud copy is refreshed only for an offline account whose chosen skin is this
            // one; idOf keeps a missing choice from causing a null dereference.
            if (active != null && !active.isMicrosoft() && selected.id.equals(idOf(skins.chosenFor(active)))) {
                share(active, selected, true);
            }
            // Rebuilds the rows so the changed model shows in the row caption.
            reload();
        });
        // First fill of labels, selection and list.
        reload();
    }

    /**
     * Title and counter sit on the left, and the glue pushes the three add buttons to the right;
     * the note paragraph goes underneath.
     */
    private JComponent header() {
        JPanel head = new JPanel();
        head.setOpaque(false);
        head.setLayout(new BoxLayout(head, BoxLayout.Y_AXIS));

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        // Caps the row height so the vertical BoxLayout does not stretch it.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        row.setAlignmentX(LEFT_ALIGNMENT);

        JLabel title = new JLabel(Lang.t("Скіни"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        row.add(title);
        row.add(Box.createHorizontalStrut(12));
        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        row.add(counter);
        row.add(Box.createHorizontalGlue());

        Ui.Btn file = new Ui.Btn(Lang.t("Додати з файлу"), Ui.Kind.PRIMARY, this::addFromFile);
        file.fixed(180, 40).font(Theme.SMALL_B);
        row.add(file);
        row.add(Box.createHorizontalStrut(10));
        Ui.Btn byNick = new Ui.Btn(Lang.t("Узяти за ніком"), Ui.Kind.SOFT, this::addFromNick);
        byNick.fixed(180, 40).font(Theme.SMALL_B);
        row.add(byNick);
        row.add(Box.createHorizontalStrut(10));
        // null opens the editor on an empty canvas.
        Ui.Btn draw = new Ui.Btn(Lang.t("Намалювати скін"), Ui.Kind.SOFT, () -> openEditor(null));
        draw.fixed(190, 40).font(Theme.SMALL_B);
        row.add(draw);
        row.add(Box.createHorizontalStrut(10));

        head.add(row);
        head.add(Box.createVerticalStrut(8));
        note.setFont(Theme.SMALL);
        note.setForeground(Theme.TEXT_DIM);
        note.setAlignmentX(LEFT_ALIGNMENT);
        head.add(note);
        return head;
    }

    /**
     * Card with the viewer in the centre and the account line, arm switch, buttons and hint below
     * it.
     */
    private JComponent left() {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BorderLayout(0, 10));
        card.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        // In the WEST slot of BorderLayout only the 320 width counts; the height is stretched to
        // fill.
        card.setPreferredSize(new Dimension(320, 100));
        card.add(viewer, BorderLayout.CENTER);

        JPanel bottom = new JPanel();
        bottom.setOpaque(false);
        bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));

        target.setFont(Theme.SMALL);
        target.setForeground(Theme.TEXT_SOFT);
        target.setAlignmentX(LEFT_ALIGNMENT);
        bottom.add(target);
        bottom.add(Box.createVerticalStrut(8));

        model.setAlignmentX(LEFT_ALIGNMENT);
        model.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        bottom.add(model);
        bottom.add(Box.createVerticalStrut(8));

        apply.setAlignmentX(LEFT_ALIGNMENT);
        // 292 is the card's 320 width minus the 14-pixel border on each side.
        apply.fixed(292, 42);
        bottom.add(apply);
        bottom.add(Box.createVerticalStrut(6));
        clearGame.setAlignmentX(LEFT_ALIGNMENT);
        clearGame.fixed(292, 34).font(Theme.SMALL_B);
        bottom.add(clearGame);
        bottom.add(Box.createVerticalStrut(6));

        JLabel hint = new JLabel(Lang.t("Тягніть мишею, щоб покрутити"));
        hint.setFont(Theme.SMALL);
        hint.setForeground(Theme.TEXT_DIM);
        hint.setAlignmentX(LEFT_ALIGNMENT);
        bottom.add(hint);

        card.add(bottom, BorderLayout.SOUTH);
        return card;
    }

    /**
     * The list goes at the NORTH of the wrapper, and the wrapper is made scrollable through
     * Ui.scroll.
     */
    private JComponent right() {
        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        JPanel wrap = new Ui.Column();
        wrap.add(list, BorderLayout.NORTH);
        return Ui.scroll(wrap);
    }

    /**
     * The one refresh path for the tab. It reads the active account, rewrites the texts, repairs
     * the selection, syncs the arm switch and the buttons, then rebuilds every row.
     */
    public void reload() {
        Account account = accounts.active();

        note.setText(Lang.t("<html><body width='640'>Підійде будь-яка картинка з розкроєм скіна: ")
                + Lang.t("64×64, HD 128×128, старий 64×32, PNG чи JPG — лаунчер сам зведе її до ")
                + Lang.t("потрібного розміру й угадає розкрій рук. Microsoft-акаунту скін іде у ")
                + Lang.t("службу Minecraft, офлайн-ніку — у збірку з модом MCL Skin, і в грі ви ")
                + Lang.t("теж зі своїм скіном.</body></html>"));

        // Назви збірок, де вже лежить скін офлайн-ніка.
        String inGame = account != null && !account.isMicrosoft() ? inGameNames(account) : "";

        // Three cases: no account, a Microsoft account, or an offline nick. Only the last can get
        // the " · у грі: " suffix. For example, an offline "Steve" whose skin sits in builds A and
        // B ends with "у грі: A, B".
        target.setText(account == null
                ? Lang.t("Акаунт не вибрано")
                : account.isMicrosoft()
                        ? Lang.t("Для акаунта ") + account.name + Lang.t("  ·  Microsoft")
                        : Lang.t("Для акаунта ") + account.name + Lang.t("  ·  офлайн")
                          + (inGame.isBlank() ? "" : Lang.t("  ·  у грі: ") + inGame));
        // For a Microsoft account or no account, inGame is "", so the clear button stays off.
        clearGame.setOn(!inGame.isBlank() && !busy);

        List<Skin> all = skins.all();
        // For example, three skins give "3 шт."; an empty library gives a blank label.
        counter.setText(all.isEmpty() ? "" : all.size() + Lang.t(" шт."));

        // Якщо вибраного скіна немає, беремо обраний для акаунта або перший у списку.
        if (selected == null || skins.find(selected.id) == null) {
            // The selection is replaced when it is null or no longer in the store, for instance
            // after removal. The account's chosen skin wins, then the first skin, then null.
            Skin chosen = skins.chosenFor(account);
            selected = chosen != null ? chosen : (all.isEmpty() ? null : all.get(0));
        }
        model.setSelected(selected != null && selected.model == Skin.Model.SLIM ? 1 : 0, false);
        apply.setOn(selected != null && account != null && !busy);
        // show(null) clears the texture, so the viewer paints its placeholder text.
        viewer.show(selected);

        list.removeAll();
        if (all.isEmpty()) {
            list.add(empty());
        } else {
            for (Skin s : all) {
                // A row counts as picked when it is the same object or shares the id, so a
                // selection held as an older Skin instance still highlights. The third argument
                // marks the account's chosen skin.
                list.add(new Row(s, s == selected || s.id.equals(selected == null ? "" : selected.id),
                        s.id.equals(idOf(skins.chosenFor(account)))));
                list.add(Box.createVerticalStrut(8));
            }
        }
        // After removeAll and add, revalidate and repaint make Swing lay out and draw the new
        // children.
        list.revalidate();
        list.repaint();
    }

    /**
     * Null-safe id used in the equality checks against the chosen skin.
     */
    private static String idOf(Skin skin) {
        return skin == null ? "" : skin.id;
    }

    private JComponent empty() {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 116));

        JLabel head = new JLabel(Lang.t("Бібліотека порожня"));
        head.setFont(Theme.H3);
        head.setForeground(Theme.TEXT);
        head.setAlignmentX(LEFT_ALIGNMENT);
        card.add(head);
        card.add(Box.createVerticalStrut(8));

        JLabel hint = new JLabel(Lang.t("<html><body width='560'>Перетягніть сюди картинку ")
                + Lang.t("зі скіном або візьміть її кнопкою «Додати з файлу»: підійде і звичайний ")
                + Lang.t("64×64, і HD 128×128, і старий 64×32 — лаунчер зведе будь-який до потрібного ")
                + Lang.t("розміру. Скін гравця можна взяти й за його ніком.</body></html>"));
        hint.setFont(Theme.BODY);
        hint.setForeground(Theme.TEXT_SOFT);
        hint.setAlignmentX(LEFT_ALIGNMENT);
        card.add(hint);
        return card;
    }

    /**
     * A null path means the picker was cancelled. When addFile throws, `selected` has not been
     * assigned yet, so the selection and list stay as they were and only the dialog appears.
     */
    private void addFromFile() {
        Path path = FilePicker.open(this, Lang.t("Виберіть картинку зі скіном"),
                "png", "jpg", "jpeg", "bmp", "gif");
        if (path == null) return;
        try {
            Skin added = skins.addFile(path);
            selected = added;
            log.accept(Lang.t("Скін додано: ") + added.name + "   ·   " + added.source);
            reload();
        } catch (IOException error) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Скін не додано"), error.getMessage());
        }
    }

    /**
     * Відкрити редактор скіна. null — порожнє полотно, скін — почати з його картинки.
     * Збережене з'являється в бібліотеці й стає вибраним.
     */
    private void openEditor(Skin from) {
        // The image is read before the editor opens, so an unreadable file stops here with a
        // dialog.
        BufferedImage source = null;
        if (from != null) {
            try {
                source = skins.image(from);
            } catch (IOException e) {
                Dialogs.info(SwingUtilities.getWindowAncestor(this), Lang.t("Редактор скіна"),
                        Lang.t("Не вдалося відкрити скін: ") + e.getMessage());
                return;
            }
        }
        // When editing an existing skin, its model and name are passed on; the callback makes the
        // saved skin the selection.
        SkinEditor.show(SwingUtilities.getWindowAncestor(this), skins, source,
                from == null ? null : from.model, from == null ? "" : from.name, made -> {
                    selected = made;
                    log.accept(Lang.t("Скін збережено в бібліотеці: ") + made.name);
                    reload();
                });
    }

    /**
     * The prompt validates the text with Account::validateNick. A null or blank result ends the
     * action.
     */
    private void addFromNick() {
        String nick = Dialogs.prompt(SwingUtilities.getWindowAncestor(this),
                Lang.t("Скін за ніком"),
                Lang.t("Лаунчер візьме скін гравця з відкритого довідника Mojang. ")
                        + Lang.t("Це працює лише для ліцензійних ніків."),
                Lang.t("нік у Minecraft"), "", Account::validateNick);
        if (nick == null || nick.isBlank()) return;

        log.accept(Lang.t("Шукаємо скін гравця ") + nick + "…");
        // The lookup runs on a worker thread so the event thread does not wait on the network. The
        // store is changed on the worker, while the selection and reload happen on the event
        // thread through Ui.later.
        Thread worker = new Thread(() -> {
            try {
                BufferedImage image = Skins.byNick(nick.trim());
                Skin added = skins.add(image, nick.trim(),
                        Lang.t("нік ") + nick.trim(), null);
                Ui.later(() -> {
                    selected = added;
                    log.accept(Lang.t("Скін узято: ") + added.name);
                    reload();
                });
            } catch (IOException | RuntimeException error) {
                // Falls back to toString for exceptions that carry no message.
                String text = error.getMessage() == null ? error.toString() : error.getMessage();
                Ui.later(() -> Dialogs.info(SwingUtilities.getWindowAncestor(this),
                        Lang.t("Скін не знайдено"), text));
            }
        }, "skin-by-nick");
        // As a daemon thread, a pending lookup does not keep the JVM alive at exit.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Nothing happens without a selection or an account, or while a job is running.
     */
    private void applySkin() {
        Account account = accounts.active();
        if (selected == null || account == null || busy) return;

        if (!account.isMicrosoft()) {
            // Офлайн-нік: скін обирається в лаунчері, іде в кабінет і кладеться у збірку.
            skins.choose(account, selected);
            // Calls Avatars.forget for this account right after the choice changes.
            Avatars.forget(account);
            log.accept(Lang.t("Скін обрано для офлайн-ніка ") + account.name);
            // reload runs before share and putInGame, so the list already highlights the new
            // choice when the build dialog asks where to put it.
            reload();
            share(account, selected, true);
            putInGame(account, selected);
            return;
        }

        // busy and the disabled button are set before the thread starts, so a second click cannot
        // start a second upload.
        busy = true;
        apply.setOn(false);
        apply.setText(Lang.t("Вивантажуємо…"));
        // Captures the skin because the user may click another row while the upload runs, which
        // changes `selected`.
        Skin pending = selected;

        Thread worker = new Thread(() -> {
            try {
                // The returned text is used only for the log line; when it is blank, the skin's
                // name is logged instead.
                String profile = skins.upload(account, pending);
                accounts.save();
                Ui.later(() -> {
                    Avatars.forget(account);
                    log.accept(Lang.t("Скін поставлено в Minecraft: ") + (profile.isBlank() ? pending.name : profile));
                    done(Lang.t("Скін поставлено"), Lang.t("Готово. Скін уже на серверах Mojang — його бачать усі."));
                });
            } catch (IOException | RuntimeException error) {
                String text = error.getMessage() == null ? error.toString() : error.getMessage();
                Ui.later(() -> done(Lang.t("Скін не поставлено"), text));
            }
        }, "skin-upload");
        worker.setDaemon(true);
        worker.start();
    }

    /** Прибрати скін офлайн-ніка з вибраної збірки; мод MCL Skin лишається на місці. */
    private void clearInGame() {
        // Only an account and an idle panel are required; the account type is not checked here,
        // but reload keeps the button off for Microsoft accounts.
        Account account = accounts.active();
        if (account == null || busy) return;

        // Collects only the builds that hold a skin for this nick. The choice key is the directory
        // path string, and the label is the build title.
        List<Dialogs.Choice> mine = new ArrayList<>();
        for (Where where : builds()) {
            if (InGameSkin.hasSkin(where.dir(), account.name)) {
                mine.add(new Dialogs.Choice(where.dir().toString(), where.title()));
            }
        }
        // With nothing to clear, it returns quietly, with no dialog.
        if (mine.isEmpty()) return;

        String chosen = Dialogs.choose(SwingUtilities.getWindowAncestor(this),
                Lang.t("Звідки прибрати скін"),
                Lang.t("Лаунчер видалить лише сам PNG. Мод лишиться на місці — ")
                        + Lang.t("він не заважає й може знадобитися знову."),
                mine);
        if (chosen == null || chosen.isBlank()) return;

        // Path.of turns the chosen key back into the directory string built above.
        boolean removed = InGameSkin.clear(Path.of(chosen), account.name);
        log.accept(removed
                ? Lang.t("Скін прибрано з гри: ") + chosen
                : Lang.t("Скін у грі не знайдено: ") + chosen);

        // The cloud copy is removed only when a file was really deleted, no build holds the skin
        // any more (inGameNames rescans the disk after the deletion), and the cloud is signed in.
        // A failure is only logged.
        if (removed && inGameNames(account).isEmpty() && cloud != null && cloud.signedIn()) {
            // Скіна більше немає в жодній збірці — прибираємо його й з кабінету.
            String nick = account.name;
            Thread un = new Thread(() -> {
                try {
                    cloud.unshareSkin(nick);
                } catch (IOException error) {
                    log.accept(Lang.t("Скін не надіслано в кабінет: ") + CloudSync.message(error));
                }
            }, "skin-unshare");
            un.setDaemon(true);
            un.start();
        }
        reload();
    }

    /**
     * Надіслати скін офлайн-ніка в кабінет, щоб його бачили інші гравці RenvoTor.
     * warn — показати діалог, якщо нік зайнятий.
     */
    public void share(Account account, Skin skin, boolean warn) {
        // Returns quietly when there is no signed-in cloud, a Microsoft account or no skin, so
        // callers can call it without checking.
        if (cloud == null || !cloud.signedIn()) return;
        if (account == null || account.isMicrosoft() || skin == null) return;
        String nick = account.name;
        Thread worker = new Thread(() -> {
            try {
                // The success line is logged only when shareSkin returns true. The skin file and
                // the slim flag are sent with the nick.
                if (cloud.shareSkin(nick, skin.file(), skin.model == Skin.Model.SLIM)) {
                    log.accept(Lang.t("Скін іде й у кабінет: інші гравці з RenvoTor побачать його на тому самому сервері.") + "  ·  " + nick);
                }
            } catch (IOException error) {
                String text = CloudSync.message(error);
                log.accept(Lang.t("Скін не надіслано в кабінет: ") + text);
                // A dialog appears only for the "nick_taken" code and only when warn is set; every
                // other error is just logged.
                if (error instanceof Cloud.CloudException ce && "nick_taken".equals(ce.code) && warn) {
                    Ui.later(() -> Dialogs.info(SwingUtilities.getWindowAncestor(this),
                            Lang.t("Нік зайнятий"), text));
                }
            }
        }, "skin-share");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Runs on the event thread. It clears busy and restores the label before reload, so reload
     * turns the buttons back on, and only then shows the message.
     */
    private void done(String title, String message) {
        busy = false;
        apply.setText(Lang.t("Поставити скін"));
        reload();
        Dialogs.info(SwingUtilities.getWindowAncestor(this), title, message);
    }

    /**
     * Returns without changes unless the user confirms.
     */
    private void removeSkin(Skin skin) {
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Видалити скін?"),
                skin.name + Lang.t("\nФайл зникне з теки лаунчера."),
                Lang.t("Видалити"))) return;
        skins.remove(skin);
        // Clearing the selection lets reload fall back to the chosen or first skin.
        if (selected == skin) selected = null;
        log.accept(Lang.t("Скін видалено: ") + skin.name);
        reload();
    }

    private void renameSkin(Skin skin) {
        // The validator rejects a blank name; null means the dialog was cancelled.
        String name = Dialogs.prompt(SwingUtilities.getWindowAncestor(this),
                Lang.t("Назва скіна"), Lang.t("Як його називати у списку."),
                Lang.t("назва"), skin.name,
                value -> value == null || value.isBlank() ? Lang.t("Впишіть назву") : null);
        if (name == null) return;
        skins.rename(skin, name);
        reload();
    }

    /** Підключити перетягування файлів на панель. */
    public void installDrop() {
        // Accepts only drops that carry a file list; other data flavours are refused in canImport.
        setTransferHandler(new TransferHandler() {
            @Override
            public boolean canImport(TransferSupport support) {
                return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }

            @SuppressWarnings("unchecked")
            @Override
            public boolean importData(TransferSupport support) {
                if (!canImport(support)) return false;
                try {
                    List<File> files = (List<File>) support.getTransferable()
                            .getTransferData(DataFlavor.javaFileListFlavor);
                    for (File file : files) {
                        // Files whose names do not look like images are skipped without a message.
                        if (!SkinImport.looksLikeImage(file.getName())) continue;
                        // Each dropped image becomes the selection in turn, so the last one wins.
                        // An exception stops the loop at that file. Files already added stay in
                        // the library and show after the reload in the catch.
                        selected = skins.addFile(file.toPath());
                        log.accept(Lang.t("Скін додано: ") + selected.name + "   ·   " + selected.source);
                    }
                    reload();
                    return true;
                } catch (Exception error) {
                    log.accept(Lang.t("Скін не додано: ") + error.getMessage());
                    reload();
                    return false;
                }
            }
        });
    }

    /** Лице обраного для акаунта скіна (null, якщо скін не вибрано або не читається). */
    public static BufferedImage faceOf(Skins skins, Account account, int size) {
        // A static helper that needs no panel. It reads the chosen file straight from disk, and
        // any read or render failure gives null, so callers must handle null.
        Skin chosen = skins.chosenFor(account);
        if (chosen == null) return null;
        try {
            // ImageIO.read returns null for an unsupported format; that case falls into the
            // RuntimeException branch if SkinRender.face throws.
            return SkinRender.face(ImageIO.read(chosen.file().toFile()), size);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private void showAiDialog() {
        SkinAiDialog.show(SwingUtilities.getWindowAncestor(this), skins, made -> {
            selected = made;
            reload();
        }, log);
    }

    /* ============================== 3D ============================== */

    /** Переглядач скіна: обертова 3D-модель, яку можна крутити мишею. */
    private final class Viewer extends JComponent {

        /**
         * A null texture means nothing to draw, and paintComponent shows the placeholder instead.
         */
        private BufferedImage texture;
        private Skin.Model kind = Skin.Model.CLASSIC;
        /**
         * Starts turned 25 degrees so the first frame shows some of the side; pitch starts level.
         */
        private double yaw = 25;
        private double pitch;
        private boolean dragging;
        private int lastX;
        private int lastY;
        /** Неспішне обертання, доки мишу не схопили. */
        private final Timer spin = new Timer(60, event -> {
            // Every 60 ms the figure turns 1.2 degrees, so a full turn takes 300 ticks, or 18
            // seconds. Ticks are skipped while dragging, with no texture, or when the viewer is
            // not showing.
            if (dragging || texture == null || !isShowing()) return;
            yaw = (yaw + 1.2) % 360;
            repaint();
        });

        Viewer() {
            setOpaque(false);
            setPreferredSize(new Dimension(292, 340));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            MouseAdapter drag = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    dragging = true;
                    lastX = event.getX();
                    lastY = event.getY();
                }

                @Override
                public void mouseReleased(MouseEvent event) {
                    dragging = false;
                }

                @Override
                public void mouseDragged(MouseEvent event) {
                    // 0.8 degrees per pixel, so a 100-pixel drag turns the figure 80 degrees.
                    // Java's % keeps the sign, so yaw can become negative, within -360 to 360.
                    yaw = (yaw + (event.getX() - lastX) * 0.8) % 360;
                    // 0.5 degrees per pixel, clamped to ±70, so the figure cannot tip over.
                    pitch = Math.max(-70, Math.min(70, pitch + (event.getY() - lastY) * 0.5));
                    lastX = event.getX();
                    lastY = event.getY();
                    repaint();
                }
            };
            addMouseListener(drag);
            addMouseMotionListener(drag);
        }

        /**
         * show(null) leaves `kind` as it was; only the texture is cleared.
         */
        void show(Skin skin) {
            if (skin == null) {
                texture = null;
                repaint();
                return;
            }
            // The model is set before the image loads, so a failed read still leaves the matching
            // model for the next successful show.
            kind = skin.model;
            try {
                texture = skins.image(skin);
            } catch (IOException error) {
                texture = null;
            }
            repaint();
        }

        @Override
        public void addNotify() {
            // The timer runs only while the viewer is in a displayable hierarchy.
            super.addNotify();
            spin.start();
        }

        @Override
        public void removeNotify() {
            // Stopping the timer here keeps a detached viewer from ticking forever.
            spin.stop();
            super.removeNotify();
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Works on a copy so colour and rendering hints do not leak into other painting; the
            // copy is disposed on both return paths.
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            int w = getWidth();
            int h = getHeight();

            g2.setColor(Theme.INPUT);
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 12, 12));

            if (texture == null) {
                g2.setColor(Theme.TEXT_DIM);
                g2.setFont(Theme.SMALL);
                String msg = Lang.t("скін не вибрано");
                // Centred horizontally by the string's width, with the baseline at mid-height.
                g2.drawString(msg, (w - g2.getFontMetrics().stringWidth(msg)) / 2f, h / 2f);
                g2.dispose();
                return;
            }

            // Тінь під ногами — щоб модель стояла на чомусь, а не висіла в темряві.
            g2.setColor(Theme.alpha(Color.BLACK, 60));
            // A 92×20 ellipse centred horizontally, with its top 46 pixels above the bottom edge.
            g2.fillOval(w / 2 - 46, h - 46, 92, 20);

            // The figure gets the component size minus margins. For example, the preferred 292×340
            // gives a 268×300 image drawn at (12,12), leaving 28 pixels below it for the shadow.
            BufferedImage body = SkinRender.body(texture, kind, w - 24, h - 40, yaw, pitch);
            g2.drawImage(body, 12, 12, null);
            g2.dispose();
        }
    }

    /** Рядок одного скіна у списку: мініатюра, підписи й кнопки. */
    private final class Row extends JComponent {

        /**
         * `picked` means this is the selection, and decides the fill and border colour in
         * paintComponent.
         */
        private final Skin skin;
        private final boolean picked;
        /** true, якщо цей скін обрано для активного акаунта: назва підсвічується акцентом. */
        private final boolean active;
        /**
         * Rendered once per row at 44×64, turned 20 degrees and level; it stays null when the
         * image cannot be read.
         */
        private BufferedImage thumb;
        private boolean hovered;

        Row(Skin skin, boolean picked, boolean active) {
            this.skin = skin;
            this.picked = picked;
            this.active = active;
            setOpaque(false);
            setLayout(new BorderLayout(14, 0));
            setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 12));
            setPreferredSize(new Dimension(700, 84));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            try {
                thumb = SkinRender.body(skins.image(skin), skin.model, 44, 64, 20, 0);
            } catch (IOException error) {
                thumb = null;
            }

            // An empty strut reserves the left space where paintComponent draws the thumbnail at x
            // = 10.
            add(Box.createHorizontalStrut(52), BorderLayout.WEST);
            add(texts(), BorderLayout.CENTER);
            add(buttons(), BorderLayout.EAST);

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    hovered = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    hovered = false;
                    repaint();
                }

                @Override
                public void mousePressed(MouseEvent event) {
                    // A press on the row selects its skin. reload then builds new rows, so this
                    // one is replaced.
                    selected = skin;
                    reload();
                }
            });
        }

        private JComponent texts() {
            JPanel col = new JPanel();
            col.setOpaque(false);
            col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));

            JLabel name = new JLabel(skin.name);
            name.setFont(Theme.H3);
            name.setForeground(active ? Theme.ACCENT : Theme.TEXT);
            name.setAlignmentX(LEFT_ALIGNMENT);
            col.add(name);
            col.add(Box.createVerticalStrut(4));

            // Caption: model title, then the source when it is not blank, then the "chosen" marker
            // when `active` is true.
            StringBuilder meta = new StringBuilder(skin.model.title());
            if (!skin.source.isBlank()) meta.append("   ·   ").append(skin.source);
            if (active) meta.append(Lang.t("   ·   зараз обраний"));
            JLabel info = new JLabel(meta.toString());
            info.setFont(Theme.SMALL);
            info.setForeground(Theme.TEXT_DIM);
            info.setAlignmentX(LEFT_ALIGNMENT);
            col.add(info);
            return col;
        }

        private JComponent buttons() {
            JPanel row = new JPanel();
            row.setOpaque(false);
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

            Ui.Btn edit = new Ui.Btn(Lang.t("Малювати"), Ui.Kind.GHOST, () -> openEditor(skin));
            edit.fixed(108, 34).font(Theme.SMALL_B);
            edit.setToolTipText(Lang.t("Відкрити в редакторі скіна — зміни збережуться новим скіном"));
            row.add(edit);
            row.add(Box.createHorizontalStrut(8));

            Ui.Btn rename = new Ui.Btn(Lang.t("Назва"), Ui.Kind.GHOST,
                    () -> renameSkin(skin));
            rename.fixed(88, 34).font(Theme.SMALL_B);
            Ui.Btn remove = new Ui.Btn(Lang.t("Видалити"), Ui.Kind.GHOST,
                    () -> removeSkin(skin));
            remove.fixed(98, 34).font(Theme.SMALL_B);
            row.add(rename);
            row.add(Box.createHorizontalStrut(8));
            row.add(remove);
            return row;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            // Fill priority: picked, then hovered, then the plain card colour; the border uses the
            // accent colour only when picked.
            g2.setColor(picked ? Theme.CARD_ACTIVE : hovered ? Theme.CARD_HOVER : Theme.CARD);
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 14, 14));
            g2.setColor(picked ? Theme.ACCENT : Theme.LINE);
            // The 0.5 offset and the size minus 1 keep the 1-pixel stroke inside the bounds.
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() - 1, 14, 14));
            if (thumb != null) {
                // Centred vertically. For example, an 84-pixel row and a 64-pixel thumbnail give y
                // = 10.
                g2.drawImage(thumb, 10, (getHeight() - thumb.getHeight()) / 2, null);
            }
            g2.dispose();
        }
    }

    /** Збірка, куди можна покласти скін: підпис, тека й профіль. */
    private record Where(String title, Path dir, Profile profile) {}

    /**
     * Збірки, куди лаунчер зможе покласти скін: з модлоадером і версією, яку підтримує
     * MCL Skin. Збірки з однією текою беремо один раз.
     */
    private List<Where> builds() {
        // Skips VANILLA profiles and any game version MclSkin.supports rejects. Profiles sharing a
        // directory are kept once, the first one winning, through a linear scan of those already
        // found.
        List<Where> found = new ArrayList<>();
        for (Profile profile : profiles.all()) {
            if (profile.loaderKind() == LoaderKind.VANILLA) continue;
            if (!MclSkin.supports(InstalledMods.gameVersion(profile))) continue;
            Path dir = profile.resolvedDir(settings);
            boolean dup = false;
            for (Where where : found) if (where.dir.equals(dir)) dup = true;
            if (dup) continue;

            // inGameNames depends on this separator, taking the text before its first occurrence
            // as the build's name.
            found.add(new Where(profile.name + "   ·   " + profile.versionId
                    + "   ·   " + profile.loaderKind().title, dir, profile));
        }
        return found;
    }

    /** Назви збірок, де вже лежить скін цього акаунта, через кому. */
    private String inGameNames(Account account) {
        // Each call rescans every eligible build and checks the disk for this nick's skin.
        StringBuilder out = new StringBuilder();
        for (Where where : builds()) {
            if (!InGameSkin.hasSkin(where.dir(), account.name)) continue;
            if (out.length() > 0) out.append(", ");
            // For example, "Pack · 1.20.1 · Fabric" contributes "Pack".
            out.append(where.title().split("   ·   ")[0]);
        }
        return out.toString();
    }

    private void putInGame(Account account, Skin skin) {
        // With no eligible build, it shows an explanation and stops; the skin stays chosen in the
        // launcher.
        List<Where> builds = builds();
        Window owner = SwingUtilities.getWindowAncestor(this);
        if (builds.isEmpty()) {
            Dialogs.info(owner, Lang.t("Скін обрано в лаунчері"),
                    Lang.t("У грі офлайн-нік показує свій скін лише через мод MCL Skin, а він ставиться у збірки з Fabric, Quilt, Forge чи NeoForge на версії 1.14 або новішій. Створіть таку у вкладці «Збірки»."));
            return;
        }

        List<Dialogs.Choice> choices = new ArrayList<>();
        for (Where where : builds) {
            // The key is the directory path, matched back after the choice. Builds that already
            // hold the skin get a marker in their label.
            choices.add(new Dialogs.Choice(where.dir().toString(), where.title()
                    + (InGameSkin.hasSkin(where.dir(), account.name) ? Lang.t("   ·   скін уже стоїть") : "")));
        }

        String chosen = Dialogs.choose(owner, Lang.t("У яку збірку поставити скін"),
                Lang.t("Лаунчер поставить туди мод MCL Skin, якщо його ще немає, і покладе скін."),
                choices);
        if (chosen == null || chosen.isBlank()) return;

        Where where = null;
        // After the dedup in builds(), at most one entry matches a given directory.
        for (Where one : builds) if (one.dir().toString().equals(chosen)) where = one;
        if (where == null) return;
        // Copied into a never-reassigned local so the worker lambda can capture it; `where` itself
        // is reassigned in the loop.
        Where take = where;

        busy = true;
        apply.setOn(false);
        apply.setText(Lang.t("Ставимо у гру…"));
        Thread worker = new Thread(() -> {
            try {
                Profile on = take.profile();
                MclSkin.install(take.dir(), on.loaderKind(),
                        InstalledMods.gameVersion(on), log);
                InGameSkin.put(take.dir(), account.name, skin.file(), log);
                // Read on the worker only to pick the wording of the final message; the upload
                // itself was started earlier by share in applySkin.
                boolean shared = cloud != null && cloud.signedIn();
                Ui.later(() -> done(Lang.t("Скін у грі"),
                        Lang.t("Готово. Зайдіть у гру цією збіркою — ви будете зі своїм скіном.\n\n")
                                + (shared
                                ? Lang.t("Скін іде й у кабінет: інші гравці з RenvoTor побачать його на тому самому сервері.")
                                : Lang.t("Бачите його ви: скін лежить на вашому комп'ютері й нікуди ")
                                + Lang.t("не надсилається, тож іншим гравцям на сервері він не видно."))));
            } catch (IOException | RuntimeException error) {
                // The error is both logged and shown, and done clears busy so the apply button
                // comes back.
                String text = error.getMessage() == null ? error.toString() : error.getMessage();
                log.accept(Lang.t("Скін у гру не поставлено: ") + text);
                Ui.later(() -> done(Lang.t("Скін у гру не поставлено"), text));
            }
        }, "skin-in-game");
        worker.setDaemon(true);
        worker.start();
    }
}
