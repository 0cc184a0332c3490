/*
 * Parses one line typed into the launcher console and either answers it locally or forwards it to
 * a running server. run routes input with a leading slash or a case-insensitive "server " prefix
 * to toServer. Otherwise the first word picks a local command and the rest becomes its argument.
 * Commands read launcher state only through the Host callbacks and print through the ConsolePanel.
 * The only state kept between calls is the listener attached for the latest server reply. Stopping
 * games or servers asks for confirmation first.
 */
package renvotor.ui;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.swing.Timer;

import renvotor.core.Dirs;
import renvotor.core.JavaRuntimes;
import renvotor.core.Profile;
import renvotor.core.Settings;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModFile;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerProcess;
import renvotor.core.server.Servers;

import static renvotor.util.Lang.t;

/** Console logic: info commands (without slash) and "/server command". */
final class ConsoleCommands {

    /**
     * Callbacks into the owning window, through which commands read settings, servers, the
     * selected profile and game processes and start a launch. A null from servers() or profile()
     * is checked before use.
     */
    interface Host {
        Settings settings();
        Servers servers();
        Profile profile();
        List<Process> games();
        boolean launching();
        void play();
        Window window();
    }

    private final ConsolePanel console;
    private final Host host;
    /** Читач відповіді на останню команду серверу: наступна команда його змінює, щоб рядок не двоївся. */
    private AutoCloseable replyTap;

    ConsoleCommands(ConsolePanel console, Host host) {
        this.console = console;
        this.host = host;
    }

    /** Executes one command. */
    void run(String raw) {
        // Trimming first lets a slash after leading spaces still be recognised. An empty line
        // reaches the switch as the empty command and is reported as unknown.
        String input = raw.trim();
        if (input.startsWith("/")) { // "/command" - command to server
            toServer(input.substring(1));
            return;
        }
        // The test is lowercased, but the cut uses the prefix length on the original text, so
        // "SERVER list" sends "list" with its case kept. A bare "server" with no space falls
        // through to the switch as an unknown command.
        if (input.toLowerCase(Locale.ROOT).startsWith("server ")) {
            toServer(input.substring("server ".length()));
            return;
        }

        // Only the first space splits command from argument: "log Out of memory" gives cmd "log"
        // and arg "Out of memory". Only the command is lowercased.
        int sp = input.indexOf(' ');
        String cmd = (sp < 0 ? input : input.substring(0, sp)).toLowerCase(Locale.ROOT);
        String arg = sp < 0 ? "" : input.substring(sp + 1).trim();
        switch (cmd) {
            case "help", "?", "допомога" -> help();
            case "clear", "cls" -> console.clear();
            case "version" -> version();
            case "folder" -> folder();
            case "play" -> play();
            case "stop" -> stop();
            case "kill-server" -> killServer();
            case "mods" -> mods();
            case "java" -> java();
            case "log" -> log(arg);
            default -> say(t("Невідома команда: ") + cmd
                    + t(". Список — help; команда серверу — /команда."));
        }
    }

    private void say(String s) {
        console.log(s);
    }

    private void help() {
        say(t("Команди лаунчера:"));
        say("  help            " + t("— цей список"));
        say("  clear           " + t("— очистити консоль"));
        say("  version         " + t("— версія лаунчера й Java"));
        say("  folder          " + t("— відкрити теку даних у лаунчері"));
        say("  play            " + t("— запустити вибрану збірку"));
        say("  stop            " + t("— зупинити запущену гру"));
        say("  kill-server     " + t("— зупинити запущений сервер"));
        say("  mods            " + t("— моди вибраної збірки"));
        say("  java            " + t("— які Java є в лаунчера"));
        say("  log <" + t("текст") + ">      " + t("— рядки консолі, де є цей текст"));
        say("  /<" + t("команда") + ">, server <" + t("команда") + ">  "
                + t("— команда запущеному серверу (напр. /list)"));
        say(t("Стрілки вгору й вниз — попередні команди."));
    }

    /**
     * Each property has a fallback so a missing one prints "?" (or nothing for os.version) instead
     * of "null".
     */
    private void version() {
        say("RenvoTor 1.2.4   ·   Java " + System.getProperty("java.version", "?")
                + " (" + System.getProperty("java.vendor", "?") + ")   ·   "
                + System.getProperty("os.name", "?") + " "
                + System.getProperty("os.version", ""));
        say(t("Тека даних: ") + Dirs.root());
    }

