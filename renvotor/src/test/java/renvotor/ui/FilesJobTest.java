/*
 * Drives the files panel in its own frame. It opens a text file in the editor and saves it, makes
 * a folder, switches to tiles, and checks that unencodable text is refused without touching the
 * file. Frames.in keeps a lookup inside the panel's window, while Frames.over targets dialogs
 * owned by that window. This matters because buttons such as «Зберегти» could appear in more than
 * one window.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static renvotor.ui.DialogsTest.click;
import static renvotor.ui.DialogsTest.find;
import static renvotor.ui.DialogsTest.waitFor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Files tab: browse, open a text file in the editor and save it, make a folder, switch to tiles. */
class FilesJobTest {

    @Test
    void openEditSaveNewFolderAndTiles(@TempDir Path root) throws Exception {
        Path options = Files.writeString(root.resolve("options.txt"), "fov:0.0\n");
        Files.createDirectories(root.resolve("saves"));
        List<String> log = new ArrayList<>();
        JFrame frame = Frames.show(() -> new FilesPanel(root, "RenvoTor", null, log::add));
        // The root holds the saves folder and options.txt, so the list must have two rows, and
        // options.txt is expected second.
        JList<?> list = find(JList.class, l -> Frames.in(l, frame) && l.getModel().getSize() == 2);
        assertEquals("options.txt", String.valueOf(list.getModel().getElementAt(1)));
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
        click(find(Ui.Btn.class, b -> b.getText().equals("Відкрити") && Frames.in(b, frame)));

        JTextArea area = find(JTextArea.class, a -> a.getText().startsWith("fov"));
        SwingUtilities.invokeAndWait(() -> area.setText("fov:1.0\nгамма:2\n"));
        // The editor is a dialog owned by the frame, so its buttons are found with over and not
        // in.
        click(find(Ui.Btn.class, b -> b.getText().equals("Зберегти") && Frames.over(b, frame)));
        // The panel's log callback reports each save with the file path; waiting for that line
        // makes sure the write finished before the file is read.
        waitFor(() -> log.contains("Збережено: " + options));
        // The Cyrillic line checks that non-ASCII text is written back intact.
        assertEquals("fov:1.0\nгамма:2\n", Files.readString(options));
        click(find(Ui.Btn.class, b -> b.getText().equals("Закрити") && Frames.over(b, frame)));

        click(find(Ui.Btn.class, b -> b.getText().equals("Нова тека") && Frames.in(b, frame)));
        Ui.Field name = find(Ui.Field.class, f -> "prompt".equals(f.getName()));
        SwingUtilities.invokeAndWait(() -> { name.setText("config"); name.postActionEvent(); });
        waitFor(() -> Files.isDirectory(root.resolve("config")));

        // The toggle text comes from FileTiles.toggleLabel, so the lookup matches whatever label
        // it shows; tile mode shows up as HORIZONTAL_WRAP layout.
        click(find(Ui.Btn.class, b -> b.getText().equals(FileTiles.toggleLabel()) && Frames.in(b, frame)));
        waitFor(() -> list.getLayoutOrientation() == JList.HORIZONTAL_WRAP);
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void textTheFilesEncodingCannotHoldIsRefusedNotCorrupted(@TempDir Path root) throws Exception {
        // One non-ASCII byte, and the Cyrillic text typed below is expected not to fit the
        // encoding the panel reads it with, so saving must fail.
        byte[] latin = {'c', 'a', 'f', (byte) 0xE9, '\n'};
        Path notes = Files.write(root.resolve("notes.txt"), latin);
        JFrame frame = Frames.show(() -> new FilesPanel(root, "RenvoTor", null, line -> { }));
        JList<?> list = find(JList.class, l -> Frames.in(l, frame) && l.getModel().getSize() == 1);
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
        click(find(Ui.Btn.class, b -> b.getText().equals("Відкрити") && Frames.in(b, frame)));

        JTextArea area = find(JTextArea.class, a -> a.getText().startsWith("caf"));
        SwingUtilities.invokeAndWait(() -> area.setText("кафе\n"));
        click(find(Ui.Btn.class, b -> b.getText().equals("Зберегти") && Frames.over(b, frame)));
        // Finding «Зрозуміло» proves a refusal notice is showing; the bytes on disk must then be
        // exactly the original ones.
        find(Ui.Btn.class, b -> b.getText().equals("Зрозуміло"));
        assertArrayEquals(latin, Files.readAllBytes(notes));
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}
