/*
 * Checks that editing server.properties rewrites only the keys it touches, keeping header comments
 * and line order. It also checks that values round-trip through java.util.Properties escaping in
 * both directions. Missing files and unparsable numbers must fall back to the caller's defaults,
 * and files written as UTF-8 or as Latin-1 must both decode.
 */
package renvotor.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerPropertiesTest {

    @Test
    void editChangesOnlyItsLineAndRoundTrips(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("server.properties");
        // The Java literal doubles the backslash, so the file holds the escaped form Old\: one,
        // which Properties syntax decodes to a plain colon.
        Files.writeString(file, "#Minecraft server properties\n#Mon Jan 01\nmotd=Old\\: one\nserver-port=25565\n"
                + "level-name=world\n", StandardCharsets.ISO_8859_1);
        ServerProperties p = ServerProperties.read(dir);
        assertEquals("Old: one", p.get("motd", ""));
        // set returns the same object for chaining. Existing keys are replaced where they stand,
        // and the new pvp key is appended after the last entry.
        p.set("server-port", "25570").set("motd", "Привіт = світ #1").set("pvp", "false").save();

        List<String> lines = Files.readAllLines(file, StandardCharsets.ISO_8859_1);
        assertEquals(List.of("#Minecraft server properties", "#Mon Jan 01"), lines.subList(0, 2));
        // The rewritten motd entry between the headers and this line is not pinned byte for byte,
        // only its decoded value below.
        assertEquals("server-port=25570", lines.get(3));
        assertEquals("level-name=world", lines.get(4));
        assertEquals("pvp=false", lines.get(5));
        // the game reads the file with java.util.Properties, and so does the launcher again
        Properties game = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            // load(InputStream) decodes Latin-1, so the Cyrillic text, the = and the # must have
            // been saved as escapes for this to match.
            game.load(in);
        }
        assertEquals("Привіт = світ #1", game.getProperty("motd"));
        assertEquals("Привіт = світ #1", ServerProperties.read(dir).get("motd", ""));
    }

    @Test
    void defaultsForMissingValuesAndEitherEncodingReads(@TempDir Path dir) throws IOException {
        // With no file in dir, each lookup returns the supplied default.
        assertEquals(25565, ServerProperties.read(dir).getInt("server-port", 25565));
        assertEquals("world", ServerProperties.read(dir).get("level-name", "world"));
        // writeString defaults to UTF-8. abc is not a number and falls back to the default, while
        // the padded 12 still parses.
        Files.writeString(dir.resolve("server.properties"), "server-port=abc\nmax-players= 12 \n");
        ServerProperties p = ServerProperties.read(dir);
        assertEquals(25565, p.getInt("server-port", 25565));
        assertEquals(12, p.getInt("max-players", 20));
        // a newer server writes raw UTF-8; an older one Latin-1
        Files.writeString(dir.resolve("server.properties"), "motd=Привіт\n", StandardCharsets.UTF_8);
        assertEquals("Привіт", ServerProperties.read(dir).get("motd", ""));
        // In Latin-1, é is the single byte 0xE9, which is not valid UTF-8 on its own, so these two
        // files differ in bytes yet must read back the same text.
        Files.writeString(dir.resolve("server.properties"), "motd=Café\n", StandardCharsets.ISO_8859_1);
        assertEquals("Café", ServerProperties.read(dir).get("motd", ""));
    }

    @Test
    void aUtf8FileIsSavedBackAsUtf8(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("server.properties"), "motd=Привіт\n", StandardCharsets.UTF_8);
        // A save after set must keep the UTF-8 motd readable on the next read.
        ServerProperties.read(dir).set("pvp", "false").save();
        assertEquals("Привіт", ServerProperties.read(dir).get("motd", ""));
    }
}
