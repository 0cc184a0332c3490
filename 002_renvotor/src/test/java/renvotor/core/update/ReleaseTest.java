package renvotor.core.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReleaseTest {

    @Test
    void versionsCompareByNumberPartsWithPreReleasesFirst() {
        assertTrue(Release.newer("1.2.10", "1.2.9"));
        assertFalse(Release.newer("1.2.9", "1.2.10"));
        assertFalse(Release.newer("1.2", "1.2.0"));
        assertTrue(Release.newer("1.3", "1.2.99"));
        assertTrue(Release.newer("1.3.0", "1.3.0-beta.2"));
        assertTrue(Release.newer("1.3.0-beta.10", "1.3.0-beta.2"));
        assertFalse(Release.newer("1.3.0-rc", "1.3.0"));
        assertFalse(Release.newer("1.2.4", "1.2.4"));
    }
}
