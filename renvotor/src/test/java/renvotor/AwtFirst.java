package renvotor;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Sets up MouseEvent's class before any test shows a window: its first use on the event thread can
 * otherwise deadlock with the X toolkit thread handling the pointer entering the new window.
 */
public final class AwtFirst implements BeforeAllCallback {

    static {
        java.awt.event.MouseEvent.getMouseModifiersText(0);
    }

    @Override public void beforeAll(ExtensionContext context) {}
}
