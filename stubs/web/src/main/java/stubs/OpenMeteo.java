/*
 * Unlike Open-Meteo, the forecast is computed here rather than observed, and the search matches
 * only the names in the bundled place list.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Open-Meteo (forecast and geocoding); not the product's code.
 * The forecast is worked out from the asked coordinates and the clock: day or night from the sun's
 * height there, a temperature from latitude, season and hour, and a sky that changes every three
 * hours from place to place (snow instead of rain below freezing). Geocoding searches {@link Places}.
 */
final class OpenMeteo implements HttpHandler {

    /** WMO codes the sky is drawn from. */
    private static final int[] SKIES = {0, 0, 1, 2, 3, 3, 45, 61, 63, 65, 80, 82, 95};

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = Web.query(ex);
        String path = ex.getRequestURI().getPath();
        if (path.equals("/v1/forecast")) forecast(ex, q);
        else if (path.equals("/v1/search")) search(ex, q);
        else Web.text(ex, 404, "not found");
    }

    private static void forecast(HttpExchange ex, Map<String, String> q) throws IOException {
        double lat, lon;
        try {
            lat = Double.parseDouble(q.getOrDefault("latitude", ""));
            lon = Double.parseDouble(q.getOrDefault("longitude", ""));
        } catch (NumberFormatException e) {
            Web.json(ex, 400, "{\"error\":true,\"reason\":\"latitude and longitude are required\"}");
            return;
        }
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);
        double t = temperature(lat, lon, now);
        int code = sky(lat, lon, now, t);
        // The latitude and longitude go back exactly as asked, while Open-Meteo answers with those
        // of the grid cell it used.
        Web.json(ex, 200, String.format(Locale.ROOT,
                "{\"latitude\":%.4f,\"longitude\":%.4f,\"timezone\":\"GMT\",\"current_units\":{\"temperature_2m\":\"°C\","
                + "\"weather_code\":\"wmo code\",\"is_day\":\"\"},\"current\":{\"time\":\"%s\",\"interval\":900,"
                + "\"temperature_2m\":%.1f,\"weather_code\":%d,\"is_day\":%d}}",
                lat, lon, now.toLocalDateTime(), t, code, sunUp(lat, lon, now) ? 1 : 0));
    }

    /** The sun's height above the horizon is above −0.833° (sunrise/sunset by the usual rule). */
    static boolean sunUp(double lat, double lon, ZonedDateTime utc) {
        double decl = -23.44 * Math.cos(Math.toRadians(360.0 / 365 * (utc.getDayOfYear() + 10)));
        double solarHour = utc.getHour() + utc.getMinute() / 60.0 + lon / 15;
        double h = Math.toRadians(15 * (solarHour - 12));
        double sin = Math.sin(Math.toRadians(lat)) * Math.sin(Math.toRadians(decl))
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(decl)) * Math.cos(h);
        return Math.toDegrees(Math.asin(sin)) > -0.833;
    }

    static double temperature(double lat, double lon, ZonedDateTime utc) {
        double season = Math.cos(2 * Math.PI * (utc.getDayOfYear() - 200) / 365.0) * (lat >= 0 ? 1 : -1);
        double solarHour = (utc.getHour() + utc.getMinute() / 60.0 + lon / 15 + 24) % 24;
        double daily = -Math.cos(2 * Math.PI * (solarHour - 3) / 24);
        return Math.round((27 - 0.45 * Math.abs(lat) + 0.3 * Math.abs(lat) * season + 4 * daily) * 10) / 10.0;
    }

    static int sky(double lat, double lon, ZonedDateTime utc, double temperature) {
        long slot = utc.toEpochSecond() / (3 * 3600);
        long seed = Math.round(lat * 10) * 31 + Math.round(lon * 10) * 17 + slot * 7919;
        int code = SKIES[Math.floorMod(seed * 0x9E3779B97F4A7C15L >>> 33, SKIES.length)];
        if (temperature <= 0 && code >= 61 && code <= 82) return code == 65 || code == 82 ? 75 : 71;
        return code;
    }

    private static void search(HttpExchange ex, Map<String, String> q) throws IOException {
        String name = q.getOrDefault("name", "");
        String lang = q.getOrDefault("language", "en");
        int count = Math.max(1, Integer.parseInt(q.getOrDefault("count", "10")));
        // A one-letter name still matches here by prefix, while Open-Meteo returns no results for
        // a name shorter than two characters.
        List<Places.Place> found = name.isBlank() ? List.of() : Places.find(name);
        if (found.isEmpty()) {
            Web.json(ex, 200, "{\"generationtime_ms\":0.1}");
            return;
        }
        StringBuilder out = new StringBuilder("{\"results\":[");
        for (int i = 0; i < Math.min(count, found.size()); i++) {
            Places.Place p = found.get(i);
            if (i > 0) out.append(',');
            // The id is the result's position in this list, not the GeoNames id Open-Meteo gives,
            // and fields such as elevation and timezone are left out.
            out.append(String.format(Locale.ROOT,
                    "{\"id\":%d,\"name\":%s,\"latitude\":%.4f,\"longitude\":%.4f,\"country_code\":%s,\"country\":%s}",
                    i + 1, Places.q(p.name(lang)), p.lat(), p.lon(), Places.q(p.code().toUpperCase(Locale.ROOT)),
                    Places.q(p.country(lang))));
        }
        Web.json(ex, 200, out.append("],\"generationtime_ms\":0.1}").toString());
    }
}
