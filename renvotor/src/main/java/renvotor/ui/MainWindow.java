package renvotor.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import renvotor.auth.Account;
import renvotor.auth.Accounts;
import renvotor.auth.MicrosoftAuth;
import renvotor.core.Activity;
import renvotor.core.Dirs;
import renvotor.core.Downloader;
import renvotor.core.Installer;
import renvotor.core.Profile;
import renvotor.core.ProfileId;
import renvotor.core.Profiles;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.core.backup.CloudBackup;
import renvotor.core.calendar.Event;
import renvotor.core.calendar.Events;
import renvotor.core.cloud.CloudConfig;
import renvotor.core.cloud.CloudSync;
import renvotor.core.crash.CrashReport;
import renvotor.core.drive.Drive;
import renvotor.core.drive.DrivePack;
import renvotor.core.friends.Friends;
import renvotor.core.inbox.Inbox;
import renvotor.core.inbox.Notice;
import renvotor.core.inbox.ServerNotices;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.Loaders;
import renvotor.core.look.Look;
import renvotor.core.look.Mood;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ObviRa;
import renvotor.core.mods.MclSkin;
import renvotor.core.mods.ModFile;
import renvotor.core.mods.ModScan;
import renvotor.core.mods.Modrinth;
import renvotor.core.party.Room;
import renvotor.core.party.RoomPack;
import renvotor.core.party.RoomSession;
import renvotor.core.server.AntiCheat;
import renvotor.core.server.Caretaker;
import renvotor.core.server.PortMapper;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.ServerProcess;
import renvotor.core.server.Servers;
import renvotor.core.skins.InGameSkin;
import renvotor.core.skins.Skin;
import renvotor.core.skins.Skins;
import renvotor.core.stats.Mods;
import renvotor.core.stats.Perf;
import renvotor.core.stats.Session;
import renvotor.core.stats.Sessions;
import renvotor.core.worlds.WorldBackups;
import renvotor.util.Lang;

/**
 * The launcher window.
 *
 * <p>A narrow rail of navigation buttons on the left and one wide content area. It is an undecorated
 * window, so it draws its own title bar with min/max/close and is dragged via
 * {@link Ui#installWindowDrag}.</p>
 *
 * <p>The bottom bar shows the account, the selected version, a progress bar and the play button.</p>
 */
public final class MainWindow extends JFrame {

    private final Settings settings;
    private final Accounts accounts;
    private final Profiles profiles;
    private final Servers servers;
    private final Sessions sessions = Sessions.shared();
    private final Friends friends = Friends.load();
    private final Inbox inbox = Inbox.load();
    private CloudSync cloud;
    private final Events events = Events.load();
    private final Skins skins = Skins.load();
    private final Look look;
    private final VersionIndex index;
    /** Вікно, перебудоване на місці старого (тема, мова), а не перше за цей запуск лаунчера. */
    private final boolean rebuilt;
    private final ConsolePanel console = new ConsolePanel();

    private final CardLayout cards = new CardLayout();
    private final JPanel      content = new JPanel(cards);
    private final List<NavButton> nav = new ArrayList<>();

    private VersionsPanel   versionsPanel;
    private AccountsPanel   accountsPanel;
    private ProfilesPanel   profilesPanel;
    private ServersPanel    serversPanel;
    private StatsPanel      statsPanel;
    private DrivePanel      drivePanel;
    private FriendsPanel    friendsPanel;
    private InboxPanel  inboxPanel;
    private PartyPanel  partyPanel;
    private CalendarPanel   calendarPanel;
    private ResourcesPanel  resourcesPanel;
    private SkinsPanel      skinsPanel;
    private WorldsPanel     worldsPanel;
    private ModsPanel       modsPanel;
    private AiPanel         aiPanel;
    private ScreenshotsPanel screenshotsPanel;
    private QuietBell bell;

    private final Ui.Bar  bar         = new Ui.Bar();
    private final JLabel  statusLabel = new JLabel(Lang.t("Готово"));
    private final JLabel  bytesLabel  = new JLabel("");
    private final Ui.Btn  playButton  = new Ui.Btn(Lang.t("ГРАТИ"), Ui.Kind.PRIMARY, this::onPlayPressed);
    private final AccountChip accountChip = new AccountChip();
    private final JLabel      versionChip = new JLabel(Lang.t("версію не вибрано"));

    private VersionEntry selected;
    /** The profile behind the current pick, when that's how the selection was made. */
    private Profile      activeProfile;
    /**
     * Written by launch threads and read on the window's thread. The copy-on-write list lets both
     * iterate without locking.
     */
    private final List<Process> games = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Non-null while a launch or a verification holds the play button. It is set and cleared only
     * on the window's thread.
     */
    private UiProgress   running;
    private TrayIcon     tray;
    private boolean      trayRunning;
    /** Keeps our presence on whichever room we're in, for as long as we're in one. */
    private RoomSession  roomSession;
    /** Set once the constructor has finished; before that a look change does not rebuild the window. */
    private boolean      ready;
    private final List<Timer> timers = new ArrayList<>();

    /**
     * Every timer made here is listed so stopTimers can stop it. A timer created directly would
     * keep firing into a disposed window after a rebuild or exit.
     */
    private Timer timer(int millis, java.awt.event.ActionListener listener) {
        Timer t = new Timer(millis, listener);
        timers.add(t);
        return t;
    }

    /** Stops every timer this window started. */
    private void stopTimers() { for (Timer t : timers) t.stop(); timers.clear(); }

    public MainWindow(Settings settings, Accounts accounts, Profiles profiles, Servers servers) {
        this(settings, accounts, profiles, servers, null, null);
    }

