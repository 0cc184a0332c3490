/*
 * Builds a Swing panel that lists local profiles, servers and worlds beside the entries stored on
 * the user's Google Drive, and lets the user connect the account, upload, download and remove
 * items. reload queries Drive on a worker thread through run, stores the result in state and
 * entries, then buildHead and fill rebuild the header button and the rows on the event thread. An
 * upload zips a directory, optionally encrypts it with the profile key, sends and registers it,
 * then writes a marker file into the directory. A download reverses this and installs the archive
 * as a new profile, server or world. The shared busy and cancelled flags block new jobs while one
 * runs and let the Cancel button stop it between steps.
 */
package renvotor.ui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.ProfileId;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.cloud.CloudSync;
import renvotor.core.drive.Drive;
import renvotor.core.drive.DriveCrypto;
import renvotor.core.drive.DrivePack;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.Servers;
import renvotor.core.worlds.World;
import renvotor.core.worlds.Worlds;
import renvotor.util.Hash;
import renvotor.util.Json;
import renvotor.util.Lang;

public final class DrivePanel extends JComponent {

    public static final boolean LOCKED = false;

    private final Settings settings;
    private final Profiles profiles;
    private final Servers servers;
    private final CloudSync cloud;
    /**
     * Built from the same cloud session, so Drive calls only work after the profile is signed in,
     * which reload checks first.
     */
    private final Drive drive;
    private final Consumer<String> log;

    /** Fired after a download adds a profile / server, so launcher tabs refresh. */
    public Runnable onLocalChange;

    /**
     * Holds the section headings and rows; fill empties and refills it on each rebuild.
     */
    private final JPanel column = new JPanel();
    private final JLabel status = new JLabel(" ");
    private final Ui.Bar bar = new Ui.Bar();
    /**
     * Holds the title and at most one action button; buildHead clears and refills it.
     */
    private final JPanel head = new JPanel();

    /**
     * Stays null until the first query finishes and is reset to null on sign-out; buildHead shows
     * no connect or disconnect button while it is null.
     */
    private Drive.State state;
    /**
     * Starts as an empty list so fill can iterate before any query has run.
     */
    private List<Drive.Entry> entries = List.of();
    /**
     * Volatile because the worker thread and the event thread both touch these flags: busy blocks
     * new jobs, and cancelled is set by the Cancel button and polled by the running job.
     */
    private volatile boolean busy;
    private volatile boolean cancelled;

    public DrivePanel(Settings settings, Profiles profiles, Servers servers,
                       CloudSync cloud, Consumer<String> log) {
        this.settings = settings;
        this.profiles = profiles;
        this.servers = servers;
        this.cloud = cloud;
        this.drive = new Drive(cloud);
        this.log = log;

        setOpaque(false);
        setLayout(new BorderLayout(0, 12));

        JPanel head_block = new JPanel();
        head_block.setOpaque(false);
        head_block.setLayout(new BoxLayout(head_block, BoxLayout.Y_AXIS));
        head.setOpaque(false);
        head.setLayout(new BoxLayout(head, BoxLayout.X_AXIS));
        head.setAlignmentX(0f);
        // Caps the header height so the vertical BoxLayout does not stretch it when the window
        // grows.
        head.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        head_block.add(head);
        head_block.add(Box.createVerticalStrut(8));
        status.setFont(Theme.SMALL);
        status.setForeground(Theme.TEXT_DIM);
        status.setAlignmentX(0f);
        head_block.add(status);
        head_block.add(Box.createVerticalStrut(6));
        bar.setAlignmentX(0f);
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
        bar.idle();
        head_block.add(bar);
        add(head_block, BorderLayout.NORTH);

        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        JPanel center = new JPanel(new BorderLayout());
        center.setOpaque(false);
        // Placing the column in the NORTH slot keeps rows at their preferred height at the top
        // instead of spreading them over the whole scroll viewport.
        center.add(column, BorderLayout.NORTH);
        add(Ui.scroll(center), BorderLayout.CENTER);

        // At construction state is null and nothing is busy, so only the title appears until
        // reload runs.
        buildHead();
    }

