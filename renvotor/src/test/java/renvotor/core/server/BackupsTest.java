/*
 * Builds a small server folder whose world and Nether dimension follow level-name in
 * server.properties, then checks what a backup archive holds, where it is written, and that
 * pruning keeps only the newest archive even after the world is renamed. The archive folder comes
 * from the root set through Dirs.setRoot, outside the server folder.
 */
package renvotor.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;

class BackupsTest {

    @Test
    void archivesTheWorldWithItsDimensionsOutsideTheServerAndKeepsTheNewest(@TempDir Path tmp) throws Exception {
        // Dirs.setRoot points the launcher's data root into the temporary folder, which is where
        // the archives end up.
        Dirs.setRoot(tmp.resolve("root"));
        ServerInstance srv = new ServerInstance();
        srv.dir = tmp.resolve("srv").toString();
        Files.createDirectories(srv.path().resolve("lobby/region"));
        Files.createDirectories(srv.path().resolve("lobby_nether"));
        Files.writeString(srv.path().resolve("server.properties"), "level-name=lobby\n");
        Files.writeString(srv.path().resolve("lobby/level.dat"), "x");
        Files.writeString(srv.path().resolve("lobby/session.lock"), "lock");
        Files.writeString(srv.path().resolve("lobby_nether/level.dat"), "n");

        Path first = Backups.create(srv, null).file();
        assertFalse(first.startsWith(srv.path()));
        try (ZipFile zip = new ZipFile(first.toFile())) {
            // The archive holds the world and its lobby_nether sibling under their folder names,
            // without session.lock and without an entry for the empty region folder.
            assertEquals(List.of("lobby/level.dat", "lobby_nether/level.dat"),
                    zip.stream().map(e -> e.getName()).sorted().toList());
        }
        // Waits over a second so the second archive is made at a later time than the first.
        Thread.sleep(1100);
        Path second = Backups.create(srv, null).file();
        // Keeping 1 leaves only the newest archive, so the first one is removed.
        Backups.prune(srv, 1);
        try (Stream<Path> left = Files.list(second.getParent())) {
            assertEquals(List.of(second), left.toList());
        }
        // the world is renamed: the newest archive stays, whatever its name
        Files.setLastModifiedTime(second, FileTime.fromMillis(System.currentTimeMillis() - 60_000));
        Files.move(srv.path().resolve("lobby"), srv.path().resolve("arena"));
        Files.writeString(srv.path().resolve("server.properties"), "level-name=arena\n");
        Path third = Backups.create(srv, null).file();
        Backups.prune(srv, 1);
        try (Stream<Path> left = Files.list(second.getParent())) {
            // After the rename the new archive has a different world name, yet it is still the one
            // kept, so pruning goes by age and not by name.
            assertEquals(List.of(third), left.toList());
        }
    }
}
