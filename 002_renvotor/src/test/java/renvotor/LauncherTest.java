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

import renvotor.ui.MainWindow;
import renvotor.util.Json;

class LauncherTest {

    /** The launcher as a user starts it, driven from inside: every tab, a rebuild, then the system's close. */
    public static void main(String[] args) throws Exception {
        if (args.length > 1) {
            twoCopies(args[0]);
            return;
        }
        Launcher.main(new String[] {"--dir", args[0]});
        MainWindow first = window(null);
        for (int i = 0; i < 100 && dialogs().isEmpty(); i++) Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> dialogs().forEach(Window::dispose));   // «Що нового»
        for (JComponent tab : tabs(first)) press(tab);
        var rebuild = MainWindow.class.getDeclaredMethod("rebuildWindow");
        rebuild.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            try {
                rebuild.invoke(first);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        MainWindow fresh = window(first);
        var cloud = (renvotor.core.cloud.CloudSync) field(fresh, "cloud");
        cloud.sendCode("tabs@mail.example", false);
        System.out.println("READY");
        cloud.signIn("tabs@mail.example", new BufferedReader(new InputStreamReader(System.in)).readLine());
        Thread.sleep(1500);
        long showing = List.of(Frame.getFrames()).stream().filter(f -> f instanceof MainWindow && f.isShowing()).count();
        List<Object> locks = padlocks(fresh);
        SwingUtilities.invokeAndWait(cloud::signOut);
        Thread.sleep(500);
        System.out.println("SHOWING " + showing + " " + first.isDisplayable() + " padlocks " + locks + " then " + padlocks(fresh));
        press(tabs(fresh).get(0));
        SwingUtilities.invokeAndWait(() -> fresh.dispatchEvent(new WindowEvent(fresh, WindowEvent.WINDOW_CLOSING)));
    }

    /** Two copies of the game from one window: the play button counts them. */
    private static void twoCopies(String dir) throws Exception {
        Files.createDirectories(Path.of(dir));
        Files.writeString(Path.of(dir, "launcher.json"),
                "{\"autoJava\":false,\"jvmArgs\":\"-Dstubs.game=quit:30\",\"lastVersion\":\"1.12.2\"}");
        Launcher.main(new String[] {"--dir", dir});
        MainWindow w = window(null);
        ((renvotor.auth.Accounts) field(w, "accounts")).add(renvotor.auth.Account.offline("Steve"));
        var launch = MainWindow.class.getDeclaredMethod("launch");
        launch.setAccessible(true);
        List<?> games = (List<?>) field(w, "games");
        for (int n = 1; n <= 2; n++) {
            for (int i = 0; i < 300 && (field(w, "selected") == null || field(w, "running") != null); i++) Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                try {
                    launch.invoke(w);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            for (int i = 0; i < 600 && (games.size() < n || field(w, "running") != null); i++) Thread.sleep(100);
        }
        Thread.sleep(500);
        String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> text[0] = ((renvotor.ui.Ui.Btn) field(w, "playButton")).getText());
        System.out.println("BUTTON " + text[0].equals(renvotor.util.Lang.t("ІГОР: ") + 2) + " " + text[0]);
        for (Object p : games) ((Process) p).destroyForcibly();
        System.exit(0);
    }

    private static Object field(Object o, String name) {
        try {
            var f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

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
        for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) out.add(w);
        return out;
    }

    private static List<JComponent> tabs(Container c) {
        List<JComponent> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (k.getClass().getSimpleName().equals("NavButton")) out.add((JComponent) k);
            else if (k instanceof Container in) out.addAll(tabs(in));
        }
        return out;
    }

    /** The cards of the tabs drawn with a padlock. */
    private static List<Object> padlocks(MainWindow w) {
        return tabs(w).stream().filter(tab -> (boolean) field(tab, "locked")).map(tab -> field(tab, "card")).toList();
    }

    private static void press(JComponent tab) throws Exception {
        SwingUtilities.invokeAndWait(() -> tab.dispatchEvent(new MouseEvent(tab, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, 5, 5, 1, false)));
        Thread.sleep(400);
    }

    private static Process java(Path dir, String main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    }

    private static String output(Process p) throws Exception {
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void startsShowsEveryTabRaisesTheRebuiltWindowAndSavesOnClose(@TempDir Path tmp) throws Exception {
        stubs.Stand.up();
        Path root = tmp.resolve("root");
        String help = output(java(tmp, Launcher.class.getName(), "--help", "--dir", root.toString()));
        assertTrue(help.contains("--dir <path>"));
        assertFalse(Files.exists(root));

        // The stand-in cabinet prints the window's sign-in code here.
        ByteArrayOutputStream cabinet = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { cabinet.write(b); console.write(b); }
        }, true));
        Process run = java(tmp, LauncherTest.class.getName(), root.toString());
        BufferedReader out = new BufferedReader(new InputStreamReader(run.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder seen = new StringBuilder();
        for (String line; (line = out.readLine()) != null && !line.equals("READY"); ) seen.append(line).append('\n');
        System.setOut(console);
        // Другий запуск лише будить перший — уже перебудоване вікно, а не закрите старе.
        assertTrue(output(java(tmp, Launcher.class.getName(), "--dir", root.toString())).contains("уже запущено"));
        Matcher code = Pattern.compile("sign-in code for tabs@mail\\.example: (\\d{6})").matcher(cabinet.toString());
        assertTrue(code.find());
        OutputStream in = run.getOutputStream();
        in.write((code.group(1) + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        for (String line; (line = out.readLine()) != null; ) seen.append(line).append('\n');
        assertTrue(run.waitFor(30, TimeUnit.SECONDS));

        assertEquals(0, run.exitValue(), seen.toString());
        // The padlocks go at sign-in and come back at sign-out; the Drive tab's stays away.
        assertTrue(seen.toString().contains("SHOWING 1 false padlocks [] then [ai, friends, party]"), seen.toString());
        assertFalse(seen.toString().contains("Exception"), seen.toString());
        assertFalse(seen.toString().contains("Непередбачена помилка"), seen.toString());
        assertTrue(Files.readString(root.resolve("launcher.log")).contains("=== запуск"));
        assertEquals("home", Json.parse(Files.readString(root.resolve("launcher.json"))).get("lastTab").string(""));
    }

    @Test
    void twoCopiesOfTheGameAreCountedOnThePlayButton(@TempDir Path tmp) throws Exception {
        stubs.Stand.up();
        String seen = output(java(tmp, LauncherTest.class.getName(), tmp.resolve("root").toString(), "two"));
        assertTrue(seen.contains("BUTTON true"), seen);
    }
}
