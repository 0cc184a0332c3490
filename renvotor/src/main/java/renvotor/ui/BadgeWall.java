/*
 * Paints badges as medals in a grid. BadgeWall shows a given list and can act as a picker, while
 * Showcase shows only the badges named by an id list, in that order. Both share static layout
 * helpers: cols derives the column count from a fixed number or the current width, cell gives each
 * index its rectangle, and size computes the preferred size from the same numbers. at hit-tests by
 * walking the same cells, so painting, tooltips and clicks agree. relayoutOnResize revalidates a
 * component when a new width changes the height it needs.
 */
package renvotor.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

import javax.swing.JComponent;

import renvotor.core.stats.Badges;
import renvotor.util.Lang;

/**
 * Стіна значків: кожен — медаль зі знаком чи картинкою, кольором рідкості й поступом до
 * неотриманого. У режимі вибору клік по отриманому значку віддається в {@link #onPick}.
 * {@link Showcase} — вітрина: лише вибрані значки у вибраному порядку.
 */
public class BadgeWall extends JComponent {

    /** Клік по отриманому значку в режимі вибору. */
    public Consumer<Badges.Badge> onPick;
    /** Частка гравців зі значком, %; -1 — невідомо. */
    public ToDoubleFunction<String> pct;

    /**
     * Replaced in set with an immutable copy; chosen holds the ids highlighted in picking mode.
     */
    private List<Badges.Badge> badges = List.of();
    private List<String> chosen = List.of();
    private boolean picking;

