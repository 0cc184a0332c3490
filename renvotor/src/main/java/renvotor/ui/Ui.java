package renvotor.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import renvotor.core.look.Mood;

/**
 * Themed Swing widgets, the weather backdrop and helpers for frameless windows.
 */
public final class Ui {

    /**
     * Only static helpers and nested widget classes live here, so the constructor is private and
     * nothing creates an instance.
     */
    private Ui() {}

    // ---------- cards ----------

    /** A rounded surface with a hairline edge. */
    public static class Card extends JComponent {
        /**
         * Fill colour of the rounded surface; null skips the fill so only the edge is drawn.
         */
        private Color bg = Theme.CARD;
        /**
         * Edge colour; null skips both the hairline and the neon rim, since the neon call sits
         * inside the same check.
         */
        private Color border = Theme.LINE;
        /**
         * Corner arc diameter, used for both the horizontal and the vertical arc of every rounded
         * rectangle the card draws.
         */
        private int radius = 14;

        public Card() {
            // BorderLayout lets a single child fill the card inside whatever padding border pad()
            // sets.
            setLayout(new BorderLayout());
            // Not opaque, because the rounded corners leave the rectangle's corners unpainted and
            // Swing must paint what lies behind them.
            setOpaque(false);
        }

        /**
         * Builder-style setters return the card for chaining; they don't repaint, so a change
         * shows at the next paint.
         */
        public Card bg(Color c) { this.bg = c; return this; }
        public Card border(Color c) { this.border = c; return this; }
        public Card radius(int r) { this.radius = r; return this; }
        /**
         * An empty border only adds insets, so padding shrinks the child's layout area without
         * drawing anything.
         */
        public Card pad(int t, int l, int b, int r) {
            setBorder(BorderFactory.createEmptyBorder(t, l, b, r));
            return this;
        }

