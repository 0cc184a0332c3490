/*
 * Reads a modpack file and shows its name, description and an editable build name. Pressing the
 * install button installs the pack into a new profile on a background thread. If the file cannot
 * be read, the error is logged and shown, and null is returned without building the dialog. The
 * install thread reports through a Progress: status and byte counts go through Ui.later, and
 * cancellation is read from an AtomicBoolean that the cancel button sets. On success the profile
 * is added to profiles and stored in a one-element array, and the dialog is disposed; show returns
 * that element once setVisible returns.
 */
package renvotor.ui;

import java.awt.Dimension;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.mods.Modpack;
import renvotor.core.mods.ModpackInstall;
import renvotor.util.Lang;

/** What happens when a modpack is opened: name the pack and go. */
public final class ModpackDialog {

    private ModpackDialog() {}

    public static Profile show(Window parent, Path file, Profiles profiles, Settings settings,
                               VersionIndex index, Consumer<String> log) {
        Modpack pack;
        try {
            pack = Modpack.read(file);
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, so toString is used in that case instead of
            // showing null.
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            log.accept(Lang.t("Не вдалося прочитати модпак: ") + msg);
            Dialogs.info(parent, Lang.t("Не вдалося прочитати модпак"), msg);
            return null;
        }

        // These are one-element arrays, and the cancel flag an AtomicBoolean, because the button
        // actions and the install thread have to write them, and a lambda can only capture
        // effectively final locals. The cancel flag is read on the install thread, hence atomic.
        Profile[] result = {null};
        boolean[] going = {false};
        AtomicBoolean cancel = new AtomicBoolean(false);

        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JLabel title = new JLabel(pack.name);
        title.setFont(Theme.H3);
        title.setForeground(Theme.TEXT);
        title.setAlignmentX(0f);
        body.add(title);
        body.add(Box.createVerticalStrut(4));
        JLabel about = new JLabel(pack.about());
        about.setFont(Theme.SMALL);
        about.setForeground(Theme.ACCENT);
        about.setAlignmentX(0f);
        body.add(about);
        // A missing or blank summary adds neither the gap nor the text. Otherwise & is replaced
        // before < and >, because the entities added for them would else be escaped again: "a<b"
        // would become "a&amp;lt;b" instead of "a&lt;b".
        if (pack.summary != null && !pack.summary.isBlank()) {
            body.add(Box.createVerticalStrut(8));
            // the summary comes from the pack file, so it must not be read as HTML
            body.add(hint(pack.summary.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")));
        }

        body.add(Box.createVerticalStrut(14));
        body.add(caption(Lang.t("Назва збірки")));
        body.add(Box.createVerticalStrut(6));
        Ui.Field name = new Ui.Field(Lang.t("як назвати збірку"), 24);
        // The field starts with the pack's suggested name; its text is read and trimmed only when
        // the install starts.
        name.setText(pack.suggestedName());
        // Unbounded width with a 38-pixel height cap lets BoxLayout stretch the field across the
        // dialog without growing it vertically; the button row uses the same idea.
        name.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        name.setAlignmentX(0f);
        body.add(name);

        body.add(Box.createVerticalStrut(10));
        body.add(hint(Lang.t("Пак отримає власну теку: свої моди, конфіги та світи. ")
                + Lang.t("Наявні збірки він не чіпає.")));
        body.add(Box.createVerticalGlue());

        Ui.Bar bar = new Ui.Bar();
        bar.idle();
        bar.setAlignmentX(0f);
        body.add(bar);
        body.add(Box.createVerticalStrut(8));
        JLabel status = new JLabel(" ");
        status.setFont(Theme.SMALL);
        status.setForeground(Theme.TEXT_DIM);
        status.setAlignmentX(0f);
        body.add(status);
        body.add(Box.createVerticalStrut(12));

        JDialog dialog = Dialogs.custom(parent, Lang.t("Модпак"), body, 560, 400);

        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        buttons.setAlignmentX(0f);
        buttons.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        buttons.add(Box.createHorizontalGlue());
        // While an install runs, this only raises the cancel flag and leaves the dialog open; the
        // installer must notice the flag and unwind through Progress.Cancelled. With nothing
        // running it closes the dialog, leaving the result null.
        Ui.Btn cancelBtn = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST,
                () -> { if (going[0]) { cancel.set(true); status.setText(Lang.t("Скасовуємо…")); }
                        else dialog.dispose(); });
        cancelBtn.fixed(150, 40);
        buttons.add(cancelBtn);
        buttons.add(Box.createHorizontalStrut(8));
        // Created without an action because that action needs the dialog and the progress object
        // built below; setAction attaches it later.
        Ui.Btn go = new Ui.Btn(Lang.t("Встановити"), Ui.Kind.PRIMARY, null);
        go.fixed(170, 40);
        buttons.add(go);
        body.add(buttons);

        // Status and byte counts are posted through Ui.later rather than set on the labels from
        // the install thread. Log lines go straight to the caller's consumer, and cancelled() is
        // how the installer sees the cancel button.
        Progress progress = new Progress() {
            @Override public void status(String text) { Ui.later(() -> status.setText(text)); }
            @Override public void bytes(long done, long total) {
                // A known total gives a fraction, e.g. 50 of 200 bytes gives 0.25; a total of zero
                // or less gives -1, the same value the bar is set to when the install starts.
                Ui.later(() -> bar.setValue(total > 0 ? (float) done / total : -1f));
            }
            @Override public void log(String text) { log.accept(text); }
            @Override public boolean cancelled() { return cancel.get(); }
        };

        go.setAction(() -> {
            // A second press during an install is ignored, so at most one install thread runs per
            // dialog.
            if (going[0]) return;
            going[0] = true;
            // Cleared on every start, since an earlier cancelled run leaves it set and would stop
            // the new install at once.
            cancel.set(false);
            go.setOn(false);
            go.setText(Lang.t("Ставимо…"));
            bar.setValue(-1f);
            status.setForeground(Theme.TEXT_SOFT);
            status.setText(Lang.t("Починаємо…"));
            // Read here on the thread running the button action, so the install thread never
            // touches the text field.
            String gameName = name.getText().trim();

            Thread t = new Thread(() -> {
                try {
                    Profile profile = ModpackInstall.install(pack, gameName, profiles, settings, index, progress);
                    // The profile is added, announced and stored before dispose, so result[0] is
                    // already set when the dialog goes away.
                    Ui.later(() -> {
                        profiles.add(profile);
                        DriveHint.created(profile);
                        result[0] = profile;
                        log.accept(Lang.t("Створено збірку «") + profile.name + Lang.t("» з модпака"));
                        dialog.dispose();
                    });
                } catch (Progress.Cancelled c) {
                    Ui.later(() -> {
                        going[0] = false;
                        bar.idle();
                        go.setOn(true);
                        go.setText(Lang.t("Встановити"));
                        status.setText(Lang.t("Скасовано"));
                    });
                } catch (Exception e) {
                    // The message is built and logged on the install thread; only the widget
                    // updates are posted.
                    String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                    log.accept(Lang.t("Не вдалося поставити модпак: ") + msg);
                    Ui.later(() -> {
                        going[0] = false;
                        bar.idle();
                        go.setOn(true);
                        go.setText(Lang.t("Встановити"));
                        status.setForeground(Theme.DANGER);
                        status.setText(msg);
                    });
                }
            }, "modpack-install");
            // A daemon thread does not keep the JVM alive if the application exits during an
            // install.
            t.setDaemon(true);
            t.start();
        });

        dialog.setVisible(true);
        // Null unless the success callback ran before this read.
        return result[0];
    }

    private static JLabel caption(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Theme.SMALL_B);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(0f);
        return l;
    }

    private static JComponent hint(String text) {
        // The 480-pixel HTML body makes long text wrap inside the dialog. Text is inserted
        // unescaped, which is why the pack summary is escaped before it gets here.
        JLabel l = new JLabel("<html><body width='480'>" + text + "</body></html>");
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(0f);
        return l;
    }
}
