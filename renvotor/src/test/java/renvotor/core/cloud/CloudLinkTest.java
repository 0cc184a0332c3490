/*
 * Checks that CloudLink, saved under the folder given to Dirs.setRoot, keeps its device id and
 * secret out of the readable text of cloud.json, writes accounts.key beside it and loads back
 * every field it saved. With accounts.key replaced, the saved link no longer loads as linked,
 * while a cloud.json written as plain JSON is still read.
 */
package renvotor.core.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;

class CloudLinkTest {

    @TempDir Path root;

    /**
     * Each test gets a fresh root, so neither the link file nor the key carries over between
     * tests.
     */
    @BeforeEach
    void useRoot() {
        Dirs.setRoot(root);
    }

    @Test
    void linkIsStoredEncryptedAndLoadsBack() throws Exception {
        CloudLink link = CloudLink.load();
        link.deviceId = "dev-7";
        link.secret = "s3cret-токен";
        link.code = "#G73821";
        // noCabinet maps a profile code to a long value, which must come back exactly after the
        // round trip.
        link.noCabinet.put("#A00001", 1_734_430_000_123L);
        link.save();

        String disk = Files.readString(root.resolve("cloud.json"));
        assertFalse(disk.contains("s3cret") || disk.contains("dev-7"), disk);
        assertTrue(Files.isRegularFile(root.resolve("accounts.key")));

        CloudLink back = CloudLink.load();
        assertTrue(back.linked());
        assertEquals("s3cret-токен", back.secret);
        assertEquals("#G73821", back.code);
        assertEquals(1_734_430_000_123L, back.noCabinet.get("#A00001"));
    }

    @Test
    void anotherKeyCannotReadTheLinkButAPlainFileStillLoads() throws Exception {
        CloudLink link = CloudLink.load();
        link.deviceId = "dev-7";
        link.secret = "s3cret";
        link.save();
        Files.delete(root.resolve("accounts.key"));
        // The key file is replaced with other content, so the link sealed under the old key cannot
        // be read and loads as not linked.
        Files.writeString(root.resolve("accounts.key"), "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        assertFalse(CloudLink.load().linked());

        // Plain JSON with keys device and secret is read as it stands.
        Files.writeString(root.resolve("cloud.json"), "{\"device\":\"dev-8\",\"secret\":\"plain\"}");
        assertEquals("plain", CloudLink.load().secret);
    }
}
