package renvotor.core;

import renvotor.util.Lang;

/**
 * Одна версія гри у списку: з маніфесту Mojang або знайдена на диску.
 * {@code url}/{@code sha1} — опис версії в маніфесті (у власних версій url немає).
 */
public record VersionEntry(String id, String type, String url, String releaseTime, String sha1, boolean installed) {

    public boolean isRelease() {
        return "release".equals(type);
    }

    /** Тип версії для людини. */
    public String prettyType() {
        return switch (type == null ? "" : type) {
            case "release" -> Lang.t("реліз");
            case "snapshot" -> Lang.t("снапшот");
            case "old_beta" -> Lang.t("бета");
            case "old_alpha" -> Lang.t("альфа");
            default -> Lang.t("власна");
        };
    }
}
