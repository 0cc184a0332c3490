/*
 * Opens the new-server dialog on the event thread and drives it from the test thread. A first
 * create, with a vanilla version that cannot be built, fails; a second, with Paper in the same
 * dialog, must succeed. show returns only once the dialog is done, so its result comes back
 * through a CompletableFuture that the test waits on. The checks cover the returned instance, its
 * registration in Servers, the files written into its folder, and that the failed attempt's name
 * and Java do not carry over.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderVersion;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerProperties;
import renvotor.core.server.Servers;
import renvotor.util.Lang;

/** «Новий сервер» as the Server tab opens it, against the stand-in download sites, under Xvfb. */
class NewServerDialogTest {

    @Test
    void paperServerIsDownloadedIntoItsFolderAndListedAfterAFailedAttempt(@TempDir Path root) throws Exception {
        stubs.Stand.up();
        Dirs.setRoot(root);
        Servers servers = Servers.load();
        VersionIndex index = new VersionIndex();
        // Filled before the dialog opens, so its version list has entries to select.
        index.refresh();

        CompletableFuture<ServerInstance> made = new CompletableFuture<>();
        // Queued on the event thread because show returns only when the dialog finishes; the
        // future carries its result to the test thread.
        SwingUtilities.invokeLater(() -> made.complete(
                NewServerDialog.show(null, index, servers, new Settings(), line -> {})));
        // The name field is found by its default text, the translated "Новий сервер".
        Ui.Field name = DialogsTest.find(Ui.Field.class, f -> f.getText().equals(Lang.t("Новий сервер")));
        Ui.Segment kind = DialogsTest.find(Ui.Segment.class, s -> true);
        // a first attempt that fails: a vanilla 1.20.1 whose description (already on the computer) has no server file
        Files.createDirectories(Dirs.version("1.20.1"));
        Files.writeString(Dirs.version("1.20.1").resolve("1.20.1.json"),
                "{\"id\":\"1.20.1\",\"downloads\":{},\"javaVersion\":{\"component\":\"java-runtime-gamma\",\"majorVersion\":17}}");
        // The version list is told apart from other lists by its element type.
        JList<?> versions = DialogsTest.find(JList.class, l -> l.getModel().getSize() > 0
                && l.getModel().getElementAt(0) instanceof VersionEntry);
        SwingUtilities.invokeAndWait(() -> {
            name.setText("Село");
            versions.setSelectedIndex(1);
        });
        Ui.Btn create = DialogsTest.find(Ui.Btn.class, b -> b.getText().equals(Lang.t("Створити")));
        // without the EULA nothing is made
        DialogsTest.click(create);
        DialogsTest.find(javax.swing.JLabel.class, l -> Lang.t("Без згоди з EULA сервер не запуститься.").equals(l.getText()));
        // The predicate accepts any toggle, so this relies on the EULA toggle being the first one
        // found.
        DialogsTest.click(DialogsTest.find(Ui.Toggle.class, t -> true));
        DialogsTest.click(create);
        // The failure shows in a label while the dialog stays open, which lets the second attempt
        // reuse it.
        DialogsTest.find(javax.swing.JLabel.class, l -> l.getText().startsWith(Lang.t("Не вдалося: ")));

        // then another name, core and version in the same dialog
        SwingUtilities.invokeAndWait(() -> {
            name.setText("Місто");
            // Index 1 of the segment is the Paper core, as the "Paper 132" version text checked
            // below confirms.
            kind.setSelected(1, true);
            versions.setSelectedIndex(0);
        });
        // the Paper builds of the chosen version come from the stand-in, newest recommended
        JList<?> builds = DialogsTest.find(JList.class, l -> l.getModel().getSize() > 0
                && l.getModel().getElementAt(0) instanceof LoaderVersion);
        // Builds arrive in the background; waiting for a selection makes sure create uses the
        // preselected build.
        DialogsTest.waitFor(() -> builds.getSelectedValue() != null);
        assertEquals("132", ((LoaderVersion) builds.getSelectedValue()).id());
        DialogsTest.click(create);

        // Completes only when the dialog returns; the 20 seconds cover the jar download.
        ServerInstance s = made.get(20, TimeUnit.SECONDS);
        assertEquals("Місто", s.name);
        assertEquals("1.21.1 · Paper 132", s.versionText());
        assertEquals(s, servers.find(s.id));
        assertTrue(Files.isRegularFile(s.path().resolve("server.jar")));
        assertEquals("eula=true", Files.readString(s.path().resolve("eula.txt")).trim());
        // No port was set in the dialog, so the written properties must hold 25565.
        assertEquals(25565, ServerProperties.read(s.path()).getInt("server-port", 0));
        // in its own folder and with the Java of 1.21.1, not the failed attempt's
        assertEquals(root.resolve("servers").resolve("Місто"), s.path());
        // The 1.21.1 component, not the java-runtime-gamma named in the 1.20.1 JSON written above.
        assertEquals("java-runtime-delta", s.javaComponent);
    }
}
