/*
 * Shows the launcher's local Minecraft servers as clickable cards, with controls for the selected
 * server, its console, and a row for typing server commands. A one-second Swing timer runs only
 * while the panel is in a window, and only acts while it is showing. On each tick it calls
 * refreshControls. That method works out each server's state through stateOf: starting while a
 * start is in progress, running or starting from a live process, or running from an orphan PID. It
 * rebuilds the list with reload only when the combined state value changes. Selecting a server
 * detaches the console from the previous process and replays the new one's history. Starts and
 * outside checks run on daemon threads and report back through Ui.later.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.ai.ServerAdmin;
import renvotor.core.cloud.CloudSync;
import renvotor.core.drive.DrivePack;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.server.AddressCheck;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerProcess;
import renvotor.core.server.ServerProperties;
import renvotor.core.server.ServerRunner;
import renvotor.core.server.Servers;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * «Сервер» — свій Minecraft-сервер на цьому компʼютері. Угорі — список
 * серверів і кнопки керування вибраним, нижче — його консоль і рядок
 * для команд.
 *
 * Стан сервера в списку і на кнопці береться з процесу, що живе в
 * {@link Servers} незалежно від вікна.
 */
public final class ServersPanel extends JComponent
{
    /**
     * Upper bound for the buffer deque. The text area may grow to MAX_LINES + 200 lines before
     * append rebuilds it from the buffer.
     */
    private static final int MAX_LINES = 1500;

    private final Servers servers;
    private final VersionIndex index;
    private final Settings settings;
    /**
     * Receives user-facing messages. startServer's failure path calls it directly on its worker
     * thread, so it is called from more than one thread.
     */
    private final Consumer<String> log;

    /** Хмара — потрібна, щоб видаляти сервери з Drive. */
    public CloudSync cloud;

    /**
     * Holds the server cards and the struts between them. reload throws this content away and
     * rebuilds it each time.
     */
    private final JPanel list = new JPanel();
    /**
     * Shows the number of servers with a unit suffix, or empty text when there are none.
     */
    private final JLabel counter = new JLabel();

    /**
     * Holds HTML set by refreshControls with the name, version and coloured state. copyAddress
     * overwrites it, but the next refresh with a server selected writes it again.
     */
    private final JLabel status = new JLabel(Lang.t("Сервер не вибрано"));
    /**
     * A single space instead of empty text keeps the label one line tall when no server is
     * selected.
     */
    private final JLabel address = new JLabel(" ");
    /**
     * Each control button is built with a null action. controls() binds the real handler later
     * with setAction.
     */
    private final Ui.Btn runButton =
            new Ui.Btn(Lang.t("Запустити"), Ui.Kind.PRIMARY, null);
    private final Ui.Btn infoButton =
            new Ui.Btn(Lang.t("Інформація"), Ui.Kind.SOFT, null);
    private final Ui.Btn outsideButton =
            new Ui.Btn(Lang.t("Перевірити ззовні"), Ui.Kind.SOFT, null);
    private final Ui.Btn copyButton =
            new Ui.Btn(Lang.t("Копіювати адресу"), Ui.Kind.SOFT, null);
    private final Ui.Btn settingsButton =
            new Ui.Btn(Lang.t("Налаштування"), Ui.Kind.SOFT, null);
    private final Ui.Btn folderButton =
            new Ui.Btn(Lang.t("Тека"), Ui.Kind.GHOST, null);
    private final Ui.Btn deleteButton =
            new Ui.Btn(Lang.t("Видалити"), Ui.Kind.GHOST, null);
    private final Ui.Btn migrateButton =
            new Ui.Btn(Lang.t("Інша версія…"), Ui.Kind.GHOST, null);

    /**
     * Enter in this field and the Send button both call sendCommand. refreshControls enables the
     * field only while a live process exists.
     */
    private final Ui.Field command =
            new Ui.Field(Lang.t("команда серверу, наприклад: say привіт"), 30);
    private final Ui.Btn sendButton =
            new Ui.Btn(Lang.t("Надіслати"), Ui.Kind.SOFT, null);

    /**
     * Read-only view of the console. Its text is rebuilt from buffer whenever it grows too long.
     */
    private final JTextArea console = new JTextArea();
    /**
     * The most recent console lines, at most MAX_LINES of them. Only append's Ui.later callback
     * and select touch it.
     */
    private final Deque<String> buffer = new ArrayDeque<>();

    /**
     * A javax.swing.Timer fires on the event thread. The isShowing check skips work while the
     * panel is hidden, such as behind another tab.
     */
    private final Timer poll = new Timer(1000, e ->
    {
        if (isShowing()) refreshControls();
    });

    /**
     * The server the controls act on. It may be null, and every action checks for that before
     * using it.
     */
    private ServerInstance selected;
    /**
     * True from the moment startServer begins until its result is handled. While set, toggleRun
     * and checkOutside return at once and the run button is disabled.
     */
    private volatile boolean busy;
    /** The server whose start is in progress while busy is set. */
    private ServerInstance starting;
    /** True while an outside check is running. */
    private boolean checking;

    /**
     * Builds the header and centre first, because reload fills the list that centre() sets up.
     * selectFirst then calls reload a second time through select.
     */
    public ServersPanel(Servers servers, VersionIndex index,
                        Settings settings, Consumer<String> log)
    {
        this.servers = servers;
        this.index = index;
        this.settings = settings;
        this.log = log;

        setOpaque(false);
        setLayout(new BorderLayout(0, 12));

        add(header(), BorderLayout.NORTH);
        add(centre(), BorderLayout.CENTER);

        reload();
        selectFirst();
    }

    /* ============================== каркас ============================== */

