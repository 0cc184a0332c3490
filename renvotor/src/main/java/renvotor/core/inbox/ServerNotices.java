package renvotor.core.inbox;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renvotor.core.server.ServerLog;
import renvotor.util.Lang;

/**
 * Сповіщення з консолі власних серверів і з логу своєї гри: заявки в друзі через чат
 * («!friend #G73821») і відповіді на них шепотом ({@code tell}).
 *
 * <p>Відповідь господаря несе машинну мітку {@code [RenvoTor:<REPLY>:<код>:<ім'я>]}, яку
 * {@link #answerIn} знаходить у лозі гри того, хто просився, у будь-якому оформленні шепоту.
 */
public final class ServerNotices {

    public enum Reply { GOT, ACCEPTED, DECLINED }

    /** Відповідь господаря сервера: його номер, ім'я і що він відповів. */
    public record Answer(String code, String name, Reply reply) {}

    /** «<Нік> !friend #G73821» — ванільний, Paper/Spigot і «[Not Secure]» чат. */
    private static final Pattern FRIEND = Pattern.compile(
            "<([A-Za-z0-9_]{1,16})>\\s*!friend\\s+#?([A-Za-z0-9]{2,16})\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG = Pattern.compile(
            "\\[RenvoTor:(GOT|ACCEPTED|DECLINED):(#[A-Za-z0-9]+):([^\\]]{0,64})]");

    private ServerNotices() {}

    /** Сповіщення з рядка консолі сервера або null, якщо рядок нецікавий. */
    public static Notice of(String serverName, String consoleLine) {
        if (consoleLine == null) return null;
        Matcher m = FRIEND.matcher(consoleLine);
        if (m.find()) {
            String nick = m.group(1);
            String code = "#" + m.group(2).toUpperCase(Locale.ROOT);
            return Notice.request(code, nick, Lang.t("Заявка в друзі"),
                    nick + " (" + code + Lang.t(") на сервері «") + serverName
                            + Lang.t("» хоче додати вас у друзі.")).goTo("friends");
        }
        String joined = ServerLog.joined(consoleLine);
        if (joined != null) {
            return Notice.message(Lang.t("На сервер зайшли"),
                    joined + Lang.t(" зайшов на сервер «") + serverName + "»").goTo("server");
        }
        return null;
    }

    /** Шепіт гравцеві: мітка для {@link #answerIn} і речення для людини; до 256 знаків. */
    public static String replyLine(Reply r, String code, String name) {
        String who = name == null ? "" : name.replace("]", "").replace("\n", " ").trim();
        if (who.length() > 64) who = who.substring(0, 64);
        String human = switch (r) {
            case GOT -> Lang.t("Заявку в друзі отримано, господар сервера скоро відповість.");
            case ACCEPTED -> Lang.t("Заявку в друзі прийнято!");
            case DECLINED -> Lang.t("Заявку в друзі відхилено.");
        };
        String line = "[RenvoTor:" + r.name() + ":" + (code == null ? "" : code.trim()) + ":" + who + "] " + human;
        return line.length() > 256 ? line.substring(0, 256) : line;
    }

    /**
     * Рядок власної гри, що показує надіслану заявку: перша відповідь GOT несе номер
     * господаря, під яким і заводиться «надіслана» заявка. Інакше null.
     */
    public static String sentIn(String gameLogLine) {
        Answer a = answerIn(gameLogLine);
        return a != null && a.reply() == Reply.GOT ? a.code() : null;
    }

    /** Відповідь господаря з рядка логу гри або null. */
    public static Answer answerIn(String gameLogLine) {
        if (gameLogLine == null) return null;
        Matcher m = TAG.matcher(gameLogLine);
        if (!m.find()) return null;
        return new Answer(m.group(2).toUpperCase(Locale.ROOT), m.group(3).trim(), Reply.valueOf(m.group(1)));
    }
}
