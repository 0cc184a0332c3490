/*
 * Shows a form for adding or editing a friend and returns a new Friend built from it, or null.
 * show builds four labelled fields with field, an error line and a button row, then opens the
 * window through Dialogs.custom. Save, and Enter in any field, run one check: normalize the
 * profile number with normal, test its format, then ask taken about duplicates. Any failure writes
 * to the error line and leaves the window open. show reads result[0] right after setVisible, so it
 * can only return a Friend if that call returns once the window has closed.
 */
package renvotor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Locale;
import java.util.function.Predicate;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.ProfileId;
import renvotor.core.friends.Friend;
import renvotor.util.Lang;

/** Вікно «Додати друга» / «Змінити друга»: номер профілю, ім'я, нік у грі, примітка. */
final class FriendDialog {

    private FriendDialog() {}

    /**
     * Повертає нового {@link Friend} з уведеним (оригінал не змінюється) або null, якщо
     * скасовано. {@code taken} — номер, що вже є серед друзів: вікно лишається відкритим.
     */
    static Friend show(Window owner, Friend original, Predicate<String> taken) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // A null original means adding a friend, so every field starts empty and the buttons and
        // title use the adding wording.
        Ui.Field code = field(panel, Lang.t("Номер профілю"), "#G73821", original == null ? "" : original.code);
        Ui.Field name = field(panel, Lang.t("Ім'я — як ви його називаєте"), Lang.t("за бажанням"),
                original == null ? "" : original.name);
        Ui.Field nick = field(panel, Lang.t("Нік у грі"), Lang.t("щоб бачити друга на ваших серверах"),
                original == null ? "" : original.nick);
        Ui.Field note = field(panel, Lang.t("Примітка"), Lang.t("за бажанням"), original == null ? "" : original.note);

        // A single space gives the label a text height from the start, so the first error message
        // does not shift the layout.
        JLabel error = new JLabel(" ");
        error.setFont(Theme.SMALL_B);
        error.setForeground(Theme.DANGER);
        error.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(error);
        panel.add(Box.createVerticalGlue());

        // One-element arrays let the lambdas set the result and reach the window. The window is
        // only created later, at the Dialogs.custom call, before anyone can click a button.
        Friend[] result = new Friend[1];
        JDialog[] box = new JDialog[1];
        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Capping the height at 42 stops BoxLayout from stretching the button row. The vertical
        // glue above takes the extra space instead.
        buttons.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        buttons.add(Box.createHorizontalGlue());
        Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> box[0].dispose());
        cancel.fixed(140, 38).font(Theme.SMALL_B);
        buttons.add(cancel);
        buttons.add(Box.createHorizontalStrut(10));
        // A null taken skips the duplicate check. A stored Friend always carries the normalized
        // number.
        Runnable save = () -> {
            String c = normal(code.getText());
            if (!ProfileId.valid(c)) {
                error.setText(Lang.t("Номер профілю має вигляд #G73821 — його видно у вкладці «Профіль» друга."));
                return;
            }
            if (taken != null && taken.test(c)) {
                error.setText(Lang.t("Цей номер уже у друзях."));
                return;
            }
            // Only the note is trimmed; the name and nick are kept exactly as typed.
            result[0] = new Friend(c, name.getText(), nick.getText(), note.getText().trim());
            box[0].dispose();
        };
        Ui.Btn ok = new Ui.Btn(original == null ? Lang.t("Додати") : Lang.t("Зберегти"), Ui.Kind.PRIMARY, save);
        ok.fixed(160, 38).font(Theme.SMALL_B);
        buttons.add(ok);
        panel.add(buttons);
        for (Ui.Field f : new Ui.Field[]{code, name, nick, note}) f.addActionListener(e -> save.run());

        box[0] = Dialogs.custom(owner, original == null ? Lang.t("Додати друга") : Lang.t("Змінити друга"),
                panel, 520, 470);
        box[0].setVisible(true);
        return result[0];
    }

    /** Без пробілів, великими літерами, з «#» попереду. */
    static String normal(String typed) {
        // For " ##g73821 ", trimming and upper-casing give "##G73821", the loop strips both '#',
        // and the result is "#G73821". Null or blank input gives "#".
        String c = typed == null ? "" : typed.trim().toUpperCase(Locale.ROOT);
        while (c.startsWith("#")) c = c.substring(1);
        return "#" + c;
    }

    /**
     * Adds a caption, a 6-pixel gap, a 24-column field holding value and a 12-pixel gap, in that
     * order. It returns the field so show can read its text later.
     */
    private static Ui.Field field(JPanel panel, String caption, String placeholder, String value) {
        JLabel label = new JLabel(caption);
        label.setFont(Theme.BODY);
        label.setForeground(Theme.TEXT_SOFT);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(label);
        panel.add(Box.createVerticalStrut(6));
        Ui.Field f = new Ui.Field(placeholder, 24);
        f.setText(value);
        f.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(f);
        panel.add(Box.createVerticalStrut(12));
        return f;
    }
}
