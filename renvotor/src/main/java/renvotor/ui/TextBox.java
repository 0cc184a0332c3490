/*
 * A rounded multi-line text input: a transparent JTextArea inside a transparent scroll pane, with
 * the component itself painting the filled background, a focus-dependent outline and, while the
 * text is empty, a placeholder over the area. Focus changes and every document change trigger a
 * repaint, and document changes also push the full current text to the onEdit callback if one is
 * set.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

// Многострочное поле ввода: закругление, тонкая обводка, акцент на фокусе.
final class TextBox extends JComponent {
    final JTextArea area = new JTextArea();
    private final String placeholder;
    /**
     * Fixed height used for both preferred and maximum size; width is left to the layout.
     */
    private final int height;
    private Consumer<String> onEdit;

    TextBox(String placeholder, int height) {
        // null becomes an empty string so paintChildren can call isEmpty without a check; an empty
        // placeholder is never drawn.
        this.placeholder = placeholder == null ? "" : placeholder;
        this.height = height;
        setOpaque(false);
        setLayout(new BorderLayout());
        setAlignmentX(Component.LEFT_ALIGNMENT);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(Theme.BODY);
        area.setForeground(Theme.TEXT);
        area.setCaretColor(Theme.ACCENT);
        area.setSelectionColor(Theme.alpha(Theme.ACCENT, 70));
        // The area, scroll pane and viewport are all non-opaque so the rounded background from
        // paintComponent shows through.
        area.setOpaque(false);
        area.setBorder(BorderFactory.createEmptyBorder(9, 12, 9, 12));
        // Клавиши перехода фокуса берутся у родителя: Tab и Shift+Tab уводят фокус из поля.
        area.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        area.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
        JScrollPane sc = Ui.scroll(area);
        sc.setOpaque(false);
        sc.getViewport().setOpaque(false);
        sc.setBorder(BorderFactory.createEmptyBorder());
        add(sc, BorderLayout.CENTER);
        // Needed because the outline colour in paintComponent depends on area.hasFocus().
        area.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) { repaint(); }
            @Override
            public void focusLost(FocusEvent e) { repaint(); }
        });
        area.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) { fire(); }
            @Override
            public void removeUpdate(DocumentEvent e) { fire(); }
            @Override
            public void changedUpdate(DocumentEvent e) { fire(); }
            // The repaint shows or hides the placeholder as the text becomes empty or not;
            // text(String) also goes through here, so onEdit sees programmatic changes too.
            private void fire() { repaint(); if (onEdit != null) onEdit.accept(area.getText()); }
        });
    }

    // Вызывается на каждое изменение текста.
    void onEdit(Consumer<String> c) { this.onEdit = c; }

    String text() { return area.getText(); }

    void text(String t) { area.setText(t == null ? "" : t); }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(300, height);
    }

    @Override
    public Dimension getMaximumSize() {
        // Unbounded width with a fixed height lets a BoxLayout parent widen the box but never make
        // it taller than height.
        return new Dimension(Integer.MAX_VALUE, height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        Theme.smooth(g2);
        g2.setColor(Theme.INPUT);
        g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 12, 12));
        g2.setColor(area.hasFocus() ? Theme.alpha(Theme.ACCENT, 150) : Theme.LINE);
        // The stroke is inset by half a pixel and the size reduced by one so the 1px outline stays
        // inside the component bounds.
        g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, 12, 12));
        g2.dispose();
    }

    // Заглушку рисуем поверх прозрачного поля, пока текста нет.
    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        if (area.getText().isEmpty() && !placeholder.isEmpty()) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            g2.setFont(Theme.BODY);
            g2.setColor(Theme.TEXT_DIM);
            // x 13 and a baseline at 9 plus ascent put the placeholder near where the area's 9/12
            // padding starts its first line.
            g2.drawString(placeholder, 13, 9 + g2.getFontMetrics().getAscent());
            g2.dispose();
        }
    }
}
