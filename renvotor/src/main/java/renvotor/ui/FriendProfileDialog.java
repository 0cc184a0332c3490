/*
 * Shows a friend's profile in a dialog. `show` first opens the dialog with a waiting label and a
 * Close button, then fetches the profile JSON through `sync.friendProfile` on a background thread.
 * Back through `Ui.later`, it swaps the label for a scrolled panel built by `content`, or turns
 * the label into an error message. `content` stacks a header, badges, summary tiles, a daily
 * chart, two top lists and recent sessions, and stops after the badges when stats are hidden. The
 * remaining helpers format durations and epoch-millisecond timestamps in the system time zone.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Window;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.cloud.CloudSync;
import renvotor.core.stats.Badges;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Профіль друга: шапка, значки, 30-денний графік, чарти версій і завантажувачів,
 * останні сесії.
 */
final class FriendProfileDialog {

    private FriendProfileDialog() {}

    static void show(Window owner, CloudSync sync, String friendUsername, String name) {
        JPanel body = new JPanel(new BorderLayout(0, 14));
        body.setOpaque(false);
        JLabel wait = new JLabel(Lang.t("Завантажуємо профіль…"));
        wait.setFont(Theme.BODY);
        wait.setForeground(Theme.TEXT_DIM);
        body.add(wait, BorderLayout.CENTER);
        // The Close lambda needs the dialog before it exists, so a one-element array is captured
        // and filled once `Dialogs.custom` returns.
        JDialog[] holder = new JDialog[1];
        JPanel footer = new JPanel();
        footer.setOpaque(false);
        footer.setLayout(new BoxLayout(footer, BoxLayout.X_AXIS));
        footer.add(Box.createHorizontalGlue());
        Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.SOFT, () -> holder[0].dispose());
        close.fixed(150, 40).font(Theme.SMALL_B);
        footer.add(close);
        body.add(footer, BorderLayout.SOUTH);
        holder[0] = Dialogs.custom(owner, name, body, 720, 620);
        // The profile request runs off the UI thread. The thread is a daemon so that a fetch still
        // in flight does not keep the JVM alive.
        Thread t = new Thread(() -> {
            try {
                Json p = sync.friendProfile(friendUsername);
                // The component swap is handed to `Ui.later` rather than done on the worker
                // thread.
                Ui.later(() -> {
                    // `BorderLayout` keeps one component per region, so the waiting label is
                    // removed before the content takes `CENTER`. The revalidate and repaint are
                    // needed because the tree changes after the dialog is already showing.
                    body.remove(wait);
                    body.add(Ui.scroll(content(p, sync)), BorderLayout.CENTER);
                    body.revalidate();
                    body.repaint();
                });
            } catch (java.io.IOException ex) {
                // On an `IOException` no new component is added; the waiting label itself shows
                // the error text in the danger color.
                Ui.later(() -> {
                    wait.setForeground(Theme.DANGER);
                    wait.setText(Lang.t("Профіль не завантажився: ") + CloudSync.message(ex));
                });
            }
        }, "friend-profile");
        t.setDaemon(true);
        t.start();
        // The fetch thread is started before `setVisible`, so loading begins as the dialog opens.
        holder[0].setVisible(true);
    }

    /**
     * Builds the panel top to bottom from the profile JSON, with `sync` possibly null. When stats
     * are hidden or absent it returns early, so tiles, chart, top lists and sessions are left out.
     */
    private static JComponent content(Json p, CloudSync sync) {
        JPanel col = new JPanel();
        col.setOpaque(false);
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));

        // Шапка: аватар, нікнейм, код, з якого ви друзі, і чи зараз десь грає.
        JPanel head = new JPanel();
        head.setOpaque(false);
        head.setLayout(new BoxLayout(head, BoxLayout.X_AXIS));
        head.setAlignmentX(Component.LEFT_ALIGNMENT);
        // `spec` may be null. The avatar then falls back to a letter image made from the name, and
        // both images are rendered at 88 px on every paint.
        ProfileAvatar.Spec spec = ProfileAvatar.Spec.fromJson(p.get("avatar"));
        String fname = p.get("name").string("");
        JComponent ava = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                g.drawImage(spec != null ? ProfileAvatar.render(spec, 88) : ProfileAvatar.letter(fname, 88),
                        0, 0, null);
            }
        };
        // Preferred, minimum and maximum sizes are all set so that `BoxLayout` neither stretches
        // nor squeezes the 88×88 avatar.
        java.awt.Dimension ad = new java.awt.Dimension(88, 88);
        ava.setPreferredSize(ad);
        ava.setMinimumSize(ad);
        ava.setMaximumSize(ad);
        ava.setAlignmentY(Component.TOP_ALIGNMENT);
        head.add(ava);
        head.add(Box.createHorizontalStrut(16));

        JPanel who = new JPanel();
        who.setOpaque(false);
        who.setLayout(new BoxLayout(who, BoxLayout.Y_AXIS));
        who.setAlignmentY(Component.TOP_ALIGNMENT);
        JLabel nameLabel = label(p.get("name").string(""), Theme.H2, Theme.TEXT);
        // `nameColor` can return null, in which case the label keeps `Theme.TEXT`.
        Color ncolor = ProfileAvatar.nameColor(spec);
        if (ncolor != null) nameLabel.setForeground(ncolor);
        PremiumBadge.mark(nameLabel, p.get("tier").asInt(0));
        who.add(nameLabel);
        who.add(label(p.get("code").string(""), Theme.MONO, Theme.ACCENT));
        who.add(Box.createVerticalStrut(4));
        // Missing or zero timestamps come out as "—" through `date`.
        who.add(label(Lang.t("У друзях з ") + date(p.get("friendsSince").asLong(0)) + "   ·   "
                        + Lang.t("профіль створено ") + date(p.get("created").asLong(0)),
                Theme.SMALL, Theme.TEXT_DIM));
        who.add(Box.createVerticalStrut(4));
        who.add(label(presence(p), Theme.SMALL_B, Theme.TEXT_SOFT));
        head.add(who);
        head.add(Box.createHorizontalGlue());
        col.add(head);
        col.add(Box.createVerticalStrut(18));

        // Вітрина або, якщо вона порожня, усі значки друга.
        java.util.List<String> own = p.get("showcase").strings();
        boolean hasShow = !own.isEmpty();
        if (!hasShow) {
            own = new java.util.ArrayList<>(p.get("badges").strings());
            own.addAll(p.get("customBadges").strings());
        }
        if (!own.isEmpty()) {
            java.util.List<Badges.Badge> set = new java.util.ArrayList<>();
            // The catalogue is built from zero facts plus the friend's custom badges. Each entry
            // is copied with its `need()` value passed twice, where `Badges.of` had its own two
            // arguments.
            java.util.List<Badges.Badge> built = Badges.of(java.util.List.of(), new Badges.Facts(
                    0, 0, 0,
                    sync == null ? java.util.List.of() : sync.customBadges(p.get("customBadges").strings())));
            for (Badges.Badge b : built) set.add(new Badges.Badge(b.id(), b.glyph(), b.hue(),
                    b.title(), b.hint(), b.need(), b.need(), b.rarity(), b.art()));
            // Ids missing from the catalogue are dropped. The rest are sorted by rarity ordinal,
            // highest first, so ordinals 0, 3, 1 end up ordered 3, 1, 0.
            if (!hasShow) { // лише відомі значки, від найрідкісніших
                java.util.Map<String, Integer> rar = new java.util.HashMap<>();
                for (Badges.Badge b : set) rar.put(b.id(), b.rarity().ordinal());
                own.removeIf(id -> !rar.containsKey(id));
                own.sort((a, b) -> rar.get(b) - rar.get(a));
            }
            BadgeWall.Showcase wall = new BadgeWall.Showcase();
            // A column count and card style apply only to a real showcase. The all-badges list
            // always uses compact mode, and a showcase is compact only when its style is exactly
            // "compact", with "cards" as the default.
            wall.fixedCols = hasShow ? p.get("showcaseLayout").get("cols").asInt(0) : 0;
            wall.compact = !hasShow || "compact".equals(
                    p.get("showcaseLayout").get("style").string("cards"));
            if (sync != null) wall.pct = sync::badgePct;
            wall.set(set, own);
            col.add(label(Lang.t(hasShow ? "Вітрина" : "Значки"), Theme.H3, Theme.TEXT));
            col.add(Box.createVerticalStrut(8));
            col.add(wall);
            col.add(Box.createVerticalStrut(14));
        }

        Json s = p.get("stats");
        boolean hiddenStats = p.get("statsHidden").asBool(false);
        // This branch is taken either when the friend hid their stats or when the stats field is
        // not an object. The header and badges stay visible either way.
        if (hiddenStats || !s.isObject()) {
            col.add(label(Lang.t("Друг приховав свою статистику в налаштуваннях профілю."),
                    Theme.BODY, Theme.TEXT_DIM));
            return col;
        }

        // Картки-підсумки.
        JPanel tiles = new JPanel(new GridLayout(1, 4, 10, 0));
        tiles.setOpaque(false);
        tiles.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The height is capped at 72 so that `BoxLayout` does not stretch the tiles vertically.
        tiles.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 72));
        tiles.add(tile(Lang.t("Час у грі"), hoursText(s.get("totalSeconds").asLong(0))));
        tiles.add(tile(Lang.t("Сесій"), String.valueOf(s.get("sessions").asInt(0))));
        tiles.add(tile(Lang.t("Падінь"), String.valueOf(s.get("crashes").asInt(0))));
        long last = s.get("lastPlayed").asLong(0);
        tiles.add(tile(Lang.t("Грав востаннє"), last > 0 ? date(last) : "—"));
        col.add(tiles);
        col.add(Box.createVerticalStrut(16));

        col.add(label(Lang.t("Останні 30 днів"), Theme.H3, Theme.TEXT));
        col.add(Box.createVerticalStrut(8));
        col.add(new DaysChart(s.get("days")));
        col.add(Box.createVerticalStrut(16));

        JPanel two = new JPanel(new GridLayout(1, 2, 16, 0));
        two.setOpaque(false);
        two.setAlignmentX(Component.LEFT_ALIGNMENT);
        two.add(top(Lang.t("Версії"), s.get("versions")));
        two.add(top(Lang.t("Завантажувачі"), s.get("loaders")));
        col.add(two);
        col.add(Box.createVerticalStrut(16));

        col.add(label(Lang.t("Останні сесії"), Theme.H3, Theme.TEXT));
        col.add(Box.createVerticalStrut(6));
        Json recent = s.get("recent");
        // Each entry uses short keys: `t` is the start time, `v` the version, `l` the loader, `s`
        // the seconds and `x` a non-zero crash flag. A blank or VANILLA loader (any case) is
        // omitted; otherwise, for example, "FABRIC" is shown as " (fabric)".
        for (Json r : recent) {
            String loader = r.get("l").string("");
            String line = dateTime(r.get("t").asLong(0))
                    + "   ·   " + r.get("v").string("")
                    + (loader.isBlank() || "VANILLA".equalsIgnoreCase(loader) ? ""
                        : " (" + loader.toLowerCase(java.util.Locale.ROOT) + ")")
                    + "   ·   " + hoursText(r.get("s").asLong(0))
                    + (r.get("x").asInt(0) != 0 ? "   ·   " + Lang.t("падіння") : "");
            col.add(label(line, Theme.SMALL, Theme.TEXT_SOFT));
            col.add(Box.createVerticalStrut(3));
        }
        return col;
    }

    /**
     * Checks run in a fixed order: the hidden flag first, then "playing" (with the version when
     * present), then "online". Any other state falls back to the last-seen time, or "not online"
     * when `seen` is zero or missing; a missing state counts as offline.
     */
    private static String presence(Json p) {
        if (p.get("presenceHidden").asBool(false))
            return Lang.t("Статус прихований");
        Json pr = p.get("presence");
        String state = pr.get("state").string("offline");
        if ("playing".equals(state)) {
            String v = pr.get("version").string("");
            return Lang.t("Грає зараз") + (v.isBlank() ? "" : " · " + v);
        }
        if ("online".equals(state)) return Lang.t("У лаунчері");
        long seen = pr.get("seen").asLong(0);
        return seen > 0 ? Lang.t("Був ") + dateTime(seen) : Lang.t("Не в мережі");
    }

    /**
     * Lists name-and-time rows in the order the server sent them, with a single "—" when the list
     * is empty.
     */
    private static JComponent top(String title, Json list) {
        JPanel col = new JPanel();
        col.setOpaque(false);
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
        col.add(label(title, Theme.H3, Theme.TEXT));
        col.add(Box.createVerticalStrut(6));
        if (list.size() == 0) {
            col.add(label("—", Theme.SMALL, Theme.TEXT_DIM));
        }
        for (Json x : list) {
            col.add(label(x.get("name").string("") + "   " + hoursText(x.get("seconds").asLong(0)),
                    Theme.SMALL, Theme.TEXT_SOFT));
            col.add(Box.createVerticalStrut(3));
        }
        return col;
    }

    /**
     * The value is shown large in the accent color above its smaller dim caption.
     */
    private static JComponent tile(String label, String value) {
        Ui.Card c = new Ui.Card();
        c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
        c.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        c.add(label(value, Theme.H2, Theme.ACCENT));
        c.add(label(label, Theme.SMALL, Theme.TEXT_DIM));
        return c;
    }

    private static JLabel label(String text, Font font, Color color) {
        JLabel l = new JLabel(text);
        l.setFont(font);
        l.setForeground(color);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    /**
     * Under one hour the result is whole minutes, truncated, so 3599 gives "59 хв". From one hour
     * up it is hours with one decimal, so 5400 gives "1.5 год". The ROOT locale keeps the decimal
     * separator a dot.
     */
    private static String hoursText(long sec) {
        return sec < 3600 ? (sec / 60) + Lang.t(" хв")
                : String.format(java.util.Locale.ROOT, "%.1f", sec / 3600.0) + Lang.t(" год");
    }

    /**
     * Zero or negative values give "—"; anything else gives the ISO local date in the system zone.
     */
    private static String date(long ts) {
        return ts <= 0 ? "—"
                : Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    /**
     * The time is 24-hour with zero padding, for example 9:05 becomes "09:05".
     */
    private static String dateTime(long ts) {
        ZonedDateTime z = Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault());
        return z.toLocalDate() + " " + String.format(java.util.Locale.ROOT, "%02d:%02d",
                z.getHour(), z.getMinute());
    }

    /** Стовпчики часу гри по днях. */
    private static final class DaysChart extends JComponent {
        /**
         * Holds seconds played per day, in the order the days appear in the JSON.
         */
        private final long[] secs;

        DaysChart(Json days) {
            // The array has at least one slot, so painting never divides the width by zero. An
            // empty list draws a single zero bar.
            secs = new long[Math.max(1, days.size())];
            int i = 0;
            for (Json d : days) secs[i++] = d.get("seconds").asLong(0);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setPreferredSize(new java.awt.Dimension(640, 90));
            setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 90));
        }

        @Override protected void paintComponent(Graphics g) {
            // Drawing uses a copy of the graphics context, which is disposed at the end so the
            // smoothing settings do not carry over to the caller's context.
            java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
            Theme.smooth(g2);
            // Starting `max` at 1 keeps the scaling division defined when every day is zero.
            long max = 1;
            for (long v : secs) max = Math.max(max, v);
            int n = secs.length;
            float w = getWidth() / (float) n;
            int h = getHeight() - 4;
            for (int i = 0; i < n; i++) {
                // A zero day draws a 3 px bar in the line color. Other days scale against the
                // busiest day, with a 4 px minimum: at a height of 90, h is 86, so 3600 s against
                // a max of 7200 s gives 43 px. Each bar is inset 2 px on both sides of its slot.
                float bar = secs[i] == 0 ? 3 : Math.max(4, (float) (h * secs[i]) / max);
                g2.setColor(secs[i] == 0 ? Theme.LINE : Theme.ACCENT);
                g2.fill(new java.awt.geom.RoundRectangle2D.Float(
                        i * w + 2, getHeight() - bar, Math.max(2, w - 4), bar, 4, 4));
            }
            g2.dispose();
        }
    }
}