    private JComponent header()
    {
        // Title row with the counter, the AI admin, import and new-server buttons, and a hint
        // below it. Each row's maximum height stops BoxLayout from stretching it vertically.
        JPanel box = new JPanel();
        box.setOpaque(false);
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

        JLabel title = new JLabel(Lang.t("Сервер"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        row.add(title);
        row.add(Box.createHorizontalStrut(12));

        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        row.add(counter);
        row.add(Box.createHorizontalGlue());

        Ui.Btn ai = new Ui.Btn(Lang.t("ШІ-адмін"), Ui.Kind.SOFT, this::askAdmin);
        ai.fixed(150, 40).font(Theme.SMALL_B);
        row.add(ai);
        row.add(Box.createHorizontalStrut(10));

        Ui.Btn importServer = new Ui.Btn(Lang.t("Імпорт…"), Ui.Kind.SOFT, this::importServer);
        importServer.fixed(130, 40).font(Theme.SMALL_B);
        importServer.setToolTipText(Lang.t(
                "Світ або вся тека сервера з архіву — наприклад, завантажені з Aternos"));
        row.add(importServer);
        row.add(Box.createHorizontalStrut(10));

        Ui.Btn add = new Ui.Btn(Lang.t("Новий сервер"), Ui.Kind.PRIMARY, this::createServer);
        add.fixed(190, 40);
        row.add(add);
        box.add(row);

        box.add(Box.createVerticalStrut(8));
        // The HTML body with a fixed width lets the hint wrap instead of widening the window. The
        // HTML markup sits inside the translated pieces.
        JLabel hint = new JLabel(Lang.t(
                "<html><body style='width:760px'>Сервер працює на цьому комп'ютері: ")
                + Lang.t("лаунчер ставить його, тримає консоль і дає адресу для гравців.")
                + "</body></html>");
        hint.setFont(Theme.SMALL);
        hint.setForeground(Theme.TEXT_DIM);
        hint.setAlignmentX(LEFT_ALIGNMENT);
        box.add(hint);
        return box;
    }

    private JComponent centre()
    {
        // The list part and the controls go NORTH, so the console card in CENTER takes all
        // remaining height. The command row sits at the bottom.
        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.setOpaque(false);

        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));

        // Картки не тягнуться на весь рядок — тримають свою висоту.
        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.add(list, BorderLayout.NORTH);

        JScrollPane scroller = Ui.scroll(holder);
        scroller.setPreferredSize(new Dimension(700, 172));

        JPanel listPart = new JPanel(new BorderLayout(0, 10));
        listPart.setOpaque(false);
        listPart.add(scroller, BorderLayout.CENTER);
        listPart.add(controls(), BorderLayout.SOUTH);
        // The scroller has a fixed preferred height, so a long list scrolls instead of pushing the
        // console down.
        panel.add(listPart, BorderLayout.NORTH);

        panel.add(consoleCard(), BorderLayout.CENTER);
        panel.add(commandRow(), BorderLayout.SOUTH);
        return panel;
    }

