/*
 * After stubs.Stand.up() and a temporary root, merges the bundled changelog with the remote feed
 * and downloads the newest release above the current version. It then checks that Updater.pending
 * reports that version with a jar of the release's size, and that progress reached the full size.
 */
package renvotor.core.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Progress;

class UpdateJobTest {

    @Test
    void checkDownloadAndPending(@TempDir Path root) throws Exception {
        stubs.Stand.up();
        Dirs.setRoot(root);
        List<Release> all = Changelog.merged(Changelog.bundled(), Changelog.remote(Updater.FEED));
        assertTrue(all.stream().anyMatch(r -> r.version().equals(Updater.currentVersion())));
        Release newest = Changelog.newest(all, Updater.currentVersion());
        // A one-element array, because the anonymous Progress can capture only effectively final
        // locals; it holds the largest done count reported.
        long[] most = {0};
        Updater.download(newest, new Progress() {
            @Override public void status(String text) {}
            @Override public void bytes(long done, long total) { most[0] = Math.max(most[0], done); }
            @Override public void log(String line) {}
        });
        Updater.Pending pending = Updater.pending();
        assertEquals(newest.version(), pending.version());
        assertEquals(newest.size(), Files.size(pending.jar()));
        assertEquals(newest.size(), most[0]);
    }
}