    private void folder() {
        // Opens the resolved game directory from settings, which may differ from Dirs.root shown
        // by version. Passing console::log sends the dialog's messages to the console.
        Path dir = host.settings().resolvedGameDir();
        say(t("Відкриваємо теку: ") + dir);
        FolderDialog.show(host.window(), dir, console::log);
    }

    private void play() {
        // Guards against a second launch while the host reports one in progress.
        if (host.launching()) {
            say(t("Запуск уже йде."));
            return;
        }
        host.play();
    }

    private void stop() {
        // Only live processes are collected, so finished games left in the host's list are neither
        // counted nor destroyed again. With none alive the confirmation dialog is never shown.
        List<Process> running = new ArrayList<>();
        for (Process p : host.games()) {
            if (p.isAlive()) running.add(p);
        }
        if (running.isEmpty()) {
            say(t("Гра не запущена."));
            return;
        }
        if (!Dialogs.confirm(host.window(), t("Зупинити гру?"),
                t("Гру буде закрито примусово — незбережене в поточному світі може загубитися. ")
                        + t("Краще вийти з гри звичайним шляхом, якщо це можливо."),
                t("Зупинити"))) {
            say(t("Скасовано."));
            return;
        }
        for (Process p : running) {
            say(t("Зупиняємо гру (PID ") + p.pid() + ")…");
            p.destroy(); // graceful termination request; forced after 10 s
            // A separate daemon watcher per game lets this method return at once instead of
            // waiting up to 10 s per process. Being a daemon, the watcher does not keep the JVM
            // running.
            Thread t = new Thread(() -> {
                try {
                    if (!p.waitFor(10, TimeUnit.SECONDS)) p.destroyForcibly();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the watcher then ends without forcing the
                    // process down.
                    Thread.currentThread().interrupt();
                }
            }, "game-stop");
            t.setDaemon(true);
            t.start();
        }
    }

    /** All running servers. */
    private List<ServerInstance> runningServers() {
        // Returns an empty list, never null, when the host has no Servers, so callers only test
        // isEmpty.
        List<ServerInstance> result = new ArrayList<>();
        Servers servers = host.servers();
        if (servers == null) return result;
        for (ServerInstance s : servers.all()) {
            if (servers.isRunning(s.id)) result.add(s);
        }
        return result;
    }

    private void killServer() {
        List<ServerInstance> running = runningServers();
        if (running.isEmpty()) {
            say(t("Жоден сервер не запущений."));
            return;
        }
        // Names go into the dialog's first line: two servers "A" and "B" show "A, B".
        List<String> names = new ArrayList<>();
        for (ServerInstance s : running) names.add(s.name);
        if (!Dialogs.confirm(host.window(), t("Зупинити сервер?"),
                String.join(", ", names) + "\n"
                        + t("Сервер збереже світ і вимкнеться; гравців буде відключено. Якщо він не відповість за хвилину — процес завершиться примусово."),
                t("Зупинити"))) {
            say(t("Скасовано."));
            return;
        }
        for (ServerInstance s : running) {
            // The process is looked up again after the dialog, and a null one is skipped rather
            // than ending the loop.
            ServerProcess p = host.servers().running(s.id);
            if (p == null) continue;
            say(t("Зупиняємо сервер: ") + s.name + "…");
            p.stop();
        }
    }

    private void mods() {
        Profile profile = host.profile();
        if (profile == null) {
            say(t("Спершу виберіть збірку у вкладці «Збірки»."));
            return;
        }
        // Enabled mods are counted first so the summary line comes before the per-mod lines.
        List<ModFile> mods = InstalledMods.list(profile.resolvedDir(host.settings()));
        if (mods.isEmpty()) {
            say(t("У збірці «") + profile.name + t("» модів немає."));
            return;
        }
        int on = 0;
        for (ModFile m : mods) if (m.enabled) on++;
        say(t("Моди збірки ") + profile.name + ": " + mods.size()
                + t(", увімкнено ") + on);
        for (ModFile m : mods) {
            // Each line reads like "  + Title 1.2   (file.jar)", with "- " for a disabled mod and
            // the version left out when null or blank.
            say("  " + (m.enabled ? "+ " : "- ") + m.title
                    + (m.version != null && !m.version.isBlank() ? " " + m.version : "")
                    + "   (" + m.file.getFileName() + ")");
        }
    }

