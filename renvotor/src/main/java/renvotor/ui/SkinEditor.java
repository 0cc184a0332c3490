/*
 * Provides a pixel editor for a 64×64 skin texture, opened through show(), which builds the dialog
 * and keeps one ARGB image as the shared working state. Mouse events on the canvas route through
 * apply() into pencil, eraser, flood fill or eyedropper edits on that image. remember() snapshots
 * the raster before each edit so undo() and redo() can swap whole rasters. changed() fans every
 * edit out to the canvas and both previews. The face table built by parts() and faces() drives the
 * template painter, the fill boundaries and the on-canvas guide outlines, so all three stay in
 * step with the selected model. save() copies the raster into a new image and hands it to the skin
 * library.
 */
package renvotor.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import renvotor.core.skins.Skin;
import renvotor.core.skins.SkinRender;
import renvotor.core.skins.Skins;
import renvotor.util.Lang;

/**
 * Built-in skin editor — lets the player paint a 64×64 Minecraft skin
 * pixel-by-pixel.
 *
 * <p>Layout (the dialog is sized to hold the whole canvas):
 * <ul>
 *   <li><b>Centre</b> — tool bar, the pixel canvas (64×64 at 9×, redraws
 *       on every stroke) and the palette. Mouse buttons:
 *       <ul>
 *         <li>Left-click / drag — paint with the selected tool.</li>
 *         <li>Right-click — pick the colour under the cursor
 *             (eyedropper without re-selecting the tool).</li>
 *       </ul></li>
 *   <li><b>East</b> — front and back previews rendered via
 *       {@link SkinRender#body}, the model toggle and a short hint.</li>
 *   <li><b>South</b> — reset, cancel and save buttons.</li>
 * </ul>
 *
 * <p><b>UV regions</b> are outlined and labelled live on the canvas while
 * the guides toggle is on.
 *
 * <p>Save flow: writes the final 64×64 image into the library via
 * {@link Skins#add} (no account applied — just a saved asset) and hands
 * the new skin to the callback.
 */
final class SkinEditor {

    /**
     * The canvas side is SIZE × SCALE = 64 × 9 = 576 screen pixels, and mouse coordinates are
     * divided by SCALE to find the texel.
     */
    private static final int SIZE  = 64;     // natively 64×64
    private static final int SCALE = 9;      // pixels per cell on canvas

    /**
     * Library that save() writes into.
     */
    private final Skins skins;
    /**
     * Receives the skin that save() created; it may be null, and save() checks for that before
     * calling it.
     */
    private final Consumer<Skin> added;

    /** Authoritative bitmap — always 64×64, classic-style layout. */
    private BufferedImage tex;
    /**
     * Arm width in parts(), the guide outlines and the previews all depend on this. Switching the
     * model toggle changes only this field and never rewrites pixels already painted.
     */
    private Skin.Model model;
    /**
     * Suggested name in the save prompt. The constructor turns null into the empty string, and
     * save() then offers a default instead.
     */
    private String name;
    /**
     * Set by the toolbar segment as Tool.values()[index], so the segment's label order must match
     * the enum declaration order.
     */
    private Tool tool = Tool.PENCIL;

    /** Currently-selected paint colour, ARGB 0xAARRGGBB. */
    private Color color = new Color(0x1E88E5);

    /** Cached live previews + canvas. */
    private JComponent canvas;
    /**
     * Two renderings of the same texture, at yaw 0 and yaw 180.
     */
    private Preview front, back;
    /**
     * Large current-colour tile beside the palette; pick() repaints it whenever the colour
     * changes.
     */
    private JComponent swatch;

    /**
     * Parent for the colour chooser, prompt and error dialogs. Cancel disposes it, and so does a
     * successful save.
     */
    private JDialog dlg;

    /**
     * Make {@code c} (forced opaque) the paint colour and switch from the
     * picker or eraser back to the pencil.
     */
    private void pick(Color c) {
        // ORing in 0xFF000000 forces alpha to 255. A colour picked from a semi-transparent overlay
        // therefore paints opaque, and it can still equal an opaque palette entry, which keeps the
        // palette highlight working.
        this.color = new Color(c.getRGB() | 0xFF000000);
        // The fill tool is kept as it is, so a picked colour can go straight into a flood fill.
        if (tool == Tool.PICK || tool == Tool.ERASER) tool = Tool.PENCIL;
        if (swatch != null) swatch.repaint();
        if (dlg    != null) dlg.repaint();
    }

