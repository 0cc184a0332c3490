/*
 * Swing panel that shows either the list of the user's rooms or one opened room, redrawing a
 * single column from state fetched from the room server. The field openId picks the mode: reload
 * and open fetch on daemon threads through background, act or run, and hand the result back
 * through Ui.later to set list or room and call build. build turns the visible state into a
 * signature string and skips the rebuild when it equals shown, so any change outside that
 * signature (hints, errors, the end of a job) clears shown first. A repeating timer polls the open
 * room while the panel is attached. createRoom and play are the long jobs guarded by busy: one
 * packs a local profile into a new room, the other installs a room's pack and hands it to onPlay.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.ProfileId;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.cloud.Cloud;
import renvotor.core.cloud.CloudSync;
import renvotor.core.drive.DrivePack;
import renvotor.core.friends.Friend;
import renvotor.core.friends.Friends;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.party.Room;
import renvotor.core.party.RoomPack;
import renvotor.util.Json;
import renvotor.util.Lang;

/** «Кімнати»: список кімнат і окрема відкрита кімната зі своїм станом.
 *  Стан тримає сервер, тож ми лише його відображаємо і опитуємо. */
public final class PartyPanel extends JComponent {

    /**
     * Poll interval in milliseconds; 2500 ms means about 24 room requests a minute while an open
     * room is on screen.
     */
    private static final int POLL_MS = 2500;

    private final Profiles profiles;
    private final Settings settings;
    private final Friends friends;
    private final CloudSync cloud;
    /**
     * Every call on the room server goes through this, and in this class only from background
     * threads.
     */
    private final Room.Api api;
    private final Consumer<String> log;

    /**
     * Holds the whole page; build empties and refills it on each real change.
     */
    private final JPanel column = new JPanel();
    /**
     * One label reused across rebuilds: build re-adds it after removeAll, so text set by say
     * survives a rebuild.
     */
    private final JLabel status = new JLabel(" ");
    /**
     * Swing timers fire on the event thread; refreshRoom returns at once when no room is open, so
     * ticks in list mode cost nothing.
     */
    private final Timer poll = new Timer(POLL_MS, e -> refreshRoom());

    /** Відкрита кімната; null = список. */
    private String openId;
    /**
     * Last fetched state of the open room; null while it is first loading and in list mode.
     */
    private Room room;
    /**
     * Room summaries for list mode; emptied without a server call when signed out.
     */
    private List<Room.Summary> list = List.of();
    /**
     * True while a run job (createRoom or play) is in progress; it blocks a second run job and
     * polling, and disables several buttons.
     */
    private volatile boolean busy;
    /** Відбиток останнього відмальованого стану — аби оновлення (кожні
     *  {@link #POLL_MS}) не перебудовувало панель без змін. */
    private String shown = "";
    /** Підказки хосту «чому гра не стартує» за id кімнати. */
    private final Map<String, String> hints = new HashMap<>();

    /** Запуск збірки кімнати, коли її завантажено. */
    public java.util.function.Consumer<Profile> onPlay;
    /** Перевірка, чи гра кімнати з цим id зараз запущена. */
    public java.util.function.Predicate<String> active = roomId -> false;

    /**
     * Only wires dependencies and layout; polling begins in addNotify, not here.
     */
    public PartyPanel(Profiles profiles, Settings settings, Friends friends, CloudSync cloud,
                      Room.Api api, Consumer<String> log) {
        this.profiles = profiles;
        this.settings = settings;
        this.friends = friends;
        this.cloud = cloud;
        this.api = api;
        this.log = log;
        setOpaque(false);

        // Колонка прокручується: список друзів/учасників може не влізти по висоті.
        setLayout(new BorderLayout());
        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        // Placing the column at NORTH of a BorderLayout holder keeps it at its preferred height at
        // the top of the scroll view instead of stretching to fill it.
        var holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.add(column, BorderLayout.NORTH);
        add(Ui.scroll(holder), BorderLayout.CENTER);

        status.setFont(Theme.SMALL);
        status.setForeground(Theme.TEXT_DIM);

        poll.setRepeats(true);
    }

    /** Показати відкриту кімнату або список кімнат. */
    public void reload() {
        // With a room open, reload only refreshes that room; the list is not fetched.
        if (openId != null) { refreshRoom(); return; }
        if (!cloud.signedIn()) { list = List.of(); build(); return; }
        // The list is fetched off the event thread and applied through Ui.later, which then
        // rebuilds.
        background(() -> {
            List<Room.Summary> fresh = api.list();
            Ui.later(() -> { list = fresh; build(); });
        });
        // Draws right away with the current list; when the fetch returns, build redraws only if
        // the signature changed.
        build();
    }