        @Override
        protected void paintComponent(Graphics g0) {
            // Works on a copy so the stroke, colour and hints set here don't leak into the
            // children's painting; the copy is disposed at the end.
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            if (bg != null) {
                g.setColor(bg);
                g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), radius, radius));
            }
            if (border != null) {
                g.setColor(border);
                g.setStroke(new BasicStroke(1f));
                // The half-pixel offset and the size minus one keep the 1 px stroke centred on
                // whole pixel rows, so it isn't blurred across two rows and isn't clipped at the
                // right and bottom.
                g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, radius, radius));
                // Neon is only drawn when an edge colour is set, because it sits inside the border
                // check.
                if (Theme.NEON) neonEdge(g, getWidth(), getHeight(), radius, Theme.ACCENT_2, 0.55f);
            }
            // halloween cards large enough get a cobweb in the top right corner
            if ("halloween".equals(Theme.ICONS) && getWidth() > 120 && getHeight() > 60) {
                // The web is anchored 4 px in from the top-right corner and is at most 46 px; a
                // 300 x 80 card gets min(46, 40) = 40.
                EventIcons.web(g, getWidth() - 4, 4, Math.min(46, getHeight() / 2), true);
            }
            g.dispose();
        }
    }

    /** Paints a soft neon stroke: a bright core with fading glow rings behind it. */
    static void neonEdge(Graphics2D g, int w, int h, int radius, Color glow, float strength) {
        // The caller's stroke is saved here and restored after the loop, so the caller can keep
        // drawing with its own stroke.
        Stroke prev = g.getStroke();
        // Four rings: ring 0 is the bright core and rings 1 to 3 are the fading glow.
        for (int i = 0; i < 4; i++) {
            // Each ring is inset further into the shape: 0.5, 1.7, 2.9 and 4.1 px, so the glow
            // spreads inward from the edge.
            float grow = 0.5f + i * 1.2f;
            // Alpha is 210 for the core and 110 / i for the others (110, 55, 36 with integer
            // division), times strength; at strength 0.55 that gives 116, 61, 30 and 20. The cap
            // at 255 only matters for strength above about 1.2.
            int alpha = Math.min(255, Math.round((i == 0 ? 210 : 110 / i) * strength));
            g.setColor(Theme.alpha(glow, alpha));
            g.setStroke(new BasicStroke(i == 0 ? 1.4f : 1.2f));
            // The arc shrinks by 2 per ring, but never below 2, so the inner rings stay roughly
            // parallel to the outer edge.
            g.draw(new RoundRectangle2D.Float(grow, grow, w - grow * 2, h - grow * 2,
                    Math.max(2, radius - i * 2), Math.max(2, radius - i * 2)));
        }
        g.setStroke(prev);
    }

    // ---------- backdrop with weather ----------

    /** Themed background that draws the scene's weather over a cached snapshot of its content. */
    public static class Backdrop extends JComponent {
        /**
         * The starting timer delay, about 30 frames per second; frameMs() replaces it on the first
         * scene change.
         */
        private static final int FRAME_MS = 33;

        /**
         * One particle. For snow, size is the flake diameter and phase drives the sideways sway;
         * for rain, len and drift shape a slanted streak.
         */
        private static final class Drop {
            float x, y, speed, len, drift, size, phase;
        }

        /**
         * One cloud puff or fog bank: x is its left edge, w and h its extent, alpha its peak
         * opacity, and phase drives the fog's slow bob.
         */
        private static final class Cloud {
            float x, y, w, h, speed, alpha, phase;
        }

        private BufferedImage base;     // static vignette layer, rebuilt on resize, scale or accent/glow changes
        private BufferedImage snapshot; // last full frame of the content, reused on weather-only frames
        /**
         * Logical size the base layer was built for, compared against the current size in
         * paintComponent.
         */
        private int baseW, baseH;
        private double baseScale = 1.0; // device scale the base layer was rendered at
        /**
         * Theme colours baked into the base layer; if the theme's accent or glow differs, the
         * layer is rebuilt.
         */
        private Color baseAccent, baseGlow;
        // set whenever the content under the backdrop repaints; forces the next frame to repaint it in full
        private volatile boolean contentDirty = true;
        private boolean animatingFrame; // true while the timer paints a weather frame
        // raindrops or snowflakes, and cloud or fog banks
        private final List<Drop> drops = new ArrayList<>();
        private final List<Cloud> clouds = new ArrayList<>();
        /**
         * Scene the particle pools were built for; tick compares it with Theme.SCENE on every
         * frame to notice a change.
         */
        private Mood.Scene scene = Mood.Scene.NONE;
        private final Random random = new Random();
        /**
         * Wall-clock time in ms until which the lightning tint is painted; 0 means no flash yet.
         */
        private long flashUntil;

        private final Timer anim;
        /**
         * Time of the last full content render on a timer frame, used to throttle those costly
         * frames.
         */
        private long lastFullAt;
        private boolean painted; // a weather frame is currently on screen

        public Backdrop() {
            setLayout(new BorderLayout());
            // Opaque because the base layer fills every pixel, so Swing need not paint the
            // ancestors first.
            setOpaque(true);
            setBackground(Theme.BG);
            // Swaps in the repaint manager that reports child repaints through contentChanged();
            // its static flag keeps this to one install however many backdrops are built.
            Weathered.install();
            // A Swing Timer fires on the event thread, so tick can touch the particle lists and
            // paint without locks.
            anim = new Timer(FRAME_MS, e -> tick());
        }

        /**
         * The timer runs only while the backdrop sits in a displayable hierarchy; removeNotify
         * stops it again.
         */
        @Override
        public void addNotify() { super.addNotify(); anim.start(); }

        @Override
        public void removeNotify() { anim.stop(); super.removeNotify(); }

        /** Marks the content under this backdrop as changed so the next frame repaints it in full. */
        void contentChanged() { contentDirty = true; }

        /**
         * Runs each timer frame: it handles scene changes, pauses for inactive windows, throttles
         * full content renders, then moves the particles and paints synchronously.
         */
        private void tick() {
            // Hidden backdrops skip the frame entirely and keep their particles frozen.
            if (!isShowing()) return;
            // scene changed: reset the particles and repaint clean
            if (scene != Theme.SCENE) {
                scene = Theme.SCENE;
                drops.clear();
                clouds.clear();
                anim.setDelay(frameMs()); // calmer scenes tick less often
                // wipe() clears the old weather and marks the content dirty, so the next paint
                // renders the new scene over fresh content.
                wipe();
            }
            // NONE has no particles, so there is nothing to animate; the wipe on the switch has
            // already cleared any leftover weather.
            if (scene == Mood.Scene.NONE) return;
            Window w = SwingUtilities.getWindowAncestor(this);
            // When the window loses focus the weather is wiped once, and then frames do nothing
            // until the window is active again.
            if (w != null && !w.isActive()) {
                if (painted) wipe();
                return;
            }
            long now = System.currentTimeMillis();
            // With content dirty, a frame runs at most every 160 ms; a frame only 100 ms after the
            // last full render returns before advance(), so the particles pause rather than jump.
            if (contentDirty) {
                // full content repaints are costly; allow one at most every 160 ms
                if (now - lastFullAt < 160L) return;
                lastFullAt = now;
            }
            // Particles move first so the frame paints their new positions.
            advance();
            animatingFrame = true;
            // paintImmediately paints now, so the animatingFrame flag brackets exactly this paint
            // and lets paint() reuse the snapshot; a queued repaint would run after the flag is
            // reset.
            paintImmediately(0, 0, getWidth(), getHeight());
            animatingFrame = false;
            painted = true;
        }

        /** Drops the weather layer and schedules a full repaint. */
        private void wipe() {
            // painted false lets a later inactive-window check skip a second wipe; contentDirty
            // forces the next paint to render the content afresh.
            painted = false;
            contentDirty = true;
            // Setting lastFullAt to now also holds back the next dirty timer frame for 160 ms,
            // while the queued repaint below renders the clean content.
            lastFullAt = System.currentTimeMillis();
            repaint();
        }

        /**
         * Falling particles need about 30 fps; drifting clouds and fog get by on about 15 fps, and
         * NONE or any other scene polls every 200 ms.
         */
        private int frameMs() {
            return switch (scene) {
                case RAIN, HEAVY_RAIN, STORM, SNOW -> 33;
                case FOG, CLOUDS, SUN -> 66;
                default -> 200;
            };
        }

        /**
         * Particle pool size per scene; scenes without rain or snow get an empty pool.
         */
        private int dropCount() {
            return switch (scene) {
                case RAIN -> 110;
                case HEAVY_RAIN -> 260;
                case STORM -> 300;
                case SNOW -> 140;
                default -> 0;
            };
        }

        /** Number of cloud or fog banks for the current scene. */
        private int cloudCount() {
            return switch (scene) {
                case FOG -> 7;
                case CLOUDS -> 5;
                case SUN -> 2;
                default -> 0;
            };
        }
        private boolean snowy() { return scene == Mood.Scene.SNOW; }
        private boolean foggy() { return scene == Mood.Scene.FOG; }

        /**
         * Resizes the particle pools to the scene's counts, then moves every drop and cloud by one
         * frame and may start a lightning flash in storms.
         */
        private void advance() {
            int w = getWidth(), h = getHeight();
            // A zero-size component returns before the pools are resized, because new particles
            // are placed from w and h.
            if (w <= 0 || h <= 0) return;
            while (drops.size() > dropCount()) drops.remove(drops.size() - 1);
            while (drops.size() < dropCount()) drops.add(newDrop(w, h, true));
            while (clouds.size() > cloudCount()) clouds.remove(clouds.size() - 1);
            while (clouds.size() < cloudCount()) clouds.add(newCloud(w, h, clouds.size()));
            // The pools above shrink from the end and grow with fresh particles; new drops are
            // spread over the whole height, so a new scene starts already full instead of as a
            // sheet falling from the top.
            for (Drop d : drops) {
                // Speeds are in pixels per frame, so rain falls 11 to 24 px each frame.
                d.y += d.speed;
                // At 0.06 rad per frame a full sway takes about 105 frames, roughly 3.5 s at 33
                // ms.
                d.phase += 0.06f;
                // Snow sways up to 0.6 px either way following the sine of its phase; rain slides
                // left by its constant drift.
                d.x += snowy() ? (float) Math.sin(d.phase) * 0.6f : d.drift;
                // Once the whole streak is below the bottom, the drop object is reused in place
                // with fresh values from newDrop, which places it just above the top; its phase
                // carries over.
                if (d.y > h + d.len) {
                    Drop fresh = newDrop(w, h, false);
                    d.x = fresh.x; d.y = fresh.y; d.speed = fresh.speed;
                    d.len = fresh.len; d.drift = fresh.drift; d.size = fresh.size;
                }
                // Wraps across a 20 px margin on each side, a span of w + 40; with w = 800, a drop
                // at x = -21 reappears at 819.
                if (d.x < -20) d.x += w + 40;
                if (d.x > w + 20) d.x -= w + 40;
            }
            for (Cloud c : clouds) {
                // A cloud that is fully off one side comes back just outside the other side,
                // depending on the sign of its speed.
                c.x += c.speed;
                // At 0.004 rad per frame the fog bob takes about 1570 frames per cycle, around 104
                // s at 66 ms.
                c.phase += 0.004f;
                if (c.speed > 0 && c.x - c.w > w) c.x = -c.w;
                if (c.speed < 0 && c.x + c.w < 0) c.x = w + c.w;
            }
            // A 1-in-140 chance per frame means, at 33 ms frames, a flash on average about every
            // 4.6 s, each lasting 120 ms.
            if (scene == Mood.Scene.STORM && random.nextInt(140) == 0) {
                flashUntil = System.currentTimeMillis() + 120;
            }
        }

        /**
         * anywhere true places the drop at any height, which is used when the pool is filled;
         * false places it 10 to 70 px above the top edge, which is used when a drop is recycled.
         */
        private Drop newDrop(int w, int h, boolean anywhere) {
            Drop d = new Drop();
            // x spans [-20, w + 20), the same margins advance() wraps across.
            d.x = random.nextFloat() * (w + 40) - 20;
            d.y = anywhere ? random.nextFloat() * h : -random.nextFloat() * 60 - 10;
            // A random start phase near a full turn keeps flakes from swaying in step.
            d.phase = random.nextFloat() * 6.28f;
            if (snowy()) {
                d.speed = 0.6f + random.nextFloat() * 1.2f;
                d.size = 1.4f + random.nextFloat() * 2.2f;
                d.len = 0;
                d.drift = 0;
            } else {
                // newDrop is only reached for scenes with a drop count, so heavy here means
                // HEAVY_RAIN or STORM.
                boolean heavy = scene != Mood.Scene.RAIN;
                // Light rain falls 11 to 19 px per frame, heavy rain 16 to 24.
                d.speed = (heavy ? 16f : 11f) + random.nextFloat() * 8f;
                d.len = (heavy ? 16f : 11f) + random.nextFloat() * 10f;
                // A negative drift slants rain to the left; paintDrops also uses drift times 1.6
                // as the streak's sideways offset.
                d.drift = heavy ? -2.4f : -1.6f;
                d.size = 0.8f + random.nextFloat() * 0.9f;
            }
            return d;
        }

        /**
         * index is only used for fog, where it picks the bank's lane.
         */
        private Cloud newCloud(int w, int h, int index) {
            Cloud c = new Cloud();
            c.phase = random.nextFloat() * 6.28f;
            if (foggy()) {
                // mist banks hugging the ground, each drifting at its own slow pace
                c.w = w * (0.75f + random.nextFloat() * 0.85f);
                c.h = h * (0.10f + random.nextFloat() * 0.16f);
                // one lane per bank, spread over the lower part of the window
                float lane = (index + random.nextFloat() * 0.6f) / 7f;
                c.y = h * (0.30f + lane * 0.72f);
                // x lies in [-c.w, w), so each bank starts at least partly on screen.
                c.x = random.nextFloat() * (w + c.w) - c.w;
                // Random direction, 0.04 to 0.16 px per frame.
                c.speed = (random.nextBoolean() ? 1 : -1) * (0.04f + random.nextFloat() * 0.12f);
                // Alpha runs from 0.045 in lane 0 to about 0.10 in the lowest lane, at most about
                // 25 of 255.
                c.alpha = (0.045f + lane * 0.060f); // lower banks are denser
            } else {
                // fluffy puffs adrift in the sky
                c.w = w * (0.35f + random.nextFloat() * 0.45f);
                c.h = c.w * 0.32f;
                c.x = random.nextFloat() * (w + c.w) - c.w;
                // Puffs stay in the top 45% of the window.
                c.y = h * random.nextFloat() * 0.45f;
                // Puffs always drift rightward at 0.05 to 0.2 px per frame.
                c.speed = 0.05f + random.nextFloat() * 0.15f;
                c.alpha = 0.070f;
            }
            return c;
        }

        /**
        * Device scale of the graphics, so off-screen images are built at full resolution.
        */
        private static double scaleOf(Graphics g) {
            if (g instanceof Graphics2D g2) {
                AffineTransform tx = g2.getTransform();
                // On a scaled display the transform carries the device scale, for example 1.5 at
                // 150%; abs handles mirrored transforms, and near-zero values fall back to 1.
                double s = tx == null ? 1 : Math.abs(tx.getScaleX());
                return s <= 0.01 ? 1 : s;
            }
            return 1;
        }

        /**
        * Repaints the content into the off-screen snapshot, unless this is a timer frame
        * and nothing changed, then draws the snapshot and the weather on top of it.
        */
        @Override
        public void paint(Graphics g0) {
            // Timer frames reuse the snapshot only while nothing changed; any other paint renders
            // background and children into the snapshot, then the weather goes on top.
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            double s = scaleOf(g0);
            // Device-pixel size of the snapshot; w = 1000 at scale 1.25 gives 1250.
            int pw = Math.max(1, (int) Math.round(w * s)), ph = Math.max(1, (int) Math.round(h * s));
            // Only a timer frame with clean content and a snapshot of matching size may reuse the
            // old snapshot.
            boolean blit = animatingFrame && !contentDirty && snapshot != null
                    && snapshot.getWidth() == pw && snapshot.getHeight() == ph;
            if (!blit) {
                // The buffer is reallocated only when the device size changes; otherwise it is
                // overwritten in place.
                if (snapshot == null || snapshot.getWidth() != pw || snapshot.getHeight() != ph) {
                    // An RGB buffer with no alpha is enough because the base layer fills every
                    // pixel.
                    snapshot = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_RGB);
                }
                Graphics2D cg = snapshot.createGraphics();
                // Scaling first and clipping in logical units makes super.paint render at full
                // device resolution.
                cg.scale(s, s);
                cg.setClip(0, 0, w, h);
                // super.paint runs paintComponent, the border and all children, so the snapshot
                // holds the base layer plus the content.
                super.paint(cg);
                cg.dispose();
                contentDirty = false;
            }
            // Drawing at logical size w by h under scale s maps the snapshot one-to-one onto
            // device pixels.
            g0.drawImage(snapshot, 0, 0, w, h, null);
            // Without a scene only the content is shown.
            if (scene == Mood.Scene.NONE) return;
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            // Layers are drawn back to front: the fog haze, the clouds or fog banks, the drops,
            // then the flash tint over everything.
            paintFog(g, w, h);
            paintClouds(g, w, h);
            paintDrops(g, w, h);
            paintFlash(g, w, h);
            g.dispose();
        }

        @Override
        protected void paintComponent(Graphics g0) {
            // Only draws the cached base layer; the layer is rebuilt when the size, the device
            // scale or the theme's accent or glow colour changes.
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            double s = scaleOf(g0);
            if (base == null || baseW != w || baseH != h || baseScale != s
                    || !Theme.ACCENT.equals(baseAccent) || !Theme.GLOW.equals(baseGlow)) {
                base = renderBase(w, h, s);
                baseW = w;
                baseH = h;
                baseScale = s;
                baseAccent = Theme.ACCENT;
                baseGlow = Theme.GLOW;
            }
            g0.drawImage(base, 0, 0, w, h, null);
        }

        /** Paints the static vignette and the event scene motif into a device-resolution image. */
        private BufferedImage renderBase(int w, int h, double s) {
            // The image is built in device pixels, at least 1 by 1, and drawn scaled back to
            // logical size by the caller.
            BufferedImage img = new BufferedImage(
                    Math.max(1, (int) Math.round(w * s)), Math.max(1, (int) Math.round(h * s)),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.scale(s, s);
            Theme.smooth(g);
            g.setColor(Theme.BG);
            g.fillRect(0, 0, w, h);
            // accent glow from the upper right, glow colour from the lower left
            float rad = Math.max(w, h) * 0.9f;
            // The accent glow is centred at (4w/5, h/6) and fades from alpha 26 to transparent.
            g.setPaint(new RadialGradientPaint(new Point(w - w / 5, h / 6), rad,
                    new float[]{0f, 1f}, new Color[]{Theme.alpha(Theme.ACCENT, 26), Theme.alpha(Theme.BG, 0)}));
            g.fillRect(0, 0, w, h);
            // The second glow is centred at (w/6, h) on the bottom edge and starts at alpha 22.
            g.setPaint(new RadialGradientPaint(new Point(w / 6, h), rad * 0.8f,
                    new float[]{0f, 1f}, new Color[]{Theme.alpha(Theme.GLOW, 22), Theme.alpha(Theme.BG, 0)}));
            g.fillRect(0, 0, w, h);
            // event scene motif
            if (Theme.ICONS != null) EventIcons.scene(g, Theme.ICONS, w, h);
            g.dispose();
            return img;
        }

        /**
        * Picks the weather colour for the dark or the light theme.
        */
        private static Color tone(int darkRgb, int lightRgb) {
            // Each weather colour has a dark-theme and a light-theme value; the dark one is used
            // when Theme.DARK is set.
            return new Color(Theme.DARK ? darkRgb : lightRgb);
        }

        private void paintFog(Graphics2D g, int w, int h) {
            // Fog only; this is the general haze, separate from the drifting banks.
            if (!foggy()) return;
            // a pale haze that thickens toward the bottom
            Color fog = tone(0xB9C8D0, 0x8796A3);
            // Transparent at 35% height, alpha 18 at 0.35h + 0.6 * 0.65h, about 0.74h, and alpha
            // 34 at the bottom.
            g.setPaint(new LinearGradientPaint(0, h * 0.35f, 0, h,
                    new float[]{0f, 0.6f, 1f},
                    new Color[]{Theme.alpha(fog, 0), Theme.alpha(fog, 18), Theme.alpha(fog, 34)}));
            // Only the band below 35% of the height is filled, matching where the gradient starts.
            g.fillRect(0, (int) (h * 0.35f), w, h - (int) (h * 0.35f));
        }

        /** Paints the cloud puffs, or the fog banks when foggy. */
        private void paintClouds(Graphics2D g, int w, int h) {
            // Clouds and fog banks share this painter; the scene decides their colour and whether
            // they bob.
            if (clouds.isEmpty()) return;
            // sunny skies tint the puffs with the glow colour
            Color cloud = scene == Mood.Scene.SUN ? Theme.GLOW
                    : (foggy() ? tone(0xD5E0E6, 0x8B9AA6) : tone(0xB8C6D6, 0x7F93AB));
            for (Cloud c : clouds) {
                // fog banks bob gently up and down; clouds stay level
                float lift = foggy() ? (float) Math.sin(c.phase) * h * 0.005f : 0f;
                // c.x is the left edge, so the centre lies half a width to the right.
                float cx = c.x + c.w / 2f, cy = c.y + lift;
                // rx is half the width and ry the full height, with floors of 8 and 4 px so tiny
                // windows still get a visible puff.
                float rx = Math.max(8, c.w / 2f), ry = Math.max(4, c.h);
                // c.alpha is a 0 to 1 fraction and becomes a 0 to 255 alpha here; 0.07 gives 17.
                int a = (int) (c.alpha * 255);
                Graphics2D cg = (Graphics2D) g.create();
                cg.translate(cx, cy);
                // Scaling y by ry / rx turns the circle of radius rx into an rx by ry ellipse; a
                // 600 px puff has rx 300 and ry 192, a factor of 0.64.
                cg.scale(1, ry / rx); // squash the gradient into a soft puff
                cg.setPaint(new RadialGradientPaint(new Point(0, 0), rx,
                        new float[]{0f, 0.5f, 1f},
                        new Color[]{Theme.alpha(cloud, a), Theme.alpha(cloud, a / 2), Theme.alpha(cloud, 0)}));
                // The circle is given in scaled space, so it lands as the squashed ellipse with
                // the gradient fading to nothing at its rim.
                cg.fill(new Ellipse2D.Float(-rx, -rx, rx * 2, rx * 2));
                cg.dispose();
            }
        }

        private void paintDrops(Graphics2D g, int w, int h) {
            if (drops.isEmpty()) return;
            if (snowy()) {
                // Every flake shares one colour at alpha 170.
                g.setColor(Theme.alpha(tone(0xE8F2FF, 0x93AECB), 170));
                for (Drop d : drops) {
                    // Sizes are truncated, so flakes of 1.4 to 3.6 become ovals of 1 to 3 px.
                    g.fillOval((int) d.x, (int) d.y, (int) d.size, (int) d.size);
                }
                return;
            }
            Color rain = tone(0xCFE4F5, 0x5A7F9E);
            for (Drop d : drops) {
                // Thicker drops are more opaque: size 0.8 gives alpha 104 and size 1.7 gives 153,
                // capped at 165.
                g.setColor(Theme.alpha(rain, Math.min(165, (int) (60 + d.size * 55))));
                g.setStroke(new BasicStroke(d.size));
                // Each streak runs from the drop's head down by len and sideways by drift * 1.6,
                // which is -3.84 px in heavy rain.
                g.drawLine((int) d.x, (int) d.y, (int) (d.x + d.drift * 1.6f), (int) (d.y + d.len));
            }
        }

        private void paintFlash(Graphics2D g, int w, int h) {
            // The flash only shows until flashUntil, which only advance() sets, and only during
            // storms.
            if (System.currentTimeMillis() > flashUntil) return;
            g.setColor(Theme.DARK ? Theme.alpha(new Color(0xD9E6FF), 26)
                    : Theme.alpha(new Color(0x8FB4E8), 60));
            g.fillRect(0, 0, w, h);
        }
    }

    /**
    * Repaint manager that tells the enclosing backdrop whenever one of its children
    * repaints, so the backdrop's next frame repaints the content in full.
    */
    static final class Weathered extends RepaintManager {
        /**
         * Static guard so one Weathered replaces the current manager however many backdrops are
         * built; install is synchronized around it.
         */
        private static boolean installed;

        synchronized static void install() {
            if (installed) return;
            installed = true;
            // setCurrentManager swaps the manager for the whole application, so every component's
            // repaint requests now pass through addDirtyRegion.
            setCurrentManager(new Weathered());
        }

        @Override
        public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
            // Repaints of a backdrop itself, such as the one wipe() queues, don't mark it dirty;
            // only repaints of the components inside it do.
            if (!(c instanceof Backdrop)) {
                // Walks up the parent chain to the nearest enclosing backdrop, if there is one.
                Backdrop b = backdropOf(c);
                if (b != null) b.contentChanged();
            }
            // Every request is still forwarded, so normal painting goes on as before.
            super.addDirtyRegion(c, x, y, w, h);
        }

        private static Backdrop backdropOf(Component c) {
            for (Component p = c; p != null; p = p.getParent()) {
                if (p instanceof Backdrop b) return b;
            }
            return null;
        }
    }

    // ---------- buttons ----------

    public enum Kind { PRIMARY, SOFT, GHOST, DANGER }

    /** A rounded button. hover eases in rather than snapping. */
    public static class Btn extends JComponent {
        private String text;
        private Kind kind;
        private Runnable action;
        /**
         * Eased hover amount from 0 to 1 that drives the highlight.
         */
        private float hover;
        /**
         * Whether the pointer is over the button; the timer eases hover toward it.
         */
        private boolean hovered;
        private boolean pressed;
        /**
         * Switched-on state, kept apart from Component.setEnabled; an off button ignores presses
         * and clicks.
         */
        private boolean on = true;
        /**
         * Horizontal padding on each side of the label, used for the preferred width.
         */
        private int hPad = 18;
        /**
         * Preferred and maximum height, unless a fixed size overrides them.
         */
        private int height = 36;
        private Font font = Theme.BODY_B;

        private final Timer anim;

        public Btn(String text, Kind kind, Runnable action) {
            this.text = text;
            this.kind = kind;
            this.action = action;
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Each 16 ms tick closes 28% of the gap, so a fade from 0 reaches within 0.02 of its
            // target after about 12 ticks, roughly 190 ms, and then the timer stops.
            anim = new Timer(16, e -> {
                // An off button eases back to no highlight even while the pointer is over it.
                float target = hovered && on ? 1f : 0f;
                if (Math.abs(hover - target) < 0.02f) {
                    hover = target;
                    ((Timer) e.getSource()).stop();
                } else {
                    hover += (target - hover) * 0.28f;
                }
                repaint();
            });
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hovered = true; anim.start(); }
                // Leaving also drops the press, so a press that leaves and comes back no longer
                // clicks on release.
                @Override public void mouseExited(MouseEvent e) { hovered = false; pressed = false; anim.start(); }
                @Override public void mousePressed(MouseEvent e) { if (on) { pressed = true; repaint(); } }
                @Override public void mouseReleased(MouseEvent e) {
                    // The press state is read before it is cleared below, since the click test
                    // needs it.
                    boolean click = pressed;
                    pressed = false;
                    repaint();
                    // only a release over the button counts as a click
                    if (click && on && contains(e.getPoint()) && Btn.this.action != null) {
                        Btn.this.action.run();
                    }
                }
            });
        }

        public Btn font(Font f) { this.font = f; return this; }
        /**
         * Sets the height and the side padding that getPreferredSize uses.
         */
        public Btn size(int h, int hPad) { this.height = h; this.hPad = hPad; return this; }
        /**
         * Pins the minimum, preferred and maximum sizes alike, so layouts can't stretch the
         * button; the size getters defer to these once set.
         */
        public Btn fixed(int w, int h) {
            this.height = h;
            Dimension d = new Dimension(w, h);
            setMinimumSize(d);
            setPreferredSize(d);
            setMaximumSize(d);
            return this;
        }

        /**
         * revalidate because the preferred width depends on the label.
         */
        public void setText(String t) { this.text = t; revalidate(); repaint(); }
        public String getText() { return text; }

        public void setAction(Runnable a) { this.action = a; }
        public void setKind(Kind k) { this.kind = k; repaint(); }

        /** A switched-off button still paints. it just doesn't answer. */
        public void setOn(boolean v) { this.on = v; setCursor(Cursor.getPredefinedCursor(v ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR)); repaint(); }
        public boolean isOn() { return on; }

        @Override
        public Dimension getPreferredSize() {
            // An explicitly set size, as fixed() sets, wins over the measured one.
            if (isPreferredSizeSet()) return super.getPreferredSize();
            FontMetrics fm = getFontMetrics(font);
            // reserve room for the event icon beside the label
            int ico = (EventIcons.count(Theme.ICONS) > 0 && !text.isBlank())
                    ? Math.round(Math.min(height * 0.5f, 18f)) + 6 : 0;
            // A 60 px label at height 36 with an icon set needs 60 + (18 + 6) + 2 * 18 = 120 px.
            return new Dimension(fm.stringWidth(text) + ico + hPad * 2, height);
        }

        @Override
        public Dimension getMaximumSize() {
            if (isMaximumSizeSet()) return super.getMaximumSize();
            // The button may stretch sideways but never grows taller than its height.
            return new Dimension(Integer.MAX_VALUE, height);
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            // The arc is capped at 22: a 36 px button gets 18 and fully rounded ends, while taller
            // buttons keep 22.
            int arc = Math.min(h / 2, 22);
            Shape shape = new RoundRectangle2D.Float(0, 0, w, h, arc, arc);

            // pressing shades the button below its resting look
            float lift = pressed ? -0.15f : hover;
            // switched-off buttons are drawn at reduced opacity
            if (!on) g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.45f));
            // Each kind paints its fill and then leaves its label colour as the current colour,
            // which is read back as fg below.
            switch (kind) {
                case PRIMARY -> {
                    // The halo reaches 3 px past each side, 1 px above and 5 px below, with alpha
                    // up to 60 at full hover.
                    if (on && hover > 0.02f) {
                        g.setColor(Theme.alpha(Theme.ACCENT, (int) (60 * hover)));
                        g.fill(new RoundRectangle2D.Float(-3, -1, w + 6, h + 6, arc + 6, arc + 6));
                    }
                    // Hover lightens both gradient ends toward white by up to 18%; while pressed,
                    // lift is negative and clamps to no lightening.
                    g.setPaint(new GradientPaint(0, 0,
                            Theme.mix(Theme.ACCENT, java.awt.Color.WHITE, Math.max(0, lift) * 0.18f),
                            w, h, Theme.mix(Theme.ACCENT_2, java.awt.Color.WHITE, Math.max(0, lift) * 0.18f)));
                    g.fill(shape);
                    g.setColor(Theme.INK);
                }
                case SOFT -> {
                    // At rest the fill is CARD_HOVER, and it moves toward CARD_ACTIVE as lift
                    // rises.
                    g.setColor(Theme.mix(Theme.CARD_HOVER, Theme.CARD_ACTIVE, lift));
                    g.fill(shape);
                    g.setColor(Theme.LINE);
                    g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, arc, arc));
                    g.setColor(Theme.TEXT);
                }
                case GHOST -> {
                    // Ghost buttons have no fill at rest; one fades in with hover, up to alpha
                    // 200.
                    if (lift > 0.02f) {
                        g.setColor(Theme.alpha(Theme.CARD_HOVER, (int) (200 * lift)));
                        g.fill(shape);
                    }
                    g.setColor(Theme.mix(Theme.TEXT_SOFT, Theme.TEXT, lift));
                }
                case DANGER -> {
                    // The danger fill runs from alpha 34 at rest to 70 at full hover.
                    g.setColor(Theme.mix(Theme.alpha(Theme.DANGER, 34), Theme.alpha(Theme.DANGER, 70), lift));
                    g.fill(shape);
                    g.setColor(Theme.alpha(Theme.DANGER, 130));
                    g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, arc, arc));
                    g.setColor(Theme.DANGER);
                }
            }

            // The label colour is saved because neonEdge changes the current colour.
            Color fg = g.getColor();
            if (Theme.NEON && on) {
                // The neon rim uses the second accent for primary buttons, the danger colour for
                // danger buttons and the accent for the rest.
                Color edge = kind == Kind.PRIMARY ? Theme.ACCENT_2 : kind == Kind.DANGER ? Theme.DANGER : Theme.ACCENT;
                // ghost buttons only get a neon rim while lit
                if (kind != Kind.GHOST || lift > 0.02f) neonEdge(g, w, h, arc, edge, 0.6f + 0.4f * Math.max(0, lift));
            }
            g.setFont(font);
            g.setColor(fg);
            FontMetrics fm = g.getFontMetrics();

            // event icon beside the label, sized from the button height
            int bw = EventIcons.count(Theme.ICONS);
            // The icon is half the button height, but at most 18 px.
            float bsz = Math.min(h * 0.5f, 18f);
            int tw = fm.stringWidth(text);
            float gap = 6f;
            // shrink the icon when a long label leaves too little room
            if (bw > 0 && !text.isBlank() && tw + bsz + gap > w - 10) {
                // With w = 100 and a 70 px label, 70 + 18 + 6 = 94 is over 90, so the icon shrinks
                // to max(10, 100 - 10 - 70 - 5) = 15.
                bsz = Math.max(10f, w - 10 - tw - 5f);
            }
            // The icon is only drawn when it is at least 10 px and icon, gap and label fit within
            // w - 4; in the example above 70 + 15 + 6 = 91 fits in 96.
            if (bw > 0 && !text.isBlank() && bsz >= 10f && tw + bsz + gap <= w - 4) {
                // The icon, the gap and the label are centred together as one group.
                float bx = (w - (tw + bsz + gap)) / 2f;
                // The label's hash is passed, so a given label hands the same value to
                // EventIcons.paint on every paint.
                EventIcons.paint(g, Theme.ICONS, text.hashCode(), bx, (h - bsz) / 2f, bsz);
                g.setColor(fg);
                // The baseline is placed so the text's full height is centred vertically.
                g.drawString(text, bx + bsz + gap, (h - fm.getHeight()) / 2f + fm.getAscent());
            } else {
                // labels too wide for the button are cut with an ellipsis
                String t = Theme.ellipsis(g, text, w - 12);
                // The possibly cut label is centred on its own measured width.
                g.drawString(t, (w - fm.stringWidth(t)) / 2f, (h - fm.getHeight()) / 2f + fm.getAscent());
            }
            g.dispose();
        }
    }

    // ---------- the little controls ----------

    /** A small flat button that draws a glyph. */
    public static class IconBtn extends JComponent {
        /**
         * Shapes the button can draw, all built from lines, arcs and rectangles in paintComponent.
         */
        public enum Glyph { MIN, MAX, CLOSE, REFRESH, TRASH, FOLDER, PLUS, COPY, GEAR, CHECK, CROSS }

        private final Glyph glyph;
        private Color hoverBg = Theme.CARD_HOVER;
        private Color fg = Theme.TEXT_SOFT;
        private boolean hovered;
        private final Runnable action;

        public IconBtn(Glyph glyph, Runnable action) {
            this.glyph = glyph;
            this.action = action;
            setOpaque(false);
            // Default fixed size is 30 x 26; call size() to change it.
            size(30, 26);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hovered = false; repaint(); }
                // AWT only reports a click when press and release happen without the pointer
                // moving away in between.
                @Override public void mouseClicked(MouseEvent e) { if (action != null) action.run(); }
            });
        }

        /**
         * Sets the hover background and the resting glyph colour; a hovered glyph is always drawn
         * in Theme.TEXT.
         */
        public IconBtn colors(Color hover, Color fg) {
            this.hoverBg = hover;
            this.fg = fg;
            return this;
        }

        public IconBtn size(int w, int h) {
            Dimension d = new Dimension(w, h);
            setPreferredSize(d);
            setMaximumSize(d);
            setMinimumSize(d);
            return this;
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            if (hovered) {
                g.setColor(hoverBg);
                g.fill(new RoundRectangle2D.Float(0, 0, w, h, 8, 8));
            }
            g.setColor(hovered ? Theme.TEXT : fg);
            g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int cx = w / 2, cy = h / 2;
            // s is the glyph's half-extent, a fifth of the shorter side and at least 3; the
            // default 30 x 26 gives 5, so glyphs span about 10 px.
            int s = Math.max(3, Math.min(w, h) / 5);
            switch (glyph) {
                case MIN -> g.drawLine(cx - s, cy, cx + s, cy);
                case MAX -> g.draw(new RoundRectangle2D.Float(cx - s, cy - s, s * 2, s * 2, 3, 3));
                case CLOSE -> {
                    g.drawLine(cx - s, cy - s, cx + s, cy + s);
                    g.drawLine(cx + s, cy - s, cx - s, cy + s);
                }
                case REFRESH -> {
                    // An arc starting at 40° and sweeping 280° leaves an 80° gap at the upper
                    // right; the two lines below form the arrowhead there.
                    g.drawArc(cx - s, cy - s, s * 2, s * 2, 40, 280);
                    g.drawLine(cx + s - 1, cy - s + 1, cx + s - 1, cy - 1);
                    g.drawLine(cx + s - 1, cy - s + 1, cx + 1, cy - s + 1);
                }
                case TRASH -> {
                    // Lid line first, then the bin body just below it and two short inner strokes.
                    g.drawLine(cx - s, cy - s + 1, cx + s, cy - s + 1);
                    g.drawRect(cx - s + 1, cy - s + 1, s * 2 - 2, s * 2 - 1);
                    g.drawLine(cx - 1, cy - 1, cx - 1, cy + s - 2);
                    g.drawLine(cx + 1, cy - 1, cx + 1, cy + s - 2);
                }
                case FOLDER -> {
                    // A short tab on the upper left, then the folder body one pixel lower.
                    g.drawLine(cx - s, cy - s + 1, cx - 1, cy - s + 1);
                    g.drawRect(cx - s, cy - s + 2, s * 2, s * 2 - 2);
                }
                case PLUS -> {
                    g.drawLine(cx - s, cy, cx + s, cy);
                    g.drawLine(cx, cy - s, cx, cy + s);
                }
                case COPY -> {
                    // Two squares of side s + 3, the second shifted 3 px down and right, read as
                    // stacked pages.
                    g.drawRect(cx - s, cy - s, s + 3, s + 3);
                    g.drawRect(cx - s + 3, cy - s + 3, s + 3, s + 3);
                }
                case GEAR -> {
                    // ring with six teeth
                    g.drawOval(cx - 3, cy - 3, 6, 6);
                    for (int i = 0; i < 6; i++) {
                        // Teeth are spaced at 60° steps around the ring.
                        double a = Math.PI * i / 3;
                        g.drawLine((int) (cx + Math.cos(a) * 4), (int) (cy + Math.sin(a) * 4),
                                (int) (cx + Math.cos(a) * 6.5), (int) (cy + Math.sin(a) * 6.5));
                    }
                }
                case CHECK -> {
                    // Two strokes meeting just left of centre near the bottom form the tick.
                    g.drawLine(cx - s, cy, cx - 1, cy + s - 1);
                    g.drawLine(cx - 1, cy + s - 1, cx + s, cy - s + 1);
                }
                case CROSS -> {
                    g.drawLine(cx - s, cy - s, cx + s, cy + s);
                    g.drawLine(cx + s, cy - s, cx - s, cy + s);
                }
            }
            g.dispose();
        }
    }

    /** A rounded text input with a placeholder. */
    public static class Field extends JTextField {
        /**
         * An empty placeholder is never drawn.
         */
        private String placeholder = "";

        public Field(String placeholder, int cols) {
            super(cols);
            this.placeholder = placeholder;
            // Not opaque so the text field's UI doesn't fill the full rectangle over the rounded
            // background painted here.
            setOpaque(false);
            setBackground(Theme.INPUT);
            setForeground(Theme.TEXT);
            setCaretColor(Theme.ACCENT);
            setSelectionColor(Theme.alpha(Theme.ACCENT, 70));
            setSelectedTextColor(Theme.TEXT);
            setFont(Theme.BODY);
            // The insets pad the text, and the placeholder reuses the left inset so it lines up
            // with typed text.
            setBorder(BorderFactory.createEmptyBorder(9, 13, 9, 13));
        }

        public void setPlaceholder(String p) { this.placeholder = p; repaint(); }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            g.setColor(Theme.INPUT);
            g.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 10, 10));
            // The edge turns accent-coloured at alpha 150 while the field has focus.
            g.setColor(hasFocus() ? Theme.alpha(Theme.ACCENT, 150) : Theme.LINE);
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, 10, 10));
            g.dispose();
            // The copy is disposed first; super then paints the text, caret and selection on top
            // of the rounded background.
            super.paintComponent(g0);
            // The placeholder shows only while the field is empty and is painted after the text,
            // on top.
            if (getText().isEmpty() && !placeholder.isEmpty()) {
                Graphics2D p = (Graphics2D) g0.create();
                Theme.smooth(p);
                p.setColor(Theme.TEXT_DIM);
                p.setFont(getFont());
                FontMetrics fm = p.getFontMetrics();
                Insets in = getInsets();
                p.drawString(placeholder, in.left, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
                p.dispose();
            }
        }

        @Override
        public Dimension getMaximumSize() {
            if (isMaximumSizeSet()) return super.getMaximumSize();
            // Fields stretch sideways but keep their preferred height.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }

    /** A segmented pill selector. the highlight slides between the segments. */
    public static class Segment extends JComponent {
        private final String[] items;
        private int selected;
        private float pos; // animated slider position
        /**
         * Called with the new index on a user press, or on setSelected with notify set.
         */
        private Consumer<Integer> onChange;
        private final Timer anim;

        public Segment(String[] items, int selected) {
            this.items = items;
            this.selected = selected;
            // The slider starts on the selected segment, so nothing slides when the control first
            // shows.
            this.pos = selected;
            setOpaque(false);
            setPreferredSize(new Dimension(220, 34));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Each tick moves pos 30% of the way to the selection; from 0 to 2 it passes 0.6,
            // 1.02, 1.31 and so on, stopping within 0.01.
            anim = new Timer(16, e -> {
                if (Math.abs(pos - this.selected) < 0.01f) {
                    pos = this.selected;
                    ((Timer) e.getSource()).stop();
                } else {
                    pos += (this.selected - pos) * 0.3f;
                }
                repaint();
            });
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // The segment comes from x * n / width, clamped to a valid index; 3 items in
                    // 220 px with x = 150 gives 450 / 220 = 2.
                    int i = Math.min(items.length - 1,
                            Math.max(0, e.getX() * items.length / Math.max(1, getWidth())));
                    setSelected(i, true);
                }
            });
        }

        public void onChange(Consumer<Integer> c) { this.onChange = c; }
        public int getSelected() { return selected; }

        public void setSelected(int i, boolean notify) {
            // Choosing the current index again neither animates nor notifies.
            if (i == selected) return;
            selected = i;
            anim.start();
            // notify false lets code change the selection without calling its own listener back.
            if (notify && onChange != null) onChange.accept(i);
        }

        @Override
        public Dimension getMaximumSize() {
            if (isMaximumSizeSet()) return super.getMaximumSize();
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            g.setColor(Theme.INPUT);
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, h / 2f, h / 2f));
            g.setColor(Theme.LINE);
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, h / 2f, h / 2f));

            // Segments share the width equally.
            float segW = (float) w / items.length;
            g.setPaint(new GradientPaint(0, 0, Theme.ACCENT, w, h, Theme.ACCENT_2));
            // The highlight sits 3 px inside its segment at pos * segW, so a fractional pos draws
            // it between segments during the slide.
            g.fill(new RoundRectangle2D.Float(pos * segW + 3, 3, segW - 6, h - 6, (h - 6) / 2f, (h - 6) / 2f));

            g.setFont(Theme.BODY_B);
            FontMetrics fm = g.getFontMetrics();
            for (int i = 0; i < items.length; i++) {
                float cx = segW * i + segW / 2f;
                // A label switches to the highlighted colour once the slider is within half a
                // segment of it, so the colour flips midway through the slide.
                g.setColor(Math.abs(pos - i) < 0.5f ? Theme.INK : Theme.TEXT_SOFT);
                g.drawString(items[i], cx - fm.stringWidth(items[i]) / 2f,
                        (h - fm.getHeight()) / 2f + fm.getAscent());
            }
            g.dispose();
        }
    }

    /** A pill switch that slides its knob and eases its colour between states. */
    public static class Toggle extends JComponent {
        private boolean value;
        private float pos; // 0 off. 1 on
        private Consumer<Boolean> onChange;
        private final Timer anim;

        public Toggle(boolean value) {
            this.value = value;
            // The knob starts at its final place, so nothing animates on first show.
            this.pos = value ? 1f : 0f;
            setOpaque(false);
            setPreferredSize(new Dimension(44, 24));
            setMinimumSize(new Dimension(44, 24));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Each 16 ms tick closes 30% of the gap and stops within 0.01 of the target.
            anim = new Timer(16, e -> {
                float target = this.value ? 1f : 0f;
                if (Math.abs(pos - target) < 0.01f) {
                    pos = target;
                    ((Timer) e.getSource()).stop();
                } else {
                    pos += (target - pos) * 0.3f;
                }
                repaint();
            });
            addMouseListener(new MouseAdapter() {
                // Each press flips the value and notifies the listener.
                @Override public void mousePressed(MouseEvent e) { set(!Toggle.this.value, true); }
            });
        }

        public void onChange(Consumer<Boolean> c) { this.onChange = c; }
        public boolean get() { return value; }

        public void set(boolean v, boolean notify) {
            // Setting the current value does nothing, so there is no animation and no callback.
            if (v == value) return;
            value = v;
            anim.start();
            if (notify && onChange != null) onChange.accept(v);
        }

        @Override
        public Dimension getMaximumSize() { return isMaximumSizeSet() ? super.getMaximumSize() : getPreferredSize(); }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            // Track, edge and knob colours all blend by pos, so the colour eases along with the
            // knob.
            g.setColor(Theme.mix(Theme.INPUT, Theme.ACCENT_DARK, pos));
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, h, h));
            g.setColor(Theme.mix(Theme.LINE, Theme.ACCENT, pos));
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, h, h));
            // The knob is h - 8 across with a 4 px margin; at 44 x 24 it is 16 px and travels from
            // x = 4 to x = 24.
            int d = h - 8;
            g.setColor(Theme.mix(Theme.TEXT_DIM, Theme.ACCENT, pos));
            g.fillOval((int) (4 + pos * (w - d - 8)), 4, d, d);
            g.dispose();
        }
    }

    /** A gradient slider with a round knob. step snaps the drag to increments. */
    public static class Slider extends JComponent {
        private int min, max, value, step;
        private Consumer<Integer> onChange;
        private boolean dragging;

        public Slider(int min, int max, int step, int value) {
            this.min = min;
            this.max = max;
            this.step = step;
            this.value = value;
            setOpaque(false);
            setPreferredSize(new Dimension(240, 28));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            MouseAdapter drag = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) { dragging = true; apply(e.getX()); }
                @Override public void mouseReleased(MouseEvent e) { dragging = false; }
                @Override public void mouseDragged(MouseEvent e) { if (dragging) apply(e.getX()); }
            };
            addMouseListener(drag);
            addMouseMotionListener(drag);
        }

        /**
         * The track is inset 8 px on each side, so x maps to a 0 to 1 fraction over width - 16,
         * clamped at both ends.
         */
        private void apply(int x) {
            float t = Math.max(0, Math.min(1, (x - 8f) / Math.max(1, getWidth() - 16f)));
            // Snaps to multiples of step counted from zero, then clamps; with min 0, max 100, step
            // 5 and width 216, x = 108 gives t = 0.5 and value 50. With min 3 and step 5, the
            // lowest reachable value is the clamped 3.
            int v = Math.round((min + t * (max - min)) / step) * step;
            set(Math.max(min, Math.min(max, v)), true);
        }

        public void onChange(Consumer<Integer> c) { this.onChange = c; }
        public int get() { return value; }

        public void set(int v, boolean notify) {
            // An unchanged value neither repaints nor notifies, so a drag inside one step fires no
            // callbacks.
            if (v == value) return;
            value = v;
            repaint();
            if (notify && onChange != null) onChange.accept(v);
        }

        public void setRange(int min, int max) { this.min = min; this.max = max; repaint(); }

        @Override
        public Dimension getMaximumSize() {
            if (isMaximumSizeSet()) return super.getMaximumSize();
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), mid = getHeight() / 2;
            g.setColor(Theme.INPUT);
            g.fill(new RoundRectangle2D.Float(8, mid - 3, w - 16, 6, 6, 6));
            // The max(1, ...) keeps a range with min equal to max from dividing by zero.
            float t = (float) (value - min) / Math.max(1, max - min);
            g.setPaint(new GradientPaint(8, 0, Theme.ACCENT, w, 0, Theme.ACCENT_2));
            g.fill(new RoundRectangle2D.Float(8, mid - 3, (w - 16) * t, 6, 6, 6));
            // The knob centre follows the filled length of the track.
            int kx = (int) (8 + (w - 16) * t);
            g.setColor(Theme.alpha(Theme.ACCENT, 60));
            // A 22 px accent halo sits behind a 14 px white knob.
            g.fillOval(kx - 11, mid - 11, 22, 22);
            g.setColor(java.awt.Color.WHITE);
            g.fillOval(kx - 7, mid - 7, 14, 14);
            g.dispose();
        }
    }

    /** A small selectable pill that flips its state on click. */
    public static class Chip extends JComponent {
        private final String text;
        /**
         * Public and read or written directly by callers; writing it directly doesn't repaint.
         */
        public boolean selected;
        /**
         * Runs after the flip, so the callback sees the new selected state.
         */
        public Runnable onToggle;
        private boolean hovered;

        public Chip(String text, boolean selected) {
            this.text = text;
            this.selected = selected;
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hovered = false; repaint(); }
                @Override public void mousePressed(MouseEvent e) {
                    // Every press flips the state, with no release or drag check.
                    Chip.this.selected = !Chip.this.selected;
                    repaint();
                    if (onToggle != null) onToggle.run();
                }
            });
        }

        @Override
        public Dimension getPreferredSize() {
            if (isPreferredSizeSet()) return super.getPreferredSize();
            FontMetrics fm = getFontMetrics(Theme.SMALL_B);
            // The width is the label plus 12 px of padding on each side, at a fixed 26 px height.
            return new Dimension(fm.stringWidth(text) + 24, 26);
        }

        @Override
        public Dimension getMaximumSize() { return isMaximumSizeSet() ? super.getMaximumSize() : getPreferredSize(); }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            // Selected chips use a faint accent fill, stronger on hover; unselected ones use a
            // translucent card colour or the hover colour.
            g.setColor(selected ? Theme.alpha(Theme.ACCENT, hovered ? 60 : 42)
                    : (hovered ? Theme.CARD_HOVER : Theme.alpha(Theme.CARD, 160)));
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, h, h));
            g.setColor(selected ? Theme.alpha(Theme.ACCENT, 170) : Theme.LINE);
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, h, h));
            g.setFont(Theme.SMALL_B);
            g.setColor(selected ? Theme.ACCENT : Theme.TEXT_SOFT);
            FontMetrics fm = g.getFontMetrics();
            g.drawString(text, (w - fm.stringWidth(text)) / 2f, (h - fm.getHeight()) / 2f + fm.getAscent());
            g.dispose();
        }
    }

    /** A pill progress bar with a gradient fill. set a negative value for an indeterminate sweep. */
    public static class Bar extends JComponent {
        private float value = -1f; // -1 indeterminate. else 0..1
        /**
         * Sweep position, cycling from -0.6 to 1.6 while indeterminate.
         */
        private float shimmer;
        private final Timer anim;

        public Bar() {
            setOpaque(false);
            setPreferredSize(new Dimension(200, 6));
            // At 0.02 per 30 ms tick, one cycle of 2.2 takes 110 ticks, about 3.3 s.
            anim = new Timer(30, e -> {
                shimmer += 0.02f;
                if (shimmer > 1.6f) shimmer = -0.6f;
                repaint();
            });
        }

        public void setValue(float v) {
            value = v;
            // A negative value starts the sweep if it isn't running; any other value stops it.
            if (v < 0) { if (!anim.isRunning()) anim.start(); }
            else anim.stop();
            repaint();
        }

        /**
         * Stops the sweep and shows an empty bar, which still draws a round dot because of the
         * minimum fill width.
         */
        public void idle() { anim.stop(); value = 0; repaint(); }

        @Override
        public Dimension getMaximumSize() { if (isMaximumSizeSet()) return super.getMaximumSize(); return new Dimension(Integer.MAX_VALUE, getPreferredSize().height); }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            int w = getWidth(), h = getHeight();
            g.setColor(Theme.INPUT);
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, h, h));
            g.setPaint(new GradientPaint(0, 0, Theme.ACCENT, w, 0, Theme.ACCENT_2));
            if (value >= 0) {
                // The fill is at least h wide, so 0 shows a round dot, and values above 1 fill the
                // bar.
                g.fill(new RoundRectangle2D.Float(0, 0, Math.max(h, w * Math.min(1, value)), h, h, h));
            } else {
                float block = w * 0.28f;
                // The block's left edge runs from -block at shimmer 0 to w at shimmer 1; w = 200
                // gives a 56 px block going from -56 to 200. Outside 0 to 1 the block is fully off
                // the bar, which leaves a pause of about 1.8 s between sweeps.
                float bx = shimmer * (w + block) - block;
                // The block is clipped to the bar, and nothing is drawn while it is fully outside.
                float x0 = Math.max(0, bx), x1 = Math.min(w, bx + block);
                if (x1 > x0) g.fill(new RoundRectangle2D.Float(x0, 0, x1 - x0, h, h, h));
            }
            g.dispose();
        }
    }

    // ---------- layout helpers ----------

    /** Transparent content column that tracks the scroll viewport width. */
    public static class Column extends JPanel implements Scrollable {
        /**
         * Tracking the viewport width but not its height makes content wrap to the visible width
         * and scroll only vertically.
         */
        public Column() {
            super(new BorderLayout());
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

        /**
         * 24 px per unit step, the same value scroll() sets on the scrollbar.
         */
        @Override
        public int getScrollableUnitIncrement(java.awt.Rectangle visibleRect, int orientation, int direction) { return 24; }

        @Override
        public int getScrollableBlockIncrement(java.awt.Rectangle visibleRect, int orientation, int direction) {
            // A page step scrolls the visible height minus 40 px, keeping some overlap, and at
            // least 48 px.
            return Math.max(48, visibleRect.height - 40);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() { return true; }

        @Override
        public boolean getScrollableTracksViewportHeight() { return false; }
    }

    /** A scroll pane with the themed slim scrollbar and no border. */
    public static JScrollPane scroll(JComponent view) {
        JScrollPane sp = new JScrollPane(view);
        // The pane and its viewport are transparent so the backdrop shows through around the
        // content.
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setBorder(BorderFactory.createEmptyBorder());
        // content always fits the viewport width, so never scroll sideways
        sp.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // A fixed 24 px per unit step for wheel and arrow scrolling.
        sp.getVerticalScrollBar().setUnitIncrement(24);
        sp.getVerticalScrollBar().setUI(new ThinScrollBarUI());
        sp.getVerticalScrollBar().setOpaque(false);
        // The bar takes 10 px of width; the thumb is painted inset inside that.
        sp.getVerticalScrollBar().setPreferredSize(new Dimension(10, 10));
        return sp;
    }

    /** A slim scrollbar: rounded thumb, transparent track and zero-size arrow buttons. */
    public static class ThinScrollBarUI extends javax.swing.plaf.basic.BasicScrollBarUI {
        /**
         * The thumb is at least 36 px tall so it stays easy to grab on long content.
         */
        @Override protected Dimension getMinimumThumbSize() { return new Dimension(8, 36); }
        @Override protected void configureScrollBarColors() {
            thumbColor = Theme.CARD_ACTIVE;
            // A fully transparent track colour.
            trackColor = new java.awt.Color(0, 0, 0, 0);
        }
        /**
         * Zero-size arrow buttons give the whole bar length to the thumb track.
         */
        @Override protected JButton createDecreaseButton(int o) { return zeroButton(); }
        @Override protected JButton createIncreaseButton(int o) { return zeroButton(); }
        private JButton zeroButton() {
            JButton b = new JButton();
            b.setPreferredSize(new Dimension(0, 0));
            b.setMinimumSize(new Dimension(0, 0));
            b.setMaximumSize(new Dimension(0, 0));
            return b;
        }
        /**
         * Nothing is painted, so the content shows through the track.
         */
        @Override protected void paintTrack(Graphics g, JComponent c, java.awt.Rectangle r) { /* transparent */ }
        @Override protected void paintThumb(Graphics g0, JComponent c, java.awt.Rectangle r) {
            if (r.isEmpty()) return;
            Graphics2D g = (Graphics2D) g0.create();
            Theme.smooth(g);
            // The thumb darkens to TEXT_DIM while it is being dragged.
            g.setColor(isDragging ? Theme.TEXT_DIM : Theme.CARD_ACTIVE);
            // A 2 px inset on each side, so a 10 px bar draws a 6 px thumb.
            g.fill(new RoundRectangle2D.Float(r.x + 2, r.y + 2, r.width - 4, r.height - 4, 6, 6));
            g.dispose();
        }
    }

    /** Borderless transparent button used for the hidden scrollbar arrows. */
    private static class JButton extends javax.swing.JButton {
        /**
         * The name hides javax.swing.JButton inside Ui, so the scrollbar overrides above return
         * this borderless, transparent subclass as a covariant return type.
         */
        JButton() { setBorder(null); setOpaque(false); setContentAreaFilled(false); }
    }

    // ---------- window chrome ----------

    /** Lets the component drag the frame, and maximise or restore it on double click. */
    public static void installWindowDrag(Frame frame, JComponent handle) {
        // A one-slot array lets both listeners share the press point, which they can't assign as a
        // plain local.
        final Point[] start = {null};
        handle.addMouseListener(new MouseAdapter() {
            // The press point is stored in frame coordinates, since the handle may sit deep inside
            // the frame.
            @Override public void mousePressed(MouseEvent e) { start[0] = SwingUtilities.convertPoint(handle, e.getPoint(), frame); }
            @Override public void mouseClicked(MouseEvent e) {
                // A double click toggles maximise, and the press before it still records a drag
                // start.
                if (e.getClickCount() == 2) toggleMaximise(frame);
            }
        });
        handle.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent e) {
                if (start[0] == null) return;
                if (frame.getExtendedState() == Frame.MAXIMIZED_BOTH) return; // no dragging a maximized window
                // Pressing at (40, 10) in the frame and dragging to screen point (540, 310) puts
                // the frame at (500, 300).
                Point loc = e.getLocationOnScreen();
                // The press point, in the frame's coordinates, is the offset of the frame's origin
                // from the cursor.
                frame.setLocation(loc.x - start[0].x, loc.y - start[0].y);
            }
        });
    }

    public static void toggleMaximise(Frame frame) {
        // Only MAXIMIZED_BOTH counts as maximised; any other state, including a one-axis maximise,
        // goes to MAXIMIZED_BOTH.
        frame.setExtendedState(frame.getExtendedState() == Frame.MAXIMIZED_BOTH
                ? Frame.NORMAL : Frame.MAXIMIZED_BOTH);
    }

    /** Resizes a frameless window from a six pixel band along its edges and corners. */
    public static void installResize(Frame frame, JComponent root) {
        MouseAdapter m = new MouseAdapter() {
            // Edge bitmask from detect(): 1 west, 2 east, 4 north, 8 south; corners combine, so 5
            // is north-west and 10 is south-east.
            private int mode;
            // Screen point and frame bounds captured on press; each drag step works from these, so
            // changes don't build up from step to step.
            private Point origin;
            private java.awt.Rectangle bounds;

            // The band is 6 px: in a 1000 px wide root, x up to 6 is west and x from 994 is east.
            private int detect(Point p, int w, int h) {
                int m = 0;
                if (p.x <= 6) m |= 1; // west
                if (p.x >= w - 6) m |= 2; // east
                if (p.y <= 6) m |= 4; // north
                if (p.y >= h - 6) m |= 8; // south
                return m;
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // Maximised windows show no resize cursors.
                if (frame.getExtendedState() == Frame.MAXIMIZED_BOTH) return;
                int m = detect(e.getPoint(), root.getWidth(), root.getHeight());
                root.setCursor(Cursor.getPredefinedCursor(cursorFor(m)));
            }

            @Override public void mouseExited(MouseEvent e) { root.setCursor(Cursor.getDefaultCursor()); }

            @Override
            public void mousePressed(MouseEvent e) {
                // A press on a maximised window gets mode 0, so the drag that follows does
                // nothing.
                mode = frame.getExtendedState() == Frame.MAXIMIZED_BOTH
                        ? 0 : detect(e.getPoint(), root.getWidth(), root.getHeight());
                origin = e.getLocationOnScreen();
                bounds = frame.getBounds();
            }

            @Override public void mouseReleased(MouseEvent e) { mode = 0; }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (mode == 0 || origin == null) return;
                Point p = e.getLocationOnScreen();
                int dx = p.x - origin.x, dy = p.y - origin.y;
                java.awt.Rectangle r = new java.awt.Rectangle(bounds);
                // A frame can't be resized below 900 x 560.
                int minW = 900, minH = 560;
                // Dragging the west edge moves the left side, so width shrinks by the same dx that
                // x grows by.
                if ((mode & 1) != 0) { r.x += dx; r.width -= dx; }
                if ((mode & 2) != 0) r.width += dx;
                if ((mode & 4) != 0) { r.y += dy; r.height -= dy; }
                if ((mode & 8) != 0) r.height += dy;
                // When too small, the right or bottom edge stays put: x = 100 and width 1000
                // dragged west by +200 gives 800, which clamps to 900 at x = 200.
                if (r.width < minW) { r.width = minW; r.x = bounds.x + bounds.width - minW; }
                if (r.height < minH) { r.height = minH; r.y = bounds.y + bounds.height - minH; }
                // Edges that aren't being dragged return to their original place, which undoes the
                // clamp's shift for east or south drags.
                if ((mode & 1) == 0) r.x = bounds.x;
                if ((mode & 4) == 0) r.y = bounds.y;
                frame.setBounds(r);
                // validate makes the layout follow each drag step instead of waiting for a later
                // layout pass.
                frame.validate();
            }

            private int cursorFor(int m) {
                // Only the four sides and four corners get resize cursors; any other mask gets the
                // default cursor.
                return switch (m) {
                    case 1 -> Cursor.W_RESIZE_CURSOR;
                    case 2 -> Cursor.E_RESIZE_CURSOR;
                    case 4 -> Cursor.N_RESIZE_CURSOR;
                    case 8 -> Cursor.S_RESIZE_CURSOR;
                    case 5 -> Cursor.NW_RESIZE_CURSOR;
                    case 6 -> Cursor.NE_RESIZE_CURSOR;
                    case 9 -> Cursor.SW_RESIZE_CURSOR;
                    case 10 -> Cursor.SE_RESIZE_CURSOR;
                    default -> Cursor.DEFAULT_CURSOR;
                };
            }
        };
        // One adapter serves both listener kinds, because it shares the press state with the move
        // and drag handlers.
        root.addMouseListener(m);
        root.addMouseMotionListener(m);
    }

    // ---------- small helpers ----------

    public static void later(Runnable r) { SwingUtilities.invokeLater(r); }
}
