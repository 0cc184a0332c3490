package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in data for the map and weather services: a small table of towns (names in Ukrainian and
 * English, country, coordinates) shared by the Open-Meteo, Nominatim and tile stand-ins; not the
 * product's code.
 */
final class Places {

    record Place(String uk, String en, String countryUk, String countryEn, String code, double lat, double lon) {
        String name(String lang) { return "uk".equals(lang) ? uk : en; }
        String country(String lang) { return "uk".equals(lang) ? countryUk : countryEn; }
    }

    static final List<Place> ALL = load();

    private Places() {}

    private static List<Place> load() {
        List<Place> out = new ArrayList<>();
        try (InputStream in = Places.class.getResourceAsStream("/stubs/openmeteo/places.tsv")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] c = line.split("\t");
                out.add(new Place(c[0], c[1], c[2], c[3], c[4], Double.parseDouble(c[5]), Double.parseDouble(c[6])));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Towns whose name in either language starts with the query, ignoring case. */
    static List<Place> find(String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<Place> out = new ArrayList<>();
        for (Place p : ALL) {
            if (p.uk.toLowerCase(Locale.ROOT).startsWith(q) || p.en.toLowerCase(Locale.ROOT).startsWith(q)) out.add(p);
        }
        return out;
    }

    /** The nearest town within {@code maxKm}, or null. */
    static Place nearest(double lat, double lon, double maxKm) {
        Place best = null;
        double bestKm = maxKm;
        for (Place p : ALL) {
            double km = km(lat, lon, p.lat, p.lon);
            if (km <= bestKm) {
                best = p;
                bestKm = km;
            }
        }
        return best;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** A JSON string literal. */
    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
