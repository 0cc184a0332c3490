/*
 * Builds and shows the server information window: a headline summary, a player list with command
 * buttons, and a column listing the selected player's state and items. A daemon worker thread
 * reads the port from the server properties, pings the server only if it was alive when the window
 * opened, and reads player records from the world files, swapping in live inventories for online
 * players. The worker writes nothing to the widgets itself; it passes its results through
 * Ui.later, which fills the headline and list model. Selecting a player rebuilds the detail column
 * through fillDetails, so the selection listener must be registered before the worker fills the
 * list.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import renvotor.core.server.InventoryWatch;
import renvotor.core.server.OnlinePlayers;
import renvotor.core.server.PlayerData;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerPing;
import renvotor.core.server.ServerProcess;
import renvotor.core.server.ServerProperties;
import renvotor.util.Lang;

/**
 * «Інформація про сервер»: зведення, список гравців і те, що в них при собі.
 *
 * <p>Для запущеного сервера стан береться пінгом {@link ServerPing}, для
 * зупиненого — з файлів світу ({@link PlayerData}). Дані збираються у фоновому
 * потоці, коли вікно відкрито.
 */
public final class ServerInfoDialog {

    private ServerInfoDialog() {
    }

    /** Показує зріз; {@code server} — процес сервера або {@code null}. */
    public static void show(Window parent, ServerInstance instance, ServerProcess server) {
        // This one snapshot decides whether the ping runs and whether the command buttons are
        // enabled; a server that stops later is caught only by the alive check inside the command
        // lambda.
        var running = server != null && server.alive();

        var panel = new JPanel(new BorderLayout(0, 12));
        panel.setOpaque(false);

        var headline = new JLabel(Lang.t("Питаємо сервер…"));
        headline.setFont(Theme.BODY_B);
        headline.setForeground(Theme.TEXT_SOFT);
        panel.add(headline, BorderLayout.NORTH);

        var playerModel = new DefaultListModel<PlayerData.Player>();
        var players = new JList<>(playerModel);
        players.setOpaque(false);
        // Fully transparent background plus non-opaque, so the list paints no fill of its own over
        // the card colour set in column.
        players.setBackground(new Color(0, 0, 0, 0));
        players.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        players.setFixedCellHeight(30);
        // First text marks online players with a filled dot and offline ones with a hollow dot;
        // the second text gives the status as a word.
        players.setCellRenderer(new NewProfileDialog.SimpleRenderer<>(
                p -> (p.online() ? "● " : "○ ") + p.name(),
                p -> p.online() ? Lang.t("онлайн") : Lang.t("офлайн")));

        var detail = new JPanel();
        detail.setOpaque(false);
        detail.setLayout(new BoxLayout(detail, BoxLayout.Y_AXIS));
        players.addListSelectionListener(e -> {
            // Intermediate events are skipped so the details are rebuilt once per final selection;
            // a null selection shows the empty-world message.
            if (!e.getValueIsAdjusting()) fillDetails(detail, players.getSelectedValue());
        });

        var columns = new JPanel(new GridLayout(1, 2, 14, 0));
        columns.setOpaque(false);

        var side = new JPanel(new BorderLayout(0, 8));
        side.setOpaque(false);
        side.add(column(Lang.t("Гравці"), Ui.scroll(players)), BorderLayout.CENTER);
        side.add(commands(players, instance, server, running), BorderLayout.SOUTH);
        columns.add(side);

        // Putting the BoxLayout detail panel in NORTH keeps it at its preferred height at the top
        // of the scroll pane instead of stretched over the viewport.
        var holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.add(detail, BorderLayout.NORTH);
        columns.add(column(Lang.t("Що при собі"), Ui.scroll(holder)));
        panel.add(columns, BorderLayout.CENTER);

        var dialog = Dialogs.custom(parent, Lang.t("Інформація про сервер: ") + instance.name,
                panel, 900, 640);
        var buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        buttons.setPreferredSize(new Dimension(600, 44));
        buttons.add(Box.createHorizontalGlue());
        var close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.SOFT, dialog::dispose);
        close.fixed(160, 42);
        buttons.add(close);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);

        // File reads and the network ping run off the UI thread; every result is gathered into
        // local variables before the single hand-off to Ui.later.
        var query = new Thread(() -> {
            // 25565 is used when the properties file cannot be read; getInt's second argument
            // covers a file without the key.
            int port = 25565;
            try {
                port = ServerProperties.read(instance.path()).getInt("server-port", 25565);
            } catch (IOException ignored) {
                // Лишається порт за замовчуванням.
            }
            // For a stopped server, status stays null and the online list is empty, so summaryText
            // shows the stopped headline and every player is read as offline.
            var status = running ? ServerPing.query("127.0.0.1", port, 3000) : null;
            var online = running ? OnlinePlayers.query(server, status) : List.<String>of();
            // Copied into an ArrayList so entries can be replaced in place by set below.
            var read = new ArrayList<>(PlayerData.read(instance, online));
            // Для гравців онлайн інвентар береться з живого спостереження, якщо воно є.
            for (int i = 0; i < read.size(); i++) {
                var p = read.get(i);
                var live = p.online() ? InventoryWatch.live(instance.id, p.name()) : null;
                if (live != null) {
                    // Same record except that online is forced true and the inventory is the live
                    // one; the ender chest still comes from the saved file.
                    read.set(i, new PlayerData.Player(p.uuid(), p.name(), true,
                            p.health(), p.food(), p.level(),
                            p.gameMode(), p.dimension(),
                            p.x(), p.y(), p.z(), p.lastSeen(), live, p.enderChest()));
                }
            }
            long world = PlayerData.worldSize(instance);
            var ops = PlayerData.operators(instance);
            // Effectively final copy, because port is reassigned above and the lambda cannot
            // capture it.
            int shownPort = port;
            Ui.later(() -> {
                headline.setText(summaryText(instance, status, read, world, ops, shownPort));
                for (var p : read) playerModel.addElement(p);
                // Selecting index 0 fires the listener, which fills the details; an empty list
                // produces no selection event, so the empty message is drawn directly.
                if (!read.isEmpty()) players.setSelectedIndex(0);
                else fillDetails(detail, null);
            });
        }, "server-info");
        // Daemon, so a query still waiting on the ping does not keep the JVM alive after the
        // application exits.
        query.setDaemon(true);
        query.start();

        // The worker starts before the window is shown, so its results may land before or after
        // the dialog appears.
        dialog.setVisible(true);
    }

    /** Гравцеві — керманич: кік, бан, разбан, опер/деоп і білим списком. */
    private static JComponent commands(JList<PlayerData.Player> players, ServerInstance instance,
                                       ServerProcess server, boolean running) {
        var box = new JPanel();
        box.setOpaque(false);
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));

        var grid = new JPanel(new GridLayout(2, 3, 8, 8));
        grid.setOpaque(false);
        grid.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));
        // Команда з ім'ям вибраного гравця надсилається в консоль запущеного сервера.
        Consumer<String> command = cmd -> {
            var p = players.getSelectedValue();
            // Rechecked at click time: nothing is sent without a selection or once the server has
            // stopped since the window opened.
            if (p == null || server == null || !server.alive()) return;
            // The command word and the player name are joined by one space, e.g. the whitelist
            // button with player X sends "whitelist add X".
            server.send(cmd + " " + p.name());
        };
        // All six buttons share the running snapshot as their on flag, and the hint below is
        // chosen from the same flag.
        grid.add(action(Lang.t("Кікнути"), running, () -> command.accept("kick")));
        grid.add(action(Lang.t("Забанити"), running, () -> command.accept("ban")));
        grid.add(action(Lang.t("Розбанити"), running, () -> command.accept("pardon")));
        grid.add(action(Lang.t("Дати оператора"), running, () -> command.accept("op")));
        grid.add(action(Lang.t("Зняти оператора"), running, () -> command.accept("deop")));
        grid.add(action(Lang.t("У білий список"), running,
                () -> command.accept("whitelist add")));
        box.add(grid);

        box.add(Box.createVerticalStrut(6));
        var hint = new JLabel(running
                ? Lang.t("Дія стосується вибраного гравця; сервер виконає її одразу.")
                : Lang.t("Керувати гравцями можна лише на запущеному сервері."));
        hint.setFont(Theme.SMALL);
        hint.setForeground(Theme.TEXT_DIM);
        hint.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        box.add(hint);
        return box;
    }

    /**
     * Every player command uses the same soft button style with the small bold font.
     */
    private static Ui.Btn action(String text, boolean on, Runnable run) {
        var b = new Ui.Btn(text, Ui.Kind.SOFT, run);
        b.font(Theme.SMALL_B);
        b.setOn(on);
        return b;
    }

    /**
     * Wrapped in html so the bold markup renders in the JLabel; the player count from the ping is
     * the online count, while the later count is every player record read from the world.
     */
    private static String summaryText(ServerInstance instance, ServerPing.Status status,
                                      List<PlayerData.Player> players, long world,
                                      List<String> ops, int port) {
        var sb = new StringBuilder("<html>");
        if (status != null) {
            sb.append(Lang.t("<b>Працює</b> · гравців "))
              .append(status.online()).append('/').append(status.max());
            // The version part is dropped when the ping reported a blank version.
            if (!status.version().isBlank()) sb.append(" · ").append(status.version());
        } else {
            sb.append(Lang.t("<b>Зупинено</b> · дані з останнього збереження світу"));
        }
        sb.append(Lang.t(" · порт ")).append(port);
        sb.append(Lang.t(" · світ ")).append(Theme.humanBytes(world));
        sb.append(Lang.t(" · гравців у світі: ")).append(players.size());
        // The operator list appears only when there is at least one operator, joined with commas.
        if (!ops.isEmpty()) sb.append(Lang.t(" · оператори: ")).append(String.join(", ", ops));
        return sb.append("</html>").toString();
    }

    /**
     * A heading above a card in the input colour with 6 pixels of padding around the body.
     */
    private static JComponent column(String title, JComponent body) {
        var col = new JPanel(new BorderLayout(0, 8));
        col.setOpaque(false);
        var head = new JLabel(title);
        head.setFont(Theme.H3);
        head.setForeground(Theme.TEXT_SOFT);
        col.add(head, BorderLayout.NORTH);
        var card = new Ui.Card().bg(Theme.INPUT);
        card.setLayout(new BorderLayout());
        card.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        card.add(body, BorderLayout.CENTER);
        col.add(card, BorderLayout.CENTER);
        return col;
    }

    private static void fillDetails(JPanel panel, PlayerData.Player player) {
        // Cleared first so repeated selections do not stack old rows; revalidate and repaint below
        // are needed because children change after layout.
        panel.removeAll();
        if (player == null) {
            panel.add(dim(Lang.t("Цей світ ще не бачив жодного гравця.")));
        } else {
            panel.add(line(Lang.t("Стан"), player.online()
                    ? Lang.t("● зараз на сервері") : Lang.t("○ не в грі")));
            panel.add(line(Lang.t("Режим"), player.gameModeText()));
            // Health is formatted to hide a trailing .0, while food is shown as stored; both are
            // out of 20.
            panel.add(line(Lang.t("Здоров'я"), format(player.health()) + " / 20"));
            panel.add(line(Lang.t("Ситість"), player.food() + " / 20"));
            panel.add(line(Lang.t("Рівень"), String.valueOf(player.level())));
            panel.add(line(Lang.t("Де"), player.dimensionText() + "   " + player.positionText()));
            panel.add(Box.createVerticalStrut(10));
            addItems(panel, Lang.t("Інвентар"), player.inventory());
            addItems(panel, Lang.t("Скриня Едену"), player.enderChest());
        }
        panel.revalidate();
        panel.repaint();
    }

    private static void addItems(JPanel panel, String title, List<PlayerData.Item> items) {
        // An empty list gets an "empty" suffix, otherwise the item count in parentheses, e.g.
        // "Inventory  (12)".
        var head = new JLabel(items.isEmpty() ? title + Lang.t(" — порожньо")
                : title + "  (" + items.size() + ")");
        head.setFont(Theme.BODY_B);
        head.setForeground(Theme.ACCENT);
        head.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        panel.add(head);
        panel.add(Box.createVerticalStrut(4));
        for (var item : items) {
            // The count prefix appears only above one, so 16 gives "16 × title — place" and 1
            // gives just "title — place".
            var l = new JLabel((item.count() > 1 ? item.count() + " × " : "")
                    + item.title() + "   —   " + item.place());
            l.setFont(Theme.SMALL);
            l.setForeground(Theme.TEXT_SOFT);
            l.setAlignmentX(JLabel.LEFT_ALIGNMENT);
            panel.add(l);
        }
        panel.add(Box.createVerticalStrut(10));
    }

    private static JLabel line(String key, String value) {
        // The key is bold and followed by a colon inside html, and the value follows as plain
        // text.
        var l = new JLabel("<html><b>" + key + ":</b> " + value + "</html>");
        l.setFont(Theme.BODY);
        l.setForeground(Theme.TEXT);
        l.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        return l;
    }

    private static JLabel dim(String text) {
        var l = new JLabel(text);
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        return l;
    }

    /**
     * Whole values print without a fraction, e.g. 20.0 gives "20", while 7.25 gives "7.3"; the
     * default locale may print a comma as the separator.
     */
    private static String format(double value) {
        return value == Math.floor(value)
                ? String.valueOf((int) value) : String.format("%.1f", value);
    }
}
