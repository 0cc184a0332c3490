/*
 * Reads a Minecraft NBT file into a read-only tree of nodes whose payload is a boxed number, a
 * string, a primitive array, a list or an insertion-ordered map. read checks for gzip, reads the
 * compound root, and hands off to payload, which recurses by tag type until the stream has been
 * consumed. get, the iterator and the readers fall back to the shared EMPTY node or to the
 * caller's default, so lookups can be chained without null checks.
 */
package renvotor.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Тег NBT Minecraft (level.dat, playerdata/*.dat) лише для читання. Як і {@link Json}, {@link #get}
 * ніколи не повертає null: відсутній тег дає порожній вузол, чиї читачі віддають значення за
 * замовчуванням.
 */
public final class Nbt implements Iterable<Nbt> {

    /**
     * The null payload makes every reader return its default, and get on it returns EMPTY again.
     */
    private static final Nbt EMPTY = new Nbt(null);

    /** Number, String, byte[]/int[]/long[], List&lt;Nbt&gt;, Map&lt;String,Nbt&gt; або null. */
    private final Object value;

    private Nbt(Object value) {
        this.value = value;
    }

    /** Кореневий compound файла: стиснутого gzip або ні. */
    public static Nbt read(Path file) throws IOException {
        try (InputStream raw = new BufferedInputStream(Files.newInputStream(file))) {
            // Marking two bytes lets the gzip magic be peeked and then rewound, so both compressed
            // and plain files are read from their first byte.
            raw.mark(2);
            // Only the gzip magic 0x1f 0x8b selects decompression.
            boolean gzip = raw.read() == 0x1f && raw.read() == 0x8b;
            raw.reset();
            DataInputStream in = new DataInputStream(gzip ? new GZIPInputStream(raw) : raw);
            // The root tag's type byte must be 10, a compound.
            int type = in.readByte();
            if (type != 10) throw new IOException("NBT: корінь не compound");
            // The root tag's name is read and discarded.
            in.readUTF();
            return payload(in, type);
        }
    }

    /**
     * Type IDs 1 to 6 map to Byte, Short, Integer, Long, Float and Double; 8 is a modified-UTF-8
     * string read by readUTF; 7, 11 and 12 are length-prefixed arrays; 9 and 10 recurse into this
     * method.
     */
    private static Nbt payload(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: return new Nbt(in.readByte());
            case 2: return new Nbt(in.readShort());
            case 3: return new Nbt(in.readInt());
            case 4: return new Nbt(in.readLong());
            case 5: return new Nbt(in.readFloat());
            case 6: return new Nbt(in.readDouble());
            case 7: {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new Nbt(a);
            }
            case 8: return new Nbt(in.readUTF());
            case 9: {
                int inner = in.readByte();
                int n = in.readInt();
                // The list header gives the element type first, then the count; clamping to 0
                // keeps the ArrayList constructor from throwing on a negative count, and the loop
                // then reads nothing.
                List<Nbt> list = new ArrayList<>(Math.max(0, n));
                for (int i = 0; i < n; i++) list.add(payload(in, inner));
                return new Nbt(list);
            }
            case 10: {
                Map<String, Nbt> map = new LinkedHashMap<>();
                // A compound is a run of (type, name, payload) entries ended by type 0; a repeated
                // name keeps the last payload.
                for (int t; (t = in.readByte()) != 0; ) {
                    String name = in.readUTF();
                    map.put(name, payload(in, t));
                }
                return new Nbt(map);
            }
            case 11: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new Nbt(a);
            }
            case 12: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new Nbt(a);
            }
            default: throw new IOException("NBT: невідомий тип тегу " + type);
        }
    }

    /** Дочірній тег compound-а, або порожній вузол. */
    public Nbt get(String name) {
        if (!(value instanceof Map<?, ?> map)) return EMPTY;
        // Every value put into a map by payload is an Nbt, so this cast holds for parsed trees.
        Nbt n = (Nbt) map.get(name);
        return n == null ? EMPTY : n;
    }

    /** Елемент списку, або порожній вузол. */
    public Nbt get(int index) {
        if (!(value instanceof List<?> list) || index < 0 || index >= list.size()) return EMPTY;
        return (Nbt) list.get(index);
    }

    /** Елементи списку; для решти — нічого. */
    @SuppressWarnings("unchecked")
    @Override public Iterator<Nbt> iterator() {
        return value instanceof List<?> list ? ((List<Nbt>) list).iterator() : Collections.emptyIterator();
    }

    public int size() {
        return value instanceof List<?> list ? list.size() : value instanceof Map<?, ?> map ? map.size() : 0;
    }

    public String string(String def) {
        // Numbers of any width are rendered with toString, so a Byte 1 gives "1"; arrays, lists,
        // compounds and EMPTY give def.
        return value instanceof String s ? s : value instanceof Number n ? n.toString() : def;
    }

    /**
     * Any numeric tag is converted with the standard Number narrowing, so asInt on a Long keeps
     * its low 32 bits and on a Double drops the fraction.
     */
    public long asLong(long def)       { return value instanceof Number n ? n.longValue() : def; }
    public int asInt(int def)          { return value instanceof Number n ? n.intValue() : def; }
    public double asDouble(double def) { return value instanceof Number n ? n.doubleValue() : def; }
}