    /** {@code preset} lets a rebuild reuse the copy of the versions the user has already fetched. */
    private MainWindow(Settings settings, Accounts accounts, Profiles profiles, Servers servers,
                       VersionIndex preset, String carriedLog) {
        this.settings = settings;
        this.accounts = accounts;
        this.profiles = profiles;
        this.servers = servers;
        this.look = new Look(settings);
        this.index = preset != null ? preset : new VersionIndex();
        this.rebuilt = preset != null;
        Avatars.library(skins);
        // setUndecorated must be called while the frame is not yet displayable. AWT throws once it
        // has been shown, so this stays ahead of any setVisible.
        setTitle("RenvoTor");
        setUndecorated(true);
        setMinimumSize(new Dimension(940, 600));
        restoreWindowBounds();
        // The system's close (Alt+F4, the taskbar) goes through exit() too, so nothing is lost.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override public void windowClosing(java.awt.event.WindowEvent e) { exit(); }
        });
        setIconImages(List.of(icon(32), icon(64), icon(128)));
        // The look is applied before the panels copy Theme's colours. ready is still false here,
        // so applyLook only records the colours the window is built with and does not rebuild.
        followTheLook();

        Ui.Backdrop root = new Ui.Backdrop();
        root.setLayout(new BorderLayout());
        root.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.LINE),
                BorderFactory.createEmptyBorder(6, 6, 6, 6)));
        setContentPane(root);

        JComponent titleBar = titleBar();
        root.add(titleBar, BorderLayout.NORTH);
        root.add(sidebar(), BorderLayout.WEST);
        root.add(centre(), BorderLayout.CENTER);

        Ui.installWindowDrag(this, titleBar);
        Ui.installResize(this, root);

        installTray();
        if (carriedLog != null && !carriedLog.isBlank()) console.seed(carriedLog);
        else console.log("RenvoTor 1.2.4" + Lang.t(" — тека: ") + Dirs.root());

        // versionsPanel only exists once centre() has run. Its callbacks are therefore wired after
        // the layout is built, never before.
        versionsPanel.onLoaded = this::restoreSelection;
        versionsPanel.onInstallLoader = () -> {
            showCard("profiles");
            profilesPanel.openWizard(selected == null ? null : selected.id());
        };
        versionsPanel.onVerify = this::verifyVersion;
        // A rebuilt window already has the list — no point fetching it a second time.
        if (preset == null) versionsPanel.refreshAsync();
        else { versionsPanel.reload(); restoreSelection(); }

        refreshAccountChip();
        updatePlayState();

        // Calendar reminders and scheduled cloud backups.
        watchCalendar();
        watchCloudBackup();

        // Keyboard shortcuts, once the tabs exist.
        installHotkeys(root);

        // From here on a look change rebuilds the window.
        ready = true;
    }

    /** The premium tier the statistics were last loaded for. */
    private int statsTier = -1;

    private void premiumChanged() {
        // Events made while signed out move into the profile at sign-in, as friends and notices do.
        if (cloud != null && cloud.signedIn()) events.reassign(List.of(""), currentOwner());
        drawLocks();
        // A locked tab the user asked for opens once they have signed in.
        if (!lockedFor.isEmpty() && cloud != null && cloud.signedIn()) {
            String home = lockedFor; lockedFor = "";
            showCard(home);
        }
        // The premium tier decides how large a room's extras may be.
        boolean premium = cloud != null && cloud.premium();
        int tier = cloud == null ? 0 : cloud.premiumTier();
        // Byte limits for a room's extras, set on a static field: tier 2 and above allows
        // 134217728 (128 MiB), tier 1 allows 67108864 (64 MiB), and anything lower, including no
        // cloud, allows 33554432 (32 MiB).
        RoomPack.extrasMax = tier >= 2 ? 134217728L
                           : tier == 1 ? 67108864L : 33554432L;

        // The statistics depend on the tier, so reload them when it changes.
        if (statsPanel != null && tier != statsTier) { statsTier = tier; statsPanel.reload(); }
        // Nothing more to do unless premium, its tier or the usable theme changed.
        boolean themeChanged = !Theme.usable(settings.theme).id().equals(Theme.currentId());
        if (premium == Theme.PREMIUM && tier == Theme.PREMIUM_TIER && !themeChanged) return;

        // Tell the user what changed.
        boolean was = Theme.PREMIUM; int wasTier = Theme.PREMIUM_TIER;
        if (premium && !was) {
            file(Notice.message(CloudSync.tierTitle(tier),
                    Lang.t("Преміум увімкнено — дякуємо за підтримку!")));
        } else if (premium && tier > wasTier) {
            file(Notice.message(CloudSync.tierTitle(tier),
                    Lang.t("Рівень преміуму тепер: ") + CloudSync.tierTitle(tier)));
        } else if (!premium && was) {
            file(Notice.message(Lang.t("Преміум"),
                    Lang.t("Підписка на преміум закінчилася.")
                            + (Theme.skin(settings.theme).premium()
                                ? " " + Lang.t("Тему повернуто до стандартної.") : "")));
        }

        Theme.PREMIUM = premium;
        Theme.PREMIUM_TIER = tier;
        // Reapply the theme under the new premium state.
        Theme.applyTheme(settings.theme);
        // During a launch the theme is already switched but the window is not rebuilt. The panels
        // keep their old colours until a later rebuild.
        if (running == null) rebuildWindow();
    }

    /**
     * Builds the whole window again. Called when something has changed that the panels draw at
     * construction time rather than every time they repaint.
     */
    private void rebuildWindow() {
        if (running != null) {
            // A launch is running and holds callbacks into this window.
            console.log(Lang.t("Зачекайте — уже виконується інша операція."));
            return;
        }
        // Bounds are written to settings before the new window is built, since its constructor
        // reads them back in restoreWindowBounds.
        rememberWindowBounds();
        settings.save();
        MainWindow fresh = new MainWindow(settings, accounts, profiles, servers, index, console.text());
        // Games still running are handed over, so the new window's play button and backups still
        // see them.
        fresh.games.addAll(games);
        // The new window is shown before the old one hides, so there is no moment with no window
        // on screen.
        fresh.setVisible(true);
        setVisible(false);
        // The old window's tray icon, timers and cloud connection are torn down. The new window
        // created its own in its constructor.
        removeTray();
        stopTimers();
        if (cloud != null) cloud.shutdown();
        dispose();
    }

    // --- title bar ---------------------------------------------------------

    private JComponent titleBar() {
        JPanel bar = new JPanel();
        bar.setOpaque(false);
        bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
        bar.setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 8));
        bar.setPreferredSize(new Dimension(100, 46));

        Logo logo = new Logo(22);
        bar.add(logo);
        bar.add(Box.createHorizontalStrut(10));

        if (Theme.ICONS != null) {
            JComponent glyphs = new JComponent() {
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    Theme.smooth(g2);
                    EventIcons.paint(g2, Theme.ICONS, 0, 0f, 2f, 24f);
                    EventIcons.paint(g2, Theme.ICONS, 1, 28f, 4f, 20f);
                    g2.dispose();
                }
            };
            Dimension d = new Dimension(50, 28);
            glyphs.setPreferredSize(d); glyphs.setMaximumSize(d);
            bar.add(glyphs);
            bar.add(Box.createHorizontalStrut(6));
        }

        JLabel title = new JLabel("RenvoTor");
        title.setFont(Theme.H3);
        title.setForeground(Theme.TEXT);
        bar.add(title);

        bar.add(Box.createHorizontalStrut(8));
        JLabel sub = new JLabel(Lang.t("усі версії Minecraft"));
        sub.setFont(Theme.SMALL);
        sub.setForeground(Theme.TEXT_DIM);
        bar.add(sub);

        bar.add(Box.createHorizontalGlue());

        bell = new QuietBell();
        bar.add(bell);
        bar.add(Box.createHorizontalStrut(8));

        Ui.IconBtn min = new Ui.IconBtn(Ui.IconBtn.Glyph.MIN, () -> setExtendedState(JFrame.ICONIFIED));
        min.size(26, 22);
        bar.add(min);
        bar.add(Box.createHorizontalStrut(2));

        Ui.IconBtn max = new Ui.IconBtn(Ui.IconBtn.Glyph.MAX, () -> Ui.toggleMaximise(this));
        max.size(26, 22);
        bar.add(max);
        bar.add(Box.createHorizontalStrut(2));

        Ui.IconBtn close = new Ui.IconBtn(Ui.IconBtn.Glyph.CLOSE, this::exit);
        close.colors(Theme.DANGER, Theme.TEXT_SOFT);
        close.size(26, 22);
        bar.add(close);

        return bar;
    }

    /** An explicit decision to quit — from the close button, an uninstall, an update or the tray. */
    private void exit() {
        // This local means a server is running; it hides the launch field of the same name inside
        // this method.
        boolean running = servers.anyRunning();
        if (running && !Dialogs.confirm(this,
                Lang.t("Сервер ще працює"),
                Lang.t("Перед виходом лаунчер зупинить сервер командою stop, щоб той зберіг світ.")
                        + "\n" + Lang.t("Це може зайняти кілька секунд."),
                Lang.t("Зупинити й вийти"))) return;

        rememberWindowBounds();
        settings.save();
        accounts.save();
        profiles.save();
        removeTray();
        stopTimers();
        if (partyPanel != null) partyPanel.shutdown();
        if (cloud != null) cloud.shutdown();

        // With no server running there is nothing to wait for, so the process ends at once.
        if (!running) { dispose(); System.exit(0); return; }

        // Servers are stopped gracefully off the window's thread, then the process exits.
        setVisible(false);
        // A non-daemon thread, so the JVM cannot end before stopAll returns. Port mappings are
        // closed only after the servers are down.
        new Thread(() -> {
            servers.stopAll(45L);
            PortMapper.closeAll(System.out::println);
            System.exit(0);
        }, "shutdown").start();
    }

    private void restoreWindowBounds() {
        int w = settings.launcherWidth  > 0 ? settings.launcherWidth  : 1160;
        int h = settings.launcherHeight > 0 ? settings.launcherHeight : 730;
        setSize(w, h);
        // Negative coordinates count as unset. A window saved on a screen to the left of or above
        // the primary one comes back centred.
        if (settings.launcherX >= 0 && settings.launcherY >= 0
                && onSomeScreen(settings.launcherX, settings.launcherY)) {
            setLocation(settings.launcherX, settings.launcherY);
        } else {
            setLocationRelativeTo(null);
        }
        // Maximising comes after setSize, so leaving the maximised state returns to the saved
        // normal size.
        if (settings.launcherMaximized) setExtendedState(JFrame.MAXIMIZED_BOTH);
    }

    /** Guards against restoring the window onto a monitor that is no longer attached. */
    private static boolean onSomeScreen(int x, int y) {
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        for (GraphicsDevice device : devices) {
            // The probe point sits 60 px right and 20 px down from the corner, inside the title
            // bar. The window is only restored where it can still be grabbed. Example: x = 1900 on
            // a single 1920-wide screen probes x = 1960, which is off screen, so the window is
            // centred.
            if (device.getDefaultConfiguration().getBounds().contains(x + 60, y + 20)) return true;
        }
        return false;
    }

    private void rememberWindowBounds() {
        settings.launcherMaximized = getExtendedState() == JFrame.MAXIMIZED_BOTH;
        // While maximised, the previous normal bounds are kept. The next un-maximise, even after a
        // restart, goes back to them.
        if (!settings.launcherMaximized) {
            settings.launcherWidth = getWidth();
            settings.launcherHeight = getHeight();
            settings.launcherX = getX();
            settings.launcherY = getY();
        }
    }

    // --- sidebar -----------------------------------------------------------

    private JComponent sidebar() {
        JPanel side = new JPanel();
        side.setOpaque(false);
        side.setLayout(new NavLayout());
        side.setBorder(BorderFactory.createEmptyBorder(10, 12, 14, 6));
        side.setPreferredSize(new Dimension(196, 100));

        // Tabs are added in hotkey order: the menu key with 1–9 opens nav entries 0–8. The first
        // nine are always present, so those shortcuts never shift when the cloud-only tabs are
        // hidden.
        add(side, Lang.t("Грати"),     "home");
        add(side, Lang.t("ШІ-помічник"),   "ai");
        add(side, Lang.t("Збірки"),    "profiles");
        add(side, Lang.t("Моди"),      "mods");
        add(side, Lang.t("Світи"),      "worlds");
        add(side, Lang.t("Файли"),     "files");
        add(side, Lang.t("Версії"),    "versions");
        add(side, Lang.t("Сервер"),    "server");
        add(side, Lang.t("Акаунти"),   "accounts");
        if (!hiddenTab("friends"))  add(side, Lang.t("Друзі"),  "friends");
        if (!hiddenTab("party"))    add(side, Lang.t("Кімнати"),    "party");
        add(side, Lang.t("Сповіщення"),"inbox");
        add(side, Lang.t("Календар"),      "calendar");
        add(side, Lang.t("Скіни"),         "skins");
        add(side, Lang.t("Скріншоти"),     "screenshots");
        add(side, Lang.t("Статистика"),    "stats");
        add(side, Lang.t("Ресурси"),       "resources");
        add(side, Lang.t("Профіль"),   "profile");
        // The Drive tab is drawn without the lock.
        if (!hiddenTab("drive")) { add(side, Lang.t("Google Диск"), "drive"); nav.get(nav.size() - 1).locked = false; }
        add(side, Lang.t("Оновлення"),     "updates");
        add(side, Lang.t("Налаштування"), "settings");
        add(side, Lang.t("Консоль"),"console");
        return side;
    }

    /** Spreads the tabs out to fill a window taller than their preferred height. */
    private static final class NavLayout implements java.awt.LayoutManager {
        private static final int MAX = 40, MIN = 24, GAP = 4;

        @Override public void addLayoutComponent(String name, Component comp) {}
        @Override public void removeLayoutComponent(Component comp) {}

        @Override public Dimension preferredLayoutSize(Container parent) {
            Insets in = parent.getInsets();
            // The preferred height is 44 px per tab, which is MAX plus GAP.
            return new Dimension(196, in.top + in.bottom + parent.getComponentCount() * 44);
        }

        @Override public Dimension minimumLayoutSize(Container parent) {
            Insets in = parent.getInsets();
            return new Dimension(196, in.top + in.bottom + parent.getComponentCount() * MIN);
        }

        @Override public void layoutContainer(Container parent) {
            Insets in = parent.getInsets();
            int n = parent.getComponentCount();
            // No tabs means nothing to place, and avoids dividing by zero below.
            if (n == 0) return;
            int available = parent.getHeight() - in.top - in.bottom;
            // h is the height of one slot: the available height shared among n buttons, clamped
            // between MIN and MAX + GAP. With 22 tabs and 660 px that is 30; with 1100 px it is
            // 50, clamped to 44; with 500 px it is 22, raised to 24, and the column then runs past
            // the bottom edge.
            int h = Math.max(MIN, Math.min(MAX + GAP, available / n));
            // Buttons stop growing at MAX and the rest of the slot is gap; below that they keep a
            // GAP, which gives way only once the buttons are down to MIN.
            int height = h - (h > MAX ? h - MAX : Math.max(0, Math.min(GAP, h - MIN)));
            int w = parent.getWidth() - in.left - in.right;
            int y = in.top;
            for (int i = 0; i < n; i++) {
                parent.getComponent(i).setBounds(in.left, y, w, height);
                y += h;
            }
        }
    }

    private void add(JPanel side, String label, String card) {
        NavButton button = new NavButton(label, card);
        button.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        nav.add(button);
        side.add(button);
    }

    /** Tabs that only make sense when the cloud is configured. */
    private static boolean hiddenTab(String card) {
        return ("friends".equals(card) || "party".equals(card) || "drive".equals(card))
                && !CloudConfig.configured();
    }

    /** Tabs whose whole purpose is the account. Everything local stays open without one. */
    private static boolean needsProfile(String card) {
        return switch (card) {
            case "friends", "party", "drive", "ai" -> true;
            default -> false;
        };
    }

    /** The padlocks show while their tabs are locked; the Drive tab's never. */
    private void drawLocks() {
        for (NavButton button : nav) {
            button.locked = locked(button.card) && !"drive".equals(button.card);
            button.repaint();
        }
    }

    /** A tab that needs a profile while the cloud has none signed in. */
    private boolean locked(String card) {
        return needsProfile(card) && cloud != null && cloud.configured() && !cloud.signedIn();
    }

    /** The locked tab the user asked for, opened once they sign in. */
    private String lockedFor = "";

    /** Shown instead of a tab that needs a signed-in profile. */
    private final class LockedPanel extends JPanel {
        private final JLabel title = new JLabel(" ");
        private final JLabel text  = new JLabel(" ");

        LockedPanel() {
            setOpaque(false);
            setLayout(new GridBagLayout());
            JPanel col = new JPanel();
            col.setOpaque(false);
            col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));

            title.setFont(Theme.H2);
            title.setForeground(Theme.TEXT);
            title.setAlignmentX(CENTER_ALIGNMENT);
            text.setFont(Theme.BODY);
            text.setForeground(Theme.TEXT_SOFT);
            text.setAlignmentX(CENTER_ALIGNMENT);

            Ui.Btn go = new Ui.Btn(Lang.t("Увійти в профіль"), Ui.Kind.PRIMARY,
                    () -> showCard("profile"));
            go.fixed(240, 44).font(Theme.SMALL_B);
            go.setAlignmentX(CENTER_ALIGNMENT);

            col.add(title);
            col.add(Box.createVerticalStrut(10));
            col.add(text);
            col.add(Box.createVerticalStrut(18));
            col.add(go);
            add(col);
        }

        void refresh(String card) {
            // Only the four cards accepted by needsProfile reach here. "friends" takes the default
            // title.
            title.setText(switch (card) {
                case "ai" -> Lang.t("ШІ-помічник");
                case "drive"   -> Lang.t("Google Диск");
                case "party"   -> Lang.t("Кімнати");
                default -> Lang.t("Друзі");
            });
            text.setText("<html><div style='text-align:center;width:420px'>"
                    + Lang.t("Ця можливість працює з профілем RenvoTor. Увійдіть поштою — це безкоштовно й займає хвилину.")
                    + "</div></html>");
        }
    }

    /**
     * Instance field initialisers run before the constructor body. So lockedPanel, lockedFor and
     * filesHolder already exist when centre() and showCard() use them, even though they are
     * declared further down.
     */
    private final LockedPanel lockedPanel = new LockedPanel();

    private void showCard(String card) {
        // A saved lastTab such as "party" can outlive its cloud configuration. It falls back to
        // home rather than showing an empty card.
        if (hiddenTab(card)) card = "home";
        // One gate for every tab that needs a signed-in profile.
        if (locked(card)) {
            lockedFor = card;
            lockedPanel.refresh(card);
            // lastTab keeps the requested card, not "locked". The next start asks again, and the
            // sidebar highlights the tab the user chose.
            cards.show(content, "locked");
            settings.lastTab = card;
            for (NavButton button : nav) button.setActive(button.card.equals(card));
            return;
        }
        cards.show(content, card);
        settings.lastTab = card;
        for (NavButton button : nav) button.setActive(button.card.equals(card));
        // Each panel reloads only when its tab is shown, so hidden tabs do no work. The null
        // checks cover calls made before centre() has built the panel.
        if ("versions".equals(card) && versionsPanel != null) versionsPanel.reload();
        if ("profiles".equals(card) && profilesPanel != null) profilesPanel.reload();
        if ("mods".equals(card) && modsPanel != null) modsPanel.reload();
        if ("server".equals(card) && serversPanel != null) serversPanel.reload();
        if ("worlds".equals(card) && worldsPanel != null) worldsPanel.reload();
        if ("files".equals(card)) showFiles();
        if ("stats".equals(card) && statsPanel != null) statsPanel.reload();
        if ("friends".equals(card) && friendsPanel != null) friendsPanel.reload();
        if ("party".equals(card) && partyPanel != null) partyPanel.reload();
        if ("drive".equals(card) && drivePanel != null) drivePanel.reload();
        if ("inbox".equals(card) && inboxPanel != null) inboxPanel.reload();
        if ("calendar".equals(card) && calendarPanel != null) calendarPanel.reload();
        if ("skins".equals(card) && skinsPanel != null) skinsPanel.reload();
        if ("screenshots".equals(card) && screenshotsPanel != null) screenshotsPanel.reload();
        if ("resources".equals(card) && resourcesPanel != null) resourcesPanel.reload();
        if ("ai".equals(card) && aiPanel != null) aiPanel.reload();
    }

    // --- centre ------------------------------------------------------------

    private JComponent centre() {
        versionsPanel = new VersionsPanel(index, settings, profiles,
                this::pick, this::onPlayPressed, console::log);
        accountsPanel = new AccountsPanel(accounts, settings, this::refreshAccountChip, console::log);
        profilesPanel = new ProfilesPanel(profiles, index, settings,
                this::pickProfile, p -> { pickProfile(p); onPlayPressed(); }, console::log);

        content.setOpaque(false);
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 18));
        content.add(homePanel(), "home");
        aiPanel = new AiPanel(profiles, servers, settings, index, console::text, console::log);
        content.add(aiPanel, "ai");
        profilesPanel.servers = servers;
        content.add(profilesPanel, "profiles");
        modsPanel = new ModsPanel(profiles, settings, index, console::log);
        // A pack made from the Mods tab becomes the active one.
        modsPanel.onProfileCreated = made -> { profilesPanel.reload(); pickProfile(made); };
        content.add(modsPanel, "mods");
        worldsPanel = new WorldsPanel(profiles, settings, console::log);
        content.add(worldsPanel, "worlds");
        filesHolder.setOpaque(false);
        filesHolder.setLayout(new BorderLayout());
        content.add(filesHolder, "files");
        content.add(versionsPanel, "versions");
        serversPanel = new ServersPanel(servers, index, settings, console::log);
        content.add(serversPanel, "server");
        content.add(accountsPanel, "accounts");
        cloud = new CloudSync(settings, sessions, friends, inbox, profiles, console::log);
        profilesPanel.cloud = cloud;
        worldsPanel.cloud = cloud;
        serversPanel.cloud = cloud;
        // Suggests uploading a pack to Google Drive so it is not lost.
        DriveHint.sink = p -> file(Notice.message(
                Lang.t("Захистіть збірку") + ": " + p.name,
                Lang.t("Підключіть Google Диск і залийте туди збірку — тоді вона не загубиться й буде доступна з будь-якого комп’ютера."))
                .goTo("drive"));
        // Cloud changes (sign-in, premium) are handled on the window's thread.
        cloud.onChange(() -> Ui.later(this::premiumChanged));
        // The sidebar is built before the cloud: its padlocks follow the profile kept from the last run.
        drawLocks();
        // Ask the cloud again whenever the window regains focus.
        addWindowFocusListener(new java.awt.event.WindowAdapter() {
            @Override public void windowGainedFocus(java.awt.event.WindowEvent e) { cloud.refreshSoon(); }
        });
        // Whether the AI helper may be used is asked of the cloud.
        renvotor.core.ai.AiAccess.gate(cloud::checkAi);
        friendsPanel = new FriendsPanel(friends, servers, settings, cloud, console::log);
        content.add(friendsPanel, "friends");
        // One room session shared by the rooms tab and the launches.
        Room.Api roomApi = new Room.Api(cloud);
        roomSession = new RoomSession(roomApi);
        partyPanel = new PartyPanel(profiles, settings, friends, cloud, roomApi, console::log);
        // Room packs are picked and launched through the same path as any other profile.
        partyPanel.onPlay = p -> {
            profilesPanel.reload();
            pickProfile(p);
            // The room counts as joined only if the launch actually started.
            boolean started = false;
            // launch() sets running on this thread before it starts its worker. A non-null value
            // right after the call means a launch began. It stays null when onPlayPressed returned
            // early: no account, a declined confirmation, or a pack locked to another profile.
            if (running == null) { onPlayPressed(); started = running != null; }
            if (started) roomSession.mark(p.roomId);
            else {
                // A launch that did not start still releases the room. The release runs on its own
                // daemon thread, off the window's thread.
                Thread thread = new Thread(() -> roomSession.stopped(p), "room-state");
                thread.setDaemon(true);
                thread.start();
            }
        };
        partyPanel.active = roomSession::active;
        roomSession.onHint = (height, hint) -> Ui.later(() -> {
            partyPanel.hint(height, hint);
            if (!hint.isEmpty()) console.log(Lang.t("Кімната: ") + hint);
        });
        content.add(partyPanel, "party");
        inboxPanel = new InboxPanel(inbox, friends, settings, console::log);
        inboxPanel.cloud = cloud;
        inboxPanel.onOpen = n -> {
            // A blank link resolves to the game directory. That is not a regular file, so such a
            // notice opens the list of crash reports instead of one report.
            if ("crash".equals(n.target)) {
                // A crash notice links to its report file, or to nothing when there was none.
                Path f = n.link.isBlank() ? settings.resolvedGameDir() : Path.of(n.link);
                if (Files.isRegularFile(f)) {
                    Path dir = f.getParent();
                    // A report inside a crash-reports folder belongs to that folder's parent. For
                    // example, …/game/crash-reports/x.txt gives …/game. Any other file falls back
                    // to the configured game directory.
                    Path game = dir != null && "crash-reports".equals(dir.getFileName().toString())
                            ? dir.getParent() : settings.resolvedGameDir();
                    CrashReport.Diagnosis d = CrashReport.ofFile(game, f);
                    if (d != null) CrashDialog.show(this, d, game, console::log);
                    else TextViewDialog.show(this, f, console::log);
                    return;
                }
                CrashReportsDialog.show(this, f, console::log);
                return;
            }
            showCard(n.target);
            if ("party".equals(n.target) && n.link.startsWith("room:"))
                partyPanel.open(n.link.substring(5));
        };

        // A reply is whispered to the player on every running server.
        inboxPanel.onReply = (nick, text) -> {
            // The reply goes to every running server; tellPlayer skips a server that is not alive.
            for (var s : servers.all())
                if (servers.isRunning(s.id)) tellPlayer(s.id, nick, text);
        };

        content.add(inboxPanel, "inbox");

        // listenForNotices sets badges on nav buttons. It relies on sidebar() having run before
        // centre() in the constructor.
        listenForNotices();
        tendServers();
        calendarPanel  = new CalendarPanel(events, settings, console::log);
        content.add(calendarPanel, "calendar");
        skinsPanel = new SkinsPanel(skins, accounts, profiles, settings, console::log);
        skinsPanel.cloud = cloud;
        skinsPanel.installDrop();
        content.add(skinsPanel, "skins");
        screenshotsPanel = new ScreenshotsPanel(profiles, settings, console::log);
        screenshotsPanel.cloud = cloud;
        content.add(screenshotsPanel, "screenshots");
        statsPanel = new StatsPanel(sessions, servers, settings, profiles);
        // What the statistics show depends on the premium tier.
        statsPanel.premiumTier = cloud::premiumTier;
        content.add(statsPanel, "stats");
        resourcesPanel = new ResourcesPanel(profiles, servers, index, settings, console::log);
        content.add(resourcesPanel, "resources");
        content.add(new ProfilePanel(settings, sessions, cloud, console::log), "profile");
        drivePanel = new DrivePanel(settings, profiles, servers, cloud, console::log);
        // Keep the packs list in step with changes made from the Drive tab.
        drivePanel.onLocalChange = () -> { if (profilesPanel != null) profilesPanel.reload(); };
        content.add(drivePanel, "drive");
        // Started only after every panel that holds the cloud has been built and wired.
        cloud.start();
        UpdatesPanel updates = new UpdatesPanel(settings, console::log);
        updates.onRestart = this::exit;  // The new installer replaces the running files — close first.
        updates.onSuggest(() -> FeedbackDialog.show(this, cloud, settings, 4));
        // A badge on the Updates tab when an update is waiting.
        updates.onBadge = n -> Ui.later(() -> {
            for (NavButton b : nav) if ("updates".equals(b.card)) b.setBadge(n);
        });
        content.add(updates, "updates");
        updates.start();
        SettingsPanel settingsPanel = new SettingsPanel(settings, console::log);
        settingsPanel.cloud = cloud;
        settingsPanel.onEncryptionChanged = accounts::setEncrypt;
        // The look is built when the window is, so switching it means building the window again.
        settingsPanel.onRelayout = this::rebuildWindow;
        settingsPanel.onLookChanged = this::followTheLook;
        settingsPanel.onQuietChanged = on -> {
            if (bell != null) bell.repaint();
            console.log(on ? Lang.t("Тихий режим увімкнено.") : Lang.t("Тихий режим вимкнено."));
        };
        settingsPanel.onCloudBackupNow = () -> cloudBackup(true);
        settingsPanel.onOpenDrive = () -> showCard("drive");
        // The same exit as the title-bar close button.
        settingsPanel.onUninstall = this::exit;
        content.add(settingsPanel, "settings");
        content.add(console, "console");
        content.add(lockedPanel, "locked");

        // Console commands act on this window.
        ConsoleCommands commands = new ConsoleCommands(console, new ConsoleCommands.Host() {
            @Override public Window window() { return MainWindow.this; }
            @Override public Settings settings() { return settings; }
            @Override public Servers servers() { return servers; }
            @Override public Profile profile() { return activeProfile; }
            @Override public List<Process> games() { return games; }
            @Override public boolean launching() { return running != null; }
            @Override public void play() { onPlayPressed(); }
        });
        console.onCommand = commands::run;

        JPanel col = new JPanel(new BorderLayout());
        col.setOpaque(false);
        col.add(content, BorderLayout.CENTER);
        col.add(bottomBar(), BorderLayout.SOUTH);

        // Reopen the last tab.
        showCard(settings.lastTab != null && !settings.lastTab.isBlank()
                ? settings.lastTab : "home");
        return col;
    }

    /** The screen shown before a version is picked: a calm statement of what the launcher does. */
    private JComponent homePanel() {
        JPanel home = new JPanel();
        home.setOpaque(false);
        home.setLayout(new BoxLayout(home, BoxLayout.Y_AXIS));
        home.setBorder(BorderFactory.createEmptyBorder(24, 8, 8, 8));

        JLabel head = new JLabel(Lang.t("Minecraft — усі версії, від rd-132211 до сьогодні"));
        head.setFont(Theme.H1);
        head.setForeground(Theme.TEXT);
        head.setAlignmentX(LEFT_ALIGNMENT);
        home.add(head);

        home.add(Box.createVerticalStrut(8));
        JLabel body = new JLabel(Lang.t("<html><body style='width:640px'>Виберіть версію у вкладці «Версії» — ")
                + Lang.t("лаунчер сам завантажить клієнт, бібліотеки, ресурси й потрібну Java. ")
                + Lang.t("Нічого встановлювати окремо не треба.</body></html>"));
        body.setFont(Theme.BODY);
        body.setForeground(Theme.TEXT_SOFT);
        body.setAlignmentX(LEFT_ALIGNMENT);
        home.add(body);

        home.add(Box.createVerticalStrut(26));
        JPanel actions = new JPanel();
        actions.setOpaque(false);
        actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
        actions.setAlignmentX(LEFT_ALIGNMENT);
        actions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));

        Ui.Btn release = new Ui.Btn(Lang.t("Остання версія"), Ui.Kind.SOFT,
                () -> pickById(index.latestRelease()));
        release.size(42, 22);
        Ui.Btn snapshot = new Ui.Btn(Lang.t("Останній снапшот"), Ui.Kind.SOFT,
                () -> pickById(index.latestSnapshot()));
        snapshot.size(42, 22);
        Ui.Btn profile = new Ui.Btn(Lang.t("Створити збірку"), Ui.Kind.SOFT,
                () -> showCard("profiles"));
        profile.size(42, 22);

        Ui.Btn all = new Ui.Btn(Lang.t("Усі версії"), Ui.Kind.GHOST, () -> showCard("versions"));
        all.size(42, 22);

        // Buttons keep their full width when the row gets tight.
        for (Ui.Btn b : new Ui.Btn[]{release, snapshot, profile, all})
            b.setMinimumSize(new Dimension(b.getPreferredSize().width, 42));
        actions.setMinimumSize(new Dimension(0, 46));
        actions.add(release);
        actions.add(Box.createHorizontalStrut(10));
        actions.add(snapshot);
        actions.add(Box.createHorizontalStrut(10));
        actions.add(profile);
        actions.add(Box.createHorizontalStrut(10));
        actions.add(all);
        actions.add(Box.createHorizontalGlue());
        home.add(actions);

        home.add(Box.createVerticalStrut(28));
        JPanel clauses = new JPanel(new GridLayout(1, 3, 12, 0));
        clauses.setOpaque(false);
        clauses.setAlignmentX(LEFT_ALIGNMENT);
        clauses.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
        clauses.add(clause(Lang.t("Два типи входу"),
                Lang.t("Офлайн-нік для гри з друзями або повноцінний Microsoft-акаунт — ")
                + Lang.t("перемикається однією кнопкою.")));
        clauses.add(clause(Lang.t("Java під кожну версію"),
                Lang.t("Java 8 для старих релізів і Java 17/21 для нових ")
                + Lang.t("лаунчер ставить сам, у власну теку.")));
        clauses.add(clause("Forge, NeoForge, Fabric, Quilt",
                Lang.t("Завантажувачі модів ставляться прямо ")
                + Lang.t("з лаунчера — виберіть версію у вкладці «Збірки».")));
        home.add(clauses);

        home.add(Box.createVerticalGlue());
        return home;
    }

    private JComponent clause(String title, String text) {
        Ui.Card card = new Ui.Card().bg(Theme.alpha(Theme.CARD, 180));
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        JLabel head = new JLabel(title);
        head.setFont(Theme.H3);
        head.setForeground(Theme.ACCENT);
        head.setAlignmentX(LEFT_ALIGNMENT);
        JLabel content = new JLabel("<html><body style='width:210px'>" + text + "</body></html>");
        content.setFont(Theme.SMALL);
        content.setForeground(Theme.TEXT_DIM);
        content.setAlignmentX(LEFT_ALIGNMENT);
        card.add(head);
        card.add(Box.createVerticalStrut(6));
        card.add(content);
        return card;
    }

    /** The bottom dock: log in, pick a version, watch progress, press play. */
    private JComponent bottomBar() {
        Ui.Card dock = new Ui.Card().bg(Theme.alpha(Theme.SIDEBAR, 235)).radius(16);
        dock.setLayout(new BoxLayout(dock, BoxLayout.X_AXIS));
        dock.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        dock.setPreferredSize(new Dimension(100, 92));
        dock.setMaximumSize(new Dimension(Integer.MAX_VALUE, 92));

        // Where to log in.
        accountChip.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        accountChip.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mousePressed(java.awt.event.MouseEvent e) { showCard("accounts"); }
        });
        dock.add(accountChip);
        dock.add(Box.createHorizontalStrut(18));

        // The middle column: the version, its progress and the status line.
        JPanel middle = new JPanel();
        middle.setOpaque(false);
        middle.setLayout(new BoxLayout(middle, BoxLayout.Y_AXIS));
        JPanel versionLine = new JPanel();
        versionLine.setOpaque(false);
        versionLine.setLayout(new BoxLayout(versionLine, BoxLayout.X_AXIS));
        versionChip.setFont(Theme.H3);
        versionChip.setForeground(Theme.TEXT);
        versionLine.add(versionChip);
        versionLine.add(Box.createHorizontalGlue());
        bytesLabel.setFont(Theme.SMALL);
        bytesLabel.setForeground(Theme.TEXT_DIM);
        versionLine.add(bytesLabel);
        middle.add(versionLine);
        middle.add(Box.createVerticalStrut(8));
        bar.setPreferredSize(new Dimension(200, 6));
        bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
        middle.add(bar);
        middle.add(Box.createVerticalStrut(8));
        statusLabel.setFont(Theme.SMALL);
        statusLabel.setForeground(Theme.TEXT_DIM);
        JPanel statusLine = new JPanel();
        statusLine.setOpaque(false);
        statusLine.setLayout(new BoxLayout(statusLine, BoxLayout.X_AXIS));
        statusLine.add(statusLabel);
        statusLine.add(Box.createHorizontalGlue());
        middle.add(statusLine);

        dock.add(middle);
        dock.add(Box.createHorizontalStrut(18));

        playButton.size(56, 44).font(Theme.BUTTON);
        playButton.setPreferredSize(new Dimension(190, 56));
        playButton.setMaximumSize(new Dimension(190, 56));
        dock.add(playButton);

        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setBorder(BorderFactory.createEmptyBorder(10, 0, 12, 0));
        wrap.add(dock, BorderLayout.CENTER);
        return wrap;
    }

    // --- selection ---------------------------------------------------------

    private void pick(VersionEntry entry) {
        selected = entry;
        // A bare version pick clears the active profile.
        activeProfile = null;
        // Cleared in the profiles store too, so the next start restores the version rather than
        // the profile.
        profiles.setActive(null);
        settings.lastVersion = entry.id();
        settings.save();
        profilesPanel.suggestedVersion = entry.id();
        profilesPanel.reload();
        versionChip.setText(entry.id() + "   ·   " + entry.prettyType());
        updatePlayState();
    }

    /** Holds the Files tab for the active profile. */
    private final JPanel filesHolder = new JPanel();

    private void showFiles() {
        filesHolder.removeAll();
        Profile pick = activeProfile;
        // A pack downloaded from Google Drive may be usable only in its owner's profile.
        var lent = pick == null ? null : DrivePack.marker(pick, settings);
        // someone is true only for a Drive pack marked for a profile other than the current one.
        boolean someone = lent != null && !lent.usableBy(ProfileId.current(settings));
        if (pick == null || someone) {
            JLabel note = new JLabel(someone
                    ? Lang.t("Цю збірку скачано з Google Диска з доступом лише в профілі ")
                            + lent.owner() + Lang.t(". Увійдіть у нього у вкладці «Профіль», щоб грати.")
                    : Lang.t("Спершу виберіть збірку у вкладці «Збірки».") );
            note.setFont(Theme.BODY);
            note.setForeground(Theme.TEXT_DIM);
            note.setBorder(BorderFactory.createEmptyBorder(18, 4, 0, 0));
            note.setVerticalAlignment(JLabel.TOP);
            filesHolder.add(note, BorderLayout.CENTER);
        } else {
            Path dir = pick.resolvedDir(settings);
            // The folder is created so the Files tab always has a directory to show. A failure is
            // logged and the panel is shown anyway.
            try { Files.createDirectories(dir); } catch (IOException e) {
                console.log(Lang.t("Не вдалося відкрити теку збірки: ") + e.getMessage());
            }
            // Warns that a running game may overwrite edits.
            String live = games.stream().anyMatch(Process::isAlive)
                    ? Lang.t("Гра зараз працює. Світи вона тримає в пам'яті й перепише їх при виході, ")
                            + Lang.t("а конфіги модів читаються лише на старті — тож правити варто на закритій грі.")
                    : "";
            filesHolder.add(new FilesPanel(dir, pick.name, live, console::log), BorderLayout.CENTER);
        }
        filesHolder.revalidate();
        filesHolder.repaint();
    }

    private void pickProfile(Profile profile) {
        activeProfile = profile;
        // A null profile keeps the current version selection and only updates the button.
        if (profile == null) { updatePlayState(); return; }
        profiles.setActive(profile);
        // The local versions are rescanned first, so a version installed moments ago is found.
        index.rescanLocal();
        VersionEntry entry = index.find(profile.versionId);
        // A version the index does not know is launched as a "custom" entry under the profile's
        // own id.
        if (entry == null) entry = new VersionEntry(profile.versionId, "custom", null, null, "", true);
        selected = entry;
        versionChip.setText(profile.name + "   ·   " + profile.versionId);
        versionsPanel.reload();
        updatePlayState();
    }

    private void pickById(String id) {
        if (id == null || id.isBlank()) return;
        VersionEntry entry = index.find(id);
        if (entry == null) {
            console.log(Lang.t("Версію ") + id + Lang.t(" ще не завантажено зі списку."));
            return;
        }
        versionsPanel.select(id);
        pick(entry);
    }

    private void refreshAccountChip() {
        accountChip.set(accounts.active());
        updatePlayState();
    }

    /** Whether the status line currently shows background activity. */
    private boolean showingActivity;

    /** Mirrors background activity in the progress bar and status line while no launch is running. */
    private void showActivity() {
        // A launch has the button — that state is the sharper of the two and must not be painted over.
        if (running != null) return;
        if (!Activity.active()) {
            // The flag makes the bar go idle once, when activity ends, rather than on every 250 ms
            // tick. updatePlayState then puts the normal status back.
            if (showingActivity) { showingActivity = false; bar.idle(); updatePlayState(); }
            return;
        }
        // A negative fraction means the total is unknown: the bar gets it as is and no percentage
        // is shown. Example: 0.425 shows "43%", and 5767168 bytes done shows "5.5 MB".
        float f = Activity.fraction();
        bar.setValue(f);
        // Locale.ROOT keeps a dot as the decimal mark whatever the system locale.
        String mb = String.format(java.util.Locale.ROOT, "%.1f", Activity.doneBytes() / 1_048_576.0);
        statusLabel.setText(Activity.title()
                + (f >= 0 ? "  " + Math.round(f * 100) + "%" : "") + "  ·  " + mb + Lang.t(" МБ"));
        showingActivity = true;
    }

    private void updatePlayState() {
        // Dead processes are dropped first, so the count and the button reflect only live games.
        games.removeIf(p -> !p.isAlive());        // Drop games that have exited.
        // A launch in progress owns the play button and the status line until it resolves.
        if (running != null) return;
        if (!games.isEmpty()) {
            // While a game runs the button is enabled only when several copies are allowed.
            playButton.setOn(settings.multipleGames);
            playButton.setText(games.size() > 1 ? Lang.t("ІГОР: ") + games.size()
                                                : Lang.t("ГРА ЙДЕ"));
            statusLabel.setText(games.size() > 1
                    ? Lang.t("Запущено копій гри: ") + games.size()
                    : Lang.t("Гра запущена"));
            return;
        }
        // This local hides the field of the same name that tracks construction.
        boolean ready = selected != null && accounts.active() != null;
        playButton.setOn(ready);
        playButton.setText(Lang.t("ГРАТИ"));
        if (selected == null) statusLabel.setText(Lang.t("Виберіть версію у вкладці «Версії»"));
        else if (accounts.active() == null) statusLabel.setText(Lang.t("Додайте акаунт у вкладці «Акаунти»"));
        else statusLabel.setText(activeProfile != null ? Lang.t("Готово: ") + activeProfile.name
                                                       : Lang.t("Готово до запуску"));
    }

    /**
     * Called once the versions are in. Brings back the active profile, falling back to the last
     * picked version, then honours autostart.
     */
    public void restoreSelection() {
        profilesPanel.reload();
        Profile last = profiles.active();
        // A saved profile with no version falls back to the last bare version pick.
        if (last != null && last.versionId != null && !last.versionId.isBlank()) pickProfile(last);
        else if (settings.lastVersion != null && !settings.lastVersion.isBlank()) pickById(settings.lastVersion);
        maybeAutoLaunch();
    }

    /** Autostart fires once a run: a rebuilt window restores the selection again. */
    private static boolean autoLaunched;

    /** Starts the game at once when autostart is on and nothing is running yet. */
    private void maybeAutoLaunch() {
        if (!settings.autoLaunch || autoLaunched || running != null || !games.isEmpty()) return;
        if (selected != null && accounts.active() != null) {
            autoLaunched = true;
            console.log(Lang.t("Автозапуск увімкнено — стартуємо ") + selected.id());
            // Calls launch directly. The checks above stand in for onPlayPressed's own.
            launch();
        }
    }

    // --- launching ---------------------------------------------------------

    private void onPlayPressed() {
        // The flag is polled by checkCancelled on the worker, which ends the launch at its next
        // check.
        if (running != null) {
            running.cancel = true;
            console.log(Lang.t("Скасовуємо…"));
            return;
        }
        games.removeIf(p -> !p.isAlive());
        if (!games.isEmpty()) {
            // A second copy needs the setting and a confirmation.
            if (!settings.multipleGames) { showCard("console"); return; }
            if (!Dialogs.confirm(this,
                    Lang.t("Запустити ще одну гру?"),
                    Lang.t("Зараз уже запущено копій: ") + games.size() + ".\n"
                            + Lang.t("Кожна забирає близько ") + String.format(java.util.Locale.ROOT, "%.1f", ramFor() / 1024.0)
                            + Lang.t(" ГБ пам'яті."),
                    Lang.t("Запустити"))) return;
        }
        if (selected == null) { showCard("versions"); return; }
        if (accounts.active() == null) { showCard("accounts"); return; }
        launch();
    }

    /**
     * Checks the pack's mods against Modrinth and, when something has an update, asks which to
     * install. Runs on the launch thread; a failed check is logged and the launch goes on.
     */
    private void offerModUpdates(Profile profile, Settings per, UiProgress prog) {
        if (!settings.checkModUpdates || profile == null) return;
        Path gameDir = per.resolvedGameDir();
        List<ModFile> mods = InstalledMods.list(gameDir);
        if (mods.isEmpty()) return;

        prog.status(Lang.t("Перевіряємо оновлення модів…"));
        String mcv = InstalledMods.gameVersion(profile);
        List<String> loaders = Modrinth.loaders(profile.loaderKind());
        // An offline check or no updates ends here. Only the offline case is logged.
        ModScan scan = ModScan.of(mods, mcv, loaders);
        if (!scan.online() || scan.updates() == 0) {
            if (!scan.online()) console.log(Lang.t("Оновлення модів не перевірили: ") + scan.error());
            return;
        }

        List<ModUpdateDialog.Choice> chosen = new ArrayList<>();
        try {
            // Blocks the launch thread until the dialog closes, so the launch waits for the user's
            // choice. It is called only from the worker; on the window's thread it would throw.
            SwingUtilities.invokeAndWait(
                () -> chosen.addAll(ModUpdateDialog.show(this, mods, scan, mcv, loaders)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); return;
        } catch (java.lang.reflect.InvocationTargetException e) { return; }

        // The user may tick nothing, and then no mod is touched.
        if (chosen.isEmpty()) return;
        int done = 0;
        for (ModUpdateDialog.Choice c : chosen) {
            // A mod already brought along by an earlier one has left its old file.
            if (!Files.exists(c.mod().file)) continue;
            prog.status(Lang.t("Оновлюємо ") + c.mod().title + "…");
            // Aligned as in the Mods tab. One bad jar must not cost the player the rest, and must
            // not stop the launch either.
            if (ModsPanel.updateAligned(gameDir, c.mod(), c.version(), scan, mcv, loaders, console::log)) done++;
        }
        prog.status(Lang.t("Оновлено модів: ") + done);
    }

    /**
     * A profile that names a loader but not the build on disk is installed now, with the build the
     * user chose. Returns the entry to actually launch.
     */
    private VersionEntry ensureLoader(Profile profile, VersionEntry entry, UiProgress prog) throws Exception {
        if (profile == null) return entry;
        LoaderKind kind = profile.loaderKind();
        if (kind == LoaderKind.VANILLA || kind.isCore()) return entry;
        // A version JSON already on disk means the loader build is installed, so nothing is
        // installed again.
        if (Files.isRegularFile(Dirs.version(profile.versionId).resolve(profile.versionId + ".json")))
            return entry;

        String game = Loaders.gameVersionOf(kind, profile.versionId, profile.loaderVersion);
        // Without a known game version or a chosen loader build there is nothing to install, and
        // the entry launches as it is.
        if (game.isBlank() || profile.loaderVersion.isBlank()) return entry;

        prog.status(Lang.t("Ставимо ") + kind.title + " " + profile.loaderVersion + "…");
        String installed = Loaders.install(kind, game, profile.loaderVersion, index, settings, prog);
        // The installer may name the version differently from the profile. The profile is updated
        // to the name actually installed and saved on the window's thread.
        if (!installed.equals(profile.versionId)) {
            profile.versionId = installed;
            Ui.later(profiles::save);
        }
        index.rescanLocal();
        VersionEntry fresh = index.find(installed);
        return fresh != null ? fresh : new VersionEntry(installed, "custom", null, null, "", true);
    }

    /**
     * Puts the chosen skin into a modded game and shares it.
     *
     * <p>Offline accounts get their library skin in game; in a room the skin mod is installed for
     * every account and an offline skin is sent to the cloud. A failure is logged and the launch goes
     * on.</p>
     */
    private void prepareSkin(Profile profile, Settings per, Account account) {
        if (profile == null || account == null) return;
        boolean room = !profile.roomId.isBlank();
        if (account.isMicrosoft() && !room) return;
        LoaderKind kind = profile.loaderKind();
        if (kind == LoaderKind.VANILLA || kind.isCore()) return;
        if (!MclSkin.supports(InstalledMods.gameVersion(profile))) return;

        // A Microsoft account keeps its own skin.
        Skin skin = account.isMicrosoft() ? null : skins.chosenFor(account);
        // A Microsoft account in a room gets here with no skin. It still needs the skin mod so
        // others' skins show, and it returns after the install below.
        if (skin == null && !room) return;

        Path gameDir = per.resolvedGameDir();
        String gameVersion = InstalledMods.gameVersion(profile);
        try {
            MclSkin.install(gameDir, kind, gameVersion, console::log);
            if (skin != null) InGameSkin.put(gameDir, account.name, skin.file(), console::log);
            // An empty server address is written when the cloud is not configured.
            InGameSkin.setServer(gameDir, CloudConfig.configured() ? CloudConfig.url() : "");
        } catch (IOException | RuntimeException e) {
            // A skin not getting in is not a reason to block the launch.
            console.log(Lang.t("Скін у гру не поставлено: ")
                    + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
        if (skin == null) return;

        if (!room) {
            skinsPanel.share(account, skin, false);
            return;
        }
        try {
            cloud.shareSkin(account.name, skin.file(), skin.model == Skin.Model.SLIM);
        } catch (IOException e) {
            console.log(Lang.t("Скін не надіслано в кабінет: ") + CloudSync.message(e));
        }
    }

    private void launch() {
        // The selection and profile are read once. Picking something else during the launch does
        // not change what this launch starts.
        VersionEntry entry = selected;
        Profile profile = activeProfile;
        if (profile != null) {
            var lent = DrivePack.marker(profile, settings);
            if (lent != null && !lent.usableBy(ProfileId.current(settings))) {
                Dialogs.info(this,
                        Lang.t("Збірка лише з профілем"),
                        Lang.t("Цю збірку скачано з Google Диска з доступом лише в профілі ")
                                + lent.owner() + Lang.t(". Увійдіть у нього у вкладці «Профіль», щоб грати."));
                return;
            }
        }
        // With no profile the global settings are used directly.
        Settings per = profile == null ? settings : profile.merge(settings);
        // The start time is also the key that Sessions.closed and the crash lookup use.
        long start = System.currentTimeMillis();

        UiProgress prog = new UiProgress();
        // Set here on the window's thread, before the worker starts. From this moment a second
        // press of the button cancels, and rebuildWindow, applyLook and premiumChanged refuse to
        // rebuild until it is cleared.
        running = prog;
        playButton.setText(Lang.t("СКАСУВАТИ"));
        playButton.setKind(Ui.Kind.SOFT);
        // -1 puts the bar into its indeterminate state until real byte counts arrive.
        bar.setValue(-1);

        Thread worker = new Thread(() -> {
            try {
                Account account = ensureFreshAccount(prog);
                // Room packs are kept as the room has them, so their mods are not updated.
                if (profile == null || profile.roomId.isBlank()) offerModUpdates(profile, per, prog);
                prog.checkCancelled();
                prog.status(Lang.t("Готуємо ") + entry.id());
                // ensureLoader may install a loader and return a different entry. The status lines
                // and the session keep the id of the entry that was picked.
                Installer.Prepared prepared = Installer.prepare(
                        ensureLoader(profile, entry, prog), index, per, prog);
                prog.checkCancelled();
                // The mods as they are at launch, for the session record.
                List<String> modsNow = Mods.list(per.resolvedGameDir());

                if (settings.worldBackupOnLaunch) {
                    prog.status(Lang.t("Пакуємо світ у бекап…"));
                    WorldBackups.beforeLaunch(per.resolvedGameDir(), settings.worldBackupKeep,
                            console::log);
                    prog.checkCancelled();
                }

                prepareSkin(profile, per, account);
                prog.checkCancelled();

                if (account != null) cloud.attest(account.name, per.resolvedGameDir());
                if (profile != null && !profile.roomId.isBlank()) {
                    // Room packs need the rooms mod.
                    ObviRa.install(per.resolvedGameDir(), profile.loaderKind(),
                            InstalledMods.gameVersion(profile), console::log);
                    // Blocks until the room says where to play. It is handed the progress so a
                    // cancel can end the wait.
                    RoomSession.Start into = roomSession.awaitStart(profile, prog);
                    if (!into.address().isBlank()) {
                        per.serverAddress = into.address();
                        per.serverPort = "";
                        console.log(Lang.t("Заходимо у світ кімнати: ") + into.address());
                    } else {
                        // No address means this launcher hosts the room's world.
                        per.serverAddress = "";
                        per.quickWorld = into.world();
                        per.roomHost = true;
                    }
                    prog.checkCancelled();
                }

                prog.status(Lang.t("Запускаємо ") + entry.id());

                // The exit handler needs the process, which only exists once the handler is passed
                // in — so it fills the holder and the closure reads it when the game is gone.
                Process[] ref = new Process[1];
                var perf = new renvotor.core.stats.Perf.Recorder();
                Process gameProcess = renvotor.core.GameRunner.launch(prepared, account, per, prog,
                        exit -> Ui.later(() -> {
                    // The window there is now, found as Launcher finds it: a rebuild since the
                    // launch has replaced this one.
                    MainWindow w = this;
                    for (java.awt.Frame f : java.awt.Frame.getFrames())
                        if (f instanceof MainWindow m && m.isDisplayable()) w = m;
                    // The handle first: everything below turns on whether a game is still running.
                    if (ref[0] != null) w.games.remove(ref[0]);
                    renvotor.core.stats.Sessions.closed(start);
                    w.recordPlaytime(profile, start);
                    w.recordSession(account, profile, entry, start, exit, modsNow, perf.result());
                    w.cloud.gameStopped();
                    if (profile != null && !profile.roomId.isBlank())
                        w.roomSession.stopped(profile);
                    // Only an unclean exit is looked into; a clean exit files no crash notice.
                    if (!exit.clean()) w.reportCrash(entry, per.resolvedGameDir(), start, exit.code());
                    // The launcher comes back to the front only when the last running game has
                    // closed.
                    if (w.games.isEmpty()) w.showAgain();
                    // A cloud backup after the last game closes, when enabled.
                    if (w.games.isEmpty() && settings.cloudAfterGame && CloudBackup.configured(settings))
                        w.cloudBackup(false);
                    w.bar.idle();
                    // The play state first, so the status line it writes does not cover how the game ended.
                    w.updatePlayState();
                    w.statusLabel.setText(exit.clean() ? Lang.t("Гру закрито")
                            : Lang.t("Гра завершилася із кодом ") + exit.code());
                }), perf);
                // The exit handler reads this holder later, on the window's thread. A game that
                // exits before this line finds it empty and removes nothing. The dead process is
                // then added below, and the removeIf in updatePlayState drops it on its next call.
                ref[0] = gameProcess;
                if (ProfileId.tracksStats(settings))
                    renvotor.core.stats.Sessions.opened(new Session(
                            ProfileId.current(settings), settings.profileName,
                            account == null ? "" : account.name,
                            profile == null ? "" : profile.id,
                            profile == null ? "" : profile.name, entry.id(),
                            profile == null ? LoaderKind.detect(entry.id()).name()
                                            : profile.loader,
                            start, 0, 0, modsNow, null));
                games.add(gameProcess);
                // Tell the room the game is up.
                if (profile != null && !profile.roomId.isBlank()) roomSession.started(profile);
                Ui.later(() -> cloud.gameStarted(entry.id(),
                        profile == null ? LoaderKind.detect(entry.id()).name() : profile.loader,
                        profile == null ? "" : profile.name));
                settings.markPlayed(entry.id());

                Ui.later(() -> {
                    // running is cleared only once the process exists. Until then the button still
                    // cancels, and a rebuild stays blocked.
                    running = null;
                    versionsPanel.markInstalled(entry.id());
                    bar.setValue(1);
                    bytesLabel.setText("");
                    playButton.setKind(Ui.Kind.PRIMARY);
                    // The play state counts the copies: «ГРА ЙДЕ» for one, «ІГОР: n» for more.
                    updatePlayState();
                    // closeOnLaunch goes through exit(), so a running server still triggers the
                    // stop confirmation.
                    if (per.closeOnLaunch) exit();
                    else if (per.hideOnLaunch) setExtendedState(JFrame.ICONIFIED);
                });
            } catch (Progress.Cancelled c) {
                // Release the room this launch may have claimed.
                if (profile != null && !profile.roomId.isBlank()) roomSession.stopped(profile);
                Ui.later(() -> {
                    running = null; bar.idle(); bytesLabel.setText(""); playButton.setKind(Ui.Kind.PRIMARY);
                    updatePlayState();
                    statusLabel.setText(Lang.t("Скасовано"));
                });
            } catch (Exception e) {
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                console.log(Lang.t("ПОМИЛКА: ") + msg);
                if (profile != null && !profile.roomId.isBlank()) roomSession.stopped(profile);
                Ui.later(() -> {
                    running = null; bar.idle(); bytesLabel.setText(""); playButton.setKind(Ui.Kind.PRIMARY);
                    updatePlayState();
                    statusLabel.setText(Lang.t("Помилка: ") + msg);
                    Dialogs.info(this, Lang.t("Не вдалося запустити"), msg);
                });
            }
        }, "launch");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Checks one version against the files the launcher knows it should have and puts back what has
     * gone missing or stopped matching.
     *
     * <p>Uses the launch button and progress, so it never runs beside a launch.</p>
     */
    private void verifyVersion(VersionEntry entry) {
        // verify and launch share running, the button and the bar, so only one of them runs at a
        // time.
        if (running != null) { console.log(Lang.t("Зачекайте — уже виконується інша операція.")); return; }

        UiProgress prog = new UiProgress();
        running = prog;
        playButton.setText(Lang.t("СКАСУВАТИ"));
        playButton.setKind(Ui.Kind.SOFT);
        bar.setValue(-1);
        showCard("console");

        Thread worker = new Thread(() -> {
            try {
                Downloader.VerifyResult out =
                        Installer.verify(entry, index, settings, prog, true);
                String summary = out.healthy()
                        ? Lang.t("Усі ") + out.checked() + Lang.t(" файлів на місці й не пошкоджені.")
                        : Lang.t("Перевірено ") + out.checked() + Lang.t(" файлів.\n")
                          + Lang.t("Бракувало: ") + out.missing() + "\n"
                          + Lang.t("Пошкоджених: ") + out.broken() + "\n"
                          + Lang.t("Перезавантажено: ") + out.repaired();
                // The dialog gets the multi-line summary; the console gets it on one line joined
                // by " · ".
                console.log(summary.replace("\n", "  ·  "));
                Ui.later(() -> {
                    running = null;
                    bar.setValue(1);
                    bytesLabel.setText("");
                    playButton.setKind(Ui.Kind.PRIMARY);
                    updatePlayState();
                    Dialogs.info(this, Lang.t("Перевірка ") + entry.id(), summary);
                });
            } catch (Progress.Cancelled c) {
                Ui.later(() -> {
                    running = null; bar.idle(); playButton.setKind(Ui.Kind.PRIMARY);
                    updatePlayState();
                    statusLabel.setText(Lang.t("Перевірку скасовано"));
                });
            } catch (Exception e) {
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                console.log(Lang.t("ПОМИЛКА перевірки: ") + msg);
                Ui.later(() -> {
                    running = null; bar.idle(); playButton.setKind(Ui.Kind.PRIMARY);
                    updatePlayState();
                    Dialogs.info(this, Lang.t("Не вдалося перевірити"), msg);
                });
            }
        }, "verify");
        worker.setDaemon(true);
        worker.start();
    }

    private int ramFor() {
        return activeProfile != null && activeProfile.ramMb > 0 ? activeProfile.ramMb : settings.ramMb;
    }

    /** Brings the launcher back to the front, restoring it if minimised. */
    public void showAgain() {
        setVisible(true);
        // Only the iconified bit is cleared, so a maximised window stays maximised. ICONIFIED |
        // MAXIMIZED_BOTH becomes MAXIMIZED_BOTH.
        setExtendedState(getExtendedState() & ~ICONIFIED);
        toFront();
        requestFocus();
    }

    // --- tray --------------------------------------------------------------

    private void installTray() {
        // Without a tray, tray stays null and popup() shows no balloons.
        if (!SystemTray.isSupported()) return;
        try {
            java.awt.PopupMenu menu = new java.awt.PopupMenu();
            var show  = new java.awt.MenuItem(Lang.t("Показати лаунчер"));
            show.addActionListener(e -> Ui.later(this::showAgain));
            var stop = new java.awt.MenuItem(Lang.t("Зупинити сервери"));
            stop.addActionListener(e -> {
                console.log(Lang.t("Зупиняємо сервери…"));
                // Blocking stops belong on their own thread.
                Thread t = new Thread(() -> servers.stopAll(30), "tray-stop");
                t.setDaemon(true);
                t.start();
            });
            var quit  = new java.awt.MenuItem(Lang.t("Вийти"));
            quit.addActionListener(e -> Ui.later(this::exit));
            menu.add(show); menu.add(stop); menu.addSeparator(); menu.add(quit);

            tray = new TrayIcon(trayImage(false), "RenvoTor", menu);
            tray.setImageAutoSize(true);
            tray.addActionListener(e -> Ui.later(this::showAgain));
            SystemTray.getSystemTray().add(tray);

            // The icon says whether a server is running, so the state is there without opening anything.
            timer(2000, e -> refreshTray()).start();
        } catch (Exception e) {
            console.log(Lang.t("Іконку в трей створити не вдалося: ") + e.getMessage());
        }
    }

    /** The title-bar bell that toggles quiet mode. */
    private final class QuietBell extends JComponent {
        private boolean hovered;

        QuietBell() {
            setOpaque(false);
            setPreferredSize(new Dimension(28, 22));
            setMaximumSize(new Dimension(28, 22));
            setMinimumSize(new Dimension(28, 22));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            refreshTip();
            addMouseListener(new java.awt.event.MouseAdapter() {
                @Override public void mouseEntered(java.awt.event.MouseEvent e) { hovered = true; repaint(); }
                @Override public void mouseExited(java.awt.event.MouseEvent e)  { hovered = false; repaint(); }
                @Override public void mousePressed(java.awt.event.MouseEvent e) {
                    // Saved at once, so quiet mode survives a crash or a rebuild.
                    settings.quietMode = !settings.quietMode;
                    settings.save();
                    refreshTip();
                    console.log(settings.quietMode
                            ? Lang.t("Тихий режим увімкнено.")
                            : Lang.t("Тихий режим вимкнено."));
                    repaint();
                }
            });
        }

        private void refreshTip() {
            setToolTipText(settings.quietMode
                    ? Lang.t("Тихий режим увімкнено — сповіщення мовчать")
                    : Lang.t("Вимкнути звуки й сповіщення"));
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            if (hovered) {
                g2.setColor(Theme.CARD_HOVER);
                g2.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 6, 6));
            }
            // A bell, struck through when quiet mode is on.
            int cx = getWidth() / 2;
            int cy = getHeight() / 2;
            g2.setColor(settings.quietMode ? Theme.TEXT_DIM : Theme.TEXT_SOFT);
            g2.setStroke(new BasicStroke(1.4f));
            // On the 28×22 bell, with cx = 14 and cy = 11: the dome is the top half of a 10 px
            // circle from 9,5, the rim is at y = 14, the clapper at y = 16, and the strike runs
            // from 7,17 to 21,4.
            g2.drawArc(cx - 5, cy - 6, 10, 10, 0, 180);
            g2.drawLine(cx - 5, cy - 1, cx - 6, cy + 3);
            g2.drawLine(cx + 5, cy - 1, cx + 6, cy + 3);
            g2.drawLine(cx - 6, cy + 3, cx + 6, cy + 3);
            g2.drawLine(cx - 1, cy + 5, cx + 1, cy + 5);
            if (settings.quietMode) {
                g2.setColor(Theme.DANGER);
                g2.drawLine(cx - 7, cy + 6, cx + 7, cy - 7);
            }
            g2.dispose();
        }
    }

    private void removeTray() {
        if (tray == null) return;
        try { SystemTray.getSystemTray().remove(tray); } catch (RuntimeException ignored) {}
        tray = null;
    }

    /** Only touches the icon image when the state actually changed, not on every two-second tick. */
    private void refreshTray() {
        if (tray == null) return;
        boolean any = servers.anyRunning();
        // The image is replaced only when the running state flips, not on every two-second tick.
        if (any == trayRunning) return;
        trayRunning = any;
        tray.setImage(trayImage(any));
        tray.setToolTip(any ? "RenvoTor — " + Lang.t("сервер працює") : "RenvoTor");
    }

    /** The launcher glyph with a status dot in the corner — accent-coloured when a server is running. */
    private static BufferedImage trayImage(boolean running) {
        // A fresh 32×32 ARGB copy is drawn on, so the status dot never lands on a shared icon
        // image.
        BufferedImage base = scaled(icon(32), 32);
        Graphics2D g = base.createGraphics();
        Theme.smooth(g);
        g.setColor(running ? Theme.ACCENT : Theme.alpha(Theme.INK, 210));
        // An 11 px dot at 20,20 fills the bottom-right corner, from pixel 20 to 31.
        g.fillOval(20, 20, 11, 11);
        g.setColor(Theme.INK);
        g.drawOval(20, 20, 11, 11);
        g.dispose();
        return base;
    }

    /** Keeps the inbox badge current and files notices from our own servers' output. */
    private void listenForNotices() {
        inbox.onChange(() -> Ui.later(() -> {
            for (NavButton b : nav) if ("inbox".equals(b.card)) b.setBadge(inbox.unread(currentOwner()));
        }));
        for (NavButton b : nav) if ("inbox".equals(b.card))
            b.setBadge(inbox.unread(currentOwner()));

        servers.onLine((id, line) -> {
            AntiCheat.line(servers, id, line, console::log);
            // Server health alerts.
            renvotor.core.ai.ServerWatch.line(servers, id, line, cloud::premiumTier,
                    (title, text) -> Ui.later(() -> file(Notice.message(title, text).goTo("server"))));
            ServerInstance server = servers.find(id);
            Notice n = ServerNotices.of(server == null ? id : server.name, line);
            if (n == null) return;
            // Answering the same request twice is as annoying as not answering it at all.
            if (n.waiting() && inbox.hasWaitingRequest(currentOwner(), n.code)) return;
            // Let the player know the request arrived.
            if (n.waiting()) tellPlayer(id, n.nick,
                    ServerNotices.replyLine(ServerNotices.Reply.GOT, currentOwner(), settings.profileName));
            file(n);
        });
    }

    /** The identity our notices are filed under. */
    private String currentOwner() { return ProfileId.current(settings); }

    /** Whispers one line to one player on a running server. */
    private void tellPlayer(String serverId, String nick, String text) {
        ServerProcess p = servers.running(serverId);
        if (p == null || !p.alive() || nick == null || nick.isBlank()) return;
        // Uses the server's tell command. A dead process or a blank nick sends nothing.
        p.send("tell " + nick + " " + text);
    }

    /** Reads our own friend requests and the answers to them from the game's log lines. */
    private void onGameLine(String line) {
        // Runs on the window's thread, since UiProgress.log hands each game line over with
        // Ui.later.
        if (roomSession != null) roomSession.onGameLine(line);
        // A request we just sent from inside the game.
        String sentTo = ServerNotices.sentIn(line);
        // Filed only once per recipient; a repeat of the same line is ignored.
        if (sentTo != null && inbox.sentTo(currentOwner(), sentTo) == null) {
            file(Notice.sent(sentTo,
                    Lang.t("Заявку в друзі надіслано"),
                    Lang.t("Ви попросилися в друзі до ") + sentTo
                            + Lang.t(". Чекаємо, що відповість господар сервера."))
                    .goTo("friends"));
            return;
        }
        ServerNotices.Answer a = ServerNotices.answerIn(line);
        if (a == null) return;
        Notice asked = inbox.sentTo(currentOwner(), a.code());
        if (asked == null) return;
        // A blank name shows only the code; otherwise name and code are separated by two spaces.
        String who = a.name().isBlank() ? a.code() : a.name() + "  " + a.code();
        switch (a.reply()) {
            case GOT -> inbox.replied(currentOwner(), asked, Notice.Answer.WAITING,
                        Lang.t("Заявку доставлено"),
                        Lang.t("Господар сервера отримав вашу заявку: ") + who);
            case ACCEPTED -> {
                inbox.replied(currentOwner(), asked, Notice.Answer.ACCEPTED,
                        Lang.t("Вашу заявку прийнято"), who + Lang.t(" тепер у ваших друзях."));
                // The friend is added only once, however often the acceptance line appears.
                if (!friends.has(currentOwner(), a.code()))
                    friends.add(currentOwner(), new renvotor.core.friends.Friend(a.code(), a.name(), "", ""));
                if (friendsPanel != null) friendsPanel.reload();
            }
            case DECLINED -> inbox.replied(currentOwner(), asked, Notice.Answer.DECLINED,
                    Lang.t("Заявку відхилено"), who + Lang.t(" відмовив."));
        }
        if (inboxPanel != null) inboxPanel.refreshLater();
    }

    /**
     * Files a notice for a game that exited with an error, with a diagnosis when one can be made,
     * unless the game's own log shows a clean shutdown.
     */
    private void reportCrash(VersionEntry entry, Path gameDir, long startedAt, int code) {
        // Give the game a moment to finish writing its report.
        Thread worker = new Thread(() -> {
            // Waits 1.2 s so the game can finish writing its crash report before it is read.
            try { Thread.sleep(1200); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            // An error exit code with a clean shutdown in the log files nothing.
            if (CrashReport.cleanShutdown(gameDir, startedAt))
                return;
            CrashReport.Diagnosis d = CrashReport.of(gameDir, startedAt);
            Ui.later(() -> {
                if (d == null) {
                    file(Notice.message(Lang.t("Гра завершилася з помилкою"),
                            entry.id() + Lang.t(" вийшла з кодом ") + code
                                    + Lang.t(". Подробиці — у вкладці «Консоль».")).goTo("console"));
                    return;
                }
                String mods = d.suspects().isEmpty() ? ""
                        : Lang.t("   Схоже на мод: ") + String.join(", ", d.suspects()) + ".";
                file(Notice.message(Lang.t("Гра впала: ") + d.title(), d.advice() + mods)
                        .goTo("crash", d.file().toString()));
                console.log((d.fromReport() ? Lang.t("Звіт про падіння: ") : Lang.t("Розібрано лог запуску: "))
                        + d.file());
                CrashDialog.show(this, d, gameDir, console::log);
            });
        }, "crash-report");
        worker.setDaemon(true);
        worker.start();
    }

    /** Things that keep our own servers running between sessions rather than answering one click. */
    private void tendServers() {
        servers.onStopped((server, clean) -> {
            // Only servers that stopped uncleanly and have auto-restart on are started again.
            if (clean || !server.autoRestart) return;
            Ui.later(() -> {
                console.log(Lang.t("Сервер «") + server.name + Lang.t("» упав — піднімаємо його знову."));
                file(Notice.message(Lang.t("Сервер піднімається знову"),
                        Lang.t("«") + server.name + Lang.t("» завершився сам, тож лаунчер ")
                                + Lang.t("запускає його заново — так налаштовано.")).goTo("server"));
                startServerQuietly(server);
            });
        });

        // Servers flagged to start with the launcher come up with it, once: a rebuilt window
        // does not start again a server the user has stopped since.
        for (ServerInstance server : servers.all()) {
            if (!rebuilt && server.startWithLauncher && !servers.isRunning(server.id)) {
                console.log(Lang.t("Запускаємо сервер разом із лаунчером: ") + server.name);
                startServerQuietly(server);
            }
        }

        // Due tasks are checked once a minute by one caretaker.
        Caretaker caretaker = new Caretaker(servers, console::log);
        caretaker.onRestart(server -> {
            ServerProcess process = servers.running(server.id);
            if (process == null) return;
            file(Notice.message(Lang.t("Сервер перезапускається"),
                    Lang.t("«") + server.name + Lang.t("» перезапускається за розкладом.")).goTo("server"));
            // Its own thread: stopping can take a minute.
            Thread t = new Thread(() -> {
                // Started again only after the stop returns, and back on the window's thread.
                process.stopAndWait(60);
                Ui.later(() -> startServerQuietly(server));
            }, "scheduled-restart");
            t.setDaemon(true);
            t.start();
        });
        timer(60_000, e -> caretaker.tick()).start();
        // Background activity in the progress bar.
        timer(250, e -> showActivity()).start();

        // Keeps the open session's record current.
        timer(60_000, e -> Sessions.touchOpen()).start();

        renvotor.core.server.InventoryWatch.start(servers);
    }

    private void startServerQuietly(ServerInstance server) {
        Thread t = new Thread(() -> {
            try {
                renvotor.core.server.ServerRunner.start(server, servers, index, settings,
                        new Progress() {
                            // Output goes to the console; byte progress is dropped, since this
                            // start has no progress bar.
                            public void status(String s) { console.log(s); }
                            public void bytes(long d, long t2) { }
                            public void log(String l) { console.log(l); }
                        });
                Ui.later(() -> { if (serversPanel != null) serversPanel.reload(); });
            } catch (Exception e) {
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                console.log(Lang.t("Сервер не запустився: ") + msg);
                Ui.later(() -> file(Notice.message(Lang.t("Сервер не запустився"),
                        server.name + " — " + msg).goTo("server")));
            }
        }, "server-auto");
        t.setDaemon(true);
        t.start();
    }

    // --- notices -----------------------------------------------------------

    /** Files a notice in the inbox and raises a tray balloon for it. */
    private void file(Notice n) {
        inbox.add(currentOwner(), n);
        if (inboxPanel != null) inboxPanel.refreshLater();
        popup(n.title, n.text);
    }

    /**
     * A tray balloon as well as the inbox entry, so a launcher sitting in the corner of the screen
     * still gets noticed. Skipped when tray notices are off or quiet mode is on.
     */
    private void popup(String title, String text) {
        if (tray == null || !settings.trayNotices || settings.quietMode) return;
        try {
            // Tags are stripped and the text is cut to 200 characters. Example: a 250-character
            // text shows its first 200 followed by "…".
            String plain = text == null ? "" : text.replaceAll("<[^>]+>", " ").trim();
            tray.displayMessage(title, plain.length() > 200 ? plain.substring(0, 200) + "…" : plain,
                    TrayIcon.MessageType.INFO);
        } catch (RuntimeException ignored) {}
    }

    // --- shortcuts ---------------------------------------------------------

    private void installHotkeys(JComponent root) {
        // The platform's menu key: Ctrl on Windows and Linux, Command on macOS.
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        hotkey(root, KeyStroke.getKeyStroke(KeyEvent.VK_K, mask), this::quickSearch);
        hotkey(root, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, mask), () -> {
            // Only when the button is enabled, so the shortcut cannot start what the button would
            // refuse.
            if (playButton.isOn()) onPlayPressed();
        });
        for (int i = 0; i < 9; i++) {
            final int idx = i;
            // VK_1 to VK_9 are consecutive key codes, so i = 0..8 maps to keys 1..9.
            hotkey(root, KeyStroke.getKeyStroke(KeyEvent.VK_1 + i, mask), () -> {
                if (idx < nav.size()) showCard(nav.get(idx).card);
            });
        }
    }

    private static void hotkey(JComponent root, KeyStroke ks, Runnable action) {
        // The action key comes from the keystroke's text, so each stroke gets its own action.
        String key = "hotkey-" + ks;
        // WHEN_IN_FOCUSED_WINDOW fires whichever component in the window has focus.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, key);
        root.getActionMap().put(key, new javax.swing.AbstractAction() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { action.run(); }
        });
    }

    /** Everything worth jumping to: sections, profiles and servers by name. */
    private void quickSearch() {
        List<QuickSearch.Item> all = new ArrayList<>();
        String sec = Lang.t("вкладка");
        for (NavButton b : nav) all.add(new QuickSearch.Item(b.text, sec, () -> showCard(b.card)));
        String prof = Lang.t("збірка");
        for (Profile p : profiles.sorted()) {
            all.add(new QuickSearch.Item(Lang.t("Грати: ") + p.name, prof, () -> {
                pickProfile(p); showCard("home"); onPlayPressed();
            }));
            all.add(new QuickSearch.Item(p.name, prof, () -> { showCard("profiles"); pickProfile(p); }));
        }
        String srv = Lang.t("сервер");
        for (ServerInstance s : servers.sorted()) all.add(new QuickSearch.Item(s.name, srv, () -> showCard("server")));

        // Asking the AI helper is offered once at least three characters are typed.
        QuickSearch.show(this, all, typed -> typed.length() < 3 ? java.util.List.of()
                : java.util.List.of(new QuickSearch.Item(Lang.t("Спитати ШІ: ") + typed,
                        Lang.t("помічник"), () -> { showCard("ai"); if (aiPanel != null) aiPanel.ask(typed); })));
    }

    // --- calendar and scheduled backups ------------------------------------

    /** Files a notice for every calendar event that is due, once a minute. */
    private void watchCalendar() {
        Timer tick = timer(60_000, e -> {
            long now = System.currentTimeMillis();
            for (Event ev : events.due(currentOwner(), now)) {
                String where = ev.server.isBlank() ? "" : "  ·  " + ev.server;
                file(Notice.message(ev.kind.title() + ": " + ev.title,
                        CalendarPanel.when(ev) + "  ·  " + CalendarPanel.left(ev, now) + where)
                        .goTo("calendar"));
            }
            if (calendarPanel != null) calendarPanel.reload();
        });
        // The first reminder check comes five seconds after start rather than a full minute.
        tick.setInitialDelay(5_000);
        tick.start();
    }

    /** Only one cloud backup runs at a time. */
    private static volatile boolean cloudRunning;
    /** A backup that produced nothing is reported only once. */
    private static volatile boolean cloudWarned;

    /** Checks every ten minutes, while no game is running, whether a scheduled cloud backup is due. */
    private void watchCloudBackup() {
        Timer tick = timer(10 * 60_000, e -> {
            if (games.isEmpty() && CloudBackup.due(settings, System.currentTimeMillis()))
                cloudBackup(false);
        });
        // The first check comes two minutes after start, then every ten minutes. It is skipped
        // while any game runs.
        tick.setInitialDelay(2 * 60_000);
        tick.start();
    }

    /**
     * Runs the copying off the window's thread, since copying a profile can take a minute on a real
     * pack. {@code manual} is true when the user asked for it and should see the result.
     */
    private void cloudBackup(boolean manual) {
        if (cloudRunning) {
            if (manual) Dialogs.info(this, Lang.t("Бекап у хмару"), Lang.t("Бекап уже йде — зачекайте, поки він закінчиться."));
            return;
        }
        if (!CloudBackup.configured(settings)) {
            if (manual) Dialogs.info(this, Lang.t("Бекап у хмару"),
                    Lang.t("Спершу вкажіть теку хмари, яка є на цьому комп'ютері."));
            return;
        }
        // A Drive backup needs a signed-in profile.
        boolean viaDrive = CloudBackup.toDrive(settings);
        if (viaDrive && !cloud.signedIn()) {
            if (manual) {
                Dialogs.info(this, Lang.t("Бекап у хмару"),
                        Lang.t("Для бекапу на Google Диск увійдіть у профіль і підключіть Диск у вкладці «Google Диск»."));
                showCard("drive");
            }
            return;
        }

        // Set on the window's thread before the worker starts. Two quick calls cannot both pass
        // the check above.
        cloudRunning = true;
        console.log(viaDrive ? Lang.t("Бекап світів на Google Диск розпочато…")
                             : Lang.t("Хмарний бекап розпочато…"));
        Thread worker = new Thread(() -> {
            CloudBackup.Result res = CloudBackup.run(settings, profiles, servers,
                    viaDrive ? new Drive(cloud) : null, console::log);
            // Cleared on the worker as soon as the run returns, before the results reach the
            // window.
            cloudRunning = false;
            Ui.later(() -> {
                // Every error, not just a count.
                for (String err : res.errors()) console.log(Lang.t("Хмарний бекап: ") + err);
                String line = Lang.t("Покладено архівів: ") + res.copied()
                        + Lang.t("   ·   без змін: ") + res.unchanged()
                        + (res.errors().isEmpty() ? "" : Lang.t("   ·   помилок: ") + res.errors().size());
                if (manual) {
                    Dialogs.info(this, Lang.t("Бекап у хмару"),
                            line + (res.errors().isEmpty() ? "" : "\n\n" + String.join("\n", res.errors())));
                    return;
                }
                // A partial failure is always reported; a backup that produced nothing at all only
                // the first time.
                boolean total = res.copied() == 0 && res.unchanged() == 0;
                // Errors are filed every time a backup partly worked. When nothing was copied or
                // found unchanged, the notice is filed only until the first such report. Example:
                // copied 0, unchanged 0, two errors: a notice the first time, silence after.
                if (!res.errors().isEmpty() && !(total && cloudWarned))
                    file(Notice.message(Lang.t("Хмарний бекап із помилками"),
                            line + "\n" + String.join("\n", res.errors())).goTo(viaDrive ? "drive" : "settings"));
                if (!res.errors().isEmpty() && total) cloudWarned = true;
            });
        }, "cloud-backup");
        worker.setDaemon(true);
        worker.start();
    }

    private void followTheLook() {
        applyLook();
        // The previous look timer is stopped and removed from the list, so repeated look changes
        // neither stack timers nor grow the list.
        if (lookTimer != null) { lookTimer.stop(); timers.remove(lookTimer); lookTimer = null; }
        // A static theme needs no periodic check.
        if (!settings.dynamicTheme) return;

        // Re-check the look every five minutes.
        lookTimer = timer(300_000, e -> {
            if (look.stale(System.currentTimeMillis())) look.refreshAsync(_t -> Ui.later(this::applyLook));
            applyLook();
        });
        lookTimer.start();

        // Fetch the weather now when there is none yet.
        if (look.needsWeather()) look.refreshAsync(_t -> Ui.later(this::applyLook));
    }

    /** The accent and glow the window was last built with. */
    private String builtWith = "";

    private void applyLook() {
        Mood mood = Mood.withScene(settings.dynamicTheme ? look.mood() : Mood.plain(settings.accent,
                Theme.usable(settings.theme).glow()), settings.weatherScene);
        boolean changed = Theme.applyMood(mood);
        // While the window is still being built there is nothing to rebuild; just remember the colours.
        if (!ready) { builtWith = mood.accent() + "/" + mood.glow().getRGB(); return; }
        // False means the mood matched what was already on screen.
        if (!changed) return;
        // Parts the window painted itself only take new colours when it is built again, so rebuild
        // only when the colours actually changed.
        String key = mood.accent() + "/" + mood.glow().getRGB();
        // The same colours as the window on screen need no rebuild, even if the mood's other parts
        // changed.
        if (key.equals(builtWith)) return;
        builtWith = key;
        console.log(Lang.t("Оформлення змінилося: ") + mood.title());
        if (running == null) rebuildWindow();
    }

    private Timer lookTimer;

    /** Adds the session's playing time to the profile it was played under. */
    private void recordPlaytime(Profile played, long startedAt) {
        if (played == null) return;
        // Clamped at zero so a clock set backwards during play never subtracts time.
        long seconds = Math.max(0, (System.currentTimeMillis() - startedAt) / 1000);
        played.playSeconds += seconds;
        played.lastPlayed = System.currentTimeMillis();
        profiles.save();
        profilesPanel.reload();
    }

    /** Records the finished session for the statistics. */
    private void recordSession(Account account, Profile played, VersionEntry entry,
                               long startedAt, renvotor.core.GameRunner.Exit exit, List<String> mods,
                               Perf perf) {
        if (!ProfileId.tracksStats(settings)) return;
        long seconds = Math.max(0, (System.currentTimeMillis() - startedAt) / 1000);
        // A clean exit is recorded as code 0 whatever the process returned.
        int code = exit.clean() ? 0 : exit.code();
        sessions.append(new Session(
                ProfileId.current(settings), settings.profileName,
                account == null ? "" : account.name,
                played == null ? "" : played.id,
                played == null ? "" : played.name,
                entry == null ? "" : entry.id(),
                played == null ? LoaderKind.detect(entry == null ? "" : entry.id()).name()
                               : played.loader,
                startedAt, seconds, code, mods, perf));
        if (statsPanel != null) statsPanel.reload();
    }

    /** Refreshes an expired Microsoft login before the launch. */
    private Account ensureFreshAccount(UiProgress prog) throws Exception {
        Account active = accounts.active();
        if (active == null) throw new IllegalStateException(Lang.t("Не вибрано акаунт"));
        if (active.isMicrosoft() && active.tokenExpired()) {
            prog.status(Lang.t("Продовжуємо сесію Microsoft…"));
            // The refreshed account replaces the expired one in the list. The panel and chip are
            // updated on the window's thread.
            Account fresh = new MicrosoftAuth(settings.msClientId).refresh(active, prog::status);
            accounts.remove(active);
            accounts.add(fresh);
            Ui.later(() -> { accountsPanel.reload(); refreshAccountChip(); });
            return fresh;
        }
        return active;
    }

    // --- Progress bridge to the UI thread ----------------------------------

    private final class UiProgress implements Progress {
        volatile boolean cancel;
        private long lastPost;

        @Override public void status(String text) { Ui.later(() -> statusLabel.setText(text)); }

        @Override public void bytes(long done, long total) {
            long now = System.currentTimeMillis();
            // Posts at most one update every 90 ms, but the final call with done == total always
            // gets through so the bar ends full.
            if (now - lastPost < 90 && done < total) return;   // At most one update every 90 ms, except the last.
            lastPost = now;
            Ui.later(() -> {
                // A total of zero or less means the size is unknown, so the bar shows no fraction.
                if (total > 0) {
                    bar.setValue((float) done / total);
                    bytesLabel.setText(Theme.humanBytes(done) + " / " + Theme.humanBytes(total));
                } else {
                    bar.setValue(-1);
                    bytesLabel.setText("");
                }
            });
        }

        @Override public void log(String line) { console.log(line); Ui.later(() -> onGameLine(line)); }

        @Override public boolean cancelled() { return cancel; }
    }

    // --- icon --------------------------------------------------------------

    /** The icon raster, looked up once. */
    private static BufferedImage iconSource;
    private static boolean        iconChecked;

    /** The launcher glyph at the requested size, from the raster when there is one. */
    static BufferedImage icon(int size) {
        BufferedImage source = iconImage();
        if (source == null) return drawIcon(size);
        return shrink(source, size);
    }

    /** Resamples by repeated halving rather than one large jump, which keeps more detail. */
    static BufferedImage shrink(BufferedImage source, int size) {
        BufferedImage out = source;
        int w = source.getWidth();
        // Example: a 512 px source for size 32 halves to 256, 128, 64 and 32, then returns as is.
        // For size 22 it stops at 32 and scales once more to 22. A source smaller than twice the
        // size goes straight to one scale, which may enlarge it.
        while (w / 2 >= size) {
            w /= 2;
            out = scaled(out, w);
        }
        return out == source ? scaled(out, size) : out.getWidth() == size ? out : scaled(out, size);
    }

    private static BufferedImage scaled(BufferedImage source, int size) {
        // ARGB keeps the icon's transparent corners.
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(source, 0, 0, size, size, null);
        g.dispose();
        return out;
    }

    /** The brand mark at the left edge of the title bar. */
    private static final class Logo extends JComponent {
        private final int size;
        private BufferedImage cached;

        Logo(int size) {
            this.size = size;
            Dimension d = new Dimension(size, size);
            setPreferredSize(d);
            setMinimumSize(d);
            setMaximumSize(d);
            setOpaque(false);
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            // On a scaled display the image is rendered at device pixels and drawn without further
            // scaling, so the mark stays sharp.
            double scale = g2.getTransform().getScaleX();
            // Recomputed on every paint, since the window can move to a screen with another scale.
            int px = Math.max(1, (int) Math.round(size * scale));
            if (cached == null || cached.getWidth() != px) cached = MainWindow.icon(px);
            int dy = (getHeight() - size) / 2;
            AffineTransform point = g2.getTransform();
            // The transform is replaced with a translation rounded to whole device pixels. The
            // image is drawn 1:1 with no further scaling; dy is multiplied by the scale because
            // this translation is in device pixels.
            g2.setTransform(AffineTransform.getTranslateInstance(Math.round(point.getTranslateX()),
                    Math.round(point.getTranslateY() + dy * scale)));
            g2.drawImage(cached, 0, 0, null);
            g2.dispose();
        }
    }

    /** A file beside the application, whichever way it was started, or null when unknown. */
    private static Path besideApp(String name) {
        // Set by jpackage for installed copies.
        String app = System.getProperty("jpackage.app-path", "");
        if (!app.isBlank() && Path.of(app).getParent() != null)
            return Path.of(app).getParent().resolve(name);
        try {
            // The code source is the jar file, or the classes directory when run unpacked. A
            // directory is used as is, and a jar is replaced by its folder.
            Path here = Path.of(MainWindow.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            Path dir = Files.isDirectory(here) ? here : here.getParent();
            return dir == null ? null : dir.resolve(name);
        } catch (Exception | NoClassDefFoundError unresolvable) {
            return null;
        }
    }

    private static synchronized BufferedImage iconImage() {
        if (iconChecked) return iconSource;
        // Marked as checked before the lookup, so a failing read is not retried on every call.
        iconChecked = true;
        // First beside the application, then the copy inside the jar.
        Path file = besideApp("icon.png");
        if (file != null && Files.isReadable(file)) {
            try { iconSource = ImageIO.read(file.toFile()); } catch (Exception ignored) {}
        }
        if (iconSource == null) {
            try (var in = MainWindow.class.getResourceAsStream("/renvotor/icon.png")) {
                if (in != null) iconSource = ImageIO.read(in);
            } catch (Exception ignored) {}
        }
        return iconSource;
    }

    /** Fallback drawing, used only when the raster is missing. */
    private static BufferedImage drawIcon(int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Theme.smooth(g);
        g.setPaint(new GradientPaint(0, 0, Theme.ACCENT, size, size, Theme.ACCENT_2));
        g.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, size, size, size * 0.3f, size * 0.3f));
        g.setColor(Theme.INK);
        g.setFont(Theme.H1.deriveFont(Font.BOLD, size * 0.5f));
        FontMetrics fm = g.getFontMetrics();
        String t = "TC";
        // Centres the text: the baseline sits half the spare height down plus the ascent.
        g.drawString(t, (size - fm.stringWidth(t)) / 2f, (size - fm.getHeight()) / 2f + fm.getAscent());
        g.dispose();
        return img;
    }

    // --- inner view classes ------------------------------------------------

    /** One tab in the sidebar. */
    private final class NavButton extends JComponent {
        private final String text;
        private final String card;
        private boolean active;
        private boolean hovered;
        /** Unread things waiting behind this entry; zero draws nothing. */
        private int badge;
        /** True when this view needs a linked account — drawn with a small lock. */
        boolean locked;

        NavButton(String text, String card) {
            this.text = text;
            this.card = card;
            setOpaque(false);
            setPreferredSize(new Dimension(172, 40));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new java.awt.event.MouseAdapter() {
                @Override public void mouseEntered(java.awt.event.MouseEvent e) { hovered = true; repaint(); }
                @Override public void mouseExited(java.awt.event.MouseEvent e)  { hovered = false; repaint(); }
                @Override public void mousePressed(java.awt.event.MouseEvent e) { showCard(card); }
            });
        }

        void setActive(boolean value) { active = value; repaint(); }

        void setBadge(int n) {
            if (badge == n) return;
            badge = n;
            repaint();
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            int w = getWidth();
            int h = getHeight();

            if (active) {
                // A soft field plus a bright bar down the edge.
                g2.setColor(Theme.alpha(Theme.ACCENT, 30));
                g2.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, w, h, 10, 10));
                g2.setPaint(new GradientPaint(0, 0, Theme.ACCENT, 0, h, Theme.ACCENT_2));
                g2.fill(new java.awt.geom.RoundRectangle2D.Float(0, 9, 3, h - 18, 3, 3));
            } else if (hovered) {
                g2.setColor(Theme.alpha(Theme.CARD_HOVER, 190));
                g2.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, w, h, 10, 10));
            }

            g2.setFont(active ? Theme.BODY_B : Theme.BODY);
            g2.setColor(active ? Theme.TEXT : hovered ? Theme.TEXT_SOFT : Theme.TEXT_DIM);
            FontMetrics fm = g2.getFontMetrics();
            int textX = 16;
            if (Theme.ICONS != null) {
                // String.hashCode is fixed by the language, so each card gets the same icon on
                // every run.
                EventIcons.paint(g2, Theme.ICONS, card.hashCode(), 12f, (h - 18) / 2f, 18f);
                textX = 38;
            }
            g2.drawString(text, textX, (h - fm.getHeight()) / 2f + fm.getAscent());

            if (locked) {
                // A padlock, drawn rather than typed so it looks the same everywhere.
                int lx = w - 22, ly = h / 2;
                g2.setColor(Theme.TEXT_DIM);
                g2.setStroke(new BasicStroke(1.6f));
                g2.draw(new java.awt.geom.Arc2D.Float(lx - 4, ly - 8, 8, 9, 0, 180, java.awt.geom.Arc2D.OPEN));
                g2.drawLine(lx - 4, ly - 3, lx - 4, ly - 1);
                g2.drawLine(lx + 4, ly - 3, lx + 4, ly - 1);
                g2.fill(new java.awt.geom.RoundRectangle2D.Float(lx - 6, ly - 1, 12, 9, 3, 3));
            }

            if (badge > 0) {
                // More than 99 shows as "99+" so the badge keeps a sane width.
                String n = badge > 99 ? "99+" : String.valueOf(badge);
                g2.setFont(Theme.SMALL_B);
                FontMetrics bf = g2.getFontMetrics();
                // The pill is at least 20 px wide, or the text width plus 6 px on each side.
                int bw = Math.max(20, bf.stringWidth(n) + 12);
                int bx = w - bw - 12;
                int by = (h - 18) / 2;
                g2.setColor(Theme.ACCENT);
                g2.fill(new java.awt.geom.RoundRectangle2D.Float(bx, by, bw, 18, 9, 9));
                g2.setColor(Theme.INK);
                g2.drawString(n, bx + (bw - bf.stringWidth(n)) / 2f,
                        by + (18 - bf.getHeight()) / 2f + bf.getAscent());
            }
            g2.dispose();
        }
    }

    /** Shows the active account, or a prompt to add one. */
    private static final class AccountChip extends JComponent {
        private Account account;
        private BufferedImage avatar;

        AccountChip() {
            setOpaque(false);
            setPreferredSize(new Dimension(220, 60));
            setMaximumSize(new Dimension(220, 60));
        }

        void set(Account a) {
            account = a;
            // Avatars.get may have nothing yet. The callback stores the image once it arrives and
            // repaints.
            avatar = a == null ? null : Avatars.get(a, 42, img -> { avatar = img; repaint(); });
            repaint();
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            int w = getWidth(), h = getHeight();
            g2.setColor(Theme.alpha(Theme.CARD, 190));
            g2.fill(new java.awt.geom.RoundRectangle2D.Float(0, 0, w, h, 12, 12));
            g2.setColor(Theme.LINE);
            g2.draw(new java.awt.geom.RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, 12, 12));

            int ax = 9, ay = (h - 42) / 2;
            if (avatar != null) {
                g2.drawImage(avatar, ax, ay, null);
            } else {
                g2.setColor(Theme.alpha(Theme.ACCENT, 40));
                g2.fill(new java.awt.geom.RoundRectangle2D.Float(ax, ay, 42, 42, 12, 12));
                g2.setColor(Theme.ACCENT);
                g2.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.drawLine(ax + 21, ay + 13, ax + 21, ay + 29);
                g2.drawLine(ax + 13, ay + 21, ax + 29, ay + 21);
            }

            // Two lines, each held to the width it is given.
            int tx = ax + 42 + 9, maxTextW = w - tx - 10;
            g2.setFont(Theme.H3);
            g2.setColor(Theme.TEXT);
            g2.drawString(Theme.ellipsis(g2, account == null ? Lang.t("Немає акаунта") : account.name, maxTextW),
                    tx, h / 2f - 2);

            g2.setFont(Theme.SMALL);
            g2.setColor(account != null && account.isMicrosoft() ? Theme.ACCENT_2 : Theme.TEXT_DIM);
            String sub = account == null ? Lang.t("натисніть, щоб додати")
                       : account.isMicrosoft() ? "Microsoft" : Lang.t("офлайн");
            // Shrinks before it cuts, since translations may run longer.
            float fs = g2.getFont().getSize2D();
            // The font shrinks in 0.5 pt steps down to 9 pt before the ellipsis cuts what is left.
            while (fs > 9f && g2.getFontMetrics().stringWidth(sub) > maxTextW)
                g2.setFont(g2.getFont().deriveFont(fs -= 0.5f));
            g2.drawString(Theme.ellipsis(g2, sub, maxTextW), tx, h / 2f + 14);
            g2.dispose();
        }
    }
}
