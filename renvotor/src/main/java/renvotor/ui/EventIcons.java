package renvotor.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Малі 16×16-ікони святкових тем (гарбуз, кажан, привид, череп, цукерка)
 * та тло для них. Малюються векторно у власних кольорах.
 */
final class EventIcons {
    private EventIcons() {}

    /** Скільки ікон має тема (можна розкидати ними тло). */
    static int count(String event) {
        // Only "halloween" has icons, and the 5 must match the modulus in paint.
        return "halloween".equals(event) ? 5 : 0;
    }

    /** Малювати ікону #{@code index} (по модулю) у квадраті {@code size} від {@code (x,y)}. */
    static void paint(Graphics2D g, String event, int index, float x, float y, float size) {
        if (!"halloween".equals(event)) return;
        // Translation and scale go to a copy, so the caller's transform is untouched.
        Graphics2D gi = (Graphics2D) g.create();
        gi.translate(x, y);
        // Shapes are drawn in a 16-unit square, so a size of 32 gives scale 2.
        float scale = size / 16f;
        gi.scale(scale, scale);
        // floorMod keeps negative indices in 0..4, so -1 draws the candy.
        switch (Math.floorMod(index, 5)) {
            case 0 -> pumpkin(gi);
            case 1 -> bat(gi);
            case 2 -> ghost(gi);
            case 3 -> skull(gi);
            default -> candy(gi);
        }
        gi.dispose();
    }

    // ── тло: місяць, кажани, павутиння по кутах ─────

