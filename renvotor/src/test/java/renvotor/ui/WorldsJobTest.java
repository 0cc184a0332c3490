/*
 * Drives the Worlds tab through a full round of work on one world in a pack. It builds a pack with
 * a world, shows the panel in a frame and checks the world's labels. Next it backs the world up,
 * changes a file and restores it, copies the world to the shared saves folder and deletes it.
 * Last, it drops the backup archive back on the tab to install it again. Progress is confirmed
 * through log messages, and settled makes the test wait until the panel has finished reloading
 * before each next click.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static renvotor.ui.DialogsTest.click;
import static renvotor.ui.DialogsTest.find;
import static renvotor.ui.DialogsTest.waitFor;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.worlds.Level;
import renvotor.core.worlds.WorldBackups;

/** The Worlds tab: a pack's world from level.dat, backed up and restored, copied to the shared folder, deleted, dropped back in as a zip. */
class WorldsJobTest {

    @Test
    void listBackUpRestoreCopyAndDelete(@TempDir Path root) throws Exception {
        Dirs.setRoot(root);
        Settings settings = Settings.load();
        Profiles profiles = Profiles.load();
        Profile pack = new Profile();
        pack.name = "Cozy";
        pack.gameDir = root.resolve("cozy").toString();
        profiles.add(pack);
        // Writes a world named "Дім" into the folder "home"; data.dat is the marker used to check
        // restore and copy.
        Path world = Level.world(root.resolve("cozy"), "home", "Дім", 1, 42, System.currentTimeMillis());
        Path data = Files.writeString(world.resolve("data.dat"), "one");
        List<String> log = new CopyOnWriteArrayList<>();
        JFrame frame = Frames.show(() -> new WorldsPanel(profiles, settings, log::add));
        // Frames.in limits the search to the main frame, since the backup and confirm windows
        // reuse the same texts.
        find(JLabel.class, l -> l.getText().equals("Дім") && Frames.in(l, frame));
        // This detail line is derived from the level.dat written above.
        find(JLabel.class, l -> l.getText().equals("1.20.1   ·   Творчий   ·   Складна   ·   команди"));

        click(find(Ui.Btn.class, b -> b.getText().equals("Бекапи") && Frames.in(b, frame)));
        Ui.Btn now = find(Ui.Btn.class, b -> b.getText().equals("Зробити бекап зараз"));
        click(now);
        // Polls until the backup list for "home" holds one archive.
        waitFor(() -> WorldBackups.list(root.resolve("cozy"), "home").size() == 1);
        // Picks the close button that sits in the same window as the backup button.
        click(find(Ui.Btn.class, b -> b.getText().equals("Закрити") && SwingUtilities.getWindowAncestor(b) == SwingUtilities.getWindowAncestor(now)));
        // closing the window reads the tab again: its line of backup usage counts the new archive
        find(JLabel.class, l -> l.getText().startsWith("Бекапи цієї теки займають") && Frames.in(l, frame));
        click(find(Ui.Btn.class, b -> b.getText().equals("Бекапи") && Frames.in(b, frame)));
        Window backups = SwingUtilities.getWindowAncestor(find(Ui.Btn.class, b -> b.getText().equals("Зробити бекап зараз")));
        // The file is changed after the backup, so a successful restore must bring back "one".
        Files.writeString(data, "two");
        click(find(Ui.Btn.class, b -> b.getText().equals("Відновити") && SwingUtilities.getWindowAncestor(b) == backups));
        // The first "Відновити" is in the backups window; the second is on the confirm window
        // shown over it.
        click(find(Ui.Btn.class, b -> b.getText().equals("Відновити") && Frames.over(b, backups)));
        settled(log, "Світ відновлено з бекапу: Дім");
        assertEquals("one", Files.readString(data));
        click(find(Ui.Btn.class, b -> b.getText().equals("Закрити") && SwingUtilities.getWindowAncestor(b) == backups));

        click(find(Ui.Btn.class, b -> b.getText().equals("Копіювати") && Frames.in(b, frame)));
        click(find(Ui.Btn.class, b -> b.getText().equals("Вибрати") && Frames.over(b, frame)));
        // The copy is expected to land in the saves folder under the root, under the world's
        // folder name.
        settled(log, "Світ скопійовано: " + root.resolve("saves/home"));
        assertTrue(Files.exists(root.resolve("saves/home/data.dat")));

        click(find(Ui.Btn.class, b -> b.getText().equals("Видалити") && Frames.in(b, frame)));
        click(find(Ui.Btn.class, b -> b.getText().equals("Видалити") && Frames.over(b, frame)));
        waitFor(() -> !Files.exists(world));

        // a world archive dropped on the tab is installed into the pack
        Path zip = WorldBackups.list(root.resolve("cozy"), "home").get(0).file();
        WorldsPanel panel = find(WorldsPanel.class, p -> Frames.in(p, frame));
        SwingUtilities.invokeAndWait(() -> panel.getTransferHandler().importData(
                new TransferHandler.TransferSupport(panel, new Transferable() {
                    @Override public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.javaFileListFlavor}; }
                    @Override public boolean isDataFlavorSupported(DataFlavor f) { return f.equals(DataFlavor.javaFileListFlavor); }
                    @Override public Object getTransferData(DataFlavor f) { return List.of(zip.toFile()); }
                })));
        // The world is expected back at its former path.
        settled(log, "Світ додано: " + world);
        find(JLabel.class, l -> l.getText().equals("Дім") && Frames.in(l, frame));

        SwingUtilities.invokeAndWait(frame::dispose);
    }

    /** The message is logged, then the list is read again: let that finish before the next click. */
    static void settled(List<String> log, String message) throws Exception {
        waitFor(() -> log.contains(message));
        // The pause gives the reload time to post its work; the empty invokeAndWait then returns
        // only once events queued before it have run.
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(() -> { });
    }
}
