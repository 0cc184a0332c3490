package renvotor.core.cloud;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * The cabinet server's clock, kept as an offset from the machine's own.
 * Updated by every sync reply; until the first one the offset is zero and
 * machine time is used.
 */
public final class ServerClock {
    /** serverEpochMs - systemNowMs. */
    private static volatile long offset;
    private static volatile boolean known;

    private ServerClock() {}

    public static void update(long serverEpochMs) {
        // Non-positive values are ignored, so a missing time keeps the last offset, or zero.
        if (serverEpochMs <= 0) return;
        // Server 1 000 500 and local 1 000 000 give an offset of 500, so now() adds 500.
        offset = serverEpochMs - System.currentTimeMillis();
        known = true;
    }

    public static boolean known() {
        return known;
    }

    /** Our epoch-ms mapped onto the server's clock. */
    public static long now() {
        return System.currentTimeMillis() + offset;
    }

    /** Today by the server's clock, in the system time zone. */
    public static LocalDate today() {
        // The instant comes from the server's clock, but the date is read in the machine's zone.
        return Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
