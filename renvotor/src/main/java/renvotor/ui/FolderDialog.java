/*
 * Opens a dialog that shows one directory in a files panel with a close button, creating the
 * directory first. If creation fails, the error goes to onMessage and no dialog is opened. The
 * dialog size follows the owner window within fixed bounds.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.util.Lang;

/**
 * Диалог плиточного файлового менеджера для произвольной директории.
 * Директория создаётся, если её ещё нет.
 */
final class FolderDialog {
    private FolderDialog() {}

    static void show(Component owner, Path dir, Consumer<String> onMessage) {
        try {
            Files.createDirectories(dir);
        } catch (Exception e) {
            onMessage.accept(Lang.t("Не вдалося відкрити теку: ") + e.getMessage());
            return;
        }
        // A null owner falls back to the currently active window; a non-window owner uses its
        // enclosing window, and parent may still end up null.
        java.awt.Window parent = owner == null
                ? KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow()
                : owner instanceof java.awt.Window w ? w : SwingUtilities.getWindowAncestor(owner);

        String name = dir.getFileName() == null ? dir.toString() : dir.getFileName().toString();

        JPanel body = new JPanel(new BorderLayout(0, 12));
        body.setOpaque(false);
        body.add(new FilesPanel(dir, name, null, onMessage), BorderLayout.CENTER);

        // The close action is built before the dialog exists, so it reads the dialog through this
        // one-element array, filled in before the dialog is shown.
        JDialog[] ref = new JDialog[1];
        JPanel actions = new JPanel();
        actions.setOpaque(false);
        actions.setLayout(new javax.swing.BoxLayout(actions, javax.swing.BoxLayout.X_AXIS));
        actions.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        actions.add(Box.createHorizontalGlue());
        Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.GHOST, () -> ref[0].dispose());
        close.fixed(130, 36).font(Theme.SMALL_B);
        actions.add(close);
        body.add(actions, BorderLayout.SOUTH);

        // Without a parent the size is 980×660; otherwise it follows the parent, clamped: a
        // 1400×900 parent gives w = min(1180, 1280) = 1180 and h = min(820, 800) = 800.
        int w = 980, h = 660;
        if (parent != null) {
            w = Math.max(820, Math.min(1180, parent.getWidth() - 120));
            h = Math.max(560, Math.min(820, parent.getHeight() - 100));
        }
        JDialog dialog = Dialogs.custom(parent, Lang.t("Тека") + " · " + name, body, w, h);
        ref[0] = dialog;
        dialog.setVisible(true);
    }
}
