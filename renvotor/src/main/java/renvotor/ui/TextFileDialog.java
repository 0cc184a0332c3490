/*
 * Opens a text file for editing. The bytes are read at most once per show call, decoded strictly
 * as UTF-8 or else as ISO-8859-1, and handed to Editor, which remembers that charset for every
 * save. Editor keeps a dirty flag that the document listener sets and a successful save clears.
 * The status line shows that flag, and close() checks it before dispose. Saving writes a sibling
 * .tmp file and moves it over the original, so a failed write leaves the original in place.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import renvotor.util.Lang;

/**
 * Модальний редактор текстового файлу (конфіги, логи, json): відкриває як UTF-8, а якщо
 * файл не в UTF-8 — байт у байт (ISO-8859-1), і зберігає тим самим кодуванням через
 * тимчасовий файл. Повертається, коли вікно закрито.
 */
final class TextFileDialog {

    /** Більші файли редактор не відкриває — це не блокнот для гігабайтних логів. */
    private static final long MAX = 8L << 20;

    private TextFileDialog() {}

    static void show(Window owner, Path file, Consumer<String> log) {
        byte[] bytes;
        try {
            // 8L << 20 is 8,388,608 bytes. A larger file gets only an info dialog. An IOException
            // from size or the read goes to the catch below.
            if (Files.size(file) > MAX) {
                Dialogs.info(owner, Lang.t("Файл завеликий"), file.getFileName() + "\n\n"
                        + Lang.t("Редактор відкриває файли до 8 МБ. Цей краще відкрити іншою програмою."));
                return;
            }
            bytes = Files.readAllBytes(file);
        } catch (IOException e) {
            Dialogs.info(owner, Lang.t("Не вдалося відкрити файл"), e.getMessage() == null ? e.toString() : e.getMessage());
            return;
        }
        Charset charset = StandardCharsets.UTF_8;
        String text;
        try {
            // A fresh decoder reports malformed input instead of replacing it, unlike new
            // String(bytes, UTF_8). One invalid byte is therefore enough to switch to the
            // fallback.
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException notUtf8) {
            // ISO-8859-1 maps each byte 0..255 to one char, so any file loads, and unedited text
            // saves back byte for byte.
            charset = StandardCharsets.ISO_8859_1;
            text = new String(bytes, charset);
        }
        new TextFileDialog.Editor(owner, file, text, charset, log).open();
    }

    /**
     * Holds one open file. dirty becomes true on the first insert or remove and goes back to false
     * only after a save fully succeeds.
     */
    private static final class Editor {
        private final Path file;
        private final Charset charset;
        private final Consumer<String> log;
        private final JTextArea area = new JTextArea();
        private final JLabel status = new JLabel();
        private final JDialog dialog;
        private boolean dirty;

        Editor(Window owner, Path file, String text, Charset charset, Consumer<String> log) {
            this.file = file;
            this.charset = charset;
            this.log = log;
            area.setText(text);
            // Puts the caret, and with it the scroll position, at the start of the text.
            area.setCaretPosition(0);
            area.setFont(Theme.MONO);
            area.setBackground(Theme.INPUT);
            area.setForeground(Theme.TEXT);
            area.setCaretColor(Theme.TEXT);
            area.setTabSize(4);
            area.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            // The listener is added after setText, so loading the text does not mark the file
            // dirty.
            area.getDocument().addDocumentListener(new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) { changed(); }
                @Override public void removeUpdate(DocumentEvent e) { changed(); }
                // changedUpdate reports attribute changes, not text, so it leaves dirty alone.
                @Override public void changedUpdate(DocumentEvent e) { }
            });

            JPanel body = new JPanel(new BorderLayout(0, 10));
            body.setOpaque(false);
            body.add(Ui.scroll(area), BorderLayout.CENTER);

            JPanel bottom = new JPanel();
            bottom.setOpaque(false);
            bottom.setLayout(new BoxLayout(bottom, BoxLayout.X_AXIS));
            status.setFont(Theme.SMALL);
            status.setForeground(Theme.TEXT_DIM);
            bottom.add(status);
            bottom.add(Box.createHorizontalGlue());
            Ui.Btn save = new Ui.Btn(Lang.t("Зберегти"), Ui.Kind.PRIMARY, this::save);
            save.fixed(130, 36).font(Theme.SMALL_B);
            bottom.add(save);
            bottom.add(Box.createHorizontalStrut(8));
            Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.GHOST, this::close);
            close.fixed(130, 36).font(Theme.SMALL_B);
            bottom.add(close);
            body.add(bottom, BorderLayout.SOUTH);

            // The platform menu shortcut mask: Ctrl on Windows and Linux, Command on macOS.
            int ctrl = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
            // WHEN_IN_FOCUSED_WINDOW makes the shortcut work while focus is inside the text area.
            body.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, ctrl), "save");
            body.getActionMap().put("save", new AbstractAction() {
                @Override public void actionPerformed(ActionEvent e) { save(); }
            });

            dialog = Dialogs.custom(owner, file.getFileName().toString(), body, 900, 660);
            // The window's close button does nothing by itself; the listener routes it through
            // close(), so unsaved changes still get the confirmation.
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                @Override public void windowClosing(WindowEvent e) { close(); }
            });
            showStatus();
        }

        void open() {
            dialog.setVisible(true);
        }

        private void changed() {
            // Only the first change repaints the status; later keystrokes return here.
            if (dirty) return;
            dirty = true;
            showStatus();
        }

        private void showStatus() {
            status.setText(file + "   ·   " + charset.name() + (dirty ? Lang.t("   ·   є незбережені зміни") : ""));
        }

        private void save() {
            // The temporary file sits in the same directory, so the move is a rename on the same
            // file system, where an atomic move is possible.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try {
                // Encoding uses the file's own charset. Text that an ISO-8859-1 file cannot hold,
                // such as Cyrillic letters, fails here with a CharacterCodingException and gets
                // its own message below.
                Files.writeString(tmp, area.getText(), charset);
                try {
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    // Without atomic move support the original is still replaced, just not in one
                    // step.
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                // The leftover .tmp is removed. A failure to delete it is ignored so that the
                // dialog reports the original error.
                try { Files.deleteIfExists(tmp); } catch (IOException ignored) { }
                Dialogs.info(dialog, Lang.t("Не вдалося зберегти"), e instanceof CharacterCodingException
                        ? Lang.t("У тексті є символи, яких немає в кодуванні файлу: ") + charset.name()
                        : e.getMessage() == null ? e.toString() : e.getMessage());
                return;
            }
            // This is reached only after the move, so a failed save keeps the unsaved marker.
            dirty = false;
            showStatus();
            log.accept(Lang.t("Збережено: ") + file);
        }

        private void close() {
            // If the user declines, the method returns and the dialog stays open with the edits.
            if (dirty && !Dialogs.confirm(dialog, Lang.t("Закрити без збереження?"),
                    Lang.t("У файлі «") + file.getFileName() + Lang.t("» є незбережені зміни. Вони пропадуть."),
                    Lang.t("Не зберігати"))) return;
            dialog.dispose();
        }
    }
}
