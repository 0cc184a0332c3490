/*
 * Works out the host OS family and CPU architecture once, from system properties, and offers a few
 * desktop actions: opening a URL, copying text to the clipboard, and reading numbers from the
 * JVM's operating-system management bean. The actions report failures to stderr instead of
 * throwing.
 */
package renvotor.util;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Locale;

/**
 * Відомості про систему й дрібні дії з нею. Статична ініціалізація AWT не чіпає:
 * {@code LinuxScale} читає {@link #LINUX} ще до того, як задано масштаб.
 */
public final class OS {

    /**
     * Lower-cased with Locale.ROOT so the checks below don't depend on the default locale. A
     * missing property gives "", which makes all three OS flags false.
     */
    private static final String NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static final boolean WINDOWS = NAME.startsWith("windows");
    /**
     * Accepts names starting with "mac" as well as names that contain "darwin".
     */
    public static final boolean MAC = NAME.startsWith("mac") || NAME.contains("darwin");
    public static final boolean LINUX = NAME.contains("linux");
    public static final String ARCH = System.getProperty("os.arch", "");
    /**
     * True for "aarch64" and for any value starting with "arm", such as "armv7l". Values like
     * "amd64" or "x86_64" give false.
     */
    public static final boolean ARM = ARCH.equals("aarch64") || ARCH.startsWith("arm");

    private OS() {}

    /** Відкриває адресу в браузері системи; помилку лише пише в журнал. */
    public static void openBrowser(String url) {
        try {
            // Desktop browsing is tried first. If it is unsupported or throws, control falls
            // through to the platform command below.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            }
        } catch (Exception e) {
            // далі — команда системи
        }
        // Fallback command per OS: rundll32 with the URL handler on Windows, open on macOS,
        // xdg-open everywhere else. The process is started but not waited for, so only a failure
        // to start it is logged.
        String[] cmd = WINDOWS ? new String[]{"rundll32", "url.dll,FileProtocolHandler", url}
                : MAC ? new String[]{"open", url} : new String[]{"xdg-open", url};
        try {
            new ProcessBuilder(cmd).start();
        } catch (Exception e) {
            System.err.println(Lang.t("Не вдалося відкрити браузер: ") + url);
        }
    }

    public static void copyToClipboard(String text) {
        try {
            // A null owner means no callback when another program later takes the clipboard. A
            // headless environment throws here, and the catch below absorbs it.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        } catch (Exception e) {
            System.err.println(Lang.t("Буфер обміну недоступний: ") + e.getMessage());
        }
    }

    /** Фізична пам'ять, МБ; ≤0, якщо невідомо. */
    public static int totalRamMb() {
        // The first getter name is tried before the second, and whichever one the running JDK
        // provides answers.
        double bytes = osNumber("getTotalMemorySize", "getTotalPhysicalMemorySize");
        // Divides by 1,048,576 and truncates. For example, 17,179,869,184 bytes gives 16384 MB,
        // and an unknown size (-1) gives 0.
        return bytes <= 0 ? 0 : (int) (bytes / (1024 * 1024));
    }

    /** Значення першого наявного геттера OperatingSystemMXBean, або −1. */
    public static double osNumber(String... getters) {
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        for (String name : getters) {
            try {
                // These getters exist only on the com.sun.management interface, so reflection is
                // used. If the class or method is missing, the exception or LinkageError is
                // swallowed and the next name is tried.
                Method m = Class.forName("com.sun.management.OperatingSystemMXBean").getMethod(name);
                Object v = m.invoke(bean);
                // A result that is not a Number is skipped in the same way.
                if (v instanceof Number n) return n.doubleValue();
            } catch (Exception | LinkageError e) {
                // наступний геттер
            }
        }
        // Returned when no name produced a number, including when no names were passed.
        return -1;
    }
}
