/*
 * Opens the server settings dialog for a server that already has a server.properties, fills three
 * fields and a toggle, saves, and reads everything back. show runs later on the event thread, and
 * its boolean result returns through a future. The checks span three stores: the Servers record
 * reloaded from disk; server.properties, where the MOTD changes but the header and port lines keep
 * their place; and the router address, read through PortMapper.router().
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerProperties;
import renvotor.core.server.Servers;
import renvotor.util.Lang;

/** The server settings dialog as the Server tab opens it, under Xvfb. */
class ServerSettingsDialogTest {

    /** The component that follows a row's caption (caption, gap, component). */
    private static Component after(String caption) throws Exception {
        JLabel label = DialogsTest.find(JLabel.class, l -> caption.equals(l.getText()));
        Container row = label.getParent();
        for (int i = 0; i < row.getComponentCount(); i++) {
            // For a caption past index 0, returns the component two places after it, skipping the
            // gap.
            if (row.getComponent(i) == label) return row.getComponent(i == 0 ? 0 : i + 2);
        }
        // No row holds the label as a direct child, so the test fails, naming the caption.
        throw new AssertionError(caption);
    }

    @Test
    void savesScheduleBehaviourAndGameProperties(@TempDir Path root) throws Exception {
        Dirs.setRoot(root);
        Servers servers = Servers.load();
        ServerInstance s = new ServerInstance();
        s.name = "Наш";
        s.dir = Files.createDirectories(root.resolve("srv")).toString();
        Files.writeString(s.path().resolve("server.properties"), "#Minecraft server properties\nserver-port=25565\nmotd=Old\n");
        servers.add(s);

        CompletableFuture<Boolean> saved = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> saved.complete(ServerSettingsDialog.show(null, s, servers, null, line -> {})));
        // Fields are found by their translated captions, so lookups go through the same Lang.t the
        // dialog uses.
        Ui.Field restart = (Ui.Field) after(Lang.t("Щоденний перезапуск о"));
        Ui.Field motd = (Ui.Field) after(Lang.t("Опис у списку серверів (MOTD)"));
        Ui.Field router = (Ui.Field) after(Lang.t("Адреса роутера (для всіх серверів)"));
        SwingUtilities.invokeAndWait(() -> {
            // Entered as 4:30; the stored value is expected zero-padded as 04:30.
            restart.setText("4:30");
            motd.setText("Сервер друзів");
            router.setText("127.0.0.1");
        });
        // the toggle sits first in its row, before its caption
        DialogsTest.click(DialogsTest.find(JLabel.class, l -> Lang.t("Піднімати знову, якщо сервер упав")
                .equals(l.getText())).getParent().getComponent(0));
        DialogsTest.click(DialogsTest.find(Ui.Btn.class, b -> b.getText().equals(Lang.t("Зберегти"))));
        // true means the dialog closed by saving.
        assertTrue(saved.get(10, TimeUnit.SECONDS));

        // Read from a fresh Servers.load, not the in-memory object, so the check proves the save
        // reached disk.
        ServerInstance stored = Servers.load().find(s.id);
        assertEquals("04:30", stored.restartAt);
        assertTrue(stored.autoRestart);
        assertEquals("Сервер друзів", ServerProperties.read(s.path()).get("motd", ""));
        // The first two lines are unchanged: the comment header and the port survive the rewrite.
        assertEquals(List.of("#Minecraft server properties", "server-port=25565"),
                Files.readAllLines(s.path().resolve("server.properties")).subList(0, 2));
        assertEquals("127.0.0.1", renvotor.core.server.PortMapper.router());
    }
}
