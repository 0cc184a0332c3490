/*
 * Installs and launches a game server as a separate Java process. start guards against two
 * concurrent starts of the same id, then calls install, accepts the EULA, and picks a free port
 * (saving it into server.properties). Next it builds the java command and makes the server
 * reachable, either through a playit tunnel or through a router port mapping plus dynamic DNS.
 * Finally it spawns the process and hands it to Servers.register. install downloads the core for
 * the server's loader kind, checks the hashes it is given, and runs the installer for Quilt, Forge
 * and NeoForge. launchArgsOrNull, which looks only at the files present in the directory, serves
 * both as the "is it installed" test and as the source of the launch arguments.
 */
package renvotor.core.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import renvotor.core.Dirs;
import renvotor.core.JavaRuntimes;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.Loaders;
import renvotor.util.Hash;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Ставить і запускає сервер: завантажує ядро, пише eula.txt, перевіряє порт, відкриває
 * його на роутері, наводить DNS і запускає окремий процес Java з теки сервера.
 */
public final class ServerRunner {

    /**
     * Base API addresses. Game and loader versions are appended after URL-encoding with enc.
     */
    private static final String PAPER = "https://fill.papermc.io/v3/projects/paper/versions/";
    private static final String PURPUR = "https://api.purpurmc.org/v2/purpur/";
    private static final String FABRIC = "https://meta.fabricmc.net/v2/versions/";
    private static final String QUILT_INSTALLER = "https://meta.quiltmc.org/v3/versions/installer";

    /** Сервери, що саме запускаються: другий запуск того ж сервера не почнеться. */
    private static final Set<String> STARTING = ConcurrentHashMap.newKeySet();
    /**
     * Cache for localAddress. The fields are volatile so that readers on other threads see a
     * refresh. Two threads refreshing at the same moment both query and both store a result.
     */
    private static volatile String lan;
    private static volatile long lanAt;

    private ServerRunner() {}

    /** Ставить (за потреби) і запускає сервер; повертається одразу після старту процесу. */
    public static ServerProcess start(ServerInstance s, Servers servers, VersionIndex index,
                                      Settings settings, Progress progress) throws Exception {
        // A server that is already live is returned as is, so a repeated start does nothing.
        ServerProcess already = servers.running(s.id);
        if (already != null) return already;
        // add returns false while another thread is still starting this id. The finally clears the
        // mark whether start returns or throws.
        if (!STARTING.add(s.id)) throw new IOException(Lang.t("Сервер уже запускається."));
        try {
            Path dir = s.path();
            install(s, index, settings, progress);
            Path eula = dir.resolve("eula.txt");
            // An existing eula.txt is left untouched.
            if (!Files.exists(eula)) Files.writeString(eula, "eula=true\n");
            // This must run before launch, because it may rewrite server-port in
            // server.properties, which the server reads when it starts.
            int port = freePort(dir, progress);

            List<String> cmd = new ArrayList<>();
            cmd.add(java(s, settings, progress));
            cmd.add("-Xmx" + s.ramMb + "M");
            cmd.add("-Dfile.encoding=UTF-8");
            cmd.add("-Dstdout.encoding=UTF-8");
            // The JVM options must come before these arguments, because everything after -jar or
            // the @argfiles goes to the server itself.
            cmd.addAll(launchArgs(dir));

            String external = null;
            Process tunnel = null;
            if (s.dnsProviderKind() == DynamicDns.Provider.PLAYIT) {
                tunnel = DynamicDns.startTunnel(s, progress::log);
                // In tunnel mode the external address is the DNS host alone. If the tunnel did not
                // start, it stays null.
                if (tunnel != null) external = s.dnsFullHost();
            } else {
                progress.status(Lang.t("Відкриваємо порт на роутері…"));
                PortMapper.Opened opened = PortMapper.open(port, progress::log);
                String ip = opened == null ? null : opened.externalIp();
                // A failed mapping (null) leaves autoAddress as it was. A mapping with no external
                // IP clears it to "".
                if (opened != null) {
                    s.autoAddress = ip == null ? "" : ip;
                    s.workingLocalIp = opened.localIp();
                }
                if (!s.dnsFullHost().isEmpty()) {
                    // When the router reports no address, a public-IP lookup is tried instead. The
                    // DNS host becomes the external address only if the update succeeded.
                    String now = ip != null ? ip : AddressCheck.publicIp();
                    if (now != null && DynamicDns.update(s, now, progress::log)) external = s.dnsFullHost() + ":" + port;
                }
                // Without working DNS, the router's external IP plus the port is shown instead.
                if (external == null && ip != null) external = ip + ":" + port;
            }

            progress.status(Lang.t("Запускаємо сервер…"));
            progress.log(String.join(" ", cmd));
            Process p;
            try {
                p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
            } catch (IOException e) {
                // If the process cannot be spawned, the port mapping and the tunnel are undone so
                // that nothing stays open for a server that is not running.
                if (PortMapper.isOpen(port)) PortMapper.close(port, progress::log);
                if (tunnel != null) tunnel.destroy();
                throw e;
            }
            ServerProcess sp = new ServerProcess(s.id, p);
            sp.port(port);
            if (external != null) sp.externalAddress(external);
            if (tunnel != null) sp.sidecar(tunnel);
            // From here on, watching the output and cleaning up on exit are done by Servers.
            servers.register(s, sp, p);
            return sp;
        } finally {
            STARTING.remove(s.id);
        }
    }