    public BadgeWall() {
        setOpaque(false);
        setAlignmentX(0f);
        // Setting any tooltip text registers the component with the tooltip manager, so the
        // overridden getToolTipText(MouseEvent) is asked for each position.
        setToolTipText("");
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                Badges.Badge b = at(badges, e.getPoint(), BadgeWall.this, 0, false);
                // A click acts only in picking mode, on an earned badge, with a handler set;
                // clicks on gaps give null and are ignored.
                if (picking && b != null && b.earned() && onPick != null) onPick.accept(b);
            }
        });
        relayoutOnResize(this);
    }

    public void set(List<Badges.Badge> visible) {
        // List.copyOf makes later changes to the caller's list invisible here and rejects null
        // elements; revalidate is needed because the count changes the preferred height.
        badges = List.copyOf(visible);
        revalidate();
        repaint();
    }

    /** Режим вибору вітрини: вибрані підсвічено, кліки діють. */
    public void picking(boolean on, List<String> chosenIds) {
        picking = on;
        // A null id list means nothing is chosen.
        chosen = chosenIds == null ? List.of() : List.copyOf(chosenIds);
        setCursor(java.awt.Cursor.getPredefinedCursor(on ? java.awt.Cursor.HAND_CURSOR : java.awt.Cursor.DEFAULT_CURSOR));
        repaint();
    }

    @Override public Dimension getPreferredSize() { return BadgeWall.size(badges.size(), this, 0, false); }
    /**
     * The unbounded width with the height pinned to the preferred one lets a BoxLayout stretch the
     * wall sideways only.
     */
    @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, getPreferredSize().height); }

    @Override
    public String getToolTipText(MouseEvent e) {
        // Over a gap at returns null, tip returns null, and no tooltip is shown.
        return tip(at(badges, e.getPoint(), this, 0, false), pct);
    }

    @Override
    protected void paintComponent(Graphics g0) {
        // Drawing happens on a copy so the smoothing, strokes and clips set here do not leak into
        // the caller's Graphics; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) g0.create();
        Theme.smooth(g);
        for (int i = 0; i < badges.size(); i++) {
            Badges.Badge b = badges.get(i);
            // The chosen highlight is drawn only while picking.
            paintMedal(g, cell(i, this, 0, false), b, false, picking && chosen.contains(b.id()));
        }
        g.dispose();
    }

    /** Вітрина: значки з {@code ids} у їхньому порядку, невідомі пропускаються. */
    public static class Showcase extends JComponent {
        public ToDoubleFunction<String> pct;
        /** Стовпців у рядку; 0 — скільки влізе. */
        public int fixedCols;
        /** Компактно — лише медалі, без підписів. */
        public boolean compact;

        private List<Badges.Badge> shown = List.of();

        public Showcase() {
            setOpaque(false);
            setAlignmentX(0f);
            setToolTipText("");
            relayoutOnResize(this);
        }

        /**
         * Order follows ids, and each id takes the first badge with that id. Ids with no match are
         * skipped, and an id listed twice shows its badge twice.
         */
        public void set(List<Badges.Badge> all, List<String> ids) {
            List<Badges.Badge> out = new ArrayList<>();
            for (String id : ids) {
                for (Badges.Badge b : all) {
                    if (b.id().equals(id)) { out.add(b); break; }
                }
            }
            shown = out;
            revalidate();
            repaint();
        }

        public boolean empty() { return shown.isEmpty(); }

        @Override public Dimension getPreferredSize() { return BadgeWall.size(shown.size(), this, fixedCols, compact); }
        @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, getPreferredSize().height); }

        @Override
        public String getToolTipText(MouseEvent e) {
            return tip(at(shown, e.getPoint(), this, fixedCols, compact), pct);
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            for (int i = 0; i < shown.size(); i++) paintMedal(g, cell(i, this, fixedCols, compact), shown.get(i), compact, false);
            g.dispose();
        }
    }

    // ---- розкладка й малювання, спільні для стіни й вітрини ----

    private static final int CARD_W = 118, CARD_H = 138, SMALL = 62, GAP = 8;

    /**
     * Columns always come out at least 1, so the divisions in cell and size are safe.
     */
    private static int cols(JComponent c, int fixed, boolean compact) {
        if (fixed > 0) return fixed;
        // Поки ширини ще немає, рахуємо скромно: ширину дає батьківський макет, а не значки.
        int w = c.getWidth() > 0 ? c.getWidth() : 480;
        // Each column takes a cell plus a gap, and the last gap is added back to the width.
        // Example: width 480 gives (480+8)/126 = 3 card columns, or (480+8)/70 = 6 compact
        // columns.
        return Math.max(1, (w + GAP) / ((compact ? SMALL : CARD_W) + GAP));
    }

    private static Rectangle cell(int i, JComponent c, int fixed, boolean compact) {
        int cols = cols(c, fixed, compact);
        int h = compact ? SMALL : CARD_H;
        // Compact cells are always 62 square. With fixed columns and a known width, the width is
        // split evenly but kept at least 62; for example width 400 and 3 columns gives (400-16)/3
        // = 128. Otherwise a card is 118 wide.
        int w = compact ? SMALL : fixed > 0 && c.getWidth() > 0
                ? Math.max(SMALL, (c.getWidth() - GAP * (cols - 1)) / cols) : CARD_W;
        // Cells go row by row: with 3 columns and 118-wide cards, index 4 lands in column 1, row
        // 1, at x 126, y 146.
        return new Rectangle((i % cols) * (w + GAP), (i / cols) * (h + GAP), w, h);
    }

    private static Dimension size(int n, JComponent c, int fixed, boolean compact) {
        int cols = cols(c, fixed, compact);
        // Ceiling division of rows: 5 badges in 3 columns need 2 rows, giving height 2*146-8 = 284
        // and width 3*126 = 378. With no badges the height is 0, but the width still counts one
        // cell.
        int rows = (n + cols - 1) / cols;
        int h = compact ? SMALL : CARD_H;
        return new Dimension(Math.min(Math.max(1, n), cols) * ((compact ? SMALL : CARD_W) + GAP),
                rows == 0 ? 0 : rows * (h + GAP) - GAP);
    }

    private static Badges.Badge at(List<Badges.Badge> list, Point p, JComponent c, int fixed, boolean compact) {
        // Returns the first cell containing the point, or null over gaps and empty space.
        for (int i = 0; i < list.size(); i++) if (cell(i, c, fixed, compact).contains(p)) return list.get(i);
        return null;
    }

    /** Коли ширина змінює кількість рядків, висоту треба перерахувати. */
    private static void relayoutOnResize(JComponent c) {
        c.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                // Revalidating only when the preferred height differs from the actual one avoids a
                // new layout pass on every resize.
                if (c.getPreferredSize().height != c.getHeight()) c.revalidate();
            }
        });
    }

    private static String tip(Badges.Badge b, ToDoubleFunction<String> pct) {
        if (b == null) return null;
        // The HTML puts the title in bold, and esc escapes ampersands and less-than signs so badge
        // text is not read as markup.
        StringBuilder s = new StringBuilder("<html><b>").append(esc(b.title())).append("</b><br>")
                .append(esc(b.hint())).append("<br>").append(b.rarity().title());
        // Progress such as 3 / 10 is added only for unearned badges.
        if (!b.earned()) s.append("  ·  ").append(b.have()).append(" / ").append(b.need());
        // Without a pct function the share is -1 and no share line is added. Locale.ROOT keeps a
        // dot as the decimal separator, so 12.34 shows as 12.3.
        double share = pct == null ? -1 : pct.applyAsDouble(b.id());
        if (share >= 0) {
            s.append("<br>").append(String.format(Locale.ROOT, Lang.t("Мають %.1f%% гравців"), share));
        }
        return s.append("</html>").toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;");
    }

    static Color rarityColor(Badges.Rarity r) {
        return switch (r) {
            case COMMON -> Theme.TEXT_SOFT;
            case RARE -> new Color(0x4FA3F7);
            case EPIC -> Theme.VIOLET;
            case MYTHIC -> new Color(0xE0508A);
            case LEGENDARY -> Theme.AMBER;
            case CHROMATIC -> Theme.ACCENT;
        };
    }

    private static void paintMedal(Graphics2D g, Rectangle r, Badges.Badge b, boolean compact, boolean chosen) {
        Color rare = rarityColor(b.rarity());
        // Compact medals have no card background, and get a border only when chosen.
        if (!compact) {
            g.setColor(chosen ? Theme.alpha(Theme.ACCENT, 40) : Theme.CARD);
            g.fill(new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, 14, 14));
        }
        if (chosen || !compact) {
            g.setColor(chosen ? Theme.ACCENT : Theme.LINE);
            g.setStroke(new BasicStroke(chosen ? 2f : 1f));
            g.draw(new RoundRectangle2D.Float(r.x + .5f, r.y + .5f, r.width - 1f, r.height - 1f, 14, 14));
        }
        // The disc is 48 across in a 62 compact cell (62-14), or a fixed 58 in a card, centred
        // horizontally with its top 12 below the card top.
        int d = compact ? r.width - 14 : 58;
        int cx = r.x + r.width / 2, cy = r.y + (compact ? r.height / 2 : 12 + d / 2);
        // Without art the face colour comes from the badge hue in degrees, scaled to 0..1 for HSB.
        // With art a neutral background is drawn under the image.
        Color face = b.art() == null ? Color.getHSBColor(b.hue() / 360f, 0.55f, 0.80f) : Theme.CARD_HOVER;
        // Unearned badges have their face mixed toward the card colour with factor 0.7, and their
        // rim drawn with alpha 90.
        if (!b.earned()) face = Theme.mix(face, Theme.CARD, 0.7f);
        Ellipse2D disc = new Ellipse2D.Float(cx - d / 2f, cy - d / 2f, d, d);
        g.setColor(face);
        g.fill(disc);
        g.setColor(b.earned() ? rare : Theme.alpha(rare, 90));
        g.setStroke(new BasicStroke(3f));
        g.draw(disc);
        if (b.art() != null) {
            // The previous clip is saved and restored so the round clip for the art does not
            // affect the medals painted after it.
            java.awt.Shape clip = g.getClip();
            g.clip(disc);
            g.drawImage(b.art(), cx - d / 2, cy - d / 2, d, d, null);
            g.setClip(clip);
        } else {
            g.setFont(Theme.H3);
            FontMetrics fm = g.getFontMetrics();
            g.setColor(b.earned() ? Color.WHITE : Theme.TEXT_DIM);
            // The glyph is centred: half its width left of cx, and the baseline at cy plus half of
            // ascent minus descent.
            g.drawString(b.glyph(), cx - fm.stringWidth(b.glyph()) / 2, cy + (fm.getAscent() - fm.getDescent()) / 2);
        }
        if (compact) return;
        g.setFont(Theme.SMALL_B);
        g.setColor(b.earned() ? Theme.TEXT : Theme.TEXT_DIM);
        String title = Theme.ellipsis(g, b.title(), r.width - 10);
        FontMetrics fm = g.getFontMetrics();
        // The title baseline sits below the disc: card top, 12 padding, disc diameter, an 8 gap,
        // then the font ascent.
        int y = r.y + 12 + d + 8 + fm.getAscent();
        g.drawString(title, cx - fm.stringWidth(title) / 2, y);
        g.setFont(Theme.SMALL);
        fm = g.getFontMetrics();
        String sub = b.earned() ? b.rarity().title() : b.have() + " / " + b.need();
        g.setColor(b.earned() ? rare : Theme.TEXT_DIM);
        g.drawString(sub, cx - fm.stringWidth(sub) / 2, y + fm.getHeight() + 2);
        // The bar is drawn only when need is positive, avoiding a division by zero, and the fill
        // is capped at full width. Example: 3 of 10 on a 90-wide bar fills 27.
        if (!b.earned() && b.need() > 0) {
            int w = r.width - 28, bx = r.x + 14, by = r.y + r.height - 12;
            g.setColor(Theme.LINE);
            g.fill(new RoundRectangle2D.Float(bx, by, w, 4, 4, 4));
            g.setColor(Theme.ACCENT);
            g.fill(new RoundRectangle2D.Float(bx, by, w * Math.min(1f, b.have() / (float) b.need()), 4, 4, 4));
        }
    }
}
