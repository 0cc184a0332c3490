/*
 * Describes a profile avatar as one preset index per part and paints it as pixel art on a 16×16
 * grid, then scales it up with nearest-neighbour sampling into a rounded square. Each Part carries
 * its JSON key, its preset count and its subscription tiers, and a Spec holds one value per Part
 * in ordinal order. A Spec can be built by the with, fromJson or seeded methods, and each of them
 * reduces values into 0..count-1. render layers background, effect, head (skin, face, hair,
 * accessory), pet and frame in that order, so later layers overwrite earlier pixels, and it caches
 * the result by spec text and size. letter is a separate fallback that draws a gradient badge
 * showing a name's first character.
 */
package renvotor.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Profile avatar — a compact pixel character drawn on a 16×16 grid and upscaled with nearest
 * neighbour: head, base (skin) palette, hair, face, accessory, backdrop, effect, frame and an
 * optional pet. Parts above the free tier are marked via {@link Part#requiredTier}.
 *
 * <p>{@link #letter} draws a gradient letter badge from a name as a fallback.
 */
public final class ProfileAvatar {

    /** One avatar part kind. {@code count} is the number of preset values per axis. */
    public enum Part {
        /**
         * Each constant gives its JSON key, a localised title, its preset count and the premium
         * and plus index lists; an index in neither list is free.
         */
        BACKGROUND("g", Lang.t("Фон"), 18, new int[]{10, 11, 12, 13, 16, 17}, new int[0]),
        BASE      ("b", Lang.t("Основа"), 10, new int[0], new int[0]),
        FACE      ("f", Lang.t("Обличчя"), 10, new int[]{9}, new int[0]),
        HAIR      ("h", Lang.t("Зачіска"), 17, new int[]{10, 11, 12, 15, 16}, new int[0]),
        COLOR     ("c", Lang.t("Колір"), 10, new int[0], new int[0]),
        ACCESSORY ("a", Lang.t("Аксесуар"), 15, new int[]{8, 9, 10, 13, 14}, new int[0]),
        EFFECT    ("e", Lang.t("Ефект"), 6, new int[]{1, 2, 3, 4, 5}, new int[0]),
        PET       ("p", Lang.t("Улюбленець"), 6, new int[]{1, 2, 3, 4, 5}, new int[0]),
        FRAME     ("k", Lang.t("Рамка"), 7, new int[]{1, 2, 3, 4, 5, 6}, new int[]{5, 6}),
        NAME      ("n", Lang.t("Колір імені"), 8, new int[]{1, 2, 3, 4, 5, 6, 7}, new int[0]);
        public final String key;
        public final String title;
        public final int count;
        /**
         * Indices that need the first paid tier; an index also present in plusValues is reported
         * as tier 2.
         */
        private final int[] premiumValues;
        private final int[] plusValues;

        Part(String key, String title, int count, int[] premiumValues, int[] plusValues) {
            this.key = key;
            this.title = title;
            this.count = count;
            this.premiumValues = premiumValues;
            this.plusValues = plusValues;
        }

        /**
         * True for both tier 1 and tier 2, so it answers "paid at all" without telling the two
         * tiers apart.
         */
        public boolean premium(int value) { return requiredTier(value) > 0; }

        /** 0 = free, 1 = Premium, 2 = Plus-exclusive. Plus wins when listed twice. */
        public int requiredTier(int value) {
            // Checking plusValues first lets it take precedence; for FRAME, indices 5 and 6 appear
            // in both lists and return 2.
            for (int x : plusValues) if (x == value) return 2;
            for (int x : premiumValues) if (x == value) return 1;
            return 0;
        }

        /** Indices that work without any subscription — the random avatar draws only these. */
        int[] freeValues() {
            // Keeps each index in 0..count-1 whose tier is 0; no list includes index 0, so the
            // result is never empty, and for EFFECT, PET, FRAME and NAME it is just {0}.
            return IntStream.range(0, count).filter(i -> requiredTier(i) == 0).toArray();
        }
    }

    /** Colours applied to the profile NAME (index 0 = plain). */
    private static final Color[] NAME_COLORS = {
            null, new Color(0xFFC83D), new Color(0x3EDC81), new Color(0x4FD1FF),
            new Color(0xB388FF), new Color(0xFF5A6E), new Color(0xFF9F43),
            new Color(0xFF7AC6)
    };

    /** {@link Part#NAME} colour, or null for the default. */
    public static Color nameColor(Spec spec) {
        // The modulo keeps the index inside the eight-entry table; NAME.count is also 8, so a
        // normalised spec maps one to one and index 0 yields null (plain).
        if (spec == null) return null;
        return NAME_COLORS[spec.get(Part.NAME) % NAME_COLORS.length];
    }

    /** Name colour by index. */
    static Color nameColor(int index) { return NAME_COLORS[index % NAME_COLORS.length]; }

    /** Frame colours (index order matches {@link #frame}); 5 cycles hue instead. */
    private static final Color[] FRAMES = {
            null, new Color(0xFFC83D), new Color(0x4FD1FF), new Color(0x3EDC81),
            new Color(0xB388FF), null, new Color(0x4A4041)
    };

    /** A full avatar description; every value is an index into the part's preset list. */
    public static final class Spec {
        /**
         * Indexed by Part.ordinal(), so reordering the enum changes which slot each part occupies;
         * a fresh Spec has every part at index 0.
         */
        private final int[] values = new int[Part.values().length];

        public int get(Part part) { return values[part.ordinal()]; }

        public Spec with(Part part, int value) {
            Spec copy = copy();
            // floorMod wraps negative and oversized inputs into 0..count-1, so a picker can step
            // with value±1: HAIR at -1 becomes 16 and BACKGROUND at 18 becomes 0.
            copy.values[part.ordinal()] = Math.floorMod(value, part.count);
            return copy;
        }

        public Spec copy() {
            Spec copy = new Spec();
            // A copy lets with() return a new Spec while the original stays unchanged.
            System.arraycopy(values, 0, copy.values, 0, values.length);
            return copy;
        }

        public Json toJson() {
            Json json = Json.object();
            // Writes one entry per part under its short key; the same keys are read back by
            // fromJson.
            for (Part part : Part.values()) json.put(part.key, values[part.ordinal()]);
            return json;
        }

        public static Spec fromJson(Json json) {
            // A null or non-object input returns null instead of a default spec, so callers must
            // check for it.
            if (json == null || !json.isObject()) return null;
            Spec spec = new Spec();
            for (Part part : Part.values())
                spec.values[part.ordinal()] = Math.floorMod(json.get(part.key).asInt(0), part.count);
            return spec;
        }

        /** A deterministic starter look for a seed string. */
        public static Spec seeded(String seed) {
            // A seed string always gives the same Random sequence and so the same look; a null
            // seed uses 0 as its seed.
            Random rnd = new Random(seed == null ? 0 : seed.hashCode());
            Spec spec = new Spec();
            for (Part part : Part.values()) {
                // Random only ever rolls free-tier parts.
                int[] free = part.freeValues();
                // Draws one free index per part in enum order; every part consumes exactly one
                // nextInt, so the accessory step below always starts from the same point in the
                // sequence.
                spec.values[part.ordinal()] = free[rnd.nextInt(free.length)];
            }
            // Accessory only one time in three, no frame, normal name colour.
            int[] accessories = Part.ACCESSORY.freeValues();
            // This overwrites the accessory from the loop: a one-in-three roll keeps a fresh free
            // accessory, and otherwise it stays at 0.
            spec.values[Part.ACCESSORY.ordinal()] = rnd.nextInt(3) == 0
                    ? accessories[rnd.nextInt(accessories.length)] : 0;
            // Frame and name colour are forced to 0 even though the loop already drew them; their
            // only free index is 0 anyway.
            spec.values[Part.FRAME.ordinal()] = 0;
            spec.values[Part.NAME.ordinal()] = 0;
            return spec;
        }

        /**
         * The JSON text doubles as the cache key in render, so two specs with equal values share a
         * cached image.
         */
        @Override public String toString() { return toJson().toString(); }
    }

    /**
     * Concurrent map so render can be called from several threads; two threads missing the same
     * key both render, and the later put replaces the earlier image.
     */
    private static final Map<String, BufferedImage> CACHE = new ConcurrentHashMap<>();

    private ProfileAvatar() {}

    // ---------------------------------------------------------------------
    // palettes — [top, bottom] backgrounds and [light, shadow] skin shades
    // ---------------------------------------------------------------------

    private static final Color[][] BACKGROUNDS = {
            {new Color(0x3A7BD5), new Color(0x00D2FF)},   // sea
            {new Color(0x56AB2F), new Color(0xA8E063)},
            {new Color(0x8E2DE2), new Color(0x4A00E0)},   // purple
            {new Color(0xB31217), new Color(0xE52D27)},
            {new Color(0xF7971E), new Color(0xFFD200)},   // sunset
            {new Color(0x232526), new Color(0x414345)},   // carbon
            {new Color(0x1D976C), new Color(0x93F9B9)},   // mint
            {new Color(0xEE9CA7), new Color(0xFFDDE1)},   // rose
            {new Color(0x0F2027), new Color(0x2C5364)},   // night
            {new Color(0xC79081), new Color(0xDFA579)},
            {new Color(0xB8860B), new Color(0xF7D774)},
            {new Color(0x845EC2), new Color(0x00C9A7)},
            {new Color(0x141E30), new Color(0x7F00FF)},
            {new Color(0x2B0A00), new Color(0xFF4E00)},   // ember
            {new Color(0x0B3D91), new Color(0x2EC4F1)},   // ocean deep
            {new Color(0x0F3B1E), new Color(0x4C9A3F)},   // forest
            {new Color(0xFF5F6D), new Color(0x3FA9F5)},   // candy
            {new Color(0x05081C), new Color(0x1B2A5A)},   // starry
    };
    /**
     * Indexed directly by the BASE value without modulo; the ten rows match BASE.count of 10.
     */
    private static final Color[][] BASES = {
            {new Color(0xF2C9A0), new Color(0xD9A77B)},   // fair, warm
            {new Color(0xD8A273), new Color(0xB9814F)},
            {new Color(0xA86B45), new Color(0x87512F)},
            {new Color(0x6B4128), new Color(0x4F2E1A)},
            {new Color(0x5DBB4C), new Color(0x3F8F32)},
            {new Color(0x4F8A5E), new Color(0x376B45)},
            {new Color(0xD6D6D6), new Color(0xA9A9A9)},
            {new Color(0x1C1C24), new Color(0x0E0E13)},   // black
            {new Color(0xE9B1D9), new Color(0xC98BB8)},
            {new Color(0x9FC3E7), new Color(0x769FC7)}    // ice blue (fantasy)
    };
    /**
     * Indexed directly by the COLOR value; the ten entries match COLOR.count of 10.
     */
    private static final Color[] HAIR_COLORS = {
            new Color(0x3B2616), new Color(0x6B4423), new Color(0xB5793D), new Color(0xE8C86A),
            new Color(0x1A1A1A), new Color(0xB33A2F), new Color(0x7E57C2), new Color(0x29B6F6),
            new Color(0xEC407A), new Color(0xECEFF1),
    };

    /**
     * A gradient letter badge — the fallback when a profile has no avatar yet. The hue is
     * derived from the name, so each profile keeps a recognisable identity.
     */
    public static BufferedImage letter(String name, int size) {
        // A null or blank name gives "?" as the letter.
        String safe = name == null ? "" : name.trim();
        // substring(0, 1) takes the first UTF-16 char, and ROOT casing keeps the upper-casing
        // independent of the default locale.
        String letter = safe.isEmpty() ? "?" : safe.substring(0, 1).toUpperCase(Locale.ROOT);
        // The same name always hashes to the same hue, so a profile's badge colour stays stable
        // between runs.
        int hue = Math.abs(safe.hashCode()) % 360;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        Theme.smooth(g);
        Color top = Color.getHSBColor(hue / 360f, 0.50f, 0.65f);
        // The bottom colour is shifted 35 degrees round the wheel and made darker, for example hue
        // 340 gives a bottom hue of 15.
        Color bottom = Color.getHSBColor(((hue + 35) % 360) / 360f, 0.55f, 0.42f);
        g.setPaint(new GradientPaint(0, 0, top, size, size, bottom));
        // A 0.32·size arc rounds the corners, about 20 px on a 64 px badge.
        g.fill(new RoundRectangle2D.Float(0, 0, size, size, size * 0.32f, size * 0.32f));
        g.setColor(new Color(255, 255, 255, 235));
        g.setFont(Theme.H1.deriveFont(size * 0.44f));
        FontMetrics fm = g.getFontMetrics();
        // x centres the string's advance width; the y baseline centres the whole line box and then
        // drops by the ascent, because drawString positions text at its baseline.
        g.drawString(letter, (size - fm.stringWidth(letter)) / 2f,
                (size - fm.getHeight()) / 2f + fm.getAscent());
        g.dispose();
        return image;
    }

    /**
     * Renders the avatar into a {@code size}×{@code size} image (cached by spec+size).
     */
    public static BufferedImage render(Spec spec, int size) {
        // The key joins the spec's JSON with the size, so each size of the same look is cached
        // separately.
        String key = spec + "@" + size;
        BufferedImage cached = CACHE.get(key);
        // A hit returns the same BufferedImage instance every time, so callers share it and
        // drawing onto it changes what later callers receive.
        if (cached != null) return cached;

        // All parts draw in grid units where one fillRect pixel is one avatar cell, with 0..15 on
        // both axes.
        BufferedImage grid = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = grid.createGraphics();
        // Paint order is the layer order: effect pixels sit under the head, the pet covers the
        // head's lower-right corner, and the frame is painted last over everything.
        background(g, spec.get(Part.BACKGROUND));
        effect(g, spec.get(Part.EFFECT));
        head(g, spec);
        pet(g, spec.get(Part.PET));
        frame(g, spec.get(Part.FRAME));
        g.dispose();

        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D og = out.createGraphics();
        og.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The clip rounds the corners of the scaled image with an arc of 0.30·size, slightly
        // tighter than the letter badge's 0.32.
        og.setClip(new RoundRectangle2D.Float(0, 0, size, size, size * 0.30f, size * 0.30f));
        // Nearest-neighbour keeps each grid cell a sharp size/16 square instead of blurring
        // neighbouring cells together.
        og.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        og.drawImage(grid, 0, 0, size, size, null);
        og.dispose();
        // Stored only after the image is complete, so a cache hit never sees a half-drawn image.
        CACHE.put(key, out);
        return out;
    }

    // ---------------------------------------------------------------------
    // parts
    // ---------------------------------------------------------------------

    /**
     * Two-colour vertical gradient with a faint sparkle scatter; 16 is a vertical rainbow
     * instead, 17 adds fixed stars in place of the sparkles.
     */
    private static void background(Graphics2D g, int variant) {
        // The modulo keeps any variant inside the 18 palette rows; variant 16 reads its row here
        // but then ignores it.
        Color[] c = BACKGROUNDS[variant % BACKGROUNDS.length];
        for (int y = 0; y < 16; y++) {
            // t = y/15 makes row 0 exactly the top colour and row 15 exactly the bottom colour,
            // while the rainbow's y/16 stops before the hue wraps back to red.
            g.setColor(variant == 16
                    ? Color.getHSBColor(y / 16f, 0.6f, 1.0f)
                    : mix(c[0], c[1], y / 15f));
            g.fillRect(0, y, 16, 1);
        }
        if (variant == 17) { // constellation
            g.setColor(new Color(255, 255, 255, 200));
            for (int[] star : new int[][]{{1, 1}, {5, 2}, {9, 0}, {13, 3}, {2, 7},
                    {14, 9}, {0, 12}, {15, 14}}) g.fillRect(star[0], star[1], 1, 1);
        } else {                     // sparkle — a deterministic faint scatter
            g.setColor(new Color(255, 255, 255, 34));
            for (int n = 0; n < 6; n++)
                g.fillRect((variant * 5 + n * 7) % 16, (variant * 3 + n * 5) % 6, 1, 1);
        }
    }

    /**
     * 0 = no frame; 5 = per-pixel hue gradient; the others a solid colour, brightened on
     * every fifth pixel.
     */
    private static void frame(Graphics2D g, int variant) {
        // Zero and any negative value draw nothing.
        if (variant <= 0) return;
        for (int i = 0; i < 16; i++) {
            // Each i paints one pixel on each of the four edges; the corners are painted twice,
            // and the second coat gives them the same colour.
            for (int[] p : new int[][]{{i, 0}, {i, 15}, {0, i}, {15, i}}) {
                // Variant 5 maps the diagonal index (x+y) mod 16 to a hue, so the colour steps
                // round the border; FRAMES[5] is null and is only reached through this branch.
                Color c = variant == 5
                        ? Color.getHSBColor(((p[0] + p[1]) % 16) / 16f, 0.75f, 1.0f)
                        : FRAMES[variant % FRAMES.length];
                // Border cells where x+y is a multiple of 5, such as (0,0), (5,0) and (0,15), are
                // brightened, which gives a regular glint along the edge.
                if (variant != 5 && (p[0] + p[1]) % 5 == 0) c = c.brighter();
                g.setColor(c);
                g.fillRect(p[0], p[1], 1, 1);
            }
        }
    }

    private static void head(Graphics2D g, Spec spec) {
        int b = spec.get(Part.BASE);
        // BASES is indexed without modulo, so the spec must already be normalised, which with,
        // fromJson and seeded all ensure.
        Color skin = BASES[b][0], shade = BASES[b][1];
        Color hairColor = HAIR_COLORS[spec.get(Part.COLOR)];
        // neck + head block
        g.setColor(shade); g.fillRect(5, 14, 6, 2);
        // The head fills cols 3..12 and rows 4..13, and the neck below it covers cols 5..10 and
        // rows 14..15.
        g.setColor(skin);  g.fillRect(3, 4, 10, 10);
        // Row 13 is repainted in shade, which turns the bottom row of the skin square into a chin
        // shadow.
        g.setColor(shade); g.fillRect(3, 13, 10, 1); // chin shade
        // Only base 4 gets the five freckle cells, drawn in its own shade colour.
        if (b == 4) {      // freckles
            g.setColor(shade);
            for (int[] p : new int[][]{{4, 5}, {9, 6}, {11, 10}, {5, 11}, {7, 4}}) g.fillRect(p[0], p[1], 1, 1);
        }
        // The face is drawn before the hair and the accessory so that long hair and glasses can
        // cover its eye and brow cells.
        face(g, spec.get(Part.FACE), b);
        hair(g, spec.get(Part.HAIR), hairColor);
        accessory(g, spec.get(Part.ACCESSORY), hairColor);
    }

    private static void face(Graphics2D g, int variant, int base) {
        // Base 7 is the near-black skin, so its eyes switch to violet pupils and pale violet
        // whites; base 4 gets a dark mouth instead of the reddish one.
        Color eye = base == 7 ? new Color(0xD86BFF) : new Color(0x1B1B1B);       // violet eyes
        Color white = base == 7 ? new Color(0xF3C8FF) : Color.WHITE;
        Color mouth = base == 4 ? new Color(0x1B1B1B) : new Color(0x8A3B2E);
        // FACE.count is 10, so index 7, which has no case of its own, falls to the default
        // tongue-out face along with any other unmatched value.
        switch (variant) {
            case 0 -> { eye(g, white, eye, 5, 8);            g.setColor(mouth); g.fillRect(6, 11, 4, 1); }
            case 1 -> { eye(g, white, eye, 5, 8);            g.setColor(mouth); g.fillRect(5, 10, 1, 1); g.fillRect(10, 10, 1, 1); g.fillRect(6, 11, 4, 1); } // smile
            case 2 -> { eye(g, white, eye, 5, 7);            g.setColor(mouth); g.fillRect(7, 10, 2, 2); } // o mouth
            // The left eye is filled wholly in pupil colour over its white, while the right eye
            // keeps one white cell at x=10 beside its pupil.
            case 3 -> { g.setColor(white); g.fillRect(4, 8, 2, 1); g.setColor(eye); g.fillRect(4, 8, 2, 1);
                        g.setColor(white); g.fillRect(10, 8, 2, 1); g.setColor(eye); g.fillRect(11, 8, 1, 1);
                        g.setColor(mouth); g.fillRect(6, 11, 4, 1); g.fillRect(9, 10, 1, 1); } // smirk
            // Uses a fixed near-black for eyes and mouth and ignores the base-specific palette
            // computed above.
            case 4 -> { g.setColor(new Color(0x1B1B1B)); g.fillRect(4, 7, 2, 2); g.fillRect(10, 7, 2, 2);
                        g.fillRect(7, 9, 2, 2); g.fillRect(6, 10, 1, 3); g.fillRect(9, 10, 1, 3); }
            case 5 -> { eye(g, white, eye, 5, 8);            g.setColor(new Color(0x1B1B1B)); g.fillRect(4, 7, 2, 1); g.fillRect(10, 7, 2, 1); // brows
                        g.setColor(mouth); g.fillRect(6, 11, 4, 1); g.fillRect(5, 12, 1, 1); g.fillRect(10, 12, 1, 1); } // frown
            case 6 -> { g.setColor(eye); g.fillRect(4, 9, 2, 1); g.fillRect(10, 9, 2, 1); // closed eyes
                        g.setColor(mouth); g.fillRect(7, 11, 2, 1); } // tiny mouth
            case 8 -> { g.setColor(eye); g.fillRect(4, 7, 2, 1); g.fillRect(10, 7, 2, 1); // joy ^_^
                        g.setColor(mouth); g.fillRect(5, 10, 1, 1); g.fillRect(10, 10, 1, 1); g.fillRect(6, 11, 4, 1); }
            case 9 -> { g.setColor(white); g.fillRect(4, 8, 2, 1); g.fillRect(10, 8, 2, 1); // star-struck
                        g.setColor(new Color(0xFFD54F)); g.fillRect(4, 8, 2, 1); g.fillRect(10, 8, 2, 1);
                        g.setColor(Color.WHITE); g.fillRect(6, 7, 1, 1); g.fillRect(12, 7, 1, 1);
                        g.setColor(mouth); g.fillRect(6, 11, 4, 1); g.fillRect(5, 10, 1, 1); g.fillRect(10, 10, 1, 1); } // big smile
            default -> { eye(g, white, eye, 5, 8);           g.setColor(mouth); g.fillRect(6, 11, 4, 1); g.setColor(new Color(0xE0607A)); g.fillRect(8, 12, 2, 1); } // tongue out
        }
    }

    private static void eye(Graphics2D g, Color white, Color pupil, int leftX, int y) {
        // With leftX 5 and y 8 the whites cover (4..5, 8) and (10..11, 8) and the pupils sit at
        // (5, 8) and (11, 8), on the right cell of each eye.
        g.setColor(white); g.fillRect(leftX - 1, y, 2, 1); g.fillRect(leftX + 5, y, 2, 1);
        g.setColor(pupil); g.fillRect(leftX, y, 1, 1); g.fillRect(leftX + 6, y, 1, 1);
    }

    private static void hair(Graphics2D g, int variant, Color c) {
        // The darker shade is shared by the styles that add a band or shading.
        Color dark = c.darker();
        // HAIR.count is 17, so 9, with no case, uses the default centre spike; cases 5, 6 and 10
        // use fixed colours and ignore the chosen hair colour.
        switch (variant) {
            case 0 -> { } // bald
            case 1 -> { g.setColor(c); g.fillRect(3, 3, 10, 3); g.fillRect(3, 6, 1, 2); g.fillRect(12, 6, 1, 2); } // short
            case 2 -> { g.setColor(c); g.fillRect(3, 3, 10, 3); g.fillRect(2, 5, 2, 9); g.fillRect(12, 5, 2, 9); } // long
            case 3 -> { g.setColor(c); g.fillRect(3, 3, 10, 2); g.fillRect(3, 5, 6, 2); g.fillRect(3, 7, 1, 1); } // bangs
            // The dark band is 13 cells wide from x=3, so it runs to the right edge of the grid.
            case 4 -> { g.setColor(c); g.fillRect(3, 2, 10, 4); g.setColor(dark); g.fillRect(3, 5, 13, 1); }
            case 5 -> { g.setColor(new Color(0xFFC83D)); g.fillRect(3, 3, 10, 2); // crown
                        g.fillRect(3, 1, 1, 2); g.fillRect(6, 1, 1, 2); g.fillRect(9, 1, 1, 2); g.fillRect(12, 1, 1, 2);
                        g.setColor(new Color(0xE53935)); g.fillRect(7, 3, 2, 1); } // gem
            case 6 -> { g.setColor(new Color(0xB0BEC5)); g.fillRect(2, 2, 12, 4); g.fillRect(2, 6, 2, 5); g.fillRect(12, 6, 2, 5); // silver
                        g.setColor(new Color(0x78909C)); g.fillRect(2, 5, 12, 1); }
            case 7 -> { g.setColor(c); g.fillRect(2, 2, 12, 3); g.fillRect(2, 5, 2, 10); g.fillRect(12, 5, 2, 10);
                        g.setColor(dark); g.fillRect(4, 4, 8, 1); }
            case 8 -> { g.setColor(new Color(0x263238)); g.fillRect(3, 2, 10, 1); g.fillRect(2, 3, 1, 4); g.fillRect(13, 3, 1, 4);
                        g.setColor(c); g.fillRect(1, 7, 3, 4); g.fillRect(12, 7, 3, 4); }
            case 10 -> { g.setColor(new Color(0x5E35B1)); g.fillRect(2, 4, 12, 1); g.fillRect(4, 2, 8, 2); g.fillRect(6, 0, 4, 2);
                        g.setColor(new Color(0xFFD54F)); g.fillRect(7, 2, 1, 1); g.fillRect(10, 3, 1, 1); } // stars on it
            case 11 -> { g.setColor(c); g.fillRect(3, 3, 10, 2); g.setColor(new Color(0xB71C1C));
                        g.fillRect(3, 1, 2, 2); g.fillRect(2, 0, 1, 2); g.fillRect(11, 1, 2, 2); g.fillRect(13, 0, 1, 2); }
            case 12 -> { g.setColor(c); g.fillRect(3, 3, 10, 2); g.setColor(new Color(0xFFE082));
                        g.fillRect(4, 0, 8, 1); g.fillRect(3, 1, 1, 1); g.fillRect(12, 1, 1, 1); }
            case 13 -> { g.setColor(c); g.fillRect(3, 3, 10, 2); g.fillRect(3, 5, 1, 2);
                        g.fillRect(12, 5, 1, 2); g.fillRect(13, 5, 2, 6); g.setColor(dark); g.fillRect(13, 5, 2, 1); }
            case 14 -> { g.setColor(c); g.fillRect(3, 3, 10, 3); g.fillRect(2, 5, 2, 4); g.fillRect(12, 5, 2, 4); // curls
                        g.setColor(dark); for (int[] p : new int[][]{{4, 3}, {7, 4}, {10, 3}, {2, 7}, {13, 6}}) g.fillRect(p[0], p[1], 1, 1); }
            case 15 -> { g.setColor(c); g.fillRect(3, 3, 10, 2); g.fillRect(3, 1, 2, 2); g.fillRect(4, 0, 1, 1);
                        g.fillRect(11, 1, 2, 2); g.fillRect(11, 0, 1, 1); g.setColor(new Color(0xF48FB1)); g.fillRect(4, 2, 1, 1); g.fillRect(11, 2, 1, 1); }
            case 16 -> { g.setColor(new Color(0xF5F5F5)); g.fillRect(4, 0, 2, 4); g.fillRect(10, 0, 2, 4); // bunny ears
                        g.setColor(new Color(0xF48FB1)); g.fillRect(5, 1, 1, 2); g.fillRect(10, 1, 1, 2); g.setColor(c); g.fillRect(3, 3, 10, 1); }
            // The default is a two-cell-wide spike in cols 7..8 from the top edge, with a dark tip
            // in row 0.
            default -> { g.setColor(c); g.fillRect(7, 0, 2, 6); g.setColor(dark); g.fillRect(7, 0, 2, 1); }
        }
    }

    private static void accessory(Graphics2D g, int variant, Color accent) {
        // ACCESSORY.count is 15, so 7, with no case, uses the default red zigzag next to the right
        // eye.
        switch (variant) {
            case 0 -> { }
            case 1 -> { g.setColor(new Color(0x37474F)); g.drawRect(3, 7, 3, 2); g.drawRect(9, 7, 3, 2); g.fillRect(7, 8, 2, 1); } // glasses
            case 2 -> { g.setColor(new Color(0x111111)); g.fillRect(3, 7, 10, 2); g.setColor(new Color(255, 255, 255, 90)); g.fillRect(4, 7, 1, 1); g.fillRect(10, 7, 1, 1); } // sunglasses
            case 3 -> { g.setColor(new Color(0x90A4AE)); g.fillRect(4, 10, 8, 3); } // mask
            case 4 -> { g.setColor(new Color(255, 120, 140, 150)); g.fillRect(3, 10, 2, 1); g.fillRect(11, 10, 2, 1); } // blush
            // The beard is drawn in the hair colour and the mouth line is repainted on top so that
            // it stays visible.
            case 5 -> { g.setColor(accent); g.fillRect(3, 11, 10, 3); g.fillRect(4, 14, 8, 1); g.setColor(new Color(0x8A3B2E)); g.fillRect(6, 11, 4, 1); } // beard
            case 6 -> { g.setColor(new Color(0x111111)); g.fillRect(3, 6, 10, 1); g.fillRect(9, 7, 3, 3); } // eyepatch
            case 8 -> { g.setColor(new Color(0xFFC83D)); g.drawRect(9, 7, 3, 2); g.fillRect(12, 9, 1, 4); } // monocle + chain
            case 9 -> { g.setColor(new Color(0x111111)); g.fillRect(3, 7, 10, 1); g.fillRect(4, 8, 3, 1); g.fillRect(9, 8, 3, 1);
                        g.setColor(Color.WHITE); g.fillRect(4, 8, 1, 1); g.fillRect(9, 8, 1, 1); }
            case 10 -> { g.setColor(new Color(0xFFF59D)); // bling corners
                        for (int[] p : new int[][]{{1, 3}, {14, 2}, {1, 12}, {14, 11}, {2, 7}}) g.fillRect(p[0], p[1], 1, 1);
                        g.setColor(Color.WHITE); g.fillRect(14, 2, 1, 1); g.fillRect(1, 12, 1, 1); }
            case 11 -> { g.setColor(new Color(0xA0522D));
                        for (int[] p : new int[][]{{4, 10}, {5, 11}, {3, 11}, {10, 10}, {11, 11}, {12, 10}}) g.fillRect(p[0], p[1], 1, 1); }
            case 12 -> { g.setColor(new Color(0xF5C99B)); g.fillRect(9, 9, 3, 1); g.setColor(new Color(0xE0A97A)); g.fillRect(10, 9, 1, 1); }
            case 13 -> { g.setColor(new Color(0x2B2B2B)); g.fillRect(3, 6, 10, 4); // glasses
                        g.setColor(new Color(0x3FA9F5)); g.fillRect(4, 7, 8, 2); g.setColor(new Color(255, 255, 255, 140)); g.fillRect(5, 7, 1, 1); } // blue lens
            // Also tinted with the hair colour, as a thin strap under the mouth.
            case 14 -> { g.setColor(accent); g.fillRect(5, 10, 6, 1); g.fillRect(4, 11, 1, 1); g.fillRect(11, 11, 1, 1); } // chinstrap
            default -> { g.setColor(new Color(0xB71C1C)); g.fillRect(10, 6, 1, 1); g.fillRect(11, 7, 1, 1); g.fillRect(10, 8, 1, 1); g.fillRect(11, 9, 1, 1); }
        }
    }

    private static void effect(Graphics2D g, int variant) {
        // Variants 0 and any unmatched value draw nothing; the other patterns keep to the outer
        // columns, outside the head's cols 3..12.
        switch (variant) {
            case 1 -> { g.setColor(new Color(0xFFE066)); // golden sparkles
                for (int[] p : new int[][]{{1, 2}, {14, 4}, {2, 12}, {13, 13}, {1, 7}, {14, 9}}) g.fillRect(p[0], p[1], 1, 1);
                g.setColor(Color.WHITE); g.fillRect(14, 4, 1, 1); g.fillRect(1, 7, 1, 1); }
            case 2 -> { g.setColor(new Color(0xFF5F8F)); // hearts
                // Stamps the same six-pixel heart at x offsets 0 and 13, filling rows 1..3 in both
                // top corners.
                for (int hx : new int[]{0, 13}) for (int[] p : new int[][]{{0, 1}, {2, 1}, {0, 2}, {1, 2}, {2, 2}, {1, 3}})
                    g.fillRect(hx + p[0], p[1], 1, 1); }
            case 3 -> { g.setColor(new Color(0xFF7A1A)); // flames
                g.fillRect(0, 12, 2, 4); g.fillRect(14, 12, 2, 4);
                g.setColor(new Color(0xFFD54F)); g.fillRect(0, 11, 1, 1); g.fillRect(1, 13, 1, 2); g.fillRect(15, 11, 1, 1); g.fillRect(14, 13, 1, 2); }
            case 4 -> { g.setColor(Color.WHITE); // snow
                for (int[] p : new int[][]{{1, 1}, {5, 0}, {10, 1}, {14, 2}, {0, 6}, {15, 8}, {2, 10}, {14, 12}}) g.fillRect(p[0], p[1], 1, 1); }
            case 5 -> { g.setColor(new Color(0x2B2B2B)); // music notes
                g.fillRect(1, 1, 1, 3); g.fillRect(0, 3, 1, 1); g.fillRect(14, 2, 1, 3); g.fillRect(13, 4, 1, 1); g.fillRect(15, 2, 1, 1); }
            default -> { }
        }
    }

    private static void pet(Graphics2D g, int variant) {
        // Zero and any negative value mean no pet.
        if (variant <= 0) return;
        Color body = switch (variant) {
            case 1 -> new Color(0xF0A04B);
            case 2 -> new Color(0x6BCB5B);
            case 3 -> new Color(0xFFE066);
            case 4 -> new Color(0xF7A8C4);
            default -> new Color(0x5DBB4C);
        };
        // The 4×4 body fills cols 12..15 and rows 12..15; a non-zero frame later repaints its
        // right column and bottom row.
        g.setColor(body); g.fillRect(12, 12, 4, 4);
        // Only variants 1 and 2 keep this darker body shade; the other cases set their own colour
        // before drawing.
        g.setColor(body.darker());
        switch (variant) {
            case 1 -> { g.fillRect(12, 11, 1, 1); g.fillRect(15, 11, 1, 1); }              // cat ears
            case 2 -> { g.fillRect(12, 15, 4, 1); }                                        // shell
            // The beak cell at (15, 13) lies on the border column, so a frame covers it.
            case 3 -> { g.setColor(new Color(0xFF9F43)); g.fillRect(15, 13, 1, 1); }       // beak
            case 4 -> { g.setColor(new Color(0xE0607A)); g.fillRect(12, 11, 1, 1); g.fillRect(15, 11, 1, 1); } // pink ears
            default -> { g.setColor(new Color(0x1B1B1B)); g.fillRect(13, 14, 2, 1); }      // mouth
        }
        g.setColor(new Color(0x1B1B1B));
        // Variant 5 places its eyes in the outer columns 12 and 15, and the others place them in
        // the centre columns 13 and 14.
        if (variant == 5) { g.fillRect(12, 13, 1, 1); g.fillRect(15, 13, 1, 1); }  // wide-set eyes
        else { g.fillRect(13, 13, 1, 1); g.fillRect(14, 13, 1, 1); }               // eyes
    }

    private static Color mix(Color a, Color b, float t) {
        // Each channel is interpolated linearly and rounded, and the result is opaque: t=0 gives
        // a, t=1 gives b, and t=0.5 between 0 and 255 rounds 127.5 up to 128.
        return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }
}
