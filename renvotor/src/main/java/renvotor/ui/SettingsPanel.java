/*
 * Builds one scrolling settings page as a vertical stack of cards. Each card comes from its own
 * factory method built on the shared helpers card, row, label, hint and onEdit, and each control
 * writes its change straight into the shared Settings object, normally followed at once by
 * settings.save(). Slow work runs on daemon threads and hands its result to Ui.later before a
 * label is touched: measuring the disk, planning cleanups, looking up weather and places, checking
 * Google Drive and checking or downloading the AI model. Static fields keep the scroll position
 * and the disk measurements across panel instances. Public callback fields and the cloud field let
 * the owning window react to changes; each is read and null-checked only when used, so it may be
 * assigned after construction.
 */
package renvotor.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.geom.Arc2D;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import renvotor.core.Dirs;
import renvotor.core.Disk;
import renvotor.core.Installer;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.ai.AiConfig;
import renvotor.core.ai.ModelInstaller;
import renvotor.core.ai.OllamaSetup;
import renvotor.core.ai.TclAi;
import renvotor.core.backup.CloudBackup;
import renvotor.core.cloud.CloudSync;
import renvotor.core.drive.Drive;
import renvotor.core.look.Look;
import renvotor.core.look.Mood;
import renvotor.core.look.Weather;
import renvotor.core.update.Uninstaller;
import renvotor.util.Http;
import renvotor.util.Lang;
import renvotor.util.OS;

/** Налаштування: RAM, Java, теки, вікно, Minecraft, вигляд, диск, хмара, мережа, ШІ, безпека. */
public final class SettingsPanel extends JComponent {

    /**
     * The one Settings instance that every control mutates; each change handler writes a field and
     * then calls save(), except the proxy fields, which are written only when Apply is pressed.
     */
    private final Settings settings;
    /**
     * Message sink for user-facing log lines; besides the handlers it is also called from the
     * disk-clean thread and from the model download's progress object, not only from the handlers.
     */
    private final Consumer<String> log;
    /**
     * Kept as a field so the RAM slider's change handler can refresh it through updateRamLabel
     * without looking it up again.
     */
    private final JLabel ramLabel = new JLabel();
    /**
     * Kept as a field because foldersCard places it, while updateDisk fills it both from the
     * constructor and again after a disk cleanup finishes.
     */
    private final JLabel diskLabel = new JLabel();

    /** Запам'ятовується між відкриттями вкладки. */
    private static int scrollMemory;

