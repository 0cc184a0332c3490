package renvotor.core.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Чи видно сервер з інтернету: місцеві адреси пояснюємо одразу, решту перевіряє сервіс
 * статусу серверів, що стукає до нас ззовні.
 */
public final class AddressCheck {

    public record Result(boolean ok, String message) {}

    private static final String PROBE = "https://api.mcsrvstat.us/3/";
    private static final String MY_IP = "https://api.ipify.org";

    private AddressCheck() {}

    /** address — «host» чи «host:port»; порт з адреси важить більше за port. */
    public static Result check(String address, int port, boolean running) {
        String host = address == null ? "" : address.trim();
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(':') == colon && host.substring(colon + 1).matches("\\d{1,5}")) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        if (host.isEmpty() || host.equalsIgnoreCase("localhost")) {
            return new Result(false, Lang.t("localhost — адреса лише для цього комп'ютера: друзям вона не підійде. ")
                    + Lang.t("Відкрийте порт на роутері, і тут з'явиться зовнішня адреса."));
        }
        Result local = local(host);
        if (local != null) return local;

        Json answer;
        try {
            answer = Http.getJson(PROBE + URLEncoder.encode(host + ":" + port, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return new Result(false, Lang.t("Сервіс перевірки не відповів: ") + e.getMessage());
        }
        String ip = answer.get("ip").string("");
        if (!ip.isEmpty() && !ip.equals(host)) {
            Result behind = local(ip);
            if (behind != null) return behind;
        }
        if (answer.get("online").asBool(false)) {
            Json players = answer.get("players");
            return new Result(true, Lang.t("Сервер видно з інтернету: ") + host + ":" + port
                    + Lang.t(" (гравців ") + players.get("online").asInt(0) + "/" + players.get("max").asInt(0) + ").");
        }
        if (ip.isEmpty()) {
            return new Result(false, Lang.t("Ім'я ") + host + Lang.t(" не веде на жодну адресу: ")
                    + Lang.t("перевірте його в налаштуваннях DNS."));
        }
        String mine = publicIp();
        if (mine != null && !mine.equals(ip)) {
            return new Result(false, host + Lang.t(" веде на ") + ip + Lang.t(", а зовнішня адреса цього комп'ютера — ")
                    + mine + Lang.t(". Оновіть адресу чи DNS-ім'я."));
        }
        if (!running) {
            return new Result(false, Lang.t("Адреса ") + host + Lang.t(" веде на цей комп'ютер, але сервер зараз не відповідає."));
        }
        return new Result(false, Lang.t("Адреса правильна, але порт ") + port
                + Lang.t(" закритий ззовні: роутер не пропускає з'єднання. Прокиньте порт ")
                + port + Lang.t(" (TCP) на цей комп'ютер."));
    }

    /** Пояснення для адреси, яку з інтернету не видно за визначенням; null — адреса публічна. */
    private static Result local(String host) {
        if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return null;
        try {
            InetAddress a = InetAddress.getByName(host);
            byte[] b = a.getAddress();
            boolean cgnat = (b[0] & 0xff) == 100 && (b[1] & 0xc0) == 64;
            if (a.isLoopbackAddress()) {
                return new Result(false, host + Lang.t(" — адреса лише для цього комп'ютера: друзям вона не підійде."));
            }
            if (a.isSiteLocalAddress() || a.isLinkLocalAddress()) {
                return new Result(false, host + Lang.t(" — адреса у вашій локальній мережі: так зайдуть лише ті, ")
                        + Lang.t("хто під'єднаний до вашого роутера. З інтернету її не видно."));
            }
            if (cgnat) {
                return new Result(false, host + Lang.t(" — адреса всередині мережі провайдера (CGNAT): ")
                        + Lang.t("прокинути порт не вийде. Допоможе тунель, наприклад playit.gg."));
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /** Зовнішня адреса цього комп'ютера, як її бачить інтернет; null — не вдалося дізнатися. */
    public static String publicIp() {
        try {
            String ip = Http.get(MY_IP).trim();
            return ip.matches("[0-9a-fA-F.:]+") ? ip : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
