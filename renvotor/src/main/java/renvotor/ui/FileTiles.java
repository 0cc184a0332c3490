/*
 * Shows lists of files and folders either as a plain one-column list or as a wrapping grid of
 * tiles, chosen by the shared static enabled flag. apply switches a JList between the two layouts,
 * and renderer supplies a single reusable Tile that draws an icon or image thumbnail with a
 * wrapped name under it. Image thumbnails load on daemon threads into a session-wide cache; until
 * one is ready the tile shows a generic file icon, and each finished load repaints the list that
 * asked for it.
 */
package renvotor.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;

import renvotor.util.Lang;

/**
 * Режим плиток для списков файлов и папок.
 * Обычное состояние — плоский список; грид включается переключателем.
 * Миниатюры картинок грузятся в фоне, после загрузки список перерисовывается.
 */
final class FileTiles {

    /** Переключатель список ↔ плитки. */
    static boolean enabled;

    /**
     * Fixed tile cell size in pixels used by the grid layout; the tile painter centres a 52 px
     * icon box and two text lines inside it.
     */
    static final int W = 118, H = 108;

    /** Миниатюры (кэш на сессию) и NONE-маркер отсутствующей/не-картинки — чтобы не дёргать диск. */
    private static final Map<Path, BufferedImage> THUMBS = new ConcurrentHashMap<>();
    /**
     * Paths whose loader thread has already been started; a path is added once and never removed,
     * so each image is read at most once per session.
     */
    private static final Set<Path> LOADING = ConcurrentHashMap.newKeySet();
    /**
     * Sentinel meaning "no thumbnail"; compared by reference only, never drawn.
     */
    private static final BufferedImage NONE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

    /**
     * Lower-case extensions that are attempted as thumbnails; anything else gets NONE without
     * touching the disk.
     */
    private static final Set<String> IMAGES = Set.of("png", "jpg", "jpeg", "gif", "bmp");

    private FileTiles() {}

    /** Пересобрать раскладку списка под текущий режим (обычная одноколоночная vs сеточная). */
    static void apply(javax.swing.JList<?> list, boolean tiles, int listRowH) {
        // HORIZONTAL_WRAP with a visible row count of -1 fills the available width with fixed-size
        // cells and then wraps, giving a grid; the list branch undoes each of these settings, and
        // width -1 lets the list compute cell widths again.
        if (tiles) {
            list.setLayoutOrientation(javax.swing.JList.HORIZONTAL_WRAP);
            list.setVisibleRowCount(-1);
            list.setFixedCellWidth(W);
            list.setFixedCellHeight(H);
        } else {
            list.setLayoutOrientation(javax.swing.JList.VERTICAL);
            list.setVisibleRowCount(8);
            list.setFixedCellWidth(-1);
            list.setFixedCellHeight(listRowH);
        }
        list.revalidate();
        list.repaint();
    }

    /**
     * Returns the label for the mode the user would switch to, not the current one.
     */
    static String toggleLabel() {
        return enabled ? Lang.t("Список") : Lang.t("Плитки");
    }

    /** Renderer плитки для списка чего угодно. `path` — файл/папка; `isFolder` — что рисовать. */
    static <T> javax.swing.ListCellRenderer<T> renderer(
            java.util.function.Function<T, Path> path,
            java.util.function.Predicate<T> isFolder) {
        Tile<T> tile = new Tile<>(path, isFolder);
        // Every cell reuses the same Tile: the renderer only sets list, value and selection state,
        // and the list paints the component once per cell.
        return (list, v, i, sel, focus) -> {
            tile.list = list;
            tile.value = v;
            tile.selected = sel;
            return tile;
        };
    }

    /** Сам компонент плитки. Один на список, состояние выставляется перед каждой отрисовкой. */
    private static final class Tile<T> extends JComponent {
        private final java.util.function.Function<T, Path> path;
        private final java.util.function.Predicate<T> isFolder;
        javax.swing.JList<? extends T> list;
        T value;
        boolean selected;

