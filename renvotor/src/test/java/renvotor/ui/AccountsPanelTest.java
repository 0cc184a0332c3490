/*
 * Shows the accounts panel in a JFrame for each test and drives it by finding and clicking
 * components. The tests add an offline nick after it passes validation, sign in with a Microsoft
 * account, switch the active account, renew a session and remove an account. The panel's change
 * callback increments changes, and each step checks how many changes the panel has reported so
 * far.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static renvotor.ui.DialogsTest.click;
import static renvotor.ui.DialogsTest.find;
import static renvotor.ui.DialogsTest.waitFor;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.auth.Account;
import renvotor.auth.Accounts;
import renvotor.core.Dirs;
import renvotor.core.Settings;

/** Вкладка «Акаунти» під Xvfb: офлайн-нік, вхід Microsoft через заглушки, вибір і прибирання. */
class AccountsPanelTest {

    static {
        // Класу MouseEvent — до першого вікна: інакше під Xvfb його ініціалізація може
        // зачепитися за потік подій X (блокування в самій JDK).
        new java.awt.event.MouseEvent(new javax.swing.JPanel(), java.awt.event.MouseEvent.MOUSE_MOVED, 0, 0, 0, 0, 0, false);
    }

    @TempDir
    Path root;
    private JFrame frame;
    private AccountsPanel panel;
    private Accounts accounts;
    private final AtomicInteger changes = new AtomicInteger();

    @BeforeEach
    void show() throws Exception {
        Dirs.setRoot(root);
        accounts = Accounts.load();
        // The frame is built on the event thread, and invokeAndWait holds the test until it
        // exists.
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame();
            panel = new AccountsPanel(accounts, Settings.load(), changes::incrementAndGet, s -> { });
            frame.add(panel);
            frame.setSize(1000, 700);
            frame.setVisible(true);
        });
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void offlineNickIsCheckedBeforeItIsAdded() throws Exception {
        click(find(Ui.Btn.class, b -> b.getText().equals("Додати офлайн-нік")));
        Ui.Field field = find(Ui.Field.class, f -> "prompt".equals(f.getName()));
        // postActionEvent acts like pressing Enter in the field, and the two-letter nick must be
        // refused with an error text and no account.
        SwingUtilities.invokeAndWait(() -> { field.setText("ab"); field.postActionEvent(); });
        JLabel error = find(JLabel.class, l -> "error".equals(l.getName()));
        waitFor(() -> !error.getText().isBlank());
        assertTrue(accounts.all().isEmpty());
        SwingUtilities.invokeAndWait(() -> { field.setText("Steve_1"); field.postActionEvent(); });
        // A valid nick is added and made active, and the callback fires once.
        waitFor(() -> accounts.active() != null);
        assertEquals("Steve_1", accounts.active().name);
        assertFalse(accounts.active().isMicrosoft());
        waitFor(() -> changes.get() == 1);
    }

    @Test
    void microsoftSignInThenSwitchAndRemove() throws Exception {
        stubs.Stand.up();
        // This account is added straight to the store, so it does not count as a change, and the
        // reload makes the panel show it.
        accounts.add(Account.offline("Local"));
        SwingUtilities.invokeAndWait(panel::reload);
        click(find(Ui.Btn.class, b -> b.getText().equals("Увійти через Microsoft")));
        // Панель показує код і відкриває сторінку входу — її грає браузер-заглушка (stubs/bin на PATH).
        find(JLabel.class, l -> l.getText() != null && l.getText().matches("[0-9A-F]{8}"));
        // Sign-in makes the new Microsoft account active and counts as the first change.
        waitFor(() -> accounts.active() != null && accounts.active().isMicrosoft());
        assertEquals("Stevie", accounts.active().name);
        waitFor(() -> changes.get() == 1);

        // Рядки перебудовано: натискаємо кнопку, коли вона вже розкладена.
        click(find(Ui.Btn.class, b -> b.getText().equals("Зробити активним") && b.getWidth() > 0));
        // Making Local active is the second change.
        waitFor(() -> accounts.active().name.equals("Local") && changes.get() == 2);
        // Продовжена сесія неактивного акаунта не робить його активним.
        accounts.all().get(1).expiresAt = 0;
        // Index 1 is the Microsoft account, added after Local; a zero expiry marks its token
        // expired, and the reload shows the renew button.
        SwingUtilities.invokeAndWait(panel::reload);
        click(find(Ui.Btn.class, b -> b.getText().equals("Продовжити сесію") && b.getWidth() > 0));
        waitFor(() -> changes.get() == 3);
        assertFalse(accounts.all().get(1).tokenExpired());
        assertEquals("Local", accounts.active().name);
        click(find(Ui.Btn.class, b -> b.getText().equals("Прибрати") && b.getWidth() > 0));
        // The confirm button has the same label, so it is picked as the one in a window other than
        // the frame.
        click(find(Ui.Btn.class, b -> b.getText().equals("Прибрати")
                && SwingUtilities.getWindowAncestor(b) != frame));
        // Local is removed, and the Microsoft account, the only one left, is active.
        waitFor(() -> accounts.all().size() == 1);
        assertTrue(accounts.active().isMicrosoft());
    }
}
