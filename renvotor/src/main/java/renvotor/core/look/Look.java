/*
 * Holds the latest weather fact in static volatile fields that every instance shares, and combines
 * it with the instance's Settings to choose a Mood. refreshAsync fills those fields from a daemon
 * thread, and weather(), stale() and mood() read them.
 */
package renvotor.core.look;

import java.io.IOException;
import java.time.LocalTime;
import java.util.function.Consumer;

import renvotor.core.Settings;

/**
 * Runtime state for the living theme: last weather fact plus staleness policy.
 */
public final class Look {

    /** Weather refresh period. */
    public static final long FRESH_MS = 15 * 60_000L;

    private final Settings settings;
    /**
     * forget() clears weather and fetchedAt but leaves failure as it is.
     */
    private static volatile Weather.Now weather;
    private static volatile long fetchedAt;
    private static volatile String failure = "";

    public Look(Settings settings) {
        this.settings = settings;
    }

    public Weather.Now weather() {
        return weather;
    }

    public String failure() {
        return failure;
    }

    public boolean stale(long now) {
        // Stale before any fetch, or once more than FRESH_MS (900000 ms) has passed since the last
        // one.
        return weather == null || now - fetchedAt > FRESH_MS;
    }

    public Mood mood() {
        return mood(LocalTime.now().getHour());
    }

    public Mood mood(int hour) {
        if (!settings.dynamicTheme) return Mood.plain(settings.accent);
        // With weather enabled but not yet fetched, fact is null and the time-only mood further
        // down is used instead.
        Weather.Now fact = settings.dynamicWeather ? weather : null;
        if (settings.dynamicTime && fact != null) {
            return Mood.combined(hour, fact.sky(), fact.day());
        }
        if (fact != null) return Mood.byWeather(fact.sky(), fact.day());
        if (settings.dynamicTime || settings.dynamicWeather) return Mood.byTime(hour);
        return Mood.plain(settings.accent);
    }

    public boolean needsWeather() {
        // Coordinates of 0 on both axes count as unset, so no fetch is made for them.
        return settings.dynamicTheme && settings.dynamicWeather
                && (settings.weatherLat != 0 || settings.weatherLon != 0);
    }

    /** Clears the cached weather. */
    public static void forget() {
        weather = null;
        fetchedAt = 0;
    }

    /** Refresh weather in the background and notify only after a successful update. */
    public void refreshAsync(Consumer<Weather.Now> onUpdate) {
        if (!needsWeather()) return;
        Thread worker = new Thread(() -> {
            try {
                Weather.Now fresh = Weather.at(settings.weatherLat, settings.weatherLon);
                weather = fresh;
                fetchedAt = System.currentTimeMillis();
                failure = "";
                // The callback runs on the worker thread.
                if (onUpdate != null) onUpdate.accept(fresh);
            } catch (IOException | RuntimeException e) {
                // On failure the previous weather and fetchedAt are kept and onUpdate is not
                // called.
                failure = e.getMessage() == null ? e.toString() : e.getMessage();
            }
        }, "weather");
        worker.setDaemon(true);
        worker.start();
    }
}
