/*
 * Builds a vertical feedback form and shows it in a dialog sized to its content. The form holds a
 * topic segment, a message box with a live counter, either a reply-email field or a profile hint,
 * a technical-data checkbox, a status line and buttons. Send checks the input on the event thread,
 * builds a Json ticket and passes it to CloudSync.sendFeedback on a daemon thread. Ui.later brings
 * the result back to report success or an error. If the cloud is not configured or no CloudSync is
 * given, only an info message appears.
 */
package renvotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.Settings;
import renvotor.core.cloud.Cloud;
import renvotor.core.cloud.CloudConfig;
import renvotor.core.cloud.CloudSync;
import renvotor.util.Json;
import renvotor.util.Lang;

/** The feedback form. The text, optionally with a technical footer, is sent through
 *  the cloud sync; email is optional and comes from the profile when signed in. */
final class FeedbackDialog {
    private FeedbackDialog() {}

    /**
     * Limit shown in the counter. The message itself gets less room, because the technical footer
     * may be appended to it.
     */
    private static final int MAX = 4000;
    /**
     * These are index-aligned with the segment labels built in show, so the selected segment index
     * picks the ticket's kind value.
     */
    private static final String[] KINDS = {"bug", "idea", "question", "other", "update"};

    /**
     * Preset 0 selects the first segment, which maps to "bug".
     */
    static void show(Window parent, CloudSync cloud, Settings settings) { show(parent, cloud, settings, 0); }

    static void show(Window parent, CloudSync cloud, Settings settings, int preset) {
        String title = Lang.t("Надіслати відгук");
        if (!CloudConfig.configured() || cloud == null) {
            Dialogs.info(parent, title, Lang.t("Відгуки йдуть через кабінет на сайті лаунчера, ")
                + Lang.t("а в цій збірці його адреси не задано — тож надіслати відгук звідси не вийде."));
            return;
        }
        // Read once here. It decides whether the email field or the profile hint is shown, and the
        // send action captures it to skip the email field when signed in.
        boolean signedIn = cloud.signedIn();

        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(caption(Lang.t("Про що")));
        panel.add(Box.createVerticalStrut(6));
        Ui.Segment kind = new Ui.Segment(new String[]{
            Lang.t("Помилка"), Lang.t("Ідея"), Lang.t("Питання"), Lang.t("Інше"), Lang.t("Оновлення")}, preset);
        kind.setPreferredSize(new Dimension(520, 34));
        kind.setMaximumSize(new Dimension(520, 34));
        kind.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(kind);

        panel.add(Box.createVerticalStrut(12));
        TextBox message = new TextBox(
            Lang.t("Що сталося, що варто змінити чи що незрозуміло?"), 170);
        panel.add(message);
        panel.add(Box.createVerticalStrut(4));
        JLabel counter = new JLabel("0 / " + MAX);
        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        counter.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(counter);

        panel.add(Box.createVerticalStrut(8));
        Ui.Field email = new Ui.Field(Lang.t("пошта для відповіді — за бажанням"), 28);
        if (signedIn) {
            // A null Settings or a blank profile email falls through to the generic profile hint.
            String mail = settings == null ? "" : settings.profileEmail;
            panel.add(hint(mail != null && !mail.isBlank()
                ? Lang.t("Ви в профілі — відповідь прийде на ") + mail
                : Lang.t("Ви в профілі — відповідь прийде на його пошту.")));
        } else {
            email.setMaximumSize(new Dimension(360, 36));
            email.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(email);
            panel.add(Box.createVerticalStrut(4));
            panel.add(hint(Lang.t("Без пошти відгук анонімний: ми його прочитаємо, але відповісти не зможемо.")));
        }

        panel.add(Box.createVerticalStrut(10));
        String tech = techLine();
        Pick techPick = new Pick(Lang.t("Додати технічні дані"), false, true);
        panel.add(techPick);
        // The footer text is always displayed as a hint; it is only added to the ticket when the
        // checkbox is ticked.
        panel.add(hint(tech));

        panel.add(Box.createVerticalStrut(10));
        JLabel status = new JLabel(" ");
        status.setFont(Theme.SMALL_B);
        status.setForeground(Theme.TEXT_DIM);
        status.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(status);
        panel.add(Box.createVerticalGlue());

        // One-element holder so the button lambdas can reach the dialog, which is only created
        // after the panel is fully built.
        JDialog[] box = new JDialog[1];
        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttons.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        buttons.add(Box.createHorizontalGlue());
        Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> box[0].dispose());
        cancel.fixed(140, 38).font(Theme.SMALL_B);
        buttons.add(cancel);
        buttons.add(Box.createHorizontalStrut(10));
        Ui.Btn send = new Ui.Btn(Lang.t("Надіслати"), Ui.Kind.PRIMARY, null);
        send.fixed(160, 38).font(Theme.SMALL_B);
        buttons.add(send);
        panel.add(buttons);

