/*
 * Runs the install and launch paths end to end, against the hosts that stubs.Stand.up() sets up
 * and a test game whose behaviour is picked by the stubs.game property passed through
 * settings.jvmArgs. Each test gets a fresh temporary root and a refreshed VersionIndex. play()
 * prepares a version with Installer.prepare, starts it through GameRunner.launch and waits for the
 * exit callback. The Progress collects status and log lines into one list that the assertions
 * search, and its cancelled flag lets a test stop a launch before it downloads.
 */
package renvotor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.auth.Account;
import renvotor.core.crash.CrashReport;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.Loaders;

/** The launch jobs against the stand-in hosts and the stand-in game. */
class LaunchTest {

    @TempDir Path root;
    /**
     * Copy-on-write, so lines can be appended and the list iterated from different threads without
     * locking.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a value set on the test thread is seen by whichever thread calls cancelled().
     */
    volatile boolean cancel;
    final Progress progress = new Progress() {
        @Override public void status(String text) { lines.add(text); }
        @Override public void bytes(long done, long total) { }
        @Override public void log(String line) { lines.add(line); }
        @Override public boolean cancelled() { return cancel; }
    };
    VersionIndex index;
    Settings settings;

    @BeforeEach
    void up() throws Exception {
        // Hosts come up first and the root is set before refresh, so the fetched list is saved
        // under the temporary root; the offline check in the first test reads that saved copy.
        stubs.Stand.up();
        Dirs.setRoot(root);
        index = new VersionIndex();
        index.refresh();
        settings = new Settings();
        // Only the modern-version test turns this on, and it expects a "Java: " line that mentions
        // a runtime.
        settings.autoJava = false;
        settings.ramMb = 512;
        // With "quit" the test game exits normally; the crash test swaps this for "crash".
        settings.jvmArgs = "-Dstubs.game=quit";
    }

    /**
     * Prepares the version, launches it with an offline account and blocks until the exit callback
     * completes the future. The 60-second limit makes a hung game fail the test instead of
     * stalling it.
     */
    GameRunner.Exit play(String id) throws Exception {
        Installer.Prepared prepared = Installer.prepare(index.find(id), index, settings, progress);
        CompletableFuture<GameRunner.Exit> exit = new CompletableFuture<>();
        GameRunner.launch(prepared, Account.offline("Steve"), settings, progress, exit::complete);
        return exit.get(60, TimeUnit.SECONDS);
    }

    @Test
    void versionListHasLatestAndLocalVersionsAndSurvivesOffline() throws Exception {
        assertEquals("1.21.1", index.latestRelease());
        assertEquals("24w33a", index.latestSnapshot());
        // Listed from the fetched index but not installed, since the fresh root holds no files for
        // it.
        assertFalse(index.find("1.12.2").installed());
        Dirs.writeString(Dirs.version("my-own").resolve("my-own.json"), "{\"id\":\"my-own\",\"mainClass\":\"x\"}");
        // rescanLocal picks up a version folder written by hand; with no matching entry in the
        // fetched list, its type is reported as custom.
        index.rescanLocal();
        assertEquals("custom", index.find("my-own").type());
        // A later start without the network still has the list from the saved copy.
        assertEquals("1.21.1", new VersionIndex().find("1.21.1").id());
    }

