/*
 * Drives the avatar editor twice on the event thread and checks what comes back from it. Picking a
 * background tile must return a spec holding that background, and the value must survive a JSON
 * round trip. The letter button must return the LETTER constant itself. open() starts each dialog,
 * and the test thread then finds and clicks its controls.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static renvotor.ui.DialogsTest.click;
import static renvotor.ui.DialogsTest.find;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import renvotor.ui.ProfileAvatar.Part;

/** Редактор аватара: вибрана деталь повертається на збереження; «Повернути букву» — LETTER. */
class AvatarEditorTest {

    static {
        // Класу MouseEvent — до першого вікна: інакше під Xvfb його ініціалізація може
        // зачепитися за потік подій X (блокування в самій JDK).
        new java.awt.event.MouseEvent(new javax.swing.JPanel(), java.awt.event.MouseEvent.MOUSE_MOVED, 0, 0, 0, 0, 0, false);
    }

    /**
     * Calls show on the event thread through invokeLater, and its return value completes the
     * future, so the test thread stays free to click and then waits on the future.
     */
    private static CompletableFuture<ProfileAvatar.Spec> open() {
        CompletableFuture<ProfileAvatar.Spec> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> result.complete(AvatarEditor.show(null, new ProfileAvatar.Spec(), 0)));
        return result;
    }

    @Test
    void pickedPartIsSavedAndTheLetterCanComeBack() throws Exception {
        CompletableFuture<ProfileAvatar.Spec> first = open();
        // Друга плитка вкладки «Фон» — фон №1.
        JComponent slot = find(JComponent.class, c -> c.getClass().getSimpleName().equals("Slot")
                && c.getParent().getComponent(1) == c);
        // The slot matches only as child index 1 of its parent, the second tile, which is why
        // BACKGROUND is expected to be 1 below.
        click(slot);
        click(find(Ui.Btn.class, b -> b.getText().equals("Зберегти")));
        ProfileAvatar.Spec spec = first.get(10, TimeUnit.SECONDS);
        assertEquals(1, spec.get(Part.BACKGROUND));
        assertEquals(1, ProfileAvatar.Spec.fromJson(spec.toJson()).get(Part.BACKGROUND));

        CompletableFuture<ProfileAvatar.Spec> second = open();
        click(find(Ui.Btn.class, b -> b.getText().equals("Повернути букву")));
        // assertSame, because the result must be the LETTER instance itself, not just an equal
        // spec.
        assertSame(AvatarEditor.LETTER, second.get(10, TimeUnit.SECONDS));
    }
}
