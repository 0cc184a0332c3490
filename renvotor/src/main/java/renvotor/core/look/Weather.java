package renvotor.core.look;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Open-Meteo client: geocoding and current conditions without an API key.
 *
 * - geocoding: {@code /v1/search} with {@code name}, count, language and format;
 * - forecast: {@code latitude}/{@code longitude} and {@code current} with
 *   {@code temperature_2m}, {@code weather_code}, {@code is_day}.
 */
public final class Weather {

    /** A geocoded search hit, already ready to display. */
    public record Place(String name, String country, double lat, double lon) {
        public String title() {
            return country == null || country.isBlank() ? name : name + ", " + country;
        }
    }

    /** Current conditions reduced to what the theme can act on. */
    public record Now(Sky sky, double temperature, boolean day) {
        public String title() {
            // Only positive temperatures get a "+" sign. For example, 0.4 shows "+0°" while -0.4
            // shows "0°".
            return sky.title() + ", " + (temperature > 0 ? "+" : "")
                    + Math.round(temperature) + "°";
        }
    }

    /** WMO weather interpretation codes grouped into the themes we paint. */
    public enum Sky {
        CLEAR, CLOUDY, FOG, RAIN, HEAVY_RAIN, SNOW, STORM;

        public String title() {
            return switch (this) {
                case CLEAR -> Lang.t("ясно");
                case CLOUDY -> Lang.t("хмарно");
                case FOG -> Lang.t("туман");
                case RAIN -> Lang.t("дощ");
                case HEAVY_RAIN -> Lang.t("сильний дощ");
                case SNOW -> Lang.t("сніг");
                case STORM -> Lang.t("гроза");
            };
        }
    }

    private Weather() {}

    /**
     * Resolves a free-form place query to coordinates. Searches in the UI
     * language first, then falls back to English.
     */
    public static Place find(String query) throws IOException {
        // A null or blank query returns null without any request.
        if (query == null || query.isBlank()) return null;
        Place place = search(query, Lang.current());
        // English is retried only when the UI language is not already English, so the same search
        // is never sent twice.
        return place != null ? place
                : "en".equals(Lang.current()) ? null : search(query, "en");
    }

    private static Place search(String query, String language) throws IOException {
        // The request uses count=1, so only the first hit is looked at. If "results" is missing or
        // empty, the hit does not exist and the method returns null.
        Json hit = Http.getJson("https://geocoding-api.open-meteo.com/v1/search"
                + "?count=1&format=json"
                + "&language=" + language
                + "&name=" + URLEncoder.encode(query.trim(), StandardCharsets.UTF_8))
            .get("results").get(0);
        if (!hit.exists()) return null;
        double lat = hit.get("latitude").asDouble(Double.NaN);
        double lon = hit.get("longitude").asDouble(Double.NaN);
        // A hit without usable coordinates is dropped rather than placed at NaN.
        if (Double.isNaN(lat) || Double.isNaN(lon)) return null;
        // If the hit has no name, the trimmed query is shown instead.
        return new Place(hit.get("name").string(query.trim()),
                hit.get("country").string(""), lat, lon);
    }

    /**
     * Resolves coordinates back to a place name via OpenStreetMap Nominatim.
     * Returns null on any failure.
     */
    public static Place reverse(double lat, double lon) {
        try {
            Json found = Http.getJsonAs("https://nominatim.openstreetmap.org/reverse"
                    + "?format=jsonv2&zoom=10&lat=" + trim(lat) + "&lon=" + trim(lon)
                    + "&accept-language=" + Lang.current() + ",en",
                    "RenvoTor/1.2.4 (+https://launcher.example)");
            Json address = found.get("address");
            String name = "";
            // The finest populated level wins. City is tried before town and village, and so on up
            // to state.
            for (String key : new String[]{"city", "town", "village", "municipality",
                    "hamlet", "county", "state"}) {
                if (!(name = address.get(key).string("")).isBlank()) break;
            }
            // When no address level has a name, the top-level name is used. If that is blank too,
            // the method returns null.
            if (name.isBlank()) name = found.get("name").string("");
            if (name.isBlank()) return null;
            return new Place(name, address.get("country").string(""), lat, lon);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static String coords(double lat, double lon) {
        // Four decimals plus a hemisphere letter. For example, lat -33.86 gives "33.8600°S".
        return String.format(Locale.ROOT, "%.4f°%s, %.4f°%s",
                Math.abs(lat), lat >= 0 ? "N" : "S",
                Math.abs(lon), lon >= 0 ? "E" : "W");
    }

    public static Now at(double lat, double lon) throws IOException {
        Json current = Http.getJson("https://api.open-meteo.com/v1/forecast"
            + "?latitude=" + trim(lat) + "&longitude=" + trim(lon)
            + "&current=temperature_2m,weather_code,is_day")
            .get("current");
        // A response without "current" is treated as a failed fetch.
        if (!current.exists()) throw new IOException(Lang.t("Погоду не отримано"));
        // Missing fields default to code 0 (CLEAR), 0 degrees and day.
        return new Now(sky(current.get("weather_code").asInt(0)),
            current.get("temperature_2m").asDouble(0),
            current.get("is_day").asInt(1) == 1);
    }

    /** Locale-safe "0.0000" for a coordinate. */
    private static String trim(double value) {
        // Locale.ROOT keeps a '.' decimal separator in the URL. For example, 50.45 gives
        // "50.4500".
        return String.format(Locale.ROOT, "%.4f", value);
    }

    /** Maps a WMO code to a theme bucket. */
    public static Sky sky(int code) {
        // Order matters here. The wide ranges are checked after the exact codes they contain. For
        // example, 82 is HEAVY_RAIN before the >= 80 RAIN check, and 65 or 67 is caught before the
        // 51..67 RAIN range. Code 0 and any unmatched code give CLEAR.
        if (code >= 95) return Sky.STORM;
        if (code >= 85) return Sky.SNOW;
        if (code == 82) return Sky.HEAVY_RAIN;
        if (code >= 80) return Sky.RAIN;
        if (code >= 71 && code <= 77) return Sky.SNOW;
        if (code == 65 || code == 67) return Sky.HEAVY_RAIN;
        if (code >= 51 && code <= 67) return Sky.RAIN;
        if (code == 45 || code == 48) return Sky.FOG;
        if (code >= 1 && code <= 3) return Sky.CLOUDY;
        return Sky.CLEAR;
    }
}
