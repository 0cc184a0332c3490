/*
 * Drives the Mods panel of a Fabric pack from start to finish. Two mods are installed into the
 * pack's game folder, the panel is shown, and clicks then update them, search for and install one
 * more with its dependency, disable that one and delete another. Each step is checked on disk,
 * through the file names InstalledMods reports, and through the lines the panel passes to its log
 * callback. The steps share one frame and one mods folder, so their order matters: later
 * assertions name the versions the update step produced.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static renvotor.ui.DialogsTest.click;
import static renvotor.ui.DialogsTest.find;
import static renvotor.ui.DialogsTest.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModFile;
import renvotor.core.mods.ModInstall;
import renvotor.core.mods.Modrinth;

/** The Mods tab of a Fabric 1.20.1 pack against the Modrinth stand-in. */
class ModsJobTest {

    /**
     * A new folder for each test; Dirs.setRoot points the launcher's data at it, and the pack's
     * game folder lies under it.
     */
    @TempDir Path root;
    JFrame frame;

    /**
     * Sorted so the checks can compare against a fixed list whatever order InstalledMods.list
     * returns.
     */
    List<String> files(Path game) {
        return InstalledMods.list(game).stream().map(ModFile::fileName).sorted().toList();
    }

    /** The card (or row) that holds a label with this text. */
    Container cardOf(String title) throws Exception {
        // Climbs from the label to its nearest enclosing Ui.Card, so buttons are then looked up
        // only inside that one mod's card.
        Component c = find(JLabel.class, l -> l.getText().equals(title) && Frames.in(l, frame));
        while (!(c instanceof Ui.Card)) c = c.getParent();
        return (Container) c;
    }

    /**
     * Depth-first search of the container tree for a Ui.Btn with exactly this text. It returns the
     * first hit in component order, or null if there is none, so cards with the same buttons are
     * told apart only by the container passed in.
     */
    static Ui.Btn button(Container in, String text) {
        for (Component c : in.getComponents()) {
            if (c instanceof Ui.Btn b && b.getText().equals(text)) return b;
            if (c instanceof Container k && button(k, text) != null) return button(k, text);
        }
        return null;
    }

    @Test
    void updateSearchInstallDisableAndDelete() throws Exception {
        stubs.Stand.up();
        Dirs.setRoot(root);
        Settings settings = Settings.load();
        Profiles profiles = Profiles.load();
        Profile pack = new Profile();
        pack.name = "Cozy";
        pack.versionId = "fabric-loader-0.15.11-1.20.1";
        pack.loader = "FABRIC";
        pack.loaderVersion = "0.15.11";
        pack.gameDir = root.resolve("cozy").toString();
        profiles.add(pack);
        Path game = root.resolve("cozy");
        ModInstall.install(game, "mod", Modrinth.byId("kL7wQ8Hn"));   // Iris 1.6.4
        ModInstall.install(game, "mod", Modrinth.byId("rAfhHfow"));   // Sodium 0.5.3

        // Copy-on-write, because the panel may append from its own jobs while waitFor reads the
        // list from the test thread.
        List<String> log = new CopyOnWriteArrayList<>();
        frame = Frames.show(() -> new ModsPanel(profiles, settings, new VersionIndex(), log::add));
        // список з назвами й версіями; каталог знає оновлення
        find(JLabel.class, l -> l.getText().equals("1.6.4") && Frames.in(l, frame));
        // "Оновити всі" (update all) opens a confirmation; the next click presses its "Оновити",
        // found with Frames.over rather than Frames.in.
        click(find(Ui.Btn.class, b -> b.getText().equals("Оновити всі") && Frames.in(b, frame)));
        click(find(Ui.Btn.class, b -> b.getText().equals("Оновити") && Frames.over(b, frame)));
        waitFor(() -> files(game).equals(List.of("iris-mc1.20.1-1.6.11.jar", "sodium-fabric-0.5.8+mc1.20.1.jar")));
        waitFor(() -> log.contains("Оновлено модів: 1"));

        // As the rest of the test uses it, segment index 1 is the catalog search and index 0 is
        // the installed list.
        Ui.Segment mode = find(Ui.Segment.class, s -> Frames.in(s, frame));
        SwingUtilities.invokeAndWait(() -> mode.setSelected(1, true));
        Ui.Field query = find(Ui.Field.class, f -> Frames.in(f, frame));
        find(JLabel.class, l -> l.getText().equals("Fabric API") && Frames.in(l, frame));
        // postActionEvent runs the query as if Enter were pressed, and both calls run on the event
        // thread.
        SwingUtilities.invokeAndWait(() -> { query.setText("mod menu"); query.postActionEvent(); });
        click(button(cardOf("Mod Menu"), "Встановити"));
        // Installing Mod Menu also brings fabric-api, and one log line names both jars.
        waitFor(() -> log.contains("Встановлено у «Cozy»: modmenu-7.2.2.jar, fabric-api-0.92.0+1.20.1.jar"));
        assertEquals(List.of("fabric-api-0.92.0+1.20.1.jar", "iris-mc1.20.1-1.6.11.jar", "modmenu-7.2.2.jar",
                "sodium-fabric-0.5.8+mc1.20.1.jar"), files(game));

        SwingUtilities.invokeAndWait(() -> mode.setSelected(0, true));
        // Disabling keeps the jar but gives it a .disabled suffix.
        click(button(cardOf("Mod Menu"), "Вимкнути"));
        waitFor(() -> Files.exists(game.resolve("mods/modmenu-7.2.2.jar.disabled")));
        click(button(cardOf("Iris Shaders"), "Видалити"));
        // The delete asks for confirmation in a window over the frame.
        click(find(Ui.Btn.class, b -> b.getText().equals("Видалити") && Frames.over(b, frame)));
        waitFor(() -> log.stream().anyMatch(l -> l.startsWith("Видалено")));
        assertFalse(Files.exists(game.resolve("mods/iris-mc1.20.1-1.6.11.jar")));
        // Exactly one "Видалено" line: Mod Menu was only disabled, so only the Iris jar is
        // reported as deleted.
        assertEquals(List.of("Видалено мод: iris-mc1.20.1-1.6.11.jar"), log.stream().filter(l -> l.startsWith("Видалено")).toList());
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}
