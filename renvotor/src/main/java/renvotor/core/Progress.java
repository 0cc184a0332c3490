package renvotor.core;

/** Хід тривалої операції: стан, байти, журнал і скасування. */
public interface Progress {

    void status(String text);

    /** {@code total} ≤ 0 — розмір невідомий. */
    void bytes(long done, long total);

    void log(String line);

    default boolean cancelled() { return false; }

    /** Кидає {@link Cancelled}, якщо операцію скасовано. */
    default void checkCancelled() {
        if (cancelled()) throw new Cancelled();
    }

    /** Операцію скасовано (unchecked: пролітає крізь методи без throws). */
    final class Cancelled extends RuntimeException {
        public Cancelled() {}
    }
}
