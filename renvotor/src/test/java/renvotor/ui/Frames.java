package renvotor.ui;

import java.awt.Component;
import java.awt.Window;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** A tab shown in its own window for a test, and tests of where a component sits. */
final class Frames {

    private Frames() {}

    static JFrame show(Supplier<JComponent> panel) throws Exception {
        JFrame[] frame = {null};
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new JFrame();
            frame[0].add(panel.get());
            frame[0].setSize(1200, 800);
            frame[0].setVisible(true);
        });
        return frame[0];
    }

    /** In this window itself. */
    static boolean in(Component c, Window w) {
        return SwingUtilities.getWindowAncestor(c) == w;
    }

    /** In a dialog that this window opened. */
    static boolean over(Component c, Window w) {
        Window at = SwingUtilities.getWindowAncestor(c);
        return at != null && at != w && at.getOwner() == w;
    }
}