    // ── undo / redo ─────────────────────────────────────────────────
    /** Bottom of stack: oldest snapshot. Capped at 80 entries. */
    private final java.util.Deque<int[]> undo = new java.util.ArrayDeque<>();
    /**
     * Holds rasters undone since the last edit. remember() clears it, so any new edit discards the
     * redo history.
     */
    private final java.util.Deque<int[]> redo = new java.util.ArrayDeque<>();

    /** Capture current raster into the undo stack — call before a mutation. */
    private void remember() {
        // Each snapshot is a fresh 4096-int array (64 × 64), so later edits to tex do not alter
        // it.
        int[] snap = pixels();
        undo.push(snap);
        while (undo.size() > 80) undo.removeLast();
        redo.clear();
    }

    private void undo() {
        if (undo.isEmpty()) return;
        // Saves the present raster first so redo() can return to it.
        redo.push(pixels());
        int[] prev = undo.pop();
        // Writes the whole raster back with scan size SIZE, since snapshots are row-major 64-int
        // rows.
        tex.setRGB(0, 0, SIZE, SIZE, prev, 0, SIZE);
        changed();
    }

    private void redo() {
        if (redo.isEmpty()) return;
        undo.push(pixels());
        int[] next = redo.pop();
        tex.setRGB(0, 0, SIZE, SIZE, next, 0, SIZE);
        changed();
    }

    /**
     * Passing null makes getRGB allocate a new array, which is why snapshots never share storage
     * with tex.
     */
    private int[] pixels() {
        return tex.getRGB(0, 0, SIZE, SIZE, null, 0, SIZE);
    }

    /** Whether to overlay UV-region labels on the canvas. */
    private boolean showGuides = true;

    // ── tool palette ────────────────────────────────────────────────
    private enum Tool { PENCIL, ERASER, FILL, PICK }

    // ── 30-colour mini-palette ──────────────────────────────────────
    /** Fixed swatches, laid out in two rows under the canvas. */
    private static final Color[] PALETTE = {
            new Color(0x000000), new Color(0x3F3F3F), new Color(0x7F7F7F), new Color(0xBFBFBF),
            new Color(0xFFFFFF), new Color(0x6B3A1E), new Color(0x8B5A2B), new Color(0xC8946A),
            new Color(0xE8C39E), new Color(0xF5D7B5), new Color(0xB71C1C), new Color(0xE53935),
            new Color(0xFF8A65), new Color(0xFFB300), new Color(0xFFEB3B), new Color(0x1B5E20),
            new Color(0x43A047), new Color(0x8BC34A), new Color(0x00897B), new Color(0x4DD0E1),
            new Color(0x0D47A1), new Color(0x1E88E5), new Color(0x64B5F6), new Color(0x4A148C),
            new Color(0x8E24AA), new Color(0xEC407A), new Color(0xF8BBD0), new Color(0x5D4037),
            new Color(0x37474F), new Color(0x263238),
    };

    /**
     * Entry point: builds an editor around the given inputs and opens its dialog over the parent.
     */
    static void show(Window parent, Skins skins, BufferedImage initial, Skin.Model model, String name,
                     Consumer<Skin> added) {
        new SkinEditor(skins, initial, model, name, added).open(parent);
    }

    private SkinEditor(Skins skins, BufferedImage initial, Skin.Model model, String name,
                        Consumer<Skin> added) {
        this.skins = skins;
        this.added = added;
        // A null model falls back to CLASSIC, so parts() and template() always get a concrete
        // model.
        this.model = model == null ? Skin.Model.CLASSIC : model;
        this.name  = name == null ? "" : name;
        // With no initial image the editor starts from the painted template for the chosen model;
        // otherwise the image passes through SkinRender.normalise first.
        this.tex   = initial == null ? template(this.model) : SkinRender.normalise(initial);
    }

