package renvotor.core.update;

import java.util.List;

/**
 * Один випуск лаунчера зі стрічки оновлень чи вбудованої історії версій.
 *
 * @param date   дата випуску, може бути null
 * @param url    звідки брати jar; порожньо — файлу немає
 * @param size   розмір jar у байтах, 0 — невідомо
 * @param sha256 контрольна сума jar, порожньо — не перевіряється
 */
public record Release(String version, String date, String title, List<String> notes,
                      String url, long size, String sha256) {

    public Release {
        version = version == null ? "" : version.trim();
        title = title == null ? "" : title;
        notes = notes == null ? List.of() : List.copyOf(notes);
        url = url == null ? "" : url.trim();
        sha256 = sha256 == null ? "" : sha256.trim();
    }

    /** Є що завантажувати. */
    public boolean downloadable() {
        return !url.isBlank();
    }

    /**
     * Версія {@code a} новіша за {@code b}: числові частини через крапку (1.2.10 &gt; 1.2.9),
     * відсутні — нулі; суфікс після «-» (1.3.0-beta) — раніше за саму версію.
     */
    public static boolean newer(String a, String b) {
        return compare(a, b) > 0;
    }

    static int compare(String a, String b) {
        String[] x = split(a), y = split(b);
        int c = compareParts(x[0].split("\\."), y[0].split("\\."));
        if (c != 0) return c;
        // Без суфікса — повний випуск, він новіший за будь-яку попередню збірку тієї ж версії.
        if (x[1].isEmpty() || y[1].isEmpty()) return Boolean.compare(x[1].isEmpty(), y[1].isEmpty());
        return compareParts(x[1].split("\\."), y[1].split("\\."));
    }

    private static String[] split(String v) {
        String s = v == null ? "" : v.trim();
        if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1);
        int dash = s.indexOf('-');
        return dash < 0 ? new String[]{s, ""} : new String[]{s.substring(0, dash), s.substring(dash + 1)};
    }

    private static int compareParts(String[] x, String[] y) {
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            boolean pn = p.matches("\\d+"), qn = q.matches("\\d+");
            int c = pn && qn ? new java.math.BigInteger(p).compareTo(new java.math.BigInteger(q))
                    : pn != qn ? (pn ? -1 : 1) : p.compareTo(q);
            if (c != 0) return c;
        }
        return 0;
    }
}
