package renvotor.core.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import renvotor.util.Lang;

/** Живой процесс сервера: вывод в лог, команды в консоль, остановка с ожиданием завершения. */
public final class ServerProcess {

    /**
     * Upper bound on lines kept in history. emit drops the oldest line once this is exceeded, so a
     * console opened late sees only the last 1200 lines.
     */
    private static final int HISTORY = 1200;

    /** id запущенного сервера. */
    private final String serverId;
    private final Process process;
    private final BufferedWriter stdin;
    private final Deque<String> history = new ArrayDeque<>();
    private volatile Consumer<String> listener;
    /** Дополнительные подписчики вывода. */
    private final List<Consumer<String>> taps = new CopyOnWriteArrayList<>();
    /** Фильтры ответов ask: подходящие строки получают только taps, мимо истории и слушателя. */
    private final List<Predicate<String>> hushed = new CopyOnWriteArrayList<>();
    private volatile Runnable onExit;
    private volatile boolean stopping;
    // порт, внешний адрес и готовность запущенного сервера
    private volatile int port;
    private volatile String externalAddress;
    private volatile boolean ready;
    /** Мир под этим именем уже открыт другим процессом сервера (session.lock не дался). */
    private volatile boolean worldLocked;
    private volatile Process sidecar;

    ServerProcess(String serverId, Process process) {
        this.serverId = serverId;
        this.process = process;
        this.stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
        // The pump thread is the only reader of the child's stdout. It must start right away,
        // because an unread pipe can fill and stall the server. It also runs the exit sequence
        // once the stream ends. It is a daemon so it never keeps the launcher alive.
        Thread pump = new Thread(this::pump, "server-output");
        pump.setDaemon(true);
        pump.start();
    }

    public String serverId() {
        return serverId;
    }

