/*
 * Round-trips launcher data through TransferDialog.pack and TransferDialog.unpack. Of four source
 * files, the test expects only launcher.json and the world's level.dat to travel, so both calls
 * are expected to report 2. The versions folder and accounts.json must not reach the target, and
 * the restored launcher.json must replace the one already there.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransferJobTest {

    static void file(Path p, String text) throws Exception {
        // Files.writeString does not create missing folders, so the parents are created first.
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    @Test
    void theArchiveCarriesOwnDataOnlyAndRestoresOverTheFolder(@TempDir Path tmp) throws Exception {
        // The archive sits inside the source folder, yet the expected count is still 2.
        Path from = tmp.resolve("from"), to = tmp.resolve("to"), zip = from.resolve("all.zip");
        file(from.resolve("launcher.json"), "{\"ramMb\":3072}");
        file(from.resolve("profiles/pack/saves/World/level.dat"), "w");
        file(from.resolve("versions/1.20.1/1.20.1.json"), "{}");
        file(from.resolve("accounts.json"), "tokens");
        // A different launcher.json already in the target shows that unpacking writes over it.
        file(to.resolve("launcher.json"), "{}");
        assertEquals(2, TransferDialog.pack(from, zip));
        assertEquals(2, TransferDialog.unpack(zip, to));
        assertEquals("{\"ramMb\":3072}", Files.readString(to.resolve("launcher.json")));
        assertEquals("w", Files.readString(to.resolve("profiles/pack/saves/World/level.dat")));
        assertFalse(Files.exists(to.resolve("versions")));
        assertFalse(Files.exists(to.resolve("accounts.json")));
    }
}
