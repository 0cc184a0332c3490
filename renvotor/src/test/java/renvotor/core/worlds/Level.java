/*
 * Writes test worlds under <game>/saves/<folder>: a 4096-byte region file, a session.lock and a
 * gzip-compressed level.dat in binary NBT form. write builds the frame, a root compound holding a
 * Data compound, and hands the stream to a Body that fills Data. world and oldWorld supply two
 * such bodies and share data for the common fields. Each named tag is a type byte followed by a
 * writeUTF name, the two-byte length and name that NBT expects.
 */
package renvotor.core.worlds;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

/** Writes a world folder with a gzip NBT level.dat, as the game lays it out (test data). */
public final class Level {

    private Level() {}

    /** A modern world: seed in WorldGenSettings, plus tags the reader must step over. */
    public static Path world(Path game, String folder, String name, int mode, long seed, long lastPlayed) throws IOException {
        return write(game, folder, out -> {
            tag(out, 9, "ServerBrands");
            // A list of strings (element type 8) with two elements; list elements carry no names.
            out.writeByte(8);
            out.writeInt(2);
            out.writeUTF("vanilla");
            out.writeUTF("fabric");
            tag(out, 11, "WanderingTraderId");
            // An int array: the length 4, then the four ints.
            out.writeInt(4);
            for (int i = 0; i < 4; i++) out.writeInt(i);
            tag(out, 10, "WorldGenSettings");
            tag(out, 4, "seed");
            out.writeLong(seed);
            tag(out, 1, "bonus_chest");
            out.writeByte(0);
            // The first zero is the bonus_chest value, and the second closes WorldGenSettings.
            out.writeByte(0);
            data(out, name, mode, lastPlayed);
            tag(out, 10, "Version");
            tag(out, 8, "Name");
            out.writeUTF("1.20.1");
            tag(out, 3, "Id");
            out.writeInt(3465);
            // Closes Version; write adds the end bytes for Data and the root.
            out.writeByte(0);
        });
    }

    /** An old world: RandomSeed, no Version. */
    static Path oldWorld(Path game, String folder, String name, long seed) throws IOException {
        return write(game, folder, out -> {
            // The old layout puts RandomSeed straight in Data and has no Version compound.
            tag(out, 4, "RandomSeed");
            out.writeLong(seed);
            data(out, name, 1, 0);
        });
    }

    /**
     * A lambda type allowed to throw IOException, which the stream writes need and a plain
     * Consumer would not allow.
     */
    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private static Path write(Path game, String folder, Body body) throws IOException {
        Path dir = Files.createDirectories(game.resolve("saves").resolve(folder));
        Files.createDirectories(dir.resolve("region"));
        // 4096 zero bytes, so a world's size is above 4096, as WorldsTest checks.
        Files.write(dir.resolve("region/r.0.0.mca"), new byte[4096]);
        // WorldsTest checks that copying a world does not carry this file over.
        Files.writeString(dir.resolve("session.lock"), "☃");
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(dir.resolve("level.dat"))))) {
            tag(out, 10, "");
            tag(out, 10, "Data");
            body.write(out);
            // Two end tags: one closes Data and one closes the root compound.
            out.writeByte(0);
            out.writeByte(0);
        }
        return dir;
    }

    private static void data(DataOutputStream out, String name, int mode, long lastPlayed) throws IOException {
        tag(out, 8, "LevelName");
        out.writeUTF(name);
        // WorldsTest reads mode 1 as "Творчий", difficulty 3 as "Складна" and allowCommands 1 as
        // cheats on.
        tag(out, 3, "GameType");
        out.writeInt(mode);
        tag(out, 1, "Difficulty");
        out.writeByte(3);
        tag(out, 1, "hardcore");
        out.writeByte(0);
        tag(out, 1, "allowCommands");
        out.writeByte(1);
        tag(out, 4, "LastPlayed");
        out.writeLong(lastPlayed);
    }

    private static void tag(DataOutputStream out, int type, String name) throws IOException {
        out.writeByte(type);
        out.writeUTF(name);
    }
}
