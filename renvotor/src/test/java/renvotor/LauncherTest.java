/*
 * End-to-end tests that run the launcher in child JVMs and assert on what those processes print.
 * Each test starts a java process whose main class is this class. main picks a scenario from its
 * second argument and drives the real MainWindow from inside, using reflection on its private
 * fields and methods, then prints a marker line (SHOWING, MODS, ENDED or BUTTON) that the parent
 * checks. The helpers poll the frame and window lists with bounded sleep loops and do window work
 * on the event thread through invokeAndWait. The default scenario also talks with the parent: it
 * prints READY, then waits on stdin for a sign-in code the parent reads from its own captured
 * output.
 */
package renvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModInstall;
import renvotor.core.mods.Modrinth;
import renvotor.ui.MainWindow;
import renvotor.util.Json;

class LauncherTest {

    /** The launcher as a user starts it, driven from inside: every tab, a rebuild, then the system's close. */
    public static void main(String[] args) throws Exception {
        // A second argument selects a scenario instead of the full walk. Anything other than
        // "mods" or "rebuild" (the tests pass "two") runs twoCopies.
        if (args.length > 1) {
            if (args[1].equals("mods")) outdatedMods(args[0]);
            else if (args[1].equals("rebuild")) rebuiltWhilePlaying(args[0]); else twoCopies(args[0]);
            return;
        }
        Launcher.main(new String[] {"--dir", args[0]});
        // window(null) polls for up to 30 s for whichever MainWindow is showing.
        MainWindow first = window(null);
        // Waits up to 10 s (100 × 100 ms) for any dialog to appear, then disposes every showing
        // dialog on the event thread.
        for (int i = 0; i < 100 && dialogs().isEmpty(); i++) Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> dialogs().forEach(Window::dispose));   // «Що нового»
        // Clicks every NavButton in the first window; each click is followed by a 400 ms pause.
        for (JComponent tab : named(List.of(first), "NavButton")) press(tab);
        // Runs the private rebuild on the event thread. window(first) then waits for a showing
        // MainWindow other than the old one.
        call(first, "rebuildWindow");
        MainWindow fresh = window(first);
        var cloud = (renvotor.core.cloud.CloudSync) field(fresh, "cloud");
        cloud.sendCode("tabs@mail.example", false);
        // READY tells the parent to stop reading and look for the code. signIn then blocks until
        // one line arrives on stdin.
        System.out.println("READY");
        cloud.signIn("tabs@mail.example", new BufferedReader(new InputStreamReader(System.in)).readLine());
        // Gives the sign-in time to reach the UI before counting the MainWindows that are showing.
        Thread.sleep(1500);
        long showing = List.of(Frame.getFrames()).stream().filter(f -> f instanceof MainWindow && f.isShowing()).count();
        // a window built signed in
        call(fresh, "rebuildWindow");
        MainWindow last = window(fresh);
        // The locked tabs are read while signed in, then again after signOut and a 500 ms wait, so
        // the printed line compares both states.
        List<Object> locks = padlocks(last);
        SwingUtilities.invokeAndWait(((renvotor.core.cloud.CloudSync) field(last, "cloud"))::signOut);
        Thread.sleep(500);
        // The parent expects "SHOWING 1 false": exactly one window showing, and the first window
        // no longer displayable.
        System.out.println("SHOWING " + showing + " " + first.isDisplayable() + " padlocks " + locks + " then " + padlocks(last));
        // Presses the first tab before closing. The parent then expects lastTab "home" in
        // launcher.json and an exit value of 0.
        press(named(List.of(last), "NavButton").get(0));
        SwingUtilities.invokeAndWait(() -> last.dispatchEvent(new WindowEvent(last, WindowEvent.WINDOW_CLOSING)));
    }

    /** Two copies of the game from one window: the play button counts them. */
    private static void twoCopies(String dir) throws Exception {
        Files.createDirectories(Path.of(dir));
        // The settings are written before Launcher.main so the launch reads them. Only the quit
        // value differs between scenarios: 30 here, 5 and 1 below.
        Files.writeString(Path.of(dir, "launcher.json"),
                "{\"autoJava\":false,\"jvmArgs\":\"-Dstubs.game=quit:30\",\"lastVersion\":\"1.12.2\"}");
        Launcher.main(new String[] {"--dir", dir});
        MainWindow w = window(null);
        // Two launches, so both games are alive when the button text is read.
        List<?> games = play(w, 2);
        Thread.sleep(500);
        String[] text = new String[1];
        // A one-element array carries the text out, because the lambda cannot assign a local
        // variable.
        SwingUtilities.invokeAndWait(() -> text[0] = ((renvotor.ui.Ui.Btn) field(w, "playButton")).getText());
        // Prints true when the text equals the localized prefix followed by 2.
        System.out.println("BUTTON " + text[0].equals(renvotor.util.Lang.t("ІГОР: ") + 2) + " " + text[0]);
        // Kills both games before exiting, so no child process outlives the test.
        for (Object p : games) ((Process) p).destroyForcibly();
        // Ends the child JVM outright, since the launcher's displayable window would otherwise
        // keep it running.
        System.exit(0);
    }

    /** A game that ends after the window was rebuilt: the window there is now takes its end, the old one stays closed. */
    private static void rebuiltWhilePlaying(String dir) throws Exception {
        Files.createDirectories(Path.of(dir));
        Files.writeString(Path.of(dir, "launcher.json"),
                "{\"autoJava\":false,\"jvmArgs\":\"-Dstubs.game=quit:5\",\"lastVersion\":\"1.12.2\"}");
        Launcher.main(new String[] {"--dir", dir});
        MainWindow w = window(null);
        List<?> games = play(w, 1);
        // The rebuild happens while the game runs. waitFor then blocks until that process ends.
        call(w, "rebuildWindow");
        MainWindow fresh = window(w);
        ((Process) games.get(0)).waitFor();
        // Gives the end of the game one second to reach the window before the fresh window's
        // status label is read.
        Thread.sleep(1000);
        String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> text[0] = ((javax.swing.JLabel) field(fresh, "statusLabel")).getText());
        long showing = List.of(Frame.getFrames()).stream().filter(f -> f instanceof MainWindow && f.isShowing()).count();
        // The parent expects "ENDED 1 true": one MainWindow showing, and the fresh window's status
        // equal to the localized game-closed text.
        System.out.println("ENDED " + showing + " " + text[0].equals(renvotor.util.Lang.t("Гру закрито")) + " " + text[0]);
        System.exit(0);
    }

    /** A Fabric 1.20.1 pack with outdated mods, played with the mod-update check on: only Iris and
     *  Tooltip Fix are ticked in «Оновлення модів». */
    private static void outdatedMods(String dir) throws Exception {
        Path root = Path.of(dir), game = root.resolve("cozy");
        Files.createDirectories(root);
        Files.writeString(root.resolve("launcher.json"),
                "{\"autoJava\":false,\"jvmArgs\":\"-Dstubs.game=quit:1\",\"language\":\"uk\"}");
        // The profile and its mods are prepared under the same root before Launcher.main, so the
        // launcher starts with the pack already present.
        Dirs.setRoot(root);
        Profile pack = new Profile();
        pack.name = "Cozy";
        pack.versionId = "fabric-loader-0.16.9-1.20.1";
        pack.loader = "FABRIC";
        pack.loaderVersion = "0.16.9";
        pack.gameDir = game.toString();
        Profiles.load().add(pack);
        // Iris 1.6.4, Sodium 0.5.3, Tooltip Fix 1.0.0, Cloth Config 11, Fabric API
        for (String id : List.of("kL7wQ8Hn", "rAfhHfow", "Ka9xP1vB", "2xQdCMyG", "tFw0iWAk"))
            ModInstall.install(game, "mod", Modrinth.byId(id));
        Launcher.main(new String[] {"--dir", dir});
        MainWindow w = window(null);
        // The update dialog appears while play is still waiting, so a separate thread answers it.
        // It polls up to 30 s for Pick components, presses each one whose text does not match the
        // regex, then presses the button labelled to update the selected ones.
        new Thread(() -> {
            try {
                for (int i = 0; i < 300 && named(dialogs(), "Pick").isEmpty(); i++) Thread.sleep(100);
                for (JComponent pick : named(dialogs(), "Pick"))
                    if (!((String) field(pick, "text")).matches("(Iris|Tooltip).*")) press(pick);
                press(named(dialogs(), "Btn").stream()
                        .filter(b -> ((renvotor.ui.Ui.Btn) b).getText().equals("Оновити вибрані")).findFirst().orElseThrow());
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions. The wrapped exception ends only this
                // helper thread.
                throw new IllegalStateException(e);
            }
        }).start();
        // Returns after the launch has started and finished, which includes the update step.
        List<?> games = play(w, 1);
        System.out.println("MODS " + InstalledMods.list(game).stream().map(m -> m.title + " " + m.version).toList());
        // The console text holds the update report that the parent searches for.
        System.out.println(((renvotor.ui.ConsolePanel) field(w, "console")).text());
        for (Object p : games) ((Process) p).destroyForcibly();
        System.exit(0);
    }

    /** Plays n times as the play button does, with an offline account, each once the last launch ended. */
    private static List<?> play(MainWindow w, int n) throws Exception {
        ((renvotor.auth.Accounts) field(w, "accounts")).add(renvotor.auth.Account.offline("Steve"));
        // The window's own list, read once. The loop below relies on each launch appending to it,
        // so its size counts the launches that started.
        List<?> games = (List<?>) field(w, "games");
        for (int k = 1; k <= n; k++) {
            // Before each launch, waits up to 30 s until something is selected and no launch is in
            // progress.
            for (int i = 0; i < 300 && (field(w, "selected") == null || field(w, "running") != null); i++) Thread.sleep(100);
            call(w, "launch");
            // Then waits up to 60 s for the k-th game and for running to clear. A timeout simply
            // falls through, so a stuck launch shows up as a wrong marker line.
            for (int i = 0; i < 600 && (games.size() < k || field(w, "running") != null); i++) Thread.sleep(100);
        }
        return games;
    }

    private static Object field(Object o, String name) {
        try {
            // Looks only at the runtime class's own fields. A field declared in a superclass is
            // not found and raises IllegalStateException.
            var f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A private method of the window, on its thread. */
    private static void call(MainWindow w, String name) throws Exception {
        // Only no-argument methods declared on MainWindow itself can be called this way.
        var m = MainWindow.class.getDeclaredMethod(name);
        m.setAccessible(true);
        // Blocks the caller until the method has run on the event thread. Anything thrown there
        // comes back wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                m.invoke(w);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Returns the first showing MainWindow that is not `not`, polling every 100 ms for up to 30 s.
     * With null, any showing window qualifies.
     */
    private static MainWindow window(MainWindow not) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof MainWindow w && w != not && w.isShowing()) return w;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("no window");
    }

    private static List<Window> dialogs() {
        List<Window> out = new ArrayList<>();
        // Collects only JDialogs that are showing now; hidden or disposed ones are left out.
        for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) out.add(w);
        return out;
    }

    /** The components of this class (its simple name) in these windows or panels. */
    private static List<JComponent> named(List<? extends Container> in, String type) {
        List<JComponent> out = new ArrayList<>();
        for (Container c : in) {
            // Depth-first search. A matching component is taken as it is and its children are not
            // searched; non-matching Containers are searched recursively.
            for (Component k : c.getComponents()) {
                if (k.getClass().getSimpleName().equals(type)) out.add((JComponent) k);
                else if (k instanceof Container kid) out.addAll(named(List.of(kid), type));
            }
        }
        return out;
    }

    /** The cards of the tabs drawn with a padlock. */
    private static List<Object> padlocks(MainWindow w) {
        // Reads each tab's private locked flag and returns the card field of the locked tabs.
        return named(List.of(w), "NavButton").stream().filter(tab -> (boolean) field(tab, "locked")).map(tab -> field(tab, "card")).toList();
    }

    /** Press and release, as a click. */
    private static void press(JComponent c) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Dispatches a press and a release at (5,5) with button 1 and click count 1 straight
            // to the component, so no real pointer is involved.
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
        // Gives the UI 400 ms to react after each click.
        Thread.sleep(400);
    }

    private static Process java(Path dir, String main, String... args) throws Exception {
        // The child uses this JVM's java binary and classpath and repeats three of its system
        // properties. A property unset here is passed on as the string "null".
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(List.of(args));
        // stderr is merged into stdout, so output() and the line readers see both streams.
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    }

    private static String output(Process p) throws Exception {
        // Fails the test if the process runs longer than 60 s, then reads everything it printed.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void startsShowsEveryTabRaisesTheRebuiltWindowAndSavesOnClose(@TempDir Path tmp) throws Exception {
        stubs.Stand.up();
        Path root = tmp.resolve("root");
        // With --help, the launcher must print its usage and must not create the given directory.
        String help = output(java(tmp, Launcher.class.getName(), "--help", "--dir", root.toString()));
        assertTrue(help.contains("--dir <path>"));
        assertFalse(Files.exists(root));

        // The stand-in cabinet prints the window's sign-in code here.
        ByteArrayOutputStream cabinet = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Tees the output: each byte goes to both the buffer and the real console, with autoflush
        // on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { cabinet.write(b); console.write(b); }
        }, true));
        // One argument only, so the child runs the full walk in main.
        Process run = java(tmp, LauncherTest.class.getName(), root.toString());
        BufferedReader out = new BufferedReader(new InputStreamReader(run.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder seen = new StringBuilder();
        // Keeps every line before READY, so failure messages show the whole child output.
        for (String line; (line = out.readLine()) != null && !line.equals("READY"); ) seen.append(line).append('\n');
        // System.out is restored before the second launcher process is started.
        System.setOut(console);
        // Другий запуск лише будить перший — уже перебудоване вікно, а не закрите старе.
        assertTrue(output(java(tmp, Launcher.class.getName(), "--dir", root.toString())).contains("уже запущено"));
        // The code must be six digits, found in the output this JVM captured.
        Matcher code = Pattern.compile("sign-in code for tabs@mail\\.example: (\\d{6})").matcher(cabinet.toString());
        assertTrue(code.find());
        OutputStream in = run.getOutputStream();
        // Sent with a newline because the child reads exactly one line.
        in.write((code.group(1) + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        // Reads the rest of the output until the child closes its stream.
        for (String line; (line = out.readLine()) != null; ) seen.append(line).append('\n');
        assertTrue(run.waitFor(30, TimeUnit.SECONDS));

        assertEquals(0, run.exitValue(), seen.toString());
        // A window built signed in has no padlocks; they come back at sign-out; the Drive tab's stays away.
        assertTrue(seen.toString().contains("SHOWING 1 false padlocks [] then [ai, friends, party]"), seen.toString());
        assertFalse(seen.toString().contains("Exception"), seen.toString());
        assertFalse(seen.toString().contains("Непередбачена помилка"), seen.toString());
        assertTrue(Files.readString(root.resolve("launcher.log")).contains("=== запуск"));
        // A missing lastTab reads as "", which fails the comparison.
        assertEquals("home", Json.parse(Files.readString(root.resolve("launcher.json"))).get("lastTab").string(""));
    }

    @Test
    void theTickedModUpdatesBeforeALaunchBringTheirDependenciesOrRollBack(@TempDir Path tmp) throws Exception {
        stubs.Stand.up();
        String seen = output(java(tmp, LauncherTest.class.getName(), tmp.resolve("root").toString(), "mods"));
        // Iris 1.6.11 brings the Sodium it needs; Tooltip Fix 1.1.0 needs a Cloth Config the catalogue
        // lacks, so 1.0.0 stays, and the game starts all the same.
        assertTrue(seen.contains("MODS [Cloth Config API 11.1.106, Fabric API 0.92.0+1.20.1, Iris Shaders 1.6.11, "
                + "Sodium 0.5.8, Tooltip Fix 1.0.0]"), seen);
        // The console report must name both the ticked mod and the dependency updated with it.
        assertTrue(seen.contains("Оновлено: Iris Shaders → 1.6.11+1.20.1; разом із ним: Sodium → mc1.20.1-0.5.8"), seen);
        assertTrue(seen.contains("Не вдалося оновити Tooltip Fix: Tooltip Fix потребує іншої версії «Cloth Config API»"), seen);
        assertTrue(seen.contains("Лог гри: "), seen);
    }

    @Test
    void aGameThatEndsAfterARebuildIsSeenEndedByTheNewWindow(@TempDir Path tmp) throws Exception {
        stubs.Stand.up();
        String seen = output(java(tmp, LauncherTest.class.getName(), tmp.resolve("root").toString(), "rebuild"));
        // "true" here means the fresh window's status label shows the game-closed text.
        assertTrue(seen.contains("ENDED 1 true"), seen);
    }

    @Test
    void twoCopiesOfTheGameAreCountedOnThePlayButton(@TempDir Path tmp) throws Exception {
        stubs.Stand.up();
        String seen = output(java(tmp, LauncherTest.class.getName(), tmp.resolve("root").toString(), "two"));
        // "true" means the play button text counted two running games.
        assertTrue(seen.contains("BUTTON true"), seen);
    }
}
