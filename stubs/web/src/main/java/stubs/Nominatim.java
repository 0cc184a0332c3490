package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for OpenStreetMap Nominatim reverse geocoding; not the product's code.
 * Answers with the nearest town of {@link Places} within 60 km of the point, named in the first
 * language of {@code accept-language} it has, or with Nominatim's "Unable to geocode" error.
 */
final class Nominatim implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/reverse")) {
            Web.text(ex, 404, "not found");
            return;
        }
        Map<String, String> q = Web.query(ex);
        double lat, lon;
        try {
            lat = Double.parseDouble(q.getOrDefault("lat", ""));
            lon = Double.parseDouble(q.getOrDefault("lon", ""));
        } catch (NumberFormatException e) {
            Web.json(ex, 400, "{\"error\":{\"code\":400,\"message\":\"Parameter 'lat' and 'lon' required\"}}");
            return;
        }
        Places.Place p = Places.nearest(lat, lon, 60);
        if (p == null) {
            Web.json(ex, 200, "{\"error\":\"Unable to geocode\"}");
            return;
        }
        String lang = "en";
        for (String l : q.getOrDefault("accept-language", "en").split(",")) {
            String code = l.trim().toLowerCase(Locale.ROOT);
            if (code.startsWith("uk") || code.startsWith("en")) {
                lang = code.substring(0, 2);
                break;
            }
        }
        String name = p.name(lang), country = p.country(lang);
        Web.json(ex, 200, String.format(Locale.ROOT,
                "{\"place_id\":%d,\"lat\":\"%.7f\",\"lon\":\"%.7f\",\"category\":\"boundary\",\"type\":\"administrative\","
                + "\"addresstype\":\"city\",\"name\":%s,\"display_name\":%s,"
                + "\"address\":{\"city\":%s,\"country\":%s,\"country_code\":%s}}",
                Places.ALL.indexOf(p) + 1, p.lat(), p.lon(), Places.q(name), Places.q(name + ", " + country),
                Places.q(name), Places.q(country), Places.q(p.code())));
    }
}
