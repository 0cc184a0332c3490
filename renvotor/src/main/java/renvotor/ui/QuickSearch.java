/*
 * Shows a command palette. A text field filters a fixed list of items by title, an optional
 * function appends extra items for the typed text, and the user picks one with Enter, the arrow
 * keys or a click. The chosen item is remembered, and its action runs only after the dialog closes
 * and show gets control back. Row paints every cell with the title on the left and the kind on the
 * right.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import renvotor.util.Lang;

/**
 * Швидкий пошук (Ctrl+K): поле й список, що звужується під час набору. Enter або клік
 * виконує вибране й закриває вікно, Esc просто закриває.
 */
public final class QuickSearch {

    private QuickSearch() {}

    /** A line of the list: what it says, what kind of thing it is, and what it does. */
    public record Item(String title, String kind, Runnable action) {}

    /**
     * Shows the palette over {@code owner}. {@code extra} gets the typed text (trimmed) and adds
     * items of its own after the matches, such as a question to the AI helper.
     */
    public static void show(Window owner, List<Item> items, Function<String, List<Item>> extra) {
        var field = new Ui.Field(Lang.t("Куди перейти чи що зробити…"), 30);
        field.setName("search");
        var model = new DefaultListModel<Item>();
        var list = new JList<>(model);
        list.setName("results");
        list.setOpaque(false);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new Row());
        // The list never takes focus, so typing always goes to the field; the key listener below
        // passes the arrow keys to the list.
        list.setFocusable(false);

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setOpaque(false);
        body.add(field, BorderLayout.NORTH);
        body.add(Ui.scroll(list), BorderLayout.CENTER);
        JDialog dialog = Dialogs.custom(owner, Lang.t("Швидкий пошук"), body, 560, 440);

        Item[] chosen = {null};
        // Matches case-insensitively with Locale.ROOT, and an empty query matches every item.
        // extra gets the trimmed text in its original case, and its items follow the matches. The
        // first row is selected so Enter works at once.
        Runnable refill = () -> {
            String typed = field.getText().trim();
            String low = typed.toLowerCase(Locale.ROOT);
            model.clear();
            for (Item it : items)
                if (it.title().toLowerCase(Locale.ROOT).contains(low)) model.addElement(it);
            if (extra != null) for (Item it : extra.apply(typed)) model.addElement(it);
            if (!model.isEmpty()) list.setSelectedIndex(0);
        };
        Runnable run = () -> {
            // With nothing selected, as with an empty result list, Enter does nothing and the
            // dialog stays open.
            chosen[0] = list.getSelectedValue();
            if (chosen[0] != null) dialog.dispose();
        };
        refill.run();
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { refill.run(); }
            @Override public void removeUpdate(DocumentEvent e) { refill.run(); }
            // Attribute changes do not alter the text, so no refill is needed.
            @Override public void changedUpdate(DocumentEvent e) { }
        });
        field.addActionListener(e -> run.run());
        // Стрілки гортають список, поки фокус у полі.
        field.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                int step = e.getKeyCode() == KeyEvent.VK_DOWN ? 1 : e.getKeyCode() == KeyEvent.VK_UP ? -1 : 0;
                if (step == 0 || model.isEmpty()) return;
                // floorMod wraps around: with five rows, Up from row 0 goes to row 4 and Down from
                // row 4 goes to row 0; with no selection (-1), Down lands on row 0.
                int i = Math.floorMod(list.getSelectedIndex() + step, model.size());
                list.setSelectedIndex(i);
                list.ensureIndexIsVisible(i);
                // Consumed so the field does not also act on the arrow key.
                e.consume();
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                int i = list.locationToIndex(e.getPoint());
                // locationToIndex returns -1 when the list is empty.
                if (i < 0) return;
                list.setSelectedIndex(i);
                run.run();
            }
        });
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            // Puts focus in the field once the window is shown, so typing starts without a click.
            @Override public void windowOpened(java.awt.event.WindowEvent e) { field.requestFocusInWindow(); }
        });
        dialog.setVisible(true);
        // The action runs once the palette is closed, so it may open dialogs or rebuild the window.
        if (chosen[0] != null) chosen[0].action().run();
    }

    /** Рядок списку: назва ліворуч, вид праворуч, вибраний — на підсвіченій плашці. */
    private static final class Row extends JComponent implements ListCellRenderer<Item> {
        /**
         * One component is reused for every cell: getListCellRendererComponent stores the item and
         * its selection here just before the list paints that cell.
         */
        private Item item;
        private boolean selected;

        Row() { setPreferredSize(new Dimension(100, 34)); }

        @Override
        public Component getListCellRendererComponent(JList<? extends Item> list, Item value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            item = value;
            selected = isSelected;
            return this;
        }

        @Override protected void paintComponent(Graphics g0) {
            // Paints on a copy of the Graphics that is disposed at the end, so font and colour
            // changes do not leak back to the list.
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            if (selected) {
                g.setColor(Theme.alpha(Theme.ACCENT, 46));
                g.fill(new RoundRectangle2D.Float(0, 1, w - 2, h - 2, 10, 10));
            }
            g.setFont(Theme.SMALL);
            FontMetrics small = g.getFontMetrics();
            String kind = item.kind() == null ? "" : item.kind();
            // The kind is right-aligned 12 pixels from the edge, and the title is cut to the row
            // width minus the kind's width minus 40, so the two never overlap.
            int kw = small.stringWidth(kind);
            g.setColor(Theme.TEXT_DIM);
            // The baseline centres the text vertically: (h - height) / 2 + ascent.
            g.drawString(kind, w - kw - 12, (h - small.getHeight()) / 2 + small.getAscent());
            g.setFont(Theme.BODY);
            FontMetrics fm = g.getFontMetrics();
            g.setColor(selected ? Theme.TEXT : Theme.TEXT_SOFT);
            g.drawString(Theme.ellipsis(g, item.title(), w - kw - 40), 12, (h - fm.getHeight()) / 2 + fm.getAscent());
            g.dispose();
        }
    }
}
