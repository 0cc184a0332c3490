/*
 * Shows a modal dialog with a slippy map where the user drags to pan, scrolls to zoom and clicks
 * to drop a marker, and returns the marker's coordinates once confirmed. show builds the map
 * component, a hint label and two buttons, waits on the dialog, then stops the component's
 * download pool. MapView keeps the viewport centre in world pixels of the current zoom. While
 * painting, it asks tile() for each visible tile; tile() returns an image from memory or queues a
 * background load from the disk cache or the OpenStreetMap tile server, and the view repaints when
 * the load finishes. Web Mercator helpers convert between degrees and world pixels.
 */
package renvotor.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.Dirs;
import renvotor.core.look.Weather;
import renvotor.util.Http;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Модальне вікно з картою світу для вибору місця. Тайли підкачуються
 * з tile.openstreetmap.org у фоновому пулі й кешуються на диск. Поки тайла
 * нема, на його місці — світлосіра клітинка.
 */
public final class MapDialog {

    /**
     * Side of one tile in pixels; the world at zoom z is TILE * 2^z pixels wide, e.g. 256 * 512 =
     * 131072 at zoom 9.
     */
    private static final int TILE = 256;
    private static final int MIN_ZOOM = 2;
    private static final int MAX_ZOOM = 13;
    /**
     * Thirty days in milliseconds; disk tiles older than this are fetched again, but the old copy
     * is still used if that fetch fails.
     */
    private static final long TILE_TTL_MS = 30L * 24 * 3600 * 1000;

    /** Обране місце (широта, довгота). */
    public record Pick(double lat, double lon) {}

    private MapDialog() {}

    /**
     * Показує вікно; lat/lon — стартова позначка (0,0 — без позначки, огляд за замовчуванням).
     * Повертає обране місце або null, якщо користувач скасував.
     */
    public static Pick show(Window owner, double lat, double lon) {
        // (0,0) means "no marker": the view then opens at 49, 31 with zoom 4; otherwise it centres
        // on the given point at zoom 9 and places the marker there.
        MapView view = new MapView(lat != 0 || lon != 0 ? lat : 49.0,
                lat != 0 || lon != 0 ? lon : 31.0, lat != 0 || lon != 0 ? 9 : 4);
        if (lat != 0 || lon != 0) view.marker = new double[] { lat, lon };

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setOpaque(false);
        Ui.Card mapCard = new Ui.Card().bg(Theme.INPUT).border(Theme.LINE).radius(12);
        mapCard.setLayout(new BorderLayout());
        mapCard.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        mapCard.add(view, BorderLayout.CENTER);
        body.add(mapCard, BorderLayout.CENTER);

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        JLabel hint = new JLabel();
        hint.setFont(Theme.SMALL); hint.setForeground(Theme.TEXT_SOFT);
        // Rebuilds the hint from the marker state; it runs once now and again through onMark after
        // every click on the map.
        Runnable refresh = () -> hint.setText(view.marker == null
                ? Lang.t("Тягніть мапу, колесо — масштаб, клік — поставити позначку.")
                : Lang.t("Позначка: ") + Weather.coords(view.marker[0], view.marker[1]));
        refresh.run();
        view.onMark = refresh;
        row.add(hint);
        row.add(Box.createHorizontalGlue());

        // One-element arrays let the button lambdas write the result and reach a dialog that is
        // created only later; self[0] is filled before setVisible, so the buttons can't see null
        // while the dialog is shown.
        Pick[] result = { null };
        final JDialog[] self = { null };
        Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> self[0].dispose());
        cancel.fixed(130, 38).font(Theme.SMALL_B);
        Ui.Btn ok = new Ui.Btn(Lang.t("Обрати"), Ui.Kind.PRIMARY, () -> {
            // Without a marker, OK does nothing and the dialog stays open.
            if (view.marker == null) return;
            result[0] = new Pick(view.marker[0], view.marker[1]);
            self[0].dispose();
        });
        ok.fixed(130, 38).font(Theme.SMALL_B);
        row.add(cancel);
        row.add(Box.createHorizontalStrut(8));
        row.add(ok);
        body.add(row, BorderLayout.SOUTH);

