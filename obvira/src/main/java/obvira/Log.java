package obvira;

/** Рядки з префіксом "[MCL Rooms] " у стандартний вивід. */
public final class Log {
    /** Гравець уже у світі, сервер готовий до публікації. */
    public static final String WORLD_READY = "world-ready";
    /** Світ відкрито для мережі; далі в рядку йде порт. */
    public static final String LAN_OPEN = "lan-open";
    /** Відкрити світ для мережі не вдалося. */
    public static final String LAN_FAILED = "lan-failed";

    private Log() {}

    /** Друкує рядок із префіксом. */
    public static void info(String message) { System.out.println("[MCL Rooms] " + message); }

    /** Як info, але з помилкою в кінці, якщо вона є. */
    public static void warn(String message, Throwable error) {
        // A null error prints just the prefixed message. Otherwise the error's toString follows
        // after a colon.
        System.out.println("[MCL Rooms] " + message + (error == null ? "" : ": " + error));
    }
}