    /** Query Drive and rebuild the list. */
    public void reload() {
        // Ignored while a job runs; run calls its after callback only once busy is false again, so
        // a reload queued there still goes ahead.
        if (busy) {
            return;
        }
        // Without a signed-in profile all Drive data is dropped, and fill then lists local items
        // only, with no action buttons.
        if (!cloud.signedIn()) {
            state = null;
            entries = List.of();
            buildHead();
            say(Lang.t("Google Диск прив'язується до профілю. Спершу увійдіть у профіль поштою."),
                    Theme.TEXT_DIM);
            fill();
            return;
        }

        say(Lang.t("Питаємо кабінет про Диск…"), Theme.TEXT_DIM);
        // The network calls run off the event thread; the file list is only requested once Drive
        // reports itself connected, and the results are published back through Ui.later.
        run(() -> {
            Drive.State s = drive.state();
            List<Drive.Entry> es = s.connected() ? drive.files() : List.<Drive.Entry>of();
            Ui.later(() -> {
                state = s;
                entries = es;
                buildHead();
                // Picks one of three status lines: the server has no Drive support, Drive is not
                // linked yet, or linked, with the account email and file count.
                if (!s.available()) {
                    say(Lang.t("На сервері кабінету Google Диск ще не налаштовано."), Theme.AMBER);
                } else if (!s.connected()) {
                    say(Lang.t("Підключіть Google Диск — і збірки, сервери й світи заливатимуться туди однією кнопкою."),
                            Theme.TEXT_DIM);
                } else {
                    say(Lang.t("Підключено: ") + s.email() + "   ·   "
                            + Lang.t("файлів на Диску: ") + es.size(), Theme.TEXT_SOFT);
                }
                fill();
            });
        });
    }

    // head / actions