    /**
     * Павутиння в куті: центр у точці, сітка —
     * промені + кільця з прогином. Тонко-білуватим, щоб тло лишалось добре читним.
     */
    static void web(Graphics2D gFull, float cx, float cy, float radius, boolean left) {
        Graphics2D g = (Graphics2D) gFull.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(235, 225, 255, 70));
        g.setStroke(new BasicStroke(1f));
        int rays = 5;
        // With y pointing down, angles 0..π/2 fan right and down to fit a top-left corner. When
        // left is set, the fan starts at π/2 and opens down and left to fit a top-right corner.
        double startAngle = left ? Math.PI / 2 : 0;
        double span = Math.PI / 2;
        for (int i = 0; i < rays; i++) {          // радіальні промені
            // Dividing by rays - 1 puts the first and last rays on the corner's edges, so 5 rays
            // step by π/8.
            double a = startAngle + span * i / (rays - 1);
            g.draw(new Line2D.Float(cx, cy,
                    (float) (cx + Math.cos(a) * radius * (left ? 1 : 1)),
                    (float) (cy + Math.sin(a) * radius)));
        }
        for (int ring = 1; ring <= 3; ring++) {   // кільця з прогином
            // Rings sit at about 0.29, 0.59 and 0.88 of the radius, so the outer ring stays inside
            // the ray ends.
            float r = radius * ring / 3.4f;
            GeneralPath arc = new GeneralPath();
            for (int i = 0; i < rays; i++) {
                double a = startAngle + span * i / (rays - 1);
                float px = (float) (cx + Math.cos(a) * r);
                float py = (float) (cy + Math.sin(a) * r);
                if (i == 0) arc.moveTo(px, py);
                else {
                    // тягнути до наступної точки з легким прогином усередину
                    double ma = startAngle + span * (i - 0.5) / (rays - 1);
                    float qx = (float) (cx + Math.cos(ma) * r * 0.8);
                    float qy = (float) (cy + Math.sin(ma) * r * 0.8);
                    arc.quadTo(qx, qy, px, py);
                }
            }
            g.draw(arc);
        }
        g.dispose();
    }

    /**
     * Тло Halloween: у правому-верхньому куті — м’яко-помаранчевий місяць
     * з гало й кажанами, у верхніх кутах — павутиння, внизу — ряд гарбузів і привидів.
     */
    static void scene(Graphics2D g, String event, int w, int h) {
        if (!"halloween".equals(event)) return;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // ── місяць зверху справа: тонке гало + сам диск ───────────
        float mx = w * 0.82f, my = h * 0.13f, mr = Math.min(w, h) * 0.07f;
        // Six fills at alpha 10 overlap, so coverage builds up toward the disc. The outermost fill
        // reaches 48 px beyond it.
        for (int k = 6; k >= 1; k--) {           // гало, що тане до країв
            g2.setColor(new Color(255, 190, 90, 10));
            g2.fill(new Ellipse2D.Float(mx - mr - k * 8, my - mr - k * 8,
                    (mr + k * 8) * 2, (mr + k * 8) * 2));
        }
        g2.setColor(new Color(255, 214, 140, 150));   // сам місяць
        g2.fill(new Ellipse2D.Float(mx - mr, my - mr, mr * 2, mr * 2));

        // ── кажани біля місяця ───────────────────────
        // розкладка — та сама кожен рендер
        for (float[] b : new float[][] {
                {0.70f, 0.08f, 26f}, {0.76f, 0.22f, 18f}, {0.90f, 0.25f, 22f},
                {0.62f, 0.16f, 14f}, {0.95f, 0.07f, 16f}}) {
            Graphics2D gi = (Graphics2D) g2.create();
            gi.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.55f));
            paint(gi, event, 1, w * b[0], h * b[1], b[2]);
            gi.dispose();
        }

        // ── павутиння по двох верхніх кутах ───────────────────────────────────
        web(g2, 0, 0, Math.min(w, h) * 0.22f, false);       // від лівого-верхнього
        web(g2, w, 0, Math.min(w, h) * 0.18f, true);        // від правого-верхнього

        // ── ряд унизу: гарбузи й привиди різного розміру ────────────
        Graphics2D g3 = (Graphics2D) g2.create();
        g3.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.60f));
        float sx = 20f; int di = 0;
        // Only the start of each icon is checked, so the last one may run past the right edge.
        while (sx < w - 20) {
            // 37 leaves remainder 1 mod 3, so sizes cycle 26, 36, 46.
            float s = 26 + (di * 37 % 3) * 10;          // 26 / 36 / 46 px
            // Ghosts fall on di = 2, 7, 12, and so on.
            int kind = (di % 5 == 2) ? 2 : 0;           // кожен п’ятий — привид, решта — гарбузи
            // The bottom edge sits 6 px above the panel's bottom.
            paint(g3, event, kind, sx, h - s - 6, s);
            // 53 mod 5 is 3, so the extra gaps cycle 0, 90, 30, 120, 60. For example, di = 1
            // advances 36 + 60 + 90 = 186 px.
            sx += s + 60 + (di * 53 % 5) * 30;          // нерівні відстані
            di++;
        }
        g3.dispose();
        g2.dispose();
    }

    /** Гарбуз-ліхтар: помаранчевий зі світлими очима й ротом і зеленим стеблом. */
    private static void pumpkin(Graphics2D g) {
        Color orange = new Color(0xff7a1a);
        g.setColor(orange);
        // The two side lobes come first, and the lighter middle lobe is painted over them.
        g.fill(new Ellipse2D.Float(1, 4, 8, 11));
        g.fill(new Ellipse2D.Float(7, 4, 8, 11));
        g.setColor(new Color(0xff9a3c));
        g.fill(new Ellipse2D.Float(4.5f, 3.5f, 7, 12));
        g.setColor(new Color(0x3e7d2a));
        g.fill(new RoundRectangle2D.Float(7.2f, 0.5f, 1.8f, 4, 1, 1));
        g.setColor(new Color(0xffe08a));          // очі-трикутники + посмішка
        GeneralPath eyes = new GeneralPath();
        eyes.moveTo(4, 8.5f); eyes.lineTo(6, 6.5f); eyes.lineTo(7, 8.5f); eyes.closePath();
        eyes.moveTo(9, 8.5f); eyes.lineTo(10, 6.5f); eyes.lineTo(12, 8.5f); eyes.closePath();
        g.fill(eyes);
        GeneralPath mouth = new GeneralPath();
        mouth.moveTo(4, 10.5f); mouth.lineTo(12, 10.5f); mouth.lineTo(10.5f, 13);
        mouth.lineTo(9, 12); mouth.lineTo(8, 13); mouth.lineTo(7, 12); mouth.lineTo(5.5f, 13);
        mouth.closePath();
        g.fill(mouth);
    }

    /** Кажан: фіолетові крила та тільце, світло-жовті очі. */
    private static void bat(Graphics2D g) {
        g.setColor(new Color(0xb36bff));
        GeneralPath wings = new GeneralPath();
        wings.moveTo(8, 5);
        wings.curveTo(10, 3, 13, 3, 16, 5);          // правий край — зубчастий
        wings.curveTo(14, 6, 14, 8, 15, 10);
        wings.curveTo(13, 9, 12, 9, 11, 11);
        wings.curveTo(10, 9.5f, 9, 10, 8, 12);       // центральний виступ
        wings.curveTo(7, 10, 6, 9.5f, 5, 11);
        wings.curveTo(4, 9, 3, 9, 1, 10);
        wings.curveTo(2, 8, 2, 6, 0, 5);
        wings.curveTo(3, 3, 6, 3, 8, 5);
        wings.closePath();
        g.fill(wings);
        g.fill(new Ellipse2D.Float(6.3f, 4, 3.4f, 5));   // тільце
        g.setColor(new Color(0xffe08a));
        g.fill(new Ellipse2D.Float(6.8f, 5.2f, 1, 1));
        g.fill(new Ellipse2D.Float(8.2f, 5.2f, 1, 1));
    }

    /** Привид: білий купол зі зубчастим низом і темними очима-овалами. */
    private static void ghost(Graphics2D g) {
        g.setColor(new Color(0xf4f0ff));
        GeneralPath body = new GeneralPath();
        body.moveTo(2.5f, 15); body.lineTo(2.5f, 7);
        body.curveTo(2.5f, 2, 13.5f, 2, 13.5f, 7);
        body.lineTo(13.5f, 15);
        body.lineTo(11.5f, 13.5f); body.lineTo(9.5f, 15); body.lineTo(8, 13.5f);
        body.lineTo(6.5f, 15); body.lineTo(4.5f, 13.5f);
        body.closePath();
        g.fill(body);
        g.setColor(new Color(0x2a1840));
        g.fill(new Ellipse2D.Float(5, 6.5f, 2, 2.6f));
        g.fill(new Ellipse2D.Float(9, 6.5f, 2, 2.6f));
        g.fill(new Ellipse2D.Float(7, 10, 2, 1.8f));    // рот
    }

    /** Череп: світлий, з темними очницями, носом і зубами. */
    private static void skull(Graphics2D g) {
        g.setColor(new Color(0xede6da));
        g.fill(new Ellipse2D.Float(2, 1.5f, 12, 11));   // голова
        g.fill(new RoundRectangle2D.Float(4.5f, 9, 7, 5.5f, 2, 2));   // щелепа
        // This dark colour also draws the teeth below.
        g.setColor(new Color(0x1a1022));
        g.fill(new Ellipse2D.Float(4, 5.5f, 3.2f, 3.4f));   // очниці
        g.fill(new Ellipse2D.Float(8.8f, 5.5f, 3.2f, 3.4f));
        GeneralPath nose = new GeneralPath();             // носова порожнина
        nose.moveTo(8, 9); nose.lineTo(7, 10.8f); nose.lineTo(9, 10.8f); nose.closePath();
        g.fill(nose);
        g.setStroke(new BasicStroke(0.8f));
        g.drawLine(6, 12, 6, 14); g.drawLine(8, 12, 8, 14); g.drawLine(10, 12, 10, 14);
    }

    /** Цукерка в обгортці зі смужками. */
    private static void candy(Graphics2D g) {
        g.setColor(new Color(0xff7a1a));                // обгортки-крила
        GeneralPath l = new GeneralPath();
        l.moveTo(4, 8); l.lineTo(0.5f, 5); l.lineTo(0.5f, 11); l.closePath();
        GeneralPath r = new GeneralPath();
        r.moveTo(12, 8); r.lineTo(15.5f, 5); r.lineTo(15.5f, 11); r.closePath();
        g.fill(l); g.fill(r);
        g.setColor(new Color(0xb36bff));                // сама цукерка
        g.fill(new Ellipse2D.Float(3.5f, 4.5f, 9, 7));
        g.setColor(new Color(0xffe08a));               // смужки
        g.setStroke(new BasicStroke(1.3f));
        g.draw(new Arc2D.Float(5, 5, 6, 5, 200, 140, Arc2D.OPEN));
        g.draw(new Arc2D.Float(5, 6, 6, 5, 20, 140, Arc2D.OPEN));
    }
}
