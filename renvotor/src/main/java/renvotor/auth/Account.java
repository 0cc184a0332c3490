package renvotor.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Акаунт гравця: офлайн-нік або вхід через Microsoft.
 * Поля відкриті — їх читають GameRunner, панелі й сховище.
 */
public final class Account {

    /** Запас до кінця токена: сесію продовжуємо трохи заздалегідь. */
    private static final long MARGIN_MS = 5 * 60_000L;

    /** true — Microsoft, false — офлайн. */
    public boolean microsoft;
    /** Нік у Minecraft. */
    public String name = "";
    public String uuid = "";
    /** Токен служб Minecraft; в офлайн-акаунта — заглушка. */
    public String accessToken = "0";
    /** Токен Microsoft для продовження сесії. */
    public String refreshToken = "";
    /** Коли скінчиться accessToken, мс від епохи. */
    public long expiresAt;
    /** Ідентифікатор Xbox; може бути порожнім. */
    public String xuid = "";

    public boolean isMicrosoft() { return microsoft; }

    /** Сесія Microsoft скінчилась (чи скінчиться за кілька хвилин). Офлайн — ніколи. */
    public boolean tokenExpired() {
        return microsoft && System.currentTimeMillis() >= expiresAt - MARGIN_MS;
    }

    /** Тип користувача для гри (${user_type}). */
    public String userType() {
        return microsoft ? "msa" : "legacy";
    }

    /** Офлайн-акаунт: UUID гра сама виводить із ніка так само. */
    public static Account offline(String nick) {
        Account a = new Account();
        a.name = nick.trim();
        a.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + a.name).getBytes(StandardCharsets.UTF_8)).toString();
        return a;
    }

    /** null — нік годиться, інакше пояснення, що не так. */
    public static String validateNick(String nick) {
        String n = nick == null ? "" : nick.trim();
        if (n.length() < 3 || n.length() > 16) return Lang.t("Нік — від 3 до 16 символів.");
        if (!n.matches("[A-Za-z0-9_]+")) return Lang.t("У ніку лише латинські літери, цифри та «_».");
        return null;
    }

    Json toJson() {
        return Json.object()
                .put("type", microsoft ? "microsoft" : "offline")
                .put("name", name)
                .put("uuid", uuid)
                .put("accessToken", accessToken)
                .put("refreshToken", refreshToken)
                .put("expiresAt", expiresAt)
                .put("xuid", xuid);
    }

    static Account fromJson(Json j) {
        Account a = new Account();
        a.microsoft = "microsoft".equals(j.get("type").string(""));
        a.name = j.get("name").string("");
        a.uuid = j.get("uuid").string("");
        a.accessToken = j.get("accessToken").string("0");
        a.refreshToken = j.get("refreshToken").string("");
        a.expiresAt = j.get("expiresAt").asLong(0);
        a.xuid = j.get("xuid").string("");
        return a;
    }
}