    private void java() {
        say(t("Лаунчер працює на Java ") + System.getProperty("java.version", "?")
                + ": " + System.getProperty("java.home", "?"));
        // Counts the listed runtime components for which JavaRuntimes.installed returns a home.
        // Zero triggers the hint that none were downloaded yet.
        int own = 0;
        for (String component : new String[]{
                "java-runtime-delta", "java-runtime-gamma", "java-runtime-beta",
                "java-runtime-alpha", "jre-legacy"}) {
            Path home = JavaRuntimes.installed(component);
            if (home != null) {
                say("  " + component + "   ·   " + home);
                own++;
            }
        }
        if (own == 0) {
            say(t("  Власних Java лаунчер ще не завантажував — вони з'являться з першим запуском гри."));
        }
        // The global Java path from settings is reported, flagged when no file exists there. Then
        // the selected profile's own path is reported, if set.
        String custom = host.settings().javaPath;
        if (custom != null && !custom.isBlank()) {
            say(t("Java з налаштувань: ") + custom
                    + (Files.exists(Path.of(custom)) ? "" : t(" (файлу немає)")));
        }
        Profile profile = host.profile();
        if (profile != null && profile.javaPath != null && !profile.javaPath.isBlank()) {
            say(t("Java збірки ") + profile.name + ": " + profile.javaPath);
        }
    }

    private void log(String arg) {
        if (arg.isBlank()) {
            say(t("Напишіть, що шукати: log <текст>"));
            return;
        }
        // Both needle and lines are lowercased with Locale.ROOT, making the search
        // case-insensitive. Lines starting with "> log " are excluded so a recorded log query does
        // not match its own text.
        String needle = arg.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String line : console.lines()) {
            if (line.startsWith("> log ")) continue;
            if (line.toLowerCase(Locale.ROOT).contains(needle)) matches.add(line);
        }
        if (matches.isEmpty()) {
            say(t("Рядків із «") + arg + t("» немає."));
            return;
        }
        // Only the last 200 matches are printed. With 250 matches from is 50, so indices 50 to 249
        // are shown and the header says so. With 200 or fewer, from is 0.
        int from = Math.max(0, matches.size() - 200);
        say(t("Знайдено рядків: ") + matches.size() + " (" + arg + ")"
                + (from > 0 ? t(", показано останні 200") : ""));
        for (int i = from; i < matches.size(); i++) say("  | " + matches.get(i));
    }

    // ---- command to the server ----

    /** Sends a command to the first running server. */
    private void toServer(String insideSlash) {
        // Strips one more slash, so "//list" and "server /list" both send "list".
        String command = insideSlash.trim();
        if (command.startsWith("/")) command = command.substring(1);
        if (command.isEmpty()) {
            say(t("Напишіть команду після «/», напр. /list"));
            return;
        }
        List<ServerInstance> running = runningServers();
        if (running.isEmpty()) {
            say(t("Сервер не запущений — запустіть його у вкладці «Сервер»."));
            return;
        }
        // The first running server in servers.all() order is the target. When several run, a
        // notice names it.
        ServerInstance target = running.get(0);
        ServerProcess process = host.servers().running(target.id);
        // The process is fetched and checked for liveness again, since being listed as running
        // does not guarantee a live process object here.
        if (process == null || !process.alive()) {
            say(t("Сервер не запущений — запустіть його у вкладці «Сервер»."));
            return;
        }
        if (running.size() > 1) {
            say(t("Запущено кілька серверів — команда йде на сервер ") + target.name + ".");
        }
        String prefix = "[" + target.name + "] ";
        // server reply — into console with server's name; stop tracking after 4s
        try { if (replyTap != null) replyTap.close(); } catch (Exception ignored) { }
        // The listener is attached before send so early reply lines are not missed. Each line is
        // prefixed, e.g. "[Survival] " plus the line.
        AutoCloseable tap = process.tap(line -> console.log(prefix + line));
        replyTap = tap;
        process.send(command);
        // This one-shot Swing timer closes the tap captured locally, not the field, so a newer
        // command's listener is left alone. Close errors are ignored.
        Timer stop = new Timer(4000, e -> {
            try { tap.close(); } catch (Exception ignored) { }
        });
        stop.setRepeats(false);
        stop.start();
    }

}
