/*
 * Registers one pack asking for 4096 MB and one server asking for 3072 MB, shows the Resources
 * panel and checks the labels it renders. 4096 MB appears as 4.0 ГБ and 3072 MB as 3.0 ГБ, with
 * the server marked stopped since nothing started it. The free-memory label is matched only by
 * pattern, because its numbers depend on the machine running the test.
 */
package renvotor.ui;

import static renvotor.ui.DialogsTest.find;

import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.Servers;

/** The Resources tab: live memory and disk of this machine, and what the packs and servers ask for. */
class ResourcesJobTest {

    @Test
    void machineLoadAndMemoryPlan(@TempDir Path root) throws Exception {
        Dirs.setRoot(root);
        Settings settings = Settings.load();
        Profiles profiles = Profiles.load();
        Profile pack = new Profile();
        pack.name = "Cozy";
        pack.versionId = "1.20.1";
        pack.ramMb = 4096;
        profiles.add(pack);
        Servers servers = Servers.load();
        ServerInstance server = new ServerInstance();
        server.name = "Survival";
        server.ramMb = 3072;
        servers.add(server);
        // A one-element array lets the builder lambda hand the created panel back out.
        ResourcesPanel[] panel = {null};
        JFrame frame = Frames.show(() -> panel[0] = new ResourcesPanel(profiles, servers, new VersionIndex(), settings, line -> { }));
        // reload runs on the event thread after the panel exists, so its rows reflect the pack and
        // server added above.
        SwingUtilities.invokeAndWait(panel[0]::reload);
        find(JLabel.class, l -> l.getText().equals("1.20.1   ·   4.0 ГБ") && Frames.in(l, frame));
        find(JLabel.class, l -> l.getText().equals("3.0 ГБ   ·   зупинений") && Frames.in(l, frame));
        // показники знімаються у фоні: пам'ять і диск мають числа
        find(JLabel.class, l -> l.getText().matches("вільно [\\d.]+ .Б з [\\d.]+ .Б") && Frames.in(l, frame));
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}
