/*
 * Checks how Release.newer orders version strings, and how Changelog.merged and Changelog.newest
 * combine a local release list with a feed list.
 */
package renvotor.core.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ReleaseTest {

    @Test
    void versionsCompareByNumberPartsWithPreReleasesFirst() {
        // Number parts compare as numbers, so 10 beats 9, and a missing part counts as zero, so
        // 1.2 equals 1.2.0. A release outranks its own pre-releases, and beta.10 beats beta.2 by
        // number.
        assertTrue(Release.newer("1.2.10", "1.2.9"));
        assertFalse(Release.newer("1.2.9", "1.2.10"));
        assertFalse(Release.newer("1.2", "1.2.0"));
        assertTrue(Release.newer("1.3", "1.2.99"));
        assertTrue(Release.newer("1.3.0", "1.3.0-beta.2"));
        assertTrue(Release.newer("1.3.0-beta.10", "1.3.0-beta.2"));
        assertFalse(Release.newer("1.3.0-rc", "1.3.0"));
        assertFalse(Release.newer("1.2.4", "1.2.4"));
    }

    @Test
    void theFeedGivesTheFileAndOnlyNewerDownloadableReleasesAreOffered() {
        List<Release> all = Changelog.merged(
                List.of(new Release("1.2.4", "2026-01-01", "Old", List.of("a"), "", 0, "")),
                List.of(new Release("1.2.4", null, "", List.of(), "https://x/1.2.4.jar", 5, "ab"),
                        new Release("1.3.0", null, "Soon", List.of(), "", 0, ""),
                        new Release("1.2.10", null, "Fix", List.of(), "https://x/1.2.10.jar", 9, "")));
        // The merged list runs newest first, with one entry per version.
        assertEquals(List.of("1.3.0", "1.2.10", "1.2.4"), all.stream().map(Release::version).toList());
        // For a version in both lists, the local date, title and notes stay, while the download
        // fields come from the feed.
        assertEquals(new Release("1.2.4", "2026-01-01", "Old", List.of("a"), "https://x/1.2.4.jar", 5, "ab"),
                all.get(2));
        // 1.3.0 is newer but has no download, so 1.2.10 is offered instead.
        assertEquals("1.2.10", Changelog.newest(all, "1.2.4").version());
        // From 1.2.10 the only newer release cannot be downloaded, so nothing is offered.
        assertNull(Changelog.newest(all, "1.2.10"));
    }
}
