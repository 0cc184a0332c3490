/*
 * Lets the user pick a photo, then on a background daemon thread reads it, asks
 * SkinFromPhoto.describe for a Json description and paints a 64×64 skin from it with paint, box,
 * fill and colour. The result is added to the Skins library, logged, and handed to made through
 * Ui.later. Any failure along the way, including a file that is not an image, ends in an info
 * dialog, also through Ui.later.
 */
package renvotor.ui;

import java.awt.Color;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import renvotor.core.ai.SkinFromPhoto;
import renvotor.core.skins.Skin;
import renvotor.core.skins.Skins;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * «Скін за фото»: фото людини → опис від моделі ({@link SkinFromPhoto}) → намальований за ним
 * скін у бібліотеці. Поки SkinFromPhoto вимкнено, діалог лише повідомляє про це.
 */
final class SkinAiDialog {

    private SkinAiDialog() {}

    /**
     * Returns as soon as the worker starts. A cancelled picker (null path) returns before anything
     * is logged.
     */
    static void show(Window owner, Skins skins, Consumer<Skin> made, Consumer<String> log) {
        Path photo = FilePicker.open(owner, Lang.t("Виберіть фото людини на весь зріст"), "png", "jpg", "jpeg");
        if (photo == null) return;
        log.accept(Lang.t("Роздивляємося фото…"));
        Thread worker = new Thread(() -> {
            try {
                BufferedImage image = ImageIO.read(photo.toFile());
                // ImageIO.read returns null when no installed reader understands the file. It is
                // turned into an exception so that it reaches the same dialog as other failures.
                if (image == null) throw new java.io.IOException(Lang.t("Це не картинка: ") + photo.getFileName());
                Json d = SkinFromPhoto.describe(image, 0, () -> false);
                // A missing slim_arms counts as false, which gives 4-pixel arms and the CLASSIC
                // model.
                boolean slim = d.get("slim_arms").asBool(false);
                Skin skin = skins.add(paint(d, slim), d.get("name").string(Lang.t("Скін за фото")),
                        Lang.t("фото"), slim ? Skin.Model.SLIM : Skin.Model.CLASSIC);
                log.accept(Lang.t("Скін за фото готовий: ") + skin.name + "  ·  " + d.get("notes").string(""));
                Ui.later(() -> made.accept(skin));
            } catch (Exception e) {
                // Exceptions without a message show their toString, so the dialog always has text.
                String text = e.getMessage() == null ? e.toString() : e.getMessage();
                Ui.later(() -> Dialogs.info(owner, Lang.t("Скін за фото"), text));
            }
        }, "skin-from-photo");
        // As a daemon, the worker does not keep the JVM running after the window closes.
        worker.setDaemon(true);
        worker.start();
    }

    /** Простий скін за описом: шкіра, волосся, верх, низ, взуття й обличчя 8×8 з літер палітри. */
    private static BufferedImage paint(Json d, boolean slim) {
        // TYPE_INT_ARGB starts fully transparent, so every pixel that no fill touches stays
        // see-through.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Color skin = colour(d, "skin_tone", 0xC8946A), hair = colour(d, "hair_color", 0x4A2F1B);
        Color top = colour(d, "top_color", 0x2E9E8F), bottom = colour(d, "bottom_color", 0x3B4A9E);
        // Slim arms are 3 pixels wide instead of 4. The arm boxes and sleeve widths below follow
        // this value.
        int arm = slim ? 3 : 4;
        // Коробки: голова, тулуб, руки, ноги — {u, v, ширина, висота, глибина}.
        box(img, 0, 0, 8, 8, 8, skin);
        fill(img, 8, 0, 8, 8, hair);
        fill(img, 24, 8, 8, 8, hair);
        box(img, 16, 16, 8, 12, 4, top);
        box(img, 40, 16, arm, 12, 4, skin);
        box(img, 32, 48, arm, 12, 4, skin);
        // Рукави: до ліктя, а в довгому одязі — до кисті.
        int sleeve = d.get("top_type").string("").matches("longsleeve|sweater|hoodie|jacket|shirt") ? 11 : 4;
        // The width 8 + 2 * arm equals the arm box's full side strip, 2 * (arm + 4). With arm = 4
        // this covers x 40..55 and y 20..30.
        fill(img, 40, 20, 8 + 2 * arm, sleeve, top);
        fill(img, 32, 52, 8 + 2 * arm, sleeve, top);
        box(img, 0, 16, 4, 12, 4, bottom);
        box(img, 16, 48, 4, 12, 4, bottom);
        Color shoes = colour(d, "shoes_color", 0x4E4E4E);
        // The leg side strips span rows 20..31 and 52..63, so these fills recolour their last two
        // rows.
        fill(img, 0, 30, 16, 2, shoes);
        fill(img, 16, 62, 16, 2, shoes);
        // letters and palette are index-aligned, 14 each: the character at position i in a face
        // row picks palette[i].
        String letters = "SsHhWEPBMTFGLR";
        Color[] palette = {skin, skin.darker(), hair, hair.darker(), Color.WHITE, colour(d, "eye_color", 0x3B5BA5),
                new Color(0x202020), hair.darker(), new Color(0x8A4B3A), Color.WHITE,
                colour(d, "facial_hair_color", 0x4A2F1B), new Color(0x303030), new Color(0x101010), new Color(0xE08080)};
        Json face = d.get("face");
        for (int y = 0; y < 8; y++) {
            String row = face.get(y).string("");
            // Rows shorter than 8 paint only their length; characters past 8, or not in letters,
            // leave the pixel as it is.
            for (int x = 0; x < Math.min(8, row.length()); x++) {
                int i = letters.indexOf(row.charAt(x));
                if (i >= 0) img.setRGB(8 + x, 8 + y, palette[i].getRGB());
            }
        }
        return img;
    }

    private static Color colour(Json d, String key, int fallback) {
        try {
            return Color.decode(d.get(key).string(""));
        } catch (NumberFormatException e) {
            return new Color(fallback);
        }
    }

    /**
     * Unfolds a w×h×depth cuboid: a strip 2w wide and depth tall at (u + depth, v), then a strip
     * 2(w + depth) wide and h tall below it. The head, box(0, 0, 8, 8, 8), fills x 8..23 at y
     * 0..7, then x 0..31 at y 8..15.
     */
    private static void box(BufferedImage img, int u, int v, int w, int h, int depth, Color c) {
        fill(img, u + depth, v, 2 * w, depth, c);
        fill(img, u, v + depth, 2 * (w + depth), h, c);
    }

    /**
     * No bounds check. Every call in paint stays inside 64×64.
     */
    private static void fill(BufferedImage img, int x, int y, int w, int h, Color c) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) img.setRGB(i, j, c.getRGB());
    }
}
