/*
 * Shows a modal-style editor for one server that combines three stores: the ServerInstance fields,
 * the server's server.properties file, and the shared network settings (the DynamicDns token and
 * the PortMapper router address). show first reads server.properties, then builds every control
 * from the current values, using fallbacks when a property is missing or unknown. The Save handler
 * validates the inputs, then writes to the instance, the properties file, the token store, the
 * router setting and finally the Servers list, in that order. show returns saved[0] once
 * setVisible returns, and the caller uses it to decide whether to redraw.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.server.DynamicDns;
import renvotor.core.server.PortMapper;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerProcess;
import renvotor.core.server.ServerProperties;
import renvotor.core.server.Servers;
import renvotor.util.Lang;

/**
 * Налаштування сервера: його картка в лаунчері (назва, пам'ять, колір), поведінка
 * (автоперезапуск, старт із лаунчером, розклад), гра (server.properties) і мережа
 * (своя адреса, динамічний DNS, роутер).
 */
final class ServerSettingsDialog {

    /**
     * The order must match the Segment labels built below, because saving maps the selected index
     * straight into these arrays.
     */
    private static final String[] DIFFICULTY = {"peaceful", "easy", "normal", "hard"};
    private static final String[] GAMEMODE = {"survival", "creative", "adventure"};
    /**
     * Backup interval in hours, where 0 means off; these are the values the "Ні / 6 / 12 / 24 год"
     * segment writes back.
     */
    private static final int[] BACKUP_HOURS = {0, 6, 12, 24};
    private static final int[] KEEP = {3, 5, 10};

    private ServerSettingsDialog() {}

