/*
 * Builds and shows a modal-style window where a chat assistant proposes a modpack plan, the user
 * reviews it in a side panel, and a button installs it on a background thread. Each chat reply is
 * passed through a decorator that appends the selected loader, game version and wanted mods, and
 * each finished plan lands in a shared slot and triggers a full repaint of the plan panel.
 * Installation snapshots the current plan, optionally runs a launch check, then adds the profile
 * and closes the window on the UI thread. A cancellation flag shared with the worker is set by the
 * close button during install and by the window-closed listener.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.ai.BuildCheck;
import renvotor.core.ai.BuildPlanner;
import renvotor.core.ai.BuildResolver;
import renvotor.core.server.Servers;
import renvotor.core.sys.Forecast;
import renvotor.util.Lang;

/**
 * "Зібрати збірку зі ШІ" – prompt-to-build.
 *
 * <p>Розмова з помічником веде до готового плану збірки зі складом, версією гри
 * та об'ємом пам'яті. Обрані ядро, версія гри й бажані моди дописуються до кожної
 * репліки розмови. Після плану користувач бачить, що саме увійде в збірку, і тільки
 * потім створює її. Опційна перевірка запускає щойно зібрану збірку й за вилітами
 * прибирає винні моди.
 */
final class BuildAiDialog {

    /**
     * No instances; everything is reached through the static show method.
     */
    private BuildAiDialog() {}