    /** Відкрити кімнату за id (після створення, прийняття чи кліка «Відкрити»). */
    public void open(String id) {
        // Clearing room and shown makes the next build show the loading placeholder; open itself
        // does not rebuild, so the page changes when the fetch answers. If busy is set,
        // refreshRoom does nothing and the room appears on a later poll.
        openId = id;
        room = null;
        shown = "";
        refreshRoom();
    }

    /** Підказка хосту, чому його кімната не стартувала. Порожня/null — прибираємо. */
    public void hint(String roomId, String why) {
        // A null room id is ignored; a blank or null reason removes that room's hint.
        if (roomId == null) return;
        if (why == null || why.isBlank()) hints.remove(roomId);
        else hints.put(roomId, why);
        shown = "";                                          // інакше відбиток лишить стару
        build();
    }

    /**
     * Stops polling; if the panel is attached again, addNotify starts the timer anew.
     */
    public void shutdown() { poll.stop(); }

    /**
     * Polling runs only while the panel is part of a displayed hierarchy: started here, stopped in
     * removeNotify.
     */
    @Override public void addNotify() { super.addNotify(); poll.start(); }

    @Override public void removeNotify() { poll.stop(); super.removeNotify(); }

    /** Підтягти стан відкритої кімнати. */
    private void refreshRoom() {
        // Skipped during a run job so polling does not overlap createRoom or play.
        if (openId == null || busy) return;
        // Опитуємо кімнату лише коли вона на екрані або ми ще нічого не маємо.
        if (!isShowing() && room != null) return;
        // The id is captured so that a reply arriving after the user opened another room or went
        // back to the list is dropped by the check below.
        String id = openId;
        background(() -> {
            try {
                Room fresh = api.get(id);
                Ui.later(() -> {
                    if (!id.equals(openId)) return;
                    room = fresh;
                    build();
                });
            } catch (Cloud.CloudException e) {
                // Any other cloud error is rethrown to background, whose fail shows it; only
                // no_room switches back to the list.
                if (!"no_room".equals(e.code)) throw e;
                // Кімнати більше нема (тим часом хост її закрив) — повертаємо список.
                Ui.later(() -> {
                    if (!id.equals(openId)) return;
                    openId = null; room = null;
                    say(Lang.t("Кімнату закрито."), Theme.AMBER);
                    // openId is already null here, so reload fetches the room list.
                    reload();
                });
            }
        });
    }

    // ---- Побудова ----

    private void build() {
        // The signature covers everything the page shows except the status text, e.g. list mode
        // while signed in gives "null|false|true|false||" followed by the list's toString.
        String sig = openId + "|" + busy + "|" + cloud.signedIn() + "|"
                + (openId != null && active.test(openId)) + "|"
                + (openId == null ? "" : hints.getOrDefault(openId, "")) + "|"
                + (room == null ? list.toString() : room.toString());
        if (sig.equals(shown)) return;
        shown = sig;

        // Full rebuild: every child is removed and the page is re-created from the fields.
        column.removeAll();
        if (openId != null) buildRoom();
        else buildList();
        // revalidate lays out the new children; repaint clears what the removed ones drew.
        column.revalidate();
        column.repaint();
    }

    private void buildList() {
        JPanel head = row();
        head.add(h2(Lang.t("Кімнати")));
        head.add(Box.createHorizontalGlue());
        if (cloud.signedIn()) {
            Ui.Btn create = new Ui.Btn(Lang.t("Нова кімната"), Ui.Kind.PRIMARY, this::createRoom);
            create.fixed(190, 40).font(Theme.SMALL_B);
            // Creating a room is disabled while a run job is active.
            create.setOn(!busy);
            head.add(create);
        }
        column.add(head);
        column.add(Box.createVerticalStrut(8));
        status.setAlignmentX(LEFT_ALIGNMENT);
        column.add(status);
        column.add(Box.createVerticalStrut(12));

        // Signed out: only the explanation is shown, and the list below is skipped.
        if (!cloud.signedIn()) {
            column.add(text(Lang.t("Кімнати працюють через профіль: увійдіть у вкладці «Профіль», "
                    + "і друзів можна буде кликати до себе у світ.")));
            return;
        }
        if (list.isEmpty()) {
            column.add(text(Lang.t("Створіть кімнату зі своєї збірки й запросіть друзів. "
                    + "Вони отримають ту саму збірку з модом e4mc, і всі разом зайдете "
                    + "у ваш світ — без серверів і налаштувань роутера.")));
            return;
        }
        for (Room.Summary r : list) {
            column.add(listCard(r));
            column.add(Box.createVerticalStrut(8));
        }
    }

