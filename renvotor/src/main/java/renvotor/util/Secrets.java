/*
 * Encrypts and decrypts short strings with AES-GCM under a 32-byte key kept base64-encoded in a
 * separate file. encrypt asks key() to create that file if it is missing. decrypt only reads an
 * existing key and passes unmarked text through unchanged, so data stored before encryption still
 * loads. key() is synchronized, so concurrent callers in one JVM don't each generate and write a
 * different key. restrictToOwner narrows file permissions through whichever attribute view the
 * file system supports.
 */
package renvotor.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Шифрування збережених облікових даних (AES-GCM). Ключ — випадкові 32 байти у файлі-ключі,
 * що створюється під час першого запису і доступний лише власникові.
 * Зашифрований текст — {@code "renvotor-enc1:" + base64(iv + шифротекст)}.
 */
public final class Secrets {

    /**
     * Prefix that tells decrypt a stored value is ciphertext rather than plain text.
     */
    private static final String MARK = "renvotor-enc1:";
    /**
     * One shared generator supplies both the IVs and new keys.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Secrets() {}

    public static String encrypt(String plain, Path keyFile) throws IOException {
        // A fresh 12-byte IV on every call, so the same text encrypts differently each time and no
        // key/IV pair repeats.
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        // sealed is the ciphertext followed by the 16-byte tag. For example, 20 bytes of UTF-8
        // give 36 sealed bytes, 48 bytes with the IV in front, and 64 base64 characters after the
        // marker.
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key(keyFile, true), iv, plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return MARK + Base64.getEncoder().encodeToString(out);
    }

    /** Розшифровує; текст без позначки (ще не зашифрований файл) повертає як є. */
    public static String decrypt(String stored, Path keyFile) throws IOException {
        // The stripped copy is used only for the marker check and for decoding.
        String s = stored.strip();
        // Unmarked input is returned exactly as stored, surrounding whitespace included.
        if (!s.startsWith(MARK)) return stored;
        byte[] all;
        try {
            all = Base64.getDecoder().decode(s.substring(MARK.length()));
        } catch (IllegalArgumentException e) {
            // Malformed base64 becomes an IOException, so callers handle a single exception type.
            throw new IOException(e.getMessage(), e);
        }
        // Fewer than 12 bytes cannot even hold the IV. Longer inputs with a missing or wrong tag
        // fail later, inside cipher().
        if (all.length < 12) throw new IOException(Lang.t("Пошкоджені зашифровані дані"));
        byte[] iv = java.util.Arrays.copyOf(all, 12);
        byte[] sealed = java.util.Arrays.copyOfRange(all, 12, all.length);
        // create=false: a missing key file is an error, because a newly generated key could never
        // open existing data.
        return new String(cipher(Cipher.DECRYPT_MODE, key(keyFile, false), iv, sealed), StandardCharsets.UTF_8);
    }

    /** Лише власник: POSIX 600 або ACL Windows з одним записом для власника. */
    public static void restrictToOwner(Path file) throws IOException {
        // A POSIX view is used when available; "rw-------" is mode 600.
        PosixFileAttributeView posix = Files.getFileAttributeView(file, PosixFileAttributeView.class);
        if (posix != null) {
            posix.setPermissions(PosixFilePermissions.fromString("rw-------"));
            return;
        }
        // Otherwise the whole ACL is replaced by a single ALLOW entry giving the owner every
        // permission, which drops all other entries. If neither view exists, the file is left
        // unchanged.
        AclFileAttributeView acl = Files.getFileAttributeView(file, AclFileAttributeView.class);
        if (acl != null) {
            acl.setAcl(List.of(AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(acl.getOwner())
                    .setPermissions(EnumSet.allOf(AclEntryPermission.class)).build()));
        }
    }

    private static synchronized byte[] key(Path keyFile, boolean create) throws IOException {
        // An existing key file always wins. Its content is stripped before decoding, so a trailing
        // newline is accepted.
        if (Files.isRegularFile(keyFile)) {
            byte[] k;
            try {
                k = Base64.getDecoder().decode(Files.readString(keyFile).strip());
            } catch (IllegalArgumentException e) {
                throw new IOException(Lang.t("Пошкоджений файл ключа: ") + keyFile, e);
            }
            // Exactly 32 bytes (an AES-256 key) is required. Any other decoded length is rejected
            // rather than used.
            if (k.length != 32) throw new IOException(Lang.t("Пошкоджений файл ключа: ") + keyFile);
            return k;
        }
        if (!create) throw new IOException(Lang.t("Немає файлу ключа: ") + keyFile);
        byte[] k = new byte[32];
        RANDOM.nextBytes(k);
        // toAbsolutePath ensures getParent is not null when keyFile is a bare file name.
        Files.createDirectories(keyFile.toAbsolutePath().getParent());
        Files.writeString(keyFile, Base64.getEncoder().encodeToString(k));
        // Permissions are narrowed after the key has been written.
        restrictToOwner(keyFile);
        return k;
    }

    private static byte[] cipher(int mode, byte[] key, byte[] iv, byte[] data) throws IOException {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag length is 128 bits. In decrypt mode, doFinal checks the tag, so a wrong key
            // or altered bytes throw.
            c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Every provider error, including a failed tag check, is rethrown as an IOException
            // with the original as its cause.
            throw new IOException(Lang.t("Не вдалося розшифрувати дані: ") + e.getMessage(), e);
        }
    }
}
