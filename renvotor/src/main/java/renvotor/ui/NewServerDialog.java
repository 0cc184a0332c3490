/*
 * Creates a new server from a form: it makes a folder, installs the chosen core into it, writes
 * eula.txt and server.properties, and adds the result to the server list. The three entry points
 * differ only in the title, the preset that prefills the form, and an optional Transfer that
 * copies data into the new server after install. Changing the core kind or the game version starts
 * a background fetch of builds, and its result is applied on the Swing thread only if the
 * selection is still the same. Create validates the form, then runs the installation on a daemon
 * thread that reports back through Ui.later. form returns the created instance, or null if the
 * dialog closed without a successful creation.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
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

import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.LoaderVersion;
import renvotor.core.loaders.Loaders;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerProperties;
import renvotor.core.server.ServerRunner;
import renvotor.core.server.ServerTransfer;
import renvotor.core.server.Servers;
import renvotor.util.Lang;

/**
 * «Новий сервер»: ім'я, версія гри, ядро й його збірка, пам'ять, порт і згода з EULA.
 * Лаунчер завантажує ядро в нову теку й додає сервер у список. Так само створюється сервер
 * з архіву (імпорт) і з іншого сервера (переїзд на іншу версію чи ядро).
 */
final class NewServerDialog {

    /** Що перенести в щойно встановлений сервер; повертає попередження. */
    private interface Transfer {
        /**
         * Runs after the core is installed and server.properties is written, and gets the same
         * Progress as the install; a non-empty result is shown to the user in an info dialog after
         * the form closes.
         */
        List<String> into(ServerInstance to, Progress progress) throws IOException;
    }

    /**
     * The order fixes the segment indices: kind.getSelected() indexes this array directly, so
     * reordering changes which loader each button picks, and index 0 is the fallback when a preset
     * loader matches nothing.
     */
    private static final LoaderKind[] KINDS = {LoaderKind.VANILLA, LoaderKind.PAPER, LoaderKind.PURPUR,
            LoaderKind.FABRIC, LoaderKind.QUILT, LoaderKind.FORGE, LoaderKind.NEOFORGE};

    private NewServerDialog() {}

    /** null — скасовано. */
    static ServerInstance show(Window owner, VersionIndex index, Servers servers, Settings settings,
                               Consumer<String> log) {
        return form(owner, index, servers, settings, log, Lang.t("Новий сервер"), null, null);
    }

    /** Новий сервер зі світом, гравцями й налаштуваннями з архіву (zip чи тека). */
    static ServerInstance importFrom(Window owner, VersionIndex index, Servers servers, Settings settings,
                                     Consumer<String> log, Path archive) {
        // Strips only a trailing ".zip", so "world.zip" proposes the name "world" and a folder
        // name is used as it is.
        String name = archive.getFileName().toString().replaceFirst("\\.zip$", "");
        return form(owner, index, servers, settings, log, Lang.t("Сервер з архіву: ") + archive.getFileName(),
                preset(name, null), (to, p) -> ServerTransfer.fromArchive(archive, to, p));
    }

    /** Новий сервер на іншій версії чи ядрі з тими самими світами, гравцями й налаштуваннями. */
    static ServerInstance migrate(Window owner, VersionIndex index, Servers servers, Settings settings,
                                  Consumer<String> log, ServerInstance from) {
        // The copy gets the source's name with a suffix and the source's version, loader, memory
        // and hue, so the form opens on the current setup and the user picks only what changes.
        return form(owner, index, servers, settings, log, Lang.t("Інша версія: ") + from.name,
                preset(from.name + Lang.t(" (нова)"), from), (to, p) -> ServerTransfer.fromServer(from, to, p));
    }

    /**
     * Without a source only the name is set; with one, dir is never copied, so the new server
     * never shares the source's folder.
     */
    private static ServerInstance preset(String name, ServerInstance from) {
        ServerInstance s = new ServerInstance();
        s.name = name;
        if (from != null) {
            s.versionId = from.versionId;
            s.loader = from.loader;
            s.ramMb = from.ramMb;
            s.hue = from.hue;
        }
        return s;
    }

