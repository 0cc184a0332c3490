/*
 * Shows live machine load and whether the memory asked for by game profiles and servers fits into
 * physical memory. The constructor builds a title and a scrolling column, and reload fills that
 * column with two cards: one for the machine and one for the memory plan. A Swing timer runs while
 * the panel is attached to a window. On each tick it calls sample, which reads a Sys snapshot on a
 * background thread and passes the numbers to the three Meter rows through Ui.later. The sampling
 * flag stops a new read from starting while the previous one is still running.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.nio.file.Path;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.Servers;
import renvotor.core.sys.Sys;
import renvotor.util.Lang;

/**
 * Вкладка «Ресурси»: навантаження комп'ютера наживо (процесор, пам'ять, диск теки гри)
 * і скільки пам'яті просять збірки й сервери — чи вистачить її на все, що запущено.
 * Показники оновлюються раз на 2 секунди, лише поки вкладку видно.
 */
public final class ResourcesPanel extends JComponent {

    private final Profiles profiles;
    private final Servers servers;
    private final VersionIndex index;
    private final Settings settings;

    /**
     * Vertical BoxLayout holder for the cards; reload empties and refills it, so it must hold
     * nothing that has to survive a reload.
     */
    private final JPanel column = new JPanel();
    private final Meter cpu = new Meter(Lang.t("Процесор"));
    private final Meter ram = new Meter(Lang.t("Пам'ять"));
    private final Meter disk = new Meter(Lang.t("Диск теки гри"));
    /**
     * Swing Timer's initial delay defaults to its period, so after the panel is attached the first
     * tick arrives about 2 seconds later.
     */
    private final Timer timer = new Timer(2000, e -> sample());
    /**
     * True from the moment a background read starts until its results are applied; sample skips
     * new requests while it is set.
     */
    private boolean sampling;