        JDialog d = Dialogs.custom(owner, Lang.t("Місце на мапі"), body, 860, 620);
        self[0] = d;
        d.setVisible(true);
        // Stops the download threads after the dialog returns: queued tiles are dropped, and a
        // load already running sees closed and skips the network.
        view.close();
        return result[0];
    }

    /* ------------------------- компонент мапи ------------------------- */

    private static final class MapView extends JComponent {

        int zoom;
        /**
         * Only cy is clamped; cx grows freely past the world width while dragging, and painting
         * and clicks wrap it back.
         */
        double cx, cy; // центр у світових (zoom) пікселях
        double[] marker; // {lat, lon} або null
        Runnable onMark;

        /**
         * An access-ordered LinkedHashMap acts as an LRU capped at 256 images; the EDT and the
         * pool threads both use it, so every access synchronizes on it.
         */
        private final Map<String, BufferedImage> memory =
                new LinkedHashMap<>(64, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> e) {
                return size() > 256;
            }
        };
        /**
         * Holds the keys of queued or running downloads, so repeated repaints don't queue the same
         * tile twice.
         */
        private final Set<String> loading = ConcurrentHashMap.newKeySet();
        /**
         * Keys whose load produced no image; tile() does not request them again for the life of
         * this view.
         */
        private final Set<String> failed = ConcurrentHashMap.newKeySet();
        /**
         * Daemon threads, so pending downloads can't keep the JVM alive.
         */
        private final ExecutorService pool = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "osm-tiles"); t.setDaemon(true); return t;
        });
        /**
         * Volatile because close() sets it on the EDT and the pool threads read it.
         */
        private volatile boolean closed;

        /**
         * The drag start point and the centre at press time; each drag event sets the centre from
         * these, so offsets don't pile up.
         */
        private Point pressed;
        private double pressCx, pressCy;
        private boolean dragged;
        private Rectangle attribution = new Rectangle();

        MapView(double lat, double lon, int zoom) {
            this.zoom = zoom;
            this.cx = lonToX(lon, zoom);
            this.cy = latToY(lat, zoom);
            setPreferredSize(new Dimension(800, 480));
            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            MouseAdapter mouse = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    pressed = e.getPoint(); pressCx = cx; pressCy = cy; dragged = false;
                }
                @Override public void mouseDragged(MouseEvent e) {
                    if (pressed == null) return;
                    int dx = e.getX() - pressed.x, dy = e.getY() - pressed.y;
                    // Movement over 4 px (|dx| + |dy|) marks the gesture as a drag, so the release
                    // won't place a marker; smaller jitter still pans.
                    if (Math.abs(dx) + Math.abs(dy) > 4) dragged = true;
                    cx = pressCx - dx;
                    cy = clampY(pressCy - dy);
                    repaint();
                }
                @Override public void mouseReleased(MouseEvent e) {
                    if (pressed != null && !dragged) click(e.getPoint());
                    pressed = null;
                }
                @Override public void mouseWheelMoved(MouseWheelEvent e) {
                    // Each wheel event changes the zoom by exactly one level, whatever its
                    // rotation amount; a negative rotation zooms in.
                    zoomAt(e.getPoint(), e.getWheelRotation() < 0 ? +1 : -1);
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
            addMouseWheelListener(mouse);
        }

        void close() {
            closed = true;
            pool.shutdownNow();
        }

        private void click(Point p) {
            // Uses the credit rectangle from the last paint.
            if (attribution.contains(p)) {
                OS.openBrowser("https://www.openstreetmap.org/copyright");
                return;
            }
            // Screen point to world pixels: with width 800, cx 1000 and p.x 100, wx = 1000 - 400 +
            // 100 = 700.
            double wx = cx - getWidth() / 2.0 + p.x;
            double wy = cy - getHeight() / 2.0 + p.y;
            double w = TILE * (1 << zoom);
            // The double modulo brings wx into [0, w) even after panning around the world or to
            // negative values, e.g. wx -100 with w 1024 gives 924, so the longitude stays within
            // -180..180.
            marker = new double[] { yToLat(wy, zoom), xToLon(((wx % w) + w) % w, zoom) };
            if (onMark != null) onMark.run();
            repaint();
        }

        /** Зум відносно точки під курсором. */
        private void zoomAt(Point p, int dir) {
            // The level is clamped to MIN_ZOOM..MAX_ZOOM; at a limit the method returns without
            // repainting.
            int next = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom + dir));
            if (next == zoom) return;
            // світова точка під курсором має лишитись на місці
            double wx = cx - getWidth() / 2.0 + p.x;
            double wy = cy - getHeight() / 2.0 + p.y;
            // k scales world pixels to the new level: going from 4 to 5, k = 2, the world point
            // 700 under the cursor at x 100 becomes 1400, and in an 800-wide view cx = 1400 - 100
            // + 400 = 1700, so 1400 still sits at x 100.
            double k = Math.pow(2, next - zoom);
            cx = wx * k - p.x + getWidth() / 2.0;
            cy = clampY(wy * k - p.y + getHeight() / 2.0);
            zoom = next;
            repaint();
        }

        /** Не дає мапі виїхати за полюси; коли світ нижчий за вікно — центрує його. */
        private double clampY(double y) {
            // World height at this zoom; if it fits in the view, the world is centred, otherwise y
            // is kept between half the view and max - half, so no space shows above the top or
            // below the bottom.
            double max = TILE * (1 << zoom);
            double half = getHeight() / 2.0;
            if (max <= getHeight()) return max / 2.0;
            return Math.max(half, Math.min(max - half, y));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            int w = getWidth(), h = getHeight();
            // The background also shows above and below the world, where there are no tile rows.
            g2.setColor(new Color(0xAAD3DF)); // підкладка/море, доки тайли не впали
            g2.fillRect(0, 0, w, h);

            int n = 1 << zoom;
            double left = cx - w / 2.0, top = cy - h / 2.0;
            // Tile columns may be negative or reach n and beyond, and floorMod below wraps them so
            // the world repeats sideways; rows are clamped to 0..n-1.
            int tx0 = (int) Math.floor(left / TILE), tx1 = (int) Math.floor((left + w) / TILE);
            int ty0 = Math.max(0, (int) Math.floor(top / TILE));
            int ty1 = Math.min(n - 1, (int) Math.floor((top + h) / TILE));
            for (int ty = ty0; ty <= ty1; ty++) {
                for (int tx = tx0; tx <= tx1; tx++) {
                    int x = (int) Math.round(tx * TILE - left);
                    int y = (int) Math.round(ty * TILE - top);
                    BufferedImage img = tile(zoom, Math.floorMod(tx, n), ty);
                    if (img != null) {
                        g2.drawImage(img, x, y, TILE, TILE, null);
                    } else {
                        g2.setColor(new Color(0xE8E4DC));
                        g2.fillRect(x, y, TILE, TILE);
                        g2.setColor(new Color(0xD6D1C7));
                        g2.drawRect(x, y, TILE, TILE);
                    }
                }
            }

            if (marker != null) {
                // мітка — у копії світу, найближчій до центру вікна
                double world = TILE * (double) n;
                double wx = lonToX(marker[1], zoom), wy = latToY(marker[0], zoom);
                drawMarker(g2, (float) (wx + Math.round((cx - wx) / world) * world - left),
                        (float) (wy - top));
            }

            // підпис © OpenStreetMap; клік по ньому відкриває сторінку авторських прав
            g2.setFont(Theme.SMALL);
            FontMetrics fm = g2.getFontMetrics();
            String credit = Lang.t("© учасники OpenStreetMap");
            int cw = fm.stringWidth(credit) + 14, ch = fm.getHeight() + 6;
            // Saved for click(); until the first paint it is empty, so no click can hit it.
            attribution = new Rectangle(w - cw - 6, h - ch - 6, cw, ch);
            g2.setColor(new Color(255, 255, 255, 215));
            g2.fill(new RoundRectangle2D.Float(attribution.x, attribution.y, cw, ch, 8, 8));
            g2.setColor(new Color(0x30343A));
            g2.drawString(credit, attribution.x + 7, attribution.y + 3 + fm.getAscent());

            // поточний рівень масштабу
            String lvl = Lang.t("масштаб ") + zoom;
            int lw = fm.stringWidth(lvl) + 14;
            g2.setColor(new Color(255, 255, 255, 215));
            g2.fill(new RoundRectangle2D.Float(6, h - ch - 6, lw, ch, 8, 8));
            g2.setColor(new Color(0x30343A));
            g2.drawString(lvl, 13, h - ch - 3 + fm.getAscent());
            g2.dispose();
        }

        private void drawMarker(Graphics2D g2, float x, float y) {
            // The pin's tip is at (x, y) with its body above it; the shadow ellipse is centred on
            // the tip and the white dot fills the head.
            Path2D pin = new Path2D.Float();
            pin.moveTo(x, y);
            pin.curveTo(x - 4, y - 10, x - 12, y - 16, x - 12, y - 24);
            pin.curveTo(x - 12, y - 31, x - 7, y - 36, x, y - 36);
            pin.curveTo(x + 7, y - 36, x + 12, y - 31, x + 12, y - 24);
            pin.curveTo(x + 12, y - 16, x + 4, y - 10, x, y);
            g2.setColor(new Color(0, 0, 0, 70));
            g2.fill(new Ellipse2D.Float(x - 6, y - 3, 12, 6));
            g2.setColor(Theme.ACCENT);
            g2.fill(pin);
            g2.setColor(Color.WHITE);
            g2.setStroke(new BasicStroke(2f));
            g2.draw(pin);
            g2.fill(new Ellipse2D.Float(x - 4.5f, y - 28.5f, 9, 9));
        }

        /** Тайл з памʼяті, або null з постановкою підкачки у фоні. */
        private BufferedImage tile(int zoom, int tx, int ty) {
            // Columns arrive already wrapped, so every world copy shares one key.
            String key = zoom + "/" + tx + "/" + ty;
            synchronized (memory) {
                BufferedImage hit = memory.get(key);
                if (hit != null) return hit;
            }
            // loading.add both tests and claims the key, so only one caller queues each tile.
            if (failed.contains(key) || !loading.add(key)) return null;
            try {
                pool.submit(() -> {
                    try {
                        BufferedImage img = load(zoom, tx, ty);
                        if (img != null) {
                            synchronized (memory) { memory.put(key, img); }
                            // Repaint is requested from the pool thread and skipped once the view
                            // is closed.
                            if (!closed) repaint();
                        } else {
                            failed.add(key);
                        }
                    } finally {
                        // Releases the key even if load throws; failed is then not marked, so a
                        // later paint tries the tile again.
                        loading.remove(key);
                    }
                });
            } catch (RejectedExecutionException ignored) {
                // The pool has already been shut down.
                loading.remove(key); // пул закритий — вікно вже зникло
            }
            return null;
        }

        private BufferedImage load(int zoom, int tx, int ty) {
            // Cache layout is osm-tiles/<zoom>/<x>_<y>.png under the application cache directory.
            Path cache = Dirs.cache().resolve("osm-tiles")
                    .resolve(String.valueOf(zoom)).resolve(tx + "_" + ty + ".png");
            BufferedImage cached = null;
            try {
                if (Files.isRegularFile(cache)) {
                    cached = ImageIO.read(cache.toFile());
                    long age = System.currentTimeMillis() - Files.getLastModifiedTime(cache).toMillis();
                    // A fresh readable copy ends the load here; a stale one is kept as the
                    // fallback for a failed fetch.
                    if (cached != null && age < TILE_TTL_MS) return cached;
                }
            } catch (IOException ignored) { /* стара копія краща за нічого */ }
            // вікно закрите — у мережу не йдемо
            if (closed) return cached;
            try {
                String url = "https://tile.openstreetmap.org/" + zoom + "/" + tx + "/" + ty + ".png";
                byte[] bytes = Http.bytesAs(url, "RenvoTor/1.2.4 (+https://launcher.example)");
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
                // Bytes that ImageIO can't decode are not cached.
                if (img == null) return cached;
                Files.createDirectories(cache.getParent());
                // Writing to a .part file first means an interrupted write leaves only that file,
                // not a truncated tile at the cache path.
                Path part = cache.resolveSibling(cache.getFileName() + ".part");
                Files.write(part, bytes);
                Files.move(part, cache, StandardCopyOption.REPLACE_EXISTING);
                return img;
            } catch (IOException | RuntimeException e) {
                // збій мережі чи диска — лишається те, що було в кеші
                return cached;
            }
        }

        // ---- Web Mercator ----
        static double lonToX(double lon, int z) {
            // Linear in longitude: lon 0 at zoom 1 gives 0.5 * 512 = 256, the middle of the world.
            return (lon + 180) / 360 * TILE * (1 << z);
        }

        static double latToY(double lat, int z) {
            // Latitude is clamped to ±85.05, near the Web Mercator limit, which keeps tan and the
            // log finite at the poles.
            double r = Math.toRadians(Math.max(-85.05, Math.min(85.05, lat)));
            // y = (1 - ln(tan φ + sec φ) / π) / 2 * world size; at latitude 0 the log is ln(1) =
            // 0, so y is half the world.
            return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * TILE * (1 << z);
        }

        static double xToLon(double x, int z) {
            // Inverse of lonToX: x in [0, world) maps to [-180, 180).
            return x / (TILE * (double) (1 << z)) * 360 - 180;
        }

        static double yToLat(double y, int z) {
            // Inverse of latToY through atan(sinh n): y at half the world gives n = 0 and latitude
            // 0.
            double n = Math.PI - 2 * Math.PI * y / (TILE * (double) (1 << z));
            return Math.toDegrees(Math.atan(Math.sinh(n)));
        }
    }
}
