/*
 * Runs real server processes from generated vanilla jars and checks what the Server tab's console
 * and ConsoleCommands show. Each server gets its own folder and a port from a socket bound to port
 * 0, so two can run side by side. The first test starts one server by button and one through
 * ServerRunner, then checks that the console follows the picked server and any new process of it,
 * never the other's lines. The second sends two command forms and checks that a reply line appears
 * once. Both stop all servers in finally.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.server.PortMapper;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerProcess;
import renvotor.core.server.ServerProperties;
import renvotor.core.server.ServerRunner;
import renvotor.core.server.Servers;
import renvotor.util.Lang;

/** The Server tab under Xvfb: start from the button, the console of the selected server only. */
class ServersPanelTest {

    /**
     * A Progress that drops every call, for starts that have no visible progress.
     */
    private static final Progress QUIET = new Progress() {
        @Override public void status(String text) {}
        @Override public void bytes(long done, long total) {}
        @Override public void log(String line) {}
    };

    private static ServerInstance server(Servers servers, String name) throws Exception {
        ServerInstance s = new ServerInstance();
        s.name = name;
        s.versionId = "1.21.1";
        s.warnBeforeStart = false;
        // freeDirFor gives the server a folder of its own before the jar is written into it.
        s.dir = servers.freeDirFor(s).toString();
        Files.createDirectories(s.path());
        Files.write(s.path().resolve("server.jar"), stubs.ServerJars.jar("vanilla", s.versionId, ""));
        // Port 0 asks the system for a free port; the socket closes at the end of the block so the
        // server can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            Files.writeString(s.path().resolve("server.properties"), "server-port=" + free.getLocalPort() + "\n");
        }
        servers.add(s);
        return s;
    }

    /** The stand-ins, the router and a data folder, with settings that keep this machine's Java. */
    private static Settings settings(Path root) throws Exception {
        stubs.Stand.up();
        Dirs.setRoot(root);
        // Points PortMapper's router at the address stubs.Stand reports.
        PortMapper.router(stubs.Stand.ip());
        Settings settings = new Settings();
        settings.autoJava = false;
        return settings;
    }

    /** Press on a server's card in the list. */
    private static void pick(String name) throws Exception {
        Component c = DialogsTest.find(JLabel.class, l -> name.equals(l.getText()));
        while (!c.getClass().getSimpleName().equals("Card")) c = c.getParent();
        DialogsTest.click(c);
    }

    @Test
    void consoleShowsTheSelectedServerOnlyAndFollowsARestartedProcess(@TempDir Path root) throws Exception {
        Settings settings = settings(root);
        Servers servers = Servers.load();
        VersionIndex index = new VersionIndex();
        ServerInstance a = server(servers, "Альфа");
        ServerInstance b = server(servers, "Бета");
        // A one-element array so the event-thread lambda can hand the frame back.
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new JFrame();
            frame[0].add(new ServersPanel(servers, index, settings, line -> {}));
            frame[0].setSize(1200, 800);
            frame[0].setVisible(true);
        });
        try {
            JTextArea console = DialogsTest.find(JTextArea.class, t -> true);
            pick("Альфа");
            DialogsTest.click(DialogsTest.find(Ui.Btn.class, x -> x.getText().equals(Lang.t("Запустити"))));
            // The server's help line shows the console is fed by Alpha's process.
            DialogsTest.waitFor(() -> console.getText().contains("For help, type"));
            ServerProcess alpha = servers.running(a.id);

            // Beta comes up without a click (as with the launcher or after a crash) and is picked
            ServerRunner.start(b, servers, index, settings, QUIET);
            pick("Бета");
            // Beta's own port appears in its output, so seeing it with no Alpha text shows the
            // console has switched.
            String betaPort = ":" + ServerProperties.read(b.path()).getInt("server-port", 0);
            DialogsTest.waitFor(() -> console.getText().contains(betaPort) && !console.getText().contains("Альфа"));
            alpha.send("say з Альфи");
            DialogsTest.waitFor(() -> alpha.history().stream().anyMatch(l -> l.contains("[Server] з Альфи")));
            // A pause gives a wrongly routed line time to arrive before its absence is asserted.
            Thread.sleep(300);
            assertFalse(console.getText().contains("з Альфи"));

            // a new process of the picked server shows up in the console by itself
            servers.running(b.id).stopAndWait(10);
            // Started again without re-picking; the console must attach to the new process by
            // itself.
            ServerProcess again = ServerRunner.start(b, servers, index, settings, QUIET);
            again.send("say знову тут");
            DialogsTest.waitFor(() -> console.getText().contains("[Server] знову тут"));
            assertTrue(servers.isRunning(a.id));

            // Alpha stops while Beta is picked: Alpha's card no longer says it runs
            alpha.stopAndWait(10);
            // Once Alpha has stopped, its card's label ends with its last-started text.
            DialogsTest.find(JLabel.class, l -> l.getText().endsWith(a.lastStartedText()));
        } finally {
            servers.stopAll(10);
            SwingUtilities.invokeAndWait(frame[0]::dispose);
        }
    }

    @Test
    void aConsoleCommandGoesToTheRunningServerAndEachReplyLineShowsOnce(@TempDir Path root) throws Exception {
        Settings settings = settings(root);
        Servers servers = Servers.load();
        ServerRunner.start(server(servers, "Альфа"), servers, new VersionIndex(), settings, QUIET);
        // Never placed in a window; its text() is read directly.
        ConsolePanel console = new ConsolePanel();
        // Host answers for commands: the shared settings and servers, with no profile, no games,
        // nothing launching and no window.
        ConsoleCommands commands = new ConsoleCommands(console, new ConsoleCommands.Host() {
            @Override public Settings settings() { return settings; }
            @Override public Servers servers() { return servers; }
            @Override public renvotor.core.Profile profile() { return null; }
            @Override public java.util.List<Process> games() { return java.util.List.of(); }
            @Override public boolean launching() { return false; }
            @Override public void play() { }
            @Override public java.awt.Window window() { return null; }
        });
        try {
            SwingUtilities.invokeAndWait(() -> {
                // A slash command and a "server" prefix, both run on the event thread and both
                // sent to the running server.
                commands.run("/say раз");
                commands.run("server say два");
            });
            DialogsTest.waitFor(() -> console.text().contains("[Server] два"));
            Thread.sleep(500);
            // One occurrence followed by more text splits into two parts, and a repeated line
            // would give three; the console text is the failure message.
            assertEquals(2, console.text().split("\\[Server\\] два").length, console.text());
        } finally {
            servers.stopAll(10);
        }
    }
}
