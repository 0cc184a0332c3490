/*
 * Lists the mod files of one selected profile and searches the Modrinth catalogue for things to
 * add. The whole card column is rebuilt from the panel's fields on every change. readFolder lists
 * the folder on a worker thread and posts the files for display. Only when needed does it then run
 * an online ModScan and post a second result. runSearch, install, installPack, updateOne and
 * updateEverything follow the same pattern: a worker thread hands its outcome to Ui.later, which
 * then calls rebuild or readFolder. Generation counters drop late results, a non-empty busy text
 * stops a second install or update from starting, and the profile is tracked by its index in
 * profiles.sorted(), resolved by current().
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import renvotor.core.Activity;
import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.ai.Assistants;
import renvotor.core.drive.DrivePack;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModFile;
import renvotor.core.mods.ModInstall;
import renvotor.core.mods.ModScan;
import renvotor.core.mods.Modrinth;
import renvotor.util.Http;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Вкладка «Моди»: моди вибраної збірки й пошук у каталозі Modrinth.
 *
 * <p>Теку модів читаємо локально у фоновому потоці; звірку з Modrinth (чи є новіша
 * збірка) робимо у фоні, коли змінилась збірка чи склад теки або за кнопкою
 * «Перевірити»/«Оновити». Збій каталогу йде в журнал.</p>
 *
 * <p>Усі зміни — лише в {@linkplain Profile#resolvedDir резолвленій теці збірки}.
 * Якщо збірку заблоковано ({@link DrivePack#lock}), панель лише пояснює це.</p>
 */
public final class ModsPanel extends JComponent {

    private final Profiles profiles;
    private final Settings settings;
    private final VersionIndex index;
    /**
     * Receives every status and error line. Catalogue, install and update failures all land here,
     * and install failures also open a dialog.
     */
    private final Consumer<String> log;

    /**
     * Викликається після створення збірки з модпака.
     * {@code null}, поки не підключено.
     */
    public Consumer<Profile> onProfileCreated;

    /**
     * Vertical box that rebuild() empties and refills; every card, note and message of the body is
     * added here.
     */
    private final JPanel column = new JPanel();
    /**
     * Header text next to the title. Each fill method sets it, and it is cleared whenever a
     * waiting, empty or error message is shown instead of a list.
     */
    private final JLabel counter = new JLabel();

    /** Пошук у каталозі. */
    private final Ui.Field search = new Ui.Field(
            Lang.t("Назва мода — або порожньо, щоб побачити найпопулярніші"), 24);

    /**
     * Set by the segment in modeSwitch; rebuild uses it to pick fillInstalled or fillCatalogue.
     */
    private int mode;                       // 0 — встановлені,  1 — каталог
    /**
     * One of the four ids registered in typeChips. The value "modpack" switches search, install
     * and the import button to pack behaviour.
     */
    private String type = "mod";            // шуканий тип проєктів
    /**
     * Index into profiles.sorted(), not a profile id, so it refers to whatever profile sits at
     * that position. -1 or any out-of-range value makes current() pick a default.
     */
    private int chosen = -1;                // індекс вибраної збірки

    /** Покоління читання теки — щоб запізнілий результат не перемальовував новіший стан. */
    private int folderGeneration;
    /** Покоління пошуку. */
    private int searchGeneration;

    /** Файли модів вибраної збірки з локального диска. */
    private List<ModFile> mods = new ArrayList<>();
    /** Звірка з каталогом Modrinth (оновлення, відомі версії). */
    private ModScan scan = ModScan.empty();

    /** {@code projectId} уже встановлених — для позначки «уже у збірці». */
    private final Set<String> installed = new LinkedHashSet<>();

    /**
     * Results of the latest search whose generation still matched. Cleared when the selected
     * profile changes or a pack creates a new profile.
     */
    private List<Modrinth.Hit> hits = new ArrayList<>();

    /** Тека читається або звіряється з каталогом. */
    private boolean reading;
    /** Триває пошук у каталозі. */
    private boolean searching;
    /**
     * Set once a search has started for the current profile. modeSwitch runs an automatic first
     * search only while it is false, and fillCatalogue uses it to choose between the "nothing
     * found" and "type a name" messages.
     */
    private boolean searched;
    /** Текст помилки пошуку; «» — нема. */
    private String searchError = "";
    /** Що зараз встановлюють/оновлюють; «» — простій. */
    private String busy = "";

    /** Для чиєї збірки/сигнатури остання звірка була вдалою — щоб не звертатись онлайн зайвий раз. */
    private String scannedProfile = "";
    private String scannedSignature = "";

    /**
     * The header is built before the body, and reload() runs last so the first read sees all
     * fields assigned.
     */
    public ModsPanel(Profiles profiles, Settings settings, VersionIndex index, Consumer<String> log) {
        this.profiles = profiles;
        this.settings = settings;
        this.index = index;
        this.log = log;

        setOpaque(false);
        setLayout(new BorderLayout(0, 14));

        add(header(), BorderLayout.NORTH);

        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        JPanel body = new Ui.Column();
        body.add(column, BorderLayout.NORTH);
        add(Ui.scroll(body), BorderLayout.CENTER);

        // Enter у рядку пошуку запускає пошук.
        search.addActionListener(e -> runSearch());

        // Starts the first folder read; it also draws the initial state, because readFolder calls
        // rebuild before returning on both of its paths.
        reload();
    }

