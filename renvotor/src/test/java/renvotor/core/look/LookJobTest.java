/*
 * Looks a town up by name and back again from a point near it, then refreshes a Look in the
 * background with weather as the only thing driving the theme. The test blocks on a latch that the
 * refresh callback releases, then checks that the reported mood is the one Mood.byWeather gives
 * for the fetched weather.
 */
package renvotor.core.look;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import renvotor.core.Settings;

class LookJobTest {

    @Test
    void aFoundTownGivesTheWeatherThatPicksTheMood() throws Exception {
        stubs.Stand.up();
        Weather.Place place = Weather.find("Львів");
        assertEquals("Львів, Україна", place.title());
        // A point 0.1 degrees of latitude away from the found town still resolves to the same town
        // name.
        assertEquals("Львів", Weather.reverse(place.lat() + 0.1, place.lon()).name());

        Settings s = new Settings();
        s.dynamicTheme = true;
        s.dynamicWeather = true;
        // With the time switch off, the hour given to mood(12) below plays no part, so the mood
        // must equal the weather-only one.
        s.dynamicTime = false;
        s.weatherLat = place.lat();
        s.weatherLon = place.lon();
        Look.forget();
        Look look = new Look(s);
        CountDownLatch got = new CountDownLatch(1);
        look.refreshAsync(now -> got.countDown());
        // If the callback never fires within 20 seconds, the assertion message is whatever
        // look.failure() holds, which shows why the refresh failed.
        assertTrue(got.await(20, TimeUnit.SECONDS), look.failure());
        Weather.Now now = look.weather();
        assertEquals(Mood.byWeather(now.sky(), now.day()), look.mood(12));
    }
}