    /** true — щось змінено (список треба перемалювати). */
    static boolean show(Window owner, ServerInstance s, Servers servers, ServerProcess running, Consumer<String> log) {
        // Read before any UI is built; if reading fails, the dialog never opens and show returns
        // false.
        ServerProperties props;
        try {
            props = ServerProperties.read(s.path());
        } catch (IOException e) {
            Dialogs.info(owner, Lang.t("Налаштування сервера"), Lang.t("Не вдалося прочитати server.properties: ")
                    + e.getMessage());
            return false;
        }

        Ui.Field name = field(s.name);
        JLabel ram = new JLabel(String.format(Lang.t("%.1f ГБ"), s.ramMb / 1024.0));
        ram.setFont(Theme.BODY_B);
        ram.setForeground(Theme.ACCENT);
        // The slider runs from 1 to 16 GB in 512 MB steps. The label beside it follows it, so 3072
        // shows as "3.0 ГБ".
        Ui.Slider ramSlider = new Ui.Slider(1024, 16384, 512, s.ramMb);
        ramSlider.onChange(mb -> ram.setText(String.format(Lang.t("%.1f ГБ"), mb / 1024.0)));
        Ui.Slider hue = new Ui.Slider(0, 359, 1, s.hue);

        Ui.Toggle autoRestart = new Ui.Toggle(s.autoRestart);
        Ui.Toggle withLauncher = new Ui.Toggle(s.startWithLauncher);
        Ui.Toggle warn = new Ui.Toggle(s.warnBeforeStart);
        Ui.Toggle kick = new Ui.Toggle(s.kickCheaters);
        Ui.Field restartAt = field(s.restartAt);
        restartAt.setPlaceholder(Lang.t("ГГ:ХХ, порожньо — без перезапуску"));
        Ui.Segment backupHours = new Ui.Segment(new String[] {Lang.t("Ні"), Lang.t("6 год"), Lang.t("12 год"),
                Lang.t("24 год")}, indexOf(BACKUP_HOURS, s.backupHours));
        // An interval or keep count not in the tables falls back to the first option, because
        // indexOf returns 0 when there is no match.
        Ui.Segment keep = new Ui.Segment(new String[] {"3", "5", "10"}, Math.max(0, indexOf(KEEP, s.backupKeep)));

        Ui.Field port = field(props.get("server-port", "25565"));
        Ui.Field motd = field(props.get("motd", "A Minecraft Server"));
        Ui.Field maxPlayers = field(props.get("max-players", "20"));
        Ui.Field view = field(props.get("view-distance", "10"));
        Ui.Segment difficulty = new Ui.Segment(new String[] {Lang.t("Мирна"), Lang.t("Легка"), Lang.t("Звичайна"),
                Lang.t("Важка")}, Math.max(0, Arrays.asList(DIFFICULTY).indexOf(props.get("difficulty", "easy"))));
        Ui.Segment gamemode = new Ui.Segment(new String[] {Lang.t("Виживання"), Lang.t("Творчий"), Lang.t("Пригоди")},
                Math.max(0, Arrays.asList(GAMEMODE).indexOf(props.get("gamemode", "survival"))));
        // Anything other than the exact string "false" counts as enabled for pvp and online-mode,
        // while the whitelist is on only for the exact string "true".
        Ui.Toggle pvp = new Ui.Toggle(!"false".equals(props.get("pvp", "true")));
        Ui.Toggle online = new Ui.Toggle(!"false".equals(props.get("online-mode", "true")));
        Ui.Toggle whitelist = new Ui.Toggle("true".equals(props.get("white-list", "false")));

        Ui.Field custom = field(s.customAddress);
        custom.setPlaceholder(Lang.t("напр. play.example.com:25565"));
        DynamicDns.Provider[] providers = DynamicDns.Provider.values();
        String[] providerTitles = new String[providers.length];
        for (int i = 0; i < providers.length; i++) {
            providerTitles[i] = providers[i] == DynamicDns.Provider.NONE ? Lang.t("Без DNS") : providers[i].title;
        }
        // Uses the enum ordinal as the segment index, which works because the titles are built
        // from values() in the same order.
        Ui.Segment provider = new Ui.Segment(providerTitles, s.dnsProviderKind().ordinal());
        Ui.Field dnsHost = field(s.dnsHost);
        dnsHost.setPlaceholder(Lang.t("ім'я (для Duck DNS — лише піддомен)"));
        Ui.Field dnsUser = field(s.dnsUser);
        dnsUser.setPlaceholder(Lang.t("логін (No-IP)"));
        Ui.Field token = field(DynamicDns.token(s));
        // The router address is shared by all servers; it is remembered so Save writes it back
        // only when it actually changed.
        String routerWas = PortMapper.router();
        Ui.Field router = field(routerWas);
        router.setPlaceholder(Lang.t("порожньо — знайти самим"));

        JPanel left = new Ui.Column();
        JPanel l = stack();
        section(l, Lang.t("Сервер у лаунчері"));
        row(l, Lang.t("Назва"), name);
        JPanel ramRow = new JPanel(new BorderLayout(10, 0));
        ramRow.setOpaque(false);
        ramRow.add(ramSlider, BorderLayout.CENTER);
        ramRow.add(ram, BorderLayout.EAST);
        row(l, Lang.t("Пам'ять"), ramRow);
        row(l, Lang.t("Колір плитки"), hue);
        toggle(l, autoRestart, Lang.t("Піднімати знову, якщо сервер упав"));
        toggle(l, withLauncher, Lang.t("Запускати разом із лаунчером"));
        toggle(l, warn, Lang.t("Показувати картку про мережу перед запуском"));
        toggle(l, kick, Lang.t("Кікати гравців із чит-модами (за даними кабінету)"));
        section(l, Lang.t("Розклад"));
        row(l, Lang.t("Щоденний перезапуск о"), restartAt);
        row(l, Lang.t("Бекап світу кожні"), backupHours);
        row(l, Lang.t("Скільки бекапів тримати"), keep);
        left.add(l, BorderLayout.NORTH);

        JPanel right = new Ui.Column();
        JPanel r = stack();
        section(r, Lang.t("Гра (server.properties)"));
        row(r, Lang.t("Порт"), port);
        row(r, Lang.t("Опис у списку серверів (MOTD)"), motd);
        row(r, Lang.t("Найбільше гравців"), maxPlayers);
        row(r, Lang.t("Дальність огляду (чанків)"), view);
        row(r, Lang.t("Складність"), difficulty);
        row(r, Lang.t("Режим гри"), gamemode);
        toggle(r, pvp, Lang.t("Гравці можуть бити одне одного (PvP)"));
        toggle(r, online, Lang.t("Лише ліцензійні акаунти (online-mode)"));
        toggle(r, whitelist, Lang.t("Лише з білого списку"));
        section(r, Lang.t("Мережа"));
        row(r, Lang.t("Своя адреса для друзів"), custom);
        row(r, Lang.t("Динамічний DNS чи тунель"), provider);
        row(r, Lang.t("Ім'я"), dnsHost);
        row(r, Lang.t("Логін"), dnsUser);
        row(r, Lang.t("Токен чи пароль"), token);
        row(r, Lang.t("Адреса роутера (для всіх серверів)"), router);
        right.add(r, BorderLayout.NORTH);

        // Two columns of equal width, each in its own scroll pane, so a long column scrolls on its
        // own.
        JPanel columns = new JPanel(new java.awt.GridLayout(1, 2, 18, 0));
        columns.setOpaque(false);
        columns.add(Ui.scroll(left));
        columns.add(Ui.scroll(right));
        // The status line first shows a note if the server is running; Save later reuses it for
        // validation and I/O errors.
        JLabel status = new JLabel(running != null && running.alive()
                ? Lang.t("Сервер працює: зміни гри й мережі подіють після перезапуску.") : " ");
        status.setFont(Theme.SMALL);
        status.setForeground(Theme.TEXT_DIM);
        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setOpaque(false);
        body.add(columns, BorderLayout.CENTER);
        body.add(status, BorderLayout.SOUTH);

        JDialog dialog = Dialogs.custom(owner, Lang.t("Налаштування: ") + s.name, body, 940, 680);
        // A one-element array lets the Save lambda record success in a variable that show can read
        // after the dialog closes.
        boolean[] saved = {false};
        Ui.Btn save = new Ui.Btn(Lang.t("Зберегти"), Ui.Kind.PRIMARY, () -> {
            String time = restartAt.getText().trim();
            String problem = null;
            try {
                // A four-character time gets a leading zero, so "4:30" becomes "04:30". Going
                // through LocalTime normalises the value, so "04:30:00" is stored as "04:30"; an
                // empty field means no scheduled restart.
                if (!time.isEmpty()) time = LocalTime.parse(time.length() == 4 ? "0" + time : time).toString();
            } catch (DateTimeParseException e) {
                problem = Lang.t("Час перезапуску — у вигляді ГГ:ХХ, напр. 04:30.");
            }
            for (Ui.Field f : List.of(port, maxPlayers, view)) {
                // Accepts 1 to 5 digits only, so "25565" passes while "-1" or "255650" is
                // rejected.
                if (!f.getText().trim().matches("\\d{1,5}")) problem = Lang.t("Порт, гравці й огляд — цілі числа.");
            }
            // Each failed check overwrites problem, so when several checks fail the last one wins,
            // and a blank name is always the message shown.
            if (name.getText().isBlank()) problem = Lang.t("Дайте серверу назву.");
            if (problem != null) {
                status.setForeground(Theme.AMBER);
                status.setText(problem);
                return;
            }
            // These instance fields are set before the file writes below; servers.save runs only
            // after those writes succeed.
            s.name = name.getText().trim();
            s.ramMb = ramSlider.get();
            s.hue = hue.get();
            s.autoRestart = autoRestart.get();
            s.startWithLauncher = withLauncher.get();
            s.warnBeforeStart = warn.get();
            s.kickCheaters = kick.get();
            s.restartAt = time;
            s.backupHours = BACKUP_HOURS[backupHours.getSelected()];
            s.backupKeep = KEEP[keep.getSelected()];
            s.customAddress = custom.getText().trim();
            // NONE is stored as an empty string and any other provider by its enum name.
            s.dnsProvider = providers[provider.getSelected()] == DynamicDns.Provider.NONE ? ""
                    : providers[provider.getSelected()].name();
            s.dnsHost = dnsHost.getText().trim();
            s.dnsUser = dnsUser.getText().trim();
            try {
                // All properties are set in one chain and written by a single save call.
                props.set("server-port", port.getText().trim()).set("motd", motd.getText().trim())
                        .set("max-players", maxPlayers.getText().trim()).set("view-distance", view.getText().trim())
                        .set("difficulty", DIFFICULTY[difficulty.getSelected()])
                        .set("gamemode", GAMEMODE[gamemode.getSelected()])
                        .set("pvp", String.valueOf(pvp.get())).set("online-mode", String.valueOf(online.get()))
                        .set("white-list", String.valueOf(whitelist.get())).save();
                String secret = token.getText().trim();
                // The token is written only when it differs from the stored one, so an unchanged
                // secret is not rewritten.
                if (!secret.equals(DynamicDns.token(s))) DynamicDns.token(s, secret);
            } catch (IOException e) {
                status.setForeground(Theme.DANGER);
                status.setText(Lang.t("Не вдалося зберегти: ") + e.getMessage());
                return;
            }
            // The comparison uses the trimmed text, but the raw field text is what gets passed to
            // PortMapper.router.
            if (!router.getText().trim().equals(routerWas)) PortMapper.router(router.getText());
            servers.save();
            log.accept(Lang.t("Налаштування сервера «") + s.name + Lang.t("» збережено."));
            // Recorded just before dispose, so show returns true only after a complete save;
            // closing or Cancel leaves it false.
            saved[0] = true;
            dialog.dispose();
        });
        save.fixed(180, 42);
        Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, dialog::dispose);
        cancel.fixed(150, 42).font(Theme.SMALL_B);
        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        buttons.setPreferredSize(new Dimension(600, 44));
        buttons.add(Box.createHorizontalGlue());
        buttons.add(cancel);
        buttons.add(Box.createHorizontalStrut(10));
        buttons.add(save);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.setVisible(true);
        return saved[0];
    }

    private static int indexOf(int[] values, int v) {
        // Returns the position of the value, or 0 when it is absent, so callers always get a valid
        // segment index.
        for (int i = 0; i < values.length; i++) if (values[i] == v) return i;
        return 0;
    }

    private static Ui.Field field(String text) {
        Ui.Field f = new Ui.Field("", 20);
        f.setText(text);
        return f;
    }

    private static JPanel stack() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 8));
        return p;
    }

    private static void section(JPanel p, String title) {
        JLabel l = new JLabel(title);
        l.setFont(Theme.H3);
        l.setForeground(Theme.TEXT);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(l);
        p.add(Box.createVerticalStrut(10));
    }

    private static void row(JPanel p, String title, JComponent comp) {
        JLabel l = new JLabel(title);
        l.setFont(Theme.SMALL_B);
        l.setForeground(Theme.TEXT_SOFT);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        comp.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the height at 34 so BoxLayout does not stretch fields vertically, while letting
        // them fill the column width.
        comp.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        p.add(l);
        p.add(Box.createVerticalStrut(4));
        p.add(comp);
        p.add(Box.createVerticalStrut(10));
    }

    private static void toggle(JPanel p, Ui.Toggle t, String text) {
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Fixes the toggle row height at 32; the trailing glue keeps the toggle and its label
        // packed to the left.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        row.add(t);
        row.add(Box.createHorizontalStrut(10));
        JLabel l = new JLabel(text);
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_SOFT);
        row.add(l);
        row.add(Box.createHorizontalGlue());
        p.add(row);
        p.add(Box.createVerticalStrut(8));
    }
}
