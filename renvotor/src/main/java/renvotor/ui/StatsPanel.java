/*
 * Builds the statistics tab for the current profile as a vertical stack of cards inside a scroll
 * pane. Each build() clears the column and re-adds every card from the profile's launcher
 * sessions, the game-world totals, the world list and the launcher's servers. The first build
 * after construction or reload() starts a daemon thread that reads worlds and player stats. That
 * thread hands the results to Ui.later, which stores them in the shared fields and calls build()
 * again, so the placeholders are replaced. The nested Bars, Columns, Heat and PerfRow components
 * paint the charts, scaling each value against the largest one, with the maximum starting at 1.
 */
package renvotor.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntSupplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.core.ProfileId;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.Servers;
import renvotor.core.stats.GameStats;
import renvotor.core.stats.Perf;
import renvotor.core.stats.PerfTrends;
import renvotor.core.stats.ServerStats;
import renvotor.core.stats.Session;
import renvotor.core.stats.Sessions;
import renvotor.core.sys.Forecast;
import renvotor.core.worlds.PlayerStats;
import renvotor.core.worlds.World;
import renvotor.core.worlds.Worlds;
import renvotor.util.Lang;

/** Статистика: час у грі за сесіями лаунчера, статистика зі світів гри і час на серверах. */
public final class StatsPanel extends JComponent {

    /**
     * Gives this panel the owner's sessions, the nicknames used by an owner and the display names
     * seen per owner.
     */
    private final Sessions sessions;
    private final Servers servers;
    private final Settings settings;
    private final Profiles profiles;
    /**
     * Vertical BoxLayout holder for every card; build() empties and refills it each time.
     */
    private final JPanel column = new JPanel();

    /**
     * Null until the first scan finishes; inGameCard shows a "reading worlds" placeholder while a
     * total is null. worldsCard also checks inGame for null to tell "still reading" apart from "no
     * worlds".
     */
    private PlayerStats.Totals inGame;
    private PlayerStats.Totals onServers;
    private PlayerStats.Totals together;
    /**
     * Starts as an empty immutable list and is replaced only by the scan callback, together with
     * the three totals.
     */
    private java.util.List<World> worlds = List.of();
    /**
     * Set before the scan thread starts, so the build() run by the scan callback does not start
     * another scan. Only reload() clears it.
     */
    private boolean scanned;

    /** Рівень преміуму; без преміуму місячна розбивка й CSV показуються як можливість. */
    public IntSupplier premiumTier = () -> 0;