    /** IPv4 цього комп'ютера в локальній мережі; null — немає. Питають щосекунди, тож кеш на 30 с. */
    public static String localAddress() {
        // lanAt starts at 0, so the first call always queries. The result, null included, is then
        // reused for 30 seconds.
        if (System.currentTimeMillis() - lanAt > 30_000) {
            List<String> ips = NatPmp.localAddresses();
            lan = ips.isEmpty() ? null : ips.get(0);
            lanAt = System.currentTimeMillis();
        }
        return lan;
    }

    /* ============================== встановлення ============================== */

    /** Завантажує ядро сервера в його теку, якщо його там ще немає. */
    public static void install(ServerInstance s, VersionIndex index, Settings settings, Progress progress)
            throws IOException {
        Path dir = Files.createDirectories(s.path());
        // Launch files on disk count as an installed server. The download is then skipped, and
        // only javaComponent may still be filled in.
        boolean installed = launchArgsOrNull(dir) != null;
        if (s.javaComponent.isBlank()) {
            try {
                // The component comes from javaVersion.component in the version JSON. java() later
                // uses it to fetch a matching runtime.
                s.javaComponent = versionJson(s.versionId, index).get("javaVersion").get("component").string("");
            } catch (IOException e) {
                // без опису версії поставити можна лише не-ваніль; уже поставлений запуститься й так
                if (!installed && s.loaderKind() == LoaderKind.VANILLA) throw e;
            }
        }
        if (installed) return;
        String mc = enc(s.versionId);
        // Paper and Purpur URLs ask for the "latest" build when no loader version was chosen.
        String build = s.loaderVersion.isBlank() ? "latest" : enc(s.loaderVersion);
        progress.status(Lang.t("Завантажуємо сервер ") + s.versionText());
        switch (s.loaderKind()) {
            case VANILLA -> {
                Json d = versionJson(s.versionId, index).get("downloads").get("server");
                if (!d.has("url")) throw new IOException(Lang.t("Для версії ") + s.versionId
                        + Lang.t(" Mojang не дає серверного файла."));
                // The SHA-1 and size from the version JSON go to Http.download. The size is used
                // only for progress.
                download(d.get("url").string(""), dir.resolve("server.jar"), d.get("sha1").string(null),
                        d.get("size").asLong(0), progress);
            }
            case PAPER -> {
                Json d = Http.getJson(PAPER + mc + "/builds/" + build).get("downloads").get("server:default");
                Path jar = dir.resolve("server.jar");
                download(d.get("url").string(""), jar, null, d.get("size").asLong(0), progress);
                String sha256 = d.get("checksums").get("sha256").string("");
                // On a hash mismatch the jar is deleted, so the next launchArgsOrNull does not
                // mistake a broken server.jar for an installed server.
                if (!sha256.isEmpty() && !Hash.matches(jar, "SHA-256", sha256)) {
                    Files.deleteIfExists(jar);
                    throw new IOException(Lang.t("Файл Paper пошкоджено під час завантаження."));
                }
            }
            case PURPUR -> {
                // The MD5 is fetched from the build metadata before the jar is downloaded.
                String md5 = Http.getJson(PURPUR + mc + "/" + build).get("md5").string("");
                Path jar = dir.resolve("server.jar");
                download(PURPUR + mc + "/" + build + "/download", jar, null, 0, progress);
                if (!md5.isEmpty() && !Hash.matches(jar, "MD5", md5)) {
                    Files.deleteIfExists(jar);
                    throw new IOException(Lang.t("Файл Purpur пошкоджено під час завантаження."));
                }
            }
            case FABRIC -> {
                String installer = "";
                for (Json v : Http.getJson(FABRIC + "installer")) {
                    // The first installer entry marked stable is used.
                    if (v.get("stable").asBool(false)) {
                        installer = v.get("version").string("");
                        break;
                    }
                }
                // This endpoint returns a ready server launch jar, so no installer has to run
                // afterwards.
                download(FABRIC + "loader/" + mc + "/" + enc(s.loaderVersion) + "/" + enc(installer) + "/server/jar",
                        dir.resolve("fabric-server-launch.jar"), null, 0, progress);
            }
            case QUILT -> {
                Path jar = dir.resolve("quilt-installer.jar");
                // The installer URL comes from the first entry in the installer list.
                download(Http.getJson(QUILT_INSTALLER).get(0).get("url").string(""), jar, null, 0, progress);
                runInstaller(dir, jar, progress, "install", "server", s.versionId, s.loaderVersion,
                        "--download-server", "--install-dir=.");
            }
            case FORGE, NEOFORGE -> {
                Path jar = dir.resolve("installer.jar");
                download(Loaders.installerUrl(s.loaderKind(), s.loaderVersion), jar, null, 0, progress);
                // The Forge/NeoForge installer fills the directory with libraries and either args
                // files or a server jar, which launchArgsOrNull then detects.
                runInstaller(dir, jar, progress, "--installServer");
            }
        }
        // The check confirms that the download or installer actually left something launchable.
        if (launchArgsOrNull(dir) == null) throw new IOException(Lang.t("Після встановлення в теці немає сервера."));
        progress.log(Lang.t("Сервер встановлено в ") + dir);
    }

