/*
 * Checks that the stats panel asks for a sign-in while no profile is set, and that after a profile
 * id is set it shows totals built only from that profile's sessions. Three sessions are recorded:
 * two for one profile id and one for another. The panel is reloaded, and the test waits for the
 * background world scan before it reads every label's text from the component tree.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.server.Servers;
import renvotor.core.stats.Perf;
import renvotor.core.stats.Session;
import renvotor.core.stats.Sessions;
import renvotor.util.Lang;

class StatsJobTest {

    /**
     * Walks the component tree depth-first and appends each JLabel's text; it returns the same
     * list so the result can be tested inline.
     */
    static List<String> texts(Container in, List<String> out) {
        for (Component c : in.getComponents()) {
            if (c instanceof JLabel l) out.add(l.getText());
            if (c instanceof Container k) texts(k, out);
        }
        return out;
    }

    @Test
    void theSignedInProfileSeesOnlyItsOwnSessions(@TempDir Path root) throws Exception {
        Dirs.setRoot(root);
        Settings s = new Settings();
        Sessions sessions = Sessions.load();
        // Noon, so that no session crosses midnight into today whenever the test runs.
        long day = 86_400_000L, now = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The two sessions of this profile carry 5400 and 1800 in the same position; read as
        // seconds, they sum to 7200, which matches the expected "2 год". Both list sodium, which
        // matches "sodium · 2 год".
        sessions.append(new Session("#G73821", "Тарас", "Steve", "p", "Pack", "1.20.1", "FABRIC", now - day, 5400, 0,
                List.of("sodium"), new Perf(90, 60, 1000, 4096, 0.3, 0, 10)));
        sessions.append(new Session("#G73821", "Тарас", "Steve", "p", "Pack", "1.20.1", "FABRIC", now - 2 * day, 1800, 1,
                List.of("sodium", "iris"), null));
        // This session belongs to another profile id and must not count towards the totals.
        sessions.append(new Session("#B11111", "Інший", "Alex", "", "", "1.21.1", "VANILLA", now - day, 99_000, 0,
                List.of(), null));
        StatsPanel[] panel = {null};
        SwingUtilities.invokeAndWait(() -> panel[0] = new StatsPanel(sessions, Servers.load(), s, Profiles.load()));
        // With no profile id set, the hint is expected; comparing through Lang.t keeps the check
        // valid in either language.
        assertTrue(texts(panel[0], new ArrayList<>()).contains(Lang.t("Спершу увійдіть у профіль")));

        s.profileId = "#G73821";
        SwingUtilities.invokeAndWait(panel[0]::reload);
        // The worlds are scanned in the background, which builds the cards again on the event thread.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("game-stats"))) Thread.sleep(20);
        List<String> shown = new ArrayList<>();
        // Labels are read on the event thread, after the rebuilt cards have been posted there.
        SwingUtilities.invokeAndWait(() -> texts(panel[0], shown));
        assertTrue(shown.contains("2 год"), shown::toString);
        assertTrue(shown.contains("2 / 2"), shown::toString);
        assertTrue(shown.contains("sodium  ·  2 год"), shown::toString);
        assertFalse(shown.contains(Lang.t("Спершу увійдіть у профіль")));
    }
}