    private void pump() {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) emit(line);
        } catch (IOException e) {
            emit(Lang.t("Потік виводу сервера закрито: ") + e.getMessage());
        }
        // The code stays -1 only when the wait is interrupted, and the log then reports exit code
        // -1.
        int code = -1;
        try { code = process.waitFor(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // worldLocked was set by notice from earlier output. In that case the lock explanation
        // replaces the exit-code message.
        if (worldLocked) {
            emit(Lang.t("Світ уже відкритий іншим процесом сервера — цей запуск скасовано. ")
                    + Lang.t("Найчастіше це попередній сервер, який ще працює: зупиніть його ")
                    + Lang.t("або завершіть процес java у диспетчері завдань."));
        } else {
            emit(code == 0
                    ? Lang.t("Сервер зупинено.")
                    : Lang.t("Сервер завершився з кодом ") + code + ".");
        }
        // после выхода сервера закрываем проброс порта и туннель
        if (port > 0 && PortMapper.isOpen(port)) PortMapper.close(port, this::emit);
        // The volatile field is read once, so the null check and destroy act on the same process.
        Process tunnel = sidecar;
        if (tunnel != null && tunnel.isAlive()) {
            tunnel.destroy();
            emit(Lang.t("Тунель playit.gg зупинено."));
        }
        externalAddress = null;
        // onExit runs on the pump thread, after the port mapping and the tunnel have been closed.
        Runnable exit = onExit;
        if (exit != null) exit.run();
    }

    /** Задаёт порт сервера. */
    void port(int port) {
        this.port = port;
    }

    /** Порт сервера; 0, если не задан. */
    public int port() {
        return port;
    }

    /** Внешний адрес строкой (host:port). */
    void externalAddress(String address) {
        this.externalAddress = address;
    }

    /** Процесс туннеля playit; останавливается после выхода сервера (см. pump). */
    void sidecar(Process process) {
        this.sidecar = process;
    }

    /** Адрес, по которому зовут игроков снаружи; null, если его нет. */
    public String externalAddress() {
        return externalAddress;
    }

    /** Строка от лаунчера, не от игры. */
    public void log(String line) {
        emit(line);
    }

    private void emit(String line) {
        // A line matched by a pending ask goes only to taps and stops here. It never reaches
        // history, the listener or the readiness check.
        for (Predicate<String> ask : hushed) {
            if (ask.test(line)) {
                for (Consumer<String> tap : taps) tap.accept(line);
                return;
            }
        }
        // History is written from several threads (pump, send, log). history() copies it under the
        // same monitor.
        synchronized (history) {
            history.addLast(line);
            while (history.size() > HISTORY) history.removeFirst();
        }
        Consumer<String> l = listener;
        if (l != null) l.accept(line);
        for (Consumer<String> tap : taps) tap.accept(line);
        notice(line);
    }

    /** Подключает дополнительного читателя вывода. Возвращает способ отключиться. */
    public AutoCloseable tap(Consumer<String> tap) {
        taps.add(tap);
        return () -> taps.remove(tap);
    }

    /** Замечает в выводе готовность сервера (и сообщает о ней в лог) и блокировку мира. */
    private void notice(String line) {
        // Either marker counts as ready. ready is set before the banner is emitted because emit
        // calls notice again for each banner line.
        if (!ready && (line.contains("Done (") || line.contains("For help, type"))) {
            ready = true;
            emit(Lang.t("──────── Сервер запущено й приймає гравців ────────"));
            String addr = externalAddress;
            if (addr != null) emit(Lang.t("Адреса для гравців: ") + addr);
            if (port > 0) emit(Lang.t("Вам самим у Minecraft: localhost:") + port);
        }
        // worldLocked is never cleared. pump reads it only after the process has exited.
        if (!worldLocked && (line.contains("DirectoryLock")
                || line.contains("session.lock")
                || line.contains("Failed to lock"))) {
            worldLocked = true;
        }
    }

    /** Дошёл ли сервер до «Done». */
    public boolean ready() { return ready; }

    /** Подписчик живых строк лога (консоль интерфейса). */
    public void listen(Consumer<String> sink) {
        this.listener = sink;
    }

    /** Задача по выходу процесса. */
    public void onExit(Runnable task) {
        this.onExit = task;
    }

    /** Уже полученный вывод — консоль покажет его при открытии. */
    public List<String> history() {
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }

    public boolean alive() {
        return process.isAlive();
    }

    public boolean stopping() {
        return stopping;
    }

    /** Вводит команду в консоль сервера (как если бы набрал админ). */
    public void send(String command) {
        if (command == null || command.isBlank() || !process.isAlive()) return;
        String cmd = command.trim();
        // The echo is logged before the write, so it appears even when the write fails and the
        // error line follows.
        emit("> " + cmd);
        try {
            // send and ask share stdin. The lock keeps each command's text, newline and flush
            // together.
            synchronized (stdin) {
                stdin.write(cmd);
                stdin.newLine();
                stdin.flush();
            }
        } catch (IOException e) {
            emit(Lang.t("Не вдалося надіслати команду: ") + e.getMessage());
        }
    }

    /**
     * Отправляет команду в stdin и ждёт первую строку, подходящую под reply; такие строки
     * не попадают ни в историю, ни слушателю. Возвращает эту строку или null, если процесс
     * не жив, запись не удалась или ответ не пришёл за timeoutMillis.
     */
    public String ask(String command, Predicate<String> reply, long timeoutMillis)
            throws InterruptedException {
        if (!process.isAlive()) return null;
        // A one-element array lets the lambda hand the reply back. Only the first matching line is
        // kept.
        String[] got = new String[1];
        CountDownLatch heard = new CountDownLatch(1);
        Consumer<String> first = line -> {
            if (got[0] == null && reply.test(line)) {
                got[0] = line;
                heard.countDown();
            }
        };
        // The tap and filter are registered before writing, so a reply that arrives right after
        // the flush is still caught. finally removes them on every path, including timeout and
        // interrupt.
        taps.add(first);
        hushed.add(reply);
        try {
            synchronized (stdin) {
                stdin.write(command.trim());
                stdin.newLine();
                stdin.flush();
            }
            // The await result is ignored. On timeout got[0] is still null, and that null is
            // returned.
            heard.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (IOException e) {
            return null;
        } finally {
            hushed.remove(reply);
            taps.remove(first);
        }
        return got[0];
    }

    /** Останавливает сервер: «stop» в его консоль, ждём завершения (до минуты), иначе завершаем процесс. */
    public void stop() {
        // stopping is never reset, so repeated calls while shutting down do nothing.
        if (!process.isAlive() || stopping) return;
        stopping = true;
        emit(Lang.t("Зупиняємо сервер — чекаємо, поки він збереже світ…"));
        send("stop");
        // Waiting happens here so stop returns at once. The sequence is 60 s for a clean stop,
        // then destroy, then 10 s more before destroyForcibly.
        Thread watcher = new Thread(() -> {
            try {
                if (!process.waitFor(60, TimeUnit.SECONDS)) {
                    emit(Lang.t("Сервер не зупинився за хвилину — завершуємо процес."));
                    process.destroy();
                    if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "server-stop");
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Стоп с ожиданием — при закрытии лаунчера, чтобы не убить сервер на полуслове. */
    public void stopAndWait(long timeoutSeconds) {
        // This blocks the caller for up to timeoutSeconds, plus 5 s after destroy. It does not
        // check stopping, so it still runs after stop().
        if (!process.isAlive()) return;
        stopping = true;
        send("stop");
        try {
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroy();
                if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // On interrupt the process is killed at once rather than left running.
            process.destroyForcibly();
        }
    }
}
