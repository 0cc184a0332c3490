/*
 * Runs the calendar panel and the friend dialog on screen with the Ukrainian UI language. The
 * calendar test adds, rejects a bad date for, renames and removes one event for profile #A11111.
 * The friend test checks how a typed code is normalised and refused. Controls are found by their
 * visible text through DialogsTest.find and pressed with DialogsTest.click. Clicks are queued with
 * invokeLater, so each check after a click polls with waitFor or find. Persistence is checked by
 * reloading from the temporary root that Dirs.setRoot sets.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static renvotor.ui.DialogsTest.click;
import static renvotor.ui.DialogsTest.find;
import static renvotor.ui.DialogsTest.waitFor;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Settings;
import renvotor.core.calendar.Event;
import renvotor.core.calendar.Events;
import renvotor.core.friends.Friend;
import renvotor.core.friends.Friends;
import renvotor.util.Lang;

/** The calendar tab and the friend dialog as a player uses them, under Xvfb. */
class CalendarJobTest {

    @Test
    void addEditAndRemoveAnEventInTheCalendarTab(@TempDir Path root) throws Exception {
        Dirs.setRoot(root);
        // Every button and label below is matched by its Ukrainian text, so the language must be
        // set before any panel is built.
        Lang.use("uk");
        Settings settings = Settings.load();
        // This id is the key that events.of is queried with below.
        settings.profileId = "#A11111";
        Events events = Events.load();
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.add(new CalendarPanel(events, settings, line -> {}));
            frame.setSize(1000, 700);
            frame.setVisible(true);
        });
        try {
            click(find(Ui.Btn.class, b -> b.getText().equals("Додати подію")));
            // In the new-event form the title is the one empty field, and the date is the field
            // that already holds a dd.MM.yyyy value.
            Ui.Field title = find(Ui.Field.class, f -> f.getText().isEmpty());
            Ui.Field date = find(Ui.Field.class, f -> f.getText().matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
            // 31.02.2030 fits the pattern but is not a real day, so saving must fail and leave the
            // form open, which the label lookup below confirms.
            SwingUtilities.invokeAndWait(() -> date.setText("31.02.2030"));
            click(find(Ui.Btn.class, b -> b.getText().equals("Додати")));
            // Неіснуюча дата не зберігається, вікно лишається.
            find(JLabel.class, l -> l.getText().startsWith("Дата має вигляд"));
            // Two days ahead, in the field's format; the stored epoch millis are turned back into
            // a local date in the system zone so the check compares days, not instants.
            String day = LocalDate.now().plusDays(2).format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            SwingUtilities.invokeAndWait(() -> { title.setText("Castle night"); date.setText(day); });
            click(find(Ui.Btn.class, b -> b.getText().equals("Додати")));
            waitFor(() -> events.of("#A11111").size() == 1);
            Event added = events.of("#A11111").get(0);
            assertEquals(LocalDate.now().plusDays(2), java.time.Instant.ofEpochMilli(added.at)
                    .atZone(java.time.ZoneId.systemDefault()).toLocalDate());

            click(find(Ui.Btn.class, b -> b.getText().equals("Змінити")));
            Ui.Field renamed = find(Ui.Field.class, f -> f.getText().equals("Castle night"));
            SwingUtilities.invokeAndWait(() -> renamed.setText("Castle day"));
            click(find(Ui.Btn.class, b -> b.getText().equals("Зберегти")));
            // Events.load reads from disk again, so this proves the rename was persisted and not
            // just changed in memory.
            waitFor(() -> Events.load().of("#A11111").get(0).title.equals("Castle day"));
            find(JLabel.class, l -> l.getText().contains("Castle day"));

            click(find(Ui.Btn.class, b -> b.getText().equals("Прибрати")));
            // Підтвердження — у власному вікні.
            click(find(Ui.Btn.class, b -> b.getText().equals("Прибрати")
                    && SwingUtilities.getWindowAncestor(b) instanceof javax.swing.JDialog));
            waitFor(() -> Events.load().of("#A11111").isEmpty());
        } finally {
            // In finally, so a failed step still closes the frame.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void friendDialogTakesANumberInAnyFormAndRefusesOneAlreadyThere(@TempDir Path root) throws Exception {
        Dirs.setRoot(root);
        Lang.use("uk");
        Friends friends = Friends.load();
        // Bob is stored first so that the friends.has check passed to the dialog has a code to
        // refuse.
        friends.add("#A11111", new Friend("#B22222", "Bob", "", ""));
        var shown = new java.util.concurrent.CompletableFuture<Friend>();
        SwingUtilities.invokeLater(() -> shown.complete(
                FriendDialog.show(null, null, code -> friends.has("#A11111", code))));
        Ui.Field code = find(Ui.Field.class, f -> f.getText().isEmpty());
        // Padded, lower-case, without '#': the expected «already a friend» label shows that this
        // input must be matched to the stored #B22222.
        SwingUtilities.invokeAndWait(() -> { code.setText(" b22222 "); code.postActionEvent(); });
        find(JLabel.class, l -> l.getText().equals("Цей номер уже у друзях."));
        SwingUtilities.invokeAndWait(() -> { code.setText("#c33333"); code.postActionEvent(); });
        // The accepted code comes back upper-cased with '#', and the list below must still hold
        // only Bob, so show does not add the friend itself.
        Friend f = shown.get(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("#C33333", f.code);
        assertTrue(List.of("#B22222").equals(friends.of("#A11111").stream().map(x -> x.code).toList()));
    }
}