    private static ServerInstance form(Window owner, VersionIndex index, Servers servers, Settings settings,
                                       Consumer<String> log, String title, ServerInstance preset, Transfer transfer) {
        ServerInstance made = preset != null ? preset : new ServerInstance();
        // Captured before any attempt because each Create overwrites made.dir; a retry after a
        // failure must start again from this value.
        String presetDir = made.dir;
        // Only a fresh server gets a random hue, from 0 to 359; a migrated server keeps its
        // source's hue.
        if (preset == null) made.hue = ThreadLocalRandom.current().nextInt(360);

        Ui.Field name = new Ui.Field(Lang.t("Назва сервера"), 24);
        name.setText(made.name);

        DefaultListModel<VersionEntry> versionModel = new DefaultListModel<>();
        // Entries whose isRelease() is false are left out of the list.
        for (VersionEntry v : index.all()) if (v.isRelease()) versionModel.addElement(v);
        JList<VersionEntry> versions = list(versionModel);
        versions.setCellRenderer(new NewProfileDialog.SimpleRenderer<>(VersionEntry::id,
                v -> v.installed() ? Lang.t("вже є на комп'ютері") : ""));
        int at = 0;
        // The last entry whose id equals the preset's versionId wins. With no match, or a null
        // versionId, the first entry is selected; for the list [1.21, 1.20.6] and versionId
        // 1.20.6, at becomes 1.
        for (int i = 0; i < versionModel.size(); i++) if (versionModel.get(i).id().equals(made.versionId)) at = i;
        if (!versionModel.isEmpty()) versions.setSelectedIndex(at);

        String[] kindTitles = new String[KINDS.length];
        int kindAt = 0;
        for (int i = 0; i < KINDS.length; i++) {
            kindTitles[i] = KINDS[i].title;
            // A preset loader that matches none of KINDS leaves the segment on index 0, VANILLA.
            if (KINDS[i] == made.loaderKind()) kindAt = i;
        }
        Ui.Segment kind = new Ui.Segment(kindTitles, kindAt);

        DefaultListModel<LoaderVersion> buildModel = new DefaultListModel<>();
        JList<LoaderVersion> builds = list(buildModel);
        builds.setCellRenderer(new NewProfileDialog.SimpleRenderer<>(LoaderVersion::label,
                b -> b.recommended() ? Lang.t("рекомендована") : b.stable() ? "" : Lang.t("тестова")));
        JLabel buildNote = label(" ", Theme.SMALL, Theme.TEXT_DIM);

        JLabel ram = label("", Theme.BODY_B, Theme.ACCENT);
        Ui.Slider ramSlider = new Ui.Slider(1024, 16384, 512, made.ramMb);
        // Shows megabytes as gigabytes with one decimal, so 3072 gives 3.0, and the label is
        // redone on every slider change.
        ram.setText(String.format(Lang.t("%.1f ГБ"), made.ramMb / 1024.0));
        ramSlider.onChange(mb -> ram.setText(String.format(Lang.t("%.1f ГБ"), mb / 1024.0)));

        Ui.Field port = new Ui.Field("25565", 8);
        // Proposes the lowest port from 25565 upwards that no listed server records; the user may
        // type another.
        port.setText(String.valueOf(freePort(servers)));

        Ui.Toggle eula = new Ui.Toggle(false);
        Ui.Bar bar = new Ui.Bar();
        bar.idle();
        JLabel status = label(" ", Theme.SMALL, Theme.TEXT_DIM);

        // збірки ядра — з мережі, у фоні; щоразу, як змінюються версія чи ядро
        Runnable loadBuilds = () -> {
            buildModel.clear();
            LoaderKind k = KINDS[kind.getSelected()];
            VersionEntry v = versions.getSelectedValue();
            // Vanilla needs no build, and with no version selected there is nothing to ask for, so
            // no request is made.
            if (k == LoaderKind.VANILLA || v == null) {
                buildNote.setText(k == LoaderKind.VANILLA ? Lang.t("Ваніль: лише сам сервер Mojang.") : " ");
                return;
            }
            buildNote.setText(Lang.t("Шукаємо збірки ") + k.title + Lang.t(" для ") + v.id() + "…");
            Thread t = new Thread(() -> {
                List<LoaderVersion> found;
                String error = null;
                try {
                    found = Loaders.list(k, v.id());
                } catch (IOException | RuntimeException e) {
                    found = List.of();
                    error = e.getMessage();
                }
                // Effectively final copies, so the lambda passed to Ui.later can capture them.
                List<LoaderVersion> got = found;
                String err = error;
                Ui.later(() -> {
                    // Replies can arrive in any order. If the kind or the version changed while
                    // this request ran, a newer request owns the list and this reply is dropped,
                    // so builds for 1.20 never fill the list after the user moved to 1.21.
                    if (KINDS[kind.getSelected()] != k || versions.getSelectedValue() != v) return;
                    for (LoaderVersion b : got) buildModel.addElement(b);
                    int pick = 0;
                    // Selects the first recommended build, or the first build if none is
                    // recommended.
                    for (int i = 0; i < got.size(); i++) if (got.get(i).recommended()) { pick = i; break; }
                    if (!got.isEmpty()) builds.setSelectedIndex(pick);
                    buildNote.setText(err != null ? Lang.t("Не вдалося отримати збірки: ") + err
                            : got.isEmpty() ? k.title + Lang.t(" для ") + v.id() + Lang.t(" немає.") : " ");
                });
            }, "server-builds");
            // A daemon thread, so a slow fetch does not keep the application running.
            t.setDaemon(true);
            t.start();
        };
        kind.onChange(i -> loadBuilds.run());
        versions.addListSelectionListener(e -> {
            // Events sent while the selection is still adjusting are skipped, so one change starts
            // one fetch.
            if (!e.getValueIsAdjusting()) loadBuilds.run();
        });
        // First fill, for the preset's kind and version.
        loadBuilds.run();

        JPanel top = column();
        row(top, Lang.t("Назва"), name);
        row(top, Lang.t("Ядро"), kind);
        JPanel left = column();
        row(left, Lang.t("Версія гри"), scroll(versions, 250));
        JPanel right = column();
        row(right, Lang.t("Збірка ядра"), scroll(builds, 120));
        buildNote.setAlignmentX(Component.LEFT_ALIGNMENT);
        right.add(buildNote);
        right.add(Box.createVerticalStrut(8));
        JPanel ramRow = new JPanel(new BorderLayout(10, 0));
        ramRow.setOpaque(false);
        ramRow.add(ramSlider, BorderLayout.CENTER);
        ramRow.add(ram, BorderLayout.EAST);
        row(right, Lang.t("Пам'ять"), ramRow);
        row(right, Lang.t("Порт"), port);

        JPanel columns = new JPanel(new java.awt.GridLayout(1, 2, 18, 0));
        columns.setOpaque(false);
        columns.add(left);
        columns.add(right);

        JPanel eulaRow = new JPanel();
        eulaRow.setOpaque(false);
        eulaRow.setLayout(new BoxLayout(eulaRow, BoxLayout.X_AXIS));
        eulaRow.add(eula);
        eulaRow.add(Box.createHorizontalStrut(10));
        eulaRow.add(label(Lang.t("Я приймаю ліцензію Minecraft (EULA): minecraft.net/eula"), Theme.SMALL, Theme.TEXT_SOFT));
        eulaRow.add(Box.createHorizontalGlue());

        JPanel south = new JPanel();
        south.setOpaque(false);
        south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
        for (JComponent c : new JComponent[] {eulaRow, bar, status}) {
            c.setAlignmentX(Component.LEFT_ALIGNMENT);
            south.add(c);
            south.add(Box.createVerticalStrut(8));
        }

        JPanel body = new JPanel(new BorderLayout(0, 14));
        body.setOpaque(false);
        body.add(top, BorderLayout.NORTH);
        body.add(columns, BorderLayout.CENTER);
        body.add(south, BorderLayout.SOUTH);

        JDialog dialog = Dialogs.custom(owner, title, body, 860, 720);
        // One-element arrays let the button lambdas change state that form reads later; result
        // stays null unless an install finishes.
        ServerInstance[] result = {null};
        boolean[] working = {false};

        Ui.Btn create = new Ui.Btn(Lang.t("Створити"), Ui.Kind.PRIMARY, null);
        create.fixed(180, 42);
        Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> {
            // Cancel does nothing while an install runs, so the dialog cannot close under the
            // worker thread.
            if (!working[0]) dialog.dispose();
        });
        cancel.fixed(150, 42).font(Theme.SMALL_B);
        create.setAction(() -> {
            // A second click during an install is ignored.
            if (working[0]) return;
            String problem = null;
            VersionEntry v = versions.getSelectedValue();
            LoaderKind k = KINDS[kind.getSelected()];
            // -1 marks a port that could not be parsed, so the range check below reports it.
            int p = -1;
            try {
                p = Integer.parseInt(port.getText().trim());
            } catch (NumberFormatException ignored) {
                // нижче скажемо
            }
            // The checks run in this order and only the first problem is shown; "abc", 0 and 70000
            // all fail the port check.
            if (name.getText().isBlank()) problem = Lang.t("Дайте серверу назву.");
            else if (v == null) problem = Lang.t("Виберіть версію гри.");
            else if (k != LoaderKind.VANILLA && builds.getSelectedValue() == null) problem = Lang.t("Виберіть збірку ядра.");
            else if (p < 1 || p > 65535) problem = Lang.t("Порт — число від 1 до 65535.");
            else if (!eula.get()) problem = Lang.t("Без згоди з EULA сервер не запуститься.");
            if (problem != null) {
                status.setForeground(Theme.AMBER);
                status.setText(problem);
                return;
            }
            // Values are copied into made only after validation passes; a failed attempt leaves
            // them set, and the next attempt overwrites them.
            made.name = name.getText().trim();
            made.versionId = v.id();
            made.loader = k.name();
            // Vanilla has no build, so an empty string is stored.
            made.loaderVersion = k == LoaderKind.VANILLA ? "" : builds.getSelectedValue().id();
            made.ramMb = ramSlider.get();
            made.javaComponent = "";
            int chosenPort = p;
            // Both buttons stay locked until the worker reports success or failure.
            working[0] = true;
            create.setOn(false);
            status.setForeground(Theme.TEXT_DIM);
            // -1 is the same value bytes() passes when the total is unknown.
            bar.setValue(-1f);
            Progress progress = new Progress() {
                // These callbacks come from the worker thread, so UI changes are posted through
                // Ui.later; log lines go straight to the caller's consumer on that thread.
                @Override public void status(String text) { Ui.later(() -> status.setText(text)); }
                @Override public void bytes(long done, long total) {
                    Ui.later(() -> bar.setValue(total > 0 ? (float) done / total : -1f));
                }
                @Override public void log(String line) { log.accept(line); }
            };
            Thread t = new Thread(() -> {
                try {
                    // тека й Java — для вибраного зараз, не від невдалої спроби; своя тека заготовки лишається
                    made.dir = presetDir.isBlank() ? servers.freeDirFor(made).toString() : presetDir;
                    Path dir = made.path();
                    // The core is installed first, then eula.txt and server.properties are written
                    // into the folder, and the transfer runs last, after those files exist.
                    ServerRunner.install(made, index, settings, progress);
                    // Writing eula=true is reached only when the EULA toggle was on, because
                    // validation stops on it otherwise.
                    java.nio.file.Files.writeString(dir.resolve("eula.txt"), "eula=true\n");
                    // Stores the port chosen in the form, and the server name as the motd.
                    ServerProperties.read(dir).set("server-port", String.valueOf(chosenPort))
                            .set("motd", made.name).save();
                    // Plain creation has no transfer and so no warnings.
                    List<String> warnings = transfer == null ? List.of() : transfer.into(made, progress);
                    Ui.later(() -> {
                        // The list changes and the dialog closes on the Swing thread, and only
                        // after every step succeeded, so a failed install never adds an entry.
                        servers.add(made);
                        log.accept(Lang.t("Сервер «") + made.name + Lang.t("» створено: ") + dir);
                        result[0] = made;
                        dialog.dispose();
                        if (!warnings.isEmpty()) {
                            // Warnings are shown after the form is disposed, with owner as the
                            // parent.
                            Dialogs.info(owner, Lang.t("Перенесено не все"),
                                    Lang.t("Без змін чи без перевірки версії:\n") + String.join("\n", warnings));
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    // Some exceptions carry no message, so toString is used instead.
                    String reason = e.getMessage() == null ? e.toString() : e.getMessage();
                    log.accept(Lang.t("Сервер не створено: ") + reason);
                    Ui.later(() -> {
                        // Unlocks the form so the user can change choices and retry.
                        working[0] = false;
                        create.setOn(true);
                        bar.idle();
                        status.setForeground(Theme.DANGER);
                        status.setText(Lang.t("Не вдалося: ") + reason);
                    });
                }
            }, "server-create");
            t.setDaemon(true);
            t.start();
        });

        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        buttons.setPreferredSize(new Dimension(600, 44));
        buttons.add(Box.createHorizontalGlue());
        buttons.add(cancel);
        buttons.add(Box.createHorizontalStrut(10));
        buttons.add(create);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.setVisible(true);
        // Holds the instance only if a creation succeeded before the dialog closed.
        return result[0];
    }

    /** Порт, якого ще не взяв жоден інший сервер зі списку. */
    private static int freePort(Servers servers) {
        List<Integer> taken = new ArrayList<>();
        for (ServerInstance s : servers.all()) {
            try {
                taken.add(ServerProperties.read(s.path()).getInt("server-port", 25565));
            } catch (IOException ignored) {
                taken.add(25565);
            }
        }
        int port = 25565;
        while (taken.contains(port)) port++;
        return port;
    }

    /**
     * A transparent, single-selection list with a fixed 30-pixel row height, so rows are not
     * measured one by one.
     */
    private static <T> JList<T> list(DefaultListModel<T> model) {
        JList<T> list = new JList<>(model);
        list.setOpaque(false);
        list.setBackground(new java.awt.Color(0, 0, 0, 0));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFixedCellHeight(30);
        return list;
    }

    /**
     * Capping the maximum height keeps BoxLayout from stretching the card vertically while it
     * still widens with the column.
     */
    private static JComponent scroll(JList<?> list, int height) {
        Ui.Card card = new Ui.Card().bg(Theme.INPUT);
        card.setLayout(new BorderLayout());
        card.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        card.add(Ui.scroll(list), BorderLayout.CENTER);
        card.setPreferredSize(new Dimension(300, height));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        return card;
    }

    private static JPanel column() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        return p;
    }

    private static void row(JPanel column, String title, JComponent comp) {
        JLabel l = label(title, Theme.SMALL_B, Theme.TEXT_SOFT);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        comp.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Cards from scroll keep their own size limits; any other component is capped at 36 pixels
        // tall so a column does not stretch it.
        if (!(comp instanceof Ui.Card)) comp.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        column.add(l);
        column.add(Box.createVerticalStrut(4));
        column.add(comp);
        column.add(Box.createVerticalStrut(12));
    }

    private static JLabel label(String text, java.awt.Font font, java.awt.Color colour) {
        JLabel l = new JLabel(text);
        l.setFont(font);
        l.setForeground(colour);
        return l;
    }
}
