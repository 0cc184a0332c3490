package renvotor.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Один лаунчер на теку даних: замок {@code launcher.lock} тримається, доки живе процес, а порт
 * у {@code launcher.port} (лише 127.0.0.1) приймає прохання другого запуску підняти вікно.
 */
public final class SingleInstance {

    private static final String WAKE = "wake";
    private static FileLock lock;

    private SingleInstance() {}

    /** True, якщо тека тепер наша; false — нею вже володіє інший процес. */
    public static synchronized boolean claim() {
        if (lock != null) return true;
        try {
            FileChannel ch = FileChannel.open(Dirs.root().resolve("launcher.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            lock = ch.tryLock();
            if (lock == null) ch.close();
            return lock != null;
        } catch (OverlappingFileLockException e) {
            return false;
        } catch (IOException e) {
            // Без замка (тека лише для читання тощо) лаунчер усе одно працює.
            System.err.println("SingleInstance: " + e.getMessage());
            return true;
        }
    }

    /** Просить процес-власника показати своє вікно. */
    public static void wakeExisting() {
        try (Socket s = new Socket()) {
            int port = Integer.parseInt(Files.readString(portFile()).trim());
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
            OutputStream out = s.getOutputStream();
            out.write((WAKE + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.err.println("SingleInstance: " + e.getMessage());
        }
    }

    /** Потік-демон: кожне прохання другого запуску виконує {@code onWake}. */
    public static void listen(Runnable onWake) {
        ServerSocket server;
        try {
            server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
            Files.writeString(portFile(), Integer.toString(server.getLocalPort()));
        } catch (IOException e) {
            System.err.println("SingleInstance: " + e.getMessage());
            return;
        }
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                    s.setSoTimeout(2000);
                    String line = new String(in.readNBytes(WAKE.length()), StandardCharsets.UTF_8);
                    if (WAKE.equals(line)) onWake.run();
                } catch (IOException | RuntimeException e) {
                    // поганий клієнт — чекаємо наступного
                }
            }
        }, "single-instance");
        t.setDaemon(true);
        t.start();
    }

    private static Path portFile() {
        return Dirs.root().resolve("launcher.port");
    }
}
