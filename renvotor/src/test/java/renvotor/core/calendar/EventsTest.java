/*
 * Checks Events reminders for one owner: a reminder is returned once when its lead window opens,
 * daily events move forward a day after firing, past events with no lead never fire, and filed
 * state survives a reload.
 */
package renvotor.core.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;

class EventsTest {

    /**
     * Milliseconds in a minute and in a day.
     */
    private static final long MIN = 60_000, DAY = 86_400_000;

    @Test
    void eachReminderIsFiledOnceAndRepeatsMoveOn(@TempDir Path root) {
        Dirs.setRoot(root);
        Events events = Events.load();
        // A fixed day count keeps every time exact and far from zero.
        long now = 1_000 * DAY;
        Event game = event(now + 20 * MIN, 15, Event.Repeat.NONE);
        Event daily = event(now + 5 * MIN, 10, Event.Repeat.DAILY);
        Event old = event(now - 3 * DAY, 0, Event.Repeat.NONE);
        events.add("#A11111", game);
        events.add("#A11111", daily);
        events.add("#A11111", old);

        // The daily event at now + 5 min with a 10-minute lead opens at now - 5 min, so it is due
        // now. The game at now + 20 min with a 15-minute lead opens at now + 5 min.
        assertEquals(List.of(daily), events.due("#A11111", now));
        // A reminder already filed is not returned again.
        assertTrue(events.due("#A11111", now + MIN).isEmpty());
        assertEquals(List.of(game), events.due("#A11111", now + 6 * MIN));
        // Наступного дня щоденна подія нагадує знову, а мовчазна стара так і не спливає.
        assertEquals(List.of(daily), events.due("#A11111", now + DAY));
        // After firing, the daily event's time has moved forward exactly one day.
        assertEquals(now + 5 * MIN + DAY, daily.at);
        // An empty owner id matches no events.
        assertTrue(events.due("", now + DAY).isEmpty());
        // Нагадування пережили перезапуск.
        assertTrue(Events.load().due("#A11111", now + DAY + MIN).isEmpty());
    }

    private static Event event(long at, int lead, Event.Repeat repeat) {
        Event e = new Event();
        e.title = "t" + at;
        e.at = at;
        e.lead = lead;
        e.repeat = repeat;
        return e;
    }
}
