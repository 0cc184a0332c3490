package renvotor.core.server;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import renvotor.util.Lang;

/**
 * Справи за розкладом: щоденний перезапуск і бекап світу кожні N годин. tick() кличуть раз
 * на хвилину з потоку вікна; «коли зроблено востаннє» лежить у самому сервері, тож нове вікно
 * (і новий Caretaker) не повторить уже зроблене.
 */
public final class Caretaker {

    private final Servers servers;
    private final Consumer<String> log;
    private volatile Consumer<ServerInstance> restart = s -> {};
    /** Сервери, чий бекап іде зараз; спільне для всіх вікон, щоб нове вікно не почало другий. */
    private static final Set<String> BACKING_UP = ConcurrentHashMap.newKeySet();

    public Caretaker(Servers servers, Consumer<String> log) {
        this.servers = servers;
        this.log = log;
    }

    /** Що робити з сервером, якому настав час перезапуску. */
    public void onRestart(Consumer<ServerInstance> action) {
        this.restart = action;
    }

    public void tick() {
        long now = System.currentTimeMillis();
        for (ServerInstance s : servers.all()) {
            long due = lastDue(s.restartAt, now);
            // перезапуск — лише серверу, що працює ще відтоді, як настав час
            if (due > 0 && servers.isRunning(s.id) && s.lastStarted < due && s.lastRestart < due) {
                s.lastRestart = now;
                servers.save();
                log.accept(Lang.t("Перезапуск за розкладом: ") + s.name);
                restart.accept(s);
            }
            if (s.backupHours > 0 && now - s.lastBackup >= s.backupHours * 3_600_000L && BACKING_UP.add(s.id)) {
                Thread t = new Thread(() -> backup(s), "server-backup");
                t.setDaemon(true);
                t.start();
            }
        }
    }

    /** Останній момент «ГГ:ХХ», що вже настав (сьогодні чи вчора); 0 — розкладу немає. */
    static long lastDue(String at, long now) {
        if (at == null || at.isBlank()) return 0;
        try {
            ZoneId zone = ZoneId.systemDefault();
            LocalDateTime today = LocalDateTime.of(LocalDate.ofInstant(java.time.Instant.ofEpochMilli(now), zone),
                    LocalTime.parse(at.trim()));
            long t = today.atZone(zone).toInstant().toEpochMilli();
            return t <= now ? t : today.minusDays(1).atZone(zone).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return 0;
        }
    }

    /** Бекап світу; у запущеного сервера спершу скидаємо світ на диск і ставимо автозбереження на паузу. */
    private void backup(ServerInstance s) {
        ServerProcess p = servers.running(s.id);
        try {
            if (p != null) {
                p.send("save-off");
                p.ask("save-all flush", l -> l.contains("Saved the game"), 60_000);
            }
            Backups.Backup b = Backups.create(s, log);
            Backups.prune(s, Math.max(1, s.backupKeep));
            s.lastBackup = System.currentTimeMillis();
            servers.save();
            log.accept(Lang.t("Бекап світу «") + s.name + Lang.t("» готовий: ") + b.file());
        } catch (IOException | RuntimeException e) {
            log.accept(Lang.t("Бекап світу «") + s.name + Lang.t("» не вдався: ") + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (p != null) p.send("save-on");
            BACKING_UP.remove(s.id);
        }
    }
}
