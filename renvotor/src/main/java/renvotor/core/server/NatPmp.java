package renvotor.core.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renvotor.util.OS;

/** Локальні адреси, шлюз із таблиці маршрутів і клієнт NAT-PMP (RFC 6886) для роутера. */
public final class NatPmp {

    public static final int PORT = 5351;
    private static final Pattern IPV4 = Pattern.compile("\\b(\\d{1,3}(?:\\.\\d{1,3}){3})\\b");

    /** Відповідь роутера на прокидання: зовнішній порт і скільки секунд триматиме. */
    public record Mapping(int externalPort, long lifetime) {}

    private NatPmp() {}

    /** IPv4-адреси цього комп'ютера в локальній мережі, спершу справжні мережеві карти. */
    public static List<String> localAddresses() {
        List<String> good = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp() || nic.isLoopback() || nic.isVirtual()) continue;
                String n = (nic.getName() + " " + nic.getDisplayName()).toLowerCase(Locale.ROOT);
                boolean virtual = n.matches(".*(docker|veth|vbox|virtualbox|vmnet|vmware|tun|tap|br-|hyper-v|zerotier|tailscale).*");
                for (InetAddress a : Collections.list(nic.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                        (virtual ? rest : good).add(a.getHostAddress());
                    }
                }
            }
        } catch (IOException ignored) {
            // без мережевих карт — порожній список
        }
        good.addAll(rest);
        return good;
    }

    /** Типові шлюзи IPv4 з таблиці маршрутів системи; порожній список, якщо не вдалося. */
    public static List<String> fromRoutingTable() {
        try {
            if (OS.LINUX && Files.isReadable(Path.of("/proc/net/route"))) {
                return linuxRoutes(Files.readAllLines(Path.of("/proc/net/route")));
            }
            String out = run(OS.WINDOWS ? new String[] {"route", "print", "-4"}
                    : new String[] {"netstat", "-rn", "-f", "inet"});
            List<String> gws = new ArrayList<>();
            for (String line : out.split("\\R")) {
                String t = line.trim();
                // Windows: «0.0.0.0  0.0.0.0  <шлюз> …»; macOS: «default  <шлюз> …»
                boolean route = OS.WINDOWS ? t.startsWith("0.0.0.0") : t.startsWith("default");
                if (!route) continue;
                Matcher m = IPV4.matcher(OS.WINDOWS ? t.substring(7) : t);
                while (m.find()) {
                    String ip = m.group(1);
                    if (!ip.equals("0.0.0.0") && !gws.contains(ip)) {
                        gws.add(ip);
                        break;
                    }
                }
            }
            return gws;
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }

    /** /proc/net/route: рядок з Destination 00000000 — типовий маршрут; адреси шістнадцяткові, байти задом наперед. */
    static List<String> linuxRoutes(List<String> lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 3 || !f[1].equals("00000000") || f[2].equals("00000000")) continue;
            try {
                long g = Long.parseLong(f[2], 16);
                String ip = (g & 0xff) + "." + (g >> 8 & 0xff) + "." + (g >> 16 & 0xff) + "." + (g >> 24 & 0xff);
                if (!out.contains(ip)) out.add(ip);
            } catch (NumberFormatException ignored) {
                // заголовок чи сміття
            }
        }
        return out;
    }

    private static String run(String... cmd) throws IOException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            p.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return out;
    }

    /** Зовнішня адреса роутера (операція 0); null — роутер не відповідає по NAT-PMP. */
    public static String externalAddress(String gateway) {
        byte[] r = request(gateway, new byte[] {0, 0}, 12);
        if (r == null) return null;
        return (r[8] & 0xff) + "." + (r[9] & 0xff) + "." + (r[10] & 0xff) + "." + (r[11] & 0xff);
    }

    /** Прокидає TCP-порт (операція 2); lifetime 0 — прибрати. null — роутер відмовив чи мовчить. */
    public static Mapping map(String gateway, int internalPort, int externalPort, long lifetime) {
        ByteBuffer b = ByteBuffer.allocate(12);
        b.put((byte) 0).put((byte) 2).putShort((short) 0)
                .putShort((short) internalPort).putShort((short) externalPort).putInt((int) lifetime);
        byte[] r = request(gateway, b.array(), 16);
        if (r == null) return null;
        ByteBuffer in = ByteBuffer.wrap(r);
        return new Mapping(in.getShort(10) & 0xffff, in.getInt(12) & 0xffffffffL);
    }

    /** Запит із повторами 250, 500, 1000 мс; відповідь лише з кодом успіху. */
    private static byte[] request(String gateway, byte[] body, int size) {
        try (DatagramSocket socket = new DatagramSocket()) {
            InetSocketAddress to = new InetSocketAddress(InetAddress.getByName(gateway), PORT);
            for (int wait = 250; wait <= 1000; wait *= 2) {
                socket.send(new DatagramPacket(body, body.length, to));
                socket.setSoTimeout(wait);
                byte[] buf = new byte[16];
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (reply.getLength() < size || (buf[1] & 0xff) != 128 + body[1]) continue;
                return buf[2] == 0 && buf[3] == 0 ? buf : null;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
