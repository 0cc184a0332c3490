/*
 * Round-trips files through DriveCrypto.encrypt and decrypt with a fixed 32-byte key. It also
 * checks that a wrong key, one flipped byte, a cut-off file or a bad key string each end in
 * IOException.
 */
package renvotor.core.drive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DriveCryptoTest {

    @TempDir Path tmp;

    private final byte[] key = new byte[32];

    @Test
    void roundTripAcrossChunksAndEmpty() throws IOException {
        // Sizes 0, 1 << 20 and 2 × (1 << 20) + 17 cover an empty file, an exact 1,048,576-byte
        // boundary and a short last piece; seeding with the size keeps the data the same between
        // runs.
        for (int size : new int[]{0, (1 << 20), (1 << 20) * 2 + 17}) {
            byte[] data = new byte[size];
            new Random(size).nextBytes(data);
            Path plain = tmp.resolve("p" + size), sealed = tmp.resolve("s" + size), back = tmp.resolve("b" + size);
            Files.write(plain, data);
            DriveCrypto.encrypt(plain, sealed, key, null);
            DriveCrypto.decrypt(sealed, back, key, null);
            assertArrayEquals(data, Files.readAllBytes(back));
        }
    }

    @Test
    void wrongKeyTamperingAndTruncationAreRefused() throws IOException {
        byte[] data = new byte[(1 << 20) + 100];
        Path plain = tmp.resolve("p"), sealed = tmp.resolve("s"), back = tmp.resolve("b");
        Files.write(plain, data);
        DriveCrypto.encrypt(plain, sealed, key, null);
        byte[] other = key.clone();
        // The other key differs from the real one only in its first byte.
        other[0] = 1;
        assertThrows(IOException.class, () -> DriveCrypto.decrypt(sealed, back, other, null));
        byte[] bytes = Files.readAllBytes(sealed);
        byte[] flipped = bytes.clone();
        // One bit of byte 100 is flipped in the sealed copy.
        flipped[100] ^= 1;
        Files.write(sealed, flipped);
        assertThrows(IOException.class, () -> DriveCrypto.decrypt(sealed, back, key, null));
        // Без останнього шматка файл закінчується «не останнім» шматком — це видно.
        Files.write(sealed, Arrays.copyOf(bytes, 17 + (1 << 20) + 16));
        assertThrows(IOException.class, () -> DriveCrypto.decrypt(sealed, back, key, null));
        // A Base64 string of 16 bytes and an empty string are both refused as keys.
        assertThrows(IOException.class, () -> DriveCrypto.key(Base64.getEncoder().encodeToString(new byte[16])));
        assertThrows(IOException.class, () -> DriveCrypto.key(""));
    }
}
