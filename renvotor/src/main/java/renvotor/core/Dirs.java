package renvotor.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import renvotor.util.OS;

/** Теки лаунчера та запис його файлів. */
public final class Dirs {

    private static volatile Path root = defaultRoot();

    private Dirs() {}

    /** Тека даних за замовчуванням: %APPDATA%/.renvotor, ~/Library/Application Support/RenvoTor, ~/.renvotor. */
    private static Path defaultRoot() {
        String home = System.getProperty("user.home", ".");
        String appdata = System.getenv("APPDATA");
        if (OS.WINDOWS && appdata != null && !appdata.isBlank()) return Path.of(appdata, ".renvotor");
        if (OS.MAC) return Path.of(home, "Library", "Application Support", "RenvoTor");
        return Path.of(home, ".renvotor");
    }

    public static Path root() { return root; }

    public static void setRoot(Path p) { root = p.toAbsolutePath().normalize(); }

    /** Створює теку (з батьківськими) і повертає її. */
    public static Path ensure(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Path settingsFile() { return root.resolve("launcher.json"); }
    public static Path cache()        { return root.resolve("cache"); }
    public static Path stats()        { return root.resolve("stats"); }
    public static Path versions()     { return root.resolve("versions"); }
    public static Path version(String id) { return versions().resolve(id); }
    public static Path libraries()    { return root.resolve("libraries"); }
    public static Path assets()       { return root.resolve("assets"); }
    public static Path runtimes()     { return root.resolve("runtime"); }

    /** Текст UTF-8 (без BOM). */
    public static String readString(Path p) throws IOException {
        String s = Files.readString(p, StandardCharsets.UTF_8);
        return s.startsWith("\uFEFF") ? s.substring(1) : s;
    }

    /**
     * Записує UTF-8 через тимчасовий файл і атомарне перейменування: налаштування зберігають
     * кілька потоків, тож записи йдуть по черзі, а читач не бачить напівзаписаного файла.
     */
    public static synchronized void writeString(Path p, String s) throws IOException {
        Path dir = p.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        Path tmp = Files.createTempFile(dir, p.getFileName().toString(), ".tmp");
        try {
            Files.writeString(tmp, s, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /** Копія файла, що не прочитався, поруч із ним (ім'я.мітка часу.bak): наступний запис перепише сам файл. */
    public static void keepCopy(Path p) {
        try {
            Files.copy(p, p.resolveSibling(p.getFileName() + "." + System.currentTimeMillis() + ".bak"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }
}
