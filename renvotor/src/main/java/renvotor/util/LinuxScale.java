package renvotor.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects the desktop scale factor on Linux and sets the Java2D UI scale from it,
 * only when the user has not set scaling themselves.
 */
public final class LinuxScale {

    private LinuxScale() {
    }

    // Smallest logical screen size (pixels divided by the scale) a rounded-up scale must leave.
    private static final int MIN_W = 940;
    private static final int MIN_H = 600;

    public static void apply() {
        if (!OS.LINUX) return;
        if (System.getProperty("sun.java2d.uiScale") != null) return; // already chosen; never override

        String dev = System.getenv("RENVOTOR_SCALE"); // forced, e.g. "2"
        if (dev != null && !dev.isBlank()) {
            // A forced value that rounds to 1 or less sets nothing but still skips detection.
            // "1.4" gives 1, so the default scale stays.
            int s = (int) Math.round(parse(dev));
            if (s > 1) {
                System.setProperty("sun.java2d.uiScale", String.valueOf(Math.min(4, s)));
                System.setProperty("sun.java2d.uiScale.enabled", "true");
            }
            return;
        }
        if (System.getenv("GDK_SCALE") != null) return; // scaling already given through GDK_SCALE

        try {
            set(detect());
        } catch (RuntimeException ignore) {
            // Scaling is cosmetic; never let it block startup.
        }
    }

    private static void set(double factor) {
        // Written as a negation so NaN returns here too.
        if (!(factor > 1.01)) return;
        // The 0.01 lets values just under an integer count as it, so 1.995 gives 2 and not 1.
        int s = (int) Math.floor(factor + 0.01);
        // A fraction of 0.49 or more rounds up only if the screen still fits. On 1920x1080, 1.5
        // stays 1 because 1080/2 = 540 < 600, so nothing is set. On 2560x1440, 1.5 becomes 2
        // because 1280x720 fits.
        if (factor - s >= 0.49 && fits(s + 1)) {
            s++;
        }
        s = Math.min(4, Math.max(1, s));
        if (s > 1) {
            System.setProperty("sun.java2d.uiScale", String.valueOf(s));
            System.setProperty("sun.java2d.uiScale.enabled", "true");
        }
    }

    /** True if the current screen divided by s is still at least MIN_W x MIN_H. */
    private static boolean fits(int s) {
        Matcher m = Pattern.compile("current (\\d+) x (\\d+)")
                .matcher(run("xrandr", "--query"));
        if (!m.find()) return true; // unknown -> trust the detected factor
        int w = Integer.parseInt(m.group(1));
        int h = Integer.parseInt(m.group(2));
        // Integer division, so 1919 / 2 counts as 959.
        return (w / s) >= MIN_W && (h / s) >= MIN_H;
    }

    /** Highest factor seen from any source. Package-private. */
    static double detect() {
        double f = 0;
        f = Math.max(f, gnome());            // org.gnome.desktop.interface scaling-factor
        f = Math.max(f, gnomeMonitors());    // the <scale> in ~/.config/monitors.xml
        f = Math.max(f, kde());              // KDE "ScaleFactor=" under [KScreen] and kwinoutputconfig.json
        f = Math.max(f, parse(System.getenv("QT_SCALE_FACTOR")));
        // 96 dpi is scale 1, so an Xft.dpi of 192 gives 2.0.
        f = Math.max(f, xftDpi() / 96.0);    // Xft.dpi from X resources
        // Physical size is consulted only when no configured source gave a factor above 1.
        if (f <= 1.01) f = Math.max(f, physical()); // physical screen size fallback
        return f;
    }

    private static double gnome() {
        String out = run("gsettings", "get", "org.gnome.desktop.interface", "scaling-factor");
        // Takes the trailing number, since parse would return the first digits anywhere in the
        // output.
        Matcher m = Pattern.compile("(\\d+)\\s*$").matcher(out.trim());
        double f = m.find() ? Integer.parseInt(m.group(1)) : 0;
        double tsf = parse(run("gsettings", "get", "org.gnome.desktop.interface", "text-scaling-factor"));
        // The text scale multiplies the integer scale, so 2 with 1.25 gives 2.5. A scaling-factor
        // of 0 or none is treated as 1 here.
        if (tsf > 1.01) f = Math.max(f, Math.max(1.0, f) * tsf);
        return f;
    }