    /**
     * Sets up the heading and the scrolling column, then calls build(), which also starts the
     * first background scan.
     */
    public StatsPanel(Sessions sessions, Servers servers, Settings settings, Profiles profiles) {
        this.sessions = sessions;
        this.servers = servers;
        this.settings = settings;
        this.profiles = profiles;
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));

        JLabel title = new JLabel(Lang.t("Статистика"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        add(title, BorderLayout.NORTH);

        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));

        // The column goes in at NORTH, so under a BorderLayout it keeps its preferred height and
        // cards stack from the top instead of stretching to fill the viewport.
        Ui.Column wrap = new Ui.Column();
        wrap.add(column, BorderLayout.NORTH);
        add(Ui.scroll(wrap), BorderLayout.CENTER);

        build();
    }

    /** Перебудувати картки і заново прочитати світи: після гри в них нова статистика. */
    public void reload() {
        // Old totals and worlds are not cleared, so they stay on screen until the new scan's
        // callback replaces them.
        scanned = false;
        build();
    }

    // Збирання

    private void build() {
        // Without removeAll, each rebuild would append a second copy of every card.
        column.removeAll();
        String owner = ProfileId.current(settings);

        // When stats are not tracked, only the sign-in card is shown and the method returns before
        // scanGame. No scan starts, and scanned keeps its value until a later build with tracking
        // on.
        if (!ProfileId.tracksStats(settings)) {
            column.add(signInCard());
            column.revalidate();
            column.repaint();
            return;
        }

        // One GameStats aggregate over this owner's sessions is shared by every session-based card
        // below.
        java.util.List<Session> mine = sessions.forOwner(owner);
        GameStats g = new GameStats(mine);

        column.add(ownerRow(owner));
        column.add(Box.createVerticalStrut(12));

        // Session cards appear only when the owner has sessions. The game-world, world and server
        // cards further down are added either way.
        if (mine.isEmpty()) {
            column.add(emptyCard());
        } else {
            column.add(summaryCard(g));
            column.add(Box.createVerticalStrut(12));
            column.add(perfCard(mine));
            column.add(Box.createVerticalStrut(12));
            column.add(modsCard(g));
            column.add(Box.createVerticalStrut(12));
            column.add(calendarCard(g));
            column.add(Box.createVerticalStrut(12));
            column.add(monthsCard(mine));
            column.add(Box.createVerticalStrut(12));
            // The third argument caps the number of bars shown: eight builds, eight versions, six
            // loaders.
            column.add(barsCard(Lang.t("Час по збірках"), g.byBuild, 8));
            column.add(Box.createVerticalStrut(12));
            column.add(barsCard(Lang.t("Час по версіях"), g.byVersion, 8));
            column.add(Box.createVerticalStrut(12));
            column.add(barsCard(Lang.t("Час по завантажувачах"), g.byLoader, 6));
            column.add(Box.createVerticalStrut(12));
            column.add(whenCard(g));
        }

        // Статистика, яку рахує сама гра у своїх світах.
        column.add(Box.createVerticalStrut(12));
        // inGame may still be null here on the first build, which gives the "reading worlds"
        // placeholder.
        column.add(inGameCard(
                Lang.t("У самій грі"),
                inGame,
                Lang.t("Гра ще нічого не встигла порахувати — зіграйте, і тут з'являться ") +
                Lang.t("кілометри, зламані блоки й смерті з ваших світів.")));

        // Статистика гри зі світів серверів лаунчера та разом із власними світами.
        if (!servers.all().isEmpty()) {
            // The server and combined totals cards are shown only when at least one server exists.
            // serversCard below handles the empty case itself.
            column.add(Box.createVerticalStrut(12));
            column.add(inGameCard(
                    Lang.t("На ваших серверах"),
                    onServers,
                    Lang.t("На серверах лаунчера за вашими ніками гра ще нічого не порахувала.")));

            column.add(Box.createVerticalStrut(12));
            column.add(inGameCard(
                    Lang.t("Разом: світи й сервери"),
                    together,
                    Lang.t("Поки нічого.")));
        }

        column.add(Box.createVerticalStrut(12));
        column.add(worldsCard());

        column.add(Box.createVerticalStrut(12));
        column.add(serversCard(owner));
        column.add(Box.createVerticalStrut(24));
        // After removeAll and add, Swing needs revalidate for layout and repaint for the old
        // pixels.
        column.revalidate();
        column.repaint();

        // The scan runs once per reload(). The build() run by the scan callback reuses its
        // results and does not read the worlds again.
        if (!scanned) scanGame();
    }

    /** Збирає світи й статистику гравця у фоновому потоці, потім перебудовує картки. */
    private void scanGame() {
        // Set on the calling thread before the worker starts, so a rebuild that happens before the
        // worker ends also skips a second scan.
        scanned = true;
        Thread t = new Thread(() -> {
            // A null Profiles falls back to an empty list of profiles when collecting game
            // directories.
            var dirs = PlayerStats.gameDirs(settings, profiles == null ? java.util.List.of() : profiles.all());
            var clientW = PlayerStats.clientWorlds(dirs);
            // Server worlds are read only for the nicknames this profile has used in its sessions.
            var serverW = PlayerStats.serverWorlds(servers.all(), sessions.nicksOf(ProfileId.current(settings)));

            var client = PlayerStats.of(clientW);
            var srv = PlayerStats.of(serverW);

            // The combined total is computed by running PlayerStats.of over the merged world list,
            // not by adding the two totals together.
            var all = new ArrayList<>(clientW);
            all.addAll(serverW);
            var both = PlayerStats.of(all);

            var found = new ArrayList<World>();
            // The world list comes from the same directories used for the client stats.
            for (Path dir : dirs) found.addAll(Worlds.list(dir));

            // All four fields are assigned inside the one callback before build(). Because scanned
            // is already true, that build() does not scan again.
            Ui.later(() -> {
                inGame = client;
                onServers = srv;
                together = both;
                worlds = found;
                build();
            });
        }, "game-stats");
        // As a daemon thread, a scan still in progress does not keep the JVM running after the
        // window closes.
        t.setDaemon(true);
        t.start();
    }

    // Рядок профілю

    /** Рядок з назвою й ідентифікатором поточного профілю. */
    private JComponent ownerRow(String owner) {
        // card(null) gives a card with no heading; the row is switched to a horizontal layout with
        // a fixed height of 68.
        var row = card(null);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 68));
        row.setPreferredSize(new Dimension(700, 68));

        JLabel who = new JLabel(Lang.t("Профіль:"));
        who.setFont(Theme.BODY);
        who.setForeground(Theme.TEXT_SOFT);
        row.add(who);
        row.add(Box.createHorizontalStrut(12));

        JLabel name = new JLabel(ownerTitle(owner));
        name.setFont(Theme.BODY_B);
        name.setForeground(Theme.TEXT);
        row.add(name);

        row.add(Box.createHorizontalStrut(10));
        // A single space keeps the label's text height when there is no owner id; an empty label
        // would take no height.
        JLabel id = new JLabel(owner == null || owner.isBlank() ? " " : owner);
        id.setFont(Theme.MONO);
        id.setForeground(Theme.ACCENT);
        row.add(id);

        row.add(Box.createHorizontalGlue());
        return row;
    }

    /**
     * Picks the name in order: "without profile" for a blank owner, then a non-blank
     * settings.profileName, then the name seen in sessions for this owner, then "without name".
     */
    private String ownerTitle(String owner) {
        if (owner == null || owner.isBlank()) return Lang.t("без профілю");
        if (!settings.profileName.isBlank()) return settings.profileName;
        String seen = sessions.ownersSeen().get(owner);
        return seen == null || seen.isBlank() ? Lang.t("без імені") : seen;
    }

    // Порожні стани

    private JComponent signInCard() {
        var card = card(Lang.t("Спершу увійдіть у профіль"));
        // The HTML body width makes the label wrap at about 520 px instead of growing into one
        // long line.
        JLabel text = new JLabel(Lang.t("<html><body style='width:520px'>Статистика належить профілю й видна лише після входу. ")
                + Lang.t("Увійдіть поштою у вкладці «Профіль» — і тут з'являться час, календар, збірки й моди. ")
                + Lang.t("Ігри без входу не записуються.</body></html>"));
        text.setFont(Theme.BODY);
        text.setForeground(Theme.TEXT_SOFT);
        text.setAlignmentX(LEFT_ALIGNMENT);
        card.add(text);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
        return card;
    }

    private JComponent emptyCard() {
        var card = card(Lang.t("Поки що порожньо"));
        // Same wrapping approach as the sign-in card; the caps on maximum height keep BoxLayout
        // from stretching these cards.
        JLabel text = new JLabel(Lang.t("<html><body style='width:520px'>Цей профіль ще жодного разу ")
                + Lang.t("не запускав гру через лаунчер. Зіграйте — і тут з'являться час, ")
                + Lang.t("календар, улюблені збірки й моди.</body></html>"));
        text.setFont(Theme.BODY);
        text.setForeground(Theme.TEXT_SOFT);
        text.setAlignmentX(LEFT_ALIGNMENT);
        card.add(text);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 110));
        return card;
    }

    // Статистика в місяцях — преміум, з експортом у CSV

    private JComponent monthsCard(java.util.List<Session> all) {
        // Below tier 1 the card shows only a dimmed note, with no chart and no export button.
        var card = card(Lang.t("По місяцях"));

        if (premiumTier.getAsInt() < 1) {
            card.add(dim(Lang.t("Історія по місяцях і експорт у CSV — можливості преміуму.")));
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));
            return card;
        }

        // Twelve buckets, with index 11 the current month and index 0 eleven months back; labels
        // are short stand-alone month names in the UI language.
        YearMonth now = YearMonth.now();
        long[] seconds = new long[12];
        String[] labels = new String[12];
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("LLL", Locale.forLanguageTag(Lang.current()));
        for (int i = 0; i < 12; i++) {
            labels[i] = now.minusMonths(11 - i).format(fmt);
        }

        for (Session s : all) {
            // Each session is bucketed by its start in the system time zone. A session that
            // started in the previous month gives back = 1 and lands in index 10. Starts in a
            // future month (back < 0) or 12 or more months ago are skipped, and negative durations
            // count as zero.
            YearMonth m = YearMonth.from(Instant.ofEpochMilli(s.start()).atZone(ZoneId.systemDefault()));
            long back = ChronoUnit.MONTHS.between(m, now);
            if (back < 0 || back >= 12) continue;
            seconds[(int) (11 - back)] += Math.max(0, s.seconds());
        }

        JComponent chart = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D q = (Graphics2D) g.create();
                Theme.smooth(q);
                // Starting the maximum at 1 avoids dividing by zero when every month is empty.
                long max = 1;
                for (long v : seconds) max = Math.max(max, v);
                // The bottom 22 px hold the month labels; step is the integer width of one of 12
                // slots.
                int w = getWidth(), h = getHeight() - 22, step = w / 12;
                q.setFont(Theme.SMALL);
                var fm = q.getFontMetrics();
                for (int i = 0; i < 12; i++) {
                    // Bar height is proportional to the busiest month. Empty months still get a 2
                    // px stub, drawn in a faint colour.
                    int bh = (int) Math.round(h * ((double) seconds[i] / max));
                    // Each bar is centred in its slot: it starts a quarter slot in and is half a
                    // slot wide.
                    int x = i * step + step / 4;
                    q.setColor(seconds[i] > 0 ? Theme.ACCENT : Theme.alpha(Theme.TEXT, 30));
                    q.fill(new RoundRectangle2D.Float(x, h - Math.max(2, bh), step / 2f, Math.max(2, bh), 6, 6));
                    q.setColor(Theme.TEXT_DIM);
                    q.drawString(labels[i], i * step + (step - fm.stringWidth(labels[i])) / 2, getHeight() - 4);
                }
                q.dispose();
            }

            @Override public String getToolTipText(MouseEvent e) {
                // Maps the mouse x to a slot and clamps it to 0..11. Math.max(1, …) prevents
                // division by zero when the chart is narrower than 12 px.
                int i = Math.min(11, Math.max(0, e.getX() / Math.max(1, getWidth() / 12)));
                return labels[i] + ": " + GameStats.time(seconds[i]);
            }
        };
        // Setting any tooltip text registers the chart with Swing's tooltip manager, which then
        // calls the overridden getToolTipText(MouseEvent).
        chart.setToolTipText("");
        chart.setAlignmentX(LEFT_ALIGNMENT);
        chart.setPreferredSize(new Dimension(600, 150));
        chart.setMaximumSize(new Dimension(Integer.MAX_VALUE, 150));
        card.add(chart);

        card.add(Box.createVerticalStrut(10));
        // The export gets the full session list passed in, not only the 12 months in the chart.
        Ui.Btn csv = new Ui.Btn(Lang.t("Експорт у CSV"), Ui.Kind.SOFT, () -> exportCsv(all));
        csv.fixed(170, 36).font(Theme.SMALL_B);
        csv.setAlignmentX(LEFT_ALIGNMENT);
        card.add(csv);

        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 260));
        return card;
    }

    /**
     * A null path from the picker counts as a cancelled dialog, and nothing is written.
     */
    private void exportCsv(java.util.List<Session> list) {
        Path file = FilePicker.save(this, Lang.t("Зберегти сесії в CSV"), "renvotor-sessions.csv");
        if (file == null) return;

        // The text begins with a byte order mark so spreadsheet programs recognise it as UTF-8;
        // the first row is the header.
        StringBuilder csv = new StringBuilder("\uFEFFstart,minutes,build,version,loader,crash,mods\n");
        for (Session s : list) {
            // Each row has an ISO-8601 UTC instant and minutes rounded to the nearest whole, so 90
            // s becomes 2. The crash flag is 1 for any non-zero exit code, and the mod count is 0
            // when the list is null.
            csv.append(Instant.ofEpochMilli(s.start())).append(',')
               .append(Math.round(s.seconds() / 60.0)).append(',')
               .append(csv(s.buildName())).append(',')
               .append(csv(s.versionId())).append(',')
               .append(csv(s.loader())).append(',')
               .append(s.exitCode() != 0 ? 1 : 0).append(',')
               .append(s.mods() == null ? 0 : s.mods().size()).append('\n');
        }
        // A write failure is shown in the same info dialog, using the exception's message.
        try {
            Files.writeString(file, csv.toString(), StandardCharsets.UTF_8);
            Dialogs.info(SwingUtilities.getWindowAncestor(this), Lang.t("Експорт у CSV"),
                    Lang.t("Збережено: ") + file);
        } catch (IOException e) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this), Lang.t("Експорт у CSV"),
                    Lang.t("Не вдалося зберегти: ") + e.getMessage());
        }
    }

    /**
     * Null becomes an empty field. Text with a quote, comma or semicolon is wrapped in quotes with
     * inner quotes doubled, so a"b,c becomes "a""b,c".
     */
    private static String csv(String text) {
        if (text == null) return "";
        return text.matches(".*[\",\n;].*")
                ? "\"" + text.replace("\"", "\"\"") + "\""
                : text;
    }

    // Картки

    private JComponent summaryCard(GameStats g) {
        // Seven figure tiles in one row, then a dimmed line with the first and last start dates.
        var card = card(Lang.t("Загалом"));

        JPanel numbers = new JPanel();
        numbers.setOpaque(false);
        numbers.setLayout(new BoxLayout(numbers, BoxLayout.X_AXIS));
        numbers.setAlignmentX(LEFT_ALIGNMENT);
        numbers.setMaximumSize(new Dimension(Integer.MAX_VALUE, 74));

        numbers.add(number(GameStats.time(g.totalSeconds), Lang.t("у грі")));
        numbers.add(number(String.valueOf(g.sessions), Lang.t("запусків")));
        numbers.add(number(GameStats.time(g.averageSeconds), Lang.t("середня сесія")));
        numbers.add(number(GameStats.time(g.longestSeconds), Lang.t("найдовша сесія")));
        numbers.add(number(String.valueOf(g.activeDays), Lang.t("днів з грою")));
        numbers.add(number(g.streakNow + " / " + g.streakBest, Lang.t("серія: зараз / рекорд")));
        numbers.add(number(String.valueOf(g.crashes), Lang.t("аварійних виходів")));
        numbers.add(Box.createHorizontalGlue());
        card.add(numbers);

        card.add(Box.createVerticalStrut(8));
        // A non-positive firstStart gives a blank line of normal height instead of bogus dates.
        JLabel range = new JLabel(g.firstStart <= 0
                ? " "
                : Lang.t("Перший запуск: ") + date(g.firstStart)
                + Lang.t("   ·   останній: ") + date(g.lastStart));
        range.setFont(Theme.SMALL);
        range.setForeground(Theme.TEXT_DIM);
        range.setAlignmentX(LEFT_ALIGNMENT);
        card.add(range);

        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 168));
        return card;
    }

    /**
     * Продуктивність: середній FPS, піки RAM і ЦПУ, і — головне — як змінився кадр
     * після того, як у збірці з'явились моди.
     */
    private JComponent perfCard(java.util.List<Session> mine) {
        // PerfTrends groups the owner's sessions into per-build performance trends; an empty
        // result shows a hint instead of rows.
        var card = card(Lang.t("Продуктивність"));
        var trends = PerfTrends.of(mine);

        if (trends.isEmpty()) {
            // The hint depends on settings.measurePerformance: it says either that readings appear
            // after the next game, or that measuring is switched off.
            JLabel hint = new JLabel("<html><body width='720'>"
                    + (settings.measurePerformance
                        ? Lang.t("Заміри з'являться після наступної гри: лаунчер рахує FPS, пам'ять і "
                                + "навантаження процесора, поки ви граєте. ")
                        : Lang.t("Заміри вимкнено в «Налаштуваннях» — там же їх можна ввімкнути. "))
                    + Lang.t("Так видно, яка збірка й після якого мода почала гальмувати.")
                    + "</body></html>");
            hint.setFont(Theme.SMALL);
            hint.setForeground(Theme.TEXT_DIM);
            hint.setAlignmentX(LEFT_ALIGNMENT);
            card.add(hint);
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 110));
            return card;
        }

        // h starts at 56 for the heading and padding, and each row adds its preferred height plus
        // the 8 px strut. The result becomes the card's maximum height.
        int h = 56, shown = 0;
        for (PerfTrends.Build b : trends) {
            // The post-increment lets six rows through and breaks on the seventh build.
            if (shown++ >= 6) break;          // не більше шести збірок
            PerfRow row = new PerfRow(b);
            row.setAlignmentX(LEFT_ALIGNMENT);
            card.add(row);
            card.add(Box.createVerticalStrut(8));
            h += row.getPreferredSize().height + 8;
        }
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
        return card;
    }

    /** Один рядок: збірка, підсумок цифрами й мінілінія FPS по сесіях, слідом — "моди додавались тут". */
    private static final class PerfRow extends JComponent {

        private final PerfTrends.Build b;

        PerfRow(PerfTrends.Build b) {
            this.b = b;
            setOpaque(false);
            // Rows are 58 px tall, or 80 px when there is an FPS-drop line to draw.
            int h = b.drop() == null ? 58 : 80;
            setPreferredSize(new Dimension(700, h));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D q = (Graphics2D) g.create();
            Theme.smooth(q);
            int w = getWidth();
            // The summary numbers come from b.last().perf(), while the mini line uses the whole
            // session list.
            var last = b.last();
            Perf p = last.perf();

            // Фон рядка
            q.setColor(Theme.INPUT);
            q.fill(new RoundRectangle2D.Float(0, 0, w, getHeight(), 12, 12));

            // Назва збірки
            q.setFont(Theme.BODY_B);
            q.setColor(Theme.TEXT);
            var fm = q.getFontMetrics();
            int lineTop = 8;
            // The right 300 px are kept for the mini line, which starts at w - 300. Text is
            // clipped to that width, but never to less than 200 px.
            int chartW = Math.max(200, w - 300);
            q.drawString(Theme.ellipsis(q, b.name(), chartW), 14, lineTop + fm.getAscent());

            q.setFont(Theme.SMALL);
            fm = q.getFontMetrics();
            String stats = "FPS " + p.avgFps() + Lang.t("  (просідання до ") + p.lowFps() + ")"
                    + (p.peakHeapMb() > 0
                        ? Lang.t("   ·   пам'ять до ") + Forecast.gb(p.peakHeapMb())
                          + (p.heapMaxMb() > 0 ? " / " + Forecast.gb(p.heapMaxMb()) : "")
                        : "")
                    + (p.avgCpu() >= 0 ? Lang.t("   ·   процесор ") + Math.round(p.avgCpu() * 100) + "%" : "")
                    + Lang.t("   ·   сесій із замірами: ")
                    + b.sessions().size();
            // The colour follows the average FPS: 60 and above uses soft text, 30–59 uses amber
            // (45 FPS is amber), and below 30 uses the danger colour.
            q.setColor(p.avgFps() >= 60 ? Theme.TEXT_SOFT : p.avgFps() >= 30 ? Theme.AMBER : Theme.DANGER);
            q.drawString(Theme.ellipsis(q, stats, chartW), 14, lineTop + 24 + fm.getAscent());
            if (b.drop() != null) {
                var d = b.drop();
                // At most four added mod names are listed; with six added, the first four are
                // joined and followed by "…".
                String added = d.added().isEmpty()
                        ? Lang.t("склад модів не змінювався — можливо, справа у світі чи налаштуваннях")
                        : Lang.t("після додавання: ") + String.join(", ",
                                d.added().subList(0, Math.min(4, d.added().size())))
                          + (d.added().size() > 4 ? "…" : "");
                q.setColor(Theme.AMBER);
                q.drawString(Theme.ellipsis(q,
                        Lang.t("FPS просів з ") + d.before() + Lang.t(" до ") + d.after()
                        + " — " + added, chartW), 14, lineTop + 46 + fm.getAscent());
            }

            // Міні-лінія
            var seq = b.sessions();
            // Only the last 20 sessions are plotted. With 25 sessions, shown is 5 and n is 20.
            int shown = Math.max(0, seq.size() - 20), n = seq.size() - shown;
            int gx = w - 300, gw = 250, gy = 10, gh = getHeight() - 20;
            // The FPS peak starts at 1 so the scaling below never divides by zero.
            int topFps = 1;
            for (int i = shown; i < seq.size(); i++) topFps = Math.max(topFps, seq.get(i).perf().avgFps());
            q.setColor(Theme.alpha(Theme.LINE, 160));
            q.drawLine(gx, gy + gh, gx + gw, gy + gh);
            // A single session is drawn as a dot in the middle, because the line formula divides
            // by n - 1.
            if (n == 1) {
                int yy = gy + gh - (int) ((double) (gh * seq.get(shown).perf().avgFps()) / topFps);
                q.setColor(Theme.ACCENT);
                q.fillOval(gx + gw / 2 - 3, yy - 3, 6, 6);
            } else {
                Path2D.Float line = new Path2D.Float();
                for (int i = 0; i < n; i++) {
                    // Points are spread evenly over 250 px. In a 58 px row, gh is 38, so 30 FPS
                    // against a peak of 60 sits 19 px above the baseline.
                    float px = gx + (float) (gw * i) / (n - 1);
                    float py = gy + gh - (float) (gh * seq.get(shown + i).perf().avgFps()) / topFps;
                    if (i == 0) line.moveTo(px, py); else line.lineTo(px, py);
                }
                q.setColor(Theme.ACCENT);
                q.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                q.draw(line);
            }
            // Шкала: максимум
            q.setFont(Theme.SMALL);
            q.setColor(Theme.TEXT_DIM);
            // The peak FPS is right-aligned 6 px to the left of the chart, level with its top.
            q.drawString(String.valueOf(topFps), gx - q.getFontMetrics().stringWidth(String.valueOf(topFps)) - 6,
                    gy + q.getFontMetrics().getAscent());

            q.dispose();
        }
    }

    private JComponent modsCard(GameStats g) {
        var card = card(Lang.t("Найбільше часу з модом"));

        // topMod can be null when no session had mods; the card then shows only a plain note, in
        // body font and dimmed.
        GameStats.Bar top = g.topMod();
        JLabel hero = new JLabel(top == null
                ? Lang.t("Модів у цих збірках не було — самий Minecraft.")
                : top.label() + "  ·  " + GameStats.time(top.seconds()));
        hero.setFont(top == null ? Theme.BODY : Theme.H2);
        hero.setForeground(top == null ? Theme.TEXT_DIM : Theme.ACCENT);
        hero.setAlignmentX(LEFT_ALIGNMENT);
        card.add(hero);

        card.add(Box.createVerticalStrut(4));
        JLabel sub = new JLabel(top == null
                ? " "
                : Lang.t("Стільки часу цей мод лежав у теці збірки, з якою ви грали. ")
                  + Lang.t("Версії одного мода рахуються разом."));
        sub.setFont(Theme.SMALL);
        sub.setForeground(Theme.TEXT_DIM);
        sub.setAlignmentX(LEFT_ALIGNMENT);
        card.add(sub);

        if (!g.byMod.isEmpty()) {
            card.add(Box.createVerticalStrut(10));
            Bars bars = new Bars(g.byMod, 8);
            bars.setAlignmentX(LEFT_ALIGNMENT);
            card.add(bars);
            // The card's maximum height grows with the bars' height; without mods it stays at 130.
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130 + bars.height()));
        } else {
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
        }
        return card;
    }

    private JComponent calendarCard(GameStats g) {
        var card = card(Lang.t("Календар активності"));
        // Heat draws the last 53 weeks from byDay, so the card height is its fixed grid height
        // plus room for the heading and the hint.
        Heat heat = new Heat(g.byDay);
        heat.setAlignmentX(LEFT_ALIGNMENT);
        card.add(heat);
        card.add(Box.createVerticalStrut(6));
        JLabel hint = new JLabel(Lang.t("Кожен квадратик — день за останній рік; ")
                + Lang.t("що яскравіший, то більше награно."));
        hint.setFont(Theme.SMALL);
        hint.setForeground(Theme.TEXT_DIM);
        hint.setAlignmentX(LEFT_ALIGNMENT);
        card.add(hint);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, Heat.HEIGHT + 78));
        return card;
    }

    /**
     * Shared by the build, version and loader cards. The limit is applied inside Bars, and the
     * card height follows the bars drawn.
     */
    private JComponent barsCard(String title, java.util.List<GameStats.Bar> data, int limit) {
        var card = card(title);
        Bars bars = new Bars(data, limit);
        bars.setAlignmentX(LEFT_ALIGNMENT);
        card.add(bars);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 56 + bars.height()));
        return card;
    }

    private JComponent whenCard(GameStats g) {
        var card = card(Lang.t("Коли ви граєте"));

        // true selects hour mode, where every third column is labelled; the weekday chart below
        // passes false.
        Columns byHour = new Columns(g.byHour, true);
        byHour.setAlignmentX(LEFT_ALIGNMENT);
        card.add(byHour);

        card.add(Box.createVerticalStrut(14));
        JLabel weekdays = new JLabel(Lang.t("За днями тижня"));
        weekdays.setFont(Theme.SMALL_B);
        weekdays.setForeground(Theme.TEXT_SOFT);
        weekdays.setAlignmentX(LEFT_ALIGNMENT);
        card.add(weekdays);
        card.add(Box.createVerticalStrut(6));

        Columns byDay = new Columns(g.byWeekday, false);
        byDay.setAlignmentX(LEFT_ALIGNMENT);
        card.add(byDay);

        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 306));
        return card;
    }

    /**
     * Картка підсумків зі статистики гри: цифри, пробіг і найчастіші блоки, моби й причини смерті.
     */
    private JComponent inGameCard(String heading, PlayerStats.Totals t, String empty) {
        // Three states: a null total means the scan has not finished, empty() shows the supplied
        // message, and anything else gets the full layout.
        var card = card(heading);

        if (t == null) {
            card.add(dim(Lang.t("Читаємо світи…")));
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));
            return card;
        }
        if (t.empty()) {
            card.add(dim(empty));
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));
            return card;
        }

        JPanel numbers = new JPanel();
        numbers.setOpaque(false);
        numbers.setLayout(new BoxLayout(numbers, BoxLayout.X_AXIS));
        numbers.setAlignmentX(LEFT_ALIGNMENT);
        numbers.setMaximumSize(new Dimension(Integer.MAX_VALUE, 74));

        numbers.add(number(GameStats.time(t.playSeconds()), Lang.t("за лічильником гри")));
        numbers.add(number(distance(t.totalMetres()), Lang.t("пройдено всього")));
        numbers.add(number(String.valueOf(t.minedTotal()), Lang.t("зламано блоків")));
        numbers.add(number(String.valueOf(t.craftedTotal()), Lang.t("скрафчено")));
        numbers.add(number(String.valueOf(t.deaths()), Lang.t("смертей")));
        numbers.add(number(String.valueOf(t.mobKills()), Lang.t("убито мобів")));
        numbers.add(number(String.valueOf(t.advancementsDone()), Lang.t("досягнень")));
        numbers.add(Box.createHorizontalGlue());
        card.add(numbers);

        // Пробіг за способами пересування.
        card.add(Box.createVerticalStrut(10));
        // Distances by way of travel, each formatted by distance(): metres below 1000, kilometres
        // otherwise.
        card.add(line(Lang.t("Пішки ") + distance(t.walkedMetres())
                + Lang.t("   ·   бігом ") + distance(t.sprintedMetres())
                + Lang.t("   ·   на елітрах ") + distance(t.flownMetres())
                + Lang.t("   ·   у човні ") + distance(t.boatMetres())
                + Lang.t("   ·   верхи ") + distance(t.horseMetres())
                + Lang.t("   ·   уплав ") + distance(t.swumMetres())));

        card.add(Box.createVerticalStrut(4));
        card.add(line(Lang.t("Стрибків ") + t.jumps()
                + Lang.t("   ·   отримано шкоди ") + t.damageTaken()
                + Lang.t("   ·   ночей у ліжку ") + t.timesSlept()));

        // Найчастіші блоки, моби й причини смерті.
        card.add(Box.createVerticalStrut(10));
        // Each list is joined by counts(), which shows "nothing yet" for an empty list.
        card.add(counts(Lang.t("Найчастіше ламали: "), t.topMined()));
        card.add(Box.createVerticalStrut(4));
        card.add(counts(Lang.t("Найчастіше вбивали: "), t.topKilled()));
        card.add(Box.createVerticalStrut(4));
        card.add(counts(Lang.t("Від кого гинули: "), t.killedBy()));

        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 280));
        return card;
    }

    private JComponent worldsCard() {
        var card = card(Lang.t("Світи"));

        // With no worlds, a null inGame means the scan is still running; otherwise the scan found
        // none.
        if (worlds.isEmpty()) {
            card.add(dim(inGame == null
                    ? Lang.t("Читаємо світи…")
                    : Lang.t("Світів ще немає.")));
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));
            return card;
        }

        int rows = 0;
        for (World w : worlds) {
            // At most eight worlds are listed. With ten worlds, the break leaves rows at 9, and
            // the "…and more" line makes it 10, for a height of 60 + 10 × 22 = 280.
            if (rows++ >= 8) break;

            // Title and version are escaped because a JLabel starting with <html> renders its text
            // as markup.
            JLabel line = new JLabel("<html><b>" + esc(w.title()) + "</b>   "
                    + esc(w.version()) + "   ·   " + w.gameModeText()
                    + "   ·   " + w.difficultyText()
                    + "   ·   " + Theme.humanBytes(w.size())
                    + (w.lastPlayed() > 0 ? "   ·   " + date(w.lastPlayed()) : "")
                    + "</html>");
            line.setFont(Theme.SMALL);
            line.setForeground(Theme.TEXT_SOFT);
            line.setAlignmentX(LEFT_ALIGNMENT);
            card.add(line);
            card.add(Box.createVerticalStrut(4));
        }
        if (worlds.size() > 8) {
            card.add(dim(Lang.t("…і ще ") + (worlds.size() - 8)));
            rows++;
        }
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60 + rows * 22));
        return card;
    }

    /** Рядок «назва кількість» через кому, з підписом попереду. */
    private JLabel counts(String prefix, java.util.List<PlayerStats.Count> data) {
        // Builds "title value" pairs separated by a comma and spaces, escaping each title for the
        // HTML label.
        StringBuilder s = new StringBuilder();
        for (var c : data) {
            if (s.length() > 0) s.append(",   ");
            s.append(esc(c.title())).append(" ").append(c.value());
        }
        JLabel l = new JLabel("<html><body style='width:900px'>" + prefix
                + (s.length() == 0 ? Lang.t("поки нічого") : s) + "</body></html>");
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    private JLabel line(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_SOFT);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    private JLabel dim(String text) {
        JLabel l = new JLabel("<html><body style='width:640px'>" + text + "</body></html>");
        l.setFont(Theme.BODY);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    /**
     * Values below 1000 are shown in metres. Locale.ROOT keeps a dot as the separator, so 1234
     * becomes "1.2" followed by the km unit.
     */
    private static String distance(long metres) {
        if (metres < 1000) return metres + Lang.t(" м");
        return String.format(Locale.ROOT, "%.1f", metres / 1000.0) + Lang.t(" км");
    }

    /**
     * & is replaced first so the &lt; and &gt; added after it are not escaped a second time.
     */
    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Ваші сервери: скільки разів стартували, скільки працювали і скільки часу ви там провели. */
    private JComponent serversCard(String owner) {
        // Per-server counters come from servers.stats(), looked up per instance id below.
        var st = servers.stats();
        var card = card(Lang.t("Ваші сервери"));

        if (servers.all().isEmpty()) {
            JLabel l = new JLabel(Lang.t("Серверів ще немає — їх створюють у вкладці «Сервер»."));
            l.setFont(Theme.BODY);
            l.setForeground(Theme.TEXT_DIM);
            l.setAlignmentX(LEFT_ALIGNMENT);
            card.add(l);
            card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 96));
            return card;
        }

        // Профіль може грати під кількома ніками — час підсумовуємо.
        var nicks = sessions.nicksOf(owner);
        // A profile's time is the sum over all its nicknames, with timeOf queried once per
        // nickname.
        long mine = 0;
        for (String n : nicks) mine += st.timeOf(n);

        // With no nicknames, the line holds a single space so the card layout keeps its shape.
        JLabel you = new JLabel(nicks.isEmpty()
                ? " "
                : Lang.t("Ваш час на своїх серверах: ") + GameStats.time(mine)
                  + Lang.t("   (за ніками ") + String.join(", ", nicks) + ")");
        you.setFont(Theme.BODY);
        you.setForeground(mine > 0 ? Theme.ACCENT : Theme.TEXT_DIM);
        you.setAlignmentX(LEFT_ALIGNMENT);
        card.add(you);

        card.add(Box.createVerticalStrut(10));
        int rows = 0;
        // Rows follow servers.sorted(); each row's counters come from st.of with the instance id.
        for (ServerInstance inst : servers.sorted()) {
            var e = st.of(inst.id);
            JPanel row = new JPanel();
            row.setOpaque(false);
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
            row.setAlignmentX(LEFT_ALIGNMENT);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));

            // The fixed 200 px name column keeps the info text of all rows aligned.
            JLabel name = new JLabel(inst.name);
            name.setFont(Theme.BODY_B);
            name.setForeground(Theme.TEXT);
            name.setPreferredSize(new Dimension(200, 22));
            name.setMinimumSize(new Dimension(200, 22));
            name.setMaximumSize(new Dimension(200, 22));
            row.add(name);
            row.add(Box.createHorizontalStrut(10));

            JLabel info = new JLabel(
                    Lang.t("запусків: ") + e.starts + Lang.t("   ·   у роботі: ") + GameStats.time(e.uptimeSeconds)
                    + Lang.t("   ·   пік онлайну: ") + e.peakOnline
                    + Lang.t("   ·   гравців: ") + e.players.size()
                    + top(e));
            info.setFont(Theme.SMALL);
            info.setForeground(Theme.TEXT_SOFT);
            row.add(info);
            row.add(Box.createHorizontalGlue());

            card.add(row);
            card.add(Box.createVerticalStrut(6));
            rows++;
        }

        JLabel hint = new JLabel(Lang.t("Час гравців рахується з консолі сервера — ")
                + Lang.t("від «joined the game» до «left the game»."));
        hint.setFont(Theme.SMALL);
        hint.setForeground(Theme.TEXT_DIM);
        hint.setAlignmentX(LEFT_ALIGNMENT);
        card.add(hint);

        // The card grows 32 px per server row on top of a base of 116.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 116 + rows * 32));
        return card;
    }

    /**
     * Uses the first entry of topPlayers(), with the nickname as key and seconds as value; an
     * empty list adds nothing.
     */
    private String top(ServerStats.Entry e) {
        var top = e.topPlayers();
        if (top.isEmpty()) return "";
        var best = top.get(0);
        return Lang.t("   ·   найбільше: ") + best.getKey() + " (" + GameStats.time(best.getValue()) + ")";
    }

    /**
     * Every card uses a vertical BoxLayout with 16/18 px padding. A null title skips both the
     * heading and its strut.
     */
    private Ui.Card card(String title) {
        var card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        card.setAlignmentX(LEFT_ALIGNMENT);
        if (title != null) {
            JLabel t = new JLabel(title);
            t.setFont(Theme.H3);
            t.setForeground(Theme.TEXT);
            t.setAlignmentX(LEFT_ALIGNMENT);
            card.add(t);
            card.add(Box.createVerticalStrut(10));
        }
        return card;
    }

    /**
     * Figure tiles are 120–190 px wide and 66 px tall; the caption wraps at 140 px.
     */
    private JComponent number(String value, String caption) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setPreferredSize(new Dimension(150, 66));
        p.setMinimumSize(new Dimension(120, 66));
        p.setMaximumSize(new Dimension(190, 66));

        JLabel v = new JLabel(value);
        v.setFont(Theme.H2);
        v.setForeground(Theme.TEXT);
        v.setAlignmentX(LEFT_ALIGNMENT);

        JLabel c = new JLabel("<html><body style='width:140px'>" + caption + "</body></html>");
        c.setFont(Theme.SMALL);
        c.setForeground(Theme.TEXT_DIM);
        c.setAlignmentX(LEFT_ALIGNMENT);

        p.add(v);
        p.add(Box.createVerticalStrut(4));
        p.add(c);
        return p;
    }

    /**
     * Non-positive times show a dash; others become the local date in ISO form, for example
     * yyyy-MM-dd.
     */
    private static String date(long ms) {
        return ms <= 0 ? "—" : Instant.ofEpochMilli(ms)
                .atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    // Малювальники

    /** Стовпчасті бруски "назва — смуга — час". */
    private static final class Bars extends JComponent {

        /**
         * Height in pixels of each bar row.
         */
        private static final int ROW = 26;
        private final java.util.List<GameStats.Bar> data;

        Bars(java.util.List<GameStats.Bar> data, int limit) {
            // Longer lists are cut to a subList view of the first limit entries.
            this.data = data.size() > limit ? data.subList(0, limit) : data;
            setOpaque(false);
            setPreferredSize(new Dimension(700, height()));
            setMinimumSize(new Dimension(320, height()));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, height()));
        }

        /**
         * Even an empty list reserves one 26 px row, so the card does not collapse.
         */
        int height() {
            return Math.max(26, data.size() * ROW);
        }

        @Override protected void paintComponent(Graphics g) {
            if (data.isEmpty()) return;
            Graphics2D q = (Graphics2D) g.create();
            Theme.smooth(q);

            long max = 1;
            for (var b : data) max = Math.max(max, b.seconds());

            // A 190 px name column and a 90 px time column; the bar gets the rest, but never less
            // than 40 px.
            int nameW = 190, tailW = 90;
            int barX = nameW + 10;
            int barW = Math.max(40, getWidth() - barX - tailW - 10);

            q.setFont(Theme.SMALL);
            var fm = q.getFontMetrics();

            for (int i = 0; i < data.size(); i++) {
                var b = data.get(i);
                int y = i * ROW;
                // Baseline that centres the small font vertically within the 26 px row.
                int base = y + (ROW - fm.getHeight()) / 2 + fm.getAscent();

                q.setColor(Theme.TEXT_SOFT);
                q.drawString(Theme.ellipsis(q, b.label(), nameW), 0, base);

                q.setColor(Theme.INPUT);
                q.fill(new RoundRectangle2D.Float(barX, y + 7, barW, 12, 6, 6));
                // Bars are at least 3 px long. With a 300 px track, 600 s against a maximum of
                // 3600 s gives 50 px.
                float w = Math.max(3, barW * ((float) b.seconds() / max));
                // Bar colours shift from ACCENT toward ACCENT_2 with the row index.
                q.setColor(Theme.mix(Theme.ACCENT, Theme.ACCENT_2, (float) i / Math.max(1, data.size())));
                q.fill(new RoundRectangle2D.Float(barX, y + 7, w, 12, 6, 6));

                q.setColor(Theme.TEXT);
                q.drawString(GameStats.time(b.seconds()), barX + barW + 10, base);
            }
            q.dispose();
        }
    }

    /** Колонки з підписами: години (0..23) або дні тижня. */
    private static final class Columns extends JComponent {

        /**
         * Its length sets the number of columns. In weekday mode the labels in days assume index 0
         * is Monday.
         */
        private final long[] data;
        private final boolean hours;

        private final String[] days = { Lang.t("пн"), Lang.t("вт"), Lang.t("ср"), Lang.t("чт"), Lang.t("пт"), Lang.t("сб"), Lang.t("нд") };

        Columns(long[] data, boolean hours) {
            this.data = data;
            this.hours = hours;
            setOpaque(false);
            setPreferredSize(new Dimension(700, 82 + 22));
            setMinimumSize(new Dimension(320, 104));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 104));
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D q = (Graphics2D) g.create();
            Theme.smooth(q);

            long max = 1;
            for (long v : data) max = Math.max(max, v);

            int n = data.length;
            // Each column is centred in an equal slot and is at most 26 px wide, with at least 4
            // px of gap.
            float slot = (float) getWidth() / n;
            float bw = Math.min(26f, slot - 4f);
            int top = 4;
            int h = getHeight() - top - 20;

            q.setFont(Theme.SMALL);
            var fm = q.getFontMetrics();

            for (int i = 0; i < n; i++) {
                float x = slot * i + (slot - bw) / 2;
                q.setColor(Theme.INPUT);
                q.fill(new RoundRectangle2D.Float(x, top, bw, h, 6, 6));

                // Bars of 2 px or less are skipped; the column equal to the maximum is drawn in
                // full ACCENT.
                float bh = h * ((float) data[i] / max);
                if (bh > 2) {
                    q.setColor(data[i] == max ? Theme.ACCENT : Theme.mix(Theme.ACCENT_DARK, Theme.ACCENT, 0.5f));
                    q.fill(new RoundRectangle2D.Float(x, top + h - bh, bw, bh, 6, 6));
                }

                // In hour mode only hours 0, 3, 6 … 21 are labelled, so 24 labels do not overlap.
                String label = hours
                        ? (i % 3 == 0 ? String.valueOf(i) : null)
                        : days[i];
                if (label != null) {
                    q.setColor(Theme.TEXT_DIM);
                    q.drawString(label, x + (bw - fm.stringWidth(label)) / 2, getHeight() - 5f);
                }
            }
            q.dispose();
        }
    }

    private static final class Heat extends JComponent {

        /**
         * Each cell is 13 px with a 3 px gap. Seven rows make HEIGHT 7 × 16 = 112, and 53 weeks
         * make a width of 848 px.
         */
        private static final int CELL = 13;
        private static final int GAP = 3;
        private static final int WEEKS = 53;
        static final int HEIGHT = 7 * (CELL + GAP);

        private final Map<LocalDate, Long> byDay;

        Heat(Map<LocalDate, Long> byDay) {
            this.byDay = byDay;
            setOpaque(false);
            setPreferredSize(new Dimension(WEEKS * (CELL + GAP), HEIGHT));
            setMinimumSize(new Dimension(WEEKS * (CELL + GAP), HEIGHT));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, HEIGHT));
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D q = (Graphics2D) g.create();
            Theme.smooth(q);

            long max = 1;
            for (long v : byDay.values()) max = Math.max(max, v);

            LocalDate today = LocalDate.now();
            // Сітка починається з понеділка 52 тижні тому — кожен стовпчик є тижнем.
            LocalDate start = today.minusWeeks(52).minusDays(today.getDayOfWeek().getValue() - 1L);

            for (int week = 0; week < WEEKS; week++) {
                for (int dow = 0; dow < 7; dow++) {
                    LocalDate day = start.plusWeeks(week).plusDays(dow);
                    // Cells after today in the current week's column are left empty.
                    if (day.isAfter(today)) continue;

                    long seconds = byDay.getOrDefault(day, 0L);
                    int x = week * (CELL + GAP);
                    int y = dow * (CELL + GAP);

                    q.setColor(shade(seconds, max));
                    q.fill(new RoundRectangle2D.Float(x, y, CELL, CELL, 4, 4));
                }
            }
            q.dispose();
        }

        /**
         * Days without play get a neutral tone. Others use the square root of their share of the
         * maximum, so a day with a quarter of the maximum sits halfway between ACCENT_DARK and
         * ACCENT.
         */
        private static Color shade(long seconds, long max) {
            if (seconds <= 0) return Theme.mix(Theme.INPUT, Theme.CARD, 0.35f);
            float t = (float) Math.sqrt((double) seconds / max);
            return Theme.mix(Theme.ACCENT_DARK, Theme.ACCENT, Math.min(1f, t));
        }
    }
}
