package renvotor.core.worlds;

import java.nio.file.Path;

import renvotor.util.Lang;

/**
 * Один світ із {@code saves/}, як його описує level.dat.
 *
 * @param gameMode   0 виживання, 1 творчий, 2 пригоди, 3 спостерігач
 * @param difficulty 0 мирна … 3 складна
 * @param cheats     дозволені команди (allowCommands)
 * @param lastPlayed мс епохи; 0 — не відомо
 * @param size       байтів на диску
 */
public record World(Path dir, String title, String version, int gameMode, int difficulty,
                    boolean hardcore, boolean cheats, long seed, long lastPlayed, long size) {

    /** Режим гри людською мовою; хардкор — окремо від виживання. */
    public String gameModeText() {
        if (hardcore) return Lang.t("Хардкор");
        return switch (gameMode) {
            case 1 -> Lang.t("Творчий");
            case 2 -> Lang.t("Пригоди");
            case 3 -> Lang.t("Спостерігач");
            default -> Lang.t("Виживання");
        };
    }

    /** Складність людською мовою. */
    public String difficultyText() {
        return switch (difficulty) {
            case 0 -> Lang.t("Мирна");
            case 1 -> Lang.t("Легка");
            case 3 -> Lang.t("Складна");
            default -> Lang.t("Нормальна");
        };
    }
}
