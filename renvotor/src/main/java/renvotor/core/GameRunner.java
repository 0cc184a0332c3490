/*
 * Builds a Java command line for a prepared game version and runs it as a child process.
 * buildCommand fills a placeholder map from the account, settings and prepared install, then adds
 * JVM options, the main class, the game arguments and server or quick-play flags, in that order.
 * launch builds the command, prepares the game directory, starts the process with stderr merged
 * into stdout, and starts two daemon threads. One thread reads output into the progress log and an
 * optional file; the other waits for the exit. They share an AtomicLong holding the time of the
 * first shutdown line, which lets the waiter stop a lingering process and report whether the game
 * logged its farewell.
 */
package renvotor.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import renvotor.auth.Account;
import renvotor.core.mods.ObviRa;
import renvotor.core.mods.MclSkin;
import renvotor.core.skins.InGameSkin;
import renvotor.core.stats.Perf;
import renvotor.util.Lang;
import renvotor.util.OS;

/** Builds and launches the Minecraft JVM, streaming its output to the UI. */
public final class GameRunner {

    public static final String LAUNCHER_NAME = "RenvoTor";
    public static final String LAUNCHER_VERSION = "1.2.4";

    /**
     * Matches ${name} where name is letters, digits or underscores; group 1 is the key looked up
     * in the vars map.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([a-zA-Z0-9_]+)}");
    private GameRunner() {}

    /** How a game session ended. {@code farewell} is true when the game logged
     *  its shutdown line. */
    public record Exit(int code, boolean farewell) {
        public boolean clean() {
            // A non-zero code still counts as clean once the shutdown line was seen: Exit(1, true)
            // is clean, Exit(1, false) is not.
            return code == 0 || farewell;
        }
    }

