/*
 * Drives the assistant features through their panels. Each test opens a panel with Frames.show,
 * types with say, confirms with yes and waits for replies with answer, all built on
 * DialogsTest.find. Before all tests, System.out is teed into OUT and stubs.Stand.up() runs.
 * Before each test, AiConfig points at a model server freshly started by stubs.ModelServer, so the
 * model exists only where a test calls ModelInstaller.install. After each test the AI gate is
 * cleared and every window is disposed.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static renvotor.ui.DialogsTest.click;
import static renvotor.ui.DialogsTest.find;

import java.awt.Component;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.ai.AiAccess;
import renvotor.core.ai.AiConfig;
import renvotor.core.ai.ModelInstaller;
import renvotor.core.ai.ServerWatch;
import renvotor.core.ai.TclAi;
import renvotor.core.cloud.CloudSync;
import renvotor.core.friends.Friends;
import renvotor.core.inbox.Inbox;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModFile;
import renvotor.core.server.PortMapper;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerProcess;
import renvotor.core.server.ServerRunner;
import renvotor.core.server.Servers;
import renvotor.core.stats.Sessions;
import renvotor.util.Json;

/**
 * The assistant's jobs as the user clicks them, against the stand-in model server (a fresh one
 * for each test, so a test starts with no model), Modrinth, the cabinet and the game server.
 */
class AiJobsTest {

    /**
     * Drops every report; used for installs and the server start, where progress is not checked.
     */
    static final Progress QUIET = new Progress() {
        @Override public void status(String text) {}
        @Override public void bytes(long done, long total) {}
        @Override public void log(String line) {}
    };

    /** The stand-in cabinet prints sign-in codes; read here. */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    @TempDir Path root;
    private JFrame frame;
    /**
     * A CopyOnWriteArrayList, so the test thread can read it while callbacks on other threads add
     * lines.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void stand() {
        // Each byte goes both to OUT and to the original console, with autoflush on. The tee is
        // set before stubs.Stand.up(), so output printed from then on is captured, and OUT is
        // never reset, so it holds the output of every test.
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { OUT.write(b); console.write(b); }
        }, true));
        stubs.Stand.up();
    }

    /** A model server with nothing on it, and the assistant's setting pointing at it. */
    @BeforeEach
    void modelServer() throws IOException {
        Dirs.setRoot(root);
        // stubs.ModelServer.start returns the port it listens on, which goes into the URL ending
        // in /v1.
        AiConfig.setUrl("http://" + stubs.Stand.ip() + ":" + stubs.ModelServer.start(stubs.Stand.ip(), 0) + "/v1");
    }

