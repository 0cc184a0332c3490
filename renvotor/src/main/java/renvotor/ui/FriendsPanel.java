/*
 * Builds the Friends tab: a header with the friend count, copy and add buttons and a sign-in note,
 * then a scrollable column of friend cards for the current profile number. reload() rebuilds the
 * whole column from the friends store, and it runs at construction, after each add, edit or
 * remove, and whenever the optional cloud sync reports a change. A 2-second Swing timer refreshes
 * only the status line of each card while the tab is showing; addNotify and removeNotify start and
 * stop it. Each card's status prefers presence on the user's own servers (by nick), then cloud
 * presence, then local play time or the date the friend was added.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import renvotor.core.ProfileId;
import renvotor.core.Settings;
import renvotor.core.cloud.Cloud;
import renvotor.core.cloud.CloudSync;
import renvotor.core.friends.Friend;
import renvotor.core.friends.Friends;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.Servers;
import renvotor.core.stats.GameStats;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Вкладка «Друзі».
 */
public final class FriendsPanel extends JComponent {

    /**
     * Friend records are kept per profile number: of, has, add and remove all take the current
     * profile number, and save() persists edits made in place.
     */
    private final Friends friends;
    private final Servers servers;
    private final Settings settings;
    private final Consumer<String> log;
    /**
     * May be null; every use in this class checks for null first, so the tab also works without
     * cloud sync.
     */
    private final CloudSync cloud;

    /**
     * Holds cards, hint cards and spacing struts; refreshStatuses picks out only the Card
     * children.
     */
    private final JPanel list = new JPanel();
    private final JLabel note = new JLabel();
    private final JLabel counter = new JLabel();

    /**
     * Swing timers fire on the event thread, so refreshStatuses can touch labels directly; the
     * isShowing check skips work while another tab is in front.
     */
    private final Timer poll =
        new Timer(2000, e -> { if (isShowing()) refreshStatuses(); });

    public FriendsPanel(Friends friends, Servers servers, Settings settings,
                        CloudSync cloud, Consumer<String> log) {
        this.friends = friends;
        this.servers = servers;
        this.settings = settings;
        this.cloud = cloud;
        this.log = log;

        setOpaque(false);
        setLayout(new BorderLayout(0, 14));
        add(header(), BorderLayout.NORTH);

        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        // Placing the list in NORTH of a BorderLayout gives it only its preferred height, so a few
        // cards stay at the top instead of stretching over the whole scroll viewport.
        top.add(list, BorderLayout.NORTH);
        add(Ui.scroll(top), BorderLayout.CENTER);

        // The first fill happens before the cloud listener is registered, so the tab is populated
        // even if the cloud never reports a change.
        reload();
        // The callback only schedules reload through Ui.later instead of rebuilding the list
        // inside the cloud callback itself.
        if (cloud != null) cloud.onChange(() -> Ui.later(this::reload));
    }