    /**
     * One card per summary: the subtitle shows the host name, or the host code when the name is
     * blank, plus a note when the user is invited.
     */
    private JComponent listCard(Room.Summary r) {
        Ui.Card card = card();
        card.add(texts(r.name(), r.host() ? Lang.t("ваша кімната")
                : Lang.t("хост: ") + (r.hostName().isBlank() ? r.hostCode() : r.hostName())
                + (r.invited() ? "   ·   " + Lang.t("вас запросили") : "")));
        card.add(Box.createHorizontalGlue());
        if (r.invited()) {
            // Accepting joins on the server, then opens the room; declining leaves it, then
            // reloads the list.
            card.add(button(Lang.t("Прийняти"), Ui.Kind.PRIMARY, 130,
                    () -> act(() -> api.join(r.id()), () -> open(r.id()))));
            card.add(Box.createHorizontalStrut(6));
            card.add(button(Lang.t("Відхилити"), Ui.Kind.GHOST, 130,
                    () -> act(() -> api.leave(r.id()), this::reload)));
        } else {
            card.add(button(Lang.t("Відкрити"), Ui.Kind.SOFT, 130, () -> open(r.id())));
        }
        return card;
    }

    private void buildRoom() {
        JPanel head = row();
        // Повернення до списку кімнат.
        Ui.Btn back = new Ui.Btn(Lang.t("← Усі кімнати"), Ui.Kind.GHOST,
                () -> { openId = null; room = null; reload(); });
        back.fixed(160, 36).font(Theme.SMALL_B);
        head.add(back);
        head.add(Box.createHorizontalGlue());
        column.add(head);
        column.add(Box.createVerticalStrut(10));

        // First fetch of the room has not arrived yet.
        if (room == null) {
            column.add(text(Lang.t("Відкриваємо кімнату…")));
            return;
        }

        Room r = room;
        Room.Member me = r.me();
        column.add(h2(r.name()));
        column.add(Box.createVerticalStrut(4));

        Json m = r.manifest();
        String loader;
        // Loader title comes from the LoaderKind enum, with FABRIC when the manifest has none; a
        // name the enum does not know is shown raw, possibly empty.
        try { loader = LoaderKind.valueOf(m.get("loader").string("FABRIC")).title; }
        catch (IllegalArgumentException e) { loader = m.get("loader").string(""); }
        // Header line: host title or "?" when unknown, Minecraft version, loader, mod count, and
        // archive size only when the room has extras.
        column.add(dim(Lang.t("Хост: ") + (r.host() == null ? "?" : r.host().title())
                + "   ·   Minecraft " + m.get("mc").string("") + "   ·   " + loader
                + "   ·   " + Lang.t("модів: ") + m.get("mods").size()
                + (r.extrasSize() > 0 ? "   ·   " + Lang.t("архів ")
                        + Theme.humanBytes(r.extrasSize()) : "")));
        column.add(Box.createVerticalStrut(10));

        status.setAlignmentX(LEFT_ALIGNMENT);
        // During a job the status keeps the job's progress text instead of the stage hint.
        if (!busy) say(stage(r), Theme.TEXT_SOFT);
        column.add(status);
        column.add(Box.createVerticalStrut(12));

        // Головна дія: «Грати»; поки гра кімнати запущена, кнопка показує стан
        // учасника й вимкнена.
        JPanel actions = row();
        // Running means the game for this room is active and the member's state is confirmed,
        // ready or playing; the button then shows that state, e.g. "завантажує 40%", and is
        // disabled.
        boolean running = me != null && active.test(r.id()) && ("confirmed".equals(me.state())
                || "ready".equals(me.state()) || "playing".equals(me.state()));
        Ui.Btn play = button(running ? stateText(me) : Lang.t("Грати"),
                Ui.Kind.PRIMARY, 200, () -> play(r));
        // Play needs: no job in progress, the game not running, a known member entry, and a state
        // other than invited.
        play.setOn(!busy && !running && me != null && !"invited".equals(me.state()));
        actions.add(play);
        actions.add(Box.createHorizontalStrut(8));

        if (r.amHost()) {
            // «Почати без них» — коли хост уже готовий, а інші ще завантажують.
            boolean impatient = me != null && ("ready".equals(me.state())
                    || "playing".equals(me.state()))
                    && r.ready() < r.inside() && !r.forced() && !r.playing();
            if (impatient) {
                actions.add(button(Lang.t("Почати без них"), Ui.Kind.SOFT, 180,
                        () -> startWithout(r)));
                actions.add(Box.createHorizontalStrut(8));
            }
            actions.add(button(Lang.t("Запросити друга"), Ui.Kind.SOFT, 190,
                    () -> invite(r)));
            actions.add(Box.createHorizontalStrut(8));
            actions.add(button(Lang.t("Закрити кімнату"), Ui.Kind.GHOST, 180,
                    () -> closeRoom(r)));
        } else if (me != null && "invited".equals(me.state())) {
            actions.add(button(Lang.t("Прийняти"), Ui.Kind.SOFT, 150,
                    () -> act(() -> api.join(r.id()), this::refreshRoom)));
        } else {
            actions.add(button(Lang.t("Вийти з кімнати"), Ui.Kind.GHOST, 180,
                    () -> leave(r)));
        }
        actions.add(Box.createHorizontalGlue());
        column.add(actions);
        column.add(Box.createVerticalStrut(16));

        // The host-only block explains auto-join and shows any launch hint stored for this room.
        if (r.amHost()) {
            column.add(text(Lang.t("Гра сама зайде у світ і відкриє його для "
                    + "друзів — їх закине до вас, навіть з офлайн-ніками.")));
            column.add(Box.createVerticalStrut(12));
            // Пояснення, чому гра не стартує, — просто біля кімнати.
            String why = hints.get(r.id());
            if (why != null && !why.isBlank()) {
                JComponent hint = text(why);
                hint.setForeground(Theme.AMBER);
                column.add(hint);
                column.add(Box.createVerticalStrut(12));
            }
        }

        // Caption like "УЧАСНИКИ   2 / 3   ·   місць: 4"; the seat count appears only when
        // capacity is above zero.
        column.add(caption(Lang.t("УЧАСНИКИ") + "   " + r.ready() + " / " + r.inside()
                + (r.capacity() > 0 ? "   ·   " + Lang.t("місць: ") + r.capacity() : "")));
        column.add(Box.createVerticalStrut(8));
        for (Room.Member mbr : r.members()) {
            column.add(memberRow(r, mbr));
            column.add(Box.createVerticalStrut(6));
        }
    }

