/*
 * Turns Log4j XML events, which may span several lines, into single text lines and passes every
 * other line through unchanged. feed buffers lines from one whose trimmed text starts an event tag
 * until one ending with the closing tag, returning null meanwhile. render then reads the thread,
 * level and timestamp attributes from the opening tag and the message and throwable bodies. The
 * buffer is per instance, so each output stream needs its own LogXml.
 */
package renvotor.core;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Складає події Log4j у XML (так гра пише в stdout з конфігом логів Mojang) у звичайні рядки
 * {@code [HH:mm:ss] [потік/РІВЕНЬ]: повідомлення}. Рядки не з XML проходять як є.
 */
public final class LogXml {

    /**
     * Matches name="value" pairs; quotes inside a value arrive escaped as &quot;, which unescape
     * restores for the thread.
     */
    private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    /** Незакінчена подія або null. */
    private StringBuilder event;

    /** Рядок для показу, або null, поки подія ще не закінчилася. */
    public String feed(String line) {
        if (event == null) {
            if (!line.trim().startsWith("<log4j:Event")) return line;
            event = new StringBuilder();
        }
        event.append(line).append('\n');
        // An event that opens and closes on the same line is rendered at once.
        if (!line.trim().endsWith("</log4j:Event>")) return null;
        String xml = event.toString();
        event = null;
        return render(xml);
    }

    private static String render(String xml) {
        // Only the text before the first '>' is searched for attributes; Math.max turns a missing
        // '>' into an empty head.
        String head = xml.substring(0, Math.max(0, xml.indexOf('>')));
        String thread = "", level = "", time = "";
        Matcher m = ATTR.matcher(head);
        while (m.find()) {
            switch (m.group(1)) {
                case "thread" -> thread = unescape(m.group(2));
                case "level" -> level = m.group(2);
                case "timestamp" -> {
                    try {
                        // A non-numeric timestamp leaves time empty, giving "[] [thread/LEVEL]:
                        // ...".
                        time = TIME.format(Instant.ofEpochMilli(Long.parseLong(m.group(2))));
                    } catch (NumberFormatException ignored) {
                        // без часу
                    }
                }
                default -> { }
            }
        }
        // For thread="main", level="INFO" and message "hi" this gives "[HH:mm:ss] [main/INFO]:
        // hi", with the time in the system zone.
        String out = "[" + time + "] [" + thread + "/" + level + "]: " + text(xml, "log4j:Message");
        String thrown = text(xml, "log4j:Throwable");
        // An empty or missing throwable adds no second line.
        return thrown.isEmpty() ? out : out + "\n" + thrown;
    }

    /** Вміст тега: секції CDATA злиті (зокрема розбиті на «]]>»), звичайний текст розекранований. */
    private static String text(String xml, String tag) {
        int from = xml.indexOf("<" + tag + ">");
        int to = xml.indexOf("</" + tag + ">");
        if (from < 0 || to < from) return "";
        // The 2 skips the "<" and ">" around the tag name.
        String body = xml.substring(from + tag.length() + 2, to);
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < body.length()) {
            int c = body.indexOf("<![CDATA[", i);
            if (c < 0) {
                out.append(unescape(body.substring(i)));
                break;
            }
            out.append(unescape(body.substring(i, c)));
            // 9 is the length of "<![CDATA["; CDATA content is copied raw, only text outside it is
            // unescaped, and an unclosed section runs to the end.
            int end = body.indexOf("]]>", c + 9);
            if (end < 0) end = body.length();
            out.append(body, c + 9, end);
            // For "<![CDATA[a]]]]><![CDATA[>b]]>" the first section yields "a]]" and the second
            // ">b", joining to "a]]>b".
            i = Math.min(body.length(), end + 3);
        }
        return out.toString().strip();
    }

    private static String unescape(String s) {
        // "&amp;" is replaced last so "&amp;lt;" becomes "&lt;" instead of "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
