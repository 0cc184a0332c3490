package renvotor.core.server;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Хто зараз на сервері: з пінгу, а коли там не всі — командою list. */
public final class OnlinePlayers {

    private static final Pattern LIST = Pattern.compile(
            "There are (\\d+) of a max(?: of)? (\\d+) players online:?(.*)");

    private OnlinePlayers() {}

    /** status може бути null. */
    public static List<String> query(ServerProcess server, ServerPing.Status status) {
        if (status != null && status.sample().size() >= status.online()) return status.sample();
        try {
            String reply = server.ask("list", l -> l.contains("players online"), 2000);
            List<String> names = reply == null ? null : parse(reply);
            if (names != null) return names;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return status == null ? List.of() : status.sample();
    }

    /** «There are 2 of a max of 20 players online: Steve, Alex» → [Steve, Alex]. */
    static List<String> parse(String line) {
        Matcher m = LIST.matcher(ServerLog.tail(line));
        if (!m.find()) return null;
        List<String> out = new ArrayList<>();
        for (String n : m.group(3).split(",")) {
            if (!n.isBlank()) out.add(n.trim());
        }
        return out;
    }
}
