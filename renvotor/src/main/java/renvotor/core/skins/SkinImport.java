package renvotor.core.skins;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

import javax.imageio.ImageIO;

import renvotor.util.Lang;

/** Прийом картинок у бібліотеку: що схоже на скін і як його розкроєно. */
public final class SkinImport {

    /** Області шару одягу в розкрої 64×64: капюшон, куртка, рукави, штанини. */
    private static final int[][] OVERLAYS = {
            {32, 0, 32, 16}, {16, 32, 24, 16}, {40, 32, 16, 16},
            {48, 48, 16, 16}, {0, 32, 16, 16}, {0, 48, 16, 16},
    };

    private SkinImport() {}

    /** Розширення, які бере вибір файлу: png, jpg, jpeg, bmp, gif. */
    public static boolean looksLikeImage(String fileName) {
        String n = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")
                || n.endsWith(".bmp") || n.endsWith(".gif");
    }

    /** Прочитати картинку зі скіном і звести до 64×64; інша картинка — помилка з поясненням. */
    static BufferedImage read(Path file) throws IOException {
        BufferedImage img = ImageIO.read(file.toFile());
        if (img == null) throw new IOException(Lang.t("Це не картинка: ") + file.getFileName());
        return skin(img);
    }

    /** Перевірити пропорції й звести до 64×64; суцільно залитий шар одягу (як у JPG) прибрати. */
    static BufferedImage skin(BufferedImage img) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        if (w < 64 || w % 64 != 0 || (h != w && h * 2 != w)) {
            throw new IOException(Lang.t("Це не скін: потрібна картинка 64×64, 64×32 або HD (128×128 тощо), а тут ")
                    + w + "×" + h + ".");
        }
        BufferedImage out = SkinRender.normalise(img);
        for (int[] r : OVERLAYS) {
            int first = out.getRGB(r[0], r[1]);
            boolean flat = (first >>> 24) == 255;
            for (int y = r[1]; flat && y < r[1] + r[3]; y++)
                for (int x = r[0]; flat && x < r[0] + r[2]; x++)
                    flat = out.getRGB(x, y) == first;
            if (!flat) continue;
            for (int y = r[1]; y < r[1] + r[3]; y++)
                for (int x = r[0]; x < r[0] + r[2]; x++) out.setRGB(x, y, 0);
        }
        return out;
    }

    /**
     * Тонкі руки (Alex) — коли смужка 54..55 × 20..31 (зайва при руці в 3 px) зовсім прозора.
     * Непрозорий JPG завжди виходить звичайним.
     */
    static Skin.Model guessModel(BufferedImage tex) {
        for (int y = 20; y < 32; y++)
            for (int x = 54; x < 56; x++)
                if ((tex.getRGB(x, y) >>> 24) != 0) return Skin.Model.CLASSIC;
        return Skin.Model.SLIM;
    }
}
