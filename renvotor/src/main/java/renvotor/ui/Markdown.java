package renvotor.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Відповіді помічника приходять у Markdown; Swing показує HTML. Тут — переклад потрібної
 * частини: абзаци, заголовки, списки, блоки коду, **жирний**, *курсив* і `код`.
 */
final class Markdown {

    private static final Pattern HEADING = Pattern.compile("#{1,6}\\s+(.*)");
    private static final Pattern BULLET = Pattern.compile("[-*•]\\s+(.*)");
    private static final Pattern NUMBERED = Pattern.compile("\\d+[.)]\\s+(.*)");
    private static final Pattern BOLD = Pattern.compile("\\*\\*(.+?)\\*\\*|__(.+?)__");
    private static final Pattern ITALIC = Pattern.compile("(?<![\\w*])\\*(?!\\s)(.+?)(?<!\\s)\\*(?!\\w)|(?<!\\w)_(?!\\s)(.+?)(?<!\\s)_(?!\\w)");

    private Markdown() {}

    /** Текст для вставки в HTML-мітку: без розмітки, яку Swing прочитав би. */
    static String escape(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                case '\'' -> b.append("&#39;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    /** Колір для атрибута HTML: «#rrggbb». */
    static String hex(Color c) {
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /** Markdown → тіло HTML (без &lt;html&gt;); увесь текст екранується. */
    static String html(String markdown) {
        StringBuilder out = new StringBuilder();
        StringBuilder para = new StringBuilder();
        String list = null;
        // Рядки блоку коду, що збирається; null — поза блоком.
        List<String> code = null;
        for (String line : (markdown == null ? "" : markdown).split("\r?\n", -1)) {
            String t = line.strip();
            if (t.startsWith("```")) {
                list = close(out, para, list);
                if (code != null) code(out, code);
                code = code == null ? new ArrayList<>() : null;
                continue;
            }
            if (code != null) {
                code.add(line);
                continue;
            }
            Matcher m;
            if (t.isEmpty()) {
                list = close(out, para, list);
            } else if ((m = HEADING.matcher(t)).matches()) {
                list = close(out, para, list);
                out.append("<p><b>").append(inline(m.group(1))).append("</b></p>");
            } else if ((m = BULLET.matcher(t)).matches() || (m = NUMBERED.matcher(t)).matches()) {
                // Пункти одного виду йдуть в один список; інший вид починає новий.
                String kind = BULLET.matcher(t).matches() ? "ul" : "ol";
                close(out, para, kind.equals(list) ? null : list);
                if (!kind.equals(list)) out.append('<').append(kind).append('>');
                list = kind;
                out.append("<li>").append(inline(m.group(1))).append("</li>");
            } else {
                if (list != null) list = close(out, para, list);
                if (para.length() > 0) para.append("<br>");
                para.append(inline(t));
            }
        }
        close(out, para, list);
        // Недописаний (ще стрімиться) блок коду показується як є.
        if (code != null) code(out, code);
        return out.toString();
    }

    /**
     * Блок коду моноширинним шрифтом, рядок у рядок. Не &lt;pre&gt;: той у Swing не переноситься
     * й обрізає довгі рядки журналу; тут переносяться, а відступ на початку рядка лишається.
     */
    private static void code(StringBuilder out, List<String> lines) {
        out.append("<p><code>");
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int indent = line.length() - line.stripLeading().length();
            if (i > 0) out.append("<br>");
            out.append("&nbsp;".repeat(indent)).append(escape(line.stripLeading()));
        }
        out.append("</code></p>");
    }

    /** Дописує абзац, що збирався, і закриває відкритий список; повертає null (списку вже нема). */
    private static String close(StringBuilder out, StringBuilder para, String list) {
        if (para.length() > 0) {
            out.append("<p>").append(para).append("</p>");
            para.setLength(0);
        }
        if (list != null) out.append("</").append(list).append('>');
        return null;
    }

    /** Рядок усередині абзацу: `код` лишається як є, поза ним — жирний і курсив. */
    private static String inline(String text) {
        String[] parts = text.split("`", -1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // Непарні шматки — між зворотними лапками; непарна кількість лапок лишає останню як є.
            if (i % 2 == 1 && i < parts.length - 1) {
                b.append("<code>").append(escape(parts[i])).append("</code>");
                continue;
            }
            if (i % 2 == 1) b.append('`');
            String s = BOLD.matcher(escape(parts[i])).replaceAll(r -> "<b>" + Matcher.quoteReplacement(
                    r.group(1) != null ? r.group(1) : r.group(2)) + "</b>");
            s = ITALIC.matcher(s).replaceAll(r -> "<i>" + Matcher.quoteReplacement(
                    r.group(1) != null ? r.group(1) : r.group(2)) + "</i>");
            b.append(s);
        }
        return b.toString();
    }
}
