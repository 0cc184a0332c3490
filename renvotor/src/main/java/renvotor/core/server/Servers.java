package renvotor.core.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import renvotor.core.Dirs;
import renvotor.core.stats.ServerStats;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Список своїх серверів (servers.json) і їхні живі процеси. Процеси живуть тут, а не у
 * вікні: вікно можна перебудувати, а сервер працює далі.
 */
public final class Servers {

    private final List<ServerInstance> list = new CopyOnWriteArrayList<>();
    private final Map<String, ServerProcess> running = new ConcurrentHashMap<>();
    /** PID → чи це справді наш сервер (перевірка дорога, а питають щосекунди). */
    private final Map<Long, Boolean> checkedPids = new ConcurrentHashMap<>();
    private final ServerStats stats = ServerStats.load();
    private volatile BiConsumer<String, String> lineListener;
    private volatile BiConsumer<ServerInstance, Boolean> stopListener;

    private static Path file() {
        return Dirs.root().resolve("servers.json");
    }

    public static Servers load() {
        Servers s = new Servers();
        Path f = file();
        if (!Files.exists(f)) return s;
        try {
            for (Json j : Json.parse(Dirs.readString(f))) s.list.add(ServerInstance.fromJson(j));
        } catch (IOException | RuntimeException e) {
            System.err.println("servers.json: " + e.getMessage());
            Dirs.keepCopy(f);
        }
        return s;
    }

    public synchronized void save() {
        Json arr = Json.array();
        for (ServerInstance s : list) arr.add(s.toJson());
        try {
            Dirs.writeString(file(), arr.pretty());
        } catch (IOException e) {
            System.err.println(Lang.t("Не вдалося зберегти servers.json: ") + e.getMessage());
        }
    }

    public List<ServerInstance> all() {
        return list;
    }

    /** Спершу ті, що запускались нещодавно, далі за ім'ям. */
    public List<ServerInstance> sorted() {
        List<ServerInstance> out = new ArrayList<>(list);
        out.sort(Comparator.comparing((ServerInstance s) -> -s.lastStarted)
                .thenComparing(s -> s.name.toLowerCase(Locale.ROOT)));
        return out;
    }

    /** Запуски, час роботи й гравці — годується з процесів нижче. */
    public ServerStats stats() {
        return stats;
    }

    public ServerInstance find(String id) {
        for (ServerInstance s : list) if (s.id.equals(id)) return s;
        return null;
    }

    public void add(ServerInstance s) {
        list.add(s);
        save();
    }

    /** Лише зі списку: тека лишається на диску. */
    public void remove(ServerInstance s) {
        list.removeIf(x -> x.id.equals(s.id));
        save();
    }

