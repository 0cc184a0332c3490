/*
 * Builds the Skins tab in a real JFrame and drives it as a user would, checking the library, the
 * log and the pack's game folder. The test first creates an offline account and a Fabric profile,
 * so that putting a skin has an account and a pack to work with. It then drops a mixed list of
 * files on the panel through its TransferHandler. Next it switches the arms model and renames a
 * skin through the name prompt. Last, it puts a skin into the pack and waits for the files to
 * appear there.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static renvotor.ui.DialogsTest.click;
import static renvotor.ui.DialogsTest.find;
import static renvotor.ui.DialogsTest.waitFor;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.auth.Account;
import renvotor.auth.Accounts;
import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.skins.InGameSkin;
import renvotor.core.skins.Skin;
import renvotor.core.skins.Skins;

/** Вкладка «Скіни» під Xvfb: перетягування файлів, модель рук, назва і скін офлайн-ніка у збірці. */
class SkinsPanelTest {

    static {
        // Класу MouseEvent — до першого вікна: інакше під Xvfb його ініціалізація може
        // зачепитися за потік подій X (блокування в самій JDK).
        new java.awt.event.MouseEvent(new javax.swing.JPanel(), java.awt.event.MouseEvent.MOUSE_MOVED, 0, 0, 0, 0, 0, false);
    }

    /**
     * Writes an opaque ARGB gradient PNG of the given size; red grows as x * 4 and green as y * 4,
     * so a 64-pixel side tops out at 252 in each channel.
     */
    private static Path png(Path dir, String name, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, 0xFF000000 | (x * 4 << 16) | (y * 4 << 8));
        Path file = dir.resolve(name);
        ImageIO.write(img, "png", file.toFile());
        return file;
    }

    @Test
    void dropRenameModelAndPutIntoAModdedPack(@TempDir Path root, @TempDir Path files) throws Exception {
        stubs.Stand.up();
        Dirs.setRoot(root);
        Skins skins = Skins.load();
        Accounts accounts = Accounts.load();
        accounts.add(Account.offline("Nick_1"));
        Profiles profiles = Profiles.load();
        Profile pack = new Profile();
        pack.name = "Fabric pack";
        pack.versionId = "fabric-loader-0.16.10-1.20.1";
        pack.loader = "FABRIC";
        pack.loaderVersion = "0.16.10";
        pack.gameDir = root.resolve("pack").toString();
        profiles.add(pack);
        // Log lines are added on the event thread and read on the test thread, so a thread-safe
        // list is used.
        List<String> log = new CopyOnWriteArrayList<>();
        // One-element arrays let the lambda run on the event thread hand the panel and frame back
        // to the test thread.
        SkinsPanel[] panel = {null};
        JFrame[] frame = {null};
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new SkinsPanel(skins, accounts, profiles, Settings.load(), log::add);
            // installDrop is called before the drop below, which goes through the panel's
            // TransferHandler.
            panel[0].installDrop();
            frame[0] = new JFrame();
            frame[0].add(panel[0]);
            frame[0].setSize(1200, 800);
            frame[0].setVisible(true);
        });

        // Four files are offered: a 64×64 and a 64×32 PNG, a text file and a 100×60 PNG; the
        // assertions below expect only the first two to be added.
        List<File> dropped = List.of(png(files, "steve.png", 64, 64).toFile(), png(files, "old.png", 64, 32).toFile(),
                Files.writeString(files.resolve("notes.txt"), "x").toFile(), png(files, "wide.png", 100, 60).toFile());
        // The Transferable offers just the Java file-list flavour and returns the prepared list,
        // as a desktop file drop would.
        Transferable t = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
            public boolean isDataFlavorSupported(DataFlavor f) { return f.equals(DataFlavor.javaFileListFlavor); }
            public Object getTransferData(DataFlavor f) { return dropped; }
        };
        // importData is called directly on the event thread, in place of a real drag.
        SwingUtilities.invokeAndWait(() -> panel[0].getTransferHandler()
                .importData(new TransferHandler.TransferSupport(panel[0], t)));
        // The accepted skins keep the order in which they were dropped.
        assertEquals(List.of("steve", "old"), skins.all().stream().map(s -> s.name).toList());
        // The rejected files are expected to produce a log line starting with "Скін не додано".
        assertTrue(log.stream().anyMatch(l -> l.startsWith("Скін не додано")));
        // This lookup only checks that the draw button is present once the library is no longer
        // empty.
        find(Ui.Btn.class, b -> b.getText().equals("Малювати"));

        // Вибрано останній доданий («old»): тонкі руки, потім нова назва.
        Ui.Segment arms = find(Ui.Segment.class, s -> panel[0].isAncestorOf(s));
        SwingUtilities.invokeAndWait(() -> arms.setSelected(1, true));
        assertEquals(Skin.Model.SLIM, skins.all().get(1).model);
        // The width check picks the "Назва" button that has been laid out.
        click(find(Ui.Btn.class, b -> b.getText().equals("Назва") && b.getWidth() > 0));
        Ui.Field name = find(Ui.Field.class, f -> "prompt".equals(f.getName()));
        SwingUtilities.invokeAndWait(() -> { name.setText("Renamed"); name.postActionEvent(); });
        // waitFor polls until the first library entry carries the new name.
        waitFor(() -> skins.all().get(0).name.equals("Renamed"));

        // Putting the skin opens a pack choice, and "Вибрати" confirms the Fabric pack.
        click(find(Ui.Btn.class, b -> b.getText().equals("Поставити скін")));
        click(find(Ui.Btn.class, b -> b.getText().equals("Вибрати")));
        Path game = Path.of(pack.gameDir);
        // The test waits until a skin for the offline nick exists in the pack's game folder.
        waitFor(() -> InGameSkin.hasSkin(game, "Nick_1"));
        // Putting the skin into the Fabric pack is also expected to copy the skin mod jar into its
        // mods folder.
        assertTrue(Files.isRegularFile(game.resolve("mods/mclskin-fabric-1.0.0.jar")));
        assertEquals("old", skins.chosenFor(accounts.active()).name);
        // Dismisses the closing notice, then the frame is disposed on the event thread.
        click(find(Ui.Btn.class, b -> b.getText().equals("Зрозуміло")));
        SwingUtilities.invokeAndWait(frame[0]::dispose);
    }
}
