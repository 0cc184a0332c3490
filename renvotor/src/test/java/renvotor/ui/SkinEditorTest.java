/*
 * Drives the skin editor through the Swing event thread and checks the skin it hands back through
 * its save callback. Each test points the data root at a temporary folder and loads the skin
 * library from it. It opens the editor with invokeLater, finds widgets through DialogsTest.find
 * and sends them synthetic mouse events. The saved skin arrives in a CompletableFuture that the
 * editor's callback completes. One test checks that a pencil stroke and the slim-arms choice are
 * stored; the other checks that dragging with the picker tool paints nothing.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static renvotor.ui.DialogsTest.click;
import static renvotor.ui.DialogsTest.find;

import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.skins.Skin;
import renvotor.core.skins.Skins;

/** Редактор скіна: мазок олівцем, тонкі руки, збереження в бібліотеку. */
class SkinEditorTest {

    static {
        // Класу MouseEvent — до першого вікна: інакше під Xvfb його ініціалізація може
        // зачепитися за потік подій X (блокування в самій JDK).
        new java.awt.event.MouseEvent(new javax.swing.JPanel(), java.awt.event.MouseEvent.MOUSE_MOVED, 0, 0, 0, 0, 0, false);
    }

    @Test
    void paintedSkinIsSavedIntoTheLibrary(@TempDir Path root) throws Exception {
        // The root must be set before Skins.load, so the library is read from the empty temporary
        // folder.
        Dirs.setRoot(root);
        Skins skins = Skins.load();
        CompletableFuture<Skin> saved = new CompletableFuture<>();
        // invokeLater lets the test thread go on to search for the editor's components while the
        // event thread builds it; saved::complete is the callback that receives the saved skin.
        SwingUtilities.invokeLater(() -> SkinEditor.show(null, skins, null, null, "", saved::complete));

        JComponent canvas = find(JComponent.class, c -> c.getClass().getSimpleName().equals("Canvas"));
        // The canvas's shorter side is expected to be 576 pixels, 64 texels at 9 pixels each; the
        // mouse coordinates below rely on that scale.
        assertEquals(64 * 9, Math.min(canvas.getWidth(), canvas.getHeight()));
        SwingUtilities.invokeAndWait(() -> {
            // A press and release at pixel (2, 2) falls inside the square of texel (0, 0), since 2
            // / 9 = 0 on both axes.
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
                canvas.dispatchEvent(new MouseEvent(canvas, id, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
        });
        // Кут (0, 0) розгортки порожній у заготовці — після мазка олівцем він непрозорий.
        Ui.Segment model = find(Ui.Segment.class, s -> s.getPreferredSize().width == 320);
        // The arms switch is told apart from the other segment by its preferred width of 320;
        // option 1 is the one the test expects to give Skin.Model.SLIM.
        SwingUtilities.invokeAndWait(() -> model.setSelected(1, true));
        click(find(Ui.Btn.class, b -> b.getText().equals("Зберегти скін")));
        // The save button opens a name prompt whose text field is named "prompt".
        Ui.Field name = find(Ui.Field.class, f -> "prompt".equals(f.getName()));
        // postActionEvent fires the field's action listeners as if Enter were pressed, which
        // confirms the name and completes the save.
        SwingUtilities.invokeAndWait(() -> { name.setText("Drawn"); name.postActionEvent(); });

        // Waits up to 10 seconds for the callback; a TimeoutException fails the test.
        Skin skin = saved.get(10, TimeUnit.SECONDS);
        assertEquals("Drawn", skin.name);
        assertEquals(Skin.Model.SLIM, skin.model);
        assertEquals(skin, skins.all().get(0));
        // The shift by 24 keeps only the alpha byte of the ARGB value, so 255 means texel (0, 0)
        // became fully opaque.
        assertEquals(255, skins.image(skin).getRGB(0, 0) >>> 24);
    }

    @Test
    void aPickThatDragsOnPaintsNothing(@TempDir Path root) throws Exception {
        Dirs.setRoot(root);
        Skins skins = Skins.load();
        CompletableFuture<Skin> saved = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> SkinEditor.show(null, skins, null, null, "", saved::complete));

        JComponent canvas = find(JComponent.class, c -> c.getClass().getSimpleName().equals("Canvas"));
        // The tool switch is the segment whose preferred width is 380; option 3 is the picker used
        // below.
        Ui.Segment tools = find(Ui.Segment.class, s -> s.getPreferredSize().width == 380);
        // Піпетка бере колір текселя (8, 8) обличчя, а протяг до (9, 8) його не малює.
        SwingUtilities.invokeAndWait(() -> {
            tools.setSelected(3, true);
            // Pixel 76 = 8 * 9 + 4 lies in the middle of texel 8, so the press lands on texel (8,
            // 8).
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 76, 76, 1, false, MouseEvent.BUTTON1));
            // Pixel 85 = 9 * 9 + 4 lies in texel 9, so the drag reaches texel (9, 8) while the
            // button is still held.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 85, 76, 0, false, MouseEvent.NOBUTTON));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, 85, 76, 1, false, MouseEvent.BUTTON1));
        });
        click(find(Ui.Btn.class, b -> b.getText().equals("Зберегти скін")));
        Ui.Field name = find(Ui.Field.class, f -> "prompt".equals(f.getName()));
        SwingUtilities.invokeAndWait(() -> { name.setText("Picked"); name.postActionEvent(); });

        var image = skins.image(saved.get(10, TimeUnit.SECONDS));
        // Had the drag painted, texel (9, 8) would hold the colour picked from (8, 8), and the two
        // values would be equal.
        assertNotEquals(image.getRGB(8, 8), image.getRGB(9, 8));
    }
}
