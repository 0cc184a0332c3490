/*
 * Shows the settings panel with premium off and presses two theme tiles as the mouse would.
 * Pressing a free tile must save the theme, apply it to Theme's static state and cause exactly one
 * relayout. Pressing a locked tile must only open an explanation and leave the saved theme, the
 * current theme and the relayout count unchanged. Because Theme keeps static state, the premium
 * flags are set before the panel is built, and the after-each step restores midnight.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Settings;

/** Switching the theme in the settings tab, as the user clicks it, under Xvfb. */
class SettingsThemeTest {

    private JFrame frame;

    @AfterEach
    void close() throws Exception {
        // Runs even when the test fails, so the theme switched here does not stay applied for
        // later tests.
        SwingUtilities.invokeAndWait(() -> { if (frame != null) frame.dispose(); Theme.applyTheme("midnight"); });
    }

    @Test
    void aFreeThemeSwitchesAndIsSavedWhileAPremiumOneStaysLocked(@TempDir Path root) throws Exception {
        Dirs.setRoot(root);
        Settings settings = Settings.load();
        List<String> log = new CopyOnWriteArrayList<>();
        AtomicInteger relayouts = new AtomicInteger();
        SwingUtilities.invokeAndWait(() -> {
            // Set on the event thread before the panel is constructed.
            Theme.PREMIUM = false;
            Theme.PREMIUM_TIER = 0;
            Theme.applyTheme(settings.theme);
            SettingsPanel panel = new SettingsPanel(settings, log::add);
            panel.onRelayout = relayouts::incrementAndGet;
            frame = new JFrame();
            frame.add(Ui.scroll(panel));
            frame.setSize(1100, 800);
            frame.setVisible(true);
        });

        press(DialogsTest.find(Component.class, c -> "skin:graphite".equals(c.getName())));
        // Waits on the relayout count rather than sleeping; the free switch must cause exactly
        // one.
        DialogsTest.waitFor(() -> relayouts.get() == 1);
        assertEquals("graphite", Settings.load().theme);
        assertEquals("graphite", Theme.currentId());
        // BG must now equal graphite's background, showing the shared colour was updated.
        assertEquals(Theme.skin("graphite").bg(), Theme.BG);
        assertTrue(log.contains("Тема: Графіт"), log.toString());

        // Без преміуму замкнена плашка лише пояснює, як його оформити.
        press(DialogsTest.find(Component.class, c -> "skin:neon".equals(c.getName())));
        JTextArea said = DialogsTest.find(JTextArea.class, a -> a.getText().contains("кабінет не підключено"));
        DialogsTest.click(DialogsTest.find(Ui.Btn.class, b -> b.getText().equals("Зрозуміло")));
        // Waits for the explanation to close before checking that nothing changed.
        DialogsTest.waitFor(() -> !said.isShowing());
        assertEquals("graphite", Settings.load().theme);
        assertEquals("graphite", Theme.currentId());
        assertEquals(1, relayouts.get());
    }

    /** The theme tiles act on a press; later, since a locked one opens a modal dialog. */
    private static void press(Component c) {
        // A left-button press at (5,5) inside the tile, with click count 1, dispatched straight to
        // the component.
        SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
    }
}
