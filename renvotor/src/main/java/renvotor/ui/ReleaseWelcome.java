/*
 * Shows the bundled changelog entry for the running version once. Nothing is shown when settings
 * already record this version as seen or the bundled changelog has no entry for it. Once the
 * dialog closes, the version is recorded and the settings are saved.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.Settings;
import renvotor.core.update.Changelog;
import renvotor.core.update.Release;
import renvotor.core.update.Updater;
import renvotor.util.Lang;

/** «Що нового» — раз на версію, після першого відкриття вікна оновленого лаунчера. */
public final class ReleaseWelcome {

    private ReleaseWelcome() {}

    public static void maybeShow(Window owner, Settings settings) {
        String current = Updater.currentVersion();
        if (current.equals(settings.releaseWelcomeHidden)) return;
        Release release = null;
        // If several entries share the version, the last one wins.
        for (Release r : Changelog.bundled()) if (r.version().equals(current)) release = r;
        // With no entry, nothing is shown and nothing is saved, so the check repeats on the next
        // call.
        if (release == null) return;

        JPanel body = new JPanel(new BorderLayout(0, 12));
        body.setOpaque(false);
        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        JLabel version = new JLabel("RenvoTor " + release.version());
        version.setFont(Theme.H2);
        version.setForeground(Theme.ACCENT);
        text.add(version);
        if (!release.title().isBlank()) {
            text.add(Box.createVerticalStrut(8));
            text.add(wrapped(release.title(), Theme.BODY_B, Theme.TEXT));
        }
        for (String note : release.notes()) {
            text.add(Box.createVerticalStrut(8));
            text.add(wrapped("•  " + note, Theme.BODY, Theme.TEXT_SOFT));
        }
        body.add(Ui.scroll(text), BorderLayout.CENTER);

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        // The button's action needs the dialog, which is created only after the button, so the
        // reference is filled in later.
        JDialog[] self = {null};
        Ui.Btn ok = new Ui.Btn(Lang.t("Зрозуміло"), Ui.Kind.PRIMARY, () -> self[0].dispose());
        ok.fixed(150, 38).font(Theme.SMALL_B);
        row.add(Box.createHorizontalGlue());
        row.add(ok);
        body.add(row, BorderLayout.SOUTH);

        self[0] = Dialogs.custom(owner, Lang.t("Що нового"), body, 620, 440);
        self[0].setVisible(true);
        // Закрили кнопкою чи хрестиком — для цієї версії більше не показуємо.
        settings.releaseWelcomeHidden = current;
        settings.save();
    }

    private static JLabel wrapped(String text, java.awt.Font font, java.awt.Color colour) {
        // & is escaped first so the entities added for < and > are not escaped again; the fixed
        // 440px body width makes Swing's HTML label wrap long lines.
        JLabel l = new JLabel("<html><body style='width:440px'>"
                + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</body></html>");
        l.setFont(font);
        l.setForeground(colour);
        l.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        return l;
    }
}