    /** Опис версії від Mojang: з теки версій, якщо клієнт уже ставили, інакше зі списку версій. */
    private static Json versionJson(String id, VersionIndex index) throws IOException {
        Path local = Dirs.version(id).resolve(id + ".json");
        if (Files.isRegularFile(local)) return Json.parse(Dirs.readString(local));
        VersionEntry e = index.find(id);
        if (e == null || e.url() == null || e.url().isBlank()) {
            throw new IOException(Lang.t("Версії ") + id + Lang.t(" немає в списку версій Mojang."));
        }
        // The per-version JSON is fetched from the URL given in the version list.
        return Http.getJson(e.url());
    }

    private static void download(String url, Path target, String sha1, long size, Progress progress)
            throws IOException {
        // A lambda cannot change a local variable, so a one-element array accumulates the bytes. A
        // size of 0 is passed where the total is unknown.
        long[] done = {0};
        Http.download(url, target, sha1, chunk -> progress.bytes(done[0] += chunk, size));
    }

    private static void runInstaller(Path dir, Path jar, Progress progress, String... args) throws IOException {
        // Installers run on the launcher's own Java, not on the Java chosen for the server.
        List<String> cmd = new ArrayList<>(List.of(javaOf(Path.of(System.getProperty("java.home"))), "-jar",
                jar.getFileName().toString()));
        cmd.addAll(List.of(args));
        progress.status(Lang.t("Працює встановлювач сервера…"));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            // The output is read to its end before waitFor, so the installer never stalls on a
            // full pipe. The loop ends when the process closes its output.
            for (String line; (line = r.readLine()) != null; ) progress.log(line);
        }
        try {
            if (p.waitFor() != 0) throw new IOException(Lang.t("Встановлювач сервера завершився з кодом ") + p.exitValue());
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            // The installer jar is removed in every outcome, success included.
            Files.deleteIfExists(jar);
        }
    }

    /* ============================== запуск ============================== */

    private static List<String> launchArgs(Path dir) throws IOException {
        List<String> args = launchArgsOrNull(dir);
        if (args == null) throw new IOException(Lang.t("У теці сервера немає його jar-файла: ") + dir);
        return args;
    }

    /** Що йде після java і пам'яті: jar ядра чи файли аргументів Forge/NeoForge. */
    private static List<String> launchArgsOrNull(Path dir) throws IOException {
        // The checks run in a fixed order: Fabric/Quilt launch jars, then a Forge/NeoForge args
        // file under libraries, then a loose forge/neoforge jar, then plain server.jar. The Quilt
        // install with --download-server can also leave a server.jar, so the launch jar has to win
        // first.
        for (String jar : List.of("fabric-server-launch.jar", "quilt-server-launch.jar")) {
            if (Files.isRegularFile(dir.resolve(jar))) return List.of("-jar", jar, "nogui");
        }
        Path libs = dir.resolve("libraries");
        if (Files.isDirectory(libs)) {
            String argsFile = OS.WINDOWS ? "win_args.txt" : "unix_args.txt";
            // The walk goes at most six levels deep, and the first args file found for this OS is
            // used.
            try (Stream<Path> walk = Files.walk(libs, 6)) {
                Path found = walk.filter(p -> p.getFileName().toString().equals(argsFile)).findFirst().orElse(null);
                if (found != null) {
                    List<String> out = new ArrayList<>();
                    if (Files.exists(dir.resolve("user_jvm_args.txt"))) out.add("@user_jvm_args.txt");
                    // The path is made relative and uses forward slashes, so the Java launcher's
                    // @argfile syntax resolves it from the server directory on every OS.
                    out.add("@" + dir.relativize(found).toString().replace('\\', '/'));
                    out.add("nogui");
                    return out;
                }
            }
        }
        try (Stream<Path> files = Files.list(dir)) {
            Path forge = files.filter(p -> p.getFileName().toString().matches("(forge|neoforge)-.*\\.jar")
                    && !p.getFileName().toString().contains("installer")).findFirst().orElse(null);
            if (forge != null) return List.of("-jar", forge.getFileName().toString(), "nogui");
        }
        return Files.isRegularFile(dir.resolve("server.jar")) ? List.of("-jar", "server.jar", "nogui") : null;
    }

    /** Java: шлях із налаштувань, потрібна версії від Mojang (завантажиться за потреби), інакше та, що в лаунчера. */
    private static String java(ServerInstance s, Settings settings, Progress progress) throws IOException {
        if (settings.javaPath != null && !settings.javaPath.isBlank()) {
            Path p = Path.of(settings.javaPath.trim());
            // The setting may name either a Java home directory or the executable itself.
            return Files.isDirectory(p) ? javaOf(p) : p.toString();
        }
        if (settings.autoJava && !s.javaComponent.isBlank()) {
            // JavaRuntimes.ensure may download the runtime first, reporting through progress.
            return JavaRuntimes.ensure(s.javaComponent, settings, progress).toString();
        }
        return javaOf(Path.of(System.getProperty("java.home")));
    }

    private static String javaOf(Path home) {
        return home.resolve("bin").resolve(OS.WINDOWS ? "java.exe" : "java").toString();
    }

    /** Порт із server.properties; зайнятий іншою програмою — наступний вільний. */
    private static int freePort(Path dir, Progress progress) throws IOException {
        ServerProperties props = ServerProperties.read(dir);
        // A missing or non-numeric server-port falls back to 25565.
        int port = props.getInt("server-port", 25565);
        int free = port;
        while (!free(free) && free < 65535) free++;
        // The file is written only when the port changed or the file is missing, so an untouched
        // file keeps its own layout.
        if (free != port || !Files.exists(dir.resolve("server.properties"))) {
            if (free != port) progress.log(Lang.t("Порт ") + port + Lang.t(" зайнятий іншою програмою — сервер отримає порт ") + free);
            props.set("server-port", String.valueOf(free)).save();
        }
        return free;
    }

    private static boolean free(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            // Binding to the wildcard address on this port succeeds only if nothing else holds it.
            // The socket is closed right away by the try.
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String enc(String s) {
        // Form encoding is used. For example "1.20.1" stays as it is, and a space would become
        // '+'.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
