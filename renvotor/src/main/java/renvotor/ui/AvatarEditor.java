/*
 * Runs a dialog for assembling a profile avatar from preset parts and returns the spec the user
 * ends up with. A segment control picks the active part, and the grid below is rebuilt with one
 * Slot tile per option of that part. Each tile previews the working spec with its option
 * substituted. Picking an unlocked tile replaces the working spec and repaints the preview and the
 * grid; a locked tile opens a subscription notice instead. The one-element arrays hold state that
 * the lambdas reassign, and show returns result[0] once dialog.setVisible returns.
 */
package renvotor.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.ui.ProfileAvatar.Part;
import renvotor.util.Lang;

/**
 * Редактор аватара з готових деталей. Кнопка «Повернути букву»
 * повертає {@link #LETTER} замість зібраного аватара.
 */
final class AvatarEditor {

    /** Результат кнопки «Повернути букву»: замість аватара показується буква. */
    static final ProfileAvatar.Spec LETTER = new ProfileAvatar.Spec();

    /**
     * Side in pixels of each tile's preferred and minimum size.
     */
    private static final int SLOT = 74;

    private AvatarEditor() {
    }

    /**
     * Uses tier 0, so every option whose requiredTier is above 0 is shown locked.
     */
    static ProfileAvatar.Spec show(Window owner, ProfileAvatar.Spec current) {
        return show(owner, current, 0);
    }

