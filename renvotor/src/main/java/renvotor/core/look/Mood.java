/*
 * Builds the theme's accent name, glow colour, badge title and scene from the hour, a weather Sky
 * and a day flag. byTime and byWeather each pick from fixed tables. combined keeps the time accent
 * and blends the two glows, while withScene and plain build variants around these. A Mood is a
 * record, so each step returns a new value.
 */
package renvotor.core.look;

import java.awt.Color;
import java.util.Locale;

import renvotor.util.Lang;

/**
 * Accent, glow, weather badge and atmospheric scene derived from local time and current weather.
 */
public record Mood(String accent, Color glow, String title, Scene scene) {

    /** Atmospheric scene painted over the window. */
    public enum Scene {
        NONE, SUN, CLOUDS, FOG, RAIN, HEAVY_RAIN, SNOW, STORM;

        /**
         * Lower-case enum name, so HEAVY_RAIN gives heavy_rain, which is what byKey matches
         * against.
         */
        public String key() { return name().toLowerCase(Locale.ROOT); }

        public String title() {
            return switch (this) {
                case NONE -> Lang.t("без погоди");
                case SUN -> Lang.t("Сонце");
                case CLOUDS -> Lang.t("Хмари");
                case FOG -> Lang.t("Туман");
                case RAIN -> Lang.t("Дощ");
                case HEAVY_RAIN -> Lang.t("Сильний дощ");
                case SNOW -> Lang.t("Сніг");
                case STORM -> Lang.t("Гроза");
            };
        }

        public static Scene[] switchable() {
            return new Scene[]{SUN, CLOUDS, FOG, RAIN, HEAVY_RAIN, SNOW, STORM};
        }

        /** Resolves a scene key; a null or unknown key yields the fallback. */
        public static Scene byKey(String key, Scene auto) {
            if (key == null) return auto;
            // The key is trimmed and lower-cased before comparing, so " Rain " resolves to RAIN.
            for (Scene scene : values())
                if (scene.key().equals(key.trim().toLowerCase(Locale.ROOT)))
                    return scene;
            return auto;
        }
    }

    /** Local time of day buckets. */
    public enum Part {
        MORNING, DAY, EVENING, NIGHT;

        public String title() {
            return switch (this) {
                case MORNING -> Lang.t("ранок");
                case DAY -> Lang.t("день");
                case EVENING -> Lang.t("вечір");
                case NIGHT -> Lang.t("ніч");
            };
        }
    }

    /**
     * Hours 5–10 are morning, 11–16 day and 17–21 evening. Anything else, including 22–4 or an
     * out-of-range value such as -1 or 24, is night.
     */
    public static Part part(int hour) {
        if (hour >= 5 && hour < 11) return Part.MORNING;
        if (hour >= 11 && hour < 17) return Part.DAY;
        if (hour >= 17 && hour < 22) return Part.EVENING;
        return Part.NIGHT;
    }

    /** Time-only mood, for day states we have no weather fact for. */
    public static Mood byTime(int hour) {
        return switch (part(hour)) {
            case MORNING -> new Mood("amber", new Color(0xFFB03A), Part.MORNING.title(), Scene.SUN);
            case DAY -> new Mood("blue", new Color(0x5AC8FA), Part.DAY.title(), Scene.SUN);
            case EVENING -> new Mood("rose", new Color(0xFF7A6B), Part.EVENING.title(), Scene.NONE);
            case NIGHT -> new Mood("violet", new Color(0x8B7BF7), Part.NIGHT.title(), Scene.NONE);
        };
    }

    public static Mood byWeather(Weather.Sky sky, boolean day) {
        Mood base = switch (sky) {
            case CLEAR -> new Mood("amber", new Color(0xFFC14D), sky.title(), Scene.SUN);
            case CLOUDY -> new Mood("blue", new Color(0x7FA8C9), sky.title(), Scene.CLOUDS);
            case FOG -> new Mood("teal", new Color(0x8FB3B0), sky.title(), Scene.FOG);
            case RAIN -> new Mood("teal", new Color(0x3FA9D6), sky.title(), Scene.RAIN);
            case HEAVY_RAIN -> new Mood("blue", new Color(0x2E7FB8), sky.title(), Scene.HEAVY_RAIN);
            case SNOW -> new Mood("blue", new Color(0xBFD9FF), sky.title(), Scene.SNOW);
            case STORM -> new Mood("violet", new Color(0x9B7BF7), sky.title(), Scene.STORM);
        };
        if (day) return base;
        /* Night keeps the weather's scene but takes the night accent and a
         * dimmed glow. */
        Mood night = byTime(23);
        // Night glow for CLEAR (255,193,77): red is 255*0.45+34.75=149.5, truncated to 149, then
        // green 117 and blue 96.
        return new Mood(night.accent(), nightGlow(base.glow()),
                base.title() + Lang.t(", ніч"), base.scene());
    }

    public static Mood combined(int hour, Weather.Sky sky, boolean day) {
        var time = byTime(hour);
        // Built with the same day flag, so at night this glow is already dimmed before the blend
        // below.
        Mood weather = byWeather(sky, day);
        /* The sun scene only shows by day; a clear night shows no scene. */
        Scene scene = weather.scene() == Scene.SUN && !day ? Scene.NONE : weather.scene();
        // Weights are 0.65 time and 0.35 weather. Noon (90,200,250) with a clear day (255,193,77)
        // gives red 58.5+89.25=147.75, rounded to 148, then green 198 and blue 189.
        return new Mood(time.accent(), mix(time.glow(), weather.glow(), .35),
                time.title() + ", " + sky.title(), scene);
    }

    static Color mix(Color a, Color b, double t) {
        // Clamping t to 0..1 keeps each channel between the two inputs and so within 0..255.
        double clamped = Math.max(0, Math.min(1, t));
        return new Color((int) Math.round(a.getRed() * (1 - clamped) + b.getRed() * clamped),
                (int) Math.round(a.getGreen() * (1 - clamped) + b.getGreen() * clamped),
                (int) Math.round(a.getBlue() * (1 - clamped) + b.getBlue() * clamped));
    }

    /**
     * Each channel is scaled by 0.45 and given its own offset. An input of 255 yields at most 176,
     * so the Color constructor's 0..255 range holds for any input colour.
     */
    private static Color nightGlow(Color glow) {
        return new Color((int) (glow.getRed() * 0.45 + 34.75),
                (int) (glow.getGreen() * 0.45 + 30.75),
                (int) (glow.getBlue() * 0.45 + 61.75));
    }

    /** Applies a manual scene override without changing accent, glow or title. */
    public static Mood withScene(Mood mood, String override) {
        if (mood == null) return null;
        // Blank or "auto" keeps the scene and "off" forces NONE. Any other text goes through
        // byKey, and an unknown key keeps the current scene.
        Scene scene = override == null || override.isBlank()
                || "auto".equalsIgnoreCase(override.trim())
                ? mood.scene()
                : "off".equalsIgnoreCase(override.trim()) ? Scene.NONE
                        : Scene.byKey(override, mood.scene());
        // The same instance comes back when the scene does not change.
        return scene == mood.scene() ? mood
                : new Mood(mood.accent(), mood.glow(), mood.title(), scene);
    }

    public static Mood plain(String accent) {
        // The default glow is the same colour byTime uses for night.
        return plain(accent, new Color(0x8B7BF7));
    }

    /**
     * The title is fixed and the scene is NONE whatever the accent.
     */
    public static Mood plain(String accent, Color glow) {
        return new Mood(accent, glow, Lang.t("як у налаштуваннях"), Scene.NONE);
    }
}
