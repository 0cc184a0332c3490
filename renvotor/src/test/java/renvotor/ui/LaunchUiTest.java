/*
 * Clicks through the versions tab, the new-pack, pack-settings, migration and crash-report dialogs
 * and the console commands. Each test starts from a fresh temporary root. up rebuilds the index,
 * settings and profiles before each test, and closeWindows disposes every window afterwards, so a
 * dialog left open cannot be matched by a later find. Results come back through futures completed
 * on the event thread or through the shared log list. Quiet is a Progress that discards
 * everything, for calls that require one.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static renvotor.ui.DialogsTest.click;
import static renvotor.ui.DialogsTest.find;
import static renvotor.ui.DialogsTest.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.Loaders;
import renvotor.core.mods.ModInstall;
import renvotor.core.mods.Modrinth;

/** The versions tab and the pack dialogs, clicked through under Xvfb against the stand-ins. */
class LaunchUiTest {

    @TempDir Path root;
    /**
     * Filled by panels' log callbacks and read by assertions; a CopyOnWriteArrayList can be
     * appended from any thread while the test reads it.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    VersionIndex index;
    Settings settings;
    Profiles profiles;

    @BeforeEach
    void up() throws Exception {
        // Runs before Dirs.setRoot and before the index, settings and profiles are built.
        stubs.Stand.up();
        Dirs.setRoot(root);
        index = new VersionIndex();
        settings = new Settings();
        settings.autoJava = false;
        profiles = Profiles.load();
    }

    @Test
    void theVersionListLoadsFiltersAndPlays() throws Exception {
        List<VersionEntry> picked = new CopyOnWriteArrayList<>();
        CompletableFuture<Void> loaded = new CompletableFuture<>(), played = new CompletableFuture<>();
        VersionsPanel[] panel = {null};
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new VersionsPanel(index, settings, profiles, picked::add, () -> played.complete(null), log::add);
            // onLoaded is set before refreshAsync starts, so the completion cannot be missed.
            panel[0].onLoaded = () -> loaded.complete(null);
            JFrame f = new JFrame();
            f.add(panel[0]);
            f.setSize(1000, 700);
            f.setVisible(true);
            panel[0].refreshAsync();
        });
        loaded.get(20, TimeUnit.SECONDS);
        // Without snapshots three releases show; after the chip is toggled 24w33a is expected
        // first, making four rows.
        assertEquals(List.of("1.21.1", "1.20.1", "1.12.2"), shown(panel[0]));
        // The first unselected chip found is expected to be the snapshots toggle, since waitFor
        // then watches settings.showSnapshots.
        click(find(Ui.Chip.class, c -> !c.selected));
        waitFor(() -> settings.showSnapshots);
        assertEquals(List.of("24w33a", "1.21.1", "1.20.1", "1.12.2"), shown(panel[0]));
        Ui.Field search = find(Ui.Field.class, f -> true);
        // Typing "1.12" leaves only 1.12.2 of the four rows.
        SwingUtilities.invokeAndWait(() -> search.setText("1.12"));
        assertEquals(List.of("1.12.2"), shown(panel[0]));
        click(find(Ui.Btn.class, b -> b.getText().equals("Грати")));
        played.get(10, TimeUnit.SECONDS);
        // Playing hands the remaining row to the picked callback before the played callback fires.
        assertEquals("1.12.2", picked.get(0).id());
    }

    /** Version ids of the rows, as the labels show them. */
    private static List<String> shown(Container panel) throws Exception {
        List<String> out = new ArrayList<>();
        // Collected on the event thread, since the component tree is read while Swing may change
        // it.
        SwingUtilities.invokeAndWait(() -> collect(panel, out));
        return out;
    }

    private static void collect(Component c, List<String> out) {
        // Fonts are compared by identity, so only labels given exactly Theme.BODY_B count as
        // version rows.
        if (c instanceof JLabel l && l.getFont() == Theme.BODY_B) out.add(l.getText());
        if (c instanceof Container k) for (Component kid : k.getComponents()) collect(kid, out);
    }

