package renvotor.core.server;

import java.io.IOException;
import java.util.List;

import renvotor.util.Lang;

/**
 * Решает, КАК пускать сервер из дома: копировать адрес туннеля или
 * открыть порт на роутере вручную.
 */
public final class StartAdvice {

    public enum Way { TUNNEL, UPNP, MANUAL }

    public record Advice(Way way, String localIp, String gateway,
                         int port, String address, String routerModelHint) {
        /** true, если без настроек роутера всё равно не обойтись — только port-forwarding. */
        public boolean needsRouter() { return way == Way.MANUAL; }
    }

    private StartAdvice() {}

    public static Advice gather(ServerInstance instance, String address) {
        int port = port(instance);
        String ip = localIp();
        String gw = gateway();
        // Only the PLAYIT provider gives TUNNEL. Otherwise a router that opens ports itself
        // (UPnP or NAT-PMP) gives UPNP, and only without one is the router set up by hand.
        if (instance.dnsProviderKind() == DynamicDns.Provider.PLAYIT)
            return new Advice(Way.TUNNEL, ip, gw, port, address, hint(gw));
        if (PortMapper.available())
            return new Advice(Way.UPNP, ip, gw, port, address, hint(gw));
        // без туннеля остаётся только ручная настройка роутера
        return new Advice(Way.MANUAL, ip, gw, port, address, hint(gw));
    }

    public static int port(ServerInstance instance) {
        try {
            // 25565 is used both when the key is absent and when server.properties cannot be read
            // at all.
            return ServerProperties.read(instance.path()).getInt("server-port", 25565);
        } catch (IOException e) { return 25565; }
    }

    public static String localIp() {
        var ips = NatPmp.localAddresses();
        // Callers get an empty string, never null, when no local address is found. Only the first
        // address is used.
        return ips.isEmpty() ? "" : ips.get(0);
    }

    public static String gateway() {
        var gws = NatPmp.fromRoutingTable();
        return gws.isEmpty() ? "" : gws.get(0);
    }

    /** По адресу шлюза — на каком экране роутера искать «Перенаправление портов»:
        у каждой марки раздел называется и живёт по-своему. */
    public static String hint(String gateway) {
        // The gateway must match exactly. Any unlisted address, including an empty one, gives an
        // empty hint.
        if (gateway == null) return "";
        return switch (gateway) {
            case "192.168.1.1" -> Lang.t("TP-Link, Keenetic чи Huawei: «Переадресация портов»");
            case "192.168.31.1" -> Lang.t("Xiaomi: «Дополнительно» → «Переадресация портов»");
            case "192.168.0.1" -> Lang.t("TP-Link чи D-Link: «Переадресация» → «Виртуальные серверы»");
            case "192.168.8.1" -> Lang.t("Huawei: «Дополнительные функции» → «Виртуальный сервер»");
            case "192.168.50.1" -> Lang.t("ASUS: «Интернет» → «Переадресация портов»");
            case "192.168.100.1" -> Lang.t("Sagemcom чи Zyxel: «NAT» → «Port Forwarding»");
            default -> "";
        };
    }
}
