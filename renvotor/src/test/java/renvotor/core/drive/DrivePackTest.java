/*
 * Checks DrivePack on four tasks: zipping a game folder limited to SHARED_PARTS, unzipping it
 * back, refusing zip entries that would land outside the target folder, and writing and reading
 * the marker that ties a private pack to a profile code.
 */
package renvotor.core.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.util.Hash;

class DrivePackTest {

    @TempDir Path tmp;

    @Test
    void sharedFolderPacksOnlyModsAndSettingsAndUnpacksThemBack() throws IOException {
        Path game = tmp.resolve("game");
        Files.createDirectories(game.resolve("mods"));
        Files.writeString(game.resolve("mods/a.jar"), "jar");
        Files.writeString(game.resolve("options.txt"), "fov:70");
        Files.writeString(game.resolve("cloud.json"), "secret");
        Files.writeString(game.resolve(".tcl-drive-x.json"), "{}");
        Path zip = tmp.resolve("p.zip");
        // size counts what zip will read: mods/a.jar (3 bytes) and options.txt (6 bytes) make 9,
        // and the progress callback's last value must equal that.
        long size = DrivePack.size(game, DrivePack.SHARED_PARTS);
        long[] read = {0};
        String hash = DrivePack.zip(game, DrivePack.SHARED_PARTS, zip, d -> read[0] = d);
        assertEquals(size, read[0]);
        assertEquals(9, size);
        assertTrue(Hash.matches(zip, "SHA-256", hash));

        Path out = tmp.resolve("out");
        DrivePack.unzip(zip, out, null);
        assertEquals("jar", Files.readString(out.resolve("mods/a.jar")));
        assertEquals("fov:70", Files.readString(out.resolve("options.txt")));
        // cloud.json and the .tcl-drive marker file were in the folder but must not come out of
        // the zip.
        assertFalse(Files.exists(out.resolve("cloud.json")));
        assertFalse(Files.exists(out.resolve(".tcl-drive-x.json")));
    }

    @Test
    void unzipRefusesPathsOutsideTheTarget() throws IOException {
        // A parent escape, a nested escape, an absolute path and a drive-letter path must each be
        // refused with IOException, and no escape.txt may appear beside the target.
        for (String evil : new String[]{"../escape.txt", "mods/../../escape.txt", "/abs.txt", "C:/win.txt"}) {
            Path zip = tmp.resolve("evil.zip");
            try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
                z.putNextEntry(new ZipEntry(evil));
                z.write(1);
                z.closeEntry();
            }
            Path target = tmp.resolve("game");
            assertThrows(IOException.class, () -> DrivePack.unzip(zip, target, null), evil);
            assertFalse(Files.exists(tmp.resolve("escape.txt")));
        }
    }

    @Test
    void privatePackIsLockedToItsProfile() throws IOException {
        Path dir = Files.createDirectories(tmp.resolve("pack"));
        DrivePack.writeMarker(dir, new DrivePack.Marker("f1", "d1", "profile", "#A11111", false, "ab"));
        DrivePack.Marker m = DrivePack.marker(dir, DrivePack.MARKER);
        assertEquals("d1", m.driveId());
        // usableBy ignores letter case and refuses another code or an empty one; with the marker's
        // boolean flag true, even an empty code may use it.
        assertTrue(m.usableBy("#a11111"));
        assertFalse(m.usableBy("#B22222"));
        assertFalse(m.usableBy(""));
        assertTrue(new DrivePack.Marker("f1", "d1", "profile", "#A11111", true, "ab").usableBy(""));
        Files.writeString(dir.resolve(DrivePack.MARKER), "{broken");
        // A marker file that is not valid JSON reads as null instead of throwing.
        assertEquals(null, DrivePack.marker(dir, DrivePack.MARKER));
        // Clearing a marker in a folder that does not exist must not throw.
        DrivePack.clearMarker(tmp.resolve("gone"), DrivePack.MARKER);
    }
}