    /**
     * Wires the chat, the selector fields, the plan panel and the install button together, then
     * shows the dialog; all widgets are locals captured by lambdas, so no state survives between
     * calls.
     */
    static void show(Window parent, Profiles profiles, Servers servers, Settings settings,
                     VersionIndex versionIndex, Consumer<Profile> onCreated, Consumer<String> log) {
        // One-element arrays give the lambdas shared mutable state. Installing and the plan change
        // only on the UI thread, while the worker reads cancelled, hence atomic.
        final BuildPlanner.Plan[] plan = {null};
        // True from the moment the build button fires until a cancel or failure resets it; on
        // success it stays true because the dialog is disposed anyway.
        final boolean[] installing = {false};
        // The only value the worker thread and the UI share while installing, read through the
        // Progress adapter's cancelled method.
        final AtomicBoolean cancelled = new AtomicBoolean(false);

        JPanel plates = new JPanel();
        plates.setOpaque(false);
        plates.setLayout(new BoxLayout(plates, BoxLayout.Y_AXIS));

        Ui.Bar progress = new Ui.Bar();
        progress.idle();
        JLabel status = new JLabel(" ");
        status.setFont(Theme.SMALL);
        status.setForeground(Theme.TEXT_DIM);

        Ui.Btn go = new Ui.Btn(Lang.t("Зібрати"), Ui.Kind.PRIMARY, null);
        go.fixed(200, 44);
        // The build button starts disabled and is enabled only by the repaint routine once a plan
        // exists.
        go.setOn(false);

        Ui.Toggle verify = new Ui.Toggle(false);

        // Holder for the repaint routine, because the chat callback below is created before that
        // routine is assigned; the callback only runs later, after it is set.
        final Runnable[] paint = new Runnable[1];
        AiChat chat = new AiChat(
                BuildPlanner.conversation(profiles, servers, settings, versionIndex, r -> Ui.later(() -> {
                    plan[0] = r;
                    paint[0].run();
                })),
                List.of(Lang.t("Легка збірка для слабкого ноутбука: більше FPS, мінікарта, без зайвого"),
                        Lang.t("Технологічна збірка з механізмами й автоматизацією для гри з друзями"),
                        Lang.t("Красива збірка з шейдерами, реалістичною водою й новими біомами"),
                        Lang.t("Пригодницька збірка: підземелля, боси, нові моби й зброя")),
                Lang.t("Опишіть збірку мрії"),
                Lang.t("Напишіть, у що хочете грати: жанр, улюблені моди, чи потрібні шейдери, "
                        + "наскільки потужний комп'ютер. ")
                        + Lang.t("Помічник сам підбере версію гри, завантажувач і сумісні моди з каталогу Modrinth — "
                        + "а ви побачите план перед встановленням."));

        String anyLabel = Lang.t("Будь-яке");
        // Index 0 of both arrays is the localized "any" entry; the decorator treats selection 0 as
        // no constraint and appends nothing for it.
        String[] loaders = {anyLabel, "Fabric", "NeoForge", "Forge", "Quilt"};
        String[] versions = {Lang.t("Будь-яка"), "1.21.1", "1.20.1", "1.19.2", "1.18.2", "1.16.5", "1.12.2"};
        Ui.Segment loaderSeg = new Ui.Segment(loaders, 0);
        Ui.Segment versionSeg = new Ui.Segment(versions, 0);

        JTextField mods = new JTextField();
        mods.setFont(Theme.BODY);
        mods.setToolTipText(Lang.t("Напр.: Create, Sodium, Xaero's Minimap — через кому"));

        // Appends English constraint lines to the user's message. Example: loader index 1, version
        // index 2 and mods "Sodium" turn "Hi" into "Hi", a blank line, "Mod loader: Fabric.",
        // "Minecraft version: 1.20.1." and "These mods must be included: Sodium.".
        chat.decorate = text -> {
            StringBuilder sb = new StringBuilder(text);
            if (loaderSeg.getSelected() > 0) {
                sb.append("\n\nMod loader: ").append(loaders[loaderSeg.getSelected()]).append('.');
            }
            if (versionSeg.getSelected() > 0) {
                sb.append("\nMinecraft version: ").append(versions[versionSeg.getSelected()]).append('.');
            }
            // Surrounding whitespace is stripped, so a field holding only spaces adds no mods
            // line.
            String wanted = mods.getText().strip();
            if (!wanted.isEmpty()) {
                sb.append("\nThese mods must be included: ").append(wanted).append('.');
            }
            return sb.toString();
        };

        JPanel left = new Ui.Column();
        JPanel fields = new JPanel();
        fields.setOpaque(false);
        fields.setLayout(new BoxLayout(fields, BoxLayout.Y_AXIS));
        // Each row pairs a label with its control; the cast at index 1 relies on every control in
        // this table being a JComponent.
        for (Object[] f : new Object[][] {
                {Lang.t("Ядро"), loaderSeg},
                {Lang.t("Версія гри"), versionSeg},
                {Lang.t("Бажані моди (необов'язково)"), mods}}) {
            JLabel label = new JLabel((String) f[0]);
            label.setFont(Theme.SMALL_B);
            label.setForeground(Theme.TEXT_SOFT);
            label.setAlignmentX(Component.LEFT_ALIGNMENT);
            JComponent comp = (JComponent) f[1];
            comp.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Unbounded width with a fixed 34-pixel height lets the vertical BoxLayout stretch
            // controls sideways without making them taller.
            comp.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
            comp.setPreferredSize(new Dimension(340, 34));
            fields.add(label);
            fields.add(Box.createVerticalStrut(4));
            fields.add(comp);
            fields.add(Box.createVerticalStrut(10));
        }

        // поля вибору стоять у колонці прямо над планом
        fields.setAlignmentX(Component.LEFT_ALIGNMENT);
        plates.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Wraps the fields and the plan in one vertical box placed at NORTH, so the column keeps
        // its preferred height and scrolls instead of stretching.
        JPanel filledFields = new JPanel();
        filledFields.setOpaque(false);
        filledFields.setLayout(new BoxLayout(filledFields, BoxLayout.Y_AXIS));
        filledFields.add(fields);
        filledFields.add(plates);
        left.add(filledFields, BorderLayout.NORTH);

        JPanel body = new JPanel(new BorderLayout(16, 0));
        body.setOpaque(false);
        body.add(chat, BorderLayout.CENTER);

        Ui.Card plate = new Ui.Card();
        plate.setLayout(new BorderLayout(0, 10));
        plate.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        plate.setPreferredSize(new Dimension(380, 100));
        // Only the fields and plan scroll; the actions block added to SOUTH stays pinned below.
        plate.add(Ui.scroll(left), BorderLayout.CENTER);

        JPanel actions = new JPanel();
        actions.setOpaque(false);
        actions.setLayout(new BoxLayout(actions, BoxLayout.Y_AXIS));
        progress.setAlignmentX(Component.LEFT_ALIGNMENT);
        status.setAlignmentX(Component.LEFT_ALIGNMENT);
        go.setAlignmentX(Component.LEFT_ALIGNMENT);
        actions.add(progress);
        actions.add(Box.createVerticalStrut(6));
        actions.add(status);
        actions.add(Box.createVerticalStrut(8));

        JPanel verifyRow = new JPanel();
        verifyRow.setOpaque(false);
        verifyRow.setLayout(new BoxLayout(verifyRow, BoxLayout.X_AXIS));
        verifyRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        verifyRow.add(verify);
        verifyRow.add(Box.createHorizontalStrut(8));
        JLabel verifyLabel = new JLabel(Lang.t("Перевірити запуском"));
        verifyLabel.setFont(Theme.SMALL);
        verifyLabel.setForeground(Theme.TEXT_SOFT);
        verifyLabel.setToolTipText(Lang.t("Лаунчер один раз запустить гру, дочекається меню, а якщо вона впаде — "
                + "прибере винний мод і спробує ще."));
        verifyRow.add(verifyLabel);
        actions.add(verifyRow);
        actions.add(Box.createVerticalStrut(8));
        actions.add(go);

        plate.add(actions, BorderLayout.SOUTH);
        body.add(plate, BorderLayout.EAST);

        // Without a parent the size is fixed at 1120 by 760; otherwise width is the parent width
        // minus 100 clamped to 900–1200 and height the parent height minus 60 clamped to 600–860,
        // so a 1400 by 700 parent gives 1200 by 640.
        int w = parent == null ? 1120 : Math.min(1200, Math.max(900, parent.getWidth() - 100));
        int h = parent == null ? 760 : Math.min(860, Math.max(600, parent.getHeight() - 60));
        JDialog dialog = Dialogs.custom(parent, Lang.t("Зібрати збірку з ШІ"), body, w, h);

        // Rebuilds the plan panel from scratch on every call, so it must run on the UI thread;
        // both the first call and the chat callback satisfy that.
        paint[0] = () -> {
            plates.removeAll();
            BuildPlanner.Plan p = plan[0];
            // With no plan yet the panel shows a placeholder and the build button stays off.
            if (p == null) {
                plates.add(caption(Lang.t("ПЛАН ЗБІРКИ")));
                plates.add(Box.createVerticalStrut(10));
                plates.add(text(Lang.t("Тут з'явиться план, щойно помічник його складе: "
                        + "версія гри, завантажувач, пам'ять і кожен мод із поясненням."),
                        Theme.SMALL, Theme.TEXT_DIM, 320));
                go.setOn(false);
            } else {
                plates.add(caption(Lang.t("ПЛАН ЗБІРКИ")));
                plates.add(Box.createVerticalStrut(8));
                JLabel name = new JLabel(p.name());
                name.setFont(Theme.H3);
                name.setForeground(Theme.TEXT);
                name.setAlignmentX(Component.LEFT_ALIGNMENT);
                plates.add(name);
                plates.add(Box.createVerticalStrut(4));
                JLabel facts = new JLabel("Minecraft " + p.minecraft() + "   ·   " + p.loader().title
                        + "   ·   " + Forecast.gb(p.ramMb()));
                facts.setFont(Theme.SMALL_B);
                facts.setForeground(Theme.ACCENT);
                facts.setAlignmentX(Component.LEFT_ALIGNMENT);
                plates.add(facts);
                // Summary and all other plan text are escaped before being placed into the HTML
                // labels built by the text helper.
                if (!p.summary().isBlank()) {
                    plates.add(Box.createVerticalStrut(8));
                    plates.add(text(Markdown.escape(p.summary()), Theme.SMALL, Theme.TEXT_SOFT, 320));
                }
                plates.add(Box.createVerticalStrut(12));
                plates.add(caption(Lang.t("СКЛАД") + "  ·  " + p.items().size()));
                plates.add(Box.createVerticalStrut(6));
                for (BuildPlanner.Item item : p.items()) {
                    // Ordinary mods get no kind tag; only shader and resourcepack entries get a
                    // dimmed label next to the title.
                    String kind = switch (item.type()) {
                        case "shader" -> Lang.t("шейдер");
                        case "resourcepack" -> Lang.t("ресурспак");
                        default -> "";
                    };
                    plates.add(text("<b>" + Markdown.escape(item.title()) + "</b>"
                            + (kind.isEmpty() ? "" : "  <font color='" + Markdown.hex(Theme.TEXT_DIM) + "'>" + kind + "</font>")
                            + (item.reason().isBlank() ? "" : "<br><font color='" + Markdown.hex(Theme.TEXT_DIM) + "'>"
                            + Markdown.escape(item.reason()) + "</font>"), Theme.SMALL, Theme.TEXT, 320));
                    plates.add(Box.createVerticalStrut(7));
                }
                if (!p.libraries().isEmpty()) {
                    plates.add(Box.createVerticalStrut(6));
                    plates.add(caption(Lang.t("БІБЛІОТЕКИ") + "  ·  " + p.libraries().size()));
                    plates.add(Box.createVerticalStrut(6));
                    for (BuildPlanner.Item lib : p.libraries()) {
                        plates.add(text(Markdown.escape(lib.title()) + "  <font color='" + Markdown.hex(Theme.TEXT_DIM)
                                + "'>" + Markdown.escape(lib.reason()) + "</font>", Theme.SMALL, Theme.TEXT_SOFT, 320));
                        plates.add(Box.createVerticalStrut(4));
                    }
                }
                // Only removals that carry a user-facing reason are listed; other change kinds,
                // and removals without such a reason, are not shown.
                List<BuildResolver.Change> pruned = p.changes().stream()
                        .filter(c -> c.kind() == BuildResolver.Kind.REMOVED && c.whyUser() != null).toList();
                if (!pruned.isEmpty()) {
                    plates.add(Box.createVerticalStrut(8));
                    plates.add(caption(Lang.t("ЛАУНЧЕР ПРИБРАВ") + "  ·  " + pruned.size()));
                    plates.add(Box.createVerticalStrut(6));
                    for (BuildResolver.Change change : pruned) {
                        plates.add(text("<s>" + Markdown.escape(change.title()) + "</s>  <font color='" + Markdown.hex(Theme.TEXT_DIM)
                                + "'>" + Markdown.escape(change.whyUser()) + "</font>", Theme.SMALL, Theme.TEXT_SOFT, 320));
                        plates.add(Box.createVerticalStrut(4));
                    }
                }
                // A new plan arriving mid-install keeps the button disabled and leaves the status
                // text alone, so install progress messages are not overwritten.
                go.setOn(!installing[0]);
                if (!installing[0]) {
                    status.setForeground(Theme.TEXT_DIM);
                    status.setText(Lang.t("Окрема тека, моди з каталогу Modrinth. Можна ще попросити змін."));
                }
            }
            plates.revalidate();
            plates.repaint();
        };
        // First paint shows the placeholder and disables the button before the dialog appears.
        paint[0].run();

        // Adapter handed to install and to the launch check: status and byte progress are moved to
        // the UI thread, while log lines go straight to the consumer on the worker thread.
        Progress pro = new Progress() {
            @Override public void status(String s) { Ui.later(() -> status.setText(s)); }
            @Override public void bytes(long done, long total) {
                // Byte counts become a fraction, e.g. 50 of 200 gives 0.25; an unknown or zero
                // total passes -1, the same value set when a build starts.
                Ui.later(() -> progress.setValue(total > 0 ? (float) done / (float) total : -1f));
            }
            @Override public void log(String line) { log.accept(line); }
            @Override public boolean cancelled() { return cancelled.get(); }
        };

        // Ignores clicks while a build runs or before any plan exists.
        go.setAction(() -> {
            if (installing[0] || plan[0] == null) {
                return;
            }
            installing[0] = true;
            cancelled.set(false);
            go.setOn(false);
            go.setText(Lang.t("Збираємо…"));
            progress.setValue(-1);
            status.setForeground(Theme.TEXT_SOFT);
            status.setText(Lang.t("Починаємо…"));
            // Snapshot of the plan so later chat replies that replace the shared slot do not
            // change what this worker installs.
            BuildPlanner.Plan toBuild = plan[0];
            Thread worker = new Thread(() -> {
                try {
                    BuildPlanner.Result result = BuildPlanner.install(toBuild, profiles, settings, versionIndex, pro);
                    final BuildCheck.Outcome[] verdict = {null};
                    // With the toggle on, the freshly installed profile is launched once; the
                    // verdict stays null when the toggle is off.
                    if (verify.get()) {
                        Ui.later(() -> go.setText(Lang.t("Перевіряємо…")));
                        verdict[0] = BuildCheck.run(result.profile(), settings, versionIndex, pro);
                    }
                    // Success handling runs on the UI thread: registers the profile, disposes the
                    // dialog, notifies the caller, then reports any check result or missed items
                    // against the parent window.
                    Ui.later(() -> {
                        profiles.add(result.profile());
                        DriveHint.created(result.profile());
                        log.accept(Lang.t("Створено збірку «") + result.profile().name + Lang.t("» за планом помічника"));
                        dialog.dispose();
                        if (onCreated != null) {
                            onCreated.accept(result.profile());
                        }
                        // A verdict exists only when the check ran; the message then combines the
                        // outcome, mods removed after crashes and items that failed to install.
                        if (verdict[0] != null) {
                            StringBuilder msg = new StringBuilder();
                            if (verdict[0].cancelled()) {
                                msg.append(Lang.t("Перевірку скасовано."));
                            } else if (verdict[0].started()) {
                                msg.append(Lang.t("Збірка запускається: гра дійшла до головного меню."));
                            } else {
                                msg.append(Lang.t("Збірка не запустилася: ")).append(verdict[0].problem());
                            }
                            if (!verdict[0].removed().isEmpty()) {
                                msg.append("\n\n").append(Lang.t("Прибрано після падінь: "))
                                        .append(String.join(", ", verdict[0].removed()));
                            }
                            if (!result.missed().isEmpty()) {
                                msg.append("\n\n").append(Lang.t("Не вдалося поставити: ")).append(String.join(", ", result.missed()));
                            }
                            Dialogs.info(parent, Lang.t("Перевірка запуском"), msg.toString());
                        } else if (!result.missed().isEmpty()) {
                            Dialogs.info(parent, Lang.t("Збірку створено"),
                                    Lang.t("Не вдалося поставити: ") + String.join(", ", result.missed())
                                            + "\n" + Lang.t("Решта на місці — збірку можна запускати."));
                        }
                    });
                } catch (Progress.Cancelled c) {
                    // Cancellation restores the idle state and re-enables the button so the same
                    // plan can be built again.
                    Ui.later(() -> {
                        installing[0] = false;
                        progress.idle();
                        go.setText(Lang.t("Зібрати"));
                        go.setOn(true);
                        status.setText(Lang.t("Скасовано"));
                    });
                } catch (Exception ex) {
                    // Falls back to the exception's string form when it carries no message, so the
                    // status line is never null.
                    String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                    log.accept(Lang.t("Не вдалося зібрати збірку: ") + message);
                    Ui.later(() -> {
                        installing[0] = false;
                        progress.idle();
                        go.setText(Lang.t("Зібрати"));
                        go.setOn(true);
                        status.setForeground(Theme.DANGER);
                        status.setText(message);
                    });
                }
            }, "ai-build-install");
            // Daemon thread, so an unfinished install does not keep the JVM alive on exit.
            worker.setDaemon(true);
            worker.start();
        });

        JPanel bottom = new JPanel();
        bottom.setOpaque(false);
        bottom.setLayout(new BoxLayout(bottom, BoxLayout.X_AXIS));
        bottom.setPreferredSize(new Dimension(700, 40));
        bottom.add(Box.createHorizontalGlue());
        // During an install the close button only requests cancellation and keeps the dialog open
        // so the worker can reset it; otherwise it stops the chat and closes.
        Ui.Btn close = new Ui.Btn(Lang.t("Закрити"), Ui.Kind.GHOST, () -> {
            if (installing[0]) {
                cancelled.set(true);
                status.setText(Lang.t("Скасовуємо…"));
            } else {
                chat.cancel();
                dialog.dispose();
            }
        });
        close.fixed(130, 38);
        bottom.add(close);
        dialog.getContentPane().add(bottom, BorderLayout.SOUTH);
        // Fires for every way the window closes, including dispose after a successful build, and
        // stops both the chat and any running worker.
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) {
                chat.cancel();
                cancelled.set(true);
            }
        });
        dialog.setVisible(true);
    }

    // ---------- шматочки вигляду ----------

    private static JComponent caption(String text) {
        // Small bold dimmed heading used for each panel section.
        JLabel label = new JLabel(text);
        label.setFont(Theme.SMALL_B);
        label.setForeground(Theme.TEXT_DIM);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    private static JComponent text(String html, Font font, Color color, int width) {
        // The body width attribute makes Swing's HTML renderer wrap the text at that many pixels
        // instead of widening the label.
        JLabel label = new JLabel("<html><body width='" + width + "'>" + html + "</body></html>");
        label.setFont(font);
        label.setForeground(color);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }
}
