package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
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
        long day = 86_400_000L, now = System.currentTimeMillis();
        sessions.append(new Session("#G73821", "Тарас", "Steve", "p", "Pack", "1.20.1", "FABRIC", now - day, 5400, 0,
                List.of("sodium"), new Perf(90, 60, 1000, 4096, 0.3, 0, 10)));
        sessions.append(new Session("#G73821", "Тарас", "Steve", "p", "Pack", "1.20.1", "FABRIC", now - 2 * day, 1800, 1,
                List.of("sodium", "iris"), null));
        sessions.append(new Session("#B11111", "Інший", "Alex", "", "", "1.21.1", "VANILLA", now - day, 99_000, 0,
                List.of(), null));
        StatsPanel[] panel = {null};
        SwingUtilities.invokeAndWait(() -> panel[0] = new StatsPanel(sessions, Servers.load(), s, Profiles.load()));
        assertTrue(texts(panel[0], new ArrayList<>()).contains(Lang.t("Спершу увійдіть у профіль")));

        s.profileId = "#G73821";
        SwingUtilities.invokeAndWait(panel[0]::reload);
        List<String> shown = texts(panel[0], new ArrayList<>());
        assertTrue(shown.contains("2 год"), shown::toString);
        assertTrue(shown.contains("2 / 2"), shown::toString);
        assertTrue(shown.contains("sodium  ·  2 год"), shown::toString);
        assertFalse(shown.contains(Lang.t("Спершу увійдіть у профіль")));
    }
}
