/*
 * Tests the shared name prompt, the folder picker and the choice text, and holds the find, click
 * and waitFor helpers the other UI tests import. find polls all showing windows for a matching
 * component, click queues a synthetic press and release on the event thread, and waitFor polls a
 * condition. Both polling helpers give up after ten seconds, so a missing dialog fails the test
 * instead of hanging it. Dialogs are opened with invokeLater so the test thread stays free to
 * drive them.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.skins.Skin;
import renvotor.core.skins.Skins;

/** The shared dialogs as the file picker and the skin editor use them, under Xvfb. */
class DialogsTest {

    @Test
    void newFolderInTheFolderPickerAsksForItsNameAndIsPicked(@TempDir Path dir) throws Exception {
        var picked = new CompletableFuture<List<Path>>();
        // The list of paths that show returns completes the future once the picker closes.
        SwingUtilities.invokeLater(() -> picked.complete(
                FileBrowser.show(null, FileBrowser.Mode.FOLDER, "Тека", dir, null)));

        click(find(Ui.Btn.class, b -> b.getText().equals("Нова тека")));
        // The prompt's field is told apart from others by its component name "prompt".
        Ui.Field name = find(Ui.Field.class, f -> "prompt".equals(f.getName()));
        // postActionEvent acts like Enter in the field and submits the typed name.
        SwingUtilities.invokeAndWait(() -> { name.setText("Світи 2"); name.postActionEvent(); });
        Path made = dir.resolve("Світи 2");
        waitFor(() -> Files.isDirectory(made));

        click(find(Ui.Btn.class, b -> b.getText().equals("Вибрати")));
        assertEquals(List.of(made), picked.get(10, TimeUnit.SECONDS));
        // After the pick no JDialog may still be showing; other window kinds are not checked.
        for (Window w : Window.getWindows()) assertTrue(!(w instanceof JDialog) || !w.isShowing());
    }

    @Test
    void savingASkinFromTheEditorAsksForANameAndRefusesABlankOne(@TempDir Path root) throws Exception {
        Dirs.setRoot(root);
        Skins skins = Skins.load();
        var added = new CompletableFuture<Skin>();
        SwingUtilities.invokeLater(() -> SkinEditor.show(null, skins, null, null, "", added::complete));

        click(find(Ui.Btn.class, b -> b.getText().equals("Зберегти скін")));
        Ui.Field name = find(Ui.Field.class, f -> "prompt".equals(f.getName()));
        JLabel error = find(JLabel.class, l -> "error".equals(l.getName()));
        // Spaces only count as blank: the error label must read «Введіть назву» and the prompt
        // must stay open.
        SwingUtilities.invokeAndWait(() -> { name.setText("  "); name.postActionEvent(); });
        assertEquals("Введіть назву", error.getText());
        assertTrue(name.isShowing());

        SwingUtilities.invokeAndWait(() -> { name.setText("Крипер"); name.postActionEvent(); });
        Skin saved = added.get(10, TimeUnit.SECONDS);
        assertEquals("Крипер", saved.name);
        // Reloading from disk shows the named skin was saved and that the blank attempt added
        // nothing.
        assertEquals(List.of("Крипер"), Skins.load().all().stream().map(s -> s.name).toList());
    }

    @Test
    void aChoiceHidesItsKeyButShowsAOneWordOption() {
        // For ("replace", "Replace existing") only the label shows, with an empty second line; for
        // ("Both", "disappears everywhere") both arguments show, the first as the option word.
        assertEquals(List.of("Replace existing", ""), List.of(Dialogs.lines(new Dialogs.Choice("replace", "Replace existing"))));
        // «І там, і там» in English, with its hint.
        assertEquals(List.of("Both", "disappears everywhere"), List.of(Dialogs.lines(new Dialogs.Choice("Both", "disappears everywhere"))));
    }

    /** Waits for a component of a showing dialog. */
    static <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
        // A ten-second deadline with a 50 ms sleep per pass gives roughly 10000 / 50 = 200 scans
        // of all windows.
        long until = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < until) {
            for (Window w : Window.getWindows()) {
                // Windows that are not showing are skipped, and the hit itself must be showing, so
                // components on hidden panels or disposed dialogs are passed over.
                T hit = w.isShowing() ? search(w, type, test) : null;
                if (hit != null && hit.isShowing()) return hit;
            }
            Thread.sleep(50);
        }
        // Reached only after the deadline; the message names the type that was sought.
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    /**
     * Depth first: tests the component itself before its children and returns the first match in
     * child order; visibility is left to find.
     */
    private static <T extends Component> T search(Component c, Class<T> type, Predicate<T> test) {
        if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
        if (c instanceof Container k)
            for (Component kid : k.getComponents()) {
                T hit = search(kid, type, test);
                if (hit != null) return hit;
            }
        return null;
    }

    /** Press and release; later, not and-wait, since the button may open a modal dialog. */
    static void click(Component c) {
        // invokeLater and not invokeAndWait, because a click that opens a modal dialog would block
        // the test thread until the dialog closed.
        SwingUtilities.invokeLater(() -> {
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
    }

    /**
     * Polls every 50 ms for up to ten seconds, then asserts once more, so a condition that turns
     * true late still passes and a timeout fails the assertion.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long until = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }
}