    @Test
    void aNewFabricPackIsCreatedAndItsLoaderInstalls() throws Exception {
        index.refresh();
        CompletableFuture<Profile> made = new CompletableFuture<>();
        // The dialog opens with game version 1.20.1, and its returned profile completes the
        // future.
        SwingUtilities.invokeLater(() -> made.complete(NewProfileDialog.show(null, index, profiles, settings, "1.20.1", log::add)));
        Ui.Field name = find(Ui.Field.class, f -> true);
        Ui.Segment loader = find(Ui.Segment.class, s -> true);
        // Segment index 1 selects the loader; the pack is expected to come out as FABRIC.
        SwingUtilities.invokeAndWait(() -> { name.setText("Мій Fabric"); loader.setSelected(1, true); });
        // The build combo is the one whose items are not strings, and the wait covers it filling
        // after the loader change.
        JComboBox<?> builds = find(JComboBox.class, b -> b.getItemCount() > 0 && !(b.getItemAt(0) instanceof String));
        waitFor(() -> builds.getSelectedItem() != null);
        click(find(Ui.Btn.class, b -> b.getText().equals("Створити")));
        Profile p = made.get(10, TimeUnit.SECONDS);
        // The id joins loader build and game version, and the folder name turns the space in «Мій
        // Fabric» into '-'.
        assertEquals("fabric-loader-0.16.9-1.20.1", p.versionId);
        assertEquals(LoaderKind.FABRIC, p.loaderKind());
        assertEquals(root.resolve("profiles/Мій-Fabric").toString(), p.gameDir);
        assertEquals(p, profiles.active());
        // What the first launch installs, under the id the pack names.
        String game = Loaders.gameVersionOf(p.loaderKind(), p.versionId, p.loaderVersion);
        // gameVersionOf recovers the game version from the id, and install must return that same
        // id again.
        assertEquals(p.versionId, Loaders.install(p.loaderKind(), game, p.loaderVersion, index, settings, new Quiet()));
    }

