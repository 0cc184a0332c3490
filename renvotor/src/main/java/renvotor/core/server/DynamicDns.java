package renvotor.core.server;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import renvotor.core.Dirs;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;
import renvotor.util.Secrets;

/**
 * Постійне ім'я для сервера, коли зовнішня адреса змінюється: динамічний DNS (ім'я щоразу
 * наводиться на поточну адресу) або тунель playit.gg. Токени лежать не в servers.json,
 * а зашифровані в dns.json.
 */
public final class DynamicDns {

    public enum Provider {
        NONE("—"), DUCKDNS("Duck DNS"), NOIP("No-IP"), PLAYIT("playit.gg");

        public final String title;

        Provider(String title) {
            this.title = title;
        }

        public static Provider of(String name) {
            try {
                return name == null || name.isBlank() ? NONE : valueOf(name);
            } catch (IllegalArgumentException e) {
                return NONE;
            }
        }
    }

    private DynamicDns() {}

    /** Повне ім'я; "" — без DNS. Для Duck DNS досить піддомену. */
    public static String fullHost(Provider provider, String host) {
        String h = host == null ? "" : host.trim();
        if (provider == Provider.NONE || h.isEmpty()) return "";
        if (provider == Provider.DUCKDNS && !h.contains(".")) return h + ".duckdns.org";
        return h;
    }

    /** Наводить ім'я сервера на адресу ip. true — провайдер прийняв. */
    public static boolean update(ServerInstance s, String ip, Consumer<String> log) {
        Provider p = s.dnsProviderKind();
        String host = s.dnsFullHost();
        if (p == Provider.NONE || p == Provider.PLAYIT || host.isEmpty()) return false;
        String token = token(s);
        if (token.isEmpty()) {
            log.accept(Lang.t("DNS: не задано токен чи пароль — ім'я ") + host + Lang.t(" не оновлено."));
            return false;
        }
        try {
            String answer;
            if (p == Provider.DUCKDNS) {
                answer = Http.get("https://www.duckdns.org/update?domains=" + enc(host.replace(".duckdns.org", ""))
                        + "&token=" + enc(token) + "&ip=" + enc(ip));
            } else {
                String auth = Base64.getEncoder().encodeToString(
                        (s.dnsUser + ":" + token).getBytes(StandardCharsets.UTF_8));
                answer = Http.get("https://dynupdate.no-ip.com/nic/update?hostname=" + enc(host)
                        + "&myip=" + enc(ip), "Authorization", "Basic " + auth);
            }
            String a = answer.trim();
            boolean ok = a.equals("OK") || a.startsWith("good") || a.startsWith("nochg");
            log.accept(ok ? Lang.t("DNS: ") + host + Lang.t(" тепер веде на ") + ip
                    : Lang.t("DNS: провайдер відмовив — ") + a);
            return ok;
        } catch (IOException e) {
            log.accept(Lang.t("DNS: не вдалося оновити ") + host + " — " + e.getMessage());
            return false;
        }
    }

    /**
     * Агент тунелю playit.gg (теку playit/ лаунчера кладе сам користувач); null — його немає.
     * Процес передається ServerProcess як sidecar і зупиняється разом із сервером.
     */
    public static Process startTunnel(ServerInstance s, Consumer<String> log) {
        Path agent = Dirs.root().resolve("playit").resolve(
                OS.WINDOWS ? "playit.exe" : "playit");
        if (!Files.isExecutable(agent)) {
            log.accept(Lang.t("Тунель playit.gg: агента немає в ") + agent.getParent()
                    + Lang.t(" — сервер буде видно лише в локальній мережі."));
            return null;
        }
        try {
            Process p = new ProcessBuilder(List.of(agent.toString(), "--secret", token(s), "start"))
                    .directory(agent.getParent().toFile()).redirectErrorStream(true)
                    .redirectOutput(agent.resolveSibling("playit.log").toFile()).start();
            log.accept(Lang.t("Тунель playit.gg запущено: ") + s.dnsFullHost());
            return p;
        } catch (IOException e) {
            log.accept(Lang.t("Тунель playit.gg не запустився: ") + e.getMessage());
            return null;
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /* ============================== токени ============================== */

    private static Path file() {
        return Dirs.root().resolve("dns.json");
    }

    private static Path keyFile() {
        return Dirs.root().resolve("accounts.key");
    }

    private static synchronized Json secrets() {
        try {
            if (Files.exists(file())) return Json.parse(Dirs.readString(file()));
        } catch (IOException | RuntimeException ignored) {
            // зіпсований файл — як порожній
        }
        return Json.object();
    }

    /** Токен чи пароль провайдера для сервера; "" — не задано. */
    public static String token(ServerInstance s) {
        String stored = secrets().get(s.id).string("");
        try {
            return stored.isEmpty() ? "" : Secrets.decrypt(stored, keyFile());
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    public static synchronized void token(ServerInstance s, String token) throws IOException {
        Json all = secrets();
        if (token == null || token.isBlank()) all.remove(s.id);
        else all.put(s.id, Secrets.encrypt(token.trim(), keyFile()));
        Dirs.writeString(file(), all.pretty());
        Secrets.restrictToOwner(file());
    }
}
