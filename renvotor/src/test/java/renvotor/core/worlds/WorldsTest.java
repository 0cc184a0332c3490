/*
 * Fills a temporary game directory with worlds written by Level, then checks how Worlds reads
 * level.dat, lists, copies, installs from a folder or a zip, and deletes worlds. It also checks
 * how WorldBackups creates, restores, lists, prunes and makes pre-launch backups. game is a
 * per-test @TempDir, so each test starts with no saves, and log collects the lines that the backup
 * calls report.
 */
package renvotor.core.worlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Worlds tab's data: level.dat, copies, installs, deletes, backups. */
class WorldsTest {

    @TempDir Path game;
    final List<String> log = new ArrayList<>();

    List<String> titles() {
        return Worlds.list(game).stream().map(World::title).toList();
    }

    @Test
    void levelDatReading() throws IOException {
        Level.world(game, "home", "Світ «Дім»", 1, -4172144997902289642L, 2000);
        Level.oldWorld(game, "old", "Old", 1234);
        // A folder with no level.dat and one whose level.dat is not gzip must both be left out of
        // the list.
        Files.createDirectories(game.resolve("saves/no-level"));
        Files.writeString(Files.createDirectories(game.resolve("saves/broken")).resolve("level.dat"), "junk");

        List<World> list = Worlds.list(game);
        assertEquals(List.of("Світ «Дім»", "Old"), list.stream().map(World::title).toList());
        World w = list.get(0);
        assertEquals("1.20.1", w.version());
        // Mode 1 and difficulty 3 from Level show as these texts.
        assertEquals("Творчий · Складна", w.gameModeText() + " · " + w.difficultyText());
        assertTrue(w.cheats());
        assertEquals(-4172144997902289642L, w.seed());
        assertEquals(2000, w.lastPlayed());
        // The 4096-byte region file alone reaches the bound, so level.dat and the rest push the
        // size over it.
        assertTrue(w.size() > 4096);
        World old = list.get(1);
        // The old layout has no Version, which reads as an empty string, and its seed comes from
        // RandomSeed.
        assertEquals("", old.version());
        assertEquals(1234, old.seed());
    }

    @Test
    void duplicateInstallFromFolderOrZipAndDelete() throws IOException {
        Level.world(game, "home", "Home", 0, 7, 2000);
        World home = Worlds.list(game).get(0);
        Path copy = Worlds.copy(home, game);
        // A copy takes the folder name plus the "-копія" suffix and leaves session.lock out.
        assertEquals("home-копія", copy.getFileName().toString());
        assertFalse(Files.exists(copy.resolve("session.lock")));

        Path other = Files.createTempDirectory(game, "dl");
        Level.world(other, "Island", "Island", 0, 9, 1000);
        Path zip = other.resolve("island.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            try (var walk = Files.walk(other.resolve("saves"))) {
                for (Path p : walk.filter(Files::isRegularFile).toList()) {
                    // Entries sit under an extra download/ folder, with Windows separators turned
                    // into slashes.
                    out.putNextEntry(new ZipEntry("download/" + other.resolve("saves").relativize(p).toString().replace('\\', '/')));
                    Files.copy(p, out);
                }
            }
            // This entry's path climbs out of the world folder, and the asserts below check that
            // nothing lands in saves or the game folder.
            out.putNextEntry(new ZipEntry("download/Island/../../evil.txt"));
            out.write(1);
        }
        // Install skips the wrapper folder and keeps the inner folder name for the world.
        assertEquals(game.resolve("saves/Island"), Worlds.install(zip, game));
        assertFalse(Files.exists(game.resolve("saves/evil.txt")) || Files.exists(game.resolve("evil.txt")));
        // Island already exists, so installing the same world again from the folder gets the
        // suffix.
        assertEquals("Island-копія", Worlds.install(other.resolve("saves"), game).getFileName().toString());
        Path bedrock = Files.writeString(other.resolve("w.mcworld"), "x");
        // A .mcworld file is refused with IOException.
        assertThrows(IOException.class, () -> Worlds.install(bedrock, game));

        assertTrue(Worlds.delete(home));
        // The copy keeps the title Home, so after the delete one Home and two Island worlds
        // remain.
        assertEquals(List.of("Home", "Island", "Island"), titles().stream().sorted().toList());
    }

    @Test
    void zipWithWindowsOemNamesInstalls() throws IOException {
        Path zip = game.resolve("mir.zip");
        // Entry names are encoded in IBM866 rather than UTF-8, and install must still produce the
        // Cyrillic folder name.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip), Charset.forName("IBM866"))) {
            out.putNextEntry(new ZipEntry("Мир/level.dat"));
            out.write(1);
        }
        assertEquals(game.resolve("saves/Мир"), Worlds.install(zip, game));
    }

    @Test
    void backUpAndRestore() throws IOException {
        Path dir = Level.world(game, "home", "Home", 0, 7, 2000);
        Path data = Files.writeString(Files.createDirectories(dir.resolve("data")).resolve("x.dat"), "one");
        World home = Worlds.list(game).get(0);
        WorldBackups.Backup first = WorldBackups.create(game, home.dir(), log::add);
        Files.writeString(data, "two");

        WorldBackups.restore(first, game, log::add);
        assertEquals("one", Files.readString(data));
        // The restore leaves one world rather than a second one beside it.
        assertEquals(List.of("Home"), titles());
        // the state before the restore was packed too
        assertEquals(2, WorldBackups.list(game, "home").size());
        assertTrue(WorldBackups.totalSize(game) > 0);
        // Pruning to 1 leaves a single backup of home.
        WorldBackups.prune(game, "home", 1);
        assertEquals(1, WorldBackups.list(game, "home").size());
    }

    @Test
    void backupBeforeLaunchOnlyWhenTheLastPlayedWorldChanged() throws IOException {
        Level.world(game, "older", "Older", 0, 1, 1000);
        Path last = Level.world(game, "last", "Last", 0, 2, 5000);
        // Only the world with the higher lastPlayed (5000 against 1000) is backed up, and the
        // second call adds nothing because nothing changed.
        WorldBackups.beforeLaunch(game, 2, log::add);
        WorldBackups.beforeLaunch(game, 2, log::add);
        assertEquals(1, WorldBackups.list(game, "last").size());
        assertEquals(0, WorldBackups.list(game, "older").size());

        // Moving level.dat's modification time a minute ahead counts as a change.
        Files.setLastModifiedTime(last.resolve("level.dat"), FileTime.fromMillis(System.currentTimeMillis() + 60_000));
        WorldBackups.beforeLaunch(game, 1, log::add);
        assertEquals(1, WorldBackups.list(game, "last").size());
        // The count stays at one with 1 passed this time, yet the two log lines show that the
        // third call made a backup and the second made none.
        assertEquals(2, log.size());
    }
}
