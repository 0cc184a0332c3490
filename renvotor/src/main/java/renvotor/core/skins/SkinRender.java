package renvotor.core.skins;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Малювання скіна без OpenGL: уся фігура в 3D (ортографічно, кожен тексель — чотирикутник),
 * обличчя 2D і зведення будь-якої картинки до розкрою 64×64.
 */
public final class SkinRender {

    private SkinRender() {}

    /**
     * Коробка моделі: UV у текстурі (u, v), розміри w×h×d у текселях, нижній задній лівий кут
     * (x, y, z) і наскільки шар одягу роздутий.
     */
    private record Box(int u, int v, int w, int h, int d, double x, double y, double z, double grow) {}

    /** Грань, готова до малювання: глибина центру, яскравість і тексели. */
    private record Face(double depth, float light, int u, int v, int cols, int rows,
                        double ox, double oy, double ax, double ay, double bx, double by) {}

    /** Основні коробки й одяг, у порядку: голова, тулуб, права рука, ліва рука, права нога, ліва нога. */
    private static List<Box> boxes(Skin.Model model) {
        int arm = model == Skin.Model.SLIM ? 3 : 4;
        List<Box> b = new ArrayList<>();
        // Гравець дивиться на +z; його права рука — на −x (ліворуч від глядача).
        b.add(new Box(0, 0, 8, 8, 8, -4, 24, -4, 0));
        b.add(new Box(32, 0, 8, 8, 8, -4, 24, -4, 0.5));
        b.add(new Box(16, 16, 8, 12, 4, -4, 12, -2, 0));
        b.add(new Box(16, 32, 8, 12, 4, -4, 12, -2, 0.25));
        b.add(new Box(40, 16, arm, 12, 4, -4 - arm, 12, -2, 0));
        b.add(new Box(40, 32, arm, 12, 4, -4 - arm, 12, -2, 0.25));
        b.add(new Box(32, 48, arm, 12, 4, 4, 12, -2, 0));
        b.add(new Box(48, 48, arm, 12, 4, 4, 12, -2, 0.25));
        b.add(new Box(0, 16, 4, 12, 4, -4, 0, -2, 0));
        b.add(new Box(0, 32, 4, 12, 4, -4, 0, -2, 0.25));
        b.add(new Box(16, 48, 4, 12, 4, 0, 0, -2, 0));
        b.add(new Box(0, 48, 4, 12, 4, 0, 0, -2, 0.25));
        return b;
    }

    /**
     * Уся фігура у 3D на прозорому тлі, рівно w×h. yaw — поворот навколо вертикалі в градусах
     * (0 — обличчям до глядача, 180 — спиною), pitch — нахил (додатний показує верх).
     */
    public static BufferedImage body(BufferedImage tex, Skin.Model model, int w, int h, double yaw, double pitch) {
        BufferedImage out = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
        if (tex == null || w <= 0 || h <= 0) return out;
        BufferedImage t = tex.getWidth() == 64 && tex.getHeight() == 64 ? tex : normalise(tex);
        double cy = Math.cos(Math.toRadians(yaw)), sy = Math.sin(Math.toRadians(yaw));
        double cp = Math.cos(Math.toRadians(pitch)), sp = Math.sin(Math.toRadians(pitch));
        // Масштаб не залежить від кута — модель не «дихає», поки крутиться.
        double scale = Math.min(w / 20.0, h / 36.0);
        double mx = w / 2.0, my = h / 2.0;

        List<Face> faces = new ArrayList<>();
        for (Box b : boxes(model == null ? Skin.Model.CLASSIC : model)) {
            double g = b.grow();
            double x0 = b.x() - g, y0 = b.y() - g, z0 = b.z() - g;
            double x1 = b.x() + b.w() + g, y1 = b.y() + b.h() + g, z1 = b.z() + b.d() + g;
            double sw = (x1 - x0) / b.w(), sh = (y1 - y0) / b.h(), sd = (z1 - z0) / b.d();
            int u = b.u(), v = b.v(), bw = b.w(), bh = b.h(), bd = b.d();
            // Грань: UV, початок (верхній лівий кут текстури) і кроки вздовж стовпця й рядка.
            addFace(faces, u + bd, v, bw, bd, x0, y1, z0, sw, 0, 0, 0, 0, sd, 0, 1, 0, cy, sy, cp, sp, scale, mx, my);
            addFace(faces, u + bd + bw, v, bw, bd, x0, y0, z0, sw, 0, 0, 0, 0, sd, 0, -1, 0, cy, sy, cp, sp, scale, mx, my);
            addFace(faces, u, v + bd, bd, bh, x0, y1, z0, 0, 0, sd, 0, -sh, 0, -1, 0, 0, cy, sy, cp, sp, scale, mx, my);
            addFace(faces, u + bd, v + bd, bw, bh, x0, y1, z1, sw, 0, 0, 0, -sh, 0, 0, 0, 1, cy, sy, cp, sp, scale, mx, my);
            addFace(faces, u + bd + bw, v + bd, bd, bh, x1, y1, z1, 0, 0, -sd, 0, -sh, 0, 1, 0, 0, cy, sy, cp, sp, scale, mx, my);
            addFace(faces, u + 2 * bd + bw, v + bd, bw, bh, x1, y1, z0, -sw, 0, 0, 0, -sh, 0, 0, 0, -1, cy, sy, cp, sp, scale, mx, my);
        }
        // Від дальніх граней до ближніх.
        faces.sort((a, b) -> Double.compare(a.depth(), b.depth()));

        Graphics2D g2 = out.createGraphics();
        int[] px = new int[4], py = new int[4];
        for (Face f : faces) {
            for (int r = 0; r < f.rows(); r++) {
                for (int c = 0; c < f.cols(); c++) {
                    int argb = t.getRGB(f.u() + c, f.v() + r);
                    if ((argb >>> 24) == 0) continue;
                    for (int k = 0; k < 4; k++) {
                        int cc = c + (k == 1 || k == 2 ? 1 : 0), rr = r + (k >= 2 ? 1 : 0);
                        px[k] = (int) Math.round(f.ox() + cc * f.ax() + rr * f.bx());
                        py[k] = (int) Math.round(f.oy() + cc * f.ay() + rr * f.by());
                    }
                    g2.setColor(shade(argb, f.light()));
                    g2.fillPolygon(px, py, 4);
                }
            }
        }
        g2.dispose();
        return out;
    }