    /** Підказка під станом кімнати: що відбувається далі. */
    private String stage(Room r) {
        // Checks run in order: a playing room shows its address first; a forced start with members
        // still loading comes next; then all ready with at least one inside; otherwise counts,
        // e.g. "Готові: 1 з 3".
        if (r.playing()) return Lang.t("Гра йде: ") + r.address();
        if (r.forced() && r.ready() < r.inside())
            return Lang.t("Хост почав без тих, хто ще завантажує, — вони зайдуть, щойно будуть готові.");
        if (r.allReady() && r.inside() > 0) return Lang.t("Усі готові — стартуємо.");
        return Lang.t("Готові: ") + r.ready() + Lang.t(" з ") + r.inside()
                + Lang.t(". Гра почнеться, коли збірку завантажать усі, хто в кімнаті.");
    }

    private JComponent memberRow(Room r, Room.Member m) {
        Ui.Card card = card();
        // Member rows are capped at 58 px tall, a little below the generic card cap.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 58));
        JPanel titles = texts(m.title() + (m.me() ? Lang.t(" (ви)") : ""),
                (m.host() ? Lang.t("хост") + "   ·   " : "") + m.code());
        // Значок рівня учасника біля імені.
        if (titles.getComponent(0) instanceof JLabel name)
            PremiumBadge.mark(name, m.tier());
        card.add(titles);
        card.add(Box.createHorizontalGlue());
        JLabel state = new JLabel(stateText(m));
        state.setFont(Theme.SMALL_B);
        // Ready and playing use the accent colour, loading uses amber, every other state is
        // dimmed.
        state.setForeground(switch (m.state()) {
            case "ready", "playing" -> Theme.ACCENT;
            case "confirmed" -> Theme.AMBER;
            default -> Theme.TEXT_DIM;
        });
        card.add(state);
        // Хост може вигнати будь-кого, крім себе; в інших рядках лишаємо місце
        // під кнопку, щоб стани стояли рівно.
        if (r.amHost() && !m.host() && !m.me()) {
            card.add(Box.createHorizontalStrut(10));
            Ui.Btn kick = button(Lang.t("Вигнати"), Ui.Kind.GHOST, 110, () -> kick(r, m));
            kick.setOn(!busy);
            card.add(kick);
        } else if (r.amHost()) card.add(Box.createHorizontalStrut(120));
        return card;
    }

