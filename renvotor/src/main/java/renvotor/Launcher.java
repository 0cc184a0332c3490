package renvotor;

import java.nio.file.Path;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import renvotor.auth.Accounts;
import renvotor.core.Dirs;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.SingleInstance;
import renvotor.core.server.Servers;
import renvotor.ui.MainWindow;
import renvotor.ui.ReleaseWelcome;
import renvotor.ui.Theme;
import renvotor.util.LinuxScale;

/** Точка входу. */
public final class Launcher {

    public static void main(String[] args) {
        // Масштабування на Linux — найпершим кроком.
        LinuxScale.apply();

        // Аргументы: --dir/-d <путь> (папка установки) и --help/-h.
        Path dir = null;
        for (int i = 0; i < args.length; i++) {
            // A trailing --dir with no path is skipped. The ++i consumes the path so it is not
            // read as a flag, and a later --dir overrides an earlier one.
            if (("--dir".equals(args[i]) || "-d".equals(args[i])) && i + 1 < args.length) {
                dir = Path.of(args[++i]);
            } else if ("--help".equals(args[i]) || "-h".equals(args[i])) {
                System.out.println("""
                        RenvoTor — a Minecraft launcher with every version.
                        RenvoTor — лаунчер Minecraft з усіма версіями.

                          --dir <path>   folder for versions, libraries and settings
                          --dir <шлях>   тека для версій, бібліотек і налаштувань
                          --help         this help / ця довідка
                        """);
                // Help exits before any folder is created or the single-instance lock is taken.
                return;
            }
        }
        // Без аргументу --dir тека береться із системної властивості renvotor.root.
        String home = System.getProperty("renvotor.root");
        // --dir takes precedence over the property, and a blank property is ignored.
        if (dir == null && home != null && !home.isBlank()) dir = Path.of(home);
        if (dir != null) Dirs.setRoot(dir);

        // Read after setRoot so that a --dir or property value is the one created.
        Dirs.ensure(Dirs.root());

        // Single-instance: вторинний запуск лише підіймає наявне вікно.
        if (!SingleInstance.claim()) {
            System.out.println("RenvoTor уже запущено — піднімаємо його вікно.");
            SingleInstance.wakeExisting();
            return;
        }

        // Вивід дублюємо ще й у файл журналу — до завантаження, щоб і його помилки були в журналі.
        installLogFile();

        // Сглаживание шрифтов і LaF — до створення вікна.
        tuneSwing();

        Settings settings = Settings.load();

        // Мова, шрифти й тема — до створення вікна.
        renvotor.util.Lang.use(settings.language);
        Theme.applyFonts();
        // Premium-рівень визначаємо до застосування теми й акценту.
        Theme.PREMIUM_TIER = renvotor.core.cloud.CloudSync.premiumTierOnDisk(settings);
        Theme.PREMIUM = Theme.PREMIUM_TIER > 0;
        Theme.applyTheme(settings.theme);
        Theme.applyAccent(settings.accent);
        renvotor.util.Http.configureProxy(
                settings.proxyType, settings.proxyHost, settings.proxyPort,
                settings.proxyUser, settings.proxyPassword);

        Accounts accounts = Accounts.load();
        accounts.setEncrypt(settings.encryptAccounts);
        Profiles profiles = Profiles.load();
        Servers servers   = Servers.load();

        // Зупиняємо сервери, що лишились від минулого запуску.
        int strays = servers.stopLeftovers(System.out::println);
        if (strays > 0) {
            System.out.println("Зупинено серверів від минулого запуску: " + strays);
            // Закриваємо й прокинуті порти.
            renvotor.core.server.PortMapper.closeAll(System.out::println);
        }

        // Незловлений збій потоку — у stderr (а з ним і в лог), а не мовчки гине.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            System.err.println("Непередбачена помилка у потоці " + t.getName());
            e.printStackTrace();
        });

        // The hook runs on normal exit and on an interrupt signal, but not when the JVM is killed
        // outright. With no server running it does nothing.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!servers.anyRunning()) return;
            System.out.println("Зупиняємо сервери перед виходом…");
            servers.stopAll(30);
            renvotor.core.server.PortMapper.closeAll(System.out::println);
        }, "shutdown-servers"));

        SwingUtilities.invokeLater(() -> {
            MainWindow window = new MainWindow(settings, accounts, profiles, servers);
            window.setVisible(true);
            // Welcome-екран показуємо після відкриття вікна.
            window.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override public void windowOpened(java.awt.event.WindowEvent e) {
                    // The listener is removed on first use so the welcome screen shows once. The
                    // nested invokeLater defers it until the open event has been handled.
                    window.removeWindowListener(this);
                    javax.swing.SwingUtilities.invokeLater(() -> ReleaseWelcome.maybeShow(window, settings));
                }
            });
            // Повторний запуск піднімає це ж вікно, а не друге — і після перебудови вікна
            // (тема, мова), тож шукаємо те, що є зараз.
            SingleInstance.listen(() -> SwingUtilities.invokeLater(() -> {
                for (java.awt.Frame f : java.awt.Frame.getFrames()) {
                    if (f instanceof MainWindow w && w.isDisplayable()) w.showAgain();
                }
            }));
        });
    }

    /** Пише вивід у {@code launcher.log} у теці лаунчера; stdout лишається. */
    private static void installLogFile() {
        try {
            java.nio.file.Path log = Dirs.root().resolve("launcher.log");
            // The size check runs once per launch. A file over 2,000,000 bytes is deleted rather
            // than rotated, and a single run can still grow past the limit.
            if (java.nio.file.Files.exists(log)
                    && java.nio.file.Files.size(log) > 2_000_000) {
                java.nio.file.Files.deleteIfExists(log);   // не зростати безкінечно
            }
            // Opened in append mode with autoflush, so lines survive an abrupt exit.
            java.io.PrintStream file = new java.io.PrintStream(
                    new java.io.FileOutputStream(log.toFile(), true), true,
                    java.nio.charset.StandardCharsets.UTF_8);
            file.println();
            file.println("=== запуск " + java.time.LocalDateTime.now() + " ===");
            // tee wraps the current stream, so the console keeps receiving output.
            System.setOut(tee(System.out, file));
            System.setErr(tee(System.err, file));
        } catch (Exception ignored) {
            // без файлового журналу хоч консоль працює
        }
    }

    /** Дублює байти у два потоки. */
    private static java.io.PrintStream tee(java.io.PrintStream a, java.io.PrintStream b) {
        return new java.io.PrintStream(new java.io.OutputStream() {
            // Bytes are passed through unchanged, so both targets get identical UTF-8.
            @Override public void write(int c) { a.write(c); b.write(c); }
            @Override public void write(byte[] buf, int off, int len) {
                a.write(buf, off, len); b.write(buf, off, len);
            }
            @Override public void flush() { a.flush(); b.flush(); }
        }, true, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Увімкнути згладжування тексту й задати крос-платформовий LaF (Metal). */
    private static void tuneSwing() {
        // Set before the look and feel and any window are created, which lets text rendering pick
        // them up.
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception ignored) { /* лишаємо дефолтний LaF */ }
    }
}
