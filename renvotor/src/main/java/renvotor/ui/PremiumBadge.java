/*
 * mark sizes an icon from the label's font, places it after the text and sets a tooltip from
 * CloudSync.tierTitle; for a tier of zero or less it clears both icon and tooltip. icon wraps
 * paint in a Swing Icon with a one-pixel margin on every side. paint can also be called directly
 * on any Graphics2D, and it draws in a fixed order: glow, filled shape, outline, then dots.
 */
package renvotor.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import renvotor.core.cloud.CloudSync;

/** The premium tier mark: a star for tier 1, and a glowing crown with three
 *  dots for tier 2 and up. */
final class PremiumBadge {

    private PremiumBadge() {}

    static void mark(JLabel label, int premium) {
        if (premium <= 0) { label.setIcon(null); label.setToolTipText(null); return; }
        // Size follows the font but never drops below 14: a 16-point font gives round(15.2) = 15,
        // while a 12-point font gives 11, which is raised to 14.
        label.setIcon(icon(premium, Math.max(14, Math.round(label.getFont().getSize2D() * 0.95f))));
        label.setHorizontalTextPosition(SwingConstants.LEADING);
        label.setIconTextGap(6);
        label.setToolTipText(CloudSync.tierTitle(premium));
    }

    static Icon icon(int premium, int size) {
        return new Icon() {
            @Override public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                Theme.smooth(g2);
                // Drawn one pixel in from the icon origin, matching the size + 2 reported as width
                // and height.
                paint(g2, x + 1, y + 1, size, premium);
                g2.dispose();
            }
            @Override public int getIconWidth() { return size + 2; }
            @Override public int getIconHeight() { return size + 2; }
        };
    }

    static Color colour(int premium) {
        // crowns (2+) go violet; stars use the accent colour.
        return premium >= 2 ? Theme.VIOLET : Theme.ACCENT;
    }

    static void paint(Graphics2D g2, float x, float y, float size, int premium) {
        if (premium <= 0) return;
        Color gold = colour(premium);
        // The star is centred in the size square with half the size as radius; the crown is laid
        // out from the square's top-left corner.
        Shape mark = premium >= 2 ? crown(x, y, size) : star(x + size / 2f, y + size / 2f, size / 2f);

        if (premium >= 2) {
            // The translucent oval goes down first, so the filled mark then covers its middle.
            g2.setColor(Theme.alpha(gold, 45));
            g2.fill(new Ellipse2D.Float(x - size * 0.1f, y + size * 0.05f, size * 1.2f, size * 1.0f));
        }
        g2.setColor(gold);
        g2.fill(mark);
        // The outline is the mark colour blended toward the text colour through Theme.mix. Stroke
        // width scales with size, e.g. 32 gives 2, while any size up to 16 gives 1.
        g2.setColor(Theme.mix(gold, Theme.TEXT, 0.45f));
        g2.setStroke(new BasicStroke(Math.max(1f, size / 16f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(mark);

        if (premium >= 2) {
            float dot = size * 0.09f;
            g2.setColor(Theme.mix(gold, Color.WHITE, 0.6f));
            // Side dots sit at 0.14 and 0.86 of the width and 0.30 down, just under the outer
            // peaks at 0.34; the middle dot is 0.16 down, above the centre peak at 0.22. The fx ==
            // 0.5f test is exact because both sides are the same float literal value.
            for (float fx : new float[]{0.14f, 0.5f, 0.86f}) {
                float fy = fx == 0.5f ? 0.16f : 0.30f;
                g2.fill(new Ellipse2D.Float(x + size * fx - dot, y + size * fy - dot, dot * 2, dot * 2));
            }
        }
    }

    private static Shape star(float cx, float cy, float r) {
        Path2D.Float p = new Path2D.Float();
        // Ten vertices 36 degrees apart, starting straight up and alternating between radius 0.98r
        // and 0.44r, give five points; every vertex is then moved down by 0.06r.
        for (int i = 0; i < 10; i++) {
            double a = -Math.PI / 2 + i * Math.PI / 5;
            double rr = (i % 2 == 0) ? r * 0.98 : r * 0.44;
            float px = (float) (cx + Math.cos(a) * rr);
            float py = (float) (cy + Math.sin(a) * rr + r * 0.06);
            if (i == 0) p.moveTo(px, py); else p.lineTo(px, py);
        }
        p.closePath();
        return p;
    }

    private static Shape crown(float x, float y, float s) {
        // Seven vertices: base corners at 0.82 of the height, outer peaks at 0.34, valleys at 0.56
        // and the centre peak at 0.22.
        Path2D.Float p = new Path2D.Float();
        p.moveTo(x + s * 0.10f, y + s * 0.82f);
        p.lineTo(x + s * 0.06f, y + s * 0.34f);
        p.lineTo(x + s * 0.32f, y + s * 0.56f);
        p.lineTo(x + s * 0.50f, y + s * 0.22f);
        p.lineTo(x + s * 0.68f, y + s * 0.56f);
        p.lineTo(x + s * 0.94f, y + s * 0.34f);
        p.lineTo(x + s * 0.90f, y + s * 0.82f);
        p.closePath();
        return p;
    }
}
