/*
 * Draws a 52-pixel rounded tile for a catalog hit: the downloaded icon once it is available,
 * otherwise the title's first letter on an accent tint. Images are fetched once per URL on daemon
 * threads and shared across instances through static concurrent maps. Icons that ask for a URL
 * already being fetched register as waiters and are repainted on the event thread when it arrives.
 * A URL whose image cannot be read is cached as NONE, so it is not fetched again.
 */
package renvotor.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import renvotor.core.mods.Modrinth;
import renvotor.util.Http;

/**
 * Іконка проєкту з каталогу: поки вантажиться (або якщо картинку не прочитати — скажімо,
 * .webp) — плитка з першою літерою назви. Картинки кешуються за адресою на всю сесію,
 * бо картки каталогу перебудовуються на кожну зміну стану.
 */
final class ModIcon extends JComponent {

    private static final int SIZE = 52;
    private static final Map<String, BufferedImage> CACHE = new ConcurrentHashMap<>();
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();
    /** Іконки, що чекають на картинку за адресою, — перемальовуються, щойно вона прийде. */
    private static final Map<String, Set<ModIcon>> WAITERS = new ConcurrentHashMap<>();
    /** Позначка «картинки не буде» — порівнюється за посиланням, не малюється. */
    private static final BufferedImage NONE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

    private final String letter;
    private final String url;

    ModIcon(Modrinth.Hit hit) {
        String title = hit.title().isBlank() ? hit.slug() : hit.title();
        // Falls back to the slug when the title is blank, and to "?" when both are blank.
        this.letter = title.isBlank() ? "?" : title.substring(0, 1).toUpperCase(Locale.ROOT);
        this.url = hit.iconUrl();
        Dimension d = new Dimension(SIZE, SIZE);
        setPreferredSize(d);
        setMinimumSize(d);
        setMaximumSize(d);
        setOpaque(false);
        setAlignmentY(CENTER_ALIGNMENT);
        load();
    }

    private void load() {
        // Blank URLs never load, and cached URLs (failures included) need no fetch.
        if (url.isBlank() || CACHE.containsKey(url)) return;
        WAITERS.computeIfAbsent(url, k -> ConcurrentHashMap.newKeySet()).add(this);
        // Registering before the LOADING check means an icon that arrives while a fetch runs is
        // still repainted; only the caller that first adds the URL to LOADING starts a thread.
        if (!LOADING.add(url)) return;
        Thread t = new Thread(() -> {
            BufferedImage img = null;
            try {
                img = ImageIO.read(new ByteArrayInputStream(
                        Http.bytesAs(url, "RenvoTor/1.2.4 (+https://launcher.example)")));
            } catch (Exception ignored) {
                // нема картинки — лишається літера
            }
            // ImageIO.read returns null for formats it has no reader for, and that case ends up as
            // NONE, just like a network error.
            CACHE.put(url, img == null ? NONE : img);
            LOADING.remove(url);
            // The cache is filled before the waiters are drained, so an icon created afterwards
            // finds the image directly.
            Set<ModIcon> waiting = WAITERS.remove(url);
            if (waiting != null) Ui.later(() -> waiting.forEach(ModIcon::repaint));
        }, "mod-icon");
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void paintComponent(Graphics g0) {
        // Works on a copy so that the clip and rendering hints do not leak into the caller's
        // Graphics.
        Graphics2D g = (Graphics2D) g0.create();
        Theme.smooth(g);
        RoundRectangle2D tile = new RoundRectangle2D.Float(0, 0, SIZE, SIZE, 14, 14);
        BufferedImage img = url.isBlank() ? null : CACHE.get(url);
        if (img != null && img != NONE) {
            g.clip(tile);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, SIZE, SIZE, null);
        } else {
            g.setColor(Theme.alpha(Theme.ACCENT, 60));
            g.fill(tile);
            g.setColor(Theme.ACCENT);
            g.setFont(Theme.H2);
            FontMetrics fm = g.getFontMetrics();
            // Centres the letter: the baseline is half the spare height plus the ascent. With a
            // font height of 20 and an ascent of 15, it lands at 31 in the 52-pixel tile.
            g.drawString(letter, (SIZE - fm.stringWidth(letter)) / 2, (SIZE - fm.getHeight()) / 2 + fm.getAscent());
        }
        g.dispose();
    }
}
