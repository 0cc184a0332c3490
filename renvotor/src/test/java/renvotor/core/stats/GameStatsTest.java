/*
 * Feeds GameStats hand-built sessions timed relative to today in the system zone. It checks the
 * totals, day streaks, the per-day, per-hour, per-build, per-loader and per-mod breakdowns, and
 * the time formatter. A session that crosses midnight must be split between the two days and the
 * hours it covers.
 */
package renvotor.core.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;

class GameStatsTest {

    static long at(LocalDate day, int hour, int minute) {
        // Local wall time in the system zone, so day and hour buckets line up with
        // LocalDate.now().
        return day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static Session s(long start, long seconds, int exit, String build, String loader, List<String> mods) {
        // Only start, duration, exit code, build, loader and mods vary. The build goes into two
        // positions, and the version is always 1.20.1.
        return new Session("#A12345", "me", "Steve", build, build, "1.20.1", loader, start, seconds, exit, mods, null);
    }

    @Test
    void sumsStreaksAndSplitsAcrossMidnight() {
        LocalDate today = LocalDate.now();
        GameStats g = new GameStats(List.of(
                s(at(today.minusDays(6), 10, 0), 600, 0, "Old", "VANILLA", List.of()),
                s(at(today.minusDays(4), 10, 0), 1200, 0, "Pack", "FABRIC", List.of("sodium")),
                s(at(today.minusDays(3), 10, 0), 1800, 1, "Pack", "FABRIC", List.of("sodium", "jei")),
                // 23:30 позавчора на годину: пів години кожному дню
                s(at(today.minusDays(2), 23, 30), 3600, 0, "Pack", "FABRIC", List.of("sodium")),
                s(at(today.minusDays(1), 12, 0), 60, 0, "Old", "VANILLA", List.of())));

        // 7260 = 600+1200+1800+3600+60, and the average is 7260/5 = 1452. Only one session exited
        // with 1, which counts as the single crash.
        assertEquals(7260, g.totalSeconds);
        assertEquals(5, g.sessions);
        assertEquals(1452, g.averageSeconds);
        assertEquals(3600, g.longestSeconds);
        assertEquals(1, g.crashes);
        // Days -6, -4, -3, -2 and -1 are active, five in all. Days -4 through yesterday are an
        // unbroken run of 4, which counts as the current streak even though nothing was played
        // today.
        assertEquals(5, g.activeDays);
        assertEquals(4, g.streakNow);
        assertEquals(4, g.streakBest);
        // The 23:30 session gives 1800 to the day before yesterday and 1800 to yesterday, and with
        // yesterday's 60 that day makes 1860. Hour 23 gets only the 1800 before midnight.
        assertEquals(1800L, g.byDay.get(today.minusDays(2)));
        assertEquals(1860L, g.byDay.get(today.minusDays(1)));
        assertEquals(1800, g.byHour[23]);
        // Pack totals 1200+1800+3600 = 6600 and sorts first, and FABRIC is shown as Fabric. sodium
        // is in those same three sessions, while jei is only in the 1800 one.
        assertEquals(new GameStats.Bar("Pack", 6600), g.byBuild.get(0));
        assertEquals(new GameStats.Bar("Fabric", 6600), g.byLoader.get(0));
        assertEquals(new GameStats.Bar("sodium", 6600), g.topMod());
        assertEquals(new GameStats.Bar("jei", 1800), g.byMod.get(1));
    }

    @Test
    void streakBreaksAfterAMissedDayAndEmptyHasNoTopMod() {
        LocalDate today = LocalDate.now();
        GameStats g = new GameStats(List.of(
                s(at(today.minusDays(5), 9, 0), 60, 0, "", "", List.of()),
                s(at(today.minusDays(4), 9, 0), 60, 0, "", "", List.of()),
                s(at(today.minusDays(2), 9, 0), 60, 0, "", "", List.of())));
        // With days -5, -4 and -2, neither today nor yesterday was played, so the current streak
        // is 0 and the best is the 2-day run.
        assertEquals(0, g.streakNow);
        assertEquals(2, g.streakBest);
        // An empty build label falls back to the version.
        assertEquals("1.20.1", g.byBuild.get(0).label());
        // With no sessions there is no top mod, and the first start is 0.
        assertNull(new GameStats(List.of()).topMod());
        assertEquals(0, new GameStats(List.of()).firstStart);
    }

    @Test
    void timeIsMinutesThenHoursAndMinutesThenHours() {
        // Seconds are dropped, so 59 s is 0 minutes and 3 h 20 min 5 s ignores the 5. Whole hours
        // omit the minutes, and at 120 hours the 30 remaining minutes are not shown.
        assertEquals("0 хв", GameStats.time(59));
        assertEquals("45 хв", GameStats.time(45 * 60));
        assertEquals("3 год 20 хв", GameStats.time(3 * 3600 + 20 * 60 + 5));
        assertEquals("2 год", GameStats.time(7200));
        assertEquals("120 год", GameStats.time(120 * 3600 + 1800));
    }
}