    private JComponent controls()
    {
        // Two rows in a card of fixed height, 112 pixels. The top row holds run, status/address,
        // info, outside check and copy. The bottom row holds settings, folder and migrate, then
        // glue, then delete.
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
        card.setPreferredSize(new Dimension(700, 112));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 112));

        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
        top.setAlignmentX(LEFT_ALIGNMENT);
        top.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));

        JPanel bottom = new JPanel();
        bottom.setOpaque(false);
        bottom.setLayout(new BoxLayout(bottom, BoxLayout.X_AXIS));
        bottom.setAlignmentX(LEFT_ALIGNMENT);
        bottom.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));

        runButton.fixed(160, 40);
        // Handlers are attached here because the field initialisers pass null as the action.
        runButton.setAction(this::toggleRun);
        top.add(runButton);
        top.add(Box.createHorizontalStrut(14));

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        status.setFont(Theme.BODY_B);
        status.setForeground(Theme.TEXT);
        status.setAlignmentX(LEFT_ALIGNMENT);
        address.setFont(Theme.SMALL);
        address.setForeground(Theme.TEXT_DIM);
        address.setAlignmentX(LEFT_ALIGNMENT);
        text.add(status);
        text.add(Box.createVerticalStrut(4));
        text.add(address);
        top.add(text);
        // The glue pushes the info, outside-check and copy buttons to the right edge of the top
        // row.
        top.add(Box.createHorizontalGlue());

        infoButton.fixed(140, 36).font(Theme.SMALL_B);
        infoButton.setAction(this::showInfo);
        top.add(infoButton);
        top.add(Box.createHorizontalStrut(8));

        outsideButton.fixed(180, 36).font(Theme.SMALL_B);
        outsideButton.setAction(this::checkOutside);
        top.add(outsideButton);
        top.add(Box.createHorizontalStrut(8));

        copyButton.fixed(180, 36).font(Theme.SMALL_B);
        copyButton.setAction(this::copyAddress);
        top.add(copyButton);

        settingsButton.fixed(150, 36).font(Theme.SMALL_B);
        settingsButton.setAction(this::openSettings);
        folderButton.fixed(110, 36).font(Theme.SMALL_B);
        folderButton.setAction(this::openFolder);
        deleteButton.fixed(120, 36).font(Theme.SMALL_B);
        deleteButton.setAction(this::deleteServer);

        bottom.add(settingsButton);
        bottom.add(Box.createHorizontalStrut(8));
        bottom.add(folderButton);
        bottom.add(Box.createHorizontalStrut(8));
        migrateButton.fixed(140, 36).font(Theme.SMALL_B);
        migrateButton.setToolTipText(Lang.t(
                "Новий сервер на іншій версії чи ядрі — світи, гравці й моди переїдуть"));
        migrateButton.setAction(this::migrateServer);
        bottom.add(migrateButton);
        // The glue keeps delete at the far right, apart from the other buttons.
        bottom.add(Box.createHorizontalGlue());
        bottom.add(deleteButton);

        card.add(top);
        card.add(Box.createVerticalStrut(10));
        card.add(bottom);
        return card;
    }

    private JComponent consoleCard()
    {
        // Word wrap is off, so long lines without spaces, such as stack traces or paths, still
        // wrap at any character.
        console.setEditable(false);
        console.setLineWrap(true);
        console.setWrapStyleWord(false);
        console.setFont(Theme.MONO);
        console.setBackground(Theme.INPUT);
        console.setForeground(Theme.TEXT_SOFT);
        console.setCaretColor(Theme.ACCENT);
        console.setSelectionColor(Theme.alpha(Theme.ACCENT, 70));
        console.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

        Ui.Card card = new Ui.Card().bg(Theme.INPUT);
        card.setLayout(new BorderLayout());
        card.add(Ui.scroll(console), BorderLayout.CENTER);
        return card;
    }

    private JComponent commandRow()
    {
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

        command.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        // Enter in the field runs the same sendCommand as the Send button.
        command.addActionListener(e -> sendCommand());
        row.add(command);
        row.add(Box.createHorizontalStrut(8));

        sendButton.fixed(140, 38).font(Theme.SMALL_B);
        sendButton.setAction(this::sendCommand);
        row.add(sendButton);
        return row;
    }

    /* ============================== список ============================== */

    public void reload()
    {
        // The current state value is recorded before rebuilding. The refreshControls call at the
        // end then sees no change and does not start reload again. It only reloads once more if a
        // state changes in between.
        renderedState = shownStates();
        list.removeAll();

        // The order from sorted() is the display order, and selectFirst picks its first element.
        java.util.List<ServerInstance> all = servers.sorted();
        counter.setText(all.isEmpty() ? "" : all.size() + Lang.t(" шт."));

        if (all.isEmpty())
        {
            JLabel none = new JLabel(Lang.t(
                    "Ще немає жодного сервера. Натисніть «Новий сервер» — ")
                    + Lang.t("лаунчер завантажить його й підготує теку."));
            none.setFont(Theme.BODY);
            none.setForeground(Theme.TEXT_DIM);
            none.setBorder(BorderFactory.createEmptyBorder(20, 4, 4, 4));
            none.setAlignmentX(LEFT_ALIGNMENT);
            list.add(none);
        }
        else
        {
            for (ServerInstance instance : all)
            {
                // Highlighting compares ids, not references, so the selected server is matched by
                // identity of record.
                Card card = new Card(instance,
                        selected != null && instance.id.equals(selected.id));
                card.setAlignmentX(LEFT_ALIGNMENT);
                list.add(card);
                // A strut follows every card, including the last one.
                list.add(Box.createVerticalStrut(8));
            }
        }
        list.revalidate();
        list.repaint();
        // Updates the buttons and labels for the rebuilt list.
        refreshControls();
    }

    private void selectFirst()
    {
        // Does nothing when the list is empty, so a selection already set to null stays null.
        java.util.List<ServerInstance> all = servers.sorted();
        if (!all.isEmpty()) select(all.get(0));
    }

    private void select(ServerInstance instance)
    {
        // Clearing the buffer and the text area before attaching means the console shows only the
        // newly selected server's output.
        selected = instance;
        buffer.clear();
        console.setText("");

        // the same server clicked again replays its history into the cleared console
        if (listened != null) listened.listen(null);
        // Clearing listened defeats attach's early return when the same process is selected again,
        // so its history is replayed.
        listened = null;
        // A stopped server has no running process, so attach receives null and only detaches.
        attach(instance == null ? null : servers.running(instance.id));
        // Rebuilds the cards so the highlight moves to the new selection.
        reload();
    }

    /** Процес, чиї рядки зараз ідуть у консоль. */
    private ServerProcess listened;

    /**
     * Під'єднує консоль до процесу: спершу його історія, далі живі рядки. Попередній процес
     * від консолі від'єднується, щоб його рядки не змішувались із рядками вибраного.
     */
    private void attach(ServerProcess process)
    {
        // refreshControls calls attach on every poll while the server is alive. This identity
        // check keeps the history from being replayed every second.
        if (process == listened) return;
        if (listened != null) listened.listen(null);
        listened = process;
        if (process == null) return;
        // History and live lines both go through append, so they reach the console in the order
        // they are queued.
        for (String old : process.history()) append(old);
        // далі нові рядки приходять через listen
        process.listen(this::append);
    }

    /** Додає рядок у консоль. Виклик — на будь-якому потоці. */
    private void append(String line)
    {
        // Every change to the buffer and the text area happens inside this callback. Example: with
        // each line ending in a newline, 1700 appended lines give a line count of 1701. That
        // exceeds 1700 and resets the area to the 1500 buffered lines, so a rebuild happens about
        // once every 200 lines.
        Ui.later(() ->
        {
            // Lines are dropped from the front, so the newest MAX_LINES lines remain.
            buffer.addLast(line);
            while (buffer.size() > MAX_LINES) buffer.removeFirst();

            console.append(line + "\n");
            // JTextArea сам не обрізає — тримаємо трохи більше за буфер,
            // щоб не перебудовувати текст на кожному рядку
            if (console.getLineCount() > MAX_LINES + 200)
            {
                StringBuilder whole = new StringBuilder(buffer.size() * 64);
                for (String value : buffer) whole.append(value).append('\n');
                console.setText(whole.toString());
            }
            // Moving the caret to the end makes the scroll pane follow the newest line.
            console.setCaretPosition(console.getDocument().getLength());
        });
    }

    /* ============================== стан ============================== */

    /**
     * Стан, відбитий на екрані. Список перебудовуємо лише тоді, коли стан
     * справді змінився, а не на кожному опитуванні.
     */
    private int renderedState = -1;

    /**
     * Оновлює стан кнопок. Викликається по таймеру та після кожної дії,
     * тож процес, що впав сам собою, помітно за секунду.
     */
    private void refreshControls()
    {
        // alive means a process the launcher still controls. orphan is looked up only when there
        // is none, and 0 means no orphan. isUp is true for either case.
        boolean hasServer = selected != null;
        boolean alive = hasServer && servers.isRunning(selected.id);
        // процес, запущений без кліку (автоперезапуск, розклад), теж показуємо в консолі
        if (alive && !busy) attach(servers.running(selected.id));
        long orphan = hasServer && !alive ? servers.orphanPid(selected) : 0;
        boolean isUp = alive || orphan != 0;

        // стан змінився — перемалювати картки: і вибраного сервера, і того, що запустився
        // чи впав без кліку, поки вибрано інший
        int state = hasServer ? stateOf(selected) : STOPPED;
        int shown = shownStates();
        // When the list state has changed, reload rebuilds it and calls this method again. That
        // nested call sees matching values and does the button update, so this call returns.
        if (shown != renderedState)
        {
            renderedState = shown;
            reload();  // reload сам покличе refreshControls
            return;
        }

        // While busy the run button is disabled and reads "starting". Otherwise it offers Stop
        // with the danger style whenever the server is up, including an orphan.
        runButton.setOn(hasServer && !busy);
        runButton.setText(busy ? Lang.t("Стартуємо…")
                : isUp ? Lang.t("Зупинити") : Lang.t("Запустити"));
        runButton.setKind(isUp ? Ui.Kind.DANGER : Ui.Kind.PRIMARY);

        infoButton.setOn(hasServer);
        // The outside check is blocked during a start and while another check runs.
        outsideButton.setOn(hasServer && !busy && !checking);
        copyButton.setOn(hasServer);
        // Settings, migrate and delete are refused while the server is up in any form, whether
        // live or orphan.
        settingsButton.setOn(hasServer && !isUp);
        folderButton.setOn(hasServer);
        migrateButton.setOn(hasServer && !isUp);
        deleteButton.setOn(hasServer && !isUp);
        // Commands need a live process the launcher holds. An orphan cannot receive them.
        command.setEnabled(alive);
        sendButton.setOn(alive);

        if (!hasServer)
        {
            status.setText(Lang.t("Сервер не вибрано"));
            address.setText(" ");
            return;
        }

        // If isRunning reports false but the state is RUNNING, the text says the server carries
        // over from the launcher's previous run.
        String statusText = state == STARTING ? Lang.t("запускається")
                : state == RUNNING
                ? (alive ? Lang.t("працює")
                : Lang.t("працює з попереднього запуску лаунчера"))
                : Lang.t("зупинено");

        // nobr keeps the status on one line. The name and version are escaped because they end up
        // inside HTML.
        status.setText("<html><nobr>"
                + escape(selected.name) + "   &middot;   "
                + escape(selected.versionText()) + "   &middot;   "
                + "<font color='" + hex(stateColour(state)) + "'>"
                + escape(statusText) + "</font></nobr></html>");
        address.setText(addressText(selected, isUp));
    }

    private static final int STOPPED = 0, STARTING = 1, RUNNING = 2;

    /** Стани всіх карток списку одним числом. */
    private int shownStates()
    {
        // Starting from the server count means adding or removing a server changes the value as
        // well. Example: two servers, RUNNING then STOPPED, give 2·31+2=64, then 64·31+0=1984.
        int all = servers.all().size();
        for (ServerInstance instance : servers.all()) all = all * 31 + stateOf(instance);
        return all;
    }

    /** Один стан на весь список і на кнопку — щоб не було розбіжностей. */
    private int stateOf(ServerInstance instance)
    {
        // Gives one answer to both the list and the controls. A null instance counts as STOPPED.
        if (instance == null) return STOPPED;
        // busy covers the whole panel. Only the server being started is reported as starting,
        // even if another one is selected meanwhile.
        if (busy && starting != null && starting.id.equals(instance.id)) return STARTING;

        // A live process is STARTING until it reports ready, then RUNNING.
        ServerProcess process = servers.running(instance.id);
        if (process != null && process.alive())
            return process.ready() ? RUNNING : STARTING;

        // процес лаунчер покинув — сервер, можливо, живий досі
        return servers.orphanPid(instance) != 0 ? RUNNING : STOPPED;
    }

    /**
     * STOPPED and any unknown value fall through to the dim text colour.
     */
    private static java.awt.Color stateColour(int state)
    {
        switch (state)
        {
            case STARTING: return Theme.AMBER;
            case RUNNING: return Theme.ACCENT;
            default: return Theme.TEXT_DIM;
        }
    }

    private static String hex(java.awt.Color c)
    {
        // Builds a CSS colour for the HTML status. Example: Color(255,128,0) gives "#ff8000".
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    private static String escape(String text)
    {
        // The ampersand is replaced first. Otherwise the '&' in '&lt;' and '&gt;' would be escaped
        // a second time. Null becomes an empty string.
        return text == null ? ""
                : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /* ============================== адреса ============================== */

    private int portOf(ServerInstance instance)
    {
        // Reads server-port from the server's server.properties, with 25565 as the default. The
        // same default applies when the file cannot be read.
        try
        {
            return ServerProperties.read(instance.path()).getInt("server-port", 25565);
        }
        catch (IOException e)
        {
            return 25565;
        }
    }

    /**
     * Найкраща відома адреса для гравців: перевірена зовнішня адреса
     * запущеного сервера, потім своя, автоматична, DNS-ім'я, а за браком
     * усього — адреса в локальній мережі.
     */
    private String bestAddress(ServerInstance instance)
    {
        // Checked in order: the process's verified external address, the custom address, the
        // automatic address, the DNS name, then the LAN address. The first two are returned as
        // they are. The others get the port appended, for example "myhost" becomes "myhost:25565".
        int port = portOf(instance);

        ServerProcess running = servers.running(instance.id);
        if (running != null && running.externalAddress() != null)
            return running.externalAddress();

        if (!instance.customAddress.isBlank()) return instance.customAddress;

        if (!instance.autoAddress.isBlank())
            return instance.autoAddress + ":" + port;

        String fqdn = instance.dnsFullHost();
        if (!fqdn.isEmpty()) return fqdn + ":" + port;

        // When no LAN address is found, falls back to localhost.
        String lan = ServerRunner.localAddress();
        return (lan != null ? lan : "localhost") + ":" + port;
    }

    /**
     * Unlike bestAddress, this ignores customAddress and takes the host name from autoAddress
     * first, then dnsFullHost.
     */
    private String addressText(ServerInstance instance, boolean up)
    {
        int port = portOf(instance);
        String fqdn = !instance.autoAddress.isBlank()
                ? instance.autoAddress : instance.dnsFullHost();

        // A stopped server shows "port 25565 · last start" or "host:25565 · last start", depending
        // on whether a host name exists.
        if (!up)
        {
            String where = fqdn.isEmpty() ? Lang.t("порт ") + port
                    : fqdn + ":" + port;
            return where + "   ·   " + instance.lastStartedText();
        }

        StringBuilder out = new StringBuilder();
        ServerProcess process = servers.running(instance.id);
        String verified = process == null ? null : process.externalAddress();

        // A running server lists a players' address first, if one is known. An unverified host
        // name gets a note that it is still being pointed to this machine. After that come
        // localhost and the LAN address.
        if (verified != null)
            out.append(Lang.t("для гравців: ")).append(verified).append("   ·   ");
        else if (!fqdn.isEmpty())
            out.append(Lang.t("для гравців: ")).append(fqdn).append(':').append(port)
                    .append(Lang.t(" (наводимо на вашу адресу…)")).append("   ·   ");

        out.append(Lang.t("вам самим: localhost:")).append(port);
        String lan = ServerRunner.localAddress();
        if (lan != null) out.append(Lang.t("   ·   у вашій мережі: ")).append(lan).append(':').append(port);
        return out.toString();
    }

    /**
     * Копіює адресу. Якщо їх кілька — питає яку: для гравця з цього
     * ж комп'ютера годиться localhost, а другу з інтернету потрібна
     * зовнішня адреса.
     */
    private void copyAddress()
    {
        // The options always include localhost. So when no LAN or external address exists, there
        // is exactly one option and it is copied without a dialog. A cancelled dialog returns
        // null.
        if (selected == null) return;

        java.util.List<Dialogs.Choice> options = addressChoices(selected);
        String chosen = options.size() == 1
                ? options.get(0).value()
                : Dialogs.choose(SwingUtilities.getWindowAncestor(this),
                Lang.t("Яку адресу скопіювати?"),
                Lang.t("Для гри з цього ж комп'ютера годиться лише localhost: ")
                        + Lang.t("зовнішню адресу роутер зазвичай не пускає назад у власну мережу."),
                options);
        if (chosen == null) return;

        OS.copyToClipboard(chosen);
        log.accept(Lang.t("Адресу скопійовано: ") + chosen);
        // Shows only until the next refresh, at most about a second later, because refreshControls
        // rewrites the status whenever a server is selected.
        status.setText(Lang.t("Скопійовано: ") + chosen);
    }

    /**
     * Builds options in the order localhost, LAN, then one external address. The external address
     * uses the same fallback chain as bestAddress, without its LAN step.
     */
    private java.util.List<Dialogs.Choice> addressChoices(ServerInstance instance)
    {
        int port = portOf(instance);
        java.util.List<Dialogs.Choice> options = new java.util.ArrayList<>();

        options.add(new Dialogs.Choice(
                "localhost:" + port, Lang.t("вам самим, на цьому комп'ютері")));

        String lan = ServerRunner.localAddress();
        if (lan != null)
            options.add(new Dialogs.Choice(
                    lan + ":" + port, Lang.t("для тих, хто в одній мережі з вами")));

        ServerProcess process = servers.running(instance.id);
        String external = process == null ? null : process.externalAddress();
        if (external == null && !instance.customAddress.isBlank())
            external = instance.customAddress;
        if (external == null && !instance.autoAddress.isBlank())
            external = instance.autoAddress + ":" + port;
        if (external == null && !instance.dnsFullHost().isEmpty())
            external = instance.dnsFullHost() + ":" + port;

        if (external != null)
            options.add(new Dialogs.Choice(external, Lang.t("для друзів з інтернету")));

        return options;
    }

    /* ============================== дії ============================== */

    private void createServer()
    {
        // The dialog returns null when nothing was created, and the selection then stays as it
        // was.
        ServerInstance created = NewServerDialog.show(
                SwingUtilities.getWindowAncestor(this), index, servers, settings, log);
        if (created != null) select(created);
    }

    private void importServer()
    {
        // Only zip archives are offered. A cancelled picker returns null.
        java.nio.file.Path archive = FilePicker.open(this,
                Lang.t("Архів світу чи сервера (наприклад, з Aternos)"), "zip");
        if (archive == null) return;

        ServerInstance made = NewServerDialog.importFrom(
                SwingUtilities.getWindowAncestor(this), index, servers, settings, log, archive);
        if (made != null) select(made);
    }

    private void migrateServer()
    {
        if (selected == null) return;
        // On success the copy created on another version becomes the selection, and the original
        // stays in the list.
        ServerInstance made = NewServerDialog.migrate(
                SwingUtilities.getWindowAncestor(this), index, servers, settings, log, selected);
        if (made != null) select(made);
    }

    private void toggleRun()
    {
        // This one button stops a live process, ends an orphan, or starts the server, tried in
        // that order.
        if (selected == null || busy) return;

        ServerProcess process = servers.running(selected.id);
        if (process != null && process.alive())
        {
            // Refreshes right away. If the process is still shutting down, the next poll picks up
            // the change.
            process.stop();
            refreshControls();
            return;
        }

        // сервер — окремий процес: лаунчер міг перезапуститись, а сервер
        // досі працює; надіслати йому команду вже не можна, лише завершити
        long orphan = servers.orphanPid(selected);
        // An orphan can only be ended, after the user confirms, and reload then shows it as
        // stopped.
        if (orphan != 0)
        {
            boolean stop = Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Сервер уже працює"),
                    Lang.t("Він лишився від попереднього запуску лаунчера (процес ")
                            + orphan + Lang.t("), тому попросити його зберегтися командою вже не можна.\n")
                            + Lang.t("Завершити його? Світ збережеться станом на останнє автозбереження."),
                    Lang.t("Зупинити"));
            if (!stop) return;

            servers.killOrphan(selected);
            log.accept(Lang.t("Завершено процес сервера ") + orphan + ".");
            reload();
            return;
        }

        // The start dialog receives the best-known address. A negative answer stops the start
        // after the settings are saved.
        if (selected.warnBeforeStart)
        {
            boolean ready = StartServerDialog.show(
                    SwingUtilities.getWindowAncestor(this),
                    selected, bestAddress(selected), log);
            servers.save();  // зберігаємо хоч би чим закінчився діалог
            if (!ready) return;
        }

        startServer(selected);
    }

    private void startServer(ServerInstance target)
    {
        // starting is written before the volatile busy, so whenever busy is seen as true, starting
        // already names the target. It is not reset afterwards, and stateOf ignores it once busy
        // is false.
        starting = target;
        busy = true;
        refreshControls();
        append(Lang.t("Запускаємо сервер ") + target.name + " (" + target.versionId + ")…");

        // Adapts start progress to this panel. Status text is posted to the event thread, byte
        // counts are ignored, and log lines go into the console.
        Progress progress = new Progress()
        {
            @Override public void status(String text) { Ui.later(() -> ServersPanel.this.status.setText(text)); }
            @Override public void bytes(long done, long total) { }
            @Override public void log(String line) { ServersPanel.this.append(line); }
        };

        Thread worker = new Thread(() ->
        {
            try
            {
                // The start runs on this worker thread, keeping the window responsive while the
                // server is prepared.
                ServerProcess process = ServerRunner.start(target, servers, index, settings, progress);
                Ui.later(() ->
                {
                    busy = false;
                    // If the user picked another server during the start, the console stays on
                    // that one. The poll attaches this process when its server is selected again.
                    if (selected != null && selected.id.equals(target.id))
                        attach(process);
                    log.accept(Lang.t("Сервер «") + target.name + Lang.t("» запущено."));
                    reload();
                });
            }
            catch (Exception e)
            {
                // Some exceptions carry no message, so toString gives at least the exception type.
                String reason = e.getMessage() == null ? e.toString() : e.getMessage();
                log.accept(Lang.t("Сервер не запустився: ") + reason);
                Ui.later(() ->
                {
                    busy = false;
                    append(Lang.t("ПОМИЛКА: ") + reason);
                    refreshControls();
                    Dialogs.info(SwingUtilities.getWindowAncestor(this),
                            Lang.t("Не вдалося запустити сервер"), reason);
                });
            }
        }, "server-start");
        // A daemon thread does not keep the JVM running if the launcher exits during a start.
        worker.setDaemon(true);
        worker.start();
    }

    private void sendCommand()
    {
        // Does nothing without a live process or with blank input. The field is cleared only after
        // the trimmed text is sent.
        if (selected == null) return;
        ServerProcess process = servers.running(selected.id);
        if (process == null || !process.alive()) return;

        String text = command.getText().trim();
        if (text.isEmpty()) return;

        process.send(text);
        command.setText("");
    }

    /**
     * Перевіряє у фоновому потоці, чи видно сервер з інтернету за
     * найкращою відомою адресою, і показує результат.
     */
    private void checkOutside()
    {
        // The server, address, port and running flag are captured here on the event thread.
        // Changing the selection during the check does not affect it.
        if (selected == null || busy) return;

        ServerInstance server = selected;
        String shown = bestAddress(server);
        int port = portOf(server);
        boolean alive = servers.isRunning(server.id);

        // The checking flag keeps refreshControls from enabling the button again before the result
        // arrives.
        checking = true;
        outsideButton.setOn(false);
        outsideButton.setText(Lang.t("Перевіряємо…"));
        append(Lang.t("Перевіряємо, чи видно сервер з інтернету: ") + shown);

        Thread worker = new Thread(() ->
        {
            AddressCheck.Result result = AddressCheck.check(shown, port, alive);
            Ui.later(() ->
            {
                checking = false;
                outsideButton.setOn(true);
                outsideButton.setText(Lang.t("Перевірити ззовні"));
                append((result.ok() ? "✔ " : "✖ ") + result.message());
                log.accept(result.message());

                Dialogs.info(SwingUtilities.getWindowAncestor(this),
                        result.ok()
                                ? Lang.t("Сервер видно з інтернету")
                                : Lang.t("Ззовні сервер не видно"),
                        result.message() + (alive ? "" :
                                "\n\n" + Lang.t(
                                        "Сервер зараз зупинений — запустіть його й перевірте ще раз.")));
            });
        }, "outside-check");
        worker.setDaemon(true);
        worker.start();
    }

    /** Показує відомості про вибраний сервер і його процес. */
    private void showInfo()
    {
        // The process may be null for a stopped server, and the dialog receives it as it is.
        if (selected == null) return;
        ServerInstance server = selected;
        ServerProcess process = servers.running(server.id);
        ServerInfoDialog.show(SwingUtilities.getWindowAncestor(this), server, process);
    }

    private void openSettings()
    {
        // A server under a Drive lock is refused with an explanation. The list reloads only when
        // the dialog reports a change.
        if (selected == null || lockedOut()) return;
        if (ServerSettingsDialog.show(SwingUtilities.getWindowAncestor(this),
                selected, servers, servers.running(selected.id), log))
            reload();
    }

    /** ШІ-адмін відкривається на вибраному сервері і знає саме його. */
    private void askAdmin()
    {
        // The conversation's callback reloads the list on the event thread after the assistant
        // changes the server.
        if (selected == null)
        {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Сервер не вибрано"),
                    Lang.t("Виберіть сервер у списку — помічник працюватиме саме з ним."));
            return;
        }
        if (lockedOut()) return;

        ServerInstance server = selected;
        AiDialog.show(
                SwingUtilities.getWindowAncestor(this),
                Lang.t("ШІ-адмін · ") + server.name,
                ServerAdmin.conversation(server, servers, AiChat.confirmer(this),
                        () -> Ui.later(this::reload)),
                java.util.List.of(
                        Lang.t("Чому сервер лагає?"),
                        Lang.t("Хто заходив і що сталося?"),
                        Lang.t("Налаштуй сервер для гри з друзями")),
                Lang.t("Адміністратор сервера"),
                Lang.t("Помічник читає консоль і server.properties, пояснює лаги й помилки "
                        + "та виконує команди — щоразу спитавши вас."),
                null);
    }

    /** Чи стоїть на сервері замок Drive; якщо так — пояснює це. */
    private boolean lockedOut()
    {
        // Expects selected to be non-null, which every caller checks first. A null marker means no
        // lock, so the action may go ahead.
        DrivePack.Marker owner = DrivePack.lock(selected.path(), settings);
        if (owner == null) return false;
        Dialogs.info(SwingUtilities.getWindowAncestor(this),
                Lang.t("Лише з профілем"), DriveDelete.lockText(owner));
        return true;
    }

    private void openFolder()
    {
        // Blocked by a Drive lock, the same way as settings.
        if (selected == null || lockedOut()) return;
        FolderDialog.show(this, selected.path(), log);
    }

    /**
     * Прибирає сервер зі списку. Якщо сервер наш на Drive — питає,
     * звідки його видаляти: звідси, з Drive чи з обох місць.
     */
    private void deleteServer()
    {
        // packName is the marker file name used for every Drive check in this method.
        if (selected == null) return;

        ServerInstance server = selected;
        java.awt.Window owner = SwingUtilities.getWindowAncestor(this);
        String packName = ".tcl-drive.json";

        if (DriveDelete.lockedOut(owner, settings, server.path(),
                packName, server.name)) return;

        // наш сервер на Drive — питаємо, звідки видаляти
        DrivePack.Marker ours = DriveDelete.ours(cloud, settings,
                server.path(), packName);
        // For a server of ours on Drive: LOCAL removes it only from the list, DRIVE only from
        // Drive, and any other answer does both. A null answer cancels.
        if (ours != null)
        {
            DriveDelete.Where where = DriveDelete.ask(owner,
                    Lang.t("Видалити сервер?"), server.name);
            if (where == null) return;

            if (where != DriveDelete.Where.DRIVE)
            {
                servers.remove(server);
                // Clearing the selection before reload leaves no card highlighted. selectFirst
                // then picks the new first server, if any.
                selected = null;
                log.accept(Lang.t("Сервер «") + server.name
                        + Lang.t("» видалено зі списку."));
                reload();
                selectFirst();
            }
            if (where != DriveDelete.Where.LOCAL)
                DriveDelete.fromDrive(owner, cloud, ours, server.path(),
                        packName, server.name, log, this::reload);
            return;
        }

        // Otherwise removal needs confirmation. The confirmation text tells the user the folder
        // stays on disk.
        if (!Dialogs.confirm(owner,
                Lang.t("Видалити сервер?"),
                Lang.t("Сервер «") + server.name
                        + Lang.t("» буде прибрано зі списку.\n")
                        + Lang.t("Його тека (") + server.path()
                        + Lang.t(") залишиться на диску — світ не постраждає."),
                Lang.t("Видалити"))) return;

        servers.remove(server);
        selected = null;
        log.accept(Lang.t("Сервер «") + server.name
                + Lang.t("» видалено зі списку."));
        reload();
        selectFirst();
    }

    /* ============================== опитування ============================== */

    @Override
    public void addNotify()
    {
        // The timer runs only while the panel is in a window. It starts again each time the panel
        // is added.
        super.addNotify();
        poll.start();
    }

    @Override
    public void removeNotify()
    {
        poll.stop();
        super.removeNotify();
    }

    /* ============================== картка ============================== */

    private final class Card extends JComponent
    {
        /**
         * active is fixed when the card is built. A change of selection needs reload to rebuild
         * the cards.
         */
        private final ServerInstance server;
        private final boolean active;
        private boolean hovered;

        Card(ServerInstance server, boolean active)
        {
            this.server = server;
            this.active = active;
            setOpaque(false);
            setLayout(new BorderLayout(14, 0));
            setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 12));
            setPreferredSize(new Dimension(700, 72));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            add(new Tile(server), BorderLayout.WEST);
            add(texts(), BorderLayout.CENTER);

            addMouseListener(new java.awt.event.MouseAdapter()
            {
                @Override public void mouseEntered(java.awt.event.MouseEvent e)
                {
                    hovered = true;
                    repaint();
                }

                @Override public void mouseExited(java.awt.event.MouseEvent e)
                {
                    hovered = false;
                    repaint();
                }

                @Override public void mousePressed(java.awt.event.MouseEvent e)
                {
                    // Selects on press rather than click. select rebuilds the list, so this card
                    // is replaced.
                    select(server);
                }
            });
        }

        private JComponent texts()
        {
            JPanel box = new JPanel();
            box.setOpaque(false);
            box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));

            JLabel name = new JLabel(server.name);
            name.setFont(Theme.H3);
            name.setForeground(Theme.TEXT);
            name.setAlignmentX(LEFT_ALIGNMENT);
            box.add(name);
            box.add(Box.createVerticalStrut(4));

            // The state text is computed once, when the card is built. A change of any card's
            // state rebuilds the list.
            int state = stateOf(server);
            // A stopped server shows when it was last started instead of a state word.
            String live = state == STARTING ? Lang.t("запускається")
                    : state == RUNNING ? Lang.t("працює") : server.lastStartedText();

            JLabel meta = new JLabel(server.versionText() + "  ·  "
                    + server.memoryText() + "  ·  " + live);
            meta.setFont(Theme.SMALL);
            meta.setForeground(stateColour(state));

            // сервер під замком Drive — показуємо замок замість стану
            DrivePack.Marker owner = DrivePack.lock(server.path(), settings);
            if (owner != null)
            {
                meta.setText(DriveDelete.lockText(owner));
                meta.setForeground(Theme.DANGER);
            }

            meta.setAlignmentX(LEFT_ALIGNMENT);
            box.add(meta);
            return box;
        }

        @Override protected void paintComponent(Graphics graphics)
        {
            // Paints on a copy of the Graphics and disposes of it, so the smoothing settings do
            // not reach the children. The outline is offset by half a pixel so a one-pixel stroke
            // lands on whole pixels.
            Graphics2D g = (Graphics2D) graphics.create();
            Theme.smooth(g);

            int w = getWidth();
            int h = getHeight();

            g.setColor(active ? Theme.alpha(Theme.ACCENT, 24)
                    : hovered ? Theme.CARD_HOVER : Theme.CARD);
            g.fill(new RoundRectangle2D.Float(0, 0, w, h, 14, 14));

            g.setColor(active ? Theme.alpha(Theme.ACCENT, 150) : Theme.LINE);
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, 14, 14));

            g.dispose();
        }
    }

    /** Квадратна плитка з літерою й бейджем завантажувача. */
    private final class Tile extends JComponent
    {
        private final ServerInstance server;

        Tile(ServerInstance server)
        {
            this.server = server;
            setOpaque(false);
            setPreferredSize(new Dimension(48, 48));
        }

        @Override protected void paintComponent(Graphics graphics)
        {
            Graphics2D g = (Graphics2D) graphics.create();
            Theme.smooth(g);

            // The tile is a square of the smaller dimension, kept at the left and centred
            // vertically.
            int size = Math.min(getWidth(), getHeight());
            int x = 0, y = (getHeight() - size) / 2;

            // The gradient runs from the server's hue to a darker colour 30 degrees further around
            // the wheel. Example: hue 350 gives 350/360 and 20/360.
            java.awt.Color a = java.awt.Color.getHSBColor(
                    server.hue / 360f, 0.50f, 0.62f);
            java.awt.Color b = java.awt.Color.getHSBColor(
                    ((server.hue + 30) % 360) / 360f, 0.55f, 0.40f);
            g.setPaint(new GradientPaint(x, y, a, size, y + size, b));
            g.fill(new RoundRectangle2D.Float(x, y, size, size, size * 0.30f, size * 0.30f));

            // Uses "?" for a null or empty name, otherwise the first character in upper case.
            String letter = server.name == null || server.name.isEmpty()
                    ? "?" : server.name.substring(0, 1).toUpperCase();
            g.setColor(new java.awt.Color(255, 255, 255, 230));
            g.setFont(Theme.H1.deriveFont(size * 0.44f));
            FontMetrics metrics = g.getFontMetrics();
            // Centres the letter: horizontally by its width, vertically by the font height, then
            // adds the ascent to reach the baseline.
            g.drawString(letter,
                    x + (size - metrics.stringWidth(letter)) / 2f,
                    y + (size - metrics.getHeight()) / 2f + metrics.getAscent());

            LoaderKind loader = server.loaderKind();
            // Vanilla servers get no badge. Other loaders get a pill 15 pixels tall and as wide as
            // the text plus 10, at the bottom left.
            if (loader != LoaderKind.VANILLA)
            {
                g.setFont(Theme.SMALL_B);
                int bw = g.getFontMetrics().stringWidth(loader.badge) + 10;
                g.setColor(Theme.alpha(Theme.INK, 220));
                g.fill(new RoundRectangle2D.Float(x, y + size - 15, bw, 15, 7, 7));
                g.setColor(loader.colour);
                g.drawString(loader.badge, x + 5, y + size - 4);
            }

            // Unlike the card's text, this dot reads the state at every repaint. It is a 10-pixel
            // circle near the bottom right, dimmed when the server is stopped.
            int state = stateOf(server);
            g.setColor(state == STOPPED
                    ? Theme.alpha(Theme.TEXT_DIM, 120) : stateColour(state));
            g.fillOval(x + size - 14, y + size - 14, 10, 10);

            g.dispose();
        }
    }

    /** Чи працює зараз хоч один із наших серверів. */
    public boolean anyRunning()
    {
        // Asks Servers directly, so the answer does not depend on what this panel has shown.
        return servers.anyRunning();
    }
}