    @Test
    void packSettingsAreSaved() throws Exception {
        Profile p = new Profile();
        p.versionId = "1.20.1";
        profiles.add(p);
        CompletableFuture<Boolean> saved = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> saved.complete(ProfileSettingsDialog.show(null, p, profiles, settings, log::add)));
        Ui.Field name = find(Ui.Field.class, f -> f.getText().equals(p.name));
        Ui.Segment full = find(Ui.Segment.class, s -> true);
        // Segment index 2 is the choice that must leave fullscreen off after saving.
        SwingUtilities.invokeAndWait(() -> { name.setText("Тиха"); full.setSelected(2, true); });
        click(find(Ui.Btn.class, b -> b.getText().equals("Зберегти")));
        assertTrue(saved.get(10, TimeUnit.SECONDS));
        // Reloaded from disk, so both values must have been persisted.
        Profile back = Profiles.load().find(p.id);
        assertEquals("Тиха", back.name);
        assertFalse(back.fullscreen);
    }

    @Test
    void aPackMovesToANewerVersionWithItsWorldsAndMods() throws Exception {
        index.refresh();
        Profile p = new Profile();
        p.loader = LoaderKind.FABRIC.name();
        p.loaderVersion = "0.16.9";
        p.versionId = "fabric-loader-0.16.9-1.20.1";
        p.gameDir = root.resolve("profiles/Old").toString();
        Path old = Path.of(p.gameDir);
        Files.createDirectories(old.resolve("saves/World"));
        Files.writeString(old.resolve("saves/World/level.dat"), "x");
        // One catalogue mod and one hand-placed jar: the first must come across as its 1.21.1
        // build, the second must be reported in the log.
        ModInstall.install(old, Modrinth.MOD, Modrinth.byId("tFw0iWAk"));
        Files.writeString(old.resolve("mods/own-mod.jar"), "not in the catalogue");
        Profile np = MigrateDialog.migrate(p, profiles, settings, LoaderKind.FABRIC, "1.21.1",
                Loaders.list(LoaderKind.FABRIC, "1.21.1").get(1), s -> { }, log::add);
        Path dir = Path.of(np.gameDir);
        assertEquals("fabric-loader-0.16.9-1.21.1", np.versionId);
        assertTrue(Files.isRegularFile(dir.resolve("saves/World/level.dat")));
        assertTrue(Files.isRegularFile(dir.resolve("mods/fabric-api-0.102.0+1.21.1.jar")));
        // log.toString() is the failure message, showing every collected line.
        assertTrue(log.stream().anyMatch(l -> l.endsWith("own-mod")), log.toString());
    }

    @Test
    void aCrashReportFromTheListTurnsItsSuspectModOff() throws Exception {
        Path report = root.resolve("crash-reports/crash-2024-01-01_10.00.00-client.txt");
        Files.createDirectories(report.getParent());
        Files.writeString(report, "---- Minecraft Crash Report ----\nDescription: Mod loading error has occurred\n"
                + "Suspected Mods: \n\tCreate (create), Version: 0.5.1\n");
        Files.createDirectories(root.resolve("mods"));
        Files.writeString(root.resolve("mods/create-0.5.1.jar"), "x");
        // A notice whose report is gone opens the list of the folder it was in.
        SwingUtilities.invokeLater(() -> CrashReportsDialog.show(null, root.resolve("crash-reports/gone.txt"), log::add));
        JList<?> list = find(JList.class, l -> l.getModel().getSize() == 1);
        // Selects the one row, then sends MOUSE_CLICKED with click count 2, a double click that
        // opens the report.
        SwingUtilities.invokeLater(() -> {
            list.setSelectedIndex(0);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
        });
        find(JLabel.class, l -> l.getText().contains("Mod loading error has occurred"));
        click(find(Ui.Btn.class, b -> b.getText().equals("Вимкнути підозрілі")));
        // Turning the suspect off renames its jar with a .disabled suffix.
        waitFor(() -> Files.exists(root.resolve("mods/create-0.5.1.jar.disabled")));
    }

    @Test
    void theConsoleListsTheDownloadedJavaAndPlaysUnlessALaunchRuns() throws Exception {
        // Fetches jre-legacy into the root's runtime folder, which the java command is expected to
        // list.
        renvotor.core.JavaRuntimes.ensure("jre-legacy", settings, new Quiet());
        ConsolePanel console = new ConsolePanel();
        // An array so the anonymous Host can read a value the test changes later.
        boolean[] launching = {true};
        List<String> plays = new ArrayList<>();
        ConsoleCommands commands = new ConsoleCommands(console, new ConsoleCommands.Host() {
            @Override public Settings settings() { return settings; }
            @Override public renvotor.core.server.Servers servers() { return null; }
            @Override public Profile profile() { return null; }
            @Override public List<Process> games() { return List.of(); }
            @Override public boolean launching() { return launching[0]; }
            @Override public void play() { plays.add("play"); }
            @Override public java.awt.Window window() { return null; }
        });
        commands.run("java");
        // Refused while launching[0] is true, which writes «Запуск уже йде.» to the console.
        commands.run("play");
        launching[0] = false;
        commands.run("play");
        // Only the play after launching[0] was cleared reaches Host.play.
        assertEquals(List.of("play"), plays);
        // Polled, since the console text may arrive after run returns.
        waitFor(() -> console.text().contains("jre-legacy   ·   " + root.resolve("runtime/jre-legacy"))
                && console.text().contains("Запуск уже йде."));
    }

    @Test
    void aConsoleSearchKeepsItsMatchWhileLinesArrive() throws Exception {
        ConsolePanel console = new ConsolePanel();
        SwingUtilities.invokeAndWait(() -> {
            JFrame f = new JFrame();
            f.add(console);
            f.setSize(900, 500);
            f.setVisible(true);
        });
        console.log("[a] one");
        console.log("[b] one");
        // Runs text on the event thread once the two lines are in, so the search starts with both
        // present.
        SwingUtilities.invokeAndWait(console::text);
        // The search box is the field not named consoleInput.
        Ui.Field search = find(Ui.Field.class, f -> !"consoleInput".equals(f.getName()));
        SwingUtilities.invokeAndWait(() -> search.setText("one"));
        click(find(Ui.Btn.class, b -> b.getText().equals("▶")));
        // After ▶ the counter reads current match 2 of 2 total.
        JLabel found = find(JLabel.class, l -> l.getText().equals("2" + renvotor.util.Lang.t(" з ") + 2));
        console.log("[c] one");
        // Gives the third line time to land; the counter must then show a total of 3 while the
        // current match stays 2.
        Thread.sleep(500);
        assertEquals("2" + renvotor.util.Lang.t(" з ") + 3, found.getText());
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposes every window, including dialogs opened through invokeLater that a failed test
        // left showing.
        SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    static final class Quiet implements renvotor.core.Progress {
        @Override public void status(String text) { }
        @Override public void bytes(long done, long total) { }
        @Override public void log(String line) { }
    }
}