    @AfterEach
    void close() throws Exception {
        // The gate is static state that one test sets, so clearing it keeps it out of the tests
        // after.
        AiAccess.gate(null);
        SwingUtilities.invokeAndWait(() -> {
            // Disposes dialogs as well as frame, so the next test's find cannot hit a window left
            // from this one.
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    /**
     * Checks every 100 ms, up to seconds × 10 times, so until(10, ...) waits about 10 s; the final
     * assert turns a timeout into a test failure.
     */
    static void until(int seconds, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads the document's plain text, so an HTML answer is matched without its markup.
     */
    static String text(JEditorPane pane) {
        try {
            return pane.getDocument().getText(0, pane.getDocument().getLength());
        } catch (BadLocationException e) {
            return "";
        }
    }

    /** An answer of the assistant that shows this text. */
    static JEditorPane answer(String text) throws Exception {
        // Waits through find until some pane shows the text.
        return find(JEditorPane.class, p -> text(p).contains(text));
    }

    /** Types into the chat on screen and sends. */
    static void say(String text) throws Exception {
        // Only the enabled text area inside an AiChat is taken, and the send button is looked up
        // in that area's own window, because other windows may hold a button with the same label.
        JTextArea input = find(JTextArea.class, a -> SwingUtilities.getAncestorOfClass(AiChat.class, a) != null && a.isEnabled());
        SwingUtilities.invokeAndWait(() -> input.setText(text));
        click(find(Ui.Btn.class, b -> b.getText().equals("Надіслати") && SwingUtilities.isDescendingFrom(b, input.getTopLevelAncestor())));
    }

    static void yes() throws Exception {
        // The changing tool actions in these tests wait for this confirmation.
        click(find(Ui.Btn.class, b -> b.getText().equals("Так")));
    }

    private CloudSync signIn(Settings settings, String email) throws IOException {
        CloudSync cloud = new CloudSync(settings, Sessions.load(), Friends.load(), Inbox.load(), null, log::add);
        cloud.sendCode(email, false);
        // Pattern.quote keeps the address literal, and the loop keeps the last code for that
        // address because OUT also holds earlier output.
        Matcher m = Pattern.compile("sign-in code for " + Pattern.quote(email) + ": (\\d{6})").matcher(OUT.toString());
        String code = null;
        while (m.find()) code = m.group(1);
        cloud.signIn(email, code);
        return cloud;
    }

    private Profile pack(Profiles profiles, String name) {
        Profile p = new Profile();
        p.name = name;
        p.versionId = "fabric-loader-0.15.11-1.20.1";
        p.loader = "FABRIC";
        p.loaderVersion = "0.15.11";
        p.gameDir = root.resolve(name).toString();
        profiles.add(p);
        return p;
    }

    @Test
    void settingsChecksTheModelAndDownloadsItIntoTheServer() throws Exception {
        // With no model on the fresh server, both the panel's first status and the check button
        // report a server without the model.
        frame = Frames.show(() -> Ui.scroll(new SettingsPanel(Settings.load(), log::add)));
        find(JLabel.class, l -> l.getText().contains("сервер є, а моделі «tclai» на ньому немає"));
        click(find(Ui.Btn.class, b -> b.getText().equals("Перевірити")));
        find(JLabel.class, l -> l.getText().equals("Сервер відповідає, але моделі немає: tclai"));

        // The download asks for confirmation through the button whose label starts with
        // "Завантажити · ", after which the status turns ready.
        click(find(Ui.Btn.class, b -> b.getText().equals("Завантажити модель")));
        click(find(Ui.Btn.class, b -> b.getText().startsWith("Завантажити · ")));
        find(JLabel.class, l -> l.getText().equals("Помічник готовий"));
        assertTrue(TclAi.installed().model());
        assertTrue(log.contains("Модель TCL AI установлено."), log.toString());
        // The downloaded file is gone once the model is made from it.
        assertEquals(List.of(), Files.list(root.resolve("ai")).toList());
    }

    @Test
    void aiTabChatsWithToolsAndKeepsTheChatsOfTheProfile() throws Exception {
        // The model is installed straight into this test's fresh server, without the settings
        // flow.
        ModelInstaller.install(ModelInstaller.info(), QUIET);
        Settings settings = Settings.load();
        Profiles profiles = Profiles.load();
        pack(profiles, "Cozy");
        // As the window does: each turn is let through by the cloud, which wants a profile.
        AiAccess.gate(signIn(settings, "chat@mail.example")::checkAi);
        AiPanel[] panel = {null};
        // The supplier gives the live game log that the log tool reads, and its single line is
        // what the later answer quotes.
        frame = Frames.show(() -> panel[0] = new AiPanel(profiles, Servers.load(), settings, new VersionIndex(),
                () -> "[12:00:01] [Render thread/INFO]: Sound engine started", log::add));
        SwingUtilities.invokeAndWait(panel[0]::reload);

        say("Get launcher state, please");
        // The state tool lists the pack made by pack().
        answer("Build \"Cozy\": Fabric 0.15.11, Minecraft 1.20.1, 0 mods");
        say("set memory kind=build target=Cozy megabytes=6144");
        yes();
        answer("Build memory set to 6144 MB.");
        // Profiles.load re-reads from disk, which shows the new memory was saved.
        assertEquals(6144, Profiles.load().all().get(0).ramMb);

        // «Спитати ШІ» from quick search: a new chat with that question.
        SwingUtilities.invokeAndWait(() -> panel[0].ask("read game log source=live"));
        answer("Sound engine started");
        // Chats are saved in a file per profile id, with the id stripped to letters and digits.
        Path file = root.resolve("ai-chats-" + settings.profileId.replaceAll("[^A-Za-z0-9]", "") + ".json");
        until(10, () -> chats(file).size() == 2);
        // Each chat takes its first message as its title.
        assertEquals(List.of("Get launcher state, please", "read game log source=live"),
                java.util.stream.StreamSupport.stream(chats(file).spliterator(), false)
                        .map(c -> c.get("title").string("")).sorted().toList());

        // The first chat comes back with its history; deleting it leaves one.
        click(find(JLabel.class, l -> l.getText().equals("Get launcher state, please")).getParent());
        answer("Build memory set to 6144 MB.");
        Component row = find(JLabel.class, l -> l.getText().equals("Get launcher state, please")).getParent();
        // The trash icon is the IconBtn inside that chat's row.
        Ui.IconBtn trash = find(Ui.IconBtn.class, b -> SwingUtilities.isDescendingFrom(b, row));
        // A raw MOUSE_CLICKED event at (5, 5) is queued with invokeLater, so the test goes on to
        // the confirm button while the click is handled.
        SwingUtilities.invokeLater(() -> trash.dispatchEvent(new java.awt.event.MouseEvent(trash,
                java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
        click(find(Ui.Btn.class, b -> b.getText().equals("Видалити")));
        until(10, () -> chats(file).size() == 1);
    }

    /**
     * A missing or unreadable file counts as no chats, so until keeps polling.
     */
    private static Json chats(Path file) {
        try {
            return Json.parse(Files.readString(file)).get("chats");
        } catch (IOException e) {
            return Json.array();
        }
    }

    @Test
    void modsAssistantInstallsAndDisablesAModAfterAYes() throws Exception {
        ModelInstaller.install(ModelInstaller.info(), QUIET);
        Settings settings = Settings.load();
        Profiles profiles = Profiles.load();
        Profile pack = pack(profiles, "Cozy");
        frame = Frames.show(() -> new ModsPanel(profiles, settings, new VersionIndex(), log::add));
        // Frames.in limits the search to the main frame's button.
        click(find(Ui.Btn.class, b -> b.getText().equals("ШІ-помічник") && Frames.in(b, frame)));

        say("install mod modmenu");
        yes();
        // Installing the mod also brings in the library it needs.
        answer("Installed: modmenu-7.2.2.jar, fabric-api-0.92.0+1.20.1.jar");
        say("disable mod modmenu");
        yes();
        answer("Disabled 1 file(s).");
        // Disabling renames the jar with a .disabled suffix.
        assertEquals(List.of("fabric-api-0.92.0+1.20.1.jar", "modmenu-7.2.2.jar.disabled"),
                InstalledMods.list(pack.resolvedDir(settings)).stream().map(ModFile::fileName).sorted().toList());
        // The tab re-read the folder: the disabled mod shows as such.
        click(find(Ui.Btn.class, b -> b.getText().equals("Закрити")));
        find(Ui.Btn.class, b -> b.getText().equals("Увімкнути") && Frames.in(b, frame));
    }

    @Test
    void serverAdminRunsACommandAndSetsAPropertyAndTheWatchNeedsPremiumPlus() throws Exception {
        ModelInstaller.install(ModelInstaller.info(), QUIET);
        // Fresh settings rather than the saved ones, with autoJava off.
        Settings settings = new Settings();
        settings.autoJava = false;
        Servers servers = Servers.load();
        ServerInstance s = new ServerInstance();
        s.name = "Castle";
        s.versionId = "1.21.1";
        s.ramMb = 256;
        s.dir = servers.freeDirFor(s).toString();
        Files.createDirectories(s.path());
        Files.write(s.path().resolve("server.jar"), stubs.ServerJars.jar("vanilla", s.versionId, ""));
        // Binding port 0 yields a free port, and the socket closes when the block ends, before the
        // server starts, so the server can take that port.
        try (ServerSocket free = new ServerSocket(0)) {
            Files.writeString(s.path().resolve("server.properties"), "server-port=" + free.getLocalPort() + "\n");
        }
        servers.add(s);
        // The router setting points the port opening at the stand-in router, not at the network's.
        PortMapper.router(stubs.Stand.ip());
        ServerProcess run = ServerRunner.start(s, servers, new VersionIndex(), settings, QUIET);
        try {
            // Waits up to 30 s for the server to report ready.
            until(30, run::ready);
            frame = Frames.show(() -> new ServersPanel(servers, new VersionIndex(), settings, log::add));
            click(find(Ui.Btn.class, b -> b.getText().equals("ШІ-адмін") && Frames.in(b, frame)));
            say("run server command list");
            yes();
            answer("There are 0 of a max of");
            say("set server property key=view-distance value=6");
            yes();
            answer("Saved view-distance=6. Restart the server to apply it.");
            assertTrue(Files.readString(s.path().resolve("server.properties")).contains("view-distance=6"));
            click(find(Ui.Btn.class, b -> b.getText().equals("Закрити")));

            // The watch, as the window wires it: an unpaid profile gets no diagnosis.
            List<String[]> notices = new CopyOnWriteArrayList<>();
            CloudSync cloud = signIn(settings, "admin@mail.example");
            // A one-element array, so the lambda reads a tier that the test can change later.
            int[] tier = {cloud.premiumTier()};
            // Every console line of the servers goes to ServerWatch with the current tier and a
            // sink that collects notices.
            servers.onLine((id, line) -> ServerWatch.line(servers, id, line, () -> tier[0],
                    (title, text) -> notices.add(new String[] {title, text})));
            run.send("fake lag");
            until(10, () -> run.history().stream().anyMatch(l -> l.contains("Can't keep up!")));
            // Gives the watch a second to act on the line before asserting that there is no
            // notice.
            Thread.sleep(1000);
            assertEquals(0, notices.size());
            // Premium+ (set here by the test alone): the notice quotes the trouble line.
            tier[0] = 2;
            run.send("fake lag");
            until(15, () -> notices.size() == 1);
            assertEquals("ШІ-адмін: Castle", notices.get(0)[0]);
            assertTrue(notices.get(0)[1].contains("Trigger line: Can't keep up!"), notices.get(0)[1]);
        } finally {
            // Stops the server even when an assertion fails, so its process does not outlive the
            // test.
            servers.stopAll(10);
        }
    }

    @Test
    void buildPlannerProposesABuildInstallsItAsAPackAndVerifiesItByLaunch() throws Exception {
        ModelInstaller.install(ModelInstaller.info(), QUIET);
        Settings settings = Settings.load();
        settings.autoJava = false;
        Profiles profiles = Profiles.load();
        VersionIndex index = new VersionIndex();
        index.refresh();
        frame = Frames.show(() -> new ProfilesPanel(profiles, index, settings, p -> {}, p -> {}, log::add));
        // The planner opens in its own window, so its controls are found as those outside frame.
        click(find(Ui.Btn.class, b -> b.getText().equals("Зібрати з ШІ")));

        Ui.Segment loader = find(Ui.Segment.class, g -> !Frames.in(g, frame));
        // The second segment outside frame, distinct from the loader one.
        Ui.Segment version = find(Ui.Segment.class, g -> !Frames.in(g, frame) && g != loader);
        JTextField wanted = find(JTextField.class, f -> !Frames.in(f, frame));
        Ui.Toggle verify = find(Ui.Toggle.class, t -> !Frames.in(t, frame));
        SwingUtilities.invokeAndWait(() -> {
            loader.setSelected(1, true);     // Fabric
            version.setSelected(2, true);    // 1.20.1
            wanted.setText("Lithium, Radium, Mod Menu");
            verify.set(true, true);
        });
        // The text sent here becomes the pack's name, as the assert below checks.
        say("A light build");
        // Radium and Lithium do the same: the launcher keeps one; Mod Menu brings Fabric API.
        await(JLabel.class, l -> l.getText().equals("ЛАУНЧЕР ПРИБРАВ  ·  1"), 60);
        find(JLabel.class, l -> l.getText().contains("<s>Radium</s>") && l.getText().contains("робить те саме, що Lithium"));
        find(JLabel.class, l -> l.getText().equals("БІБЛІОТЕКИ  ·  1"));
        answer("The plan is ready.");

        click(find(Ui.Btn.class, b -> b.getText().equals("Зібрати")));
        // Waits up to 240 s, because the build is installed and then launched to verify it.
        JTextArea verdict = await(JTextArea.class, a -> a.getText().startsWith("Збірка"), 240);
        assertEquals("Збірка запускається: гра дійшла до головного меню.", verdict.getText());
        Profile pack = profiles.all().get(0);
        assertEquals("A light build", pack.name);
        // The mod the planner dropped is absent, and the library came in with Mod Menu.
        assertEquals(List.of("fabric-api-0.92.0+1.20.1.jar", "lithium-fabric-mc1.20.1-0.11.2.jar", "modmenu-7.2.2.jar"),
                InstalledMods.list(pack.resolvedDir(settings)).stream().map(ModFile::fileName).sorted().toList());
    }

    /** Like {@link DialogsTest#find}, for a wait longer than its ten seconds. */
    static <T extends Component> T await(Class<T> type, java.util.function.Predicate<T> test, int seconds) throws Exception {
        // find waits about ten seconds per call and throws AssertionError, and the loop retries
        // until i × 10 reaches seconds, so await(..., 60) makes up to seven tries.
        for (int i = 0; ; i++) {
            try {
                return DialogsTest.find(type, test);
            } catch (AssertionError notYet) {
                if (i * 10 >= seconds) throw notYet;
            }
        }
    }
}
