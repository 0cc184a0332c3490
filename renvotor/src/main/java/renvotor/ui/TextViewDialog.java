/*
 * Shows a file read-only. It reads the size and at most the first 1,000,000 bytes, decoded as
 * UTF-8, and displays them in a scrolling monospace area under a label. The label gives the path,
 * the size and, for a larger file, a note that only the beginning is shown. A read failure is
 * logged and shown instead of the view.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import renvotor.util.Lang;

/** Перегляд текстового файлу (звіт про падіння, лог) без редагування. */
public final class TextViewDialog {

    /** Більші файли показуємо лише початком. */
    private static final int MAX_BYTES = 1_000_000;

    private TextViewDialog() {}

    public static void show(Window owner, Path file, Consumer<String> log) {
        String text;
        long size;
        try (InputStream in = Files.newInputStream(file)) {
            size = Files.size(file);
            // new String replaces malformed bytes rather than failing. A cut through a multi-byte
            // character at the limit ends in a replacement character.
            text = new String(in.readNBytes(MAX_BYTES), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.accept(Lang.t("Не вдалося прочитати ") + file + ": " + e.getMessage());
            Dialogs.info(owner, Lang.t("Не вдалося відкрити файл"), String.valueOf(e.getMessage()));
            return;
        }
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setFont(Theme.MONO);
        area.setForeground(Theme.TEXT);
        area.setBackground(Theme.INPUT);
        area.setCaretPosition(0);
        area.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));

        JPanel body = new JPanel(new BorderLayout(0, 8));
        body.setOpaque(false);
        // The label uses the full file size, not the amount read. A 2,500,000-byte file shows "2.4
        // МБ" plus the note.
        JLabel where = new JLabel(file + "   ·   " + Theme.humanBytes(size)
                + (size > MAX_BYTES ? Lang.t("   ·   показано початок") : ""));
        where.setFont(Theme.SMALL);
        where.setForeground(Theme.TEXT_DIM);
        body.add(where, BorderLayout.NORTH);
        body.add(Ui.scroll(area), BorderLayout.CENTER);
        Dialogs.custom(owner, file.getFileName().toString(), body, 900, 640).setVisible(true);
    }
}
