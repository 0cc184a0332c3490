/*
 * Writes two blank screenshots into a pack's folder, signs a CloudSync in with the code it prints
 * to standard output, and drives the Screenshots panel. The newer shot must be listed first; it is
 * shared as a link, fetched back, checked to be a JPEG of the same width with a white background,
 * and then deleted. System.out is copied into a buffer only while signing in, and is restored
 * before the panel opens. The panel's cloud field is set inside the builder, so sharing uses the
 * signed-in session.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static renvotor.ui.DialogsTest.click;
import static renvotor.ui.DialogsTest.find;
import static renvotor.ui.DialogsTest.waitFor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.cloud.CloudSync;
import renvotor.core.friends.Friends;
import renvotor.core.inbox.Inbox;
import renvotor.core.stats.Sessions;
import renvotor.util.Http;

/** The Screenshots tab: a pack's shots, newest first; one goes to the cabinet as a JPEG link; one is deleted. */
class ScreenshotsJobTest {

    @TempDir Path root;

    @Test
    void shareALinkAndDelete() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Each byte goes both to the buffer and to the real console, so output stays visible while
        // the code can be read from it.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { out.write(b); console.write(b); }
        }, true));
        stubs.Stand.up();
        Dirs.setRoot(root);
        Settings settings = Settings.load();
        Profiles profiles = Profiles.load();
        Profile pack = new Profile();
        pack.name = "Cozy";
        pack.gameDir = root.resolve("cozy").toString();
        profiles.add(pack);
        Path shots = Files.createDirectories(root.resolve("cozy/screenshots"));
        for (String name : List.of("new.png", "old.png")) {
            // TYPE_INT_ARGB images start fully transparent, which the background check further
            // down relies on.
            ImageIO.write(new BufferedImage(320, 180, BufferedImage.TYPE_INT_ARGB), "png", shots.resolve(name).toFile());
        }
        // Setting old.png to 1000 ms after the epoch makes new.png the newer file however quickly
        // both were written.
        Files.setLastModifiedTime(shots.resolve("old.png"), FileTime.fromMillis(1000));

        CloudSync cloud = new CloudSync(settings, Sessions.load(), Friends.load(), Inbox.load(), null, line -> { });
        cloud.sendCode("shots@mail.example", false);
        // The six digits printed for this address are captured as group 1.
        Matcher code = Pattern.compile("sign-in code for shots@mail\\.example: (\\d{6})").matcher(out.toString());
        code.find();
        cloud.signIn("shots@mail.example", code.group(1));
        System.setOut(console);

        List<String> log = new CopyOnWriteArrayList<>();
        JFrame frame = Frames.show(() -> {
            ScreenshotsPanel panel = new ScreenshotsPanel(profiles, settings, log::add);
            // Set inside the builder, so the panel has the session before it is shown.
            panel.cloud = cloud;
            return panel;
        });
        // Waits for the list that holds both files; its elements are Paths.
        JList<?> list = find(JList.class, l -> Frames.in(l, frame) && l.getModel().getSize() == 2);
        assertEquals(shots.resolve("new.png"), list.getModel().getElementAt(0));
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
        click(find(Ui.Btn.class, b -> b.getText().equals("Поділитися посиланням") && Frames.in(b, frame)));
        // "Зрозуміло" dismisses the notice that sharing opens over the frame; the link is then
        // taken from the log.
        click(find(Ui.Btn.class, b -> b.getText().equals("Зрозуміло") && Frames.over(b, frame)));
        String link = log.stream().filter(l -> l.startsWith("Посилання на скріншот")).findFirst().orElseThrow();
        byte[] jpg = Http.bytesAs(link.substring(link.indexOf("https://")), "test");
        // A JPEG starts with the bytes FF D8; with jpg[0] = 0xFF and jpg[1] = 0xD8, the expression
        // gives 0xD8 << 8 | 0xFF = 0xD8FF.
        assertEquals(0xD8FF, (jpg[1] & 0xff) << 8 | jpg[0] & 0xff);
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(jpg));
        assertEquals(320, back.getWidth());
        // прозоре тло стає білим, а не чорним
        assertTrue(new Color(back.getRGB(10, 10)).getGreen() > 240);

        // The first "Видалити" is in the panel and the second confirms in the window over it.
        click(find(Ui.Btn.class, b -> b.getText().equals("Видалити") && Frames.in(b, frame)));
        click(find(Ui.Btn.class, b -> b.getText().equals("Видалити") && Frames.over(b, frame)));
        waitFor(() -> !Files.exists(shots.resolve("new.png")));
        // The list drops to one entry without the test reloading it.
        waitFor(() -> list.getModel().getSize() == 1);
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}
