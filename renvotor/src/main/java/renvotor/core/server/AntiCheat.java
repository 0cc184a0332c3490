package renvotor.core.server;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import renvotor.core.cloud.Cloud;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Коли гравець заходить на сервер, питає кабінет, що той знає про його клієнт: лаунчер
 * гравця сам повідомляє кабінету знайдені чит-моди. Знайшлися — попередження в консоль, а
 * якщо так налаштовано — кік.
 */
public final class AntiCheat {

    private AntiCheat() {}

    /** Кличеться на кожен рядок кожного сервера, тож сама лише розпізнає вхід; мережа — у своєму потоці. */
    public static void line(Servers servers, String serverId, String line, Consumer<String> log) {
        String nick = ServerLog.joined(line);
        if (nick == null) return;
        Thread t = new Thread(() -> check(servers, serverId, nick, log), "anticheat");
        t.setDaemon(true);
        t.start();
    }

    private static void check(Servers servers, String serverId, String nick, Consumer<String> log) {
        Json record;
        try {
            record = Cloud.attestOf(nick);
        } catch (IOException | RuntimeException e) {
            // гравця кабінет не знає — сказати нічого
            return;
        }
        List<String> cheats = record.get("cheats").strings();
        if (cheats.isEmpty()) return;
        ServerInstance s = servers.find(serverId);
        String text = Lang.t("Античит: у гравця ") + nick + Lang.t(" є чит-моди — ") + String.join(", ", cheats);
        log.accept((s == null ? "" : "[" + s.name + "] ") + text);
        ServerProcess p = servers.running(serverId);
        if (p == null) return;
        p.log(text);
        if (s != null && s.kickCheaters) p.send("kick " + nick + " " + Lang.t("Чит-моди: ") + String.join(", ", cheats));
    }
}
