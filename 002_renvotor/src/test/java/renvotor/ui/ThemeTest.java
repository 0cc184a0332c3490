package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The premium, release and holiday locks of the themes: a locked theme falls back to the default. */
class ThemeTest {

    @AfterEach
    void unpaid() {
        Theme.PREMIUM = false;
        Theme.PREMIUM_TIER = 0;
        Theme.applyTheme("midnight");
    }

    @Test
    void withoutPremiumEveryPaidThemeFallsBackToTheDefault() {
        Theme.applyTheme("forest");
        assertEquals("forest", Theme.currentId());
        for (var s : Theme.PREMIUM_SKINS) {
            Theme.applyTheme(s.id());
            assertEquals("midnight", Theme.currentId(), s.id());
            assertEquals(Theme.skin("midnight").bg(), Theme.BG);
        }
        for (var s : Theme.EVENT_SKINS) {
            Theme.applyTheme(s.id());
            assertEquals("midnight", Theme.currentId(), s.id());
            assertNull(Theme.ICONS);
        }
        assertEquals("midnight", Theme.usable("no-such-theme").id());
    }

    @Test
    void premiumOpensThemesByReleaseDateAndTier() {
        LocalDate today = Theme.today();
        for (int tier = 1; tier <= 2; tier++) {
            Theme.PREMIUM = true;
            Theme.PREMIUM_TIER = tier;
            for (var s : Theme.PREMIUM_SKINS) {
                LocalDate day = Theme.release(s);
                // Преміум+ gets a new theme a week early.
                boolean open = day == null || !today.isBefore(tier >= 2 ? day.minusDays(7) : day);
                Theme.applyTheme(s.id());
                assertEquals(open ? s.id() : "midnight", Theme.currentId(), s.id() + " tier " + tier);
            }
            for (var s : Theme.EVENT_SKINS) {
                Theme.applyTheme(s.id());
                assertEquals(s.event().active(today, tier) ? s.id() : "midnight", Theme.currentId());
            }
        }
    }

    @Test
    void holidayWindowsComeBackEveryYearAndOpenAWeekEarlierForPremiumPlus() {
        Theme.Event halloween = Theme.skin("halloween").event();
        assertTrue(halloween.active(LocalDate.of(2026, 10, 25), 1));
        assertTrue(halloween.active(LocalDate.of(2031, 11, 1), 1));
        assertFalse(halloween.active(LocalDate.of(2026, 11, 2), 2));
        assertFalse(halloween.active(LocalDate.of(2026, 10, 18), 1));
        assertTrue(halloween.active(LocalDate.of(2026, 10, 18), 2));

        // A window across the new year.
        Theme.Event winter = Theme.skin("newyear").event();
        assertTrue(winter.active(LocalDate.of(2027, 1, 5), 1));
        assertTrue(winter.active(LocalDate.of(2026, 12, 31), 1));
        assertFalse(winter.active(LocalDate.of(2027, 1, 11), 2));
        assertFalse(winter.active(LocalDate.of(2026, 12, 15), 1));
        assertTrue(winter.active(LocalDate.of(2026, 12, 15), 2));
        assertFalse(winter.to().isBefore(Theme.today()));
    }
}