    private static double gnomeMonitors() {
        try {
            Path p = Path.of(System.getProperty("user.home"), ".config", "monitors.xml");
            if (!Files.isRegularFile(p)) return 0;
            String text = Files.readString(p, StandardCharsets.UTF_8);
            // Only text before the first closing tag is scanned, so only the first configuration
            // block counts.
            int end = text.indexOf("</configuration>");
            if (end > 0) text = text.substring(0, end);
            double best = 0;
            Matcher m = Pattern.compile("<scale>\\s*([0-9.]+)\\s*</scale>").matcher(text);
            while (m.find()) {
                best = Math.max(best, parse(m.group(1)));
            }
            return best;
        } catch (Exception ignore) {
            return 0;
        }
    }

    private static double kde() {
        double best = 0;
        try { // kdeglobals: ScaleFactor= under [KScreen]
            Path p = Path.of(System.getProperty("user.home"), ".config", "kdeglobals");
            if (Files.isRegularFile(p)) {
                boolean section = false;
                for (String raw : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                    String line = raw.trim();
                    if (line.startsWith("[")) {
                        // Every section header resets the flag, so only keys directly under
                        // [KScreen] count.
                        section = line.equals("[KScreen]");
                    } else if (section && line.startsWith("ScaleFactor=")) {
                        // 12 is the length of "ScaleFactor=".
                        best = Math.max(best, parse(line.substring(12)));
                    }
                }
            }
            // Per-output scales in kwinoutputconfig.json.
            Path p2 = Path.of(System.getProperty("user.home"), ".config", "kwinoutputconfig.json");
            if (Files.isRegularFile(p2)) {
                Matcher m = Pattern.compile("\"scale\"\\s*:\\s*([0-9.]+)")
                        .matcher(Files.readString(p2, StandardCharsets.UTF_8));
                while (m.find()) {
                    best = Math.max(best, parse(m.group(1)));
                }
            }
        } catch (Exception ignore) {
        }
        return best;
    }

    private static double xftDpi() {
        Matcher m = Pattern.compile("(?m)^Xft\\.dpi:\\s*([0-9.]+)")
                .matcher(run("xrdb", "-query"));
        return m.find() ? parse(m.group(1)) : 0;
    }

    /** Factor from xrandr pixel width and physical width; only dense panels (>= 140 dpi, factor >= 1.5) count. */
    private static double physical() {
        Matcher m = Pattern.compile(" connected(?: primary)? (\\d+)x(\\d+)\\+\\d+\\+\\d+.*? (\\d+)mm x (\\d+)mm")
                .matcher(run("xrandr", "--query"));
        double best = 0;
        while (m.find()) {
            int pw = Integer.parseInt(m.group(1));
            int mm = Integer.parseInt(m.group(3));
            // Outputs reporting under 100 mm wide are skipped.
            if (mm < 100) continue;
            // Pixels per inch. 3840 px over 344 mm gives about 283.5 dpi, a factor of about 2.95.
            double dpi = pw / (mm / 25.4);
            if (dpi >= 140) best = Math.max(best, dpi / 96.0);
        }
        return best >= 1.5 ? best : 0;
    }

    static double parse(String s) {
        if (s == null) return 0;
        Matcher m = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)").matcher(s);
        if (!m.find()) return 0;
        try {
            return Double.parseDouble(m.group(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String run(String... cmd) {
        try {
            Process p = new ProcessBuilder(new ArrayList<>(List.of(cmd)))
                    .redirectErrorStream(true).start();
            StringBuilder sb = new StringBuilder();
            // Drain on a thread so a misbehaving child can never block detection indefinitely;
            // the wall-clock waitFor bounds the whole thing.
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    String l;
                    while ((l = r.readLine()) != null) sb.append(l).append('\n');
                } catch (Exception ignore) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            if (!p.waitFor(1500, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly();
                return "";
            }
            // Gives the reader a short time to finish appending after the process exits.
            reader.join(300);
            // A non-zero exit or an empty result gives "". Callers' patterns then find nothing and
            // fall back to 0, or to true in fits.
            return p.exitValue() == 0 ? sb.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
