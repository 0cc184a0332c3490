/*
 * Computes hex digests of files and text with MessageDigest. Files are read in 64 KiB blocks, and
 * HexFormat produces lowercase output.
 */
package renvotor.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Контрольні суми файлів і тексту (шістнадцятково, малими літерами). */
public final class Hash {

    private Hash() {}

    /** Чи збігається хеш файла ({@code "SHA-1"}, {@code "SHA-256"}) з очікуваним; порожній — ні. */
    public static boolean matches(Path file, String algorithm, String expectedHex) throws IOException {
        // A null or blank expected value returns false without reading the file. Otherwise the
        // comparison trims the value and ignores case, so an uppercase digest still matches.
        if (expectedHex == null || expectedHex.isBlank()) return false;
        return of(file, algorithm).equalsIgnoreCase(expectedHex.trim());
    }

    public static String sha1(Path file) throws IOException { return of(file, "SHA-1"); }

    public static String sha1(String text) {
        return HexFormat.of().formatHex(digest("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String of(Path file, String algorithm) throws IOException {
        MessageDigest md = digest(algorithm);
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = Files.newInputStream(file)) {
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(md.digest());
    }

    static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name becomes an unchecked IllegalArgumentException that carries
            // the name, so callers need not handle NoSuchAlgorithmException.
            throw new IllegalArgumentException(algorithm, e);
        }
    }
}
