package renvotor.core.sys;

import java.util.Locale;

import renvotor.util.Lang;

/**
 * Memory figures: how much a build needs and how the numbers read for people and for the
 * assistant's prompt.
 */
public final class Forecast {

    private Forecast() {}

    /** Megabytes as gigabytes, whole when exact: 4096 → «4 ГБ», 1536 → «1.5 ГБ». */
    public static String gb(int mb) {
        String n = String.format(Locale.ROOT, "%.1f", mb / 1024.0);
        if (n.endsWith(".0")) n = n.substring(0, n.length() - 2);
        return n + Lang.t(" ГБ");
    }

    /**
     * Memory a game or server with this many mods (plugins) wants: 2 GB for the game itself
     * plus about 32 MB a mod, in steps of 512 MB and at most 8 GB, past which more memory
     * mostly lengthens garbage-collection pauses.
     */
    static int needMb(int mods) {
        int mb = 2048 + 32 * Math.max(0, mods);
        return Math.min(8192, (mb + 511) / 512 * 512);
    }
}