    /**
     * Null member gives an empty string; unknown states read as plain "in room".
     */
    private static String stateText(Room.Member m) {
        if (m == null) return "";
        return switch (m.state()) {
            case "invited" -> Lang.t("запрошено");
            case "confirmed" -> Lang.t("завантажує ") + m.progress() + "%";
            case "ready" -> Lang.t("готовий, чекає");
            case "playing" -> Lang.t("грає");
            default -> Lang.t("у кімнаті");
        };
    }

    // ---- Дії ----

    /** Створити кімнату зі своєї збірки. Збірку лишаємо як є — кімната веде свою копію. */
    private void createRoom() {
        Window owner = SwingUtilities.getWindowAncestor(this);
        List<Dialogs.Choice> profs = new ArrayList<>();
        for (Profile p : profiles.sorted()) {
            // Eligible profiles: not already a room pack, loader neither vanilla nor core, and
            // DrivePack.lock returns null for it.
            if (!p.roomId.isBlank()) continue; // уже збірка кімнати
            LoaderKind k = p.loaderKind();
            if (k == LoaderKind.VANILLA || k.isCore()) continue; // e4mc потрібен завантажувач модів
            if (DrivePack.lock(p, settings) != null) continue;
            profs.add(new Dialogs.Choice(p.id,
                    p.name + "   ·   " + k.title + "   ·   " + p.versionId));
        }
        if (profs.isEmpty()) {
            Dialogs.info(owner, Lang.t("Немає збірки з модами"),
                    Lang.t("Для кімнати потрібна збірка з Fabric, Quilt, Forge чи NeoForge "
                            + "— без завантажувача модів e4mc не працює. Створіть таку у "
                            + "вкладці «Збірки»."));
            return;
        }
        String pid = Dialogs.choose(owner, Lang.t("Зі збірки"),
                Lang.t("Друзі отримають її копію з модом e4mc; ваша збірка лишиться як є."),
                profs);
        // A null pick means the dialog was cancelled; a profile that vanished meanwhile also ends
        // the flow.
        if (pid == null) return;
        Profile src = profiles.find(pid);
        if (src == null) return;

        // Світ: у нього гра хоста зайде сама, а в кімнату піде його копія.
        List<Dialogs.Choice> worlds = new ArrayList<>();
        // The no-world choice matches no folder below, so world stays null; with no worlds the
        // dialog is skipped entirely.
        worlds.add(new Dialogs.Choice("", Lang.t("Без світу — виберу в грі")));
        var existing = renvotor.core.worlds.Worlds.list(src.resolvedDir(settings));
        for (renvotor.core.worlds.World w : existing)
            worlds.add(new Dialogs.Choice(w.dir().getFileName().toString(), w.title()));
        String worldPick = existing.isEmpty() ? "" :
                Dialogs.choose(owner, Lang.t("Світ"),
                        Lang.t("У нього гра хоста зайде одразу; у кімнату піде його копія."),
                        worlds);
        // Null means the world dialog was cancelled.
        if (worldPick == null) return;
        renvotor.core.worlds.World world = null;
        for (renvotor.core.worlds.World w : existing)
            if (w.dir().getFileName().toString().equals(worldPick)) world = w;

        String name = Dialogs.ask(owner, Lang.t("Назва кімнати"),
                Lang.t("Назва"), src.name);
        // A cancelled or blank name stops creation before anything is written.
        if (name == null || name.isBlank()) return;

        // Effectively final copy so the background lambda can use the chosen world.
        final var chosenWorld = world;
        // Everything inside runs on the run thread with busy set; progress reaches the status
        // label through Ui.later.
        run(Lang.t("Готуємо кімнату…"), () -> {
            // Збираємо й відразу ставимо собі: тоді збірка на диску — та сама
            // копія, яку отримають друзі.
            Path tmp = Dirs.root().resolve("room-tmp");
            RoomPack.Built built = RoomPack.build(src, settings, tmp,
                    m -> Ui.later(() -> say(m, Theme.ACCENT)));

            // The room profile gets its own directory; RAM and hue are carried over from the
            // source profile.
            Profile prof = roomProfile(name.trim(), built.manifest());
            prof.ramMb = src.ramMb;
            prof.hue   = src.hue;
            Path gameDir = Path.of(prof.gameDir);
            Files.createDirectories(gameDir);

            // The world is copied before the room is created so the manifest sent to the server
            // already names the copied folder.
            if (chosenWorld != null) {
                Ui.later(() -> say(Lang.t("Копіюємо світ…"), Theme.ACCENT));
                Path copied = renvotor.core.worlds.Worlds.copy(chosenWorld, gameDir);
                built.manifest().put("world", copied.getFileName().toString());
            }
            Path opts = src.resolvedDir(settings).resolve("options.txt");
            if (Files.isRegularFile(opts))
                Files.copy(opts, gameDir.resolve("options.txt"), StandardCopyOption.REPLACE_EXISTING);
            try {
                Ui.later(() -> say(Lang.t("Створюємо кімнату в кабінеті…"), Theme.ACCENT));
                // Server creation, then upload of the extras archive if the pack produced one; the
                // profile's roomId is set from the server's id.
                Room r = api.create(name.trim(), built.manifest());
                if (built.extras() != null) api.putExtras(r.id(), built.extras());
                prof.roomId = r.id();

                Ui.later(() -> say(Lang.t("Ставимо моди…"), Theme.ACCENT));
                // Installing the same manifest locally makes the host's copy identical to what
                // friends get.
                RoomPack.install(built.manifest(), built.extras(), gameDir, null, null);
                // The profile is registered and the room opened only after creation and install
                // succeed; a failure is reported by run's catch.
                Ui.later(() -> {
                    profiles.add(prof);
                    log.accept(Lang.t("Кімнату створено: ") + name.trim());
                    open(r.id());
                });
            } finally {
                // The temporary archive is deleted whether or not upload and install succeeded.
                if (built.extras() != null) Files.deleteIfExists(built.extras());
            }
        });
    }

