package renvotor.core.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Розбір рядків консолі сервера: текст без префікса часу й потоку, входи й виходи гравців. */
public final class ServerLog {

    private static final Pattern ANSI = Pattern.compile("\u001B\\[[;\\d]*[A-Za-z]");
    /**
     * Префікс із квадратних дужок перед «: »: vanilla «[12:00:00] [Server thread/INFO]: »,
     * Paper «[12:00:00 INFO]: », Forge «[..] [main/INFO] [net.minecraft…/]: ».
     */
    private static final Pattern PREFIX = Pattern.compile("^(?:\\[[^\\]]*\\] ?)+: ?");
    private static final String NICK = "([A-Za-z0-9_]{1,16})(?: \\(formerly known as [^)]*\\))?";
    private static final Pattern JOINED = Pattern.compile("^" + NICK + " joined the game");
    private static final Pattern LEFT = Pattern.compile("^" + NICK + " left the game");

    private ServerLog() {}

    /** Сам текст повідомлення; "" для порожнього рядка. */
    public static String tail(String line) {
        if (line == null || line.isBlank()) return "";
        String s = ANSI.matcher(line).replaceAll("");
        return PREFIX.matcher(s).replaceFirst("").trim();
    }

    /** Нік гравця, що зайшов; null — рядок не про це. */
    public static String joined(String line) {
        return nick(JOINED, line);
    }

    /** Нік гравця, що вийшов; null — рядок не про це. */
    public static String left(String line) {
        return nick(LEFT, line);
    }

    private static String nick(Pattern p, String line) {
        Matcher m = p.matcher(tail(line));
        return m.find() ? m.group(1) : null;
    }
}