    // ── chrome ──────────────────────────────────────────────────────
    private void open(Window parent) {
        // Centre holds the tools, canvas and palette; east holds the previews and hint; south
        // holds the actions.
        JPanel content = new JPanel(new BorderLayout(18, 12));
        content.setOpaque(false);

        // ── canvas + tool / action bar selector ──────────────────
        canvas = new Canvas();
        JPanel canvasPane = new JPanel(new BorderLayout(0, 8));
        canvasPane.setOpaque(false);
        canvasPane.add(toolbar(), BorderLayout.NORTH);
        canvasPane.add(canvas,    BorderLayout.CENTER);
        canvasPane.add(palette(), BorderLayout.SOUTH);
        content.add(canvasPane, BorderLayout.CENTER);

        // ── side: two previews + model toggle ────────────────────
        JPanel side = new JPanel();
        side.setOpaque(false);
        side.setLayout(new javax.swing.BoxLayout(side, javax.swing.BoxLayout.Y_AXIS));

        JPanel previews = new JPanel(new GridLayout(1, 2, 8, 0));
        previews.setOpaque(false);
        // Front view at yaw 0. Its constructor already renders once, so tex must be set before
        // this line.
        front = new Preview(0);
        // Back view, rotated 180°.
        back  = new Preview(180);
        previews.add(front); previews.add(back);
        previews.setAlignmentX(Component.LEFT_ALIGNMENT);
        previews.setMaximumSize(new Dimension(320, 320));
        side.add(previews);
        side.add(javax.swing.Box.createVerticalStrut(10));

        // Segment index 1 means SLIM and index 0 means CLASSIC, matching the mapping in the
        // onChange handler below.
        Ui.Segment modelSeg = new Ui.Segment(
                new String[] { Lang.t("Класична"), Lang.t("Тонка (Alex)") },
                model == Skin.Model.SLIM ? 1 : 0);
        modelSeg.setAlignmentX(Component.LEFT_ALIGNMENT);
        modelSeg.setMaximumSize(new Dimension(320, 34));
        modelSeg.setPreferredSize(new Dimension(320, 34));
        // changed() redraws the guide outlines for the new arm width and re-renders both previews.
        modelSeg.onChange(i -> {
            model = i == 1 ? Skin.Model.SLIM : Skin.Model.CLASSIC;
            changed();
        });
        side.add(modelSeg);
        side.add(javax.swing.Box.createVerticalStrut(10));

        JLabel hint = new JLabel(Lang.t("<html><body style='width:300px'>"
                + "Малюйте по розгортці: кожна частина тіла підписана. Права половина — другий шар: "
                + "капюшон, куртка, рукави. Він може бути прозорим — стирайте гумкою.<br><br>"
                + "Ctrl+Z — скасувати, Ctrl+Y — повторити, права кнопка миші — піпетка."
                + "</body></html>"));
        hint.setFont(Theme.SMALL);
        hint.setForeground(Theme.TEXT_DIM);
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);
        side.add(hint);
        side.add(javax.swing.Box.createVerticalGlue());

        content.add(side, BorderLayout.EAST);

        // ── bottom action row ────────────────────────────────────
        JPanel actions = new JPanel();
        actions.setOpaque(false);
        actions.setLayout(new javax.swing.BoxLayout(actions, javax.swing.BoxLayout.X_AXIS));

        // Calls remember() first, so replacing the whole texture with a fresh template can be
        // undone like any stroke.
        Ui.Btn reset = new Ui.Btn(Lang.t("З нуля"), Ui.Kind.GHOST, () -> {
            remember();
            tex = template(model);
            changed();
        });
        reset.fixed(120, 40).font(Theme.SMALL_B);
        actions.add(reset);
        actions.add(javax.swing.Box.createHorizontalGlue());