    /** Локальна збірка кімнати: версія й завантажувач — з маніфесту, тека — окрема. */
    private Profile roomProfile(String name, Json manifest) {
        Profile p = new Profile();
        p.name = Lang.t("Кімната · ") + name;
        p.versionId = manifest.get("versionId").string("");
        p.loader = manifest.get("loader").string("FABRIC");
        p.loaderVersion = manifest.get("loaderVersion").string("");
        // The directory is computed last, after the fields of the profile it is given are filled
        // in.
        p.gameDir = profiles.isolatedDirFor(p).toString();
        return p;
    }

    /**
     * Returns the first profile bound to this room id, or null when none exists.
     */
    private Profile findRoomProfile(String roomId) {
        for (Profile p : profiles.all())
            if (roomId.equals(p.roomId)) return p;
        return null;
    }

    /** «Грати»: завантажити збірку кімнати, звітуючи серверу про поступ,
     *  і передати її на запуск. */
    private void play(Room r) {
        Profile prof;
        // Reuses the local room profile if one exists, otherwise creates, binds and registers a
        // new one on the event thread.
        Profile existing = findRoomProfile(r.id());
        if (existing != null) prof = existing;
        else {
            prof = roomProfile(r.name(), r.manifest());
            prof.roomId = r.id();
            profiles.add(prof);
        }
        // Версію й завантажувач беремо з маніфесту кімнати.
        prof.versionId = r.manifest().get("versionId").string(prof.versionId);
        prof.loader = r.manifest().get("loader").string(prof.loader);
        prof.loaderVersion = r.manifest().get("loaderVersion").string(prof.loaderVersion);
        profiles.save();

        run(Lang.t("Завантажуємо збірку кімнати…"), () -> {
            // The server learns this member is downloading, at 0%, before any file is fetched.
            api.state(r.id(), "confirmed", 0);
            Path tmp = Dirs.root().resolve("room-tmp");
            Files.createDirectories(tmp);
            Path extras = null;
            try {
                if (r.extrasSize() > 0) {
                    // nanoTime gives each download a distinct temporary name.
                    extras = tmp.resolve("room-" + System.nanoTime() + ".zip");
                    api.getExtras(r.id(), extras);
                    // Перевіряємо архів за контрольною сумою з кімнати.
                    if (!r.extrasSha256().isBlank()
                            && !renvotor.util.Hash.matches(extras, "SHA-256", r.extrasSha256()))
                        throw new IOException(Lang.t("Архів кімнати пошкоджено — спробуйте ще раз."));
                }
                // Starting at -10 makes the first callback at 0% report; with callbacks 0, 5, 12,
                // 20, 22 the server receives 0, 12 and 22. An array is used because the lambda
                // cannot assign a local.
                final int[] lastShared = {-10};
                RoomPack.install(r.manifest(), extras, Path.of(prof.gameDir),
                        p -> {
                            Ui.later(() -> say(Lang.t("Завантажуємо збірку кімнати: ") + p + "%",
                                    Theme.ACCENT));
                            // Поступ на сервер — не частіше, ніж кожні 10%.
                            if (p - lastShared[0] >= 10) {
                                lastShared[0] = p;
                                // A failed progress report is ignored so the install continues.
                                try { api.state(r.id(), "confirmed", p); }
                                catch (IOException ignored) { }
                            }
                        }, null);
            } catch (IOException | RuntimeException e) {
                // On any failure the member is set back to joined, then the error is rethrown for
                // run to display.
                try { api.state(r.id(), "joined", 0); } catch (IOException ignored) { }
                throw e;
            } finally {
                // The downloaded archive is removed in every case.
                if (extras != null) Files.deleteIfExists(extras);
            }
            // Only after a successful install is the profile passed to onPlay, if one is set.
            Ui.later(() -> {
                say(Lang.t("Збірку завантажено — готуємо гру й чекаємо на інших."), Theme.ACCENT);
                if (onPlay != null) onPlay.accept(prof);
            });
        });
    }

