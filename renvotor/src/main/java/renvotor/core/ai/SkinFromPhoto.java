/*
 * Holds what a photo-to-skin request needs: a system prompt, a JSON schema for the model's reply
 * and a JPEG encoder for the photo. schema() builds each property with one of two helpers: str for
 * hex or free-text strings, and en for fixed choices taken from the static option arrays. It then
 * marks every key as required. jpeg() shrinks the image so its longest side is at most MAX_SIDE,
 * paints it onto an opaque white canvas and encodes it.
 */
package renvotor.core.ai;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * "Скін за фото": a photo of a person becomes a structured description (clothes, hair,
 * colours) that a skin can be drawn from. The model only DESCRIBES what it sees.
 */
public final class SkinFromPhoto {
    private SkinFromPhoto() {}

    /** Longest side of the image sent to the model. */
    private static final int MAX_SIDE = 1280;

    /**
     * The prompt's field names and its rule to pick the closest enum option refer to the
     * properties and option arrays that schema() builds, so a renamed key or option must be
     * changed in both places.
     */
    private static final String SYSTEM = """
            You turn a full-body photo of a person into a description for a Minecraft Java skin (64x64, blocky, pixel art).
            Look at the person carefully and describe what they actually wear and look like, simplified to what reads well at Minecraft scale.

            Rules:
            - Colors are 6-digit hex strings like "#A0522D". Pick colors as they appear in normal light (compensate for strong color casts or shadows).
            - Choose the closest option from each enum; never invent options.
            - If something is not visible (e.g. shoes cut off), make a sensible guess that matches the outfit.
            - slim_arms: true for a slender build or when the person presents as female, otherwise false.
            - If several people are in the photo, describe the most prominent one.
            - If there is no person in the image, still return a valid object: describe a neutral default character and say so in "notes".
            - face: exactly 8 strings of exactly 8 characters each - the 8x8 front of the head, top row first. Palette letters:
              S skin, s skin shadow, H hair, h dark hair/shadow, W eye white, E iris (eye_color), P pupil/very dark, B eyebrow,
              M mouth/lips, T teeth, F facial hair, G glasses frame, L dark lens, R blush.
              Typical layout: rows 0-1 hair fringe, row 3 eyebrows, row 4 eyes (e.g. "SWESSEWS"), row 5 nose shading, row 6 mouth, row 7 chin.
            - name: a short friendly skin name (2-3 words) in the language requested below.
            - notes: one short sentence about what you based the skin on, in the language requested below.
            """;

    /**
     * Each array is copied in order into an enum list by en(), so these exact words are the only
     * values the model may return for that field.
     */
    private static final String[] HAIR =
            {"bald", "buzz", "short", "medium", "long", "ponytail", "curly"};
    private static final String[] FACIAL =
            {"none", "stubble", "mustache", "beard"};
    private static final String[] GLASSES =
            {"none", "regular", "sunglasses"};
    private static final String[] HEADWEAR =
            {"none", "cap", "beanie", "hood", "headband"};
    private static final String[] TOPS =
            {"tshirt", "tank", "longsleeve", "sweater", "hoodie", "jacket", "shirt", "dress"};
    private static final String[] PATTERNS =
            {"plain", "stripes", "checkered", "logo"};
    private static final String[] BOTTOMS =
            {"jeans", "trousers", "shorts", "skirt", "leggings"};

    /**
     * Looks at the photo and returns the skin description.
     *
     * <p>Temporarily switched off: always fails with a readable IOException.
     */
    public static Json describe(BufferedImage photo, int agentId, BooleanSupplier cancelled)
            throws IOException {
        throw new IOException(Lang.t("«Скін за фото» тимчасово вимкнено."));
    }

    /**
     * The response schema: flat, every property required, no additional properties.
     */
    static Json schema() {
        // Every key put into p also ends up in required, so a new property here is automatically
        // mandatory in the model's answer.
        Json p = Json.object();
        p.put("name", str("Short skin name"));
        p.put("notes", str("What the skin is based on"));
        p.put("skin_tone", str("Skin color hex"));
        p.put("hair_color", str("Hair color hex"));
        p.put("hair_style", en(HAIR));
        p.put("eye_color", str("Iris color hex"));
        p.put("facial_hair", en(FACIAL));
        p.put("facial_hair_color", str("Facial hair color hex"));
        p.put("glasses", en(GLASSES));
        p.put("headwear", en(HEADWEAR));
        p.put("headwear_color", str("Headwear color hex"));
        p.put("top_type", en(TOPS));
        p.put("top_color", str("Main color of the upper garment hex"));
        p.put("top_secondary_color", str("Accent color: trim, stripes, logo, inner shirt of an open jacket (hex)"));
        p.put("top_pattern", en(PATTERNS));
        p.put("bottom_type", en(BOTTOMS));
        p.put("bottom_color", str("Pants/skirt color hex"));
        // Boolean properties carry no description; the prompt text explains slim_arms.
        p.put("belt", Json.object().put("type", "boolean"));
        p.put("belt_color", str("Belt color hex"));
        p.put("shoes_color", str("Shoes color hex"));
        // Because every property is required, a missing item such as gloves is expressed as an
        // empty string rather than by leaving the key out.
        p.put("gloves_color", str("Gloves color hex, or empty string if no gloves"));
        p.put("slim_arms", Json.object().put("type", "boolean"));
        // The schema only says the items are strings; the eight rows of eight palette letters come
        // from the prompt's wording.
        p.put("face", Json.object().put("type", "array")
                .put("description", "8 rows of 8 palette letters")
                .put("items", Json.object().put("type", "string")));
        Json required = Json.array();
        for (String key : p.keys()) required.add(key);
        // With additionalProperties false and all keys required, the reply has a fixed flat shape
        // that callers can read key by key.
        return Json.object()
                .put("type", "object")
                .put("properties", p)
                .put("required", required)
                .put("additionalProperties", false);
    }

    private static Json str(String description) {
        return Json.object().put("type", "string").put("description", description);
    }

    private static Json en(String[] values) {
        Json arr = Json.array();
        for (String v : values) arr.add(v);
        // Enum options are still typed as strings; the enum list restricts which strings are
        // allowed.
        return Json.object().put("type", "string").put("enum", arr);
    }

    /** Flatten transparency (a screenshot PNG would come out black in JPEG) and shrink. */
    static byte[] jpeg(BufferedImage source) throws IOException {
        int w = source.getWidth(), h = source.getHeight();
        // The factor is capped at 1.0, so images are only ever shrunk: 4000x3000 gives 1280/4000 =
        // 0.32, which makes it 1280x960, while 800x600 gives min(1.0, 1.6) = 1 and keeps its size.
        double scale = Math.min(1.0, (double) MAX_SIDE / Math.max(w, h));
        // For extreme aspect ratios a side can round to 0 (5000x1 scales the short side to 0.256,
        // which rounds to 0), so each side is clamped to at least 1 pixel.
        int w2 = Math.max(1, (int) Math.round(w * scale));
        int h2 = Math.max(1, (int) Math.round(h * scale));

        // An RGB image without alpha is used because the JPEG writer cannot store transparency.
        BufferedImage out = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Filling with white first means transparent source pixels blend onto white instead of
        // black.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w2, h2);
        g.drawImage(source, 0, 0, w2, h2, null);
        g.dispose();

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // ImageIO.write returns false instead of throwing when no writer for the format is
        // installed, so that case is turned into an IOException here.
        if (!ImageIO.write(out, "jpg", buffer)) {
            throw new IOException("JPEG writer missing");
        }
        return buffer.toByteArray();
    }
}
