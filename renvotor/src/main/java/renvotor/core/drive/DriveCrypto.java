/*
 * Encrypts a file into a chunked AES-256-GCM container and decrypts it back as a stream, so memory
 * use stays near one chunk. encrypt writes a 17-byte header (4 magic bytes, 1 version byte and a
 * 12-byte random base nonce) and then one sealed chunk per MiB of input. decrypt checks the header
 * and reads chunks of CHUNK + TAG bytes. Both sides build each chunk's cipher through cipher()
 * from the chunk index and the last flag, so they must agree on which chunk is final.
 */
package renvotor.core.drive;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.LongConsumer;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import renvotor.util.Lang;

/**
 * Шифрування паків ключем профілю (.tcld): «TCLD», версія, 12-байтовий базовий nonce,
 * далі шматки по 1 МіБ у AES-256-GCM. Nonce шматка — базовий XOR номер шматка, а ознака
 * останнього шматка йде в AAD, тож обрізаний чи переставлений файл не розшифрується.
 * Шматки — бо GCM у JDK тримає весь відкритий текст у пам'яті до перевірки тегу.
 */
public final class DriveCrypto {

    private static final byte[] MAGIC = "TCLD".getBytes(StandardCharsets.US_ASCII);
    private static final int VERSION = 1;
    /**
     * Plaintext bytes per chunk; each sealed chunk adds the 16-byte tag, giving 1 048 592 bytes.
     */
    private static final int CHUNK = 1 << 20;
    private static final int TAG = 16;

    private DriveCrypto() {}

    /** Ключ акаунта з кабінету: 32 байти в base64. */
    public static byte[] key(String base64) throws IOException {
        try {
            // Null input, malformed base64 and any decoded length other than 32 all end in the
            // same IOException.
            byte[] key = Base64.getDecoder().decode(base64 == null ? "" : base64.trim());
            if (key.length == 32) return key;
        } catch (IllegalArgumentException ignored) {
        }
        throw new IOException(Lang.t("Кабінет не видав ключ шифрування."));
    }

    public static void encrypt(Path plain, Path sealed, byte[] key, LongConsumer progress) throws IOException {
        byte[] base = new byte[12];
        new SecureRandom().nextBytes(base);
        try (InputStream in = new BufferedInputStream(Files.newInputStream(plain));
             OutputStream out = Files.newOutputStream(sealed)) {
            out.write(MAGIC);
            out.write(VERSION);
            out.write(base);
            long done = 0;
            byte[] buf = in.readNBytes(CHUNK);
            for (int index = 0; ; index++) {
                // An empty input still yields one chunk: buf is empty, so last is true and a lone
                // 16-byte tag is written. For exactly 1 MiB, buf is full but peekEnd sees the end,
                // so that chunk is marked last instead of being followed by an empty one.
                boolean last = buf.length < CHUNK || peekEnd(in);
                out.write(cipher(Cipher.ENCRYPT_MODE, key, base, index, last).doFinal(buf));
                done += buf.length;
                // Progress here counts plaintext bytes consumed.
                if (progress != null) progress.accept(done);
                if (last) break;
                buf = in.readNBytes(CHUNK);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static void decrypt(Path sealed, Path plain, byte[] key, LongConsumer progress) throws IOException {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(sealed));
             OutputStream out = Files.newOutputStream(plain)) {
            byte[] head = in.readNBytes(MAGIC.length + 1);
            if (head.length != MAGIC.length + 1 || !Arrays.equals(Arrays.copyOf(head, MAGIC.length), MAGIC)
                    || head[MAGIC.length] != VERSION) {
                throw new IOException(Lang.t("Це не зашифрований архів лаунчера."));
            }
            byte[] base = in.readNBytes(12);
            // Here progress counts sealed bytes, starting from the 17 header bytes, so it can be
            // compared with the sealed file's size.
            long done = MAGIC.length + 1 + base.length;
            for (int index = 0; ; index++) {
                byte[] buf = in.readNBytes(CHUNK + TAG);
                if (buf.length < TAG) throw new IOException(Lang.t("Зашифрований архів обрізано."));
                // Mirrors the rule for last in encrypt. If a file is cut exactly at a chunk
                // boundary, the chunk now read as last was sealed with flag 0, so the tag check
                // fails and AEADBadTagException reports it.
                boolean last = buf.length < CHUNK + TAG || peekEnd(in);
                out.write(cipher(Cipher.DECRYPT_MODE, key, base, index, last).doFinal(buf));
                done += buf.length;
                if (progress != null) progress.accept(done);
                if (last) break;
            }
        } catch (AEADBadTagException e) {
            throw new IOException(Lang.t("Не вдалося розшифрувати: ключ профілю не той або файл пошкоджено."));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static boolean peekEnd(InputStream in) throws IOException {
        // mark/reset relies on the BufferedInputStream wrapping; the peeked byte stays in its
        // buffer for the next read.
        in.mark(1);
        boolean end = in.read() < 0;
        in.reset();
        return end;
    }

    private static Cipher cipher(int mode, byte[] key, byte[] base, int index, boolean last)
            throws GeneralSecurityException {
        byte[] nonce = base.clone();
        // The index is XORed into the last four nonce bytes, lowest byte last: index 1 flips
        // nonce[11] by 1, and index 256 flips nonce[10] by 1.
        for (int i = 0; i < 4; i++) nonce[11 - i] ^= (byte) (index >>> (8 * i));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG * 8, nonce));
        // The AAD byte is given before doFinal processes any data, and a last flag that differs
        // between the two sides makes authentication fail.
        c.updateAAD(new byte[]{(byte) (last ? 1 : 0)});
        return c;
    }
}
