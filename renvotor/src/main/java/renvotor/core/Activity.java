package renvotor.core;

/**
 * Поточна операція лаунчера — для смужки прогресу.
 *
 * <p>Операції можуть бути вкладеними — рахуємо глибину, і операція
 * вважається завершеною лише коли всі вкладені закрилися.
 */
public final class Activity {

    private Activity() {}

    private static volatile String title = "";
    private static volatile long done, total;
    private static volatile int depth;

    /** Почати операцію. Обов'язково закривай (try-with-resources). */
    public static Handle begin(String title) {
        synchronized (Activity.class) {
            // Only the outermost begin sets the title and resets the counters. Nested titles are
            // ignored.
            if (depth++ == 0) {
                Activity.title = title;
                done = 0;
                total = 0;
            }
        }
        return new Handle();
    }

    /** Скільки ще байтів очікуємо. */
    public static void file(long bytes) {
        // Ignored when no operation is open. file drops sizes of zero or less, while chunk accepts
        // any value.
        if (depth > 0 && bytes > 0) total += bytes;
    }

    /** Скільки байтів уже прочитано й оброблено. */
    public static void chunk(long bytes) {
        if (depth > 0) done += bytes;
    }

    public static boolean active() { return depth > 0; }
    public static String title()   { return title; }

    /** Частка готовності 0..1, або {@code -1}, якщо розмір ніхто не назвав. */
    public static float fraction() {
        long t = total;
        // With done 1500 and total 1000 the result is capped at 1. With total 0 it returns -1.
        return t <= 0 ? -1f : Math.min(1f, (float) done / t);
    }

    /** Сумарно оброблено байтів з початку поточної операції. */
    public static long doneBytes() { return done; }

    /** Завершення операції; повторне закриття нічого не робить. */
    public static final class Handle implements AutoCloseable {
        private boolean closed;
        @Override public void close() {
            synchronized (Activity.class) {
                // The per-handle flag keeps a double close from decrementing depth twice.
                if (closed) return;
                closed = true;
                if (--depth <= 0) {
                    // Counters are not reset here and stay until the next outermost begin.
                    depth = 0;
                    title = "";
                }
            }
        }
    }
}
