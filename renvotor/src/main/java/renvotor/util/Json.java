/*
 * Represents one JSON value as a tree node: a kind tag plus a payload that is a Boolean, the text
 * of a number or string, a list of child nodes, or an insertion-ordered map of them. parse runs
 * the nested Parser, a recursive-descent reader over one string with a shared cursor. get calls
 * lead to other nodes or the shared MISSING node, and the readers turn any node into a default
 * instead of failing. put, add, remove and truncate change the same lists and maps that write
 * later walks to produce compact or indented text.
 */
package renvotor.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Вузол JSON: об'єкт, масив, рядок, число, логічне, null — або «відсутній».
 *
 * <p>{@link #get(String)} ніколи не повертає null: відсутній ключ, інший тип чи індекс поза
 * межами дають вузол MISSING, чиї читачі повертають значення за замовчуванням, тож ланцюжки
 * на кшталт {@code j.get("a").get(0).string("")} не падають. Об'єкти зберігають порядок ключів.
 * Числа зберігаються текстом, тож {@code long} не втрачає точності.
 */
public final class Json implements Iterable<Json> {

    /**
     * MISSING and NULL are kept apart so exists() can tell an absent key from an explicit null,
     * though write prints both as null.
     */
    private enum Kind { MISSING, NULL, BOOL, NUMBER, STRING, ARRAY, OBJECT }

    /**
     * One instance is shared by every failed lookup; because its kind is neither OBJECT nor ARRAY,
     * put and add on it throw through map() and list() instead of changing the shared node.
     */
    private static final Json MISSING = new Json(Kind.MISSING, null);

    private final Kind kind;
    /** Boolean, String (текст числа чи рядок), List&lt;Json&gt; або Map&lt;String,Json&gt;. */
    private final Object value;

    private Json(Kind kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public static Json object() { return new Json(Kind.OBJECT, new LinkedHashMap<String, Json>()); }
    public static Json array()  { return new Json(Kind.ARRAY, new ArrayList<Json>()); }
    public static Json nul()    { return new Json(Kind.NULL, null); }

    /** Розбирає будь-яке значення JSON; на хибному тексті — unchecked {@link IllegalArgumentException}. */
    public static Json parse(String text) {
        // Whitespace is skipped on both sides of the single value, and anything left after it is
        // an error, so "1 2" fails at position 2.
        Parser p = new Parser(text);
        p.space();
        Json j = p.value();
        p.space();
        if (p.i < text.length()) throw p.error("зайві символи");
        return j;
    }

    // ---- навігація ----

    public Json get(String key) {
        // A lookup on a non-object or an absent key gives MISSING, so the caller can keep chaining
        // calls.
        if (kind != Kind.OBJECT) return MISSING;
        Json j = map().get(key);
        return j == null ? MISSING : j;
    }

    public Json get(int index) {
        // Out-of-range indexes, negative ones included, and non-arrays give MISSING rather than an
        // exception.
        if (kind != Kind.ARRAY || index < 0 || index >= list().size()) return MISSING;
        return list().get(index);
    }

    /** Елементи масиву — живі вузли; для решти типів — нічого. */
    @Override public Iterator<Json> iterator() {
        return kind == Kind.ARRAY ? list().iterator() : Collections.emptyIterator();
    }

    public int size() {
        return kind == Kind.ARRAY ? list().size() : kind == Kind.OBJECT ? map().size() : 0;
    }

    /** Ключі об'єкта в порядку вставки (копія — можна змінювати вузол під час обходу). */
    public Collection<String> keys() {
        return kind == Kind.OBJECT ? new ArrayList<>(map().keySet()) : new ArrayList<>();
    }

    public boolean has(String key) { return kind == Kind.OBJECT && map().containsKey(key); }
    public boolean exists()        { return kind != Kind.MISSING; }
    public boolean isObject()      { return kind == Kind.OBJECT; }
    public boolean isArray()       { return kind == Kind.ARRAY; }
    public boolean isString()      { return kind == Kind.STRING; }

    // ---- читання ----

    /** Рядок; число чи логічне — своїм текстом; null, відсутнє, об'єкт, масив — {@code def}. */
    public String string(String def) {
        // Numbers come back with their source text, so 1.50 reads as "1.50", not "1.5".
        return switch (kind) {
            case STRING, NUMBER -> (String) value;
            case BOOL -> value.toString();
            default -> def;
        };
    }

    public String string() { return string(""); }

    public long asLong(long def) {
        // number() also accepts numeric strings, so "42" gives 42; BigDecimal.longValue drops any
        // fraction, so 4.9 gives 4, and booleans give def.
        BigDecimal n = number();
        return n == null ? def : n.longValue();
    }

    public int asInt(int def) {
        BigDecimal n = number();
        return n == null ? def : n.intValue();
    }

    public double asDouble(double def) {
        BigDecimal n = number();
        return n == null ? def : n.doubleValue();
    }

    public boolean asBool(boolean def) {
        if (kind == Kind.BOOL) return (Boolean) value;
        if (kind == Kind.STRING) {
            // The text is trimmed and compared ignoring case, so " TRUE " reads as true; any other
            // string falls through to def.
            if ("true".equalsIgnoreCase(((String) value).trim())) return true;
            if ("false".equalsIgnoreCase(((String) value).trim())) return false;
        }
        return def;
    }

    /** Масив — текст кожного елемента; одиночний рядок — список з одного; інакше порожньо. */
    public List<String> strings() {
        List<String> out = new ArrayList<>();
        // A string node has no elements, so the loop below adds nothing for it; nulls, objects and
        // arrays inside an array are skipped because string(null) returns null for them.
        if (kind == Kind.STRING) out.add((String) value);
        for (Json j : this) {
            String s = j.string(null);
            if (s != null) out.add(s);
        }
        return out;
    }

    /** Число або числовий рядок (поблажливо); інакше null. */
    private BigDecimal number() {
        if (kind != Kind.NUMBER && kind != Kind.STRING) return null;
        try {
            // Surrounding spaces in a numeric string are tolerated, and text BigDecimal rejects
            // counts as not a number.
            return new BigDecimal(((String) value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- запис ----

    public Json put(String key, Json v)    { map().put(key, v == null ? nul() : v); return this; }
    /**
     * Every put overload ends in put(String, Json), which goes through map(), so calling any of
     * them on a non-object throws IllegalStateException; a null string is stored as JSON null, and
     * re-putting an existing key keeps its original position in the LinkedHashMap.
     */
    public Json put(String key, String v)  { return put(key, v == null ? nul() : new Json(Kind.STRING, v)); }
    /**
     * A long is stored as its exact decimal text, so values beyond double precision survive a
     * round trip.
     */
    public Json put(String key, long v)    { return put(key, new Json(Kind.NUMBER, Long.toString(v))); }
    public Json put(String key, double v)  { return put(key, num(v)); }
    public Json put(String key, boolean v) { return put(key, new Json(Kind.BOOL, v)); }
    /** Число, логічне, рядок, вузол або null. */
    public Json put(String key, Object v)  { return put(key, of(v)); }

    /**
     * Every add overload ends here and needs an array, since list() throws for other kinds.
     */
    public Json add(Json v)    { list().add(v == null ? nul() : v); return this; }
    public Json add(String v)  { return add(v == null ? nul() : new Json(Kind.STRING, v)); }
    public Json add(long v)    { return add(new Json(Kind.NUMBER, Long.toString(v))); }
    public Json add(double v)  { return add(num(v)); }
    public Json add(boolean v) { return add(new Json(Kind.BOOL, v)); }

    public void remove(String key) {
        if (kind == Kind.OBJECT) map().remove(key);
    }

    /** Лишає перші {@code n} елементів масиву. */
    public void truncate(int n) {
        // For an array of 5, n = 2 clears indexes 2 to 4; n at or above the size changes nothing,
        // and a negative n is clamped to 0 and empties the array.
        if (kind == Kind.ARRAY && n < list().size()) list().subList(Math.max(0, n), list().size()).clear();
    }

    private static Json num(double v) {
        // JSON has no literal for NaN or infinity, so those become null.
        if (Double.isNaN(v) || Double.isInfinite(v)) return nul();
        // Цілі числа — без «.0».
        String text = v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
        return new Json(Kind.NUMBER, text);
    }

    private static Json of(Object v) {
        // The order of checks matters: Double and Float go through num before the general Number
        // case. Other Number types are cut to longValue, and any other object is stored as a
        // string from its toString.
        if (v == null) return nul();
        if (v instanceof Json j) return j;
        if (v instanceof Boolean b) return new Json(Kind.BOOL, b);
        if (v instanceof Double || v instanceof Float) return num(((Number) v).doubleValue());
        if (v instanceof BigDecimal d) return new Json(Kind.NUMBER, d.toString());
        if (v instanceof Number n) return new Json(Kind.NUMBER, Long.toString(n.longValue()));
        return new Json(Kind.STRING, v.toString());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Json> map() {
        // Guards every write to an object and its internal reads, so a mutator used on the wrong
        // kind fails at once instead of with a ClassCastException.
        if (kind != Kind.OBJECT) throw new IllegalStateException("не об'єкт JSON: " + kind);
        return (Map<String, Json>) value;
    }

    @SuppressWarnings("unchecked")
    private List<Json> list() {
        if (kind != Kind.ARRAY) throw new IllegalStateException("не масив JSON: " + kind);
        return (List<Json>) value;
    }

    // ---- вивід ----

    /** Компактний JSON. */
    @Override public String toString() { return write(false); }

    public String pretty() { return write(true); }

    public String write(boolean pretty) {
        StringBuilder out = new StringBuilder();
        write(out, pretty, 0);
        return out.toString();
    }

    /**
     * Recursion depth follows the nesting of the tree, and depth only controls indentation when
     * pretty is set.
     */
    private void write(StringBuilder out, boolean pretty, int depth) {
        switch (kind) {
            case MISSING, NULL -> out.append("null");
            case BOOL, NUMBER -> out.append(value);
            case STRING -> quote(out, (String) value);
            case ARRAY -> {
                out.append('[');
                int n = 0;
                for (Json j : list()) {
                    // The comma comes before every element but the first, and then the line break,
                    // so no trailing comma is written.
                    if (n++ > 0) out.append(',');
                    indent(out, pretty, depth + 1);
                    j.write(out, pretty, depth + 1);
                }
                // Empty containers get no closing newline, so they print as [] and {} in both
                // modes.
                if (n > 0) indent(out, pretty, depth);
                out.append(']');
            }
            case OBJECT -> {
                out.append('{');
                int n = 0;
                for (Map.Entry<String, Json> e : map().entrySet()) {
                    if (n++ > 0) out.append(',');
                    indent(out, pretty, depth + 1);
                    quote(out, e.getKey());
                    out.append(pretty ? ": " : ":");
                    e.getValue().write(out, pretty, depth + 1);
                }
                if (n > 0) indent(out, pretty, depth);
                out.append('}');
            }
        }
    }

    private static void indent(StringBuilder out, boolean pretty, int depth) {
        // Each nesting level adds two spaces after a newline; in compact mode nothing is written.
        if (pretty) out.append('\n').append("  ".repeat(depth));
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        out.append('"');
    }

    // ---- розбір ----

    private static final class Parser {
        /**
         * The parsing methods read at cursor i and leave it just past what they consumed, so the
         * caller can call space() or expect() next.
         */
        final String s;
        int i;

        Parser(String s) {
            // Null input fails as a parse error, the same unchecked exception parse documents.
            if (s == null) throw new IllegalArgumentException("JSON: порожній текст");
            this.s = s;
        }

        IllegalArgumentException error(String what) {
            // The reported position is the cursor at the time the error is built.
            return new IllegalArgumentException("JSON: " + what + " на позиції " + i);
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        char peek() {
            // Reaching the end of the text inside a value always ends up here, so unterminated
            // input fails as "unexpected end".
            if (i >= s.length()) throw error("несподіваний кінець");
            return s.charAt(i);
        }

        void expect(char c) {
            if (peek() != c) throw error("очікувалось '" + c + "'");
            i++;
        }

        Json value() {
            char c = peek();
            switch (c) {
                // Duplicate keys keep the last value, because each one is put into the same map.
                case '{': {
                    i++;
                    Json o = object();
                    space();
                    if (peek() == '}') { i++; return o; }
                    while (true) {
                        space();
                        // Keys must be quoted, because string() expects '"'; after a trailing
                        // comma it finds '}' and fails.
                        String key = string();
                        space();
                        expect(':');
                        space();
                        o.map().put(key, value());
                        space();
                        if (peek() == ',') { i++; continue; }
                        expect('}');
                        return o;
                    }
                }
                case '[': {
                    i++;
                    Json a = array();
                    space();
                    // After a trailing comma, value() sees ']', scans an empty number, and fails
                    // in the BigDecimal check.
                    if (peek() == ']') { i++; return a; }
                    while (true) {
                        space();
                        a.list().add(value());
                        space();
                        if (peek() == ',') { i++; continue; }
                        expect(']');
                        return a;
                    }
                }
                case '"':
                    return new Json(Kind.STRING, string());
                default:
                    // Literals are matched as prefixes at the cursor.
                    if (s.startsWith("true", i))  { i += 4; return new Json(Kind.BOOL, true); }
                    if (s.startsWith("false", i)) { i += 5; return new Json(Kind.BOOL, false); }
                    if (s.startsWith("null", i))  { i += 4; return nul(); }
                    int start = i;
                    while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
                    String text = s.substring(start, i);
                    try {
                        new BigDecimal(text);
                    } catch (NumberFormatException e) {
                        // Resetting the cursor makes the error point at where the bad token
                        // starts.
                        i = start;
                        throw error("неочікуваний символ");
                    }
                    return new Json(Kind.NUMBER, text);
            }
        }

        String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = peek();
                i++;
                // An unescaped quote ends the string, and any other character except a backslash
                // is copied as is.
                if (c == '"') return out.toString();
                if (c != '\\') { out.append(c); continue; }
                char e = peek();
                i++;
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        if (i + 4 > s.length()) throw error("обірваний \\u");
                        try {
                            out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("хибний \\u");
                        }
                        i += 4;
                    }
                    // Any other escaped character is appended as itself, which covers \", \\ and
                    // \/.
                    default -> out.append(e);
                }
            }
        }
    }
}
