package renvotor.core.drive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.function.LongConsumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.ProfileId;
import renvotor.core.Settings;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Пакування збірок, серверів і світів для Google Диска та маркер у теці, що пов'язує
 * її із записом на Диску ({@code .tcl-drive.json}). Пак із доступом «лише з профілем»
 * заблокований для інших профілів.
 */
public final class DrivePack {

    /** Маркер у теці ізольованої збірки, сервера чи світу. */
    public static final String MARKER = ".tcl-drive.json";

    /**
     * Що пакується зі спільної теки гри — «лише моди й налаштування». Файлів лаунчера
     * (accounts.json, cloud.json…) тут немає: спільною текою може бути корінь лаунчера.
     */
    public static final Set<String> SHARED_PARTS = Set.of("mods", "config", "defaultconfigs",
            "kubejs", "options.txt", "resourcepacks", "shaderpacks");

    /** Чиє це й звідки: id запису в кабінеті, id файлу на Диску, вид, профіль-власник. */
    public record Marker(String id, String driveId, String kind, String owner, boolean open, String sha256) {
        public boolean usableBy(String profileCode) {
            return open || owner == null || owner.isBlank() || owner.equalsIgnoreCase(profileCode);
        }
    }

    private DrivePack() {}

    /** Назва маркера збірки: у спільній теці — своя для кожної збірки. */
    public static String markerName(Profile p) {
        return p.isolated() ? MARKER : ".tcl-drive-" + p.id + ".json";
    }

    /** Маркер у теці або null; ніколи не кидає (читається під час малювання). */
    public static Marker marker(Path dir, String markerName) {
        try {
            Path f = dir.resolve(markerName);
            if (!Files.isRegularFile(f)) return null;
            Json j = Json.parse(Dirs.readString(f));
            return new Marker(j.get("id").string(""), j.get("driveId").string(""), j.get("kind").string(""),
                    j.get("owner").string(""), j.get("open").asBool(false), j.get("sha256").string(""));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static Marker marker(Profile p, Settings s) {
        return p == null ? null : marker(p.resolvedDir(s), markerName(p));
    }

    /** Маркер, якщо збірка чужого профілю, інакше null. */
    public static Marker lock(Profile p, Settings s) {
        Marker m = marker(p, s);
        return m != null && !m.usableBy(ProfileId.current(s)) ? m : null;
    }

    public static Marker lock(Path dir, Settings s) {
        Marker m = dir == null ? null : marker(dir, MARKER);
        return m != null && !m.usableBy(ProfileId.current(s)) ? m : null;
    }

    public static void writeMarker(Path dir, String markerName, Marker m) throws IOException {
        Dirs.writeString(dir.resolve(markerName), Json.object().put("id", m.id()).put("driveId", m.driveId())
                .put("kind", m.kind()).put("owner", m.owner()).put("open", m.open())
                .put("sha256", m.sha256()).pretty());
    }

    public static void writeMarker(Path dir, Marker m) throws IOException {
        writeMarker(dir, MARKER, m);
    }

    /** Прибирає маркер; теки, якої вже немає, не чіпає. */
    public static void clearMarker(Path dir, String markerName) throws IOException {
        if (dir != null && Files.isDirectory(dir)) Files.deleteIfExists(dir.resolve(markerName));
    }

    /** Скільки байтів прочитає {@link #zip} з тим самим фільтром. */
    public static long size(Path dir, Collection<String> only) throws IOException {
        long total = 0;
        for (Path f : files(dir, only)) total += Files.size(f);
        return total;
    }

    /** Пакує теку (null — усе, інакше лише ці імена верхнього рівня); повертає SHA-256 архіву. */
    public static String zip(Path dir, Collection<String> only, Path outZip, LongConsumer progress) throws IOException {
        MessageDigest sha;
        try { sha = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
        long done = 0;
        byte[] buf = new byte[64 * 1024];
        try (ZipOutputStream zip = new ZipOutputStream(new DigestOutputStream(Files.newOutputStream(outZip), sha))) {
            for (Path f : files(dir, only)) {
                zip.putNextEntry(new ZipEntry(rel(dir, f)));
                try (InputStream in = Files.newInputStream(f)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        zip.write(buf, 0, n);
                        done += n;
                        if (progress != null) progress.accept(done);
                    }
                }
                zip.closeEntry();
            }
        }
        return HexFormat.of().formatHex(sha.digest());
    }

    /**
     * Розпаковує архів у теку, перезаписуючи файли. Записи, що виходять за теку
     * («..», абсолютні шляхи, літери дисків), відкидаються з помилкою: архіви кімнат чужі.
     */
    public static void unzip(Path zip, Path destDir, LongConsumer progress) throws IOException {
        Path root = destDir.toAbsolutePath().normalize();
        Files.createDirectories(root);
        long done = 0;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName().replace('\\', '/');
                Path to = root.resolve(name).normalize();
                if (name.startsWith("/") || name.contains(":") || !to.startsWith(root) || to.equals(root)) {
                    throw new IOException(Lang.t("Архів містить шлях поза текою: ") + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(to);
                    continue;
                }
                Files.createDirectories(to.getParent());
                Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
                done += Files.size(to);
                if (progress != null) progress.accept(done);
            }
        }
    }

    private static List<Path> files(Path dir, Collection<String> only) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile).filter(f -> {
                String rel = rel(dir, f);
                String top = rel.contains("/") ? rel.substring(0, rel.indexOf('/')) : rel;
                if (only != null && !only.contains(top)) return false;
                String name = f.getFileName().toString();
                return !(name.startsWith(".tcl-drive") && name.endsWith(".json"))
                        && !top.equals("logs") && !top.equals("crash-reports");
            }).sorted().toList();
        }
    }

    private static String rel(Path dir, Path f) {
        return dir.relativize(f).toString().replace('\\', '/');
    }
}