    /**
     * Only assembles the list and starts nothing. JVM options must come before the main class and
     * game arguments after it, so the order of the steps below is fixed.
     */
    public static List<String> buildCommand(Installer.Prepared prepared, Account account, Settings settings) {
        VersionJson json = prepared.version();
        Path gameDir = settings.resolvedGameDir();
        Set<String> features = new HashSet<>();
        // This feature gates version-JSON argument rules and is set only when both dimensions are
        // positive, so 1280x0 leaves the default window size.
        if (settings.windowWidth > 0 && settings.windowHeight > 0) features.add("has_custom_resolution");

        Map<String, String> vars = new HashMap<>();
        vars.put("auth_player_name", account.name);
        vars.put("version_name", json.id());
        vars.put("game_directory", gameDir.toAbsolutePath().toString());
        vars.put("assets_root", prepared.assetsRoot().toAbsolutePath().toString());
        vars.put("game_assets", prepared.assetsRoot().toAbsolutePath().toString());
        vars.put("assets_index_name", prepared.assetIndexId());
        vars.put("auth_uuid", account.uuid);
        vars.put("auth_access_token", account.accessToken);
        // The session string joins the token with the UUID minus its dashes: token T and uuid
        // "a-b" give "token:T:ab".
        vars.put("auth_session", "token:" + account.accessToken + ":" + account.uuid.replace("-", ""));
        // Accounts without an XUID report 0.
        vars.put("auth_xuid", account.xuid != null && !account.xuid.isBlank() ? account.xuid : "0");
        vars.put("clientid", LAUNCHER_NAME + "/" + LAUNCHER_VERSION);
        vars.put("user_type", account.userType());
        vars.put("user_properties", "{}");
        vars.put("version_type", json.type());
        vars.put("profile_name", LAUNCHER_NAME);
        vars.put("natives_directory", prepared.nativesDir().toAbsolutePath().toString());
        vars.put("launcher_name", LAUNCHER_NAME);
        vars.put("launcher_version", LAUNCHER_VERSION);
        vars.put("library_directory", Dirs.libraries().toAbsolutePath().toString());
        vars.put("classpath_separator", File.pathSeparator);
        vars.put("classpath", classpath(prepared));
        vars.put("resolution_width", String.valueOf(settings.windowWidth));
        vars.put("resolution_height", String.valueOf(settings.windowHeight));

        List<String> cmd = new ArrayList<>();
        cmd.add(prepared.javaExe().toAbsolutePath().toString());
        cmd.add("-Xmx" + settings.ramMb + "M");
        // The initial heap is a quarter of the max but at least 512: ramMb 4096 gives -Xms1024M,
        // and ramMb 1024 gives -Xms512M.
        cmd.add("-Xms" + Math.max(512, settings.ramMb / 4) + "M");
        cmd.add("-Dlog4j2.formatMsgNoLookups=true");
        if (OS.MAC) cmd.add("-XstartOnFirstThread");

        // User JVM arguments go through the same substitution, so they may use placeholders such
        // as ${natives_directory}.
        for (String token : splitArgs(settings.jvmArgs)) cmd.add(substitute(token, vars));
        if (settings.measurePerformance) {
            Path agent = Perf.agent();
            if (agent != null) cmd.add("-javaagent:" + agent.toAbsolutePath());
        }
        if (prepared.loggingArgument() != null) cmd.add(prepared.loggingArgument());
        if (settings.roomHost) {
            String qw = settings.quickWorld == null ? "" : settings.quickWorld.trim();
            // The third argument is true when the version's game arguments do not mention
            // quickPlaySingleplayer.
            cmd.addAll(ObviRa.hostArgs(gameDir, qw, !quickSingleplayer(json)));
        }

        // The modern path is used only when the version has modern arguments and they yield at
        // least one JVM argument for the current features. Otherwise the fallback sets the native
        // library path, the brand and version properties, and -cp itself.
        boolean modern = json.hasModernArguments() && !json.jvmArguments(features).isEmpty();
        if (modern) {
            for (String a : json.jvmArguments(features)) cmd.add(substitute(a, vars));
        } else {
            cmd.add("-Djava.library.path=" + vars.get("natives_directory"));
            cmd.add("-Dminecraft.launcher.brand=" + LAUNCHER_NAME);
            cmd.add("-Dminecraft.launcher.version=" + LAUNCHER_VERSION);
            cmd.add("-cp");
            cmd.add(vars.get("classpath"));
        }
        // Modern JVM arguments may carry no classpath. This check looks for the exact tokens "-cp"
        // or "-classpath" anywhere so far, user arguments included, so that a classpath is always
        // present before the main class.
        if (!cmd.contains("-cp") && !cmd.contains("-classpath")) {
            cmd.add("-cp");
            cmd.add(vars.get("classpath"));
        }
        cmd.add(json.mainClass());

        // With a legacy argument string, resolution flags are appended here when both dimensions
        // are positive. In the modern branch, resolution comes through gameArguments via the
        // has_custom_resolution feature.
        String legacy = json.legacyGameArguments();
        if (legacy != null) {
            for (String token : splitArgs(legacy)) {
                cmd.add(substitute(token, vars));
            }
            if (settings.windowWidth > 0 && settings.windowHeight > 0) {
                cmd.add("--width");
                cmd.add(String.valueOf(settings.windowWidth));
                cmd.add("--height");
                cmd.add(String.valueOf(settings.windowHeight));
            }
        } else {
            for (String a : json.gameArguments(features)) cmd.add(substitute(a, vars));
        }
        // Skips adding --fullscreen when the version's own arguments already put it in the
        // command.
        if (settings.fullscreen && !cmd.contains("--fullscreen")) cmd.add("--fullscreen");
        appendServer(cmd, json, settings, features);
        return cmd;
    }

