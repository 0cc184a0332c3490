package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;

import renvotor.core.ai.Conversation;
import renvotor.util.Lang;

/**
 * Помічник у власному вікні: помічник по модах збірки, ШІ-адмін сервера. Закриття вікна
 * зупиняє відповідь, що йде.
 */
final class AiDialog {

    private AiDialog() {}

    /** decorate — як {@link AiChat#decorate}: дописує до кожного питання; null — нічого. */
    static void show(Window parent, String title, Conversation conversation, List<String> suggestions,
                     String heading, String intro, UnaryOperator<String> decorate) {
        AiChat chat = new AiChat(conversation, suggestions, heading, intro);
        chat.decorate = decorate;
        // Як у «Зібрати з ШІ»: на 100 вужче й на 60 нижче за вікно, у межах 900–1200 × 600–860.
        int w = parent == null ? 1000 : Math.min(1200, Math.max(900, parent.getWidth() - 100));
        int h = parent == null ? 760 : Math.min(860, Math.max(600, parent.getHeight() - 60));
        JDialog dialog = Dialogs.custom(parent, title, chat, w, h);

        JPanel bottom = new JPanel();
        bottom.setOpaque(false);
        bottom.setLayout(new BoxLayout(bottom, BoxLayout.X_AXIS));
        bottom.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        bottom.add(Box.createHorizontalGlue());
        Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.GHOST, dialog::dispose);
        close.fixed(130, 38);
        bottom.add(close);
        dialog.getContentPane().add(bottom, BorderLayout.SOUTH);
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) { chat.cancel(); }
        });
        dialog.setVisible(true);
    }
}