    /**
     * @param tier рівень підписки; деталі, чий requiredTier вищий, стоять
     *             «під замком». Рівень 2 і вище — Преміум+.
     */
    static ProfileAvatar.Spec show(Window owner, ProfileAvatar.Spec current, int tier) {
        // The dialog edits current.copy(), or a fresh Spec when current is null, and only hands it
        // back through Save.
        ProfileAvatar.Spec[] spec = {current == null ? new ProfileAvatar.Spec() : current.copy()};
        // Stays null unless Save or the letter button sets it, so Cancel or closing the window
        // returns null.
        ProfileAvatar.Spec[] result = {null};

        Part[] active = {Part.BACKGROUND};

        // Draws a square of side min(width, height), centred horizontally and aligned to the top;
        // at the fixed 160×160 size that is a 160-pixel image at x = 0.
        JComponent preview = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                int side = Math.min(getWidth(), getHeight());
                Image img = ProfileAvatar.render(spec[0], side);
                g.drawImage(img, (getWidth() - side) / 2, 0, null);
            }
        };
        Dimension pv = new Dimension(160, 160);
        preview.setPreferredSize(pv);
        preview.setMinimumSize(pv);
        preview.setMaximumSize(pv);

        // Seven columns with as many rows as needed, so a part with 10 options fills two rows, the
        // second holding 3 tiles.
        JPanel grid = new JPanel(new GridLayout(0, 7, 6, 6));
        grid.setOpaque(false);

        // Kept in an array so the segment listener, created later, can run the same rebuild.
        Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> {
            grid.removeAll();
            Part part = active[0];
            for (int i = 0; i < part.count; i++) {
                int index = i;
                int need = part.requiredTier(i);
                // заблоковані деталі видно всім, але вибрати їх не можна —
                // замість вибору з'являється підказка про підписку.
                boolean locked = tier < need;
                // The look supplier is evaluated at paint time, so each tile reflects the current
                // choices for all other parts, not those at rebuild time.
                Slot s = new Slot(() -> spec[0].with(part, index),
                        () -> spec[0].get(part) == index,
                        () -> {
                            // Locked tiles never change the spec; need of 2 or more selects the
                            // Premium+ wording, lower values the Premium one.
                            if (locked) {
                                Dialogs.info(SwingUtilities.getWindowAncestor(grid),
                                        need >= 2 ? Lang.t("Преміум+") : Lang.t("Преміум"),
                                        need >= 2 ? Lang.t("Веселкова й незеритова рамки — для Преміум+. Оформити його можна у вкладці «Профіль».")
                                        : Lang.t("Ця деталь — для преміуму. Оформіть його у вкладці «Профіль», і вона стане доступною."));
                                return;
                            }
                            // The whole grid is repainted, not just this tile, because every
                            // tile's look and chosen state read spec[0].
                            spec[0] = spec[0].with(part, index);
                            preview.repaint();
                            grid.repaint();
                        });
                s.premium = part.premium(i);
                s.plus = need >= 2;
                s.locked = locked;
                // Tiles of the NAME part draw a colour sample instead of a rendered avatar.
                if (part == Part.NAME) s.nameColor = i;
                grid.add(s);
            }
            // Without revalidate the grid would keep its old layout after removeAll and the new
            // adds.
            grid.revalidate();
            grid.repaint();
        };
        // Fills the grid for the initial part before the dialog is shown.
        rebuild[0].run();

        Part[] parts = Part.values();
        String[] titles = new String[parts.length];
        for (int i = 0; i < parts.length; i++) titles[i] = parts[i].title;
        // Titles follow the Part.values() order, so a segment index maps directly into parts.
        Ui.Segment seg = new Ui.Segment(titles, 0);
        seg.setPreferredSize(new Dimension(760, 34));
        seg.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        seg.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Switching parts rebuilds the tiles but keeps spec[0], so choices for other parts
        // survive.
        seg.onChange(i -> {
            active[0] = parts[i];
            rebuild[0].run();
        });

        JPanel gridWrap = new JPanel(new BorderLayout());
        gridWrap.setOpaque(false);
        // Placing the grid at NORTH keeps it at its preferred height instead of stretching rows to
        // fill the panel.
        gridWrap.add(grid, BorderLayout.NORTH);
        gridWrap.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel right = new JPanel();
        right.setOpaque(false);
        right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
        right.add(seg);
        right.add(Box.createVerticalStrut(12));
        right.add(gridWrap);

        JPanel left = new JPanel();
        left.setOpaque(false);
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        preview.setAlignmentX(Component.CENTER_ALIGNMENT);
        left.add(preview);
        left.add(Box.createVerticalStrut(12));
        // Випадкова комбінація деталей, засіяна поточним часом.
        Ui.Btn random = new Ui.Btn(Lang.t("Випадковий"), Ui.Kind.SOFT, () -> {
            // The nanoTime string is a new seed on each press, and the result replaces the whole
            // working spec.
            spec[0] = ProfileAvatar.Spec.seeded(Long.toString(System.nanoTime()));
            preview.repaint();
            grid.repaint();
        });
        random.fixed(160, 38).font(Theme.SMALL_B);
        random.setAlignmentX(Component.CENTER_ALIGNMENT);
        left.add(random);
        left.add(Box.createVerticalStrut(8));

        // «Повернути букву» закриває вікно й одразу повертає LETTER,
        // нічого не підтверджуючи.
        JDialog[] holder = new JDialog[1];
        Ui.Btn letter = new Ui.Btn(Lang.t("Повернути букву"), Ui.Kind.GHOST, () -> {
            result[0] = LETTER;
            holder[0].dispose();
        });
        letter.fixed(160, 38).font(Theme.SMALL_B);
        letter.setAlignmentX(Component.CENTER_ALIGNMENT);
        left.add(letter);

        JPanel body = new JPanel(new BorderLayout(22, 0));
        body.setOpaque(false);
        body.add(left, BorderLayout.WEST);
        body.add(right, BorderLayout.CENTER);

        JPanel actions = new JPanel();
        actions.setOpaque(false);
        actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
        actions.add(Box.createHorizontalGlue());
        // Only disposes, leaving result[0] null.
        Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> holder[0].dispose());
        cancel.fixed(140, 40).font(Theme.SMALL_B);
        actions.add(cancel);
        actions.add(Box.createHorizontalStrut(8));
        // Returns the working spec itself, not a copy.
        Ui.Btn save = new Ui.Btn(Lang.t("Зберегти"), Ui.Kind.PRIMARY, () -> {
            result[0] = spec[0];
            holder[0].dispose();
        });
        save.fixed(160, 40).font(Theme.SMALL_B);
        actions.add(save);

        JPanel root = new JPanel(new BorderLayout(0, 16));
        root.setOpaque(false);
        root.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        JLabel note = new JLabel(Lang.t("<html><body style='width:520px'>Аватар бачать друзі. Він збирається з деталей — свою картинку поставити не можна.</body></html>")
                + " "
                + Lang.t("Деталі із зіркою — для преміуму, з короною — для Преміум+."));
        note.setFont(Theme.SMALL);
        note.setForeground(Theme.TEXT_DIM);
        root.add(note, BorderLayout.NORTH);
        root.add(body, BorderLayout.CENTER);
        root.add(actions, BorderLayout.SOUTH);

        JDialog dialog = Dialogs.custom(owner, Lang.t("Аватар"), root, 980, 600);
        holder[0] = dialog;
        dialog.setVisible(true);
        return result[0];
    }

    /**
     * A single square, clickable tile in the grid; its flags are set by rebuild right after
     * construction and read only when painting.
     */
    private static final class Slot extends JComponent {
        private final java.util.function.Supplier<ProfileAvatar.Spec> look;
        private final java.util.function.BooleanSupplier chosen;
        private boolean hovered;
        boolean premium;
        boolean plus;
        boolean locked;
        /**
         * -1 means the tile renders an avatar; 0 or more is a name colour index.
         */
        int nameColor = -1;

        Slot(java.util.function.Supplier<ProfileAvatar.Spec> look,
             java.util.function.BooleanSupplier chosen, Runnable onPick) {
            this.look = look;
            this.chosen = chosen;
            setOpaque(false);
            Dimension d = new Dimension(SLOT, SLOT);
            setPreferredSize(d);
            setMinimumSize(d);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) {
                    hovered = true;
                    repaint();
                }

                @Override public void mouseExited(MouseEvent e) {
                    hovered = false;
                    repaint();
                }

                // Picks on press rather than on click, so a press that is dragged off the tile
                // still counts.
                @Override public void mousePressed(MouseEvent e) {
                    onPick.run();
                }
            });
        }

        @Override protected void paintComponent(Graphics g0) {
            // Painting works on a copy of the graphics so colour, font and stroke changes do not
            // leak to other components; the copy is disposed at the end.
            Graphics2D g = (Graphics2D) g0.create();
            // Tiles are drawn as centred squares: at 80×74 this gives d = 74 and x = 3.
            int d = Math.min(getWidth(), getHeight());
            int x = (getWidth() - d) / 2;
            // сіре поле з об'ємною рамкою: темна зверху й зліва, світла знизу й справа
            g.setColor(new Color(0x8B8B8B));
            g.fillRect(x, 0, d, d);
            int w = 3;
            g.setColor(new Color(0x373737));
            g.fillRect(x, 0, d, w);
            g.fillRect(x, 0, w, d);
            g.setColor(new Color(0xFFFFFF));
            g.fillRect(x, d - w, d, w);
            g.fillRect(x + d - w, 0, w, d);

            // Leaves a 7-pixel margin inside the bevel; for d = 74, inner is 60 and off is 7.
            int inner = d - 14, off = (d - inner) / 2;
            if (nameColor >= 0) {
                Theme.smooth(g);
                g.setColor(new Color(0x2B2B2B));
                g.fillRect(x + off, off, inner, inner);
                // A null colour from nameColor falls back to white text.
                Color c = ProfileAvatar.nameColor(nameColor);
                g.setColor(c == null ? Color.WHITE : c);
                g.setFont(Theme.H2);
                FontMetrics fm = g.getFontMetrics();
                // Centres "Aa" horizontally and places the baseline so that the line height is
                // vertically centred within d.
                g.drawString("Aa", x + (d - fm.stringWidth("Aa")) / 2,
                        (d - fm.getHeight()) / 2 + fm.getAscent());
            } else {
                g.drawImage(ProfileAvatar.render(look.get(), inner), x + off, off, null);
            }

            // The translucent black goes over the content but under the badge and highlight, so
            // those stay fully visible.
            if (locked) {
                // заблокований слот: темне затінення
                g.setColor(new Color(0, 0, 0, 110));
                g.fillRect(x + off, off, inner, inner);
            }

            if (premium) {
                Theme.smooth(g);
                g.setColor(new Color(0xFFC83D));
                g.setFont(new Font("Dialog", Font.BOLD, 15));
                // ★ — преміум, ♛ — Преміум+
                g.drawString(plus ? "♛" : "★", x + d - 21, 20);
            }
            // A chosen tile gets a solid 3-pixel accent frame; a hovered one gets a 2-pixel
            // translucent frame; if both apply, chosen wins.
            if (chosen.getAsBoolean() || hovered) {
                Theme.smooth(g);
                g.setColor(chosen.getAsBoolean() ? Theme.ACCENT : Theme.alpha(Theme.ACCENT, 120));
                g.setStroke(new BasicStroke(chosen.getAsBoolean() ? 3f : 2f));
                // Inset by 1 and shrunk by 3 so the stroke stays inside the tile bounds.
                g.drawRect(x + 1, 1, d - 3, d - 3);
            }
            g.dispose();
        }
    }
}