    /** Ще не зайнята тека servers/&lt;ім'я&gt;[-n] під коренем лаунчера. */
    public Path freeDirFor(ServerInstance s) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (char c : s.name.trim().toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ' ') sb.append(c);
        }
        String clean = sb.toString().trim().replace(' ', '-');
        if (clean.isEmpty()) clean = "server";
        if (clean.length() > 40) clean = clean.substring(0, 40);
        Path base = Files.createDirectories(Dirs.root().resolve("servers"));
        Path dir = base.resolve(clean);
        for (int n = 2; Files.exists(dir); n++) dir = base.resolve(clean + "-" + n);
        return dir;
    }

    /* ============================== процеси ============================== */

    /** Живий процес сервера; null — якщо його немає або він уже завершився. */
    public ServerProcess running(String id) {
        ServerProcess p = running.get(id);
        return p != null && p.alive() ? p : null;
    }

    public boolean isRunning(String id) {
        return running(id) != null;
    }

    public boolean anyRunning() {
        for (ServerProcess p : running.values()) if (p.alive()) return true;
        return false;
    }

    /** Кожен рядок виводу кожного сервера: (id, рядок). Новий слухач замінює старий. */
    public void onLine(BiConsumer<String, String> listener) {
        this.lineListener = listener;
    }

    /** Після виходу процесу: (сервер, чи зупинили його самі). Новий слухач замінює старий. */
    public void onStopped(BiConsumer<ServerInstance, Boolean> listener) {
        this.stopListener = listener;
    }

    /** Бере щойно запущений процес під нагляд (ServerRunner). */
    void register(ServerInstance s, ServerProcess p, Process process) {
        running.put(s.id, p);
        s.runningPid = process.pid();
        s.lastStarted = System.currentTimeMillis();
        save();
        stats.started(s.id);
        p.tap(line -> {
            stats.line(s.id, line);
            BiConsumer<String, String> l = lineListener;
            if (l != null) l.accept(s.id, line);
        });
        p.onExit(() -> {
            s.runningPid = 0;
            save();
            stats.stopped(s.id);
            running.remove(s.id, p);
            // Зупинений нами (stop, перезапуск за розкладом, вихід) — не падіння, навіть якщо
            // процес довелося добити. Сервер, що не дійшов до «Done» (світ зайнятий, порт,
            // помилка в модах), — невдалий запуск: перезапуск лише повторив би його без кінця.
            boolean clean = p.stopping() || process.exitValue() == 0 || !p.ready();
            BiConsumer<ServerInstance, Boolean> l = stopListener;
            if (l != null) l.accept(s, clean);
        });
    }

    /**
     * PID сервера, що лишився від попереднього запуску лаунчера, або 0. Це java-процес,
     * який стартував разом із сервером (PID могли вже віддати іншій програмі).
     */
    public long orphanPid(ServerInstance s) {
        long pid = s.runningPid;
        if (pid == 0 || running.containsKey(s.id)) return 0;
        Optional<ProcessHandle> h = ProcessHandle.of(pid);
        if (h.isEmpty() || !h.get().isAlive()) return 0;
        boolean ours = checkedPids.computeIfAbsent(pid, x -> {
            ProcessHandle.Info info = h.get().info();
            boolean java = info.command().map(c -> c.toLowerCase(Locale.ROOT).contains("java")).orElse(true);
            boolean sameStart = info.startInstant().map(t -> Math.abs(
                    Duration.between(t, Instant.ofEpochMilli(s.lastStarted)).toSeconds()) < 120).orElse(true);
            return java && sameStart;
        });
        return ours ? pid : 0;
    }

    /** Завершує процес-сироту: спершу м'яко, за 10 с — примусово. */
    public boolean killOrphan(ServerInstance s) {
        long pid = orphanPid(s);
        boolean killed = pid != 0 && ProcessHandle.of(pid).map(Servers::kill).orElse(false);
        s.runningPid = 0;
        save();
        return killed;
    }

    private static boolean kill(ProcessHandle h) {
        h.destroy();
        try {
            h.onExit().get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            h.destroyForcibly();
        }
        return true;
    }

    /** На старті лаунчера: зупиняє сервери, що лишились від минулого запуску. */
    public int stopLeftovers(Consumer<String> log) {
        int count = 0;
        boolean changed = false;
        for (ServerInstance s : list) {
            if (s.runningPid == 0) continue;
            long pid = s.runningPid;
            if (orphanPid(s) != 0) {
                log.accept(Lang.t("Зупиняємо сервер «") + s.name + Lang.t("» (процес ") + pid + ")");
                killOrphan(s);
                count++;
            }
            s.runningPid = 0;
            changed = true;
        }
        if (changed) save();
        return count;
    }

    /** Зупиняє всі сервери разом і чекає, поки всі вийдуть. */
    public void stopAll(long timeoutSeconds) {
        List<Thread> waits = new ArrayList<>();
        List<ServerProcess> all = List.copyOf(running.values());
        for (ServerProcess p : all) {
            if (!p.alive()) continue;
            Thread t = new Thread(() -> p.stopAndWait(timeoutSeconds), "server-stop-all");
            t.start();
            waits.add(t);
        }
        for (Thread t : waits) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // вихід процесу ще прибирає за ним (порт, servers.json) — дочекаймося й цього
        for (int i = 0; i < 50 && all.stream().anyMatch(running::containsValue); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
