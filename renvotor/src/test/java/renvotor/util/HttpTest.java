/*
 * Checks Http.download against the stand that stubs.Stand.up starts before all tests. A first
 * download with the right SHA-1 must report chunk sizes that sum to the file size and must write
 * the body into a folder that did not exist. A second download with a wrong checksum must throw
 * IOException, keep the old file and leave no other file behind.
 */
package renvotor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpTest {

    static final String LOADERS = "https://meta.fabricmc.net/v2/versions/loader/";

    @BeforeAll
    static void stand() {
        stubs.Stand.up();
    }

    @Test
    void downloadReportsChunksAndKeepsTheOldFileOnAWrongChecksum(@TempDir Path dir) throws IOException {
        String body = Http.get(LOADERS + "1.20.1");
        Path target = dir.resolve("sub/loaders.json");
        long[] sum = {0};
        // The target's "sub" folder does not exist yet, so the download must create it; the
        // callback adds up each chunk's byte count.
        Http.download(LOADERS + "1.20.1", target, Hash.sha1(body), n -> sum[0] += n);
        assertEquals(Files.size(target), sum[0]);
        assertEquals(body, Files.readString(target));

        Files.writeString(target, "old");
        // The expected hash has its first two hex digits replaced by "00".
        assertThrows(IOException.class, () -> Http.download(LOADERS + "1.20.1", target, "00" + Hash.sha1(body).substring(2), null));
        assertEquals("old", Files.readString(target));
        try (var files = Files.list(target.getParent())) {
            // A single entry shows that no partial or temporary file is left next to the target.
            assertEquals(1, files.count());
        }
    }
}
