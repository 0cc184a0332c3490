/*
 * Draws a clickable mark beside a text label: a circle with a dot when round, a rounded square
 * with a tick otherwise. A mouse press on an enabled component sets the state through set and then
 * hands the new value to the onChange consumer. Calling set directly only repaints. Hover changes
 * only the outline colour of an unselected mark.
 */
package renvotor.ui;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.util.function.Consumer;

import javax.swing.JComponent;

/** A radio or a checkbox, for choices the user makes by picking rather than typing. */
final class Pick extends JComponent {

    /**
     * Side of the mark in pixels; preferred size, the box shape and the text offset of MARK + 10
     * all derive from it.
     */
    private static final int MARK = 18;

    private final String text;
    private final boolean round;
    private boolean on;
    private boolean hovered;
    private Consumer<Boolean> onChange;

    Pick(String text, boolean round, boolean on) {
        // A null text becomes empty, so measuring and drawing never see null.
        this.text = text == null ? "" : text;
        this.round = round;
        this.on = on;
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setAlignmentX(0f);

        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
            @Override public void mouseExited(MouseEvent e) { hovered = false; repaint(); }
            @Override public void mousePressed(MouseEvent e) {
                if (!isEnabled()) return;
                // A round pick always goes on, so clicking a selected radio keeps it selected; a
                // square one toggles. The consumer is called even when nothing changed, e.g.
                // pressing a selected radio still reports true.
                boolean next = round || !Pick.this.on;
                set(next);
                if (onChange != null) onChange.accept(next);
            }
        });
    }

    void onChange(Consumer<Boolean> c) { onChange = c; }

    boolean get() { return on; }

    /**
     * Skips the repaint when the value is unchanged and never calls onChange, so code can set the
     * state without triggering its own handler.
     */
    void set(boolean v) {
        if (v == on) return;
        on = v;
        repaint();
    }

    @Override public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(Theme.BODY);
        // Mark, a 10-pixel gap, the text width and 4 spare pixels: text 60 pixels wide gives 18 +
        // 10 + 60 + 4 = 92. Height is the taller of mark and font line, plus 8.
        int w = MARK + 10 + fm.stringWidth(text) + 4;
        return new Dimension(w, Math.max(MARK, fm.getHeight()) + 8);
    }

    @Override public Dimension getMaximumSize() {
        // Unbounded width with the preferred height lets BoxLayout stretch the row sideways but
        // not vertically.
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    @Override protected void paintComponent(Graphics g) {
        // Painting uses a copy of the Graphics, so the stroke and font set here do not carry over
        // to other painting; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        Theme.smooth(g2);
        int top = (getHeight() - MARK) / 2;

        // The half-pixel offset and the size of MARK - 1 keep the one-pixel outline inside the
        // 18-pixel square.
        RectangularShape box = round
                ? new Ellipse2D.Float(0.5f, top + 0.5f, MARK - 1, MARK - 1)
                : new RoundRectangle2D.Float(0.5f, top + 0.5f, MARK - 1, MARK - 1, 6, 6);

        g2.setColor(on ? Theme.alpha(Theme.ACCENT, 40) : Theme.INPUT);
        g2.fill(box);
        g2.setColor(on ? Theme.ACCENT : hovered && isEnabled() ? Theme.TEXT_SOFT : Theme.LINE);
        g2.draw(box);

        if (on) {
            g2.setColor(Theme.ACCENT);
            if (round) {
                // An 8-pixel dot from 5 to 13, centred on the mark's middle at 9.
                g2.fill(new Ellipse2D.Float(5, top + 5, MARK - 10, MARK - 10));
            } else {
                Path2D.Float tick = new Path2D.Float();
                tick.moveTo(4.5f, top + 9.5f);
                tick.lineTo(7.8f, top + 12.8f);
                tick.lineTo(13.5f, top + 5.5f);
                g2.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.draw(tick);
            }
        }

        g2.setFont(Theme.BODY);
        g2.setColor(on ? Theme.TEXT : Theme.TEXT_SOFT);
        FontMetrics fm = g2.getFontMetrics();
        // The baseline is placed so the text line is centred vertically in the component.
        g2.drawString(text, MARK + 10, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
        g2.dispose();
    }
}
