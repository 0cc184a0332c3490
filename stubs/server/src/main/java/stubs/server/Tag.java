/*
 * Writes a map as a gzip-compressed NBT file with an unnamed root compound, through a .tmp sibling
 * that is then moved over the target.
 */
package stubs.server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Part of the stand-in game server (not the product's code): writes gzip NBT files
 * (level.dat, playerdata) from maps, lists and boxed numbers.
 */
final class Tag {

    private Tag() {}

    static void write(Path file, Map<String, ?> root) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream f = Files.newOutputStream(tmp);
             DataOutputStream out = new DataOutputStream(new GZIPOutputStream(f))) {
            out.writeByte(10);
            out.writeUTF("");
            body(out, root);
        }
        Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static int type(Object v) {
        if (v instanceof Byte || v instanceof Boolean) return 1;
        if (v instanceof Short) return 2;
        if (v instanceof Integer) return 3;
        if (v instanceof Long) return 4;
        if (v instanceof Float) return 5;
        if (v instanceof Double) return 6;
        if (v instanceof String) return 8;
        if (v instanceof List) return 9;
        if (v instanceof Map) return 10;
        // NBT's byte, int and long array tags have no case here, so such values throw.
        throw new IllegalArgumentException("no NBT type for " + v);
    }

    @SuppressWarnings("unchecked")
    private static void body(DataOutputStream out, Object v) throws IOException {
        switch (type(v)) {
            case 1 -> out.writeByte(v instanceof Boolean b ? (b ? 1 : 0) : (Byte) v);
            case 2 -> out.writeShort((Short) v);
            case 3 -> out.writeInt((Integer) v);
            case 4 -> out.writeLong((Long) v);
            case 5 -> out.writeFloat((Float) v);
            case 6 -> out.writeDouble((Double) v);
            case 8 -> out.writeUTF((String) v);
            case 9 -> {
                List<?> list = (List<?>) v;
                out.writeByte(list.isEmpty() ? 0 : type(list.get(0)));
                out.writeInt(list.size());
                for (Object e : list) body(out, e);
            }
            default -> {
                for (Map.Entry<String, ?> e : ((Map<String, ?>) v).entrySet()) {
                    out.writeByte(type(e.getValue()));
                    out.writeUTF(e.getKey());
                    body(out, e.getValue());
                }
                out.writeByte(0);
            }
        }
    }
}