    private void buildHead() {
        // buildHead runs after every state change, so the old title and button must be removed
        // first.
        head.removeAll();

        JLabel title = new JLabel(Lang.t("Google Диск"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        head.add(title);
        head.add(Box.createHorizontalGlue());

        // While a job runs, the only button is Cancel; it just sets the flag, which the job checks
        // between steps and passes to the Drive calls as a supplier.
        if (busy) {
            Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> cancelled = true);
            cancel.fixed(150, 40).font(Theme.SMALL_B);
            head.add(cancel);
        } else if (state != null && state.available()) {
            if (state.connected()) {
                Ui.Btn out = new Ui.Btn(Lang.t("Відключити Диск"), Ui.Kind.GHOST, this::disconnect);
                out.fixed(190, 40).font(Theme.SMALL_B);
                head.add(out);
            } else {
                Ui.Btn in = new Ui.Btn(Lang.t("Підключити Google Диск"), Ui.Kind.PRIMARY, this::connect);
                in.fixed(250, 40).font(Theme.SMALL_B);
                head.add(in);
            }
        }

        head.revalidate();
        head.repaint();
    }

    private void connect() {
        say(Lang.t("Відкрили браузер — увійдіть у Google і дозвольте доступ до Диска…"), Theme.ACCENT);
        run(() -> {
            // The cancel supplier lets the browser sign-in wait be abandoned; reload runs only if
            // connect returns without throwing.
            String who = drive.connect(state, () -> cancelled);
            log.accept(Lang.t("Google Диск підключено: ") + who);
        }, this::reload);
    }

    private void disconnect() {
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Відключити Google Диск?"),
                Lang.t("Файли на Диску лишаться, але лаунчер більше не зможе туди заливати й звідти скачувати, поки не підключите знову."),
                Lang.t("Відключити"))) {
            return;
        }
        // The confirmation above is the only guard; after a successful disconnect, reload shows
        // the connect button again.
        run(() -> drive.disconnect(), this::reload);
    }

    // list

    /** A local creation or world and how it maps onto Drive. */
    private record Local(String kind, String name, String subtitle, Path dir, String marker, Object source) { }

    private void fill() {
        column.removeAll();
        boolean connected = state != null && state.connected();

        Map<String, Drive.Entry> onDrive = new HashMap<>();
        // Entries are indexed by their id so each local marker can be matched in constant time.
        for (Drive.Entry e : entries) onDrive.put(e.id(), e);
        // The current profile id decides, through Marker.usableBy, whether a marked item belongs
        // to someone else.
        String myProfile = ProfileId.current(settings);

        section(Lang.t("Збірки"), "profile", localProfiles(), onDrive, connected, myProfile);
        section(Lang.t("Сервери"), "server", localServers(), onDrive, connected, myProfile);
        section(Lang.t("Світи"), "world", localWorlds(), onDrive, connected, myProfile);

        column.revalidate();
        column.repaint();
    }

    /**
     * Local items come first, each paired with the Drive entry its marker points to. Then come
     * Drive entries of this kind that no local item claimed. For example, with a local profile
     * marked "a" and profile entries "a" and "b", this gives one local row linked to "a", then a
     * remote-only row for "b".
     */
    private void section(String caption, String kind, List<Local> locals,
                          Map<String, Drive.Entry> onDrive, boolean connected, String myProfile) {
        JLabel head = new JLabel(caption);
        head.setFont(Theme.H3);
        head.setForeground(Theme.TEXT);
        head.setAlignmentX(0f);
        column.add(Box.createVerticalStrut(10));
        column.add(head);
        column.add(Box.createVerticalStrut(8));

        Set<String> seen = new HashSet<>();
        int added = 0;

        for (Local local : locals) {
            // A directory without a marker gets no entry, even if Drive holds an item with the
            // same name, since matching is by id only.
            DrivePack.Marker mark = DrivePack.marker(local.dir(), local.marker());
            Drive.Entry entry = mark == null ? null : onDrive.get(mark.id());
            // Records matched ids so the second loop does not list the same entry again as
            // remote-only.
            if (entry != null) seen.add(entry.id());
            column.add(row(local, entry, mark, connected, myProfile));
            column.add(Box.createVerticalStrut(6));
            added++;
        }

        // On Drive but not here: still downloadable.
        for (Drive.Entry e : entries) {
            if (!kind.equals(e.kind()) || seen.contains(e.id())) continue;
            column.add(row(null, e, null, connected, myProfile));
            column.add(Box.createVerticalStrut(6));
            added++;
        }

        // A section with neither local nor remote items shows a placeholder line instead of
        // staying blank.
        if (added == 0) {
            JLabel no = new JLabel(Lang.t("Поки нічого."));
            no.setFont(Theme.SMALL);
            no.setForeground(Theme.TEXT_DIM);
            no.setAlignmentX(0f);
            column.add(no);
        }
    }

    private JComponent row(Local local, Drive.Entry entry, DrivePack.Marker mark,
                            boolean connected, String myProfile) {
        boolean here = local != null;
        boolean onCloud = entry != null;
        // A marker written under another profile makes the item foreign: its subtitle turns into a
        // warning and it gets no upload button.
        boolean foreign = mark != null && !mark.usableBy(myProfile);

        // Rows for items that exist only on Drive are painted at half opacity.
        Row row = new Row(!here);
        row.setLayout(new BorderLayout(12, 0));
        row.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 12));
        row.setAlignmentX(0f);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));
        row.setPreferredSize(new Dimension(700, 64));

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));

        JPanel nameLine = new JPanel();
        nameLine.setOpaque(false);
        nameLine.setLayout(new BoxLayout(nameLine, BoxLayout.X_AXIS));
        nameLine.setAlignmentX(0f);
        // Badges appear only for items on Drive; the second one tells open, link-shared files
        // apart from profile-only encrypted ones.
        if (onCloud) {
            nameLine.add(new Badge(Lang.t("ДИСК"), Theme.ACCENT));
            nameLine.add(Box.createHorizontalStrut(8));
            nameLine.add(new Badge(entry.open()
                    ? Lang.t("відкрито")
                    : Lang.t("лише з профілем"),
                    entry.open() ? Theme.AMBER : Theme.VIOLET));
            nameLine.add(Box.createHorizontalStrut(8));
        }
        JLabel name = new JLabel(here ? local.name() : entry.name());
        name.setFont(Theme.BODY_B);
        name.setForeground(Theme.TEXT);
        nameLine.add(name);
        nameLine.add(Box.createHorizontalGlue());
        text.add(nameLine);
        text.add(Box.createVerticalStrut(4));

        // The ternary covers the whole concatenation, so the size of the Drive file appears only
        // on remote-only rows.
        String sub = here ? local.subtitle() : Lang.t("На Диску, на цьому комп'ютері ще немає")
                + "   ·   " + size(entry.size());
        if (foreign) {
            sub = Lang.t("Лише в профілі ") + mark.owner() + Lang.t(": увійдіть у нього, щоб користуватися");
        }
        JLabel detail = new JLabel(sub);
        detail.setFont(Theme.SMALL);
        detail.setForeground(foreign ? Theme.DANGER : Theme.TEXT_DIM);
        detail.setAlignmentX(0f);
        text.add(detail);

        row.add(text, BorderLayout.CENTER);

        JPanel acts = new JPanel();
        acts.setOpaque(false);
        acts.setLayout(new BoxLayout(acts, BoxLayout.X_AXIS));

        // Actions are hidden while a job runs; run calls fill when busy turns on and again when it
        // turns off, so buttons vanish and come back.
        if (connected && !busy) {
            if (here && !foreign) {
                // An item already on Drive keeps its entry, and the upload then updates it and
                // keeps its earlier open or private choice.
                boolean update = onCloud;
                Ui.Btn up = new Ui.Btn(update ? Lang.t("Оновити на Диску") : Lang.t("На Диск"),
                        update ? Ui.Kind.SOFT : Ui.Kind.PRIMARY,
                        () -> upload(local, entry));
                up.fixed(update ? 170 : 130, 36).font(Theme.SMALL_B);
                acts.add(up);
            }
            if (!here) {
                Ui.Btn down = new Ui.Btn(Lang.t("Скачати"), Ui.Kind.PRIMARY, () -> download(entry));
                down.fixed(130, 36).font(Theme.SMALL_B);
                acts.add(down);
            }
            // Removal is offered for any row that has a Drive entry, foreign rows included.
            if (onCloud) {
                acts.add(Box.createHorizontalStrut(6));
                Ui.Btn remove = new Ui.Btn(Lang.t("Прибрати з Диска"), Ui.Kind.GHOST,
                        () -> removeFromDrive(entry, local));
                remove.fixed(170, 36).font(Theme.SMALL_B);
                acts.add(remove);
            }
        }

        row.add(acts, BorderLayout.EAST);
        return row;
    }

    // what exists here

    private List<Local> localProfiles() {
        List<Local> out = new ArrayList<>();
        for (Profile p : profiles.sorted()) {
            Path dir = p.resolvedDir(settings);
            // Appends the loader title unless the loader is vanilla, and adds a note for profiles
            // that are not isolated, since only part of their folder is packed.
            String subtitle = p.versionId
                    + (p.loaderKind().name().equals("VANILLA") ? "" : "   ·   " + p.loaderKind().title)
                    + (p.isolated() ? "" : "   ·   " + Lang.t("спільна тека: лише моди й налаштування"));
            out.add(new Local("profile", p.name, subtitle, dir, DrivePack.markerName(p), p));
        }
        return out;
    }

    private List<Local> localServers() {
        List<Local> out = new ArrayList<>();
        // Servers use a fixed marker file name, unlike profiles, whose marker name comes from
        // DrivePack.markerName.
        for (ServerInstance s : servers.sorted()) {
            out.add(new Local("server", s.name, s.versionId + "   ·   " + s.loaderKind().title,
                    s.path(), ".tcl-drive.json", s));
        }
        return out;
    }

    private List<Local> localWorlds() {
        List<Local> out = new ArrayList<>();
        Set<Path> seen = new HashSet<>();
        for (Profile p : profiles.sorted()) {
            for (World w : Worlds.list(p.resolvedDir(settings))) {
                // Paths are made absolute and normalized, so when two profiles resolve to the same
                // game folder, each world is listed once, under the first profile in sorted order.
                if (!seen.add(w.dir().toAbsolutePath().normalize())) continue;
                out.add(new Local("world", w.title(),
                        Lang.t("у збірці «") + p.name + "»   ·   " + w.version(),
                        w.dir(), ".tcl-drive.json", p));
            }
        }
        return out;
    }

    // upload

    private void upload(Local local, Drive.Entry existing) {
        // Refuses to pack a running server, since its world files could be copied while still
        // being written.
        if (local.source() instanceof ServerInstance s && servers.isRunning(s.id)) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Сервер працює"),
                    Lang.t("Зупиніть сервер перед тим, як заливати його на Диск: живий світ скопіюється напівзаписаним."));
            return;
        }

        boolean open;
        // Re-uploads keep the existing entry's visibility; the open-or-private question is asked
        // only on the first upload, and dismissing it (null) cancels.
        if (existing != null) {
            open = existing.open();
        } else {
            String asLink = Lang.t("Так — доступ без профілю");
            String privately = Lang.t("Ні — лише з профілем");
            String chosen = Dialogs.choose(
                    SwingUtilities.getWindowAncestor(this),
                    Lang.t("Лишати доступ без профілю?"),
                    Lang.t("«Так»: файл на Диску буде відкритий за посиланням, і будь-хто, навіть якщо ви вийдете з профілю, матиме до нього доступ.\n")
                        + Lang.t("«Ні»: файл зашифрується ключем профілю. Він збережеться, але перемістити, прочитати чи запустити його без входу в профіль не вийде."),
                    java.util.List.of(
                            new Dialogs.Choice(asLink, Lang.t("будь-хто з посиланням")),
                            new Dialogs.Choice(privately, Lang.t("лише ви, у своєму профілі"))));
            if (chosen == null) return;
            open = chosen.equals(asLink);
        }

        // A profile that is not isolated is packed with only the SHARED_PARTS filter; every other
        // item passes null.
        boolean perProfile = "profile".equals(local.kind())
                && local.source() instanceof Profile p && !p.isolated();
        // Read on the event thread before the worker starts; it is recorded as the owner in the
        // marker.
        String where = ProfileId.current(settings);

        run(() -> {
            Path work = Dirs.root().resolve("drive-tmp");
            Files.createDirectories(work);
            // Temporary names carry nanoTime so concurrent or leftover files in drive-tmp do not
            // collide.
            Path plain = work.resolve("up-" + System.nanoTime() + ".zip");
            Path sealed = work.resolve("up-" + System.nanoTime() + ".tcld");
            try {
                // The total is measured with the same filter as the zip, so the progress fraction
                // tracks the bytes actually packed.
                long total = DrivePack.size(local.dir(), perProfile ? DrivePack.SHARED_PARTS : null);
                step(Lang.t("Пакуємо «") + local.name() + "»…");
                // The returned hash is of the plain zip; download checks it after decryption, so
                // open and encrypted uploads are verified the same way.
                String hash = DrivePack.zip(local.dir(), perProfile ? DrivePack.SHARED_PARTS : null,
                        plain, done -> progress(done, total));
                checkCancel();

                Path toSend = plain;
                if (!open) {
                    step(Lang.t("Шифруємо ключем профілю…"));
                    long done = Files.size(plain);
                    // Progress here is measured against the plain zip size, captured into a final
                    // local for the lambda.
                    DriveCrypto.encrypt(plain, sealed, drive.key(), d -> progress(d, done));
                    toSend = sealed;
                }
                checkCancel();
                long size = Files.size(toSend);
                step(Lang.t("Заливаємо на Google Диск…"));
                // Passes the existing file's Drive id when updating and null for a new upload;
                // size is the size of whatever is sent, sealed or plain.
                String fileId = drive.upload(toSend, fileName(local, open),
                        existing == null ? null : existing.driveId(),
                        done -> progress(done, size), () -> cancelled);
                // Only open uploads are shared by link; register receives !open as the encrypted
                // flag, so the two are always opposite.
                if (open) drive.share(fileId);
                Drive.Entry entry = drive.register(fileId, local.kind(), local.name(), size,
                        hash, open, !open, meta(local));
                // The marker ties this directory to the new entry id, so the next fill shows the
                // item as already on Drive.
                DrivePack.writeMarker(local.dir(), local.marker(),
                        new DrivePack.Marker(entry.id(), fileId, local.kind(), where, open, hash));
                log.accept(Lang.t("На Диску: ") + local.name()
                        + (open ? "   ·   " + Drive.link(fileId) : ""));
            } finally {
                Files.deleteIfExists(plain);
                Files.deleteIfExists(sealed);
            }
        }, this::reload);
    }

    // download

    private void download(Drive.Entry entry) {
        // Worlds need to know where into: the saves folder of a chosen profile.
        Path worlds = null;
        // Only worlds need a target: the chosen profile's saves folder. Profiles and servers pick
        // their own folders in install.
        if ("world".equals(entry.kind())) {
            List<Dialogs.Choice> targets = new ArrayList<>();
            for (Profile p : profiles.sorted()) {
                targets.add(new Dialogs.Choice(p.id, p.name + "   ·   " + p.versionId));
            }
            if (targets.isEmpty()) {
                Dialogs.info(SwingUtilities.getWindowAncestor(this),
                        Lang.t("Немає збірки"),
                        Lang.t("Світ лягає в теку збірки — спершу створіть збірку."));
                return;
            }
            String into = Dialogs.choose(SwingUtilities.getWindowAncestor(this),
                    Lang.t("У яку збірку скачати світ"),
                    Lang.t("Світ стане в теку saves цієї збірки."), targets);
            if (into == null) return;
            Profile p = profiles.find(into);
            // Returns quietly if the chosen profile vanished between listing and lookup.
            if (p == null) return;
            worlds = p.resolvedDir(settings).resolve("saves");
        }

        final Path target = worlds;
        final String where = ProfileId.current(settings);

        run(() -> {
            Path work = Dirs.root().resolve("drive-tmp");
            Files.createDirectories(work);
            Path fetched = work.resolve("down-" + System.nanoTime());
            Path plain = work.resolve("down-" + System.nanoTime() + ".zip");
            try {
                step(Lang.t("Скачуємо «") + entry.name() + "»…");
                drive.download(entry.driveId(), fetched, entry.size(),
                        done -> progress(done, entry.size()), () -> cancelled);
                checkCancel();

                // The entry's encrypted flag decides between decrypting into plain and just
                // renaming the fetched file.
                if (entry.encrypted()) {
                    step(Lang.t("Розшифровуємо…"));
                    long size = Files.size(fetched);
                    DriveCrypto.decrypt(fetched, plain, drive.key(), done -> progress(done, size));
                } else {
                    Files.move(fetched, plain, StandardCopyOption.REPLACE_EXISTING);
                }

                // Entries with a blank hash skip verification; otherwise a mismatch aborts before
                // anything is unpacked.
                if (!entry.sha256().isBlank() && !Hash.matches(plain, "SHA-256", entry.sha256())) {
                    throw new IOException(Lang.t("Скачаний архів пошкоджено — спробуйте ще раз."));
                }

                step(Lang.t("Розпаковуємо…"));
                // The marker is written into the installed folder, so the item shows as local and
                // linked to Drive on the next reload.
                Path dest = install(entry, plain, target);
                DrivePack.writeMarker(dest,
                        new DrivePack.Marker(entry.id(), entry.driveId(), entry.kind(),
                                where, entry.open(), entry.sha256()));
                log.accept(Lang.t("Скачано з Диска: ") + entry.name() + " → " + dest);
            } finally {
                Files.deleteIfExists(fetched);
                Files.deleteIfExists(plain);
            }
        }, () -> {
            // Lets the launcher tabs pick up a newly added profile or server before this panel
            // reloads.
            if (onLocalChange != null) onLocalChange.run();
            reload();
        });
    }

    /** Put an unpacked {@code kind} somewhere sensible. Returns its directory. */
    private Path install(Drive.Entry entry, Path zip, Path worldsDir) throws IOException {
        Json meta = entry.meta();
        switch (entry.kind()) {
            case "profile" -> {
                Profile p = new Profile();
                p.name = unique(entry.name(), n -> profiles.all().stream().anyMatch(x -> x.name.equals(n)));
                p.versionId = meta.get("versionId").string("");
                // Missing metadata falls back to defaults: vanilla loader, empty version strings,
                // 0 MB RAM, and the hue a new Profile already has.
                p.loader = meta.get("loader").string("VANILLA");
                p.loaderVersion = meta.get("loaderVersion").string("");
                p.ramMb = meta.get("ramMb").asInt(0);
                p.hue = meta.get("hue").asInt(p.hue);
                Path dir = profiles.isolatedDirFor(p);
                p.gameDir = dir.toString();
                DrivePack.unzip(zip, dir, null);
                Ui.later(() -> profiles.add(p));
                return dir;
            }
            case "server" -> {
                ServerInstance s = ServerInstance.fromJson(meta.get("server"));
                s.id = UUID.randomUUID().toString();
                s.name = unique(entry.name(), n -> servers.all().stream().anyMatch(x -> x.name.equals(n)));
                // Identity, process and folder fields from the metadata are reset, so the copy
                // never points at another machine's server.
                s.runningPid = 0;
                s.dir = "";
                Path dir = servers.freeDirFor(s);
                s.dir = dir.toString();
                DrivePack.unzip(zip, dir, null);
                Ui.later(() -> servers.add(s));
                return dir;
            }
            default -> {
                // Characters that are illegal in Windows file names become underscores. For
                // example, "A:B" installs as "A_B", or as "A_B (2)" if that folder exists.
                String safe = entry.name().replaceAll("[\\\\/:*?\"<>|]", "_");
                Path dir = worldsDir.resolve(safe);
                int n = 2;
                while (Files.exists(dir)) dir = worldsDir.resolve(safe + " (" + n++ + ")");
                DrivePack.unzip(zip, dir, null);
                return dir;
            }
        }
    }

    // remove

    private void removeFromDrive(Drive.Entry entry, Local local) {
        // Deletes only the Drive copy; the local files stay.
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Прибрати з Диска?"),
                "«" + entry.name() + "»" + Lang.t(" зникне з Google Диска. Те, що скачано на цьому комп'ютері, лишиться."),
                Lang.t("Прибрати"))) {
            return;
        }
        run(() -> {
            drive.remove(entry);
            // Clearing the marker unlinks the local folder, so it shows as not on Drive after the
            // reload.
            if (local != null) DrivePack.clearMarker(local.dir(), local.marker());
            log.accept(Lang.t("Прибрано з Диска: ") + entry.name());
        }, this::reload);
    }

    // helpers

    /** Metadata worth keeping so a download can be fully recognised. */
    private Json meta(Local local) {
        // These profile fields are exactly the ones install reads back when creating the
        // downloaded profile.
        if (local.source() instanceof Profile p) {
            return Json.object().put("versionId", p.versionId).put("loader", p.loader)
                    .put("loaderVersion", p.loaderVersion).put("ramMb", p.ramMb).put("hue", p.hue);
        }
        if (local.source() instanceof ServerInstance s) {
            // Keep the server definition, drop machine-local bookkeeping.
            Json copy = s.toJson();
            copy.remove("id");
            copy.remove("dir");
            copy.remove("runningPid");
            copy.remove("customAddress");
            copy.remove("autoAddress");
            copy.remove("workingLocalIp");
            copy.remove("dnsProvider");
            copy.remove("dnsHost");
            copy.remove("dnsUser");
            return Json.object().put("server", copy);
        }
        // Worlds carry no metadata; install needs only the archive and the target folder.
        return Json.object();
    }

    /**
     * Builds the Drive file name from kind, sanitized name and an extension chosen by encryption.
     * For example, an open profile "A/B" becomes "profile - A_B.zip".
     */
    private static String fileName(Local local, boolean open) {
        String ext = open ? ".zip" : ".tcld";
        String safe = local.name().replaceAll("[\\\\/:*?\"<>|]", "_");
        return local.kind() + " - " + safe + ext;
    }

    /** Avoid an existing / already-reserved name. */
    private static String unique(String name, Predicate<String> taken) {
        String base = name;
        String candidate = base;
        int n = 2;
        while (taken.test(candidate)) candidate = base + " (" + n++ + ")";
        return candidate;
    }

    // runner

    private interface Job {
        void run() throws Exception;
    }

    private void run(Job job) {
        run(job, null);
    }

    /**
     * Must be called on the event thread. It marks the panel busy, rebuilds the UI so actions
     * disappear, and runs the job on a daemon thread. The finally block always clears busy on the
     * event thread, and after runs only when the job finished without throwing.
     */
    private void run(Job job, Runnable after) {
        if (busy) return;
        busy = true;
        cancelled = false;
        buildHead();
        fill();
        Thread worker = new Thread(() -> {
            boolean ok = false;
            try {
                job.run();
                ok = true;
            } catch (Exception e) {
                String m = e.getMessage() == null ? e.toString() : e.getMessage();
                // A cause-less IOException while cancelled is the form checkCancel throws, so it
                // is reported as a cancellation rather than as an error.
                if (e instanceof IOException io && io.getCause() == null && cancelled) {
                    m = Lang.t("Скасовано.");
                }
                log.accept(Lang.t("Google Диск: ") + m);
                String show = m;
                Ui.later(() -> say(show, Theme.DANGER));
            } finally {
                boolean success = ok;
                Ui.later(() -> {
                    busy = false;
                    bar.idle();
                    buildHead();
                    fill();
                    if (success && after != null) after.run();
                });
            }
        }, "drive");
        // As a daemon, the worker does not keep the JVM alive if the window closes mid-transfer.
        worker.setDaemon(true);
        worker.start();
    }

    private void step(String msg) {
        Ui.later(() -> {
            say(msg, Theme.ACCENT);
            // A negative value puts the bar into indeterminate mode until the next progress call
            // sets a real fraction.
            bar.setValue(-1f);
        });
    }

    private void progress(long done, long total) {
        // Clamped to 1 in case more bytes than expected are reported; a zero total gives -1, the
        // indeterminate mode. For example, 50 of 200 bytes gives 0.25.
        Ui.later(() -> bar.setValue(total > 0 ? Math.min(1f, (float) done / total) : -1f));
    }

    private void checkCancel() throws IOException {
        // Thrown without a cause, so run's handler shows the cancellation text.
        if (cancelled) throw new IOException(Lang.t("Скасовано."));
    }

    private void say(String text, Color color) {
        status.setText(text);
        status.setForeground(color);
    }

    private static String size(long bytes) {
        // Sizes under 1 MiB are shown in whole KiB with a floor of 1, so 500 bytes reads as 1 KB.
        // Locale.ROOT keeps a dot as the decimal separator, so 1,572,864 bytes reads as 1.5 MB.
        if (bytes < 1048576) return Math.max(1, bytes / 1024) + Lang.t(" КБ");
        if (bytes < 1073741824L) return String.format(Locale.ROOT, "%.1f", bytes / 1048576.0) + Lang.t(" МБ");
        return String.format(Locale.ROOT, "%.2f", bytes / (1024.0 * 1024 * 1024)) + Lang.t(" ГБ");
    }

    // widgets

    /** A remote-only entry fades a touch so local and remote are told apart. */
    private static final class Row extends JComponent {
        private final boolean dim;

        Row(boolean remoteOnly) {
            this.dim = remoteOnly;
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            Theme.smooth(g2);
            g2.setColor(Theme.CARD);
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 12, 12));
            g2.setColor(Theme.LINE);
            // The half-pixel inset and the reduced size keep the one-pixel outline inside the
            // component bounds.
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, 12, 12));
            g2.dispose();
        }

        @Override
        protected void paintChildren(Graphics graphics) {
            if (!dim) {
                super.paintChildren(graphics);
                return;
            }
            Graphics2D g2 = (Graphics2D) graphics.create();
            // Only the children are painted at half alpha; the card background keeps full
            // strength.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            super.paintChildren(g2);
            g2.dispose();
        }
    }

    private static final class Badge extends JComponent {
        private final String text;
        private final Color colour;

        Badge(String text, Color colour) {
            this.text = text;
            this.colour = colour;
            setOpaque(false);
            FontMetrics fm = getFontMetrics(Theme.SMALL_B);
            // Width is the text width plus 14 pixels of padding. Fixing the minimum, preferred and
            // maximum sizes stops BoxLayout from stretching the badge.
            Dimension size = new Dimension(fm.stringWidth(text) + 14, 18);
            setPreferredSize(size);
            setMinimumSize(size);
            setMaximumSize(size);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            Theme.smooth(g2);
            // The fill is the badge colour at alpha 40, so the text in full colour stands out
            // against it.
            g2.setColor(Theme.alpha(colour, 40));
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 9, 9));
            g2.setColor(colour);
            g2.setFont(Theme.SMALL_B);
            FontMetrics fm = g2.getFontMetrics();
            // Centers the text horizontally; the baseline sits at half the spare height plus the
            // ascent, which centers it vertically.
            g2.drawString(text, (getWidth() - fm.stringWidth(text)) / 2f,
                    (getHeight() - fm.getHeight()) / 2f + fm.getAscent());
            g2.dispose();
        }
    }
}
