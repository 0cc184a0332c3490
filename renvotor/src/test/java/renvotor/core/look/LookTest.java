/*
 * Checks how raw weather codes fold into a few sky kinds, and how a Look picks its mood from the
 * theme, time and weather switches in Settings and from the Mood helpers. Everything runs offline
 * on fixed hours and skies.
 */
package renvotor.core.look;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import renvotor.core.Settings;

class LookTest {

    @Test
    void weatherCodesGroupIntoSkies() {
        // Codes between the listed ones are not checked, so only these exact values and their
        // groups are pinned down.
        assertEquals(Weather.Sky.CLEAR, Weather.sky(0));
        assertEquals(Weather.Sky.CLOUDY, Weather.sky(3));
        assertEquals(Weather.Sky.FOG, Weather.sky(48));
        assertEquals(Weather.Sky.RAIN, Weather.sky(61));
        assertEquals(Weather.Sky.HEAVY_RAIN, Weather.sky(65));
        assertEquals(Weather.Sky.SNOW, Weather.sky(75));
        // 61/65 and 80/82 fall into the same pair of skies, RAIN and HEAVY_RAIN, and both 75 and
        // 86 give SNOW.
        assertEquals(Weather.Sky.RAIN, Weather.sky(80));
        assertEquals(Weather.Sky.HEAVY_RAIN, Weather.sky(82));
        assertEquals(Weather.Sky.SNOW, Weather.sky(86));
        assertEquals(Weather.Sky.STORM, Weather.sky(95));
    }

    @Test
    void moodFollowsTheSwitchesTimeAndWeather() {
        Settings s = new Settings();
        s.accent = "green";
        Look look = new Look(s);
        // The switches are changed after the Look is built and still take effect, so mood() reads
        // the Settings at call time rather than copying them.
        s.dynamicTheme = false;
        assertEquals("green", look.mood(12).accent());
        s.dynamicTheme = true;
        s.dynamicTime = true;
        s.dynamicWeather = false;
        // With the time switch on and the weather switch off, the mood is exactly the time-only
        // mood for that hour; at 7 its accent is amber.
        assertEquals(Mood.byTime(23), look.mood(23));
        assertEquals("amber", look.mood(7).accent());

        Mood rainyNight = Mood.byWeather(Weather.Sky.RAIN, false);
        assertEquals("violet", rainyNight.accent());
        assertEquals(Mood.Scene.RAIN, rainyNight.scene());
        // The combined mood at 23 on a clear night has no scene, while at 12 on a clear day it
        // shows the sun.
        assertEquals(Mood.Scene.NONE, Mood.combined(23, Weather.Sky.CLEAR, false).scene());
        assertEquals(Mood.Scene.SUN, Mood.combined(12, Weather.Sky.CLEAR, true).scene());
        // withScene overrides the scene of an existing mood: "off" clears it and "snow" replaces
        // rain with snow.
        assertEquals(Mood.Scene.NONE, Mood.withScene(rainyNight, "off").scene());
        assertEquals(Mood.Scene.SNOW, Mood.withScene(rainyNight, "snow").scene());
    }
}