        Tile(java.util.function.Function<T, Path> path, java.util.function.Predicate<T> isFolder) {
            this.path = path;
            this.isFolder = isFolder;
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (value == null) return;
            // Works on a copy of the Graphics so hints, colour and font changes do not leak back
            // to the list.
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            int w = getWidth(), h = getHeight();

            if (selected) {
                g2.setColor(Theme.alpha(Theme.ACCENT, 45));
                g2.fill(new RoundRectangle2D.Float(3, 3, w - 6, h - 6, 12, 12));
                g2.setColor(Theme.alpha(Theme.ACCENT, 140));
                // The half-pixel offset and the one-pixel-smaller size keep the outline inside the
                // filled rounded rectangle.
                g2.draw(new RoundRectangle2D.Float(3.5f, 3.5f, w - 7, h - 7, 12, 12));
            }

            Path file = path.apply(value);
            boolean folder = isFolder.test(value);

            int icon = 52;
            int ix = (w - icon) / 2, iy = 10;
            // Folders never request a thumbnail; for files, null (still loading) and NONE both
            // fall through to the generic file icon.
            BufferedImage thumb = folder ? null : thumb(file, list);
            if (thumb != null && thumb != NONE) {
                // Scales the thumbnail to fit the 52 px box while keeping its aspect ratio, e.g.
                // 104×78 gives s = min(0.5, 0.667) = 0.5, so it is drawn 52×39, offset (52-39)/2 =
                // 6 px down to centre it vertically.
                double s = Math.min(icon / (double) thumb.getWidth(), icon / (double) thumb.getHeight());
                int dw = (int) Math.round(thumb.getWidth() * s), dh = (int) Math.round(thumb.getHeight() * s);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.drawImage(thumb, (w - dw) / 2, iy + (icon - dh) / 2, dw, dh, null);
            } else if (folder) {
                FileTiles.folder(g2, ix, iy, icon, selected ? Theme.ACCENT : Theme.alpha(Theme.ACCENT, 170));
            } else {
                FileTiles.file(g2, ix, iy, icon, selected ? Theme.ACCENT : Theme.TEXT_DIM, FileTiles.extension(file));
            }

            // A root path has no file name, so the whole path string is shown instead.
            String name = file.getFileName() == null ? file.toString() : file.getFileName().toString();
            g2.setFont(Theme.SMALL);
            g2.setColor(selected ? Theme.TEXT : Theme.TEXT_SOFT);
            FontMetrics fm = g2.getFontMetrics();
            List<String> lines = FileTiles.wrap(name, fm, w - 12, 2);
            // Text starts 8 px below the icon box; the following line is placed one pixel tighter
            // than the font height.
            int y = iy + icon + 8 + fm.getAscent();
            for (String line : lines) {
                g2.drawString(line, (w - fm.stringWidth(line)) / 2f, y);
                y += fm.getHeight() - 1;
            }
            g2.dispose();
        }
    }

