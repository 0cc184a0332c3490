package renvotor.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import renvotor.util.Hash;
import renvotor.util.Http;
import renvotor.util.Lang;

/**
 * Черга файлів гри на завантаження: паралельно (налаштування «потоків завантаження»), з
 * перевіркою sha1, повторами й загальним прогресом у байтах.
 */
public final class Downloader {

    /** Підсумок перевірки файлів версії. */
    public record VerifyResult(int checked, int missing, int broken, int repaired) {
        public boolean healthy() {
            return missing == 0 && broken == 0;
        }
    }

    /** Один файл: звідки, куди, очікувані sha1 (може бути порожнім) і розмір (≤0 — невідомий). */
    record Task(String url, Path target, String sha1, long size) {

        /** Файл на місці: є, і розмір (коли відомий) збігається. Хеш тут не рахується. */
        boolean present() throws IOException {
            return Files.isRegularFile(target) && (size <= 0 || Files.size(target) == size);
        }

        /** Файл на місці й хеш (коли відомий) збігається. */
        boolean intact() throws IOException {
            return present() && (sha1 == null || sha1.isBlank() || Hash.sha1(target).equalsIgnoreCase(sha1));
        }
    }

    private static final int ATTEMPTS = 3;

    private final int threads;
    private final Progress progress;
    private final List<Task> tasks = new ArrayList<>();

    Downloader(Settings settings, Progress progress) {
        this.threads = Math.max(1, Math.min(32, settings.downloadThreads));
        this.progress = progress;
    }

    void add(Task t) {
        tasks.add(t);
    }

    int size() {
        return tasks.size();
    }

    /** Завантажує все з черги; перша помилка після всіх спроб зупиняє решту. */
    void run() throws IOException {
        if (tasks.isEmpty()) return;
        long total = 0;
        for (Task t : tasks) total += Math.max(0, t.size());
        long all = total;
        AtomicLong done = new AtomicLong();
        progress.status(Lang.t("Завантажуємо файлів: ") + tasks.size());
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(threads, tasks.size()), r -> {
            Thread th = new Thread(r, "download");
            th.setDaemon(true);
            return th;
        });
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (Task t : tasks) futures.add(pool.submit(() -> {
                fetch(t, n -> progress.bytes(done.addAndGet(n), all));
                return null;
            }));
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (java.util.concurrent.ExecutionException e) {
                    pool.shutdownNow();
                    if (e.getCause() instanceof Progress.Cancelled c) throw c;
                    if (e.getCause() instanceof IOException io) throw io;
                    throw new IOException(e.getCause());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new Progress.Cancelled();
                }
            }
        } finally {
            pool.shutdownNow();
            tasks.clear();
        }
    }

    private void fetch(Task t, java.util.function.LongConsumer chunk) throws IOException {
        IOException last = null;
        for (int i = 0; i < ATTEMPTS; i++) {
            progress.checkCancelled();
            long[] got = {0};
            try {
                Http.download(t.url(), t.target(), t.sha1(), n -> {
                    // A cancel stops a big file too, not only the next one.
                    progress.checkCancelled();
                    got[0] += n;
                    chunk.accept(n);
                });
                return;
            } catch (Http.HttpError e) {
                // 404 і подібне повтор не виправить
                throw new IOException(t.url() + ": HTTP " + e.status, e);
            } catch (IOException e) {
                last = e;
                chunk.accept(-got[0]);
            }
        }
        throw new IOException(Lang.t("Не вдалося завантажити ") + t.url() + ": " + last.getMessage(), last);
    }
}