    private JComponent header() {
        JPanel wrap = new JPanel();
        wrap.setOpaque(false);
        wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        // Capping the height at 46 stops the vertical BoxLayout of wrap from stretching the title
        // row when extra space is available.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));

        JLabel title = new JLabel(Lang.t("Друзі"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        row.add(title);
        row.add(Box.createHorizontalStrut(12));

        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        row.add(counter);

        row.add(Box.createHorizontalGlue());

        Ui.Btn copy = new Ui.Btn(Lang.t("Копіювати мій номер"), Ui.Kind.SOFT, this::copyMine);
        copy.fixed(220, 40).font(Theme.SMALL_B);
        row.add(copy);
        row.add(Box.createHorizontalStrut(10));
        Ui.Btn add = new Ui.Btn(Lang.t("Додати друга"), Ui.Kind.PRIMARY, this::addFriend);
        add.fixed(180, 40);
        row.add(add);
        row.setAlignmentX(LEFT_ALIGNMENT);
        wrap.add(row);

        wrap.add(Box.createVerticalStrut(8));
        note.setFont(Theme.SMALL);
        note.setForeground(Theme.TEXT_DIM);
        note.setAlignmentX(LEFT_ALIGNMENT);
        wrap.add(note);
        return wrap;
    }

    // ------------------------------------------------------------- сам список

    /** Перемалювати список. Викликається і після змін, і з onChange. */
    public void reload() {
        // The note is recomputed on every reload because the cloud sign-in state it depends on can
        // change between reloads.
        note.setText(noteText());
        list.removeAll();

        // A blank number means no profile is signed in; the three-way branch below depends on this
        // check.
        String mine = ProfileId.current(settings);
        List<Friend> rows = friends.of(mine);
        // With three friends the counter reads "3" followed by the translated suffix; with none it
        // is emptied rather than showing zero.
        counter.setText(rows.isEmpty() ? "" : rows.size() + Lang.t(" шт."));

        if (mine.isBlank()) {
            list.add(hint(
                Lang.t("Спершу увійдіть у профіль"),
                Lang.t("Номер профілю видається після входу поштою у вкладці «Профіль». ")
                    + Lang.t("Саме цим номером обмінюються друзі.")));
        } else if (rows.isEmpty()) {
            list.add(hint(
                Lang.t("Друзів поки немає"),
                Lang.t("Натисніть «Додати друга» і впишіть номер, який він вам дав. ")
                    + Lang.t("Свій номер можна скопіювати кнопкою вгорі.")));
        } else {
            for (Friend f : rows) {
                list.add(new Card(f));
                // A strut follows every card, including the last one, giving 8 px gaps in the
                // vertical BoxLayout.
                list.add(Box.createVerticalStrut(8));
            }
        }
        // After removeAll and add on a container that is already visible, revalidate and repaint
        // are required, or the old rows would stay on screen.
        list.revalidate();
        list.repaint();
    }

    /** Заглушка замість списку. */
    private JComponent hint(String head, String body) {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        card.setAlignmentX(LEFT_ALIGNMENT);
        // The 108 px maximum height keeps the hint card from growing to fill the column in
        // BoxLayout.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 108));

        JLabel h = new JLabel(head);
        h.setFont(Theme.H3);
        h.setForeground(Theme.TEXT);
        h.setAlignmentX(LEFT_ALIGNMENT);
        card.add(h);
        card.add(Box.createVerticalStrut(8));

        // A JLabel wraps HTML text only when the body has a fixed width, so 640px turns the hint
        // into a wrapped paragraph.
        JLabel b = new JLabel("<html><body style='width:640px'>" + body + "</body></html>");
        b.setFont(Theme.BODY);
        b.setForeground(Theme.TEXT_SOFT);
        b.setAlignmentX(LEFT_ALIGNMENT);
        card.add(b);
        return card;
    }

    private String noteText() {
        // The choice depends on both a non-null cloud and an active sign-in; both variants are
        // HTML bodies 820px wide, so they wrap under the header.
        if (cloud != null && cloud.signedIn()) {
            return Lang.t("<html><body style='width:820px'>"
                + "Друзі синхронізуються з кабінетом на сайті: ")
                + Lang.t("записаний тут друг отримає заявку, а прийняті заявки з'являються тут самі. ")
                + Lang.t("Статус «у грі» видно, хоч би на якому комп'ютері друг грав."
                + "</body></html>");
        }
        return Lang.t("<html><body style='width:820px'>"
            + "Увійдіть поштою у вкладці «Профіль» — ")
            + Lang.t("тоді друзі синхронізуються з кабінетом на сайті, заявка йде другові в лаунчер, ")
            + Lang.t("а статус «у грі» видно, хоч би на якому комп'ютері друг грав."
                + "</body></html>");
    }

    /** Раз на дві секунди перемалювати лише рядки — без перестворення карток. */
    private void refreshStatuses() {
        // Hint cards and struts are skipped, and existing Card objects are refreshed in place
        // rather than rebuilt.
        for (Component c : list.getComponents()) {
            if (c instanceof Card card) card.refresh();
        }
    }

    // ------------------------------------------------------------- дії

    private void copyMine() {
        String mine = ProfileId.current(settings);
        // Without a signed-in profile there is no number to share, so an info dialog replaces the
        // copy action.
        if (mine.isBlank()) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                Lang.t("Номера ще немає"),
                Lang.t("Увійдіть поштою у вкладці «Профіль» — і номер з'явиться."));
            return;
        }
        OS.copyToClipboard(mine);
        // The copied number is echoed to the log callback as confirmation.
        log.accept(Lang.t("Ваш номер профілю скопійовано: ") + mine);
    }

