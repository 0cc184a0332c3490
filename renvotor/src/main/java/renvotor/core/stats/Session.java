package renvotor.core.stats;

import java.util.List;

/**
 * Одна зіграна сесія.
 *
 * @param ownerCode номер профілю ({@code ProfileId.current}); "" — без власника
 * @param nick      ім'я облікового запису Minecraft
 * @param buildId   id збірки, "" без збірки
 * @param loader    назва {@code LoaderKind}, напр. "FABRIC"
 * @param start     мить старту в мс — вона ж і ключ сесії
 * @param seconds   тривалість
 * @param exitCode  0 — штатний вихід
 * @param mods      назви модів на момент запуску
 * @param perf      заміри продуктивності, або null
 */
public record Session(String ownerCode, String ownerName, String nick, String buildId, String buildName,
                      String versionId, String loader, long start, long seconds, int exitCode,
                      List<String> mods, Perf perf) {

    public Session {
        // Порожні значення замість null: сесії з диска й хмари читаються без перевірок.
        ownerCode = ownerCode == null ? "" : ownerCode;
        ownerName = ownerName == null ? "" : ownerName;
        nick = nick == null ? "" : nick;
        buildId = buildId == null ? "" : buildId;
        buildName = buildName == null ? "" : buildName;
        versionId = versionId == null ? "" : versionId;
        loader = loader == null ? "" : loader;
        mods = mods == null ? List.of() : List.copyOf(mods);
    }
}
