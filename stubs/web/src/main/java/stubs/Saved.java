package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Part of the stand-in host, not the product: the state a real host keeps across a restart (the
 * cabinet's accounts and devices, Microsoft refresh tokens, uploaded skins), one JSON file in the
 * stand folder with a part per stand-in, written when it changes and read back when the stand
 * program starts. A stand started by the tests ({@link Stand#up()}) keeps nothing and starts empty.
 */
final class Saved {

    private static final Map<String, Consumer<JSONObject>> READERS = new LinkedHashMap<>();
    private static final JSONObject ALL = new JSONObject();
    private static Path file;

    private Saved() {}

    /** The stand-in's part is handed to {@code reader} when the stand program starts. */
    static synchronized void keep(String part, Consumer<JSONObject> reader) {
        READERS.put(part, reader);
    }

    /** Reads the file back (if there is one) and keeps every later change in it. */
    static void open(Path at) throws IOException {
        JSONObject saved = Files.exists(at) ? new JSONObject(Files.readString(at)) : new JSONObject();
        synchronized (Saved.class) {
            file = at;
            for (String part : saved.keySet()) ALL.put(part, saved.get(part));
        }
        READERS.forEach((part, reader) -> reader.accept(saved.optJSONObject(part, new JSONObject())));
    }

    static synchronized void write(String part, JSONObject state) {
        if (file == null) return;
        ALL.put(part, state);
        try {
            Path temp = file.resolveSibling(file.getFileName() + ".part");
            Files.writeString(temp, ALL.toString());
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            System.out.println("[stand] not saved: " + e);
        }
    }
}