    private void addFriend() {
        String mine = ProfileId.current(settings);
        // Friends are stored per profile number, so adding is refused until a profile exists.
        if (mine.isBlank()) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                Lang.t("Спершу увійдіть у профіль"),
                Lang.t("Номер профілю видається після входу поштою у вкладці «Профіль». ")
                    + Lang.t("Саме цим номером обмінюються друзі."));
            return;
        }
        // FriendDialog receives a duplicate test and returns null when cancelled; the null second
        // argument means a new entry rather than an edit.
        Friend f = FriendDialog.show(SwingUtilities.getWindowAncestor(this), null,
            code -> friends.has(mine, code));
        if (f == null) return;
        friends.add(mine, f);
        log.accept(Lang.t("Друга додано: ") + f.title() + "  " + f.code);
        // The local record is always saved; the cloud is told about the new code only while signed
        // in.
        if (cloud != null && cloud.signedIn()) cloud.friendAdded(f.code);
        reload();
    }

    private void editFriend(Friend original) {
        String mine = ProfileId.current(settings);
        Friend edited = FriendDialog.show(SwingUtilities.getWindowAncestor(this), original,
            code -> !code.equalsIgnoreCase(original.code) && friends.has(mine, code));
        if (edited == null) return;

        // Номер теж можна поправити.
        original.code = edited.code;
        original.name = edited.name;
        original.nick = edited.nick;
        original.note = edited.note;
        friends.save();
        reload();
    }

    private void removeFriend(Friend f) {
        // Computed once so the confirmation text and the later cloud call use the same sign-in
        // state.
        boolean synced = cloud != null && cloud.signedIn();
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
            Lang.t("Прибрати з друзів?"),
            f.title() + "  " + f.code
                + (synced
                ? Lang.t("\nДружба зникне в кабінеті в обох — друг теж перестане бачити вас.")
                : Lang.t("\nЗапис зникне лише у вас.")),
            Lang.t("Прибрати"))) return;
        // Removal happens only after the user confirms; a declined dialog returns above with
        // nothing changed.
        friends.remove(ProfileId.current(settings), f);
        if (synced) cloud.friendRemoved(f.code);
        log.accept(Lang.t("Друга прибрано: ") + f.title());
        reload();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The timer runs only while the panel is part of a displayable hierarchy, pairing with the
        // stop in removeNotify.
        poll.start();
    }

    @Override
    public void removeNotify() {
        poll.stop();
        super.removeNotify();
    }

    // ------------------------------------------------------------- картка друга

    private final class Card extends JComponent {

        /**
         * The friend shown by this card; refresh, openProfile and the buttons all read it.
         */
        private final Friend f;
        /**
         * The status line, filled by refresh() both at construction and on every timer tick.
         */
        private final JLabel status = new JLabel();

        /**
         * Set by mouse enter and exit anywhere on the row, and used by paintComponent to choose
         * the hover background.
         */
        private boolean hover;

        Card(Friend f) {
            this.f = f;
            setOpaque(false);
            setLayout(new BorderLayout(14, 0));
            setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 12));
            setPreferredSize(new Dimension(700, 76));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));

            // The cloud avatar spec is passed to Avatar, which draws it when it is non-null and
            // falls back to a lettered square otherwise.
            add(new Avatar(f, cloud == null ? null
                : ProfileAvatar.Spec.fromJson(cloud.avatarOf(f.code))), BorderLayout.WEST);
            add(texts(), BorderLayout.CENTER);
            add(buttons(), BorderLayout.EAST);

            // Filling the status here means the card shows it immediately instead of waiting up to
            // 2 seconds for the first timer tick.
            refresh();

            // Весь рядок (а не лише аватар) відкриває профіль.
            // Кнопки дій лишаються окремими — вони клікабельні самі.
            MouseAdapter open = new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
                @Override public void mouseReleased(MouseEvent e) {
                    // The release must fall inside the component that got the event, so pressing
                    // on a row and dragging off before releasing does not open the profile.
                    if (SwingUtilities.isLeftMouseButton(e)
                        && e.getComponent().contains(e.getPoint())) openProfile();
                }
            };
            // Called after texts() and buttons() are added, so the recursion reaches every child
            // that already exists.
            listen(this, open);
        }

        /** Повісити слухача на весь рядок, але не на кнопки дій. */
        private void listen(Component c, MouseAdapter a) {
            // Returning before recursion skips action buttons and everything inside them, so their
            // clicks never also open the profile.
            if (c instanceof AbstractButton || c instanceof Ui.Btn) return;
            c.addMouseListener(a);
            // The hand cursor is decided once when the card is built, from the sign-in state and
            // code validity at that moment.
            if (canOpenProfile()) c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            if (c instanceof Container) {
                for (Component k : ((Container) c).getComponents()) listen(k, a);
            }
        }

        private boolean canOpenProfile() {
            return cloud != null && cloud.signedIn() && ProfileId.valid(f.code);
        }

        /** Відкрити профіль друга, якщо це можливо. */
        private void openProfile() {
            // Listeners are attached even when a profile cannot be opened, so the check is
            // repeated at click time.
            if (!canOpenProfile()) return;
            FriendProfileDialog.show(SwingUtilities.getWindowAncestor(Card.this),
                cloud, f.code, f.title());
        }

        private JComponent texts() {
            JPanel p = new JPanel();
            p.setOpaque(false);
            p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

            JPanel top = new JPanel();
            top.setOpaque(false);
            top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
            top.setAlignmentX(LEFT_ALIGNMENT);
            top.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));

            // Ім'я друга, а якщо його нема — номер моноширинним шрифтом.
            boolean named = !f.title().equals(f.code);
            JLabel who = new JLabel(f.title());
            who.setFont(named ? Theme.H3 : Theme.MONO.deriveFont(Theme.H3.getSize2D()));
            // An unnamed heading is the code, shown in monospace and accent-coloured when
            // ProfileId.valid accepts it.
            who.setForeground(!named ? (ProfileId.valid(f.code) ? Theme.ACCENT : Theme.TEXT)
                : Theme.TEXT);
            // Without cloud sync the tier passed is 0.
            PremiumBadge.mark(who, cloud == null ? 0 : cloud.tierOf(f.code));

            // Колір імені з кабінету — лише коли є саме ім'я, а не номер.
            Color nc = cloud == null ? null
                : ProfileAvatar.nameColor(ProfileAvatar.Spec.fromJson(cloud.avatarOf(f.code)));
            // A cloud name colour overrides the default only for real names; a heading that is
            // just the code keeps its code colouring.
            if (nc != null && named) who.setForeground(nc);
            top.add(who);
            if (named) {
                top.add(Box.createHorizontalStrut(10));
                JLabel code = new JLabel(f.code);
                code.setFont(Theme.MONO);
                code.setForeground(ProfileId.valid(f.code) ? Theme.ACCENT : Theme.TEXT_SOFT);
                top.add(code);
            }
            // Статус, який друг написав про себе в кабінеті, якщо він є.
            String said = cloud == null ? "" : cloud.statusOf(f.code);
            if (!said.isBlank()) {
                top.add(Box.createHorizontalStrut(10));
                JLabel st = new JLabel("“" + said + "”");
                st.setFont(Theme.SMALL.deriveFont(java.awt.Font.ITALIC));
                st.setForeground(Theme.TEXT_SOFT);
                top.add(st);
            }
            top.add(Box.createHorizontalGlue());
            p.add(top);
            p.add(Box.createVerticalStrut(4));

            // Only font and alignment are set here; text and colour come from refresh().
            status.setFont(Theme.SMALL);
            status.setAlignmentX(LEFT_ALIGNMENT);
            p.add(status);
            return p;
        }

        private JComponent buttons() {
            JPanel p = new JPanel();
            p.setOpaque(false);
            p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));

            Ui.Btn copy = new Ui.Btn(Lang.t("Копіювати номер"), Ui.Kind.SOFT, () -> {
                OS.copyToClipboard(f.code);
                log.accept(Lang.t("Номер скопійовано: ") + f.code);
            });
            copy.fixed(170, 34).font(Theme.SMALL_B);

            Ui.Btn edit = new Ui.Btn(Lang.t("Змінити"), Ui.Kind.GHOST, () -> editFriend(f));
            edit.fixed(110, 34).font(Theme.SMALL_B);

            Ui.Btn remove = new Ui.Btn(Lang.t("Прибрати"), Ui.Kind.GHOST, () -> removeFriend(f));
            remove.fixed(120, 34).font(Theme.SMALL_B);

            p.add(copy);
            p.add(Box.createHorizontalStrut(8));
            p.add(edit);
            p.add(Box.createHorizontalStrut(8));
            p.add(remove);
            return p;
        }

        /** Перечитати статус — викликається і при створенні картки, і з таймера. */
        void refresh() {
            // Присутність на ваших серверах важливіша за статус із кабінету.
            if (!f.nick.isBlank() && showServerPresence()) return;
            Cloud.Presence pr = cloud == null ? null : cloud.presenceOf(f.code);
            if (pr != null) {
                // With nick "Steve" the line starts "Steve   ·   " before the presence text;
                // without a nick the prefix is empty.
                String head = f.nick.isBlank() ? "" : f.nick + "   ·   ";
                if (pr.playing()) {
                    status.setForeground(Theme.ACCENT);
                    status.setText(head + Lang.t("зараз у грі") + playingDetails(pr));
                } else if (pr.online()) {
                    status.setForeground(Theme.ACCENT_2);
                    status.setText(head + Lang.t("у лаунчері"));
                } else {
                    status.setForeground(Theme.TEXT_DIM);
                    // A positive seen value is a timestamp of last activity, shown through ago();
                    // zero or less shows only the offline text.
                    status.setText(head + (pr.seen() > 0
                        ? Lang.t("не в мережі   ·   востаннє ") + ago(pr.seen())
                        : Lang.t("не в мережі")));
                }
                return;
            }

            if (f.nick.isBlank()) {
                status.setForeground(Theme.TEXT_DIM);
                // A single space instead of an empty string keeps the label one line tall, so the
                // card layout does not shift.
                status.setText(f.added > 0
                    ? Lang.t("додано ") + addedDate() : " ");
                return;
            }
            // This fallback is reached only with a nick and no cloud presence; a positive total is
            // formatted by GameStats.time, and zero shows the never-visited text.
            long played = servers.stats().timeOf(f.nick);
            status.setForeground(Theme.TEXT_DIM);
            status.setText(f.nick + (played > 0
                ? Lang.t("   ·   не в мережі   ·   на ваших серверах ") + GameStats.time(played)
                : Lang.t("   ·   на ваших серверах ще не був")));
        }

        /** Якщо друг зараз на одному з ваших серверів — показати, на якому. */
        private boolean showServerPresence() {
            // onlineNow maps nick to server id; an exact lookup runs first, then a
            // case-insensitive scan, so "steve" still matches "Steve".
            Map<String, String> online = servers.stats().onlineNow();
            String id = online.get(f.nick);
            if (id == null) {
                for (Map.Entry<String, String> e : online.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(f.nick)) {
                        id = e.getValue();
                        break;
                    }
                }
            }
            if (id == null) return false;
            // If the id no longer resolves to a server, the raw id is shown in place of its name.
            ServerInstance srv = servers.find(id);
            status.setForeground(Theme.ACCENT);
            status.setText(f.nick + Lang.t("   ·   зараз на сервері «")
                + (srv == null ? id : srv.name) + "»");
            return true;
        }

        /** Подробиці гри: версія, завантажувач і зборка. */
        private String playingDetails(Cloud.Presence pr) {
            StringBuilder b = new StringBuilder();
            if (!pr.version().isBlank()) b.append("   ·   ").append(pr.version());
            // Vanilla is not shown; other loader names become the LoaderKind title, and a name
            // that matches no constant makes valueOf throw, so the raw string is shown.
            if (!pr.loader().isBlank() && !"VANILLA".equalsIgnoreCase(pr.loader())) {
                String t;
                try { t = LoaderKind.valueOf(pr.loader()).title; }
                catch (IllegalArgumentException e) { t = pr.loader(); }
                b.append("   ·   ").append(t);
            }
            // Each part is appended only when non-blank, so a presence with no details adds
            // nothing after the in-game text.
            if (!pr.build().isBlank()) b.append("   ·   «").append(pr.build()).append("»");
            return b.toString();
        }

        private String ago(long at) {
            // Elapsed whole minutes, clamped at 0 so a timestamp slightly in the future reads as
            // just now.
            long m = Math.max(0, (System.currentTimeMillis() - at) / 60000);
            if (m < 1) return Lang.t("щойно");
            if (m < 60) return m + Lang.t(" хв тому");
            long h = m / 60;
            // 90 minutes gives h = 1 and an hours-ago text; 1500 minutes gives h = 25 and falls
            // through to the calendar date.
            if (h < 24) return h + Lang.t(" год тому");
            // Older times show an ISO local date such as 2024-03-09 in the system time zone.
            return Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate().toString();
        }

        private String addedDate() {
            // The added timestamp is shown as an ISO local date in the system time zone, like
            // older times in ago().
            return Instant.ofEpochMilli(f.added).atZone(ZoneId.systemDefault()).toLocalDate().toString();
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Drawing on a copy keeps the smoothing hints and colours off the shared Graphics, and
            // dispose frees the copy.
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            g2.setColor(hover ? Theme.CARD_HOVER : Theme.CARD);
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 14, 14));
            g2.setColor(Theme.LINE);
            // The half-pixel inset and one-pixel-smaller size keep the 1 px outline fully inside
            // the component bounds.
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1f, getHeight() - 1f, 14, 14));
            g2.dispose();
        }
    }

    // ------------------------------------------------------------- аватар

    /** Квадратик із першою літерою імені — колір рахується з номера й імені.
     *  Якщо в кабінеті є власний аватар друга, малюється він. */
    private static final class Avatar extends JComponent {

        /**
         * First character of the title, or "?" for an empty title.
         */
        private final String letter;
        private final int hue;
        private final ProfileAvatar.Spec spec;

        Avatar(Friend f, ProfileAvatar.Spec spec) {
            this.spec = spec;
            String k = f.title();
            // Locale.ROOT keeps the uppercasing independent of the user's locale.
            letter = k.isEmpty() ? "?" : k.substring(0, 1).toUpperCase(Locale.ROOT);
            // Code plus title are hashed and folded by % 360 into a hue in degrees, so the same
            // friend always gets the same colour.
            hue = Math.abs((f.code + k).hashCode()) % 360;
            setOpaque(false);
            setPreferredSize(new Dimension(52, 52));
            setMinimumSize(new Dimension(52, 52));
            setMaximumSize(new Dimension(52, 52));
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The avatar is a square with side equal to the smaller dimension, centred vertically
            // by offset y.
            int s = Math.min(getWidth(), getHeight());
            int y = (getHeight() - s) / 2;
            if (spec != null) {
                // Власний аватар друга з кабінету.
                g.drawImage(ProfileAvatar.render(spec, s), 0, y, null);
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);

            Color a = Color.getHSBColor(hue / 360f, 0.50f, 0.62f);
            // The second colour sits 30 degrees further round the hue wheel and is darker, and the
            // gradient runs diagonally across the square.
            Color b = Color.getHSBColor(((hue + 30) % 360) / 360f, 0.55f, 0.40f);
            g2.setPaint(new GradientPaint(0, y, a, s, y + s, b));
            // The corner radius is 30% of the side, so the rounding scales with the avatar.
            g2.fill(new RoundRectangle2D.Float(0, y, s, s, s * 0.30f, s * 0.30f));

            g2.setColor(new Color(255, 255, 255, 232));
            // The letter height is 44% of the side, about 22.9 pt for the preferred 52 px.
            g2.setFont(Theme.H1.deriveFont(s * 0.44f));
            FontMetrics fm = g2.getFontMetrics();
            // Horizontal centring is (s − text width) / 2; the baseline is the top of the
            // vertically centred text box plus the ascent.
            g2.drawString(letter,
                (s - fm.stringWidth(letter)) / 2f,
                y + (s - fm.getHeight()) / 2f + fm.getAscent());
            g2.dispose();
        }
    }
}