    public ResourcesPanel(Profiles profiles, Servers servers, VersionIndex index, Settings settings,
                          Consumer<String> log) {
        this.profiles = profiles;
        this.servers = servers;
        this.index = index;
        this.settings = settings;
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));
        JLabel title = new JLabel(Lang.t("Ресурси"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        add(title, BorderLayout.NORTH);
        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        JPanel wrap = new Ui.Column();
        wrap.add(column, BorderLayout.NORTH);
        add(Ui.scroll(wrap), BorderLayout.CENTER);
        // The panel is not showing yet here, so the sample call inside reload returns at once; the
        // meters stay idle until a timer tick or a later reload.
        reload();
    }

    /** Перебудувати картки й одразу зняти показники. */
    public void reload() {
        // Rebuilding from scratch picks up added, removed or edited profiles and servers; the
        // meter objects are reused, so their last values stay visible.
        column.removeAll();
        column.add(machineCard());
        column.add(Box.createVerticalStrut(14));
        column.add(planCard());
        column.add(Box.createVerticalStrut(24));
        column.revalidate();
        column.repaint();
        sample();
    }

    @Override
    public void addNotify() {
        // Starting in addNotify and stopping in removeNotify ties the timer to the panel's
        // presence in a window, so no ticks fire while the panel is detached.
        super.addNotify();
        timer.start();
    }

    @Override
    public void removeNotify() {
        timer.stop();
        super.removeNotify();
    }

    private JComponent machineCard() {
        Ui.Card card = card(Lang.t("ЦЕЙ КОМП'ЮТЕР"));
        // The first line of the model string is the processor name and an optional second line is
        // its clock. For example "X\n3600" becomes "X · 3600 МГц · N потоків"; a blank first line
        // falls back to the generic label.
        String[] model = Sys.cpuModel().split("\n");
        String cpuText = (model[0].isBlank() ? Lang.t("Процесор") : model[0])
                + (model.length > 1 ? "   ·   " + model[1] + Lang.t(" МГц") : "")
                + "   ·   " + Runtime.getRuntime().availableProcessors() + Lang.t(" потоків");
        card.add(label(cpuText, Theme.BODY_B, Theme.TEXT));
        card.add(Box.createVerticalStrut(12));
        // The CPU meter is hidden when Sys reports that load cannot be measured; sample re-applies
        // this check on every tick.
        cpu.setVisible(Sys.cpuMeasurable());
        for (Meter m : new Meter[]{cpu, ram, disk}) {
            card.add(m);
            card.add(Box.createVerticalStrut(10));
        }
        return card;
    }

    /** Знімає показники у фоні (читання процесора може тривати) і показує їх. */
    private void sample() {
        // Skips work while a read is in flight or while the tab is hidden; the timer keeps ticking
        // but each skipped tick costs nothing.
        if (sampling || !isShowing()) return;
        sampling = true;
        // The game directory is resolved on the calling thread before the worker starts, so the
        // worker never touches settings.
        Path dir = settings.resolvedGameDir();
        Thread t = new Thread(() -> {
            Sys.Snapshot s = Sys.sample(dir);
            Ui.later(() -> {
                sampling = false;
                cpu.setVisible(Sys.cpuMeasurable());
                // A negative cpu value makes the meter idle, and Math.max keeps the text at 0%
                // instead of printing a negative percentage.
                cpu.show(s.cpu(), Math.round(Math.max(0, s.cpu()) * 100) + "%");
                // A negative ramLoad or diskLoad marks a failed measurement; the text then
                // explains this and Meter.show puts the bar into idle mode.
                ram.show(s.ramLoad(), s.ramLoad() < 0 ? Lang.t("не вдалося виміряти")
                        : gb(s.usedRamMb()) + Lang.t(" з ") + gb(s.totalRamMb()));
                disk.show(s.diskLoad(), s.diskLoad() < 0 ? Lang.t("не вдалося виміряти")
                        : Lang.t("вільно ") + gb(s.diskFreeMb()) + Lang.t(" з ") + gb(s.diskTotalMb()));
            });
        }, "resources-sample");
        t.setDaemon(true);
        t.start();
    }

    /** Пам'ять, яку просять збірки й сервери, проти фізичної. */
    private JComponent planCard() {
        Ui.Card card = card(Lang.t("ПАМ'ЯТЬ ЗБІРОК І СЕРВЕРІВ"));
        // Total physical memory, which may be zero or negative when unknown; a non-positive total
        // disables the shortage warning below.
        int total = Sys.quick(settings.resolvedGameDir()).totalRamMb();
        int biggest = 0;
        for (Profile p : profiles.sorted()) {
            // A profile with no RAM of its own (0 or less) uses the global setting, so the row
            // shows the memory it would actually request.
            int mb = p.ramMb > 0 ? p.ramMb : settings.ramMb;
            biggest = Math.max(biggest, mb);
            card.add(line(p.name, (p.versionId.isBlank() ? "" : p.versionId + "   ·   ") + gb(mb), Theme.TEXT_SOFT));
        }
        int running = 0;
        for (ServerInstance s : servers.sorted()) {
            boolean on = servers.isRunning(s.id);
            // Only running servers count toward the total; stopped ones are listed in the dim
            // colour but add nothing.
            if (on) running += s.ramMb;
            card.add(line(Lang.t("Сервер «") + s.name + "»", gb(s.ramMb) + "   ·   "
                    + (on ? Lang.t("працює") : Lang.t("зупинений")), on ? Theme.ACCENT : Theme.TEXT_DIM));
        }
        if (profiles.sorted().isEmpty() && servers.sorted().isEmpty())
            card.add(label(Lang.t("Ще немає ні збірок, ні серверів."), Theme.SMALL, Theme.TEXT_DIM));

        card.add(Box.createVerticalStrut(10));
        // Assumes one profile runs at a time, so the worst case is every running server plus the
        // largest profile. Example: servers of 4096 and 2048 MB are running and the largest
        // profile is 6144 MB, so need is 12288 MB; with 8192 MB physical, tight is true and the
        // text turns red.
        int need = running + biggest;
        boolean tight = total > 0 && need > total;
        card.add(label("<html><body width='600'>" + Lang.t("Запущені сервери беруть ") + gb(running)
                + Lang.t("; разом із найбільшою збіркою — ") + gb(need)
                + (total > 0 ? Lang.t(" з ") + gb(total) + Lang.t(" фізичної пам'яті.") : ".")
                + (tight ? Lang.t(" Пам'яті не вистачить: зменште пам'ять збірки чи сервера або зупиніть сервер.") : "")
                + "</body></html>", Theme.SMALL, tight ? Theme.DANGER : Theme.TEXT_SOFT));

        long installed = 0;
        // Counts every index entry whose installed() is true, as a long to match the accumulator.
        for (VersionEntry v : index.all()) if (v.installed()) installed++;
        card.add(Box.createVerticalStrut(6));
        card.add(label(Lang.t("Встановлено версій гри: ") + installed, Theme.SMALL, Theme.TEXT_DIM));
        return card;
    }

    private static String gb(long mb) {
        // Shifting left by 20 multiplies megabytes by 1048576 to get bytes, done on a long so
        // large values do not overflow; for example, 4096 becomes 4294967296 bytes for humanBytes.
        return Theme.humanBytes(mb << 20);
    }

    /**
     * Builds a vertical card with padding and a dim caption, so each caller only appends its rows.
     */
    private static Ui.Card card(String caption) {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.add(label(caption, Theme.SMALL_B, Theme.TEXT_DIM));
        card.add(Box.createVerticalStrut(10));
        return card;
    }

    private static JComponent line(String name, String value, java.awt.Color color) {
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the row height at 24 so BoxLayout does not stretch it vertically inside the card,
        // while the width can grow freely.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
        row.add(label(name, Theme.BODY, Theme.TEXT));
        row.add(Box.createHorizontalGlue());
        row.add(label(value, Theme.SMALL, color));
        return row;
    }

    private static JLabel label(String text, java.awt.Font font, java.awt.Color color) {
        JLabel l = new JLabel(text);
        l.setFont(font);
        l.setForeground(color);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    /** Назва, значення й смужка заповнення 0..1. */
    private static final class Meter extends JPanel {
        /**
         * Holds a single space at first so the row keeps its text height before the first value
         * arrives.
         */
        final JLabel value = label(" ", Theme.SMALL, Theme.TEXT_SOFT);
        final Ui.Bar bar = new Ui.Bar();

        Meter(String name) {
            setOpaque(false);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setAlignmentX(LEFT_ALIGNMENT);
            JPanel top = new JPanel();
            top.setOpaque(false);
            top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
            top.setAlignmentX(LEFT_ALIGNMENT);
            top.add(label(name, Theme.BODY, Theme.TEXT));
            top.add(Box.createHorizontalGlue());
            top.add(value);
            add(top);
            add(Box.createVerticalStrut(5));
            bar.setAlignmentX(LEFT_ALIGNMENT);
            bar.setPreferredSize(new Dimension(200, 8));
            // The bar starts in idle mode and stays there until show receives a non-negative load.
            bar.idle();
            add(bar);
        }

        /**
         * Takes a load between 0 and 1, where any negative value means unknown and leaves the bar
         * idle while the text still updates.
         */
        void show(double load, String text) {
            value.setText(text);
            if (load >= 0) bar.setValue((float) load);
            else bar.idle();
        }
    }
}