    /**
     * Covers three cases. With no host and a world id, it adds singleplayer quick play if the
     * version supports it. With neither, it adds nothing. With a host, it adds multiplayer
     * arguments, and a blank port becomes 25565: host h gives "--quickPlayMultiplayer h:25565" or
     * "--server h --port 25565".
     */
    private static void appendServer(List<String> cmd, VersionJson json, Settings settings, Set<String> features) {
        String host = settings.serverAddress == null ? "" : settings.serverAddress.trim();
        String worldId = settings.quickWorld == null ? "" : settings.quickWorld.trim();

        if (host.isEmpty() && !worldId.isEmpty()) {
            // Without a server, a quick-play world is opened directly.
            if (quickSingleplayer(json)) {
                cmd.add("--quickPlaySingleplayer");
                cmd.add(worldId);
            }
            return;
        }
        if (host.isEmpty()) return;

        String port = settings.serverPort == null || settings.serverPort.isBlank() ? "25565" : settings.serverPort.trim();
        // Support is detected by searching the raw text of the arguments.game JSON for the flag
        // name, not by evaluating its rules.
        boolean modernQuickPlay = json.hasModernArguments()
                && json.raw().get("arguments").get("game").toString().contains("quickPlayMultiplayer");
        if (modernQuickPlay) {
            cmd.add("--quickPlayMultiplayer");
            cmd.add(host + ":" + port);
        } else {
            cmd.add("--server");
            cmd.add(host);
            cmd.add("--port");
            cmd.add(port);
        }
    }

    /**
     * Uses the same text search as appendServer, here for the singleplayer flag.
     */
    private static boolean quickSingleplayer(VersionJson json) {
        return json.hasModernArguments()
                && json.raw().get("arguments").get("game").toString().contains("quickPlaySingleplayer");
    }

    /**
     * Joins the prepared classpath with the platform separator. It keeps the first occurrence of
     * each absolute path in order, drops entries that are not regular files, and returns an empty
     * string if none remain.
     */
    private static String classpath(Installer.Prepared prepared) {
        StringBuilder sb = new StringBuilder();
        Set<String> seen = new HashSet<>();
        for (Path p : prepared.classpath()) {
            String key = p.toAbsolutePath().toString();
            if (!seen.add(key)) continue;
            if (!Files.isRegularFile(p)) continue;
            if (sb.length() > 0) sb.append(File.pathSeparatorChar);
            sb.append(key);
        }
        return sb.toString();
    }