    /** Грань у проєкції на екран; звернені від глядача відкидаються. */
    private static void addFace(List<Face> faces, int u, int v, int cols, int rows,
                                double x, double y, double z, double ax, double ay, double az,
                                double bx, double by, double bz, double nx, double ny, double nz,
                                double cy, double sy, double cp, double sp, double s, double mx, double my) {
        double[] n = turn(nx, ny, nz, cy, sy, cp, sp);
        if (n[2] <= 1e-6) return;
        double[] o = turn(x, y, z, cy, sy, cp, sp);
        double[] a = turn(ax, ay, az, cy, sy, cp, sp);
        double[] b = turn(bx, by, bz, cy, sy, cp, sp);
        double depth = o[2] + (a[2] * cols + b[2] * rows) / 2;
        // Центр моделі — на висоті 16 (половина зросту).
        faces.add(new Face(depth, (float) (0.55 + 0.45 * n[2] + 0.1 * Math.max(0, n[1])), u, v, cols, rows,
                mx + o[0] * s, my - (o[1] - 16) * s, a[0] * s, -a[1] * s, b[0] * s, -b[1] * s));
    }

    /** Поворот: yaw навколо вертикалі, потім pitch навколо горизонталі; глядач — на +z. */
    private static double[] turn(double x, double y, double z, double cy, double sy, double cp, double sp) {
        double x1 = x * cy + z * sy, z1 = -x * sy + z * cy;
        return new double[] { x1, y * cp - z1 * sp, y * sp + z1 * cp };
    }

    private static Color shade(int argb, float light) {
        float l = Math.min(1f, light);
        return new Color((int) (((argb >> 16) & 255) * l), (int) (((argb >> 8) & 255) * l),
                (int) ((argb & 255) * l), argb >>> 24);
    }

    /** Обличчя 8×8 із шаром капюшона поверх, збільшене без розмиття до size×size. */
    public static BufferedImage face(BufferedImage skin, int size) {
        BufferedImage t = normalise(skin);
        BufferedImage face = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = face.createGraphics();
        g.drawImage(t.getSubimage(8, 8, 8, 8), 0, 0, null);
        g.drawImage(t.getSubimage(40, 8, 8, 8), 0, 0, null);
        g.dispose();
        return scaled(face, Math.max(1, size), Math.max(1, size));
    }

    /**
     * Будь-яку картинку — до 64×64 ARGB: 64×64 копіюється, старий 64×32 доповнюється
     * дзеркальними лівими рукою й ногою, HD зменшується без розмиття.
     */
    public static BufferedImage normalise(BufferedImage any) {
        int w = any.getWidth(), h = any.getHeight();
        boolean legacy = w == 2 * h;
        BufferedImage src = scaled(any, 64, legacy ? 32 : 64);
        BufferedImage out = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        if (legacy) {
            mirrorLimb(out, 0, 16, 16, 48);
            mirrorLimb(out, 40, 16, 32, 48);
        }
        return out;
    }

    /** Кінцівка 4×12×4 з (fu, fv) віддзеркалено в (tu, tv): права стає лівою. */
    private static void mirrorLimb(BufferedImage img, int fu, int fv, int tu, int tv) {
        // {звідки x, y, куди x, y, ширина, висота}: верх, низ, бік→бік, перед, бік→бік, спина.
        int[][] parts = {
                {4, 0, 4, 0, 4, 4}, {8, 0, 8, 0, 4, 4},
                {0, 4, 8, 4, 4, 12}, {4, 4, 4, 4, 4, 12},
                {8, 4, 0, 4, 4, 12}, {12, 4, 12, 4, 4, 12},
        };
        for (int[] p : parts) {
            for (int y = 0; y < p[5]; y++) {
                for (int x = 0; x < p[4]; x++) {
                    img.setRGB(tu + p[2] + p[4] - 1 - x, tv + p[3] + y, img.getRGB(fu + p[0] + x, fv + p[1] + y));
                }
            }
        }
    }

    /** Масштаб «найближчим сусідом», у ARGB. */
    static BufferedImage scaled(BufferedImage img, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }
}
