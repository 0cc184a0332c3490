/*
 * Checks the locks on themes: the static flags Theme.PREMIUM and Theme.PREMIUM_TIER and the date
 * from ServerClock decide whether a theme is applied or replaced by "midnight". These values are
 * shared static state, so the after-each hook restores them. That lets the tests run in any order.
 * Holiday windows are also tested directly through Theme.Event.active with a date and a tier.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import renvotor.core.cloud.ServerClock;

/** The premium, release and holiday locks of the themes: a locked theme falls back to the default. */
class ThemeTest {

    /**
     * Resets the flags, the applied theme and the server clock, all of which are static and would
     * otherwise leak into the next test.
     */
    @AfterEach
    void unpaid() {
        Theme.PREMIUM = false;
        Theme.PREMIUM_TIER = 0;
        Theme.applyTheme("midnight");
        // serverDate moves the server clock, so it is set back to the real time.
        ServerClock.update(System.currentTimeMillis());
    }

    @Test
    void withoutPremiumEveryPaidThemeFallsBackToTheDefault() {
        // forest is expected to apply without premium.
        Theme.applyTheme("forest");
        assertEquals("forest", Theme.currentId());
        for (var s : Theme.PREMIUM_SKINS) {
            Theme.applyTheme(s.id());
            assertEquals("midnight", Theme.currentId(), s.id());
            // The colours follow the fallback theme, not the requested one.
            assertEquals(Theme.skin("midnight").bg(), Theme.BG);
        }
        for (var s : Theme.EVENT_SKINS) {
            Theme.applyTheme(s.id());
            assertEquals("midnight", Theme.currentId(), s.id());
            // A theme that falls back sets no holiday icon set.
            assertNull(Theme.ICONS);
        }
        assertEquals("midnight", Theme.usable("no-such-theme").id());
    }

    @Test
    void releaseAndHolidayDatesFollowTheServersClockAndTheTier() {
        Theme.PREMIUM = true;
        Theme.PREMIUM_TIER = 1;
        // On 25 October, tier 1 is inside the halloween window, so both the theme and its icons
        // apply.
        serverDate(LocalDate.of(2026, 10, 25));
        Theme.applyTheme("halloween");
        assertEquals("halloween", Theme.currentId());
        assertEquals("halloween", Theme.ICONS);

        // Sakura comes out on 20.03.2027; Преміум+ gets it a week early.
        serverDate(LocalDate.of(2027, 3, 15));
        // Five days before release, tier 1 still gets the fallback.
        assertEquals("midnight", Theme.usable("sakura").id());
        // halloween's window is closed in March, even with premium.
        assertEquals("midnight", Theme.usable("halloween").id());
        Theme.PREMIUM_TIER = 2;
        // Tier 2 is inside the week-early window, since 15 March is less than 7 days before the 20
        // March release.
        assertEquals("sakura", Theme.usable("sakura").id());
        Theme.PREMIUM_TIER = 1;
        serverDate(LocalDate.of(2027, 3, 20));
        assertEquals("sakura", Theme.usable("sakura").id());
    }

    private static void serverDate(LocalDate day) {
        // Noon keeps the instant well inside the chosen day in the system time zone.
        ServerClock.update(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    @Test
    void holidayWindowsComeBackEveryYearAndOpenAWeekEarlierForPremiumPlus() {
        Theme.Event halloween = Theme.skin("halloween").event();
        // The window recurs in later years, as the 2031 date shows.
        assertTrue(halloween.active(LocalDate.of(2026, 10, 25), 1));
        assertTrue(halloween.active(LocalDate.of(2031, 11, 1), 1));
        // 2 November is closed even for tier 2, so the early start does not extend the end of the
        // window.
        assertFalse(halloween.active(LocalDate.of(2026, 11, 2), 2));
        assertFalse(halloween.active(LocalDate.of(2026, 10, 18), 1));
        // 18 October is closed for tier 1 but open for tier 2, which opens a week early.
        assertTrue(halloween.active(LocalDate.of(2026, 10, 18), 2));

        // A window across the new year.
        Theme.Event winter = Theme.skin("newyear").event();
        // This window spans 31 December and 5 January, so it wraps across the new year.
        assertTrue(winter.active(LocalDate.of(2027, 1, 5), 1));
        assertTrue(winter.active(LocalDate.of(2026, 12, 31), 1));
        assertFalse(winter.active(LocalDate.of(2027, 1, 11), 2));
        assertFalse(winter.active(LocalDate.of(2026, 12, 15), 1));
        // 15 December opens only for tier 2, which is again a week early.
        assertTrue(winter.active(LocalDate.of(2026, 12, 15), 2));
    }
}