    private JComponent header() {
        JPanel head = new JPanel();
        head.setOpaque(false);
        head.setLayout(new BoxLayout(head, BoxLayout.X_AXIS));
        head.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));

        JLabel title = new JLabel(Lang.t("Моди"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        head.add(title);

        head.add(Box.createHorizontalStrut(12));

        // The counter is a field, so the fill methods can change its text later without rebuilding
        // the header.
        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        head.add(counter);

        head.add(Box.createHorizontalGlue());

        // Opens the assistant for the selected profile; askAi does its own null and lock checks.
        Ui.Btn assistant = new Ui.Btn(Lang.t("ШІ-помічник"), Ui.Kind.SOFT, this::askAi);
        assistant.fixed(170, 40).font(Theme.SMALL_B);
        head.add(assistant);
        head.add(Box.createHorizontalStrut(10));

        // Перечитати теку й звірити з Modrinth примусово, навіть якщо склад теки не змінився.
        Ui.Btn refresh = new Ui.Btn(Lang.t("Оновити"), Ui.Kind.GHOST, () -> readFolder(true));
        refresh.fixed(140, 40).font(Theme.SMALL_B);
        head.add(refresh);
        return head;
    }

    /**
     * Відкрити ШІ-помічника по модах вибраної збірки. Після його дій перечитуємо теку.
     */
    private void askAi() {
        Profile profile = current();
        if (profile == null) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Немає збірки"),
                    Lang.t("Спершу створіть збірку у вкладці «Збірки» — моди ставляться саме в неї."));
            return;
        }
        // Checked before the dialog opens so a locked profile never gets the assistant. The
        // explanation text comes from DriveDelete.lockText, as in rebuild.
        DrivePack.Marker lock = DrivePack.lock(profile, settings);
        // Збірку заблоковано — показуємо пояснення замість помічника.
        if (lock != null) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Лише з профілем"), DriveDelete.lockText(lock));
            return;
        }

        // The callback given to Assistants.mods goes through Ui.later and forces a re-read with an
        // online check, so files the assistant changed show up with fresh update data.
        AiDialog.show(SwingUtilities.getWindowAncestor(this),
                Lang.t("Помічник по модах · ") + profile.name,
                Assistants.mods(profile, settings, AiChat.confirmer(this),
                        () -> Ui.later(() -> readFolder(true))),
                List.of(Lang.t("Порадь моди для кращої продуктивності"),
                        Lang.t("Чи немає в мене конфліктів або дублікатів?"),
                        Lang.t("Знайди мод на мінікарту й постав його")),
                Lang.t("Моди для «") + profile.name + "»",
                Lang.t("Помічник бачить теку модів цієї збірки й каталог Modrinth: "
                        + "підбере сумісне, пояснить конфлікти й поставить потрібне — "
                        + "щоразу спитавши вас."),
                null);
    }

    /** Перечитати теку вибраної збірки. */
    public void reload() {
        // Uses force=false, so the online check runs only if the profile or the folder's signature
        // differs from the last successful check.
        readFolder(false);
    }

    /**
     * Прочитати теку локально. Картки — одразу; каталог Modrinth — коли змінилась
     * збірка чи сигнатура теки або {@code force}.
     *
     * @param force {@code true} — звірити з Modrinth навіть без змін у теці
     */
    private void readFolder(boolean force) {
        Profile profile = current();
        // Немає збірки або її заблоковано — показуємо порожньо.
        if (profile == null || DrivePack.lock(profile, settings) != null) {
            // Fresh empty lists and an empty scan, so nothing from the previous profile is drawn.
            mods = new ArrayList<>();
            scan = ModScan.empty();
            rebuild();
            return;
        }

        // reading is set before the worker starts, so this first rebuild can show the waiting
        // message and status.
        reading = true;
        rebuild();
        // Each call takes a new generation number. A later call bumps folderGeneration, and both
        // posted steps below compare against it and return early when stale.
        int generation = ++folderGeneration;
        // Folder, game version and loaders are computed here, before the thread starts; the worker
        // only uses these values and profile.id.
        Path dir = profile.resolvedDir(settings);
        String inst = InstalledMods.gameVersion(profile);
        List<String> loaders = Modrinth.loaders(profile.loaderKind());

        Thread t = new Thread(() -> {
            List<ModFile> files = InstalledMods.list(dir);
            String sig = signature(files);
            // Мережа потрібна за ручного «Оновити» або коли це інша збірка /
            // інший склад теки.
            boolean reverify = !files.isEmpty()
                    && (force
                    || !profile.id.equals(scannedProfile)
                    || !sig.equals(scannedSignature));

            Ui.later(() -> {
                if (generation != folderGeneration) return;
                // First posted step, which shows the files at once. When a recheck follows, the
                // old scan and installed ids are dropped so stale update badges are not shown
                // while reading stays true. Otherwise reading ends here and the previous scan is
                // kept, unless the folder is now empty.
                mods = files;
                if (reverify) {
                    scan = ModScan.empty();
                    installed.clear();
                } else {
                    reading = false;
                    if (files.isEmpty()) {
                        scan = ModScan.empty();
                        installed.clear();
                    }
                }
                rebuild();
            });

            // Without a recheck the worker is done; the previous scan still matches because
            // profile and signature did not change.
            if (!reverify) return;

            // The online comparison; its result carries online() and error(), which the second
            // step reads.
            ModScan result = ModScan.of(files, inst, loaders);

            Ui.later(() -> {
                // Second posted step: replaces scan and the installed project ids that drive the
                // catalogue's "already in profile" badge.
                if (generation != folderGeneration) return;
                scan = result;
                installed.clear();
                installed.addAll(result.projects());
                // Запам'ятовуємо лише вдалу звірку, щоб після збою наступне читання
                // спробувало знову.
                if (result.online()) {
                    scannedProfile = profile.id;
                    scannedSignature = sig;
                }
                reading = false;
                // Збій каталогу — лише в журнал; список уже показано без оновлень.
                if (!result.online()) {
                    log.accept(Lang.t("Каталог модів не відповів: ") + result.error());
                }
                rebuild();
            });
        }, "mods-scan");
        // A daemon thread, so an unfinished scan does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    /** Відбиток складу теки: змінився будь-який файл — змінилась і сигнатура. */
    private static String signature(List<ModFile> files) {
        // Built only from each file's sha1() value and sorted, so the order in which the folder
        // was listed does not matter. For example, sums [b, a] and [a, b] both give "a,b", and an
        // empty list gives an empty string.
        List<String> sums = new ArrayList<>(files.size());
        for (ModFile f : files) sums.add(f.sha1());
        sums.sort(String::compareTo);
        return String.join(",", sums);
    }

    /* ── Пошук у каталозі ──────────────────────────────────────────────── */

    private void runSearch() {
        // Nothing happens without a profile, since the game version and loaders come from it.
        Profile profile = current();
        if (profile == null) return;

        // searched is set even if this search later fails, so switching modes does not repeat it
        // automatically.
        searching = true;
        searched = true;
        searchError = "";
        rebuild();

        // The generation, query and type are captured before the thread starts, so later edits to
        // the field or type chips do not change this request.
        int generation = ++searchGeneration;
        String query = search.getText().trim();
        String what = type;
        // Модпак не прив'язаний до збірки, тому фільтруємо лиш за типом.
        String gameVersion = "modpack".equals(what) ? "" : InstalledMods.gameVersion(profile);
        // For a pack both filters are empty. For other types they are the profile's game version
        // and the loader names that Modrinth.loaders maps its loader kind to.
        List<String> loaders = "modpack".equals(what) ? List.of() : Modrinth.loaders(profile.loaderKind());

        Thread t = new Thread(() -> {
            List<Modrinth.Hit> result = new ArrayList<>();
            String error = "";
            try {
                // At most 30 results. An empty query is sent as is, which the search field's hint
                // describes as showing the most popular.
                result = Modrinth.search(query, what, gameVersion, loaders, 30);
            } catch (Exception e) {
                // Any exception becomes a message string. Exceptions without a message fall back
                // to toString, so a failure never leaves error empty.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            final List<Modrinth.Hit> found = result;
            final String fail = error;
            Ui.later(() -> {
                // Stale if another search started, or if the profile changed meanwhile
                // (profileChips bumps searchGeneration).
                if (generation != searchGeneration) return;
                hits = found;
                searchError = fail;
                searching = false;
                if (!fail.isEmpty()) {
                    log.accept(Lang.t("Пошук у каталозі не вдався: ") + fail);
                }
                rebuild();
            });
        }, "mods-search");
        t.setDaemon(true);
        t.start();
    }

    /* ── Малювання ─────────────────────────────────────────────────────── */

    private void rebuild() {
        // Must be captured before removeAll, because the field is about to be taken out of the
        // column.
        boolean hadFocus = search.isFocusOwner();
        column.removeAll();

        // With no profiles nothing else is drawn, not even chips; current() would return null here
        // as well.
        List<Profile> sorted = profiles.sorted();
        if (sorted.isEmpty()) {
            counter.setText("");
            column.add(empty(Lang.t("Моди живуть у збірці. Створіть її у вкладці «Збірки» — ")
                    + Lang.t("і сюди можна буде ставити що завгодно.")));
            column.revalidate();
            column.repaint();
            return;
        }

        // Chips come first in every non-empty state, so the user can always switch profile, even
        // when the selected one is locked.
        column.add(profileChips(sorted));
        column.add(Box.createVerticalStrut(12));

        // Збірку заблоковано — лише пояснення, без кнопок.
        DrivePack.Marker lock = DrivePack.lock(current(), settings);
        if (lock != null) {
            counter.setText("");
            column.add(empty(DriveDelete.lockText(lock)));
            column.revalidate();
            column.repaint();
            return;
        }

        column.add(modeSwitch());
        column.add(Box.createVerticalStrut(14));

        // mode 0 shows the folder; any other value shows the catalogue.
        if (mode == 0) fillInstalled();
        else fillCatalogue();

        column.add(Box.createVerticalStrut(24));
        // revalidate and repaint are needed because components were swapped after the panel was
        // laid out.
        column.revalidate();
        column.repaint();

        // Перебудова знімає фокус із рядка пошуку — повертаємо його.
        if (hadFocus) search.requestFocusInWindow();
    }

    private JComponent modeSwitch() {
        JPanel row = row();
        // The segment is recreated with the current mode on every rebuild, so its selection always
        // matches the field.
        Ui.Segment seg = new Ui.Segment(new String[]{
                Lang.t("У збірці"), Lang.t("Каталог")}, mode);
        seg.setPreferredSize(new Dimension(260, 34));
        seg.setMaximumSize(new Dimension(260, 34));
        seg.onChange(v -> {
            mode = v;
            rebuild();
            // The first switch to the catalogue starts a search automatically; later switches keep
            // the previous hits.
            if (v == 1 && !searched) runSearch();
        });
        row.add(seg);
        row.add(Box.createHorizontalGlue());
        return row;
    }

    /* ── Встановлені моди ──────────────────────────────────────────────── */

    private void fillInstalled() {
        // current() is not null here, because rebuild returns early when there are no profiles.
        Profile profile = current();
        column.add(aboutCard(profile));
        column.add(Box.createVerticalStrut(14));

        // The vanilla note is only advisory; the file list below is still drawn.
        if (profile.loaderKind() == LoaderKind.VANILLA) {
            column.add(note(Lang.t("Це ванільна збірка — вона не вміє вантажити моди. ")
                    + Lang.t("Заведіть збірку з Fabric, Quilt, Forge або NeoForge у вкладці «Збірки», ")
                    + Lang.t("і моди для неї ставитимуться звідси.")));
            column.add(Box.createVerticalStrut(12));
        }

        // The waiting text appears only before any files are known. Once the first step has posted
        // files, the cards stay visible while the online check runs.
        if (reading && mods.isEmpty()) {
            counter.setText("");
            column.add(empty(Lang.t("Читаємо теку mods…")));
            return;
        }
        if (mods.isEmpty()) {
            counter.setText("");
            column.add(empty(Lang.t("У теці mods порожньо. Знайдіть щось у каталозі — вкладка поруч.")));
            return;
        }

        // Every card whose modId is in this set gets a "duplicate" badge.
        Set<String> dupes = InstalledMods.duplicates(mods);
        int disabled = 0;
        for (ModFile f : mods) if (!f.enabled) disabled++;

        // Counter shape, untranslated: 12 files, 2 disabled and 3 updates read "12 шт.   ·
        // вимкнено 2   ·   оновлень 3". Parts with zero are omitted.
        counter.setText(mods.size() + Lang.t(" шт.")
                + (disabled > 0 ? Lang.t("   ·   вимкнено ") + disabled : "")
                + (scan.updates() > 0 ? Lang.t("   ·   оновлень ") + scan.updates() : ""));

        column.add(caption(Lang.t("МОДИ")));
        column.add(Box.createVerticalStrut(8));

        // Passed to every card, so each can compare it with the catalogue's known game versions.
        String inst = InstalledMods.gameVersion(profile);
        for (ModFile f : mods) {
            column.add(modCard(f, dupes.contains(f.modId), inst));
            column.add(Box.createVerticalStrut(8));
        }
    }

    private JComponent aboutCard(Profile profile) {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.X_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 12));
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 92));

        // The minimum size keeps the text block from collapsing when the buttons take the row's
        // width.
        JPanel text = column(150, 62);
        LoaderKind kind = profile.loaderKind();
        String inst = InstalledMods.gameVersion(profile);

        // Vanilla profiles show no loader title; other profiles add " · " and the loader's title.
        JLabel name = new JLabel(profile.name + "   ·   " + inst
                + (kind == LoaderKind.VANILLA ? "" : "   ·   " + kind.title));
        name.setFont(Theme.BODY_B);
        name.setForeground(Theme.TEXT);
        name.setAlignmentX(LEFT_ALIGNMENT);
        text.add(name);

        text.add(Box.createVerticalStrut(4));
        JLabel where = new JLabel(shortPath(InstalledMods.dir(profile.resolvedDir(settings))));
        where.setFont(Theme.SMALL);
        where.setForeground(Theme.TEXT_DIM);
        where.setAlignmentX(LEFT_ALIGNMENT);
        text.add(where);

        text.add(Box.createVerticalStrut(3));
        JLabel status = new JLabel(installedState());
        status.setFont(Theme.SMALL);
        // Reading gives the soft colour, an online scan the accent colour, and an offline scan
        // amber.
        status.setForeground(reading ? Theme.TEXT_SOFT
                : scan.online() ? Theme.ACCENT : Theme.AMBER);
        status.setAlignmentX(LEFT_ALIGNMENT);
        text.add(status);

        card.add(text);
        card.add(Box.createHorizontalGlue());

        // "Update all" appears only when the scan reports at least one update.
        if (scan.updates() > 0) {
            Ui.Btn all = new Ui.Btn(Lang.t("Оновити всі"), Ui.Kind.PRIMARY, this::updateEverything);
            all.fixed(140, 34).font(Theme.SMALL_B);
            card.add(all);
            card.add(Box.createHorizontalStrut(6));
        }
        // Forces the online comparison even if nothing changed on disk.
        Ui.Btn check = new Ui.Btn(Lang.t("Перевірити"), Ui.Kind.SOFT, () -> readFolder(true));
        check.fixed(126, 34).font(Theme.SMALL_B);
        card.add(check);
        card.add(Box.createHorizontalStrut(6));
        // Opens the backups dialog for the mods folder, not the profile root.
        Ui.Btn backup = new Ui.Btn(Lang.t("Тека"), Ui.Kind.GHOST,
                () -> BackupsDialog.open(InstalledMods.dir(profile.resolvedDir(settings)), log));
        backup.fixed(84, 34).font(Theme.SMALL_B);
        card.add(backup);
        return card;
    }

    private String installedState() {
        // The first matching case wins: a running install or update, then reading, an empty
        // folder, an offline catalogue, pending updates, and finally the up-to-date text.
        if (!busy.isEmpty()) return busy;
        if (reading) return Lang.t("Питаємо каталог, що це за моди…");
        if (mods.isEmpty()) return Lang.t("Тека порожня.");
        if (!scan.online()) return Lang.t("Каталог не відповів — список теки показано без оновлень.");
        if (scan.updates() > 0) return Lang.t("Є новіші збірки: ") + scan.updates();
        return Lang.t("Усе найновіше з того, що каталог знає.");
    }

    private JComponent modCard(ModFile file, boolean dupe, String inst) {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.X_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 12));
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 86));

        // Both come from the current scan and are null when it holds nothing for this file, for
        // instance right after a recheck has cleared it.
        Modrinth.Version update = scan.updateFor(file);
        Modrinth.Version known = scan.knownFor(file);

        JPanel text = column(150, 56);

        JPanel titleRow = new JPanel();
        titleRow.setOpaque(false);
        titleRow.setLayout(new BoxLayout(titleRow, BoxLayout.X_AXIS));
        titleRow.setAlignmentX(LEFT_ALIGNMENT);
        titleRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));

        JLabel title = new JLabel(file.title);
        title.setFont(Theme.BODY_B);
        // Disabled files get a dimmed title as well as the badge below.
        title.setForeground(file.enabled ? Theme.TEXT : Theme.TEXT_DIM);
        titleRow.add(title);

        if (!file.version.isBlank()) {
            titleRow.add(Box.createHorizontalStrut(8));
            JLabel ver = new JLabel(file.version);
            ver.setFont(Theme.SMALL);
            ver.setForeground(Theme.TEXT_DIM);
            titleRow.add(ver);
        }
        if (!file.enabled) titleRow.add(badge(Lang.t("вимкнено"), Theme.TEXT_DIM));
        if (dupe) titleRow.add(badge(Lang.t("дублікат"), Theme.DANGER));
        if (update != null) titleRow.add(badge(Lang.t("є оновлення"), Theme.ACCENT));
        // Flagged only when the catalogue knows the file and the profile has a version. For
        // example, inst 1.20.1 with known game versions [1.20.4] shows the amber badge, while a
        // blank inst never does.
        if (known != null && !inst.isBlank() && !known.gameVersions().contains(inst)) {
            titleRow.add(badge(Lang.t("не для цієї версії"), Theme.AMBER));
        }
        titleRow.add(Box.createHorizontalGlue());
        text.add(titleRow);

        text.add(Box.createVerticalStrut(4));
        // The size is appended only when positive, and the mod id only when not blank.
        StringBuilder meta = new StringBuilder(file.fileName());
        if (file.size > 0) meta.append("   ·   ").append(Theme.humanBytes(file.size));
        if (!file.modId.isBlank()) meta.append("   ·   ").append(file.modId);
        JLabel metaLabel = new JLabel(meta.toString());
        metaLabel.setFont(Theme.SMALL);
        metaLabel.setForeground(Theme.TEXT_DIM);
        metaLabel.setAlignmentX(LEFT_ALIGNMENT);
        text.add(metaLabel);

        // An available update replaces the description line, so a card has at most three text
        // lines.
        if (update != null) {
            text.add(Box.createVerticalStrut(3));
            JLabel note = new JLabel(Lang.t("у каталозі вже ") + update.number());
            note.setFont(Theme.SMALL);
            note.setForeground(Theme.ACCENT);
            note.setAlignmentX(LEFT_ALIGNMENT);
            text.add(note);
        } else if (!file.description.isBlank()) {
            text.add(Box.createVerticalStrut(3));
            // The description is flattened to one line and cut at 120 characters by cut().
            JLabel desc = new JLabel(cut(file.description, 120));
            desc.setFont(Theme.SMALL);
            desc.setForeground(Theme.TEXT_SOFT);
            desc.setAlignmentX(LEFT_ALIGNMENT);
            text.add(desc);
        }

        card.add(text);
        card.add(Box.createHorizontalGlue());

        if (update != null) {
            Ui.Btn up = new Ui.Btn(Lang.t("Оновити мод"), Ui.Kind.PRIMARY, () -> updateOne(file, update));
            up.fixed(112, 34).font(Theme.SMALL_B);
            card.add(up);
            card.add(Box.createHorizontalStrut(6));
        }

        // The label reflects the state at drawing time; toggle re-reads the folder afterwards,
        // which redraws the card.
        Ui.Btn toggle = new Ui.Btn(file.enabled ? Lang.t("Вимкнути") : Lang.t("Увімкнути"),
                Ui.Kind.SOFT, () -> toggle(file));
        toggle.fixed(112, 34).font(Theme.SMALL_B);
        card.add(toggle);
        card.add(Box.createHorizontalStrut(6));

        Ui.Btn del = new Ui.Btn(Lang.t("Видалити"), Ui.Kind.DANGER, () -> delete(file));
        del.fixed(110, 34).font(Theme.SMALL_B);
        card.add(del);
        return card;
    }

    /* ── Каталог Modrinth ──────────────────────────────────────────────── */

    private void fillCatalogue() {
        // Пошук і вибір типу — вгорі.
        column.add(searchRow());
        column.add(Box.createVerticalStrut(10));
        column.add(typeChips());
        column.add(Box.createVerticalStrut(14));

        // current() is not null here, for the same reason as in fillInstalled.
        Profile profile = current();
        String inst = InstalledMods.gameVersion(profile);
        LoaderKind loader = profile.loaderKind();
        boolean pack = "modpack".equals(type);

        if (pack) {
            column.add(note(Lang.t("Модпак стає окремою збіркою: він приносить свою версію гри, ")
                    + Lang.t("свій завантажувач і свої моди. Тому пошук тут не звужений під ту збірку, ")
                    + Lang.t("що обрана вгорі.")));
            column.add(Box.createVerticalStrut(12));
        } else if ("mod".equals(type) && loader == LoaderKind.VANILLA) {
            column.add(note(Lang.t("Ванільна збірка модів не вантажить, тому шукаємо без ")
                    + Lang.t("огляду на завантажувач. Ресурспаки й шейдери їй підійдуть.")));
            column.add(Box.createVerticalStrut(12));
        }

        // States are checked in this order: running search, then error, then no results, then the
        // list.
        if (searching) {
            counter.setText("");
            column.add(empty(Lang.t("Шукаємо в каталозі…")));
            return;
        }
        if (!searchError.isEmpty()) {
            counter.setText("");
            column.add(empty(Lang.t("Каталог не відповів: ") + searchError));
            return;
        }
        if (hits.isEmpty()) {
            counter.setText("");
            // After a search with no hits, the message names what was searched: the query for
            // packs, otherwise the profile's version and, for non-vanilla profiles, the loader.
            column.add(empty(searched
                    ? Lang.t("Нічого не знайшлося для ")
                    + (pack ? search.getText().trim()
                            : inst + (loader == LoaderKind.VANILLA ? "" : " / " + loader.title))
                    : Lang.t("Введіть назву або просто натисніть «Знайти».")));
            return;
        }

        // The loader title is appended only for the mod type on a non-vanilla profile.
        counter.setText(pack
                ? hits.size() + Lang.t(" знайдено")
                : hits.size() + Lang.t(" знайдено   ·   ") + inst
                + ("mod".equals(type) && loader != LoaderKind.VANILLA ? "   ·   " + loader.title : ""));
        column.add(caption(Lang.t("MODRINTH")));
        column.add(Box.createVerticalStrut(8));

        for (Modrinth.Hit hit : hits) {
            column.add(hitCard(hit));
            column.add(Box.createVerticalStrut(8));
        }
    }

    private JComponent searchRow() {
        JPanel row = row();
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        // The search field stretches to fill the row, while the button keeps its fixed size.
        search.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        row.add(search);
        row.add(Box.createHorizontalStrut(8));
        Ui.Btn go = new Ui.Btn(Lang.t("Знайти"), Ui.Kind.PRIMARY, this::runSearch);
        go.fixed(130, 40).font(Theme.SMALL_B);
        row.add(go);

        // Імпорт із файлу — лише для модпаків.
        if ("modpack".equals(type)) {
            row.add(Box.createHorizontalStrut(8));
            Ui.Btn file = new Ui.Btn(Lang.t("Із файлу…"), Ui.Kind.SOFT, this::importPack);
            file.fixed(140, 40).font(Theme.SMALL_B);
            row.add(file);
        }
        return row;
    }

    private JComponent typeChips() {
        JPanel row = row();
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        addType(row, "mod", Lang.t("Моди"));
        addType(row, "modpack", Lang.t("Модпаки"));
        addType(row, "resourcepack", Lang.t("Ресурспаки"));
        addType(row, "shader", Lang.t("Шейдери"));
        row.add(Box.createHorizontalGlue());
        return row;
    }

    private void addType(JPanel row, String id, String label) {
        // Choosing a chip sets type and searches at once. runSearch's rebuild recreates the chips,
        // so the highlight moves to the new type. Clicking the current type simply searches again.
        Ui.Chip chip = new Ui.Chip(label, type.equals(id));
        chip.onToggle = () -> {
            type = id;
            runSearch();
        };
        row.add(chip);
        row.add(Box.createHorizontalStrut(8));
    }

    private JComponent hitCard(Modrinth.Hit hit) {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.X_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 12));
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 88));

        ModIcon icon = new ModIcon(hit);
        card.add(icon);
        card.add(Box.createHorizontalStrut(12));

        JPanel text = column(150, 60);

        JPanel titleRow = new JPanel();
        titleRow.setOpaque(false);
        titleRow.setLayout(new BoxLayout(titleRow, BoxLayout.X_AXIS));
        titleRow.setAlignmentX(LEFT_ALIGNMENT);
        titleRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));

        JLabel title = new JLabel(hit.title());
        title.setFont(Theme.BODY_B);
        title.setForeground(Theme.TEXT);
        titleRow.add(title);

        // Uses the installed set filled by the last scan and by successful installs, so the badge
        // can lag until a scan finishes.
        if (installed.contains(hit.projectId())) {
            titleRow.add(badge(Lang.t("уже у збірці"), Theme.ACCENT));
        }
        titleRow.add(Box.createHorizontalGlue());
        text.add(titleRow);

        text.add(Box.createVerticalStrut(4));
        JLabel desc = new JLabel(cut(hit.description(), 120));
        desc.setFont(Theme.SMALL);
        desc.setForeground(Theme.TEXT_SOFT);
        desc.setAlignmentX(LEFT_ALIGNMENT);
        text.add(desc);

        text.add(Box.createVerticalStrut(3));
        // The author part is skipped when blank. The download count goes through downloads(), so
        // 2,100,000 is shown as 2.1M.
        JLabel meta = new JLabel((hit.author().isBlank() ? "" : hit.author() + "   ·   ")
                + downloads(hit.downloads()) + Lang.t(" завантажень"));
        meta.setFont(Theme.SMALL);
        meta.setForeground(Theme.TEXT_DIM);
        meta.setAlignmentX(LEFT_ALIGNMENT);
        text.add(meta);

        card.add(text);
        card.add(Box.createHorizontalGlue());

        Ui.Btn page = new Ui.Btn(Lang.t("Сторінка"), Ui.Kind.GHOST,
                () -> OS.openBrowser(Modrinth.pageUrl(hit.projectType(), hit.slug())));
        page.fixed(112, 34).font(Theme.SMALL_B);
        card.add(page);
        card.add(Box.createHorizontalStrut(6));

        // Created without an action and wired afterwards, because a lambda in the variable's own
        // initializer could not refer to install itself.
        Ui.Btn install = new Ui.Btn(Lang.t("Встановити"), Ui.Kind.PRIMARY, null);
        install.fixed(126, 34).font(Theme.SMALL_B);
        install.setAction(() -> install(hit, install));
        card.add(install);
        return card;
    }

    /* ── Дії ───────────────────────────────────────────────────────────── */

    /**
     * Ставить знайдене: мод — разом із залежностями, модпак — окремою збіркою.
     * Поки триває встановлення, кнопку вимкнено.
     */
    private void install(Modrinth.Hit hit, Ui.Btn btn) {
        // Packs take a separate route that needs no profile and puts nothing into the current
        // folder.
        if ("modpack".equals(hit.projectType())) {
            installPack(hit, btn);
            return;
        }

        Profile profile = current();
        // A non-empty busy means another install or update is running; the click is ignored rather
        // than queued.
        if (profile == null || !busy.isEmpty()) return;

        btn.setOn(false);
        btn.setText(Lang.t("Ставимо…"));
        // busy is also the text the worker passes to Activity.begin.
        busy = Lang.t("Встановлюємо «") + hit.title() + "»…";

        Path folder = profile.resolvedDir(settings);
        String inst = InstalledMods.gameVersion(profile);
        List<String> loaders = Modrinth.loaders(profile.loaderKind());
        String what = hit.projectType();
        // A copy of the installed ids is made here, so the worker never reads the set that the UI
        // side keeps changing.
        Set<String> have = new LinkedHashSet<>(installed);

        Thread t = new Thread(() -> {
            try (Activity.Handle run = Activity.begin(busy)) {
                String error = "";
                ModInstall.Result result = null;
                try {
                    // Loader filters apply only to mods; other types are matched by game version
                    // alone. A null version means nothing fits and is reported as an error.
                    Modrinth.Version version = Modrinth.best(hit.projectId(), inst,
                            "mod".equals(what) ? loaders : List.of());
                    if (version == null) {
                        error = Lang.t("немає збірки під ") + inst;
                    } else {
                        result = ModInstall.installAll(folder, version, what, inst, loaders, have, log);
                    }
                } catch (Exception e) {
                    error = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                final String fail = error;
                final ModInstall.Result done = result;
                Ui.later(() -> {
                    // busy is cleared and the button restored before any branch, so a failure
                    // leaves the panel usable.
                    busy = "";
                    btn.setOn(true);
                    btn.setText(Lang.t("Встановити"));

                    if (!fail.isEmpty()) {
                        log.accept(Lang.t("Не вдалося встановити «") + hit.title() + "»: " + fail);
                        Dialogs.info(SwingUtilities.getWindowAncestor(this),
                                Lang.t("Не вдалося встановити"), hit.title() + "\n\n" + fail);
                        return;
                    }
                    // Added at once so the catalogue badge appears before the forced re-read
                    // finishes.
                    installed.add(hit.projectId());
                    log.accept(Lang.t("Встановлено у «") + profile.name + "»: "
                            + String.join(", ", done.added()));
                    if (!done.missed().isEmpty()) {
                        log.accept(Lang.t("Не знайшлося залежностей: ")
                                + String.join(", ", done.missed()));
                    }
                    // Ресурспаки й шейдери гравець вибирає сам у грі.
                    if (!"mod".equals(what)) {
                        log.accept(Lang.t("Файл ліг у теку ") + InstalledMods.folderFor(what)
                                + Lang.t(" — вибрати його треба в самій грі."));
                    }
                    // Forced, so the new file is compared with the catalogue right away.
                    readFolder(true);
                });
            }
        }, "mod-install");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Скачує модпак у кеш і відкриває його як нову збірку. Поки триває завантаження,
     * кнопку вимкнено.
     */
    private void installPack(Modrinth.Hit hit, Ui.Btn btn) {
        // Checked before busy is set; no profile is needed, since the pack becomes its own
        // profile.
        if (!busy.isEmpty()) return;
        busy = Lang.t("Качаємо модпак «") + hit.title() + "»…";
        btn.setOn(false);
        btn.setText(Lang.t("Качаємо…"));

        Thread t = new Thread(() -> {
            try (Activity.Handle run = Activity.begin(busy)) {
                String error = "";
                Path fetched = null;
                try {
                    // No game version or loader filter: any version of the pack will do.
                    Modrinth.Version version = Modrinth.best(hit.projectId(), "", List.of());
                    if (version == null) {
                        error = Lang.t("у пака немає жодної готової збірки");
                    } else {
                        // The file goes into a "modpacks" folder of the cache, named by the last
                        // path segment of the catalogue's file name only.
                        fetched = Dirs.ensure(Dirs.cache().resolve("modpacks"))
                                .resolve(safeFileName(version.file().name()));
                        // The catalogue's expected sha1 is passed to Http.download along with the
                        // URL.
                        Http.download(version.file().url(), fetched, version.file().sha1(), null);
                    }
                } catch (Exception e) {
                    error = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                final String fail = error;
                final Path file = fetched;
                Ui.later(() -> {
                    busy = "";
                    btn.setOn(true);
                    btn.setText(Lang.t("Встановити"));

                    if (!fail.isEmpty()) {
                        log.accept(Lang.t("Не вдалося взяти модпак «") + hit.title() + "»: " + fail);
                        Dialogs.info(SwingUtilities.getWindowAncestor(this),
                                Lang.t("Не вдалося взяти модпак"), hit.title() + "\n\n" + fail);
                        return;
                    }
                    // The file is opened only on success; openPack shows the dialog that creates
                    // the profile.
                    openPack(file);
                });
            }
        }, "modpack-fetch");
        t.setDaemon(true);
        t.start();
    }

    /** Вибрати файл модпака й відкрити його. */
    private void importPack() {
        // Both .mrpack and .zip files are offered; a cancelled picker returns null and nothing
        // happens.
        Path file = FilePicker.open(this, Lang.t("Виберіть файл модпака (.mrpack)"),
                "mrpack", "zip");
        if (file == null) return;
        openPack(file);
    }

    /**
     * Відкрити файл модпака як збірку — спільне для каталогу й {@code .mrpack} з
     * диска. Після створення перемикаємось на нову збірку й перечитуємо теку.
     */
    private void openPack(Path file) {
        Profile created = ModpackDialog.show(SwingUtilities.getWindowAncestor(this),
                file, profiles, settings, index, log);
        // A null result means the dialog created no profile, and the panel's state is left as it
        // was.
        if (created == null) return;

        // Скидаємо вибір збірки, режим і результати пошуку.
        chosen = -1;
        mode = 0;
        searched = false;
        hits = new ArrayList<>();
        // The callback runs before the re-read, and chosen = -1 lets current() pick the active
        // profile, or the first one.
        if (onProfileCreated != null) onProfileCreated.accept(created);
        readFolder(true);
    }

    /** Лише ім'я файлу без шляху; порожнє — «pack.mrpack». */
    private static String safeFileName(String fileName) {
        // Backslashes become slashes first, so both separators are cut. For example,
        // "a\b/pack.mrpack" gives "pack.mrpack", and "dir/" leaves a blank name and so gives
        // "pack.mrpack".
        String name = fileName.replace('\\', '/');
        int cut = name.lastIndexOf('/');
        if (cut >= 0) name = name.substring(cut + 1);
        return name.isBlank() ? "pack.mrpack" : name;
    }

    /** Оновити один мод до збірки, знайденої у Modrinth. */
    private void updateOne(ModFile file, Modrinth.Version version) {
        Profile profile = current();
        if (profile == null || !busy.isEmpty()) return;

        busy = Lang.t("Оновлюємо «") + file.title + "»…";
        // Rebuilt right away so the status line shows the busy text while the worker runs.
        rebuild();

        Path folder = profile.resolvedDir(settings);
        String inst = InstalledMods.gameVersion(profile);
        List<String> loaders = Modrinth.loaders(profile.loaderKind());
        // The current scan is captured; the worker uses this snapshot even if a later read
        // replaces scan.
        ModScan notes = scan;

        Thread t = new Thread(() -> {
            try (Activity.Handle run = Activity.begin(busy)) {
                // Log lines are posted through Ui.later instead of calling log from the worker.
                // The returned flag is not used, since the folder is re-read either way.
                updateAligned(folder, file, version, notes, inst, loaders, line -> Ui.later(() -> log.accept(line)));
                Ui.later(() -> {
                    busy = "";
                    readFolder(true);
                });
            }
        }, "mod-update");
        t.setDaemon(true);
        t.start();
    }

    /** Оновлює мод через {@link ModInstall#updateAligned} і пише в журнал, що оновлено й що
     *  разом із ним, або чому не вдалося; false — не вдалося. Так само оновлює й пропозиція
     *  перед запуском (MainWindow.offerModUpdates). */
    static boolean updateAligned(Path folder, ModFile file, Modrinth.Version version, ModScan scan,
            String inst, List<String> loaders, Consumer<String> log) {
        // The returned list names the extra files updated together with this one, and it is only
        // logged. Any exception is caught and turned into a log line, so callers see failure only
        // as false.
        try {
            List<String> extra = ModInstall.updateAligned(folder, file, version, scan, inst, loaders);
            log.accept(Lang.t("Оновлено: ") + file.title + " → " + version.number()
                    + (extra.isEmpty() ? "" : Lang.t("; разом із ним: ") + String.join(", ", extra)));
            return true;
        } catch (Exception e) {
            log.accept(Lang.t("Не вдалося оновити ") + file.title + ": "
                    + (e.getMessage() == null ? e.toString() : e.getMessage()));
            return false;
        }
    }

    /** Оновити все, що каталог уже знає. Списки обчислюємо заздалегідь на EDT. */
    private void updateEverything() {
        Profile profile = current();
        if (profile == null || !busy.isEmpty()) return;

        // The queue is built from mods and scan as they are now, before the confirmation dialog.
        List<ModFile> queue = new ArrayList<>();
        for (ModFile f : mods) {
            if (scan.updateFor(f) != null) queue.add(f);
        }
        if (queue.isEmpty()) return;

        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Оновити моди?"),
                Lang.t("Оновимо модів: ") + queue.size() + Lang.t(". Старі файли будуть замінені новими; ")
                        + Lang.t("вимкнені лишаться вимкненими."),
                Lang.t("Оновити"))) {
            // Nothing changes if the user declines.
            return;
        }

        busy = Lang.t("Оновлюємо моди…");
        rebuild();

        Path folder = profile.resolvedDir(settings);
        String inst = InstalledMods.gameVersion(profile);
        List<String> loaders = Modrinth.loaders(profile.loaderKind());
        ModScan notes = scan;

        Thread t = new Thread(() -> {
            try (Activity.Handle run = Activity.begin(busy)) {
                int done = 0;
                List<String> failed = new ArrayList<>();
                for (ModFile f : queue) {
                    Modrinth.Version version = notes.updateFor(f);
                    // Each file is rechecked and skipped if the snapshot no longer has an update
                    // for it, or if the file is gone from disk. A skipped file counts neither as
                    // done nor as failed.
                    if (version == null || !Files.exists(f.file)) continue;
                    try {
                        ModInstall.updateAligned(folder, f, version, notes, inst, loaders);
                        done++;
                    } catch (Exception e) {
                        // A failure records only the title and moves on, so one bad mod does not
                        // stop the rest.
                        failed.add(f.title);
                    }
                }
                final int updated = done;
                Ui.later(() -> {
                    busy = "";
                    // Summary example: 5 queued, 1 skipped and 1 failed give "Оновлено модів: 3;
                    // не вдалося: " followed by that title.
                    log.accept(Lang.t("Оновлено модів: ") + updated
                            + (failed.isEmpty() ? "" : Lang.t("; не вдалося: ") + String.join(", ", failed)));
                    readFolder(true);
                });
            }
        }, "mods-update-all");
        t.setDaemon(true);
        t.start();
    }

    private void toggle(ModFile file) {
        // A null from setEnabled is taken as failure.
        if (InstalledMods.setEnabled(file, !file.enabled) == null) {
            log.accept(Lang.t("Не вдалося перейменувати файл — можливо, його тримає гра: ") + file.fileName());
        } else {
            log.accept(file.enabled ? Lang.t("Вимкнено мод: ") + file.title
                    : Lang.t("Увімкнено мод: ") + file.title);
        }
        // A non-forced read: the signature is built from sha1 values alone, so unless those
        // change, the cached scan is reused.
        readFolder(false);
    }

    private void delete(ModFile file) {
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Видалити мод?"),
                file.title + "\n" + file.fileName() + "\n\n"
                        + Lang.t("Якщо потрібно лише перевірити, чи справа в ньому, — краще вимкнути: ")
                        + Lang.t("файл лишиться на місці."),
                Lang.t("Видалити"))) {
            return;
        }
        if (InstalledMods.delete(file)) {
            log.accept(Lang.t("Видалено мод: ") + file.fileName());
        } else {
            log.accept(Lang.t("Не вдалося видалити мод — можливо, його тримає гра: ") + file.fileName());
        }
        // Forced re-read. If the folder became empty, no online check runs, because readFolder
        // skips it for empty folders.
        readFolder(true);
    }

    /* ── Вибір збірки ──────────────────────────────────────────────────── */

    /**
     * Вибрана збірка; якщо індекс поза списком — беремо активну збірку або першу.
     */
    private Profile current() {
        // The list is fetched fresh on each call. An out-of-range chosen is replaced in place, so
        // the fallback sticks until another chip is picked. Example: chosen=5 with 3 profiles
        // becomes the active profile's index, or 0.
        List<Profile> list = profiles.sorted();
        if (list.isEmpty()) return null;
        if (chosen < 0 || chosen >= list.size()) chosen = defaultProfile(list);
        return list.get(chosen);
    }

    private int defaultProfile(List<Profile> list) {
        // Matched by id. If no profile is active, or the active one is missing from the list,
        // index 0 is used.
        Profile anchor = profiles.active();
        if (anchor != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).id.equals(anchor.id)) return i;
            }
        }
        return 0;
    }

    private JComponent profileChips(List<Profile> list) {
        JPanel wrap = new JPanel();
        wrap.setOpaque(false);
        wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));
        wrap.setAlignmentX(LEFT_ALIGNMENT);
        // One 34 px line per four chips; (n + 3) / 4 rounds up, so 5 profiles give 2 lines and 68
        // px.
        wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34 * ((list.size() + 3) / 4)));

        JPanel row = null;
        for (int i = 0; i < list.size(); i++) {
            // Every fourth chip starts a new row. The previous row is added only then, and the
            // last row after the loop.
            if (i % 4 == 0) {
                if (row != null) wrap.add(row);
                row = row();
                row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
            }
            int index = i;
            // A chip is highlighted when its index equals chosen, which callers normally resolve
            // through current() before rebuilding.
            Ui.Chip chip = new Ui.Chip(list.get(i).name, i == chosen);
            chip.onToggle = () -> {
                // Clicking the already selected chip keeps the search results and only re-reads
                // the folder.
                if (index != chosen) {
                    chosen = index;
                    // Результати пошуку належали попередній збірці — скидаємо їх.
                    searched = false;
                    hits = new ArrayList<>();
                    // Bumping searchGeneration makes a search still running for the old profile
                    // drop its result.
                    searchGeneration++;
                    searching = false;
                }
                readFolder(false);
            };
            row.add(chip);
            row.add(Box.createHorizontalStrut(8));
        }
        if (row != null) {
            row.add(Box.createHorizontalGlue());
            wrap.add(row);
        }
        return wrap;
    }

    /* ── Дрібниці ──────────────────────────────────────────────────────── */

    private static String cut(String text, int max) {
        // Newlines become spaces before measuring. Example with max 3: "abc\ndef" becomes "abc
        // def", which is longer than 3, so it gives "abc…".
        if (text == null) return "";
        String clean = text.replace('\n', ' ').trim();
        return clean.length() > max ? clean.substring(0, max).trim() + "…" : clean;
    }

    /** Скорочений шлях до теки для підпису: лише останні частини. */
    private static String shortPath(Path dir) {
        String sep = java.io.File.separator;
        Path root = Dirs.root();
        // Under Dirs.root(), the root's own name plus the relative path is kept: root /x/app and
        // dir /x/app/p/mods give "…/app/p/mods". Elsewhere, only the last three names are kept.
        if (dir.startsWith(root)) return "…" + sep + root.getFileName() + sep + root.relativize(dir);
        int n = dir.getNameCount();
        // Paths of three names or fewer are shown whole.
        return n <= 3 ? dir.toString() : "…" + sep + dir.subpath(n - 3, n);
    }

    /** «2.1M», «480K», «37». Каталог повертає сирі лічильники. */
    private static String downloads(long n) {
        // Locale.ROOT keeps the dot as decimal separator whatever the default locale is. Examples:
        // 999 gives "999", 12,345 gives "12.3K", and 2,100,000 gives "2.1M".
        if (n < 1_000) return String.valueOf(n);
        if (n < 1_000_000) return String.format(java.util.Locale.ROOT, "%.1fK", n / 1_000.0);
        return String.format(java.util.Locale.ROOT, "%.1fM", n / 1_000_000.0);
    }

    private JLabel badge(String text, Color color) {
        // Three leading spaces separate the badge from the previous label in the title row.
        JLabel l = new JLabel("   " + text);
        l.setFont(Theme.SMALL_B);
        l.setForeground(color);
        return l;
    }

    /**
     * Unlike the column field, this builds a new vertical panel. Its minimum size keeps card text
     * from being squeezed to nothing.
     */
    private JPanel column(int minW, int minH) {
        JPanel c = new JPanel();
        c.setOpaque(false);
        c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
        c.setMinimumSize(new Dimension(minW, minH));
        return c;
    }

    private JPanel row() {
        JPanel r = new JPanel();
        r.setOpaque(false);
        r.setLayout(new BoxLayout(r, BoxLayout.X_AXIS));
        r.setAlignmentX(LEFT_ALIGNMENT);
        // Default height cap of 40 px; callers that need another height override it.
        r.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        return r;
    }

    private JLabel caption(String text) {
        JLabel c = new JLabel(text);
        c.setFont(Theme.SMALL_B);
        c.setForeground(Theme.TEXT_DIM);
        c.setAlignmentX(LEFT_ALIGNMENT);
        return c;
    }

    private JComponent note(String text) {
        Ui.Card box = new Ui.Card().bg(Theme.INPUT);
        box.setLayout(new BorderLayout());
        box.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        box.setAlignmentX(LEFT_ALIGNMENT);
        box.setMaximumSize(new Dimension(Integer.MAX_VALUE, 84));
        // Wrapping the text in HTML with a body width lets the label break it into lines; plain
        // text in a JLabel stays on one line.
        JLabel l = new JLabel("<html><body width='620'>" + text + "</body></html>");
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_SOFT);
        box.add(l, BorderLayout.CENTER);
        return box;
    }

    private JComponent empty(String text) {
        Ui.Card box = new Ui.Card().bg(Theme.INPUT);
        box.setLayout(new BorderLayout());
        box.setBorder(BorderFactory.createEmptyBorder(22, 16, 22, 16));
        box.setAlignmentX(LEFT_ALIGNMENT);
        box.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
        // Centred single-line message used for empty, waiting and error states.
        JLabel l = new JLabel(text, SwingConstants.CENTER);
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_DIM);
        box.add(l, BorderLayout.CENTER);
        return box;
    }
}