    /** Substitutes ${name} tokens; unknown tokens are left untouched. */
    static String substitute(String token, Map<String, String> vars) {
        // A token that is null or has no '$' is returned as is, without running the regex.
        if (token == null || token.indexOf('$') < 0) return token;
        Matcher m = PLACEHOLDER.matcher(token);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String v = vars.get(m.group(1));
            // quoteReplacement stops '$' or '\' inside values, such as Windows paths, from being
            // read as group references. An unknown name re-emits the whole match, so "${x}" stays
            // "${x}".
            m.appendReplacement(out, Matcher.quoteReplacement(v == null ? m.group(0) : v));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Splits an argument string honouring double quotes. */
    public static List<String> splitArgs(String s) {
        // Double quotes toggle quoting and are dropped. Whitespace inside quotes is kept: -Da="b
        // c" -Xss1M gives [-Da=b c, -Xss1M]. A bare "" produces no token, and an unclosed quote
        // joins the rest of the string into one token.
        List<String> out = new ArrayList<>();
        if (s == null || s.isBlank()) return out;
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') { quoted = !quoted; continue; }
            if (Character.isWhitespace(c) && !quoted) {
                if (cur.length() > 0) { out.add(cur.toString()); cur.setLength(0); }
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    /** How long the process may linger after the game's shutdown line before it is stopped. */
    private static final long FAREWELL_GRACE_MS = 30_000;

    /**
     * Starts the game and streams stdout/stderr line by line. onExit fires once with the
     * exit code when the process ends for any reason.
     */
    public static Process launch(Installer.Prepared prepared, Account account, Settings settings,
                                 Progress progress, Consumer<Exit> onExit) throws IOException {
        // Without a recorder, [TCLPERF] lines are kept out of the progress log and reach only the
        // saved log file.
        return launch(prepared, account, settings, progress, onExit, null);
    }

    /** Performance lines go to the recorder instead of the launcher log. */
    public static Process launch(Installer.Prepared prepared, Account account, Settings settings,
                                 Progress progress, Consumer<Exit> onExit,
                                 Perf.Recorder perfRecorder) throws IOException {
        // The command is built first. The game directory is then created before GameOptions.apply
        // writes into it.
        List<String> cmd = buildCommand(prepared, account, settings);
        Path gameDir = settings.resolvedGameDir();
        Files.createDirectories(gameDir);
        GameOptions.apply(gameDir, settings, prepared.version(), progress);
        // A failure to configure skins is only logged, and the launch goes on.
        if (MclSkin.customSkinLoader(gameDir)) {
            try {
                InGameSkin.configure(gameDir, progress::log);
            } catch (IOException e) {
                progress.log(Lang.t("Не вдалося налаштувати мод скінів: ")
                        + (e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        }
        progress.log(Lang.t("Робоча тека: ") + gameDir);
        progress.log("Java: " + prepared.javaExe());
        // The logged command passes through shorten, which masks the value after --accessToken or
        // --session.
        progress.log(Lang.t("Команда: ") + shorten(cmd));

        // Merging stderr into stdout lets one reader thread drain everything, so neither pipe
        // fills up and blocks the game.
        Process process = new ProcessBuilder(cmd).directory(gameDir.toFile()).redirectErrorStream(true).start();
        // The file is null when saving is off or prepareLogFile failed. The reader thread's writer
        // creates the file.
        Path logFile = settings.saveGameLogs ? prepareLogFile(prepared.version().id(), progress) : null;
        // Zero means no shutdown line has been seen. The reader sets it once, and the waiter reads
        // it.
        AtomicLong eofAt = new AtomicLong();

        Thread reader = new Thread(() -> {
            // Reassembles Log4j XML records into log lines; null means nothing to show yet.
            LogXml xml = new LogXml();
            boolean farewell = false;
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                 BufferedWriter bw = (logFile == null) ? null
                         : Files.newBufferedWriter(logFile, StandardCharsets.UTF_8)) {
                String line;
                while ((line = br.readLine()) != null) {
                    String out = xml.feed(line);
                    if (out == null) continue;
                    // Performance lines go to the recorder when there is one, and never to the
                    // progress log.
                    if (out.startsWith("[TCLPERF]")) {
                        if (perfRecorder != null) perfRecorder.feed(out);
                        if (bw != null) {
                            // The saved log keeps the performance lines too.
                            bw.write(out);
                            bw.newLine();
                        }
                        continue;
                    }
                    if (!farewell && farewell(out)) {
                        farewell = true;
                        // Only the first shutdown line sets the timestamp.
                        eofAt.compareAndSet(0, System.currentTimeMillis());
                    }
                    progress.log(out);
                    if (bw != null) {
                        bw.write(out);
                        bw.newLine();
                    }
                }
            } catch (IOException e) {
                // Only logged while the process is still alive. After exit, the waiter may close
                // the stream on purpose, and the resulting exception is expected.
                if (process.isAlive()) progress.log(Lang.t("Потік виводу гри закрито: ") + e.getMessage());
            }
        }, "game-output");
        // Daemon threads keep the launcher's JVM from being held open by a running game.
        reader.setDaemon(true);
        reader.start();

        Thread waiter = new Thread(() -> {
            // Stays -1 if the thread is interrupted before the exit code is read.
            int code = -1;
            try {
                // Polls once a second so the grace check can run: if the shutdown line came at
                // time t, a process still alive after t plus 30 seconds is stopped.
                while (!process.waitFor(1, TimeUnit.SECONDS)) {
                    // Stop a process that lingers too long after the game's shutdown line.
                    long eof = eofAt.get();
                    if (eof > 0 && System.currentTimeMillis() - eof > FAREWELL_GRACE_MS) {
                        progress.log(Lang.t("Гра закрилась, але процес не завершився — зупиняємо його."));
                        stop(process);
                        break;
                    }
                }
                // Whether the process ended on its own or was stopped, this returns its actual
                // exit code.
                code = process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Give the reader a moment to finish, then close the pipe so it can't hang.
            try {
                // The joins are bounded: 2 seconds for the reader to drain, then closing the
                // stream unblocks a stuck readLine, then 1 more second.
                reader.join(2000);
                if (reader.isAlive()) process.getInputStream().close();
                reader.join(1000);
            } catch (InterruptedException | IOException ignored) {
            }
            progress.log(Lang.t("Гру завершено з кодом ") + code);
            // onExit runs on the game-exit thread, not the caller's. farewell is true when the
            // reader saw a shutdown line.
            if (onExit != null) onExit.accept(new Exit(code, eofAt.get() > 0));
        }, "game-exit");
        waiter.setDaemon(true);
        waiter.start();
        return process;
    }

    /** Stops the process and its descendants, forcibly if they don't end in time. */
    private static void stop(Process game) throws InterruptedException {
        // Descendants are asked to end first, then the game itself. Anything left after 5 seconds
        // is killed forcibly, so the total wait is about 10 seconds at most.
        game.descendants().forEach(ProcessHandle::destroy);
        game.destroy();
        if (game.waitFor(5, TimeUnit.SECONDS)) return;
        game.descendants().forEach(ProcessHandle::destroyForcibly);
        game.destroyForcibly();
        game.waitFor(5, TimeUnit.SECONDS);
    }

    /**
     * Matches a trimmed line that ends with "Stopping!" or contains "Client shutdown from
     * post-main".
     */
    private static boolean farewell(String line) {
        String tail = line.trim();
        // Lines the client logs as it shuts down.
        return tail.endsWith("Stopping!") || tail.contains("Client shutdown from post-main");
    }

    /** A game log of the launcher's own ({@code <yyyyMMdd-HHmmss>-<version>.log}), not one the game writes beside it. */
    public static boolean isGameLog(Path p) {
        // Requires eight digits, a dash, six digits, a dash, any text and ".log", which is the
        // shape prepareLogFile produces.
        return p.getFileName().toString().matches("\\d{8}-\\d{6}-.*\\.log");
    }

    /** Picks a timestamped log file path under the launcher and prunes old ones. */
    private static Path prepareLogFile(String versionId, Progress progress) {
        try {
            // Logs live in a "logs" folder under the launcher root, which is created if absent.
            Path dir = Dirs.root().resolve("logs");
            Files.createDirectories(dir);
            try (Stream<Path> files = Files.list(dir)) {
                // Names start with yyyyMMdd-HHmmss, so a reverse name sort puts the newest first.
                // Keeping 19 leaves room for the new file, which the reader creates, for at most
                // 20. Only the launcher's own files: the game keeps its logs here too.
                List<Path> old = files.filter(Files::isRegularFile)
                        .filter(GameRunner::isGameLog)
                        .sorted((a, b) -> b.getFileName().toString().compareTo(a.getFileName().toString()))
                        .skip(19).toList();
                // A failed listing or delete jumps to the catch below, so no log file is used for
                // this session.
                for (Path p : old) Files.deleteIfExists(p);
            }
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            // Characters other than letters, digits, '.', '_' and '-' in the version id become
            // '_': "a b/c" gives "a_b_c".
            Path file = dir.resolve(stamp + "-" + versionId.replaceAll("[^A-Za-z0-9._-]", "_") + ".log");
            progress.log(Lang.t("Лог гри: ") + file);
            return file;
        } catch (IOException e) {
            progress.log(Lang.t("Не вдалося створити файл логу: ") + e.getMessage());
            return null;
        }
    }

    /** Log-friendly command with the access token masked. */
    private static String shorten(List<String> cmd) {
        // Joins the arguments with spaces and wraps any argument containing a space in double
        // quotes. The argument after --accessToken or --session is replaced with asterisks.
        StringBuilder sb = new StringBuilder();
        boolean maskNext = false;
        for (String a : cmd) {
            if (sb.length() > 0) sb.append(' ');
            if (maskNext) { sb.append("********"); maskNext = false; }
            else if (a.contains(" ")) sb.append('"').append(a).append('"');
            else sb.append(a);
            if (a.equals("--accessToken") || a.equals("--session")) maskNext = true;
        }
        return sb.toString();
    }
}