        // Closes the dialog without saving; added is never called on this path.
        Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> dlg.dispose());
        cancel.fixed(140, 40).font(Theme.SMALL_B);
        actions.add(cancel);
        actions.add(javax.swing.Box.createHorizontalStrut(8));

        Ui.Btn save = new Ui.Btn(Lang.t("Зберегти скін"), Ui.Kind.PRIMARY, this::save);
        save.fixed(170, 40).font(Theme.SMALL_B);
        actions.add(save);

        content.add(actions, BorderLayout.SOUTH);

        // Builds the dialog shell with a requested 980×760 size.
        dlg = Dialogs.custom(parent, Lang.t("Редактор скіна"), content, 980, 760);
        // 980×760 is the outer size, too small for the 576×576 canvas beside the side column
        // and under the title bar: the dialog grows to what its parts ask for.
        dlg.pack();
        dlg.setLocationRelativeTo(parent);
        // Shortcuts are bound only after the content is in place, on the content panel itself.
        bindKeys(content);
        dlg.setVisible(true);
    }

    // ── toolbar ─────────────────────────────────────────────────────
    private JComponent toolbar() {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        row.setOpaque(false);

        Ui.Segment tools = new Ui.Segment(
                new String[] { Lang.t("Олівець"), Lang.t("Гумка"), Lang.t("Заливка"), Lang.t("Піпетка") }, 0);
        tools.setPreferredSize(new Dimension(380, 34));
        // A segment index maps straight to the enum position: 0 PENCIL, 1 ERASER, 2 FILL, 3 PICK.
        tools.onChange(i -> tool = Tool.values()[i]);
        row.add(tools);

        Ui.Btn undoBtn = new Ui.Btn("↶", Ui.Kind.GHOST, this::undo);
        undoBtn.fixed(44, 34).font(Theme.BODY_B);
        undoBtn.setToolTipText(Lang.t("Скасувати (Ctrl+Z)"));
        row.add(undoBtn);

        Ui.Btn redoBtn = new Ui.Btn("↷", Ui.Kind.GHOST, this::redo);
        redoBtn.fixed(44, 34).font(Theme.BODY_B);
        redoBtn.setToolTipText(Lang.t("Повторити (Ctrl+Y)"));
        row.add(redoBtn);

        // Starts as true to match the initial showGuides value.
        Ui.Toggle guides = new Ui.Toggle(true);
        guides.onChange(v -> {
            showGuides = v;
            canvas.repaint();
        });
        row.add(guides);
        JLabel lab = new JLabel(Lang.t("Підписи"));
        lab.setFont(Theme.SMALL);
        lab.setForeground(Theme.TEXT_SOFT);
        row.add(lab);
        return row;
    }

    // ── palette ─────────────────────────────────────────────────────
    private JComponent palette() {
        JPanel grid = new JPanel(new BorderLayout(10, 0));
        grid.setOpaque(false);

        // Current colour swatch (click = full-palette JColorChooser).
        swatch = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                g.setColor(color);
                g.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
                g.setColor(Theme.alpha(Theme.TEXT, 80));
                g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
            }
        };
        swatch.setPreferredSize(new Dimension(54, 54));
        swatch.setToolTipText(Lang.t("Свій колір"));
        swatch.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        swatch.addMouseListener(new MouseAdapter() {
            @Override public void mouseReleased(MouseEvent e) {
                Color chosen = JColorChooser.showDialog(dlg, Lang.t("Свій колір"), color);
                if (chosen != null) pick(chosen);
            }
        });
        grid.add(swatch, BorderLayout.WEST);

        // Thirty palette entries in two rows gives 15 columns.
        JPanel swatches = new JPanel(new GridLayout(2, PALETTE.length / 2, 4, 4));
        swatches.setOpaque(false);
        for (Color c : PALETTE) {
            JComponent sw = new JComponent() {
                @Override protected void paintComponent(Graphics g) {
                    g.setColor(c);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    // The equality test only matches when both colours are opaque. pick() forces
                    // opacity, and the palette colours are built opaque, so the highlight follows
                    // a palette click.
                    if (c.equals(color)) {
                        g.setColor(Theme.ACCENT);
                        ((Graphics2D) g).setStroke(new BasicStroke(3f));
                        g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
                    }
                }
            };
            sw.setPreferredSize(new Dimension(24, 24));
            sw.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            sw.addMouseListener(new MouseAdapter() {
                // Repaints the whole grid so the highlight moves off the previously selected
                // swatch.
                @Override public void mouseReleased(MouseEvent e) { pick(c); swatches.repaint(); }
            });
            swatches.add(sw);
        }
        grid.add(swatches, BorderLayout.CENTER);
        return grid;
    }

    // ── keys ────────────────────────────────────────────────────────
    private void bindKeys(JComponent host) {
        // WHEN_IN_FOCUSED_WINDOW makes Ctrl+Z and Ctrl+Y work whichever child of the dialog holds
        // focus.
        host.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("control Z"), "undo");
        host.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("control Y"), "redo");
        host.getActionMap().put("undo", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { SkinEditor.this.undo(); }
        });
        host.getActionMap().put("redo", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { SkinEditor.this.redo(); }
        });
    }

    /**
     * Requires the canvas and both previews to exist, so it must only run after open() has built
     * them.
     */
    private void changed() {
        canvas.repaint();
        front.refresh();
        back.refresh();
    }

    // ─────────────────────────── drawing primitives ─────────────────
    /**
     * Apply the current tool at texel (x, y). With {@code erase} set (right
     * mouse button) or the picker selected, the colour under (x, y) is picked
     * instead.
     */
    private void apply(int x, int y, boolean erase) {
        // Drags past the right or bottom edge give x or y = 64 or more (for example 580 / 9 = 64),
        // and those are ignored.
        if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) return;
        if (erase || tool == Tool.PICK) {
            int argb = tex.getRGB(x, y);
            // Fully transparent texels are skipped, so picking on an empty area keeps the current
            // colour.
            if ((argb >>> 24) != 0) pick(new Color(argb, true));
            return;
        }
        switch (tool) {
            // Pencil writes the current opaque colour as a single texel.
            case PENCIL -> tex.setRGB(x, y, color.getRGB());
            // Eraser writes 0, which is a fully transparent pixel.
            case ERASER -> tex.setRGB(x, y, 0);
            // The target is the colour under the click, so only the connected run of exactly that
            // ARGB value gets replaced.
            case FILL   -> fill(x, y, tex.getRGB(x, y), color.getRGB());
            default     -> { /* picker handled above */ }
        }
    }

    /** 4-connected flood fill within the same UV face. */
    private void fill(int sx, int sy, int target, int replacement) {
        // Without this guard, replaced pixels would still equal the target, and the loop would
        // keep pushing neighbours forever.
        if (target == replacement) return;
        // The face is fixed from the seed point, so the fill can never leak across a face edge
        // into a neighbouring region.
        Rectangle region = faceAt(sx, sy);
        Deque<int[]> stack = new ArrayDeque<>();
        // An explicit stack avoids recursion depth problems on large regions; a full 64×64 fill
        // pushes about four entries per pixel.
        stack.push(new int[] { sx, sy });
        while (!stack.isEmpty()) {
            int[] p = stack.pop();
            int x = p[0], y = p[1];
            // Neighbours of border pixels fall outside the texture and are dropped here.
            if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) continue;
            if (!region.contains(x, y))                    continue;
            // Already-replaced pixels no longer match the target, and this check is what ends the
            // search.
            if (tex.getRGB(x, y) != target)                continue;
            tex.setRGB(x, y, replacement);
            stack.push(new int[] { x + 1, y });
            stack.push(new int[] { x - 1, y });
            stack.push(new int[] { x, y + 1 });
            stack.push(new int[] { x, y - 1 });
        }
    }

    /** Return the UV face covering (x, y), or the whole texture if none does. */
    private Rectangle faceAt(int x, int y) {
        // Faces are searched in table order and the first face containing the point wins.
        Part[] parts = parts(model == Skin.Model.SLIM);
        for (Part part : parts) {
            for (Rectangle face : faces(part)) {
                if (face.contains(x, y)) return face;
            }
        }
        // Texels outside every face, such as the unused corner areas, flood across the whole
        // texture while still honouring the target colour.
        return new Rectangle(0, 0, SIZE, SIZE);
    }

    /**
     * Enumerate the six face rectangles of a cuboid at UV offset (u, v)
     * with width W (x), height H (y), depth D (z).
     */
    private static Rectangle[] faces(Part part) {
        // Example for the head at (0,0), 8×8×8: top (8,0), bottom (16,0), right (0,8), front
        // (8,8), left (16,8) and back (24,8), each 8×8.
        int u = part.u(), v = part.v();
        int w = part.w(), h = part.h(), d = part.d();
        return new Rectangle[] {
                new Rectangle(u + d,         v,         w, d),  // top
                new Rectangle(u + d + w,     v,         w, d),  // bottom
                new Rectangle(u,             v + d,     d, h),  // right
                new Rectangle(u + d,         v + d,     w, h),  // front
                new Rectangle(u + d + w,     v + d,     d, h),  // left
                new Rectangle(u + 2*d + w,   v + d,     w, h),  // back
        };
    }

    // ── part table — labelled cuboids matching the classic skin ─────
    /**
     * Model-aware part table — Slim & Classic shapes share most cuboids
     * but differ in arms (4 px vs 3 px). Returned list never changes
     * shape across calls for the same flag.
     */
    private static Part[] parts(boolean slim) {
        // Only arm width changes between models. The slim width of 3 shrinks the front, back, top
        // and bottom faces of all four arm cuboids by one column.
        int arm = slim ? 3 : 4;
        return new Part[] {
                new Part("Голова",      0,  0,  8,  8,  8, false),
                new Part("Капюшон",    32,  0,  8,  8,  8, true),
                new Part("Тулуб",      16, 16,  8, 12,  4, false),
                new Part("Куртка",     16, 32,  8, 12,  4, true),
                new Part("Права рука", 40, 16, arm, 12,  4, false),
                new Part("Рукав",      40, 32, arm, 12,  4, true),
                new Part("Ліва рука",  32, 48, arm, 12,  4, false),
                new Part("Рукав",      48, 48, arm, 12,  4, true),
                new Part("Права нога",  0, 16,  4, 12,  4, false),
                new Part("Штанина",    0, 32,  4, 12,  4, true),
                new Part("Ліва нога",  16,48,  4, 12,  4, false),
                new Part("Штанина",    0, 48,  4, 12,  4, true),
        };
    }

    /**
     * The u and v fields give the top-left texel of the cuboid's unfolded net, and w, h and d give
     * its width, height and depth. Overlay marks second-layer cuboids.
     */
    private record Part(String title, int u, int v, int w, int h, int d, boolean overlay) {}

    // ── 64×64 template — minecraft-style classic skin ──────────────
    private static BufferedImage template(Skin.Model model) {
        // A new TYPE_INT_ARGB image starts fully transparent, so the overlay parts skipped below
        // stay empty.
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Part[] parts = parts(model == Skin.Model.SLIM);
        Color base   = new Color(0xC8946A),
              hair   = new Color(0x4A2F1B),
              cloth  = new Color(0x2E9E8F),
              pants  = new Color(0x3B4A9E),
              ankle  = new Color(0x4E4E4E);
        for (Part part : parts) {
            // Only base-layer parts are painted; overlays stay clear so the player can add them.
            if (part.overlay()) continue;
            // After overlays are filtered out, only the two legs reach the default branch and get
            // the trouser colour.
            Color c = switch (part.title()) {
                case "Голова"     -> base;
                case "Тулуб"      -> cloth;
                case "Права рука" -> base;
                case "Ліва рука"  -> base;
                default           -> pants;
            };
            // The flat base colour goes down first, and the details below paint over it.
            for (Rectangle r : faces(part)) paint(img, r, c);
            // Per-part details on top of the base colour.
            Rectangle[] faces = faces(part);
            if (part.title().equals("Голова")) {
                paint(img, faces[0], hair);   // top
                paint(img, faces[5], hair);   // back
                // Hair on the top 3 rows of both sides.
                for (int i : new int[] { 2, 4 })
                    paint(img, new Rectangle(faces[i].x, faces[i].y, faces[i].width, 3), hair);
                // Face features — pixel eyes on FRONT face (index 3).
                Rectangle front = faces[3];
                paint(img, new Rectangle(front.x,         front.y,         8, 2), hair);                  // fringe
                paint(img, new Rectangle(front.x + 1,     front.y + 4,     2, 1), Color.WHITE);           // left eye white
                paint(img, new Rectangle(front.x + 5,     front.y + 4,     2, 1), Color.WHITE);           // right eye white
                paint(img, new Rectangle(front.x + 2,     front.y + 4,     1, 1), new Color(0x3B5BA5));  // left pupil
                paint(img, new Rectangle(front.x + 5,     front.y + 4,     1, 1), new Color(0x3B5BA5));  // right pupil
                paint(img, new Rectangle(front.x + 3,     front.y + 6,     2, 1), new Color(0x8A4B3A));  // mouth
            } else if (part.title().endsWith("рука")) {
                // Sleeve: shirt-coloured top face, skin-coloured bottom face.
                for (int i = 0; i < faces.length; i++) {
                    // Face 0 (top) becomes shirt colour and face 1 (bottom) is repainted with
                    // skin, leaving the hand end bare.
                    if (i < 2) paint(img, faces[i], (i == 0 ? cloth : base));
                    else {
                        // Side faces: upper 4 rows in shirt colour.
                        paint(img, new Rectangle(faces[i].x, faces[i].y, faces[i].width, 4), cloth);
                    }
                }
            } else if (part.title().endsWith("нога")) {
                // Leg side faces are 12 rows tall, so y + 10 covers the last two rows as an ankle
                // band.
                for (int i = 2; i < faces.length; i++) {
                    paint(img, new Rectangle(faces[i].x, faces[i].y + 10, faces[i].width, 2), ankle);
                }
                // Bottom of foot.
                paint(img, faces[1], ankle);
            }
        }
        return img;
    }

    /** Fill rect with `c` — variation per pixel so the template isn't flat. */
    private static void paint(BufferedImage img, Rectangle r, Color c) {
        for (int y = r.y; y < r.y + r.height; y++)
            for (int x = r.x; x < r.x + r.width; x++) {
                // The offset n runs from -3 to 3 and shifts each channel by n × 3. For example, at
                // (0,1) 151 % 7 = 4 gives n = 1, adding 3 to each channel.
                int n = ((x * 73) + (y * 151)) % 7 - 3;
                img.setRGB(x, y, new Color(clamp(c.getRed() + n * 3),
                        clamp(c.getGreen() + n * 3), clamp(c.getBlue() + n * 3)).getRGB());
            }
    }
    /**
     * Keeps the shifted channels within 0..255, so near-black or near-white base colours do not
     * throw.
     */
    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    // ── save → asset library ────────────────────────────────────────
    private void save() {
        // The prompt returns null when cancelled. The validator returns an error text for blank
        // input, so a confirmed name is never blank.
        String name = Dialogs.prompt(dlg, Lang.t("Зберегти скін"),
                Lang.t("Скін з'явиться в бібліотеці — його можна поставити будь-якому акаунту."),
                Lang.t("назва скіна"), this.name.isBlank() ? Lang.t("Мій скін") : this.name,
                v -> v.isBlank() ? Lang.t("Введіть назву") : null);
        if (name == null) return;
        try {
            // Copies the pixels into a separate image, so further edits to tex cannot change what
            // the library received.
            BufferedImage rasterized = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
            rasterized.setRGB(0, 0, SIZE, SIZE, pixels(), 0, SIZE);
            // The trimmed name, the current model and a fixed origin label are stored with the
            // image.
            Skin saved = skins.add(rasterized, name.trim(), Lang.t("редактор"), model);
            // The dialog closes before the callback runs, and the callback gets the library's
            // returned skin.
            dlg.dispose();
            if (added != null) added.accept(saved);
        } catch (IOException | RuntimeException ex) {
            Dialogs.info(dlg, Lang.t("Зберегти скін"), Lang.t("Не вдалося зберегти: ") + ex.getMessage());
        }
    }

    // ─────────────────────────── sub-components ────────────────────

    /** Pixel-art canvas — SCALE × SIZE per side. */
    private final class Canvas extends JComponent {
        /**
         * Texel under the pointer; -1 means none, which hides the hover outline.
         */
        private int hoverX = -1, hoverY = -1;

        Canvas() {
            // Fixed at 576×576 both preferred and minimum, so the layout never squeezes the
            // canvas.
            Dimension d = new Dimension(SIZE * SCALE, SIZE * SCALE);
            setPreferredSize(d);
            setMinimumSize(d);
            setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            MouseAdapter h = new MouseAdapter() {
                // Records whether the current press began with the picker, so a drag never paints
                // while picking.
                private boolean picking;
                @Override public void mousePressed(MouseEvent e) {
                    boolean erase = SwingUtilities.isRightMouseButton(e);
                    picking = tool == Tool.PICK;
                    // One snapshot per press, so a whole drag stroke undoes as a single step.
                    // Picks change no pixels and take no snapshot.
                    if (!erase && tool != Tool.PICK) remember();
                    // The right button passes erase = true, and apply() treats that as the
                    // eyedropper whatever the tool.
                    apply(e.getX() / SCALE, e.getY() / SCALE, erase);
                    changed();
                }
                @Override public void mouseDragged(MouseEvent e) {
                    // A flood fill runs once per press; repeating it on drag would re-fill with
                    // nothing left to match.
                    if (tool == Tool.FILL) return;        // flood fill on click only
                    if (picking) return;
                    if (SwingUtilities.isRightMouseButton(e)) return;
                    // Drags deliberately skip changed() and repaint only the canvas. The previews
                    // are re-rendered once on release instead.
                    apply(e.getX() / SCALE, e.getY() / SCALE, false);
                    hoverX = e.getX() / SCALE; hoverY = e.getY() / SCALE;
                    canvas.repaint();
                }
                // Catches up the previews after the drag-time repaints.
                @Override public void mouseReleased(MouseEvent e) { front.refresh(); back.refresh(); }
                @Override public void mouseMoved(MouseEvent e) {
                    hoverX = e.getX() / SCALE; hoverY = e.getY() / SCALE; repaint();
                }
                @Override public void mouseExited(MouseEvent e) { hoverX = hoverY = -1; repaint(); }
            };
            addMouseListener(h);
            addMouseMotionListener(h);
        }

        /**
         * Works on a copy so the strokes and hints set below do not leak into the caller's
         * Graphics.
         */
        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            // Checker pattern background — transparent regions look right.
            for (int y = 0; y < SIZE * 2; y++)
                for (int x = 0; x < SIZE * 2; x++) {
                    // Draws a 128×128 grid of half-cells; x × 9 / 2 gives edges at 0, 4, 9, 13 and
                    // so on. The +1 in the size covers the odd gaps left by integer division.
                    g.setColor(((x + y) % 2 == 0) ? new Color(0x3A3A3A) : new Color(0x2C2C2C));
                    g.fillRect(x * SCALE / 2, y * SCALE / 2, SCALE / 2 + 1, SCALE / 2 + 1);
                }
            // The texture is stretched 9× over the checkerboard, so transparent texels show the
            // checker through.
            g.drawImage(tex, 0, 0, SIZE * SCALE, SIZE * SCALE, null);

            // 64×64 grid lines.
            g.setColor(new Color(0, 0, 0, 40));
            for (int i = 0; i <= SIZE; i++) {
                g.drawLine(i * SCALE, 0, i * SCALE, SIZE * SCALE);
                g.drawLine(0, i * SCALE, SIZE * SCALE, i * SCALE);
            }

            // UV region outlines + labels.
            if (showGuides) {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setFont(Theme.SMALL_B);
                for (Part p : parts(model == Skin.Model.SLIM)) {
                    // Overlay cuboids are outlined in amber and base cuboids in cyan, so the two
                    // layers stay distinguishable.
                    g.setColor(p.overlay() ? new Color(255, 200, 80, 150) : new Color(120, 220, 255, 150));
                    for (Rectangle face : faces(p))
                        g.drawRect(face.x * SCALE, face.y * SCALE,
                                   face.width * SCALE, face.height * SCALE);
                    // Label on the front face.
                    Rectangle front = faces(p)[3];
                    String label = Lang.t(p.title());
                    FontMetrics fm = g.getFontMetrics();
                    // Adding the ascent puts the baseline so the text top lines up with the face's
                    // top edge.
                    int lx = front.x * SCALE + 2, ly = front.y * SCALE + fm.getAscent();
                    g.setColor(new Color(0, 0, 0, 150));
                    // A dark box behind the text keeps labels readable over any painted colours.
                    g.fillRect(lx - 2, ly - fm.getAscent(), fm.stringWidth(label) + 4, fm.getHeight());
                    g.setColor(Color.WHITE);
                    g.drawString(label, lx, ly);
                }
            }

            // Cursor highlight.
            if (hoverX >= 0 && hoverY >= 0) {
                g.setColor(Theme.ACCENT);
                g.setStroke(new BasicStroke(2f));
                g.drawRect(hoverX * SCALE, hoverY * SCALE, SCALE, SCALE);
            }
            // Releases the copied Graphics from the create() call above.
            g.dispose();
        }
    }

    /** Small live preview — re-renders on refresh(). */
    private final class Preview extends JComponent {
        /**
         * The shot is null when rendering failed, and then only the background shows.
         */
        private final double yaw; private BufferedImage shot;
        Preview(double yaw) {
            this.yaw = yaw;
            setPreferredSize(new Dimension(150, 300));
            setBorder(BorderFactory.createEmptyBorder());
            refresh();
        }
        void refresh() {
            // Renders from the live tex and the current model, so both pixel edits and model
            // switches appear.
            try { shot = SkinRender.body(tex, model, 150, 300, yaw, 8); }
            catch (RuntimeException ignored) { shot = null; }
            repaint();
        }
        @Override protected void paintComponent(Graphics g) {
            g.setColor(Theme.alpha(Theme.TEXT, 12));
            g.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);
            // Centres the render inside whatever size the layout gave the component.
            if (shot != null)
                g.drawImage(shot, (getWidth() - shot.getWidth()) / 2,
                        (getHeight() - shot.getHeight()) / 2, null);
        }
    }
}