    /** Стартувати, не чекаючи тих, хто ще завантажує. */
    private void startWithout(Room r) {
        act(() -> api.start(r.id()), this::refreshRoom);
    }

    /** Вигнати учасника — після підтвердження. */
    private void kick(Room r, Room.Member who) {
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Вигнати з кімнати?"),
                who.title() + Lang.t(" більше не буде в кімнаті. "
                        + "Запросити знову можна будь-коли."),
                Lang.t("Вигнати"))) return;
        act(() -> api.kick(r.id(), who.code()), this::refreshRoom);
    }

    /** Запросити друга хоста, якого ще нема в кімнаті. */
    private void invite(Room r) {
        // Candidates are friends of the current profile id with a valid code who are not yet
        // members, compared ignoring case.
        String self = ProfileId.current(settings);
        List<Dialogs.Choice> picks = new ArrayList<>();
        for (Friend f : friends.of(self)) {
            if (!ProfileId.valid(f.code)) continue;
            if (r.members().stream().anyMatch(mb -> mb.code().equalsIgnoreCase(f.code))) continue;
            picks.add(new Dialogs.Choice(f.code, f.title() + "   ·   " + f.code));
        }
        Window owner = SwingUtilities.getWindowAncestor(this);
        if (picks.isEmpty()) {
            Dialogs.info(owner, Lang.t("Немає кого запросити"),
                    Lang.t("Запросити можна лише друзів із профілем. "
                            + "Додайте їх у вкладці «Друзі»."));
            return;
        }
        String code = Dialogs.choose(owner, Lang.t("Запросити друга"),
                Lang.t("Друг отримає сповіщення в лаунчері."), picks);
        // Null code means the dialog was cancelled.
        if (code == null) return;
        act(() -> api.invite(r.id(), code), this::refreshRoom);
    }

    private void leave(Room r) {
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Вийти з кімнати?"),
                Lang.t("Збірка кімнати лишиться у «Збірках» — її можна прибрати там."),
                Lang.t("Вийти"))) return;
        // After leaving succeeds the panel drops the room and reloads the list.
        act(() -> api.leave(r.id()), () -> { openId = null; room = null; reload(); });
    }

    private void closeRoom(Room r) {
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Закрити кімнату?"),
                Lang.t("Друзі більше не зможуть у неї зайти. Ваша збірка кімнати "
                        + "й світ лишаться у «Збірках»."),
                Lang.t("Закрити"))) return;
        // Same return to the list as leaving, after the server closes the room.
        act(() -> api.close(r.id()), () -> { openId = null; room = null; reload(); });
    }

    // ---- Фонова робота ----

    private void act(Job job, Runnable after) {
        // Unlike run, act sets no busy flag or status text; after runs on the event thread only if
        // the job finished without throwing.
        background(() -> { job.run(); if (after != null) Ui.later(after); });
    }

    private void run(String working, Job job) {
        // A second run job while one is active is silently ignored.
        if (busy) return;
        busy = true;
        say(working, Theme.ACCENT);
        build();
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                fail(e);
            } finally {
                // Always clears busy and shown so the page is redrawn with buttons re-enabled,
                // even after a failure.
                Ui.later(() -> { busy = false; shown = ""; build(); });
            }
        }, "room");
        t.setDaemon(true);
        t.start();
    }

    private void background(Job job) {
        // Each call gets its own daemon thread, so an unfinished request does not keep the program
        // alive; any exception goes to fail.
        Thread t = new Thread(() -> {
            try { job.run(); } catch (Exception e) { fail(e); }
        }, "room-api");
        t.setDaemon(true);
        t.start();
    }

    private void fail(Exception e) {
        // Cloud errors use CloudSync's message; others use getMessage, or toString when that is
        // null.
        String msg = e instanceof Cloud.CloudException ce ? CloudSync.message(ce)
                : e.getMessage() == null ? e.toString() : e.getMessage();
        log.accept(Lang.t("Кімнати: ") + msg);
        // Shows the error in the danger colour and clears shown so the page is redrawn.
        Ui.later(() -> { say(msg, Theme.DANGER); shown = ""; build(); });
    }

    /**
     * Changes only the shared label; no rebuild is needed because the label is already on the
     * page.
     */
    private void say(String text, Color color) {
        status.setText(text);
        status.setForeground(color);
    }

    /**
     * Lets jobs throw checked exceptions, which run and background catch and pass to fail.
     */
    private interface Job { void run() throws Exception; }

    // ---- Дрібні помічники ----

    private static JPanel row() {
        JPanel r = new JPanel();
        r.setOpaque(false);
        r.setLayout(new BoxLayout(r, BoxLayout.X_AXIS));
        r.setAlignmentX(LEFT_ALIGNMENT);
        // A 44 px cap stops the vertical BoxLayout from stretching rows to share spare height.
        r.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        return r;
    }

    private static Ui.Card card() {
        Ui.Card c = new Ui.Card();
        c.setLayout(new BoxLayout(c, BoxLayout.X_AXIS));
        c.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 12));
        c.setAlignmentX(LEFT_ALIGNMENT);
        // Cards are capped at 64 px tall for the same reason, but take the full width.
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));
        return c;
    }

    private static JPanel texts(String title, String subtitle) {
        // The title label is added first; memberRow depends on that index.
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        JLabel t = new JLabel(title);
        t.setFont(Theme.BODY_B);
        t.setForeground(Theme.TEXT);
        p.add(t);
        p.add(Box.createVerticalStrut(3));
        JLabel s = new JLabel(subtitle);
        s.setFont(Theme.SMALL);
        s.setForeground(Theme.TEXT_DIM);
        p.add(s);
        return p;
    }

    private static Ui.Btn button(String label, Ui.Kind kind, int w, Runnable action) {
        Ui.Btn b = new Ui.Btn(label, kind, action);
        // All action buttons share a 36 px height; only the width varies.
        b.fixed(w, 36).font(Theme.SMALL_B);
        return b;
    }

    private static javax.swing.JLabel h2(String text) {
        javax.swing.JLabel l = new javax.swing.JLabel(text);
        l.setFont(Theme.H2);
        l.setForeground(Theme.TEXT);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    private static javax.swing.JLabel caption(String text) {
        javax.swing.JLabel l = new javax.swing.JLabel(text);
        l.setFont(Theme.SMALL_B);
        l.setForeground(Theme.TEXT_DIM);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    private static javax.swing.JLabel dim(String text) {
        javax.swing.JLabel l = new javax.swing.JLabel(text);
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_SOFT);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    private static JComponent text(String body) {
        // The body is wrapped in HTML at 560 px so long text breaks into lines; & is escaped
        // before < so the produced &lt; is not escaped a second time.
        var l = new javax.swing.JLabel("<html><div style='width:560px'>"
                + body.replace("&", "&amp;").replace("<", "&lt;") + "</div></html>");
        l.setFont(Theme.BODY);
        l.setForeground(Theme.TEXT_SOFT);
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }
}
