/*
 * Drives the updates panel through check, download and postpone, and checks that the release
 * welcome is shown once per version. It has its own helpers: await polls a condition, button finds
 * a button by its text, and click calls a button's mouse listeners directly on the event thread.
 * The welcome dialog is closed by a Swing timer.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Settings;
import renvotor.core.update.Updater;

class UpdatesJobTest {

    static void await(BooleanSupplier done, Object why) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 seconds, then asserts; why, here the log,
        // becomes the failure message.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean(), String.valueOf(why));
    }

    static Ui.Btn button(Container in, String text) {
        for (Component c : in.getComponents()) {
            if (c instanceof Ui.Btn b && text.equals(b.getText())) return b;
            // A depth-first search that returns the first Ui.Btn with exactly this text, or null
            // when none matches.
            if (c instanceof Container k && button(k, text) != null) return button(k, text);
        }
        return null;
    }

    static void click(Ui.Btn b) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Gives the button its preferred size, so a point at (2, 2) lies within its bounds
            // even before layout.
            b.setSize(b.getPreferredSize());
            // Calls the press and release handlers directly, not through the event queue, for each
            // registered listener.
            for (MouseListener l : b.getMouseListeners()) {
                l.mousePressed(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false));
                l.mouseReleased(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, 0, 0, 2, 2, 1, false));
            }
        });
    }

    @Test
    void checkDownloadThenPostpone(@TempDir Path root) throws Exception {
        stubs.Stand.up();
        Dirs.setRoot(root);
        Settings s = new Settings();
        // With updateOnStart set, the panel is expected to offer the download once start runs.
        s.updateOnStart = true;
        List<String> log = new CopyOnWriteArrayList<>();
        UpdatesPanel[] panel = {null};
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new UpdatesPanel(s, log::add);
            panel[0].start();
        });
        await(() -> button(panel[0], "Завантажити й оновити") != null, log);
        click(button(panel[0], "Завантажити й оновити"));
        await(() -> button(panel[0], "Відкласти") != null, log);
        // After downloading, the update is expected to be held as pending, with the version the
        // test setup provides.
        assertEquals("1.2.5", Updater.pending().version());
        click(button(panel[0], "Відкласти"));
        // Postponing drops the pending update.
        assertNull(Updater.pending());
        // Відкладене оновлення й далі пропонується, а не видається за останню версію.
        assertNotNull(button(panel[0], "Завантажити й оновити"));
    }

    @Test
    void welcomeShowsOncePerVersion(@TempDir Path root) throws Exception {
        Dirs.setRoot(root);
        Settings s = new Settings();
        // A repeating Swing timer disposes any visible JDialog every 300 ms, so the welcome dialog
        // is closed without a user.
        javax.swing.Timer close = new javax.swing.Timer(300, e -> {
            for (Window w : Window.getWindows()) if (w instanceof JDialog d && d.isVisible()) d.dispose();
        });
        close.start();
        ReleaseWelcome.maybeShow(null, s);
        close.stop();
        assertEquals(Updater.currentVersion(), s.releaseWelcomeHidden);
        // Settings.load reads the stored value back, which shows the hidden version was saved to
        // disk and not only set in memory.
        assertEquals(Updater.currentVersion(), Settings.load().releaseWelcomeHidden);
        // With the timer stopped, a second showing would never be closed, so returning within 5
        // seconds proves no dialog was shown.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> ReleaseWelcome.maybeShow(null, s));
    }
}