    private static String extension(Path path) {
        String name = path.getFileName() == null ? "" : path.getFileName().toString();
        // A dot at index 0 (hidden files like ".config") or at the end yields no extension;
        // "photo.jpg" gives "JPG".
        int dot = name.lastIndexOf('.');
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1).toUpperCase(Locale.ROOT) : "";
    }

    /** Миниатюра картинки: null = ещё грузится (и становится доступной потом), NONE = не-картинка или ошибка загрузки. */
    private static BufferedImage thumb(Path path, javax.swing.JList<?> list) {
        // Returns a cached image or NONE at once, starts a loader and returns null on the first
        // request of an uncached image, and returns null on later requests while that load is
        // still running.
        if (!IMAGES.contains(extension(path).toLowerCase(Locale.ROOT))) return NONE;
        BufferedImage ready = THUMBS.get(path);
        if (ready != null) return ready;
        if (LOADING.add(path)) {
            Thread t = new Thread(() -> {
                BufferedImage img = NONE;
                try {
                    // Files of 25 MiB or more, unreadable formats (ImageIO returns null) and any
                    // exception all leave NONE in the cache, so they are not retried.
                    if (Files.size(path) < 25L * 1024 * 1024) {
                        BufferedImage src = javax.imageio.ImageIO.read(path.toFile());
                        if (src != null) {
                            int max = 104;
                            // Only shrinks, never enlarges: an 800×600 image gets s = 104/800 =
                            // 0.13 and becomes 104×78, while a 50×40 image stays 50×40;
                            // Math.max(1, …) keeps very thin images at least one pixel wide.
                            double s = Math.min(1, max / (double) Math.max(src.getWidth(), src.getHeight()));
                            int W = Math.max(1, (int) (src.getWidth() * s)), H = Math.max(1, (int) (src.getHeight() * s));
                            BufferedImage small = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
                            Graphics2D g = small.createGraphics();
                            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                            g.drawImage(src, 0, 0, W, H, null);
                            g.dispose();
                            img = small;
                        }
                    }
                } catch (Exception ignored) {}
                THUMBS.put(path, img);
                // The tile that asked keeps showing the file icon until this repaint fetches the
                // cached image.
                if (list != null) Ui.later(list::repaint);
            }, "file-thumb");
            t.setDaemon(true);
            t.start();
        }
        return null;
    }

    /** Перенос по символам в `maxW` px, не больше `maxLines` строк (последняя — с «…»). */
    private static java.util.List<String> wrap(String text, FontMetrics fm, int maxW, int maxLines) {
        java.util.List<String> out = new ArrayList<>();
        String rest = text;
        // Each line takes the longest prefix that fits maxW, shrinking one character at a time but
        // always keeping at least one character so the loop progresses.
        while (!rest.isEmpty() && out.size() < maxLines) {
            int n = rest.length();
            while (n > 1 && fm.stringWidth(rest.substring(0, n)) > maxW) n--;
            // On the last allowed line, if the remaining text still does not fit, it is trimmed
            // until it plus "…" fits; with maxLines 2, a long name becomes a full first line and a
            // truncated second line ending in "…".
            if (out.size() == maxLines - 1 && n < rest.length()) {
                String cut = rest;
                while (cut.length() > 1 && fm.stringWidth(cut + "…") > maxW) cut = cut.substring(0, cut.length() - 1);
                out.add(cut + "…");
                break;
            }
            out.add(rest.substring(0, n));
            rest = rest.substring(n);
        }
        return out;
    }

    /**
     * Draws a folder silhouette in a square of side s; for s = 52 the tab is 20.8×9.36 px, the
     * body spans from y + 16.8 to y + 45.8, and a faint white stripe marks the front flap.
     */
    private static void folder(Graphics2D g2, int x, int y, int s, Color c) {
        Path2D.Float f = new Path2D.Float();
        float tabW = s * 0.4f, tabH = s * 0.18f;
        f.moveTo(x, y + tabH);
        f.lineTo(x + tabW, y + tabH);
        f.lineTo(x + s * 0.5f, y + tabH * 1.8f);
        f.lineTo(x + s, y + tabH * 1.8f);
        f.lineTo(x + s, y + s * 0.88f);
        f.lineTo(x, y + s * 0.88f);
        f.closePath();
        g2.setColor(c);
        g2.fill(f);
        g2.setColor(Theme.alpha(Color.WHITE, 40));
        g2.fillRect(x, (int) (y + tabH * 2.6f), s, 2);
    }

    /**
     * Draws a page with a folded top-right corner inset 14 % from each side, with a translucent
     * fill and an opaque outline in the given colour.
     */
    private static void file(Graphics2D g2, int x, int y, int s, Color c, String ext) {
        float pad = s * 0.14f, fold = s * 0.24f;
        float l = x + pad, r = x + s * 0.86f;
        Path2D.Float f = new Path2D.Float();
        f.moveTo(l, y);
        f.lineTo(r - fold, y);
        f.lineTo(r, y + fold);
        f.lineTo(r, y + s);
        f.lineTo(l, y + s);
        f.closePath();
        g2.setColor(Theme.alpha(c, 70));
        g2.fill(f);
        g2.setColor(c);
        g2.draw(f);

        if (!ext.isEmpty()) {
            // Only the first four characters fit on the page, so "MARKDOWN" is shown as "MARK".
            String label = ext.length() > 4 ? ext.substring(0, 4) : ext;
            g2.setFont(Theme.SMALL_B.deriveFont(10f));
            FontMetrics fm = g2.getFontMetrics();
            g2.setColor(Theme.TEXT);
            g2.drawString(label, x + (s - fm.stringWidth(label)) / 2f, y + s * 0.72f);
        }
    }
}