    @Test
    void playsAModernVersionWithTheMojangJavaAndStreamsItsLog() throws Exception {
        settings.autoJava = true;
        settings.windowWidth = 800;
        settings.windowHeight = 600;
        // The game's own archived log beside 19 older launcher logs: only a launcher log makes room.
        Dirs.writeString(root.resolve("logs/2024-01-01-1.log.gz"), "game");
        // The loop runs i from 10 to 28, so exactly 19 launcher-style logs exist before the
        // launch.
        for (int i = 10; i < 29; i++) Dirs.writeString(root.resolve("logs/20250101-0000" + i + "-x.log"), "");
        GameRunner.Exit exit = play("1.21.1");
        assertTrue(Files.exists(root.resolve("logs/2024-01-01-1.log.gz")));
        assertTrue(exit.clean());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("Java: ") && l.contains("runtime")), "java: " + lines);
        // The XML events of the log config arrive as plain lines.
        assertTrue(lines.stream().anyMatch(l -> l.endsWith("[Render thread/INFO]: Sound engine started")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.contains("Assets: all 3 objects in place")));
        // The logged command line is found by the test game's main class. It must carry the window
        // size from settings and no demo or quick-play flags.
        String command = lines.stream().filter(l -> l.contains("stubs.game.Main")).findFirst().orElseThrow();
        assertTrue(command.contains("--width 800 --height 600") && !command.contains("--demo")
                && !command.contains("quickPlay"), command);
        index.rescanLocal();
        assertTrue(index.find("1.21.1").installed());
        // The session also leaves a log in logs whose name ends with the version id.
        try (var logs = Files.list(root.resolve("logs"))) {
            assertTrue(logs.anyMatch(f -> f.getFileName().toString().endsWith("-1.21.1.log")));
        }
    }

    @Test
    void playsALegacyVersionWithNativesAndJoinsAServer() throws Exception {
        settings.serverAddress = "play.example";
        GameRunner.Exit exit = play("1.12.2");
        assertTrue(exit.clean());
        // The legacy path extracts natives into versions/<id>/natives, and this version yields
        // exactly one file there.
        assertTrue(lines.stream().anyMatch(l -> l.contains("Natives: 1 files in " + root.resolve("versions/1.12.2/natives"))), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.endsWith("Connecting to play.example, 25565")), lines.toString());
    }

    @Test
    void aLibraryWithNativesAndItsOwnJarPutsThatJarOnTheClasspath() throws Exception {
        // As 1.13 to 1.18 list LWJGL 3: one entry with its jar and a natives classifier per system.
        Path natives = root.resolve("libraries/org/lwjgl/lwjgl/3.2.2/lwjgl-3.2.2-natives.jar");
        // An empty but valid zip: prepare opens the natives jar and must not fail on it.
        Files.createDirectories(natives.getParent());
        new java.util.zip.ZipOutputStream(Files.newOutputStream(natives)).close();
        // Both download urls are empty; the test checks only that the artifact's path reaches the
        // classpath beside the natives classifier, not that anything is fetched.
        Dirs.writeString(Dirs.version("lwjgl3").resolve("lwjgl3.json"), "{\"id\":\"lwjgl3\",\"mainClass\":\"x\","
                + "\"libraries\":[{\"name\":\"org.lwjgl:lwjgl:3.2.2\",\"downloads\":{\"artifact\":{\"path\":"
                + "\"org/lwjgl/lwjgl/3.2.2/lwjgl-3.2.2.jar\",\"url\":\"\"},\"classifiers\":{\"natives\":{\"path\":"
                + "\"org/lwjgl/lwjgl/3.2.2/lwjgl-3.2.2-natives.jar\",\"url\":\"\"}}},"
                + "\"natives\":{\"linux\":\"natives\",\"windows\":\"natives\",\"osx\":\"natives\"}}]}");
        index.rescanLocal();
        Installer.Prepared prepared = Installer.prepare(index.find("lwjgl3"), index, settings, progress);
        assertTrue(prepared.classpath().contains(root.resolve("libraries/org/lwjgl/lwjgl/3.2.2/lwjgl-3.2.2.jar")),
                prepared.classpath().toString());
    }

    @Test
    void verifyFindsAndRepairsBrokenFiles() throws Exception {
        VersionEntry entry = index.find("1.20.1");
        // Install first, then damage it: three bytes overwrite a library (broken) and the client
        // jar is deleted (missing).
        Installer.prepare(entry, index, settings, progress);
        Path lib = root.resolve("libraries/com/mojang/brigadier/1.0.18/brigadier-1.0.18.jar");
        Files.write(lib, new byte[]{1, 2, 3});
        Files.delete(root.resolve("versions/1.20.1/1.20.1.jar"));
        // With repair true, both problems are counted and both files fetched again. A second pass
        // without repair then finds everything healthy.
        Downloader.VerifyResult r = Installer.verify(entry, index, settings, progress, true);
        assertEquals(1, r.missing());
        assertEquals(1, r.broken());
        assertEquals(2, r.repaired());
        assertTrue(Installer.verify(entry, index, settings, progress, false).healthy());
    }

    @Test
    void aCancelledLaunchStopsBeforeDownloading() {
        // Set before prepare, so prepare throws Progress.Cancelled before the client jar is
        // written.
        cancel = true;
        assertThrows(Progress.Cancelled.class, () -> Installer.prepare(index.find("1.21.1"), index, settings, progress));
        assertFalse(Files.exists(root.resolve("versions/1.21.1/1.21.1.jar")));
    }

    @Test
    void aCrashLeavesAReportThatIsDiagnosed() throws Exception {
        // Taken before the launch, so the crash checks below only look at files newer than this
        // run's start.
        long start = System.currentTimeMillis();
        settings.jvmArgs = "-Dstubs.game=crash";
        GameRunner.Exit exit = play("1.20.1");
        assertFalse(exit.clean());
        assertFalse(CrashReport.cleanShutdown(root, start));
        CrashReport.Diagnosis d = CrashReport.of(root, start);
        assertNotNull(d);
        assertTrue(d.fromReport());
        assertTrue(d.file().getFileName().toString().startsWith("crash-"));
    }

    @Test
    void forgeInstallsWithItsInstallerAndPlays() throws Exception {
        // The returned id combines the game version and the loader build: "1.20.1" and
        // "1.20.1-47.2.0" give "1.20.1-forge-47.2.0". A rescan is needed before play can find it
        // in the index.
        String id = Loaders.install(LoaderKind.FORGE, "1.20.1", "1.20.1-47.2.0", index, settings, progress);
        assertEquals("1.20.1-forge-47.2.0", id);
        index.rescanLocal();
        assertTrue(play(id).clean());
        assertTrue(lines.stream().anyMatch(l -> l.endsWith("with Forge 47.2.0")), lines.toString());
        // The inheriting version gets the client jar under its own name (Forge's ignoreList names it).
        assertTrue(Files.isRegularFile(root.resolve("versions/" + id + "/" + id + ".jar")));
    }

    @Test
    void substitutionKeepsUnknownNamesAndLiteralValues() {
        // The value holds "$" and backslashes to show that substituted text is inserted literally,
        // with no escape processing.
        Map<String, String> vars = Map.of("game_directory", "C:\\Games\\$mc", "version_name", "1.21.1");
        assertEquals("--gameDir=C:\\Games\\$mc/${unknown}/1.21.1",
                GameRunner.substitute("--gameDir=${game_directory}/${unknown}/${version_name}", vars));
        // splitArgs splits on runs of whitespace, ignores leading and trailing spaces, and lets
        // double quotes group words, dropping the quotes.
        assertEquals(List.of("-Dx=a b", "-Xmx1G"), GameRunner.splitArgs(" -Dx=\"a b\"  -Xmx1G "));
    }
}