        // room left for the message once the technical footer and its separator are appended
        int max = MAX - tech.length() - 8;
        // The counter shows stripped length against MAX but turns red against max. For example, a
        // 60-character footer gives max = 4000 - 60 - 8 = 3932; the separator added on send is six
        // characters.
        message.onEdit(t -> {
            int len = t.strip().length();
            counter.setText(len + " / " + MAX);
            counter.setForeground(len > max ? Theme.DANGER : Theme.TEXT_DIM);
        });
        send.setAction(() -> {
            // Stripped text must be between 5 and max characters, the same measure the counter
            // uses.
            String text = message.text().strip();
            if (text.length() < 5) {
                say(status, Lang.t("Напишіть хоча б кілька слів."), Theme.DANGER); return; }
            if (text.length() > max) {
                say(status, Lang.t("Задовгий текст — скоротіть його, будь ласка."), Theme.DANGER); return; }
            String mail = signedIn ? "" : email.getText().trim();
            if (!mail.isEmpty() && (!mail.contains("@") || !mail.substring(mail.indexOf('@')).contains("."))) {
                say(status, Lang.t("Це не схоже на адресу пошти — перевірте, чи є @ і крапка."), Theme.DANGER); return; }

            boolean withTech = techPick.get();
            Json ticket = Json.object()
                .put("kind", KINDS[Math.max(0, Math.min(KINDS.length - 1, kind.getSelected()))])
                .put("text", withTech ? text + "\n\n---\n" + tech : text)
                .put("source", "launcher")
                .put("lang", Lang.current());
            // Signed-in users always send an empty mail here, so the ticket carries no email key
            // and the profile address is used.
            if (!mail.isEmpty()) ticket.put("email", mail);
            if (withTech) {
                ticket.put("version", "1.2.4");
                ticket.put("os", osName());
            }
            // Send stays disabled while the request is in flight to block a second submission;
            // both outcomes re-enable it.
            send.setOn(false);
            say(status, Lang.t("Надсилаємо…"), Theme.TEXT_DIM);

            // The network call runs off the event thread so the dialog stays responsive.
            Thread sender = new Thread(() -> {
                String problem = null;
                try { cloud.sendFeedback(ticket); }
                catch (Cloud.CloudException e) {
                    // The rate-limit code gets its own message; any other code is worded by
                    // CloudSync.message.
                    String msg = switch (e.code) {
                        case "too_many" -> Lang.t("Забагато відгуків за годину — спробуйте трохи згодом.");
                        default -> CloudSync.message(e);
                    };
                    problem = msg;
                }
                catch (IOException e) { problem = CloudSync.message(e); }
                catch (RuntimeException e) { problem = String.valueOf(e.getMessage()); }
                final String error = problem;
                // All UI updates go back onto the event thread.
                Ui.later(() -> {
                    if (error != null) {
                        send.setOn(true);
                        say(status, error, Theme.DANGER);
                        return;
                    }
                    // On success the message is cleared and Cancel becomes Close. The dialog stays
                    // open, so another ticket can be sent.
                    message.text("");
                    send.setOn(true);
                    cancel.setText(Lang.t("Закрити"));
                    say(status, Lang.t("Дякуємо! Відгук надіслано — ми його прочитаємо."), Theme.ACCENT);
                });
            }, "feedback-send");
            // Daemon so a pending send does not keep the JVM alive after the app exits.
            sender.setDaemon(true);
            sender.start();
        });

        box[0] = Dialogs.custom(parent, title, panel, 640, 400);
        int want = box[0].getPreferredSize().height + 20;
        // Height is preferred height plus 20, bounded to 400..720. For example, a preferred 760
        // gives 720, and a preferred 300 gives 400.
        box[0].setSize(640, Math.max(400, Math.min(720, want)));
        box[0].setLocationRelativeTo(parent);
        box[0].setVisible(true);
    }

    /**
     * The footer holds the app name, OS details and Java version; an unset java.version shows "?".
     */
    private static String techLine() {
        return "RenvoTor 1.2.4 · " + osName()
            + " · Java " + System.getProperty("java.version", "?");
    }

    private static String osName() {
        return System.getProperty("os.name", "") + " " + System.getProperty("os.version", "")
            + " (" + System.getProperty("os.arch", "") + ")";
    }

    private static void say(JLabel label, String text, java.awt.Color color) {
        // Ampersands are escaped before angle brackets so the new entities are not escaped twice;
        // the text then shows literally, and width 560 makes the HTML label wrap.
        label.setText("<html><body width='560'>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</body></html>");
        label.setForeground(color);
    }

    private static JLabel caption(String text) {
        JLabel label = new JLabel(text);
        label.setFont(Theme.BODY);
        label.setForeground(Theme.TEXT_SOFT);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    /**
     * Uses the same escaping and wrap width as say, but with the small dim hint styling.
     */
    private static JLabel hint(String text) {
        JLabel label = new JLabel("<html><body width='560'>"
            + text.replace("&", "&amp;").replace("<", "&lt;") + "</body></html>");
        label.setFont(Theme.SMALL);
        label.setForeground(Theme.TEXT_DIM);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }
}