    /**
     * Builds the title and then the cards top to bottom in display order, separated by fixed
     * struts; the order of the add calls is the order the user sees.
     */
    public SettingsPanel(Settings settings, Consumer<String> log) {
        this.settings = settings;
        this.log = log;
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));

        var title = new JLabel(Lang.t("Налаштування"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        add(title, BorderLayout.NORTH);

        // A vertical BoxLayout lines the cards up in one column; each card sets LEFT_ALIGNMENT and
        // a maximum height so BoxLayout neither centres nor stretches it.
        var body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.add(memoryCard());
        body.add(Box.createVerticalStrut(12));
        body.add(javaCard());
        body.add(Box.createVerticalStrut(12));
        body.add(foldersCard());
        body.add(Box.createVerticalStrut(12));
        body.add(windowCard());
        body.add(Box.createVerticalStrut(12));
        body.add(minecraftCard());
        body.add(Box.createVerticalStrut(12));
        body.add(appearanceCard());
        body.add(Box.createVerticalStrut(12));
        body.add(diskCard());
        body.add(Box.createVerticalStrut(12));
        body.add(cloudCard());
        body.add(Box.createVerticalStrut(12));
        body.add(networkCard());
        body.add(Box.createVerticalStrut(12));
        body.add(aiCard());
        body.add(Box.createVerticalStrut(12));
        body.add(securityCard());
        body.add(Box.createVerticalStrut(12));
        body.add(advancedCard());
        body.add(Box.createVerticalStrut(12));
        body.add(aboutCard());
        body.add(Box.createVerticalStrut(12));
        body.add(uninstallCard());
        body.add(Box.createVerticalStrut(20));

        // Putting the body in the NORTH slot of a BorderLayout keeps it at its preferred height at
        // the top of the viewport instead of letting it stretch to fill a tall window.
        var wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.add(body, BorderLayout.NORTH);
        var scroll = Ui.scroll(wrap);
        add(scroll, BorderLayout.CENTER);

        // Запам'ятовуємо прокрутку між відкриттями. Поки вкладка ще не
        // розкладена, смуга коротша за збережене значення, тому пробуємо
        // знову на наступних кадрах (до восьми разів).
        var bar = scroll.getVerticalScrollBar();
        // Read once before any listener exists, so the value restored is the one left by the
        // previous instance of this panel.
        int wanted = scrollMemory;
        // An anonymous Runnable rather than a lambda so the task can pass itself back to Ui.later
        // and keep its own retry counter between attempts.
        Ui.later(new Runnable() {
            private int tries;
            @Override
            public void run() {
                // reach is the largest value the bar accepts. Example: maximum 3000 and visible
                // amount 700 give reach 2300, so a saved 2500 is not reachable yet and the task
                // retries while layout grows the bar.
                int reach = bar.getMaximum() - bar.getVisibleAmount();
                // tries++ < 8 allows at most eight re-posts (tries 0 to 7); after that the task
                // stops waiting and falls through to clamp whatever reach it has.
                if (wanted > 0 && reach < wanted && tries++ < 8) { Ui.later(this); return; }
                // Clamped to [0, reach]: with a saved 2500 and reach stuck at 2300 the bar lands
                // on 2300, and a saved 0 or a negative reach gives 0.
                bar.setValue(Math.max(0, Math.min(wanted, reach)));
                // The listener is attached only after the restore, so values the bar passes
                // through while being laid out and restored cannot overwrite the remembered
                // position first.
                bar.addAdjustmentListener(e -> scrollMemory = bar.getValue());
            }
        });
        // Fills diskLabel, either from the cached figure or by starting a background measurement.
        updateDisk();
    }

    /**
     * Shared frame for every card: vertical BoxLayout, 16/18 px padding, a heading and a 10 px
     * gap; callers add their rows and then cap the card's maximum height themselves.
     */
    private Ui.Card card(String heading) {
        var card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        // BoxLayout positions children by alignmentX, so the card, heading, rows and hints all use
        // LEFT_ALIGNMENT; mixing values would shift components sideways against each other.
        card.setAlignmentX(LEFT_ALIGNMENT);
        var h = new JLabel(heading);
        h.setFont(Theme.H3);
        h.setForeground(Theme.TEXT);
        h.setAlignmentX(LEFT_ALIGNMENT);
        card.add(h);
        card.add(Box.createVerticalStrut(10));
        return card;
    }

    private JLabel hint(String text) {
        // HTML-обгортка з фіксованою шириною дає перенос рядків.
        var l = new JLabel("<html><body style='width:600px'>" + text + "</body></html>");
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    /**
     * Horizontal strip for one line of controls; its maximum height of 44 stops the card's
     * vertical BoxLayout from stretching it, while the unlimited width lets glue push controls
     * left.
     */
    private JPanel row() {
        var p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setAlignmentX(LEFT_ALIGNMENT);
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        return p;
    }

    private JLabel label(String text) {
        var l = new JLabel(text);
        l.setFont(Theme.BODY);
        l.setForeground(Theme.TEXT_SOFT);
        return l;
    }

    /** Зберегти налаштування щойно щось змінилося. */
    private void onEdit(Ui.Field field, Consumer<String> apply) {
        // Fires on every insert, remove and attribute change, so settings are written once per
        // keystroke with the field's whole current text. Callers call setText before onEdit so the
        // initial fill does not save; a later setText from a Browse button does fire, possibly
        // twice, as a remove followed by an insert.
        field.getDocument().addDocumentListener(new DocumentListener() {
            private void fire() { apply.accept(field.getText()); settings.save(); }
            @Override public void insertUpdate(DocumentEvent e) { fire(); }
            @Override public void removeUpdate(DocumentEvent e) { fire(); }
            @Override public void changedUpdate(DocumentEvent e) { fire(); }
        });
    }

    // --- картки ---

    private JComponent memoryCard() {
        // The card offers one slider whose steps and ceiling are worked out from the machine's
        // reported memory.
        var card = card(Lang.t("Оперативна пам'ять"));

        // Стеля повзунка: уся фізична пам'ять мінус гігабайт на систему,
        // кратно 512 МБ; якщо обсяг невідомий — 16 ГБ.
        int totalMb = OS.totalRamMb();
        // Integer division rounds down to a multiple of 512 MB. Examples: 16384 total gives (16384
        // − 1024) / 512 × 512 = 15360; 8000 total gives 6976 / 512 = 13, so 6656; 2048 total gives
        // 1024, raised to the floor of 2048; zero or negative total gives 16384.
        int maxMin = totalMb > 0 ? Math.max(2048, (totalMb - 1024) / 512 * 512) : 16 * 1024;

        ramLabel.setFont(Theme.H2);
        ramLabel.setForeground(Theme.ACCENT);
        ramLabel.setAlignmentX(LEFT_ALIGNMENT);
        updateRamLabel();
        card.add(ramLabel);
        card.add(Box.createVerticalStrut(6));

        // Range 1024 to maxMin in steps of 512; the starting value is clamped to the ceiling for
        // display only, and settings.ramMb itself changes only once the slider moves.
        var slider = new Ui.Slider(1024, maxMin, 512, Math.min(settings.ramMb, maxMin));
        slider.setAlignmentX(LEFT_ALIGNMENT);
        slider.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        // Each move writes the new size, refreshes the big label and saves, in that order.
        slider.onChange(mb -> {
            settings.ramMb = mb;
            updateRamLabel();
            settings.save();
        });
        card.add(slider);
        card.add(Box.createVerticalStrut(8));
        card.add(hint(Lang.t("Скільки пам'яті віддати грі. Для ванільної 1.20 вистачає 2–4 ГБ, для збірок із модами — 6–8 ГБ.")
                + (totalMb > 0 ? Lang.t(" У системі: ") + Theme.humanBytes((long) totalMb * 1024 * 1024) + "." : "")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 190));
        return card;
    }

    private void updateRamLabel() {
        // Shows gigabytes with one decimal: ramMb 3072 gives 3.0 and 5632 gives 5.5. The format
        // uses the default locale, so the decimal mark may be a comma.
        ramLabel.setText(String.format(Lang.t("%.1f ГБ"), settings.ramMb / 1024.0));
    }

    private JComponent javaCard() {
        var card = card("Java");

        var autoRow = row();
        var auto = new Ui.Toggle(settings.autoJava);
        var path = new Ui.Field(Lang.t("Шлях до java.exe або теки JDK (не обов'язково)"), 30);
        path.setText(settings.javaPath);
        path.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));

        // Only the flag is stored here; the manual path field below is saved separately through
        // onEdit.
        auto.onChange(on -> { settings.autoJava = on; settings.save(); });
        autoRow.add(auto);
        autoRow.add(Box.createHorizontalStrut(12));
        autoRow.add(label(Lang.t("Завантажувати потрібну версію Java автоматично")));
        autoRow.add(Box.createHorizontalGlue());
        card.add(autoRow);
        card.add(Box.createVerticalStrut(10));

        var pathRow = row();
        pathRow.add(path);
        pathRow.add(Box.createHorizontalStrut(8));
        var choose = new Ui.Btn(Lang.t("Огляд"), Ui.Kind.SOFT, () -> {
            // true: можна вибрати й файл java.exe, не лише теку.
            Path jj = FilePicker.folder(this, Lang.t("Виберіть java.exe або теку JDK"), true);
            if (jj != null) path.setText(jj.toAbsolutePath().toString());
        });
        choose.size(38, 18);
        pathRow.add(choose);
        card.add(pathRow);
        onEdit(path, value -> settings.javaPath = value.trim());

        card.add(Box.createVerticalStrut(8));
        card.add(hint(Lang.t("Автоматичний режим бере офіційні збірки Mojang: Java 8 для старих версій, Java 17/21 — для нових. ")
                + Lang.t("Ручний шлях перекриває автоматичний.")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 210));
        return card;
    }

    private JComponent foldersCard() {
        var card = card(Lang.t("Теки"));

        var gameRow = row();
        // The placeholder shows Dirs.root(), which the hint below names as the folder used when
        // the field is empty.
        var gameDir = new Ui.Field(Dirs.root().toString(), 30);
        gameDir.setText(settings.gameDir);
        gameDir.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        // Trimmed like the other path fields, so a value made only of spaces is stored as empty.
        onEdit(gameDir, value -> settings.gameDir = value.trim());
        gameRow.add(gameDir);
        gameRow.add(Box.createHorizontalStrut(8));
        var choose = new Ui.Btn(Lang.t("Огляд"), Ui.Kind.SOFT, () -> {
            Path gd = FilePicker.folder(this,
                    Lang.t("Тека гри (saves, mods, resourcepacks)"), false);
            if (gd != null) gameDir.setText(gd.toAbsolutePath().toString());
        });
        choose.size(38, 18);
        gameRow.add(choose);
        gameRow.add(Box.createHorizontalStrut(8));
        // Opens settings.resolvedGameDir(), not the raw text of the field.
        var open = new Ui.Btn(Lang.t("Відкрити"), Ui.Kind.GHOST, () -> openDir());
        open.size(38, 18);
        gameRow.add(open);
        card.add(gameRow);

        card.add(Box.createVerticalStrut(10));
        diskLabel.setFont(Theme.SMALL);
        diskLabel.setForeground(Theme.TEXT_DIM);
        diskLabel.setAlignmentX(LEFT_ALIGNMENT);
        card.add(diskLabel);

        card.add(Box.createVerticalStrut(6));
        card.add(hint(Lang.t("Порожньо — використовується ") + Dirs.root() + ". "
                + Lang.t("Тут лежать світи, моди й ресурспаки; клієнти та бібліотеки завжди в теці лаунчера.")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 190));
        return card;
    }

    /** Підпис поруч із «Погода на фоні»: що зараз малюється. */
    private static String chosenText(String scene, String title) {
        // Scene keys are compared ignoring case. Any other scene gives the word for always plus
        // its title lower-cased with Locale.ROOT, or an empty string when no title is known, which
        // is how a stored scene missing from the list ends up with an empty caption.
        if ("off".equalsIgnoreCase(scene)) return Lang.t("нічого не малюється");
        if ("auto".equalsIgnoreCase(scene)) return Lang.t("за справжньою погодою");
        return title.isBlank() ? "" : Lang.t("завжди ") + title.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Hands the folder and the log sink to FolderDialog.
     */
    private void openDir() { FolderDialog.show(this, settings.resolvedGameDir(), log); }

    /** Кеш обчислення: важкий обхід виконується не частіше ніж раз на хвилину. */
    private static volatile long diskBytes = -1;
    private static volatile long diskAt;
    private static volatile Disk.Usage diskUsage;
    private static volatile long usageAt;
    /**
     * Set by the owner after construction; offerPremium, checkDrive and the feedback button read
     * it only when they run and handle it being null where they check for that.
     */
    public CloudSync cloud;

    /**
     * Example: measured at 0 s and called again at 45 s, the cached text is shown; at 70 s a new
     * thread starts. Until the first result arrives diskBytes stays −1, so calls in that gap each
     * start their own thread.
     */
    private void updateDisk() {
        long now = System.currentTimeMillis();
        if (diskBytes >= 0 && now - diskAt < 60_000) {
            diskLabel.setText(Lang.t("Займає на диску: ") + Theme.humanBytes(diskBytes));
            return;
        }
        var t = new Thread(() -> {
            // Installer.diskUsage() is blocking, which is why it runs on its own daemon thread.
            long bytes = Installer.diskUsage();
            diskBytes = bytes; diskAt = System.currentTimeMillis();
            // The local bytes is captured rather than the static field, so the label shows this
            // thread's own result even if another measurement overwrites the field first.
            Ui.later(() -> diskLabel.setText(Lang.t("Займає на диску: ") + Theme.humanBytes(bytes)));
        }, "disk-usage");
        t.setDaemon(true);
        t.start();
    }

    private JComponent windowCard() {
        var card = card(Lang.t("Вікно гри та запуск"));

        var sizeRow = row();
        var w = new Ui.Field(Lang.t("ширина"), 6);
        var h = new Ui.Field(Lang.t("висота"), 6);
        // Zero stands for no size, so it is shown as an empty field and the placeholder appears
        // instead.
        w.setText(settings.windowWidth > 0 ? String.valueOf(settings.windowWidth) : "");
        h.setText(settings.windowHeight > 0 ? String.valueOf(settings.windowHeight) : "");
        w.setMaximumSize(new Dimension(110, 38));
        h.setMaximumSize(new Dimension(110, 38));
        // Any text that is not a whole number is stored as 0, so half-typed input such as 12a
        // resets the size to zero.
        onEdit(w, value -> settings.windowWidth = parseInt(value));
        onEdit(h, value -> settings.windowHeight = parseInt(value));

        sizeRow.add(label(Lang.t("Розмір вікна  ")));
        sizeRow.add(w);
        sizeRow.add(Box.createHorizontalStrut(8));
        sizeRow.add(h);
        sizeRow.add(Box.createHorizontalStrut(18));
        var fullscreen = new Ui.Toggle(settings.fullscreen);
        fullscreen.onChange(on -> { settings.fullscreen = on; settings.save(); });
        sizeRow.add(fullscreen);
        sizeRow.add(Box.createHorizontalStrut(10));
        sizeRow.add(label(Lang.t("На весь екран")));
        sizeRow.add(Box.createHorizontalGlue());
        card.add(sizeRow);
        card.add(Box.createVerticalStrut(10));

        var launchRow = row();
        var hide = new Ui.Toggle(settings.hideOnLaunch);
        hide.onChange(on -> { settings.hideOnLaunch = on; settings.save(); });
        launchRow.add(hide);
        launchRow.add(Box.createHorizontalStrut(10));
        launchRow.add(label(Lang.t("Ховати лаунчер після старту гри")));
        launchRow.add(Box.createHorizontalStrut(24));
        var close = new Ui.Toggle(settings.closeOnLaunch);
        close.onChange(on -> { settings.closeOnLaunch = on; settings.save(); });
        launchRow.add(close);
        launchRow.add(Box.createHorizontalStrut(10));
        launchRow.add(label(Lang.t("Закривати лаунчер повністю")));
        launchRow.add(Box.createHorizontalGlue());
        card.add(launchRow);

        card.add(Box.createVerticalStrut(10));
        var serverRow = row();
        var host = new Ui.Field(Lang.t("адреса сервера (не обов'язково)"), 20);
        // 25565 is only placeholder text; an empty field is stored as an empty port string.
        var srvPort = new Ui.Field("25565", 6);
        host.setText(settings.serverAddress);
        srvPort.setText(settings.serverPort);
        host.setMaximumSize(new Dimension(300, 38));
        srvPort.setMaximumSize(new Dimension(110, 38));
        onEdit(host, value -> settings.serverAddress = value.trim());
        // Address and port are stored as trimmed strings, without any numeric check here.
        onEdit(srvPort, value -> settings.serverPort = value.trim());
        serverRow.add(label(Lang.t("Одразу на сервер  ")));
        serverRow.add(host);
        serverRow.add(Box.createHorizontalStrut(8));
        serverRow.add(srvPort);
        serverRow.add(Box.createHorizontalGlue());
        card.add(serverRow);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 240));
        return card;
    }

    private JComponent minecraftCard() {
        var card = card(Lang.t("Запуск Minecraft"));

        var narratorRow = row();
        narratorRow.add(label(Lang.t("Диктор у грі")));
        narratorRow.add(Box.createHorizontalStrut(12));
        var narrator = new Ui.Segment(
                new String[]{Lang.t("Не змінювати"), Lang.t("Увімкнути"), Lang.t("Вимкнути")},
                "on".equals(settings.narrator) ? 1 : "off".equals(settings.narrator) ? 2 : 0);
        narrator.setPreferredSize(new Dimension(330, 34));
        narrator.setMaximumSize(new Dimension(330, 34));
        narrator.onChange(i -> {
            // The reverse mapping, so the setting only ever holds "on", "off" or "keep" after a
            // change.
            settings.narrator = switch (i) { case 1 -> "on"; case 2 -> "off"; default -> "keep"; };
            settings.save();
        });
        narratorRow.add(narrator);
        narratorRow.add(Box.createHorizontalGlue());
        card.add(narratorRow);

        card.add(Box.createVerticalStrut(10));
        var langRow = row();
        // Stored as the boolean gameLanguage; the toggle has no other effect here.
        var mirror = new Ui.Toggle(settings.gameLanguage);
        mirror.onChange(on -> { settings.gameLanguage = on; settings.save(); });
        langRow.add(mirror);
        langRow.add(Box.createHorizontalStrut(12));
        langRow.add(label(Lang.t("Використовувати мову лаунчера у грі")));
        langRow.add(Box.createHorizontalGlue());
        card.add(langRow);

        card.add(Box.createVerticalStrut(8));
        card.add(hint(Lang.t("Значення записуються в options.txt у теці гри перед кожним запуском. ")
                + Lang.t("«Не змінювати» лишає диктора таким, яким ви виставили його в самій грі.")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));
        return card;
    }

    /**
     * Trims, parses and clamps negatives to 0. Examples: " 42 " gives 42, "-5" gives 0, "abc"
     * gives 0, and "99999999999" overflows int, throws NumberFormatException and also gives 0.
     */
    private static int parseInt(String text) {
        try {
            return Math.max(0, Integer.parseInt(text.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JComponent appearanceCard() {
        var card = card(Lang.t("Вигляд і мова"));

        var themeRow = row();
        themeRow.add(label(Lang.t("Тема")));
        themeRow.add(Box.createHorizontalStrut(12));
        // The caption is built from whatever Theme.usable returns for the saved id, not from the
        // raw id; the dark flag of that skin picks the wording.
        var skin = Theme.usable(settings.theme);
        var skinName = new JLabel(Theme.skinTitle(skin.id())
                + (skin.dark() ? Lang.t("   ·   темна") : Lang.t("   ·   світла")));
        skinName.setFont(Theme.SMALL_B);
        skinName.setForeground(Theme.ACCENT);
        themeRow.add(skinName);
        themeRow.add(Box.createHorizontalGlue());
        card.add(themeRow);
        card.add(Box.createVerticalStrut(8));
        card.add(skinRow(true));
        card.add(Box.createVerticalStrut(6));
        card.add(skinRow(false));
        card.add(Box.createVerticalStrut(6));
        card.add(premiumSkinRow());
        card.add(Box.createVerticalStrut(6));
        card.add(eventSkinRow());
        card.add(Box.createVerticalStrut(12));

        var accentRow = row();
        accentRow.add(label(Lang.t("Акцентний колір")));
        accentRow.add(Box.createHorizontalStrut(12));
        // One swatch per entry in Theme.ACCENTS; each closure captures its own name.
        for (String name : Theme.ACCENTS) {
            var swatch = new Swatch(name, name.equals(settings.accent));
            swatch.onPick = () -> {
                // Clicking the accent already chosen does nothing, so no save or relayout happens.
                if (name.equals(settings.accent)) return;
                settings.accent = name;
                // accentChosen records that the user picked an accent on purpose, separate from
                // the accent value itself.
                settings.accentChosen = true;
                settings.save();
                Theme.applyAccent(name);
                // Позначити вибраний кружечок.
                for (var s : accentRow.getComponents())
                    if (s instanceof Swatch sw) sw.active = sw.name.equals(name);
                if (onRelayout != null) onRelayout.run();
            };
            accentRow.add(swatch);
            accentRow.add(Box.createHorizontalStrut(6));
        }
        accentRow.add(Box.createHorizontalGlue());
        card.add(accentRow);

        card.add(Box.createVerticalStrut(10));
        var langTitle = label(Lang.t("Мова інтерфейсу"));
        langTitle.setAlignmentX(LEFT_ALIGNMENT);
        card.add(langTitle);
        card.add(Box.createVerticalStrut(8));
        // Мовні кнопки переносяться на новий рядок, коли не влазять у ширину.
        var langRow = flowRow();
        langRow.setOpaque(false);
        langRow.setName("language");
        langRow.setAlignmentX(LEFT_ALIGNMENT);
        langRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 74));
        // A null or blank saved language falls back to Lang.current() for the initial highlight
        // only; settings.language stays as it is until a chip is clicked.
        String current = settings.language == null || settings.language.isBlank()
                ? Lang.current() : settings.language;
        for (String code : Lang.CODES) {
            // Each chip is named language:code; the one for the current language starts selected.
            var chip = new Ui.Chip(Lang.name(code), code.equals(current));
            chip.setName("language:" + code);
            chip.onToggle = () -> {
                // Повторний клік не знімає вибору.
                if (code.equals(settings.language)) { chip.selected = true; chip.repaint(); return; }
                // Order matters: the choice is saved, applied through Lang.use, fonts are
                // reapplied, and only then is the owner asked to rebuild so new components pick up
                // the new language.
                settings.language = code;
                settings.save();
                Lang.use(code);
                Theme.applyFonts();
                if (onRelayout != null) onRelayout.run();
            };
            langRow.add(chip);
        }
        card.add(langRow);
        card.add(Box.createVerticalStrut(8));
        card.add(hint(Lang.t("Тема, колір і мова застосовуються одразу — вікно перемальовується. ")
                + Lang.t("У ряду вгорі темні теми, нижче — світлі, далі — преміум і теми до свят.")));

        card.add(Box.createVerticalStrut(16));
        var rule = new JSeparator();
        rule.setForeground(Theme.LINE);
        rule.setBackground(Theme.LINE);
        rule.setAlignmentX(LEFT_ALIGNMENT);
        // A maximum height of 1 stops the card's BoxLayout from stretching the separator into a
        // tall gap.
        rule.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        card.add(rule);
        card.add(Box.createVerticalStrut(14));

        var lookTitle = new JLabel(Lang.t("Оформлення за погодою й часом"));
        lookTitle.setFont(Theme.BODY_B);
        lookTitle.setForeground(Theme.TEXT);
        lookTitle.setAlignmentX(LEFT_ALIGNMENT);
        card.add(lookTitle);
        card.add(Box.createVerticalStrut(10));
        // look() adds its rows straight into this card, below the separator.
        look(card);

        // The 840 px cap leaves room for four rows of theme tiles, the accents, the language chips
        // and the whole weather section.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 840));
        return card;
    }

    /**
     * Ряд із FlowLayout, що рахує бажану висоту з урахуванням переносу
     * за шириною видимої області прокрутки.
     */
    private static JPanel flowRow() {
        // FlowLayout's own preferred size puts every child on one line, so inside a BoxLayout the
        // row would never grow taller to show wrapped chips; this override recomputes the height
        // for the width that is actually visible.
        return new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 6)) {
            @Override public Dimension getPreferredSize() {
                var parent = getParent();
                var viewport = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, this);
                // Before the panel sits in a scroll viewport, or before the viewport has a width,
                // it falls back to the one-line size.
                if (parent == null || viewport == null || viewport.getWidth() <= 0)
                    return super.getPreferredSize();
                // The width comes from the viewport, minus the parent's offset inside it and the
                // parent's insets. Example: viewport 900 px, card at x 0 with 18 px padding on
                // each side, gives 864.
                int x = SwingUtilities.convertPoint(parent, 0, 0, viewport).x;
                var in = parent.getInsets();
                int width = viewport.getWidth() - x - in.left - in.right;
                if (width <= 0) return super.getPreferredSize();
                // Повторюємо перенос FlowLayout, щоб дізнатися висоту всіх рядків.
                var fl = (FlowLayout) getLayout();
                var me = getInsets();
                // Subtracts the row's own insets and one horizontal gap on each side, as
                // FlowLayout leaves them. Example: 864 − 0 − 12 = 852 usable pixels.
                int avail = width - me.left - me.right - fl.getHgap() * 2;
                // The height starts with the top and bottom insets plus the gap above the first
                // line.
                int rowWidth = 0, rowHigh = 0, high = me.top + me.bottom + fl.getVgap();
                for (var kid : getComponents()) {
                    // Hidden children take no space, as in FlowLayout.
                    if (!kid.isVisible()) continue;
                    var k = kid.getPreferredSize();
                    // A child starts a new line when the line already holds something and adding
                    // the child's width would pass the limit. Example: 852 usable and chips 120
                    // wide with 6 px gaps: six chips reach 750, the seventh would make 870, so it
                    // wraps.
                    if (rowWidth != 0 && rowWidth + k.width > avail) {
                        high += rowHigh + fl.getVgap();
                        rowWidth = k.width; rowHigh = k.height;
                    } else {
                        // The gap is added only between children, never before the first one on a
                        // line.
                        rowWidth += (rowWidth > 0 ? fl.getHgap() : 0) + k.width;
                        rowHigh = Math.max(rowHigh, k.height);
                    }
                }
                // Adds the last line and the bottom gap. Example: ten chips 30 high in two lines
                // give 6 + 30 + 6 + 30 + 6 = 78.
                return new Dimension(width, high + rowHigh + fl.getVgap());
            }
        };
    }

    /** Ряд плашок тем: темних або світлих. */
    private JComponent skinRow(boolean dark) {
        var row = flowRow();
        row.setOpaque(false);
        row.setName(dark ? "skins:dark" : "skins:light");
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 104));
        for (var s : Theme.skins(dark)) {
            // A tile starts highlighted when its id equals the saved theme.
            var tile = new SkinSwatch(s, s.id().equals(settings.theme));
            // The dark and light rows have no lock, so a pick goes straight to pickSkin.
            tile.onPick = () -> pickSkin(s);
            row.add(tile);
        }
        return row;
    }

    private void pickSkin(Theme.Skin pick) {
        // Picking the current theme again is ignored. Otherwise the id is saved first, then
        // applied, logged, and the owner is asked to rebuild.
        if (pick.id().equals(settings.theme)) return;
        settings.theme = pick.id();
        settings.save();
        Theme.applyTheme(pick.id());
        log.accept(Lang.t("Тема: ") + Theme.skinTitle(pick.id()));
        if (onRelayout != null) onRelayout.run();
    }

    /** Ряд преміум-тем: без преміуму або до дати виходу плашка замкнена. */
    private JComponent premiumSkinRow() {
        var row = flowRow();
        row.setOpaque(false);
        row.setName("skins:premium");
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));

        var ribbon = new JLabel(Lang.t("Преміум"));
        ribbon.setFont(Theme.SMALL_B);
        ribbon.setForeground(Theme.ACCENT);
        row.add(ribbon);

        for (var s : Theme.PREMIUM_SKINS) {
            // open uses the premium tier for the release check, while the tooltip below uses a
            // separate released(s, 1) check, so the two can differ.
            boolean open = Theme.released(s, Theme.PREMIUM_TIER);
            // A tile is locked when premium is off or its release has not come yet for this tier.
            boolean locked = !Theme.PREMIUM || !open;
            // The active ring is shown only on an unlocked tile, so a saved id on a locked theme
            // is not highlighted.
            var tile = new SkinSwatch(s, !locked && s.id().equals(settings.theme));
            tile.locked = locked;
            var releaseDate = Theme.release(s);
            // The tooltip with the release date replaces the default title tooltip only when a
            // date exists and released(s, 1) is false.
            if (releaseDate != null && !Theme.released(s, 1))
                tile.setToolTipText(Theme.skinTitle(s.id()) + "   ·   "
                        + Lang.t("новинка, виходить ") + releaseDate
                        + Lang.t(" · з Преміум+ — на тиждень раніше"));
            tile.onPick = () -> {
                // Premium status is checked before the date, so a user without premium is offered
                // a subscription even for a theme not yet released.
                if (!Theme.PREMIUM) offerPremium();
                else if (!open) Dialogs.info(SwingUtilities.getWindowAncestor(this),
                        Theme.skinTitle(s.id()),
                        Lang.t("Нова тема виходить ") + releaseDate
                        + Lang.t(". З Преміум+ її можна ввімкнути на тиждень раніше."));
                else pickSkin(s);
            };
            row.add(tile);
        }
        return row;
    }

    /** Ряд тем до свят: кожну можна вибрати лише в її дати і з преміумом. */
    private JComponent eventSkinRow() {
        var row = flowRow();
        row.setOpaque(false);
        row.setName("skins:event");
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));

        var ribbon = new JLabel(Lang.t("Івент теми"));
        ribbon.setFont(Theme.SMALL_B);
        ribbon.setForeground(Theme.ACCENT);
        row.add(ribbon);

        var now = Theme.today();
        for (var s : Theme.EVENT_SKINS) {
            var ev = s.event();
            // open is worked out once, when the row is built, for the date Theme.today() returned
            // then; it is not rechecked on click.
            boolean open = ev.active(now, Theme.PREMIUM_TIER);
            boolean locked = !Theme.PREMIUM || !open;
            var tile = new SkinSwatch(s, !locked && s.id().equals(settings.theme));
            tile.locked = locked;
            tile.setToolTipText(Theme.skinTitle(s.id()) + "   ·   " + eventDates(ev));
            // Here the date window is checked first, so outside its dates a theme explains its
            // dates even to users without premium, the reverse of the premium row.
            tile.onPick = () -> {
                if (!open) Dialogs.info(SwingUtilities.getWindowAncestor(this),
                        Theme.skinTitle(s.id()),
                        Lang.t("Ця тема діє лише у свої дати: ") + eventDates(ev) + ".");
                else if (!Theme.PREMIUM) offerPremium();
                else pickSkin(s);
            };
            row.add(tile);
        }
        return row;
    }

    /** Дати дії теми для підказки. */
    private static String eventDates(Theme.Event ev) {
        // Example: a window opening on 20 December and ending on 7 January of the next year is
        // shown as 20.12 to 07.01 with full years. The start comes from opens(PREMIUM_TIER), so it
        // depends on the user's tier.
        var f = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        return ev.opens(Theme.PREMIUM_TIER).format(f) + " – " + ev.to().format(f);
    }

    /** Пояснює, як відкрити преміум-теми, і за згоди веде на сайт. */
    private void offerPremium() {
        // The cloud field is copied into a local once, so every check below sees the same object.
        Window parent = SwingUtilities.getWindowAncestor(this);
        String heading = Lang.t("Преміум-тема");
        var cloudSync = cloud;
        // Outcomes: cloud configured but signed out, sign-in instructions; signed in with no site
        // address, the message alone; signed in with a site, a confirm that opens the browser; no
        // cloud at all, the fallback text below.
        if (cloudSync != null && cloudSync.configured()) {
            // Преміум прив'язаний до профілю, тож спершу потрібен вхід.
            if (!cloudSync.signedIn()) {
                Dialogs.info(parent, heading, Lang.t(
                        "Преміум прив'язується до профілю. Спершу увійдіть поштою ")
                        + Lang.t("у вкладці «Профіль», а тоді оформіть підписку на сайті з тієї самої пошти."));
                return;
            }
            String message = Lang.t("Преміум-теми відкриває будь-яка підписка на сайті лаунчера — «Преміум» ($4.50 на місяць) чи «Преміум+» ($9). ")
                    + Lang.t("Платіть з тієї самої пошти, що й у профілі, — теми відкриються самі за кілька хвилин.");
            String site = cloudSync.siteUrl();
            if (site.isBlank()) {
                Dialogs.info(parent, heading, message);
            } else if (Dialogs.confirm(parent, heading, message, Lang.t("Відкрити сайт"))) {
                // The fixed fragment is added to the site address, and expectPremium() is called
                // only after the user agreed to open the site.
                OS.openBrowser(site + "/index.html#support");
                cloudSync.expectPremium();
            }
            return;
        }
        // Хмару в цій збірці не налаштовано.
        Dialogs.info(parent, heading,
                Lang.t("Преміум-теми відкриваються підпискою на сайті лаунчера, ")
                + Lang.t("а в цій збірці кабінет не підключено."));
    }

    /** Плашка теми: мініатюра з кольорами тла, поверхні й акценту. */
    private static final class SkinSwatch extends javax.swing.JComponent {
        /**
         * Skin whose colours the tile draws; onPick and locked are filled in by the row that
         * creates the tile.
         */
        private final Theme.Skin skin;
        /**
         * Fixed at construction, so this tile's ring does not move after a pick; only the owner's
         * relayout rebuilds the row with a new selection.
         */
        private final boolean active;
        Runnable onPick;
        boolean locked;
        private boolean hovered;

        /**
         * The size is fixed at 46 × 32 in preferred, minimum and maximum, so FlowLayout and
         * BoxLayout cannot resize the thumbnail.
         */
        SkinSwatch(Theme.Skin skin, boolean active) {
            this.skin = skin;
            this.active = active;
            setOpaque(false);
            var dim = new Dimension(46, 32);
            setPreferredSize(dim); setMaximumSize(dim); setMinimumSize(dim);
            setName("skin:" + skin.id());
            setToolTipText(Theme.skinTitle(skin.id()));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new java.awt.event.MouseAdapter() {
                @Override public void mouseEntered(java.awt.event.MouseEvent e) {
                    hovered = true; repaint();
                }
                @Override public void mouseExited(java.awt.event.MouseEvent e) {
                    hovered = false; repaint();
                }
                // mousePressed rather than mouseClicked, so the pick happens on press even if the
                // mouse moves before release; locked tiles still run onPick, and the row's handler
                // decides what that means.
                @Override public void mousePressed(java.awt.event.MouseEvent e) {
                    if (onPick != null) onPick.run();
                }
            });
        }

        @Override protected void paintComponent(java.awt.Graphics g) {
            // Draws on a copy of the Graphics that is disposed at the end, so the stroke and
            // colour changes here do not reach other painting.
            var g2 = (java.awt.Graphics2D) g.create();
            Theme.smooth(g2);
            // One pixel is kept free on every side for the border stroke: a 46 × 32 tile gives w
            // 44 and h 30.
            int w = getWidth() - 2, h = getHeight() - 2;
            var arc = new java.awt.geom.RoundRectangle2D.Float(1, 1, w, h, 9, 9);
            // Плашка це мініатюра сторінки: шматок тла, поверхні й акценту.
            g2.setColor(skin.bg());
            g2.fill(arc);
            // The strip standing for a surface mixes the background 10% toward the text colour on
            // dark skins and 65% toward white on light skins.
            g2.setColor(skin.dark() ? Theme.mix(skin.bg(), skin.text(), 0.10f)
                    : Theme.mix(skin.bg(), Color.WHITE, 0.65f));
            // With h 30 the strip is drawn at y 19, 8 px high and w − 8 = 36 px wide.
            g2.fill(new java.awt.geom.RoundRectangle2D.Float(5, h - 11, w - 8, 8, 4, 4));
            // Тема до свята показує свої іконки замість крапки акценту.
            if (skin.event() != null && skin.event().icons() != null)
                EventIcons.paint(g2, skin.event().icons(), 0, w - 16, 3, 13);
            else {
                // The accent dot sits in the top-right corner, at x 31 for a 44 px inner width.
                g2.setColor(skin.accent());
                g2.fillOval(w - 13, 5, 8, 8);
            }
            // Замок поверх мініатюри, якщо тему ще не можна обрати.
            if (locked) {
                // A black overlay at alpha 90 of 255 dims the thumbnail so the padlock stands out.
                g2.setColor(new Color(0, 0, 0, 90));
                g2.fill(new java.awt.geom.RoundRectangle2D.Float(1, 1, w, h, 9, 9));
                // The padlock is centred: 23, 16 on a 46 × 32 tile. It is an open upper arc for
                // the shackle, two short legs and a rounded 12 × 9 body below them.
                int cx = w / 2 + 1, cy = h / 2 + 1;
                g2.setColor(skin.text());
                g2.setStroke(new BasicStroke(1.6f));
                g2.draw(new Arc2D.Float(cx - 4, cy - 8, 8, 9, 0, 180, Arc2D.OPEN));
                g2.drawLine(cx - 4, cy - 3, cx - 4, cy - 1);
                g2.drawLine(cx + 4, cy - 3, cx + 4, cy - 1);
                g2.fill(new java.awt.geom.RoundRectangle2D.Float(cx - 6, cy - 1, 12, 9, 3, 3));
            }
            // Рамка: акцентна для вибраної теми, світліша при наведенні.
            g2.setStroke(new BasicStroke(active ? 2f : 1f));
            g2.setColor(active ? Theme.ACCENT : (hovered ? Theme.TEXT_DIM : Theme.LINE));
            g2.draw(arc);
            g2.dispose();
        }
    }

    /**
     * Status line shared by the city search, the map pick and refreshLookState; each of them sets
     * both its colour and its text.
     */
    private final JLabel lookState = new JLabel();

    /** Кнопка «Зробити зараз» у картці бекапу. */
    public Runnable onCloudBackupNow;
    /** Викликається, коли видалення лаунчера заплановано. */
    public Runnable onUninstall;

    /** Відкрити вкладку Google Диску. */
    public Runnable onOpenDrive;
    /**
     * True from runFetch until its completion handler; while it is set, a click on the download
     * button cancels instead of starting. Volatile because it is set and cleared through Ui.later
     * while fetchModel reads it.
     */
    private volatile boolean fetching;
    /**
     * Read by the progress object's cancelled() on the download thread; cleared at the start of
     * each download so an earlier cancel does not stop a new one.
     */
    private volatile boolean fetchCancelled;

    /** Тихий режим увімкнено чи вимкнено. */
    public java.util.function.Consumer<Boolean> onQuietChanged;

    /** Змінилися налаштування оформлення (режими або місто). */
    public Runnable onLookChanged;

    /** Панель треба перебудувати: змінилися тема, акцент чи мова. */
    public Runnable onRelayout;

    /** Шифрування акаунтів увімкнено чи вимкнено. */
    public java.util.function.Consumer<Boolean> onEncryptionChanged;

    /**
     * Adds the dynamic-look toggles, the scene chips, the time and weather toggles and the city
     * search to the given card; every change calls onLookChanged after saving.
     */
    private void look(Ui.Card card) {
        var dynRow = row();
        var dyn = new Ui.Toggle(settings.dynamicTheme);
        dyn.setName("dynamic");
        // The toggle only saves and notifies; redrawing is left to the owner's onLookChanged.
        dyn.onChange(on -> { settings.dynamicTheme = on; settings.save();
            if (onLookChanged != null) onLookChanged.run(); });
        dynRow.add(dyn);
        dynRow.add(Box.createHorizontalStrut(12));
        dynRow.add(label(Lang.t("Міняти колір лаунчера самостійно")));
        dynRow.add(Box.createHorizontalGlue());
        card.add(dynRow);

        card.add(Box.createVerticalStrut(10));
        var weatherRow = row();
        weatherRow.add(label(Lang.t("Погода на фоні")));
        weatherRow.add(Box.createHorizontalStrut(12));
        var current = new JLabel();
        current.setFont(Theme.SMALL);
        current.setForeground(Theme.ACCENT);
        weatherRow.add(current);
        weatherRow.add(Box.createHorizontalGlue());
        card.add(weatherRow);

        card.add(Box.createVerticalStrut(6));
        var modes = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        modes.setOpaque(false);
        modes.setAlignmentX(LEFT_ALIGNMENT);
        modes.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
        // Two parallel lists, so index i of values matches index i of labels: off, auto, then
        // every scene from Mood.Scene.switchable() in its own order.
        var values = new java.util.ArrayList<String>();
        var labels = new java.util.ArrayList<String>();
        values.add("off");  labels.add(Lang.t("Вимкнено"));
        values.add("auto"); labels.add(Lang.t("Як надворі"));
        for (var scene : Mood.Scene.switchable()) {
            values.add(scene.key());
            labels.add(scene.title());
        }
        var all = new java.util.ArrayList<Ui.Chip>();
        for (int i = 0; i < values.size(); i++) {
            final String value = values.get(i);
            final String text = labels.get(i);
            // A chip starts selected when its value matches the saved scene ignoring case.
            var chip = new Ui.Chip(text, value.equalsIgnoreCase(settings.weatherScene));
            chip.onToggle = () -> {
                // The chips behave like radio buttons: the clicked one is set selected and every
                // other cleared, so clicking the selected chip keeps it selected and nothing can
                // be left unselected.
                for (var c : all) { c.selected = c == chip; c.repaint(); }
                settings.weatherScene = value;
                settings.save();
                current.setText(chosenText(value, text));
                if (onLookChanged != null) onLookChanged.run();
            };
            all.add(chip);
            modes.add(chip);
        }
        // The saved scene is lower-cased with Locale.ROOT before the lookup. Example: a null scene
        // becomes "", indexOf gives −1, the title passed is "", and chosenText returns an empty
        // caption because null matches neither off nor auto.
        int chosen = values.indexOf(settings.weatherScene == null ? "" : settings.weatherScene.toLowerCase(java.util.Locale.ROOT));
        current.setText(chosenText(settings.weatherScene, chosen >= 0 ? labels.get(chosen) : ""));
        card.add(modes);
        card.add(Box.createVerticalStrut(4));
        card.add(hint(Lang.t("Вибрати можна лише одне. «Як надворі» бере справжню погоду вашого ")
                + Lang.t("міста — для цього потрібні перемикачі «Міняти колір лаунчера самостійно» й «За погодою». ")
                + Lang.t("Будь-яка інша працює завжди, хоч удень, хоч із звичайним кольором теми.")));

        // Час доби й погода вмикаються окремо.
        card.add(Box.createVerticalStrut(10));
        var timeRow = row();
        timeRow.add(label(Lang.t("За чим")));
        timeRow.add(Box.createHorizontalStrut(14));
        // Time of day and weather are two separate flags; both may be on at once.
        var withTime = new Ui.Toggle(settings.dynamicTime);
        withTime.setName("dynamicTime");
        withTime.onChange(on -> { settings.dynamicTime = on; settings.save();
            if (onLookChanged != null) onLookChanged.run(); });
        timeRow.add(withTime);
        timeRow.add(Box.createHorizontalStrut(10));
        timeRow.add(label(Lang.t("За часом доби")));
        timeRow.add(Box.createHorizontalStrut(24));
        var withWeather = new Ui.Toggle(settings.dynamicWeather);
        withWeather.setName("dynamicWeather");
        withWeather.onChange(on -> { settings.dynamicWeather = on; settings.save();
            if (onLookChanged != null) onLookChanged.run(); });
        timeRow.add(withWeather);
        timeRow.add(Box.createHorizontalStrut(10));
        timeRow.add(label(Lang.t("За погодою")));
        timeRow.add(Box.createHorizontalGlue());
        card.add(timeRow);
        card.add(Box.createVerticalStrut(6));
        card.add(hint(Lang.t("Можна обидва разом: колір іде за часом доби, а погода додає свій відтінок і ефекти поверх. ")
                + Lang.t("Лише погода — палітра за небом; поки погоди немає, за годинником.")));

        card.add(Box.createVerticalStrut(10));
        var cityRow = row();
        // The city text is not saved while typing; settings.weatherCity changes only after a
        // successful search or a map pick.
        var city = new Ui.Field(Lang.t("місто, напр. Київ"), 20);
        city.setText(settings.weatherCity);
        city.setMaximumSize(new Dimension(280, 36));
        cityRow.add(label(Lang.t("Місто")));
        cityRow.add(Box.createHorizontalStrut(12));
        cityRow.add(city);
        cityRow.add(Box.createHorizontalStrut(10));
        // Searches for the field's text as it is at the moment of the click.
        var find = new Ui.Btn(Lang.t("Знайти"), Ui.Kind.SOFT, () -> findCity(city.getText()));
        find.fixed(140, 36).font(Theme.SMALL_B);
        cityRow.add(find);
        cityRow.add(Box.createHorizontalStrut(8));
        var onMap = new Ui.Btn(Lang.t("На мапі"), Ui.Kind.SOFT, this::pickOnMap);
        onMap.setName("weatherMap");
        onMap.fixed(140, 36).font(Theme.SMALL_B);
        cityRow.add(onMap);
        cityRow.add(Box.createHorizontalGlue());
        card.add(cityRow);
        card.add(Box.createVerticalStrut(10));
        lookState.setFont(Theme.SMALL);
        lookState.setForeground(Theme.TEXT_SOFT);
        lookState.setAlignmentX(LEFT_ALIGNMENT);
        // Sets the line once at build time; later searches and map picks write lookState directly.
        refreshLookState();
        card.add(lookState);
        card.add(Box.createVerticalStrut(8));
        card.add(hint(Lang.t("Погоду запитуємо в open-meteo.com — без ключа й без реєстрації. ")
                + Lang.t("Назовні йдуть тільки координати міста. Немає мережі — оформлення ")
                + Lang.t("просто піде за годинником.") + " "
                + Lang.t("Місце можна знайти за назвою або ткнути на мапі (OpenStreetMap).")));
    }

    /** Точка з мапи: назву й погоду шукаємо в окремому потоці. */
    private void pickOnMap() {
        // A null result means no point was chosen, and nothing changes.
        var pick = MapDialog.show(SwingUtilities.getWindowAncestor(this), settings.weatherLat, settings.weatherLon);
        if (pick == null) return;
        lookState.setForeground(Theme.TEXT_SOFT);
        lookState.setText(Lang.t("Шукаємо…"));
        var t = new Thread(() -> {
            // If no place is found for the point, the title falls back to Weather.coords for the
            // coordinates.
            var place = Weather.reverse(pick.lat(), pick.lon());
            String title = place != null ? place.title() : Weather.coords(pick.lat(), pick.lon());
            Weather.Now nowWeather = null;
            String error = null;
            // Unlike findCity, a failed weather request does not stop the pick: the error text is
            // kept and the place is still saved below.
            try { nowWeather = Weather.at(pick.lat(), pick.lon()); }
            catch (java.io.IOException | RuntimeException e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            // Copied into final locals because the lambda can only capture effectively final
            // values.
            final Weather.Now nowFinal = nowWeather;
            final String failure = error;
            Ui.later(() -> {
                settings.weatherLat = pick.lat();
                settings.weatherLon = pick.lon();
                settings.weatherPlace = title;
                // The city field is emptied when no named place was found, so a later search
                // starts from an empty field.
                settings.weatherCity = place != null ? place.name() : "";
                settings.save();
                Look.forget();
                // With weather, the line shows place and conditions in the accent colour and logs
                // them; without it, the line shows the error in the danger colour, and nothing is
                // logged.
                if (nowFinal != null) {
                    lookState.setForeground(Theme.ACCENT);
                    lookState.setText(title + "   ·   " + nowFinal.title());
                    log.accept(Lang.t("Місто для оформлення: ") + title
                            + "   ·   " + nowFinal.title());
                } else {
                    lookState.setForeground(Theme.DANGER);
                    lookState.setText(title + "   ·   "
                            + Lang.t("Погоду не отримано: ") + failure);
                }
                if (onLookChanged != null) onLookChanged.run();
            });
        }, "map-place");
        t.setDaemon(true);
        t.start();
    }

    /**
     * A blank query is rejected at once without starting a thread. Otherwise a failure in either
     * the place search or the weather request shows an error and leaves every saved field as it
     * was.
     */
    private void findCity(String query) {
        if (query == null || query.isBlank()) {
            lookState.setForeground(Theme.DANGER);
            lookState.setText(Lang.t("Впишіть місто."));
            return;
        }
        lookState.setForeground(Theme.TEXT_SOFT);
        lookState.setText(Lang.t("Шукаємо…"));
        // Мережу не чіпаємо в потоці подій, щоб вікно не зависало.
        var t = new Thread(() -> {
            try {
                var place = Weather.find(query);
                // No match is reported only on the status line; the previous city stays in effect.
                if (place == null) {
                    Ui.later(() -> {
                        lookState.setForeground(Theme.DANGER);
                        lookState.setText(Lang.t("Такого міста не знайшлося."));
                    });
                    return;
                }
                // Weather is requested before anything is saved, so a weather failure here leaves
                // the old location in place.
                var now = Weather.at(place.lat(), place.lon());
                Ui.later(() -> {
                    // The trimmed query the user typed is stored as the city, and the title from
                    // the search as the place shown elsewhere.
                    settings.weatherCity = query.trim();
                    settings.weatherPlace = place.title();
                    settings.weatherLat = place.lat();
                    settings.weatherLon = place.lon();
                    settings.save();
                    // Координати змінилися — стара погода більше не про нас.
                    Look.forget();
                    lookState.setForeground(Theme.ACCENT);
                    lookState.setText(place.title() + "   ·   " + now.title());
                    log.accept(Lang.t("Місто для оформлення: ") + place.title()
                            + "   ·   " + now.title());
                    if (onLookChanged != null) onLookChanged.run();
                });
            } catch (java.io.IOException | RuntimeException e) {
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                Ui.later(() -> {
                    lookState.setForeground(Theme.DANGER);
                    lookState.setText(Lang.t("Погоду не отримано: ") + msg);
                });
            }
        }, "find-city");
        t.setDaemon(true);
        t.start();
    }

    private void refreshLookState() {
        // The blank check is on weatherPlace, not on the city field, so a saved city with no place
        // title still counts as none chosen.
        if (settings.weatherPlace.isBlank()) {
            lookState.setForeground(Theme.TEXT_DIM);
            lookState.setText(Lang.t("Місто не вибрано — оформлення йтиме за годинником."));
        } else {
            lookState.setForeground(Theme.TEXT_SOFT);
            lookState.setText(settings.weatherPlace);
        }
    }

    /** Кружечок акцентного кольору. */
    private static final class Swatch extends javax.swing.JComponent {
        /**
         * Package-visible so the accent loop in appearanceCard can compare it while updating the
         * active flags.
         */
        final String name;
        /**
         * Mutable, unlike SkinSwatch.active, so the accent handler can move the ring between
         * swatches.
         */
        boolean active;
        Runnable onPick;
        private boolean hovered;

        /**
         * Fixed at 30 × 30 like the skin tiles; the tooltip comes from Theme.accentTitle(name).
         */
        Swatch(String name, boolean active) {
            this.name = name;
            this.active = active;
            setOpaque(false);
            var d = new Dimension(30, 30);
            setPreferredSize(d); setMaximumSize(d); setMinimumSize(d);
            setToolTipText(Theme.accentTitle(name));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new java.awt.event.MouseAdapter() {
                @Override public void mouseEntered(java.awt.event.MouseEvent e) { hovered = true; repaint(); }
                @Override public void mouseExited(java.awt.event.MouseEvent e) { hovered = false; repaint(); }
                @Override public void mousePressed(java.awt.event.MouseEvent e) { if (onPick != null) onPick.run(); }
            });
        }

        @Override protected void paintComponent(java.awt.Graphics g) {
            var g2 = (java.awt.Graphics2D) g.create();
            Theme.smooth(g2);
            // Uses the shorter side so the circle stays round: 30 px gives a 24 px fill at offset
            // 3 and a 27 px ring at offset 1.
            int size = Math.min(getWidth(), getHeight());
            // Автоакцент: дві половинки двома кольорами.
            if (Theme.autoAccent(name)) {
                g2.setColor(Theme.accentColour(name));
                g2.fillArc(3, 3, size - 6, size - 6, 90, 180);
                g2.setColor(Theme.accentColour2(name));
                g2.fillArc(3, 3, size - 6, size - 6, 270, 180);
            } else {
                g2.setColor(Theme.accentColour(name));
                g2.fillOval(3, 3, size - 6, size - 6);
            }
            // The ring is 2 px in the text colour for the active swatch and 1 px in the dim colour
            // while hovered; otherwise no ring is drawn.
            if (active || hovered) {
                g2.setStroke(new java.awt.BasicStroke(active ? 2f : 1f));
                g2.setColor(active ? Theme.TEXT : Theme.TEXT_DIM);
                g2.drawOval(1, 1, size - 3, size - 3);
            }
            g2.dispose();
        }
    }

    /**
     * Both labels start with placeholder text and are filled by background threads started at the
     * end of this method; the info label is also handed to every cleanup button so it can be
     * refreshed after deleting.
     */
    private JComponent diskCard() {
        var card = card(Lang.t("Місце на диску"));

        var info = new JLabel(Lang.t("рахуємо…"));
        info.setFont(Theme.SMALL);
        info.setForeground(Theme.TEXT_SOFT);
        info.setAlignmentX(LEFT_ALIGNMENT);
        card.add(info);
        card.add(Box.createVerticalStrut(6));

        var ai = new JLabel(Lang.t("ШІ-помічник: перевіряємо…"));
        ai.setFont(Theme.SMALL);
        ai.setForeground(Theme.TEXT_DIM);
        ai.setAlignmentX(LEFT_ALIGNMENT);
        card.add(ai);

        card.add(Box.createVerticalStrut(12));

        // Кожна кнопка спершу рахує, скільки звільниться, і перепитує.
        var action = row();
        // Method references are passed, so each plan is computed only when its button is pressed,
        // never while the card is built.
        action.add(cleanupButton(Lang.t("Кеш і логи"), Disk::planCache, info));
        action.add(Box.createHorizontalStrut(8));
        action.add(cleanupButton(Lang.t("Зайві Java"), Disk::planRuntimes, info));
        action.add(Box.createHorizontalStrut(8));
        action.add(cleanupButton(Lang.t("Проміжні файли"), Disk::planIntermediates, info));
        action.add(Box.createHorizontalStrut(8));
        action.add(cleanupButton(Lang.t("Зайві ресурси"), Disk::planAssets, info));
        action.add(Box.createHorizontalGlue());
        card.add(action);
        card.add(Box.createVerticalStrut(8));
        card.add(hint(Lang.t("Перед видаленням лаунчер порахує, скільки саме звільниться, і перепитає. ")
                + Lang.t("Усе видалене за потреби завантажиться знову.")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 236));
        refreshBreakdown(info);
        refreshAi(ai);
        return card;
    }

    /** Стан ШІ-помічника перевіряємо у фоні. */
    private void refreshAi(JLabel ai) {
        // TclAi.installed() runs on its own daemon thread; its result chooses both the wording and
        // whether the label uses the softer or the dimmer colour.
        var t = new Thread(() -> {
            var got = TclAi.installed();
            Ui.later(() -> {
                ai.setText(aiText(got));
                // The softer colour is used once the model is present, whether or not its size is
                // known.
                ai.setForeground(got.model() ? Theme.TEXT_SOFT : Theme.TEXT_DIM);
            });
        }, "ai-installed");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Cases in order: no server, with the configured URL; server but no model, with the model
     * name; model with no size above 0, without a size; otherwise name and size, for example a
     * model of 4 GiB shown through Theme.humanBytes.
     */
    private static String aiText(TclAi.Installed got) {
        String name = AiConfig.model();
        if (!got.server())
            return String.format(Lang.t("""
                    <html>ШІ-помічник: <b>не встановлено</b> — сервер моделі не відповідає (%s)</html>"""), AiConfig.url());
        if (!got.model())
            return String.format(Lang.t("""
                    <html>ШІ-помічник: <b>не встановлено</b> — сервер є, а моделі «%s» на ньому немає</html>"""), name);
        if (got.bytes() <= 0)
            return String.format(Lang.t("""
                    <html>ШІ-помічник: <b>встановлено</b> — модель «%s» на сервері моделі</html>"""), name);
        return String.format(Lang.t("""
                <html>ШІ-помічник: <b>встановлено</b> &nbsp;·&nbsp; модель «%s» %s у теці Ollama (лаунчер її не чистить)</html>"""), name, Theme.humanBytes(got.bytes()));
    }

    /**
     * Same one-minute cache as updateDisk but with its own fields, so the breakdown and the single
     * total can be up to a minute apart.
     */
    private void refreshBreakdown(JLabel label) {
        long now = System.currentTimeMillis();
        if (diskUsage != null && now - usageAt < 60_000) {
            label.setText(breakdownText(diskUsage));
            return;
        }
        var t = new Thread(() -> {
            var usage = Disk.usage();
            diskUsage = usage; usageAt = System.currentTimeMillis();
            Ui.later(() -> label.setText(breakdownText(usage)));
        }, "disk-usage");
        t.setDaemon(true);
        t.start();
    }

    private static String breakdownText(Disk.Usage u) {
        // Cache and logs are added together into a single figure; every other category is shown on
        // its own.
        return Lang.t("""
                <html>Усього: <b>""") + Theme.humanBytes(u.total()) + "</b>"
                + Lang.t(" &nbsp;·&nbsp; ресурси ") + Theme.humanBytes(u.assets())
                + Lang.t(" &nbsp;·&nbsp; бібліотеки ") + Theme.humanBytes(u.libraries())
                + Lang.t(" &nbsp;·&nbsp; версії ") + Theme.humanBytes(u.versions())
                + " &nbsp;·&nbsp; Java " + Theme.humanBytes(u.runtime())
                + Lang.t(" &nbsp;·&nbsp; кеш ") + Theme.humanBytes(u.cache() + u.logs())
                + Lang.t(" &nbsp;·&nbsp; збірки ") + Theme.humanBytes(u.profiles()) + "</html>";
    }

    /** Кнопка чистки: порахувати, перепитати з цифрами, тоді видаляти у фоні. */
    private Ui.Btn cleanupButton(String text, java.util.function.Supplier<Disk.Cleanup> plan, JLabel info) {
        // Created with no action, because a lambda in the initialiser of b could not refer to b;
        // the action is attached once b exists.
        var b = new Ui.Btn(text, Ui.Kind.SOFT, null);
        b.fixed(150, 34).font(Theme.SMALL_B);
        b.setAction(() -> {
            // The button is disabled with a counting caption while the plan is computed, so a
            // second press cannot start a parallel plan.
            b.setOn(false);
            b.setText(Lang.t("рахуємо…"));
            var t = new Thread(() -> {
                var cleanup = plan.get();
                Ui.later(() -> {
                    // Button and caption are restored before any dialog, so they come back whether
                    // the plan is empty, cancelled or applied.
                    b.setOn(true);
                    b.setText(text);
                    // An empty plan only informs, and nothing is deleted.
                    if (cleanup.isEmpty()) {
                        Dialogs.info(SwingUtilities.getWindowAncestor(this), cleanup.title(),
                                Lang.t("Тут нічого прибирати — усе на місці використовується."));
                        return;
                    }
                    if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this), cleanup.title(),
                            Lang.t("Буде видалено ") + cleanup.paths().size()
                            + Lang.t(" об'єктів і звільнено близько ") + Theme.humanBytes(cleanup.bytes()) + ".\n"
                            + Lang.t("Ці файли за потреби завантажаться знову."), Lang.t("Видалити"))) return;
                    // Deleting runs on a second daemon thread, so the dialog has closed before any
                    // file is removed.
                    var applier = new Thread(() -> {
                        long freed = Disk.apply(cleanup);
                        log.accept(Lang.t("Звільнено ") + Theme.humanBytes(freed)
                                + " (" + cleanup.title() + ")");
                        // Setting both timestamps to 0 makes now − 0 at least 60 000 for any
                        // current clock, so the next refresh measures again instead of showing the
                        // figures from before the cleanup.
                        usageAt = 0;
                        diskAt = 0;
                        // The refresh is handed to Ui.later, not run on the deleting thread.
                        Ui.later(() -> {
                            refreshBreakdown(info);
                            updateDisk();
                        });
                    }, "disk-clean");
                    applier.setDaemon(true);
                    applier.start();
                });
            }, "disk-plan");
            t.setDaemon(true);
            t.start();
        });
        return b;
    }

    private JComponent networkCard() {
        // Unlike the other cards, these fields and the type segment are not saved on edit; nothing
        // is stored or applied until Apply is pressed.
        var card = card(Lang.t("Мережа"));

        // Перший рядок: тип проксі, адреса й порт.
        var hostRow = row();
        var proxyType = new Ui.Segment(
                new String[]{Lang.t("Без проксі"), "HTTP", "SOCKS"},
                "http".equals(settings.proxyType) ? 1 : "socks".equals(settings.proxyType) ? 2 : 0);
        proxyType.setPreferredSize(new Dimension(330, 34));
        proxyType.setMaximumSize(new Dimension(330, 34));

        var host = new Ui.Field(Lang.t("адреса проксі"), 18);
        var port = new Ui.Field(Lang.t("порт"), 6);
        host.setText(settings.proxyHost);
        // A port of 0 means unset and is shown as an empty field.
        port.setText(settings.proxyPort > 0 ? String.valueOf(settings.proxyPort) : "");
        host.setMaximumSize(new Dimension(240, 38));
        port.setMaximumSize(new Dimension(100, 38));

        hostRow.add(proxyType);
        hostRow.add(Box.createHorizontalStrut(12));
        hostRow.add(host);
        hostRow.add(Box.createHorizontalStrut(8));
        hostRow.add(port);
        hostRow.add(Box.createHorizontalGlue());
        card.add(hostRow);

        card.add(Box.createVerticalStrut(10));

        // Другий рядок: необов'язкові логін і пароль та кнопка застосування.
        var authRow = row();
        var user = new Ui.Field(Lang.t("користувач (не обов'язково)"), 14);
        var password = new Ui.Field(Lang.t("пароль (не обов'язково)"), 14);
        user.setText(settings.proxyUser);
        password.setText(settings.proxyPassword);
        user.setMaximumSize(new Dimension(240, 38));
        password.setMaximumSize(new Dimension(240, 38));
        authRow.add(user);
        authRow.add(Box.createHorizontalStrut(8));
        authRow.add(password);
        authRow.add(Box.createHorizontalStrut(12));

        // Зберегти й одразу застосувати, без перезапуску.
        Runnable apply = () -> {
            // Segment 0 or any unexpected index is written as "none".
            settings.proxyType = switch (proxyType.getSelected()) {
                case 1 -> "http"; case 2 -> "socks"; default -> "none";
            };
            settings.proxyHost = host.getText().trim();
            // A port that is not a whole number becomes 0, and the log line then shows host:0.
            settings.proxyPort = parseInt(port.getText());
            settings.proxyUser = user.getText().trim();
            // The password is stored as typed, without trimming, so leading or trailing spaces are
            // kept, unlike the host and the user.
            settings.proxyPassword = password.getText();
            settings.save();
            // The proxy is set through Http.configureProxy right after saving, using the values
            // just stored.
            Http.configureProxy(settings.proxyType, settings.proxyHost, settings.proxyPort,
                    settings.proxyUser, settings.proxyPassword);
            log.accept("none".equals(settings.proxyType) ? Lang.t("Проксі вимкнено.") : Lang.t("Проксі увімкнено: ") + settings.proxyType
                    + " " + settings.proxyHost + ":" + settings.proxyPort);
        };
        var applyButton = new Ui.Btn(Lang.t("Застосувати"), Ui.Kind.PRIMARY, apply);
        applyButton.fixed(150, 38);
        authRow.add(applyButton);
        authRow.add(Box.createHorizontalGlue());
        card.add(authRow);

        card.add(Box.createVerticalStrut(8));
        card.add(hint(Lang.t("Проксі використовується для завантаження версій і входу в Microsoft. ")
                + Lang.t("SOCKS вмикається через системні властивості Java, тож діє на весь застосунок.")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));
        return card;
    }

    /** Версія лаунчера й кнопка відгуку. */
    private JComponent aboutCard() {
        var card = card(Lang.t("Про лаунчер"));
        // Falls back to ? when the java.version system property is missing.
        card.add(hint("RenvoTor 1.2.4 · Java " + System.getProperty("java.version", "?")));
        card.add(Box.createVerticalStrut(6));
        card.add(hint(Lang.t("Знайшли помилку, маєте ідею чи питання? Напишіть нам — відгук прочитає розробник, ")
                + Lang.t("а якщо ви в профілі чи залишите пошту, то й відповість.")));
        card.add(Box.createVerticalStrut(10));
        var row = row();
        var feedback = new Ui.Btn(Lang.t("Надіслати відгук"), Ui.Kind.SOFT,
                () -> FeedbackDialog.show(SwingUtilities.getWindowAncestor(this), cloud, settings));
        feedback.fixed(220, 40).font(Theme.SMALL_B);
        row.add(feedback);
        row.add(Box.createHorizontalGlue());
        card.add(row);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 190));
        return card;
    }

    /** Картка видалення лаунчера. */
    private JComponent uninstallCard() {
        var card = card(Lang.t("Видалення лаунчера"));
        // Only a hint and a danger button; all checks and dialogs happen in uninstall().
        card.add(hint(Lang.t("Лаунчер закриється, а тоді зникне з комп'ютера. Сервери перед цим зупиняться.")));
        card.add(Box.createVerticalStrut(10));
        var row = row();
        var uninstall = new Ui.Btn(Lang.t("Видалити лаунчер"), Ui.Kind.DANGER, this::uninstall);
        uninstall.fixed(220, 40).font(Theme.SMALL_B);
        row.add(uninstall);
        row.add(Box.createHorizontalGlue());
        card.add(row);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 150));
        return card;
    }

    private void uninstall() {
        Window owner = SwingUtilities.getWindowAncestor(this);
        // A null program stops at an information dialog without any choice being offered.
        if (Uninstaller.program() == null) {
            Dialogs.info(owner, Lang.t("Видалення лаунчера"),
                    Lang.t("Лаунчер запущено не з jar-файлу чи пакета — видаляти тут нічого."));
            return;
        }
        String keep = Lang.t("Лише лаунчер"), erase = Lang.t("Лаунчер і всі дані");
        String choice = Dialogs.choose(owner, Lang.t("Видалити лаунчер?"), Lang.t("""
                        «Лише лаунчер»: збірки, світи, сервери й налаштування лишаться — поставите знову, і все буде на місці.
                        """) + Lang.t("«Лаунчер і всі дані»: зникне все, разом зі світами й серверами. Повернути не вийде."),
                List.of(new Dialogs.Choice(keep, Lang.t("дані лишаються")),
                        new Dialogs.Choice(erase, Lang.t("безповоротно, разом зі світами"))));
        // A null choice means the dialog was dismissed, and nothing is scheduled.
        if (choice == null) return;
        // Compared with the same translated string that was offered as an option, so the test
        // matches whatever language is active.
        boolean withData = choice.equals(erase);
        // A second confirmation shows Uninstaller.describe for the chosen mode and adds a warning
        // line only when data is to be erased too.
        if (!Dialogs.confirm(owner, Lang.t("Точно видалити?"),
                Uninstaller.describe(withData)
                        + (withData ? "\n" + Lang.t("Світи, збірки й сервери зникнуть назавжди.") : ""),
                Lang.t("Видалити"))) return;
        try {
            // If scheduling throws, the error is shown and neither the log line nor onUninstall
            // runs.
            Uninstaller.schedule(withData);
        } catch (java.io.IOException e) {
            Dialogs.info(owner, Lang.t("Видалити не вийшло"),
                    e.getMessage() == null ? e.toString() : e.getMessage());
            return;
        }
        log.accept(Lang.t("Лаунчер буде видалено після закриття."));
        if (onUninstall != null) onUninstall.run();
    }

    /** Бекап світів на Google Диск або в теку хмари на комп'ютері. */
    private JComponent cloudCard() {
        // The initial segment comes from CloudBackup.toDrive(settings); later changes write
        // cloudTarget and call readmin, which shows the matching controls.
        var card = card(Lang.t("Бекап у хмару"));
        boolean drive = CloudBackup.toDrive(settings);

        // Куди класти архіви: на підключений Google Диск або в теку на комп'ютері.
        var targetRow = row();
        targetRow.add(label(Lang.t("Куди")));
        targetRow.add(Box.createHorizontalStrut(12));
        var target = new Ui.Segment(
                new String[]{Lang.t("Google Диск (підключений)"), Lang.t("Тека на комп'ютері")}, drive ? 0 : 1);
        target.setName("cloudTarget");
        target.setPreferredSize(new Dimension(460, 34));
        target.setMaximumSize(new Dimension(460, 34));
        targetRow.add(target);

        targetRow.add(Box.createHorizontalStrut(16));
        var runNow = new Ui.Btn(Lang.t("Зробити зараз"), Ui.Kind.PRIMARY, () -> {
            if (onCloudBackupNow != null) onCloudBackupNow.run();
        });
        runNow.fixed(190, 38).font(Theme.SMALL_B);
        targetRow.add(runNow);
        targetRow.add(Box.createHorizontalGlue());
        card.add(targetRow);

        card.add(Box.createVerticalStrut(10));
        // Стан Google Диску; видно лише для цілі «Google Диск».
        var driveRow = row();
        var driveStatus = new JLabel(Lang.t("Перевіряємо Google Диск…"));
        driveStatus.setFont(Theme.SMALL_B);
        driveStatus.setForeground(Theme.TEXT_SOFT);
        driveRow.add(driveStatus);
        driveRow.add(Box.createHorizontalStrut(12));
        var openDrive = new Ui.Btn(Lang.t("Відкрити «Google Диск»"), Ui.Kind.SOFT,
                () -> { if (onOpenDrive != null) onOpenDrive.run(); });
        openDrive.setName("openDrive");
        openDrive.fixed(230, 36).font(Theme.SMALL_B);
        // Hidden until checkDrive finds the drive unavailable or the user signed out.
        openDrive.setVisible(false);
        driveRow.add(openDrive);
        driveRow.add(Box.createHorizontalGlue());
        card.add(driveRow);

        // Поле теки — лише для цілі «Тека на комп'ютері».
        var folderRow = row();
        var cloudDir = new Ui.Field(Lang.t("тека Google Drive, OneDrive або Dropbox на цьому комп'ютері"), 30);
        cloudDir.setText(settings.cloudDir);
        cloudDir.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        onEdit(cloudDir, value -> settings.cloudDir = value.trim());
        folderRow.add(cloudDir);
        folderRow.add(Box.createHorizontalStrut(8));
        var choose = new Ui.Btn(Lang.t("Огляд"), Ui.Kind.SOFT, () -> {
            Path dir = FilePicker.folder(this,
                    Lang.t("Тека хмари (Google Drive, OneDrive, Dropbox)"), false);
            if (dir != null) cloudDir.setText(dir.toAbsolutePath().toString());
        });
        choose.size(38, 18);
        folderRow.add(choose);
        // Created here but filled and added further down, below the servers toggle.
        var last = new JLabel();
        card.add(folderRow);

        card.add(Box.createVerticalStrut(10));
        // Розклад і скільки копій тримати.
        var schedRow = row();
        schedRow.add(label(Lang.t("Коли")));
        schedRow.add(Box.createHorizontalStrut(12));
        // After-game wins over the hour count, then 24 or more hours means daily, any other
        // positive count means every 6 h, and 0 means manual. Example: a saved 12 hours shows as
        // every 6 h and is rewritten as 6 only if the user changes the segment.
        int sched = settings.cloudAfterGame ? 1
                : settings.cloudEveryHours >= 24 ? 3 : settings.cloudEveryHours > 0 ? 2 : 0;
        var schedule = new Ui.Segment(new String[]{
                Lang.t("Вручну"), Lang.t("Після гри"), Lang.t("Кожні 6 год"), Lang.t("Щодня")}, sched);
        schedule.setPreferredSize(new Dimension(520, 34));
        schedule.setMaximumSize(new Dimension(520, 34));
        schedule.onChange(i -> {
            settings.cloudAfterGame = i == 1;
            // Picking after game sets the hour count to 0, so at most one of the two schedules is
            // stored.
            settings.cloudEveryHours = i == 2 ? 6 : i == 3 ? 24 : 0;
            settings.save();
        });
        schedRow.add(schedule);
        schedRow.add(Box.createHorizontalStrut(20));
        schedRow.add(label(Lang.t("Тримати")));
        schedRow.add(Box.createHorizontalStrut(10));
        int[] keepValues = {3, 5, 10};
        // Maps any count onto the three choices: up to 3 is segment 0, up to 5 is 1, more is 2; a
        // stored 7 shows as 10 but stays 7 until clicked.
        int keepSeg = settings.cloudKeep <= 3 ? 0 : settings.cloudKeep <= 5 ? 1 : 2;
        var keep = new Ui.Segment(new String[]{"3", "5", "10"}, keepSeg);
        keep.setPreferredSize(new Dimension(160, 34));
        keep.setMaximumSize(new Dimension(160, 34));
        keep.onChange(i -> { settings.cloudKeep = keepValues[i]; settings.save(); });
        schedRow.add(keep);
        schedRow.add(Box.createHorizontalGlue());
        card.add(schedRow);

        card.add(Box.createVerticalStrut(10));
        var serversRow = row();
        var doServers = new Ui.Toggle(settings.cloudServers);
        doServers.onChange(on -> { settings.cloudServers = on; settings.save(); });
        serversRow.add(doServers);
        serversRow.add(Box.createHorizontalStrut(12));
        serversRow.add(label(Lang.t("Разом зі світами серверів (лише зупинених)")));
        serversRow.add(Box.createHorizontalGlue());
        card.add(serversRow);
        card.add(Box.createVerticalStrut(8));
        last.setFont(Theme.SMALL_B);
        last.setForeground(Theme.ACCENT);
        last.setAlignmentX(LEFT_ALIGNMENT);
        // A single space instead of an empty string keeps the label's line height when there has
        // been no backup; the time is shown in the system time zone.
        last.setText(settings.cloudLast <= 0 ? " " : Lang.t("Останній бекап: ")
                + DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(
                        Instant.ofEpochMilli(settings.cloudLast).atZone(ZoneId.systemDefault())));
        card.add(last);

        card.add(Box.createVerticalStrut(6));
        // Дві підказки, видно лише ту, що відповідає вибраній цілі.
        var hintFolder = hint(Lang.t("Лаунчер кладе архіви світів у теку RenvoTor усередині вказаної, а в хмару їх відвозить програма Google Drive, OneDrive чи Dropbox. ")
                + Lang.t("Світи, що не змінювалися з останнього бекапу, вдруге не пакуються."));
        var hintDrive = hint(Lang.t("Архіви світів ідуть просто на ваш Google Диск, підключений у вкладці «Google Диск», — у теку «RenvoTor/Бекапи світів», по теці на кожен світ. ")
                + Lang.t("Зайві старі копії там видаляються самі. Світи, що не змінювалися з останнього бекапу, вдруге не пакуються."));
        card.add(hintFolder);
        card.add(hintDrive);

        // Показати рядки й підказку для вибраної цілі.
        Runnable readmin = () -> {
            boolean toDrive = CloudBackup.toDrive(settings);
            folderRow.setVisible(!toDrive);
            hintFolder.setVisible(!toDrive);
            driveRow.setVisible(toDrive);
            hintDrive.setVisible(toDrive);
            if (toDrive) checkDrive(driveStatus, openDrive);
            card.revalidate();
            card.repaint();
        };
        target.onChange(i -> {
            settings.cloudTarget = i == 0 ? "drive" : "folder";
            settings.save();
            readmin.run();
        });
        // The first run is handed to Ui.later rather than run inline.
        Ui.later(readmin);

        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 320));
        return card;
    }

    /** Перевіряє у фоні, чи підключено Google Диск. */
    private void checkDrive(JLabel status, Ui.Btn openDrive) {
        // Resets the line and hides the button first, so stale results from an earlier check do
        // not show during a new one.
        status.setForeground(Theme.TEXT_SOFT);
        status.setText(Lang.t("Перевіряємо Google Диск…"));
        openDrive.setVisible(false);
        var cloudSync = cloud;
        // With no cloud object or no sign-in, no thread is started: an amber hint is shown and the
        // button to open the Drive tab appears.
        if (cloudSync == null || !cloudSync.signedIn()) {
            status.setForeground(Theme.AMBER);
            status.setText(Lang.t("Спершу увійдіть у профіль, тоді підключіть Google Диск."));
            openDrive.setVisible(true);
            return;
        }
        var t = new Thread(() -> {
            boolean connected; String text;
            try {
                // A failed request is treated the same as a drive that is not connected, with the
                // error text appended.
                var state = new Drive(cloudSync).state();
                connected = state.connected();
                text = connected
                        ? Lang.t("Google Диск підключено: ") + state.email()
                        : Lang.t("Google Диск ще не підключено.");
            } catch (java.io.IOException | RuntimeException e) {
                connected = false;
                text = Lang.t("Google Диск недоступний: ")
                        + (e.getMessage() == null ? e.toString() : e.getMessage());
            }
            final boolean ok = connected; final String line = text;
            Ui.later(() -> {
                status.setForeground(ok ? Theme.ACCENT : Theme.AMBER);
                status.setText(line);
                // The button appears whenever the drive is not confirmed connected.
                openDrive.setVisible(!ok);
            });
        }, "drive-state");
        t.setDaemon(true);
        t.start();
    }

    /** ШІ-помічник: модель, її завантаження й перевірка. */
    private JComponent aiCard() {
        var card = card(Lang.t("ШІ-помічник"));

        var modelRow = row();
        modelRow.add(label(Lang.t("Модель")));
        modelRow.add(Box.createHorizontalStrut(12));
        // The label names the first entry of AiConfig.MODELS, independent of AiConfig.model(),
        // which the checks below use.
        var modelLabel = new JLabel(AiConfig.modelTitle(AiConfig.MODELS[0][0]));
        modelLabel.setFont(Theme.BODY_B);
        modelLabel.setForeground(Theme.TEXT);
        modelRow.add(modelLabel);
        modelRow.add(Box.createHorizontalStrut(16));

        // Like the other buttons here, created without an action, which is attached below once the
        // bar and state label exist.
        var download = new Ui.Btn(Lang.t("Завантажити модель"), Ui.Kind.PRIMARY, null);
        download.fixed(220, 38).font(Theme.SMALL_B);
        modelRow.add(download);
        modelRow.add(Box.createHorizontalStrut(8));
        var recheck = new Ui.Btn(Lang.t("Перевірити"), Ui.Kind.SOFT, null);
        recheck.fixed(140, 38).font(Theme.SMALL_B);
        modelRow.add(recheck);
        modelRow.add(Box.createHorizontalGlue());
        card.add(modelRow);
        card.add(Box.createVerticalStrut(8));
        var bar = new Ui.Bar();
        bar.setAlignmentX(LEFT_ALIGNMENT);
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
        bar.idle();
        // The bar stays hidden until runFetch shows it for a download.
        bar.setVisible(false);
        card.add(bar);
        var state = new JLabel(" ");
        state.setFont(Theme.SMALL);
        state.setForeground(Theme.TEXT_DIM);
        state.setAlignmentX(LEFT_ALIGNMENT);
        card.add(state);
        card.add(Box.createVerticalStrut(8));

        download.setAction(() -> fetchModel(download, bar, state));
        recheck.setAction(() -> {
            state.setForeground(Theme.TEXT_DIM);
            state.setText(Lang.t("Перевіряємо…"));
            var t = new Thread(() -> {
                String text; Color color;
                try {
                    var models = TclAi.models();
                    String model = AiConfig.model();
                    // The model counts as present under its exact name or with :latest appended: a
                    // configured name x matches an entry x:latest.
                    boolean present = models.contains(model) || models.contains(model + ":latest");
                    text = present ? Lang.t("Помічник готовий")
                            : Lang.t("Сервер відповідає, але моделі немає: ") + AiConfig.model();
                    color = present ? Theme.ACCENT : Theme.DANGER;
                } catch (java.io.IOException e) {
                    text = e.getMessage() == null ? e.toString() : e.getMessage();
                    color = Theme.DANGER;
                }
                final String finalText = text; final Color finalColor = color;
                Ui.later(() -> { state.setText(finalText); state.setForeground(finalColor); });
            }, "ai-check");
            t.setDaemon(true);
            t.start();
        });

        card.add(hint(Lang.t("TCL AI працює на вашому комп'ютері через Ollama: чат, розбір падінь, підбір модів, ")
                + Lang.t("збірка за описом і скін із фото. Якщо Ollama ще немає, візьміть її на ollama.com, ")
                + Lang.t("а модель завантажте кнопкою «Завантажити модель» — вона береться з сервера RenvoTor. ")
                + String.format(Lang.t("Помічник прив'язаний до профілю: без преміуму доступні чат і розбір падінь, %d запитів на день. ")
                + Lang.t("Преміум відкриває всі можливості й дає %d запитів на день, Преміум+ — %d."),
                        CloudSync.AI_FREE_PER_DAY, CloudSync.AI_PREMIUM_PER_DAY, CloudSync.AI_PLUS_PER_DAY)));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 330));
        return card;
    }

    /**
     * Кнопка «Завантажити модель»: дізнаємося розмір, просимо підтвердження
     * й запускаємо завантаження; повторне натискання під час нього скасовує.
     */
    private void fetchModel(Ui.Btn button, Ui.Bar bar, JLabel state) {
        // A second press while downloading only raises the cancel flag; the download thread sees
        // it through progress.cancelled() and ends the job.
        if (fetching) {
            fetchCancelled = true;
            state.setText(Lang.t("Скасовуємо…"));
            return;
        }
        state.setForeground(Theme.TEXT_DIM);
        state.setText(Lang.t("Питаємо сервер про модель…"));
        // The button is disabled while the server is queried, so it cannot be pressed twice before
        // fetching becomes true in runFetch.
        button.setOn(false);
        var t = new Thread(() -> {
            try {
                var info = ModelInstaller.info();
                var mode = OllamaSetup.state();
                // Ollama ставимо самі, лише якщо її немає, це можливо й сервер локальний.
                boolean installEngine = mode == OllamaSetup.State.MISSING && OllamaSetup.canInstall() && AiConfig.local();
                var setup = installEngine ? OllamaSetup.setup() : null;
                // A negative size from setup is treated as 0, so it cannot reduce the total on the
                // confirm button.
                long engineSize = setup == null ? 0 : Math.max(0, setup.size());
                // Уже завантажена частина моделі, з якої продовжимо.
                long partial = ModelInstaller.partial(info);
                Ui.later(() -> {
                    button.setOn(true);
                    state.setText(" ");
                    Window owner = SwingUtilities.getWindowAncestor(this);
                    // If Ollama is missing and the launcher will not install it, the user gets an
                    // error and download instructions, and no download is offered.
                    if (mode == OllamaSetup.State.MISSING && !installEngine) {
                        state.setForeground(Theme.DANGER);
                        state.setText(Lang.t("TCL AI не відповідає. Перевірте, чи запущена Ollama: ") + AiConfig.url());
                        Dialogs.info(owner, Lang.t("Потрібна Ollama"),
                                Lang.t("Модель TCL AI працює всередині Ollama. Установіть її з ")
                                + "https://ollama.com/download" + Lang.t(", запустіть і натисніть «Завантажити модель» ще раз."));
                        return;
                    }
                    // The confirm button shows model plus engine: a 4.0 GB model and a 1.5 GB
                    // installer read 5.5 GB, while the text above names the model size alone.
                    String size = gigabytes(info.size() + engineSize);
                    String lead = Lang.t("Модель TCL AI важить ") + gigabytes(info.size())
                            + Lang.t(". Вона завантажиться з сервера RenvoTor і стане в Ollama на цьому комп'ютері. ")
                            + Lang.t("Потрібно ще стільки ж вільного місця на диску на час установлення.");
                    if (installEngine)
                        lead += "\n\n" + Lang.t("Ollama, у якій працює модель, ще не встановлена — лаунчер поставить її сам (") + gigabytes(engineSize)
                                + Lang.t(", офіційний установник Ollama).");
                    if (partial > 0)
                        lead += "\n\n" + Lang.t("Уже завантажено: ") + gigabytes(partial) + Lang.t(" — продовжимо з цього місця.");
                    if (!Dialogs.confirm(owner, Lang.t("Завантажити TCL AI?"), lead,
                            Lang.t("Завантажити") + " · " + size)) return;
                    // Runs only after confirmation; declining returns with the button already
                    // re-enabled.
                    runFetch(info, button, bar, state);
                });
            } catch (java.io.IOException | RuntimeException e) {
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                Ui.later(() -> {
                    button.setOn(true);
                    state.setForeground(Theme.DANGER);
                    state.setText(Lang.t("Не вдалося дізнатися про модель: ") + message);
                });
            }
        }, "ai-model-info");
        t.setDaemon(true);
        t.start();
    }

    /** Саме завантаження: у фоні, з прогресом і скасуванням. */
    private void runFetch(ModelInstaller.Info info, Ui.Btn button, Ui.Bar bar, JLabel state) {
        // Set here rather than in fetchModel, so the cancel path is live only once a download has
        // really started.
        fetching = true;
        fetchCancelled = false;
        // The same button now reads as cancel; its action is still fetchModel, which sees fetching
        // and cancels.
        button.setText(Lang.t("Скасувати"));
        bar.setVisible(true);
        // −1 is the value bytes() below also passes when the total size is unknown.
        bar.setValue(-1.0f);
        state.setForeground(Theme.TEXT_SOFT);

        // Останній статус, щоб показувати його поруч із прогресом у байтах.
        final String[] step = {""};
        var progress = new renvotor.core.Progress() {
            @Override public void status(String message) { step[0] = message; Ui.later(() -> state.setText(message)); }
            // Example: 1.5 GB done of 3 GB gives 50%. done × 100 is computed in long, so even
            // several gigabytes cannot overflow, and a total of 0 or less skips the division.
            @Override public void bytes(long done, long total) {
                Ui.later(() -> {
                    bar.setValue(total > 0 ? (float) done / total : -1f);
                    if (total > 0) state.setText(step[0] + "  " + gigabytes(done) + " / " + gigabytes(total)
                            + "  (" + (done * 100 / total) + "%)");
                });
            }
            @Override public void log(String message) { SettingsPanel.this.log.accept(message); }
            @Override public boolean cancelled() { return fetchCancelled; }
        };

        var t = new Thread(() -> {
            String message; Color color;
            try {
                // Спершу Ollama (якщо сервер локальний), тоді модель.
                if (AiConfig.local()) OllamaSetup.ensure(progress);
                ModelInstaller.install(info, progress);
                message = Lang.t("Помічник готовий");
                color = Theme.ACCENT;
            } catch (Progress.Cancelled e) {
                message = Lang.t("Завантаження скасовано — наступного разу продовжимо з того самого місця.");
                color = Theme.TEXT_DIM;
            } catch (java.io.IOException | RuntimeException e) {
                message = Lang.t("Модель не встановлено: ")
                        + (e.getMessage() == null ? e.toString() : e.getMessage());
                color = Theme.DANGER;
                log.accept(message);
            }
            final String finalMessage = message; final Color finalColor = color;
            // Every outcome resets fetching, the caption and the bar, so the button can start a
            // new download afterwards.
            Ui.later(() -> {
                fetching = false;
                button.setText(Lang.t("Завантажити модель"));
                bar.idle();
                bar.setVisible(false);
                state.setForeground(finalColor);
                state.setText(finalMessage);
            });
        }, "ai-model-download");
        t.setDaemon(true);
        t.start();
    }

    private static String gigabytes(long bytes) {
        // Locale.ROOT keeps a dot as the decimal mark: 1073741824 bytes give 1.0 and 1610612736
        // give 1.5.
        return String.format(java.util.Locale.ROOT, "%.1f", bytes / 1024.0 / 1024.0 / 1024.0) + Lang.t(" ГБ");
    }

    /** Безпека, логи та інші перемикачі поведінки. */
    private JComponent securityCard() {
        var card = card(Lang.t("Безпека та логи"));

        var encryptRow = row();
        var encryptAt = new Ui.Toggle(settings.encryptAccounts);
        // Saves the flag first, then calls onEncryptionChanged and writes the log line.
        encryptAt.onChange(on -> {
            settings.encryptAccounts = on; settings.save();
            if (onEncryptionChanged != null) onEncryptionChanged.accept(on);
            log.accept(on ? Lang.t("Файл акаунтів зашифровано.") : Lang.t("Шифрування акаунтів вимкнено."));
        });
        encryptRow.add(encryptAt);
        encryptRow.add(Box.createHorizontalStrut(12));
        encryptRow.add(label(Lang.t("Шифрувати збережені токени Microsoft")));
        encryptRow.add(Box.createHorizontalGlue());
        card.add(encryptRow);
        card.add(Box.createVerticalStrut(10));

        var flashRow = row();
        var flashAt = new Ui.Toggle(settings.saveGameLogs);
        flashAt.onChange(on -> { settings.saveGameLogs = on; settings.save(); });
        flashRow.add(flashAt);
        flashRow.add(Box.createHorizontalStrut(12));
        flashRow.add(label(Lang.t("Зберігати логи гри у файл")));
        flashRow.add(Box.createHorizontalStrut(18));
        var openLogs = new Ui.Btn(Lang.t("Відкрити теку логів"), Ui.Kind.GHOST,
                () -> FolderDialog.show(this, Dirs.root().resolve("logs"), log));
        openLogs.fixed(190, 34).font(Theme.SMALL_B);
        flashRow.add(openLogs);
        flashRow.add(Box.createHorizontalGlue());
        card.add(flashRow);
        card.add(Box.createVerticalStrut(10));

        var fpsRow = row();
        var measureFps = new Ui.Toggle(settings.measurePerformance);
        measureFps.onChange(on -> { settings.measurePerformance = on; settings.save(); });
        fpsRow.add(measureFps);
        fpsRow.add(Box.createHorizontalStrut(12));
        fpsRow.add(label(Lang.t("Заміряти FPS, пам'ять і процесор у грі (для «Статистики»)")));
        fpsRow.add(Box.createHorizontalGlue());
        card.add(fpsRow);

        card.add(Box.createVerticalStrut(10));
        var autoRow = row();
        var autoAt = new Ui.Toggle(settings.autoLaunch);
        autoAt.onChange(on -> { settings.autoLaunch = on; settings.save(); });
        autoRow.add(autoAt);
        autoRow.add(Box.createHorizontalStrut(12));
        autoRow.add(label(Lang.t("Одразу запускати активну збірку при старті лаунчера")));
        autoRow.add(Box.createHorizontalGlue());
        card.add(autoRow);

        card.add(Box.createVerticalStrut(10));
        var parallelRow = row();
        var parallelAt = new Ui.Toggle(settings.multipleGames);
        parallelAt.onChange(on -> { settings.multipleGames = on; settings.save(); });
        parallelRow.add(parallelAt);
        parallelRow.add(Box.createHorizontalStrut(12));
        parallelRow.add(label(Lang.t("Дозволяти кілька копій гри одночасно")));
        parallelRow.add(Box.createHorizontalGlue());
        card.add(parallelRow);

        card.add(Box.createVerticalStrut(10));
        var fetchRow = row();
        var fetchAt = new Ui.Toggle(settings.checkModUpdates);
        fetchAt.onChange(on -> { settings.checkModUpdates = on; settings.save(); });
        fetchRow.add(fetchAt);
        fetchRow.add(Box.createHorizontalStrut(12));
        fetchRow.add(label(Lang.t("Перед запуском питати про оновлення модів")));
        fetchRow.add(Box.createHorizontalGlue());
        card.add(fetchRow);

        card.add(Box.createVerticalStrut(10));
        var trayRow = row();
        var trayAt = new Ui.Toggle(settings.trayNotices);
        trayAt.onChange(on -> { settings.trayNotices = on; settings.save(); });
        trayRow.add(trayAt);
        trayRow.add(Box.createHorizontalStrut(12));
        trayRow.add(label(Lang.t("Спливні повідомлення біля годинника (заявки, сервер, падіння)")));
        trayRow.add(Box.createHorizontalGlue());
        card.add(trayRow);

        card.add(Box.createVerticalStrut(10));
        var quietRow = row();
        var quietAt = new Ui.Toggle(settings.quietMode);
        quietAt.setName("quiet");
        // Saves first, then tells the owner through onQuietChanged.
        quietAt.onChange(on -> { settings.quietMode = on; settings.save();
            if (onQuietChanged != null) onQuietChanged.accept(on); });
        quietRow.add(quietAt);
        quietRow.add(Box.createHorizontalStrut(12));
        quietRow.add(label(Lang.t("Тихий режим — жодних спливних вікон і звуків")));
        quietRow.add(Box.createHorizontalGlue());
        card.add(quietRow);
        card.add(Box.createVerticalStrut(6));
        card.add(hint(Lang.t("У тихому режимі сповіщення нікуди не зникають — вони ")
                + Lang.t("лягають у вкладку «Сповіщення», просто мовчки. Його ж вмикає ")
                + Lang.t("дзвіночок у заголовку вікна.")));

        // Експорт і відновлення всього лаунчера одним архівом.
        card.add(Box.createVerticalStrut(14));
        var transferRow = row();
        var pack = new Ui.Btn(Lang.t("Зберегти все в архів"), Ui.Kind.SOFT,
                () -> renvotor.ui.TransferDialog.export(SwingUtilities.getWindowAncestor(this), log));
        pack.fixed(220, 38).font(Theme.SMALL_B);
        var unpack = new Ui.Btn(Lang.t("Відновити з архіву"), Ui.Kind.SOFT,
                () -> renvotor.ui.TransferDialog.restore(SwingUtilities.getWindowAncestor(this), log, null));
        unpack.fixed(220, 38).font(Theme.SMALL_B);
        transferRow.add(pack);
        transferRow.add(Box.createHorizontalStrut(10));
        transferRow.add(unpack);
        transferRow.add(Box.createHorizontalGlue());
        card.add(transferRow);
        card.add(Box.createVerticalStrut(6));
        card.add(hint(Lang.t("Один архів з усім своїм: збірки, друзі, статистика, світи й сервери. ")
                + Lang.t("Версії гри та Java в нього не йдуть — вони качаються самі.")));

        card.add(Box.createVerticalStrut(8));
        card.add(hint(Lang.t("Шифрування прив'язане до ключа у теці лаунчера, доступного лише вашому ")
                + Lang.t("обліковому запису: інший користувач комп'ютера токенів не прочитає. ")
                + Lang.t("Від програм, запущених від вашого імені, це не захищає.")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 575));
        return card;
    }

    /** Для досвідчених: аргументи JVM, власний client_id і кількість потоків завантаження. */
    private JComponent advancedCard() {
        var card = card(Lang.t("Для досвідчених"));

        var jvm = new Ui.Field(Lang.t("аргументи JVM"), 40);
        jvm.setText(settings.jvmArgs);
        jvm.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        jvm.setAlignmentX(LEFT_ALIGNMENT);
        // Arguments are stored as typed, without trimming, unlike the client id below.
        onEdit(jvm, value -> settings.jvmArgs = value);
        card.add(label(Lang.t("Аргументи JVM")));
        card.add(Box.createVerticalStrut(6));
        card.add(jvm);

        card.add(Box.createVerticalStrut(12));
        var clientRow = row();
        var clientId = new Ui.Field(Lang.t("власний Azure client_id (не обов'язково)"), 30);
        clientId.setText(settings.msClientId);
        clientId.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        onEdit(clientId, value -> settings.msClientId = value.trim());
        clientRow.add(clientId);
        clientRow.add(Box.createHorizontalStrut(8));
        // Range 1 to 32 in steps of 1; each move stores the count, updates the caption next to the
        // slider and saves.
        var threads = new Ui.Slider(1, 32, 1, settings.downloadThreads);
        threads.setMaximumSize(new Dimension(160, 30));
        threads.setPreferredSize(new Dimension(160, 30));
        var threadCount = label(Lang.t("потоків: ") + settings.downloadThreads);
        threads.onChange(value -> {
            settings.downloadThreads = value;
            threadCount.setText(Lang.t("потоків: ") + value);
            settings.save();
        });
        clientRow.add(threads);
        clientRow.add(Box.createHorizontalStrut(8));
        clientRow.add(threadCount);
        card.add(clientRow);

        card.add(Box.createVerticalStrut(10));
        card.add(hint(Lang.t("Порожній client_id — використовується публічний ідентифікатор офіційного лаунчера. ")
                + Lang.t("Якщо реєструєте власний застосунок в Azure, увімкніть у ньому «Allow public client flows» ")
                + Lang.t("і додайте дозвіл XboxLive.signin.")));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 230));
        return card;
    }
}
