/*
 * Shows the current profile's notices as a vertical list of cards and handles the actions taken on
 * them. reload discards every card and builds a fresh list from Inbox each time anything changes,
 * so per-row state that must outlive a rebuild is kept in two maps keyed by notice id: the
 * expanded ids and the reply drafts. Friend requests are accepted or declined either through
 * CloudSync or as a chat line sent through onReply. Admin messages are answered on a background
 * thread. The result is applied later through Ui.later, after which the list is rebuilt again.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.core.ProfileId;
import renvotor.core.Settings;
import renvotor.core.cloud.Cloud;
import renvotor.core.cloud.CloudSync;
import renvotor.core.friends.Friend;
import renvotor.core.friends.Friends;
import renvotor.core.inbox.Inbox;
import renvotor.core.inbox.Notice;
import renvotor.core.inbox.ServerNotices;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * «Сповіщення» — вкладка зі списком повідомлень поточного профілю. Клік на
 * повідомлення відкриває вкладку з {@link Notice#target} або розгортає довгий
 * текст. Сюди ж приходять заявки в друзі.
 */
public final class InboxPanel extends JComponent {

    /**
     * Inbox and Friends are both queried per profile, using the id that
     * ProfileId.current(settings) returns at the moment of each call.
     */
    private final Inbox inbox;
    private final Friends friends;
    private final Settings settings;
    private final Consumer<String> log;

    /** Надсилає гравцеві (нік, рядок) відповідь на заявку в чат сервера. */
    public BiConsumer<String, String> onReply;

    /** Перехід на вкладку-ціль повідомлення; проставляється ззовні. */
    public Consumer<Notice> onOpen;

    /** Хмара для відповідей на повідомлення і заявки; може бути null. */
    public CloudSync cloud;

    /** id розгорнутих рядків: довгий текст згорнуто, і клік його розкриває. */
    private final Set<String> expanded = new HashSet<>();

    /**
     * Holds one Card plus an 8-pixel strut per notice, or the single empty-state card; reload
     * clears it and fills it again.
     */
    private final JPanel list = new JPanel();
    /**
     * Text is set in reload; it stays blank when the profile has no notices.
     */
    private final JLabel counter = new JLabel();

    /** Довжина тексту, після якої він згортається під «Більше». */
    private static final int SHORT = 120;

    public InboxPanel(Inbox inbox, Friends friends, Settings settings, Consumer<String> log) {
        this.inbox = inbox;
        this.friends = friends;
        this.settings = settings;
        this.log = log;
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));

        // The header is built only once, but its buttons call reload, and reload rewrites the
        // counter label that sits inside it.
        add(header(), BorderLayout.NORTH);

        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        JPanel body = new JPanel(new BorderLayout());
        body.setOpaque(false);
        body.add(list, BorderLayout.NORTH);
        // list sits at the NORTH of a BorderLayout body, so a short list keeps its natural height
        // instead of being stretched to fill the scroll viewport.
        add(Ui.scroll(body), BorderLayout.CENTER);

        // Filling the list here means the tab shows its notices before the first resize event
        // arrives.
        reload();
        // Notices filed elsewhere (cloud sync, servers, calendar) show while the tab is open.
        inbox.onChange(this::refreshLater);

        // при помітній зміні ширини перебудувати рядки під нову ширину тексту
        addComponentListener(new ComponentAdapter() {
            // Starts at 0, so the first resize to a width of 40 or more always triggers a rebuild.
            private int lastWidth;
            @Override public void componentResized(ComponentEvent e) {
                // Body text widths are baked into the HTML by textWidth at build time, so the list
                // only needs rebuilding when the width really changes; a drift of up to 39 pixels
                // is ignored.
                if (Math.abs(getWidth() - lastWidth) < 40) return;
                lastWidth = getWidth();
                reload();
            }
        });
    }

    // ===== шапка / список =====

    private JComponent header() {
        JPanel wrap = new JPanel();
        wrap.setOpaque(false);
        wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));

        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
        top.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));

        JLabel title = new JLabel(Lang.t("Сповіщення"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        top.add(title);
        top.add(Box.createHorizontalStrut(12));

        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        top.add(counter);
        top.add(Box.createHorizontalGlue());

        // cloud is read when the button is pressed, not when the header is built, so a CloudSync
        // assigned after construction still reaches the dialog.
        Ui.Btn feedback = new Ui.Btn(Lang.t("Надіслати відгук"), Ui.Kind.GHOST,
                () -> FeedbackDialog.show(SwingUtilities.getWindowAncestor(this), cloud, settings));
        feedback.fixed(210, 40).font(Theme.SMALL_B);
        top.add(feedback);
        top.add(Box.createHorizontalStrut(10));

        // Both this action and Clear take the profile at click time and then rebuild, because
        // Inbox has no link back to this panel's cards.
        Ui.Btn allRead = new Ui.Btn(Lang.t("Позначити прочитаними"), Ui.Kind.SOFT, () -> {
            inbox.markAllRead(ProfileId.current(settings));
            reload();
        });
        allRead.fixed(240, 40).font(Theme.SMALL_B);
        top.add(allRead);
        top.add(Box.createHorizontalStrut(10));

        Ui.Btn clear = new Ui.Btn(Lang.t("Очистити"), Ui.Kind.GHOST, () -> {
            inbox.clear(ProfileId.current(settings));
            reload();
        });
        clear.fixed(150, 40).font(Theme.SMALL_B);
        top.add(clear);
        top.setAlignmentX(Component.LEFT_ALIGNMENT);
        wrap.add(top);
        wrap.add(Box.createVerticalStrut(8));

        // The hint is split into several Lang.t calls, so each piece is looked up on its own; the
        // width in the body style makes the label wrap.
        JLabel hint = new JLabel(Lang.t("<html><body style='width:820px'>Сюди лаунчер пише про ")
                + Lang.t("свої справи — сервер піднявся, хтось до вас зайшов, гра завершилася ")
                + Lang.t("з помилкою. Сюди ж падають заявки в друзі: щоб надіслати таку, ")
                + Lang.t("гравець пише у чаті вашого сервера «!friend» і свій номер профілю, ")
                + Lang.t("наприклад «!friend #G73821».</body></html>"));
        hint.setFont(Theme.SMALL);
        hint.setForeground(Theme.TEXT_DIM);
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);
        wrap.add(hint);
        return wrap;
    }

    /**
     * Also called after every action and from resize and inbox change events; it must run on the
     * Swing thread, which is why refreshLater exists.
     */
    public void reload() {
        list.removeAll();
        String profile = ProfileId.current(settings);
        List<Notice> all = inbox.of(profile);
        int unread = inbox.unread(profile);
        // For example, 5 notices with 2 unread give "5" plus the translated count suffix, a
        // separator, then "2" plus the translated new suffix; with no unread notices only the
        // first part is shown.
        counter.setText(all.isEmpty() ? "" : all.size() + Lang.t(" шт.")
                + (unread > 0 ? "   ·   " + unread + Lang.t(" нових") : ""));

        // Every notice gets a new Card, so a card's hover flag is lost on each rebuild, while the
        // expanded and drafts maps are not.
        if (all.isEmpty()) {
            list.add(empty());
        } else {
            for (Notice n : all) {
                list.add(new Card(n));
                list.add(Box.createVerticalStrut(8));
            }
        }
        list.revalidate();
        list.repaint();
    }

    /**
     * Maximum height is capped at 108 so the vertical BoxLayout does not stretch the placeholder
     * card.
     */
    private JComponent empty() {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 108));
        JLabel t = new JLabel(Lang.t("Поки порожньо"));
        t.setFont(Theme.H3); t.setForeground(Theme.TEXT);
        t.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(t); card.add(Box.createVerticalStrut(8));
        JLabel d = new JLabel(Lang.t("<html><body style='width:640px'>Тут з'являться ")
                + Lang.t("повідомлення про ваш сервер і гру, а також заявки в друзі ")
                + Lang.t("з ігрового чату.</body></html>"));
        d.setFont(Theme.BODY); d.setForeground(Theme.TEXT_SOFT);
        d.setAlignmentX(Component.LEFT_ALIGNMENT); card.add(d);
        return card;
    }

    // ===== дії =====

    /** Заявка в друзі погоджена — додаємо друга й відповідаємо через хмару або в чат сервера. */
    private void accept(Notice n) {
        // The friend is stored under the profile that is current at click time, not the one that
        // was active when the request arrived.
        String profile = ProfileId.current(settings);
        // A duplicate request from a code that is already a friend still gets an answer below, but
        // no second entry and no log line.
        if (!friends.has(profile, n.code)) {
            friends.add(profile, new Friend(n.code, "", n.nick, ""));
            log.accept(Lang.t("Друга додано: ") + n.code);
        }
        inbox.answer(profile, n, Notice.Answer.ACCEPTED);
        // Requests whose link is "cloud" are answered through the cloud whenever a CloudSync is
        // set; otherwise the answer falls back to a chat line through tell.
        if (fromCloud(n)) cloud.answerRequest(n.code, true);
        else tell(n, ServerNotices.Reply.ACCEPTED);
        reload();
    }

    /** Заявку відхилено — відповідь через хмару або в чат сервера. */
    private void decline(Notice n) {
        inbox.answer(ProfileId.current(settings), n, Notice.Answer.DECLINED);
        if (fromCloud(n)) cloud.answerRequest(n.code, false);
        else tell(n, ServerNotices.Reply.DECLINED);
        reload();
    }

    /**
     * Both conditions are needed: a cloud-sourced notice with no CloudSync set is answered through
     * the chat path instead.
     */
    private boolean fromCloud(Notice n) { return cloud != null && "cloud".equals(n.link); }

    private void tell(Notice n, ServerNotices.Reply reply) {
        // Quietly does nothing when no chat sender is wired or the notice carries no nick, so the
        // answer is then only recorded locally.
        if (onReply == null || n.nick == null || n.nick.isBlank()) return;
        onReply.accept(n.nick, ServerNotices.replyLine(reply,
                ProfileId.current(settings), settings.profileName));
    }

    /** Позначає прочитаним і переходить на вкладку-ціль; довгий текст без цілі розгортає. */
    private void open(Notice n) {
        String profile = ProfileId.current(settings);
        // Computed before markRead so that the decision below depends only on the notice's own
        // fields.
        boolean hasTarget = n.target != null && !n.target.isBlank();
        // The notice is marked read even when the click only expands its text.
        inbox.markRead(profile, n);
        // A long notice with no target just flips its expansion; toggle does its own reload, so
        // this method returns early.
        if (!hasTarget && isLong(n)) { toggle(n); return; }
        reload();
        if (hasTarget && onOpen != null) onOpen.accept(n);
    }

    // ===== довгий текст: згортання =====

    /** Згортає/розгортає довгий текст і запам'ятовує це для рядка. */
    private void toggle(Notice n) {
        // Set.remove returns false when the id was absent, so one line flips the state: an absent
        // id is added, a present one is removed.
        if (!expanded.remove(n.id)) expanded.add(n.id);
        inbox.markRead(ProfileId.current(settings), n);
        reload();
    }

    /** Чи є що ховати: далеко за {@link #SHORT} чи із перенесеннями рядків. */
    private static boolean isLong(Notice n) {
        // pendingMessage notices show a reply form under the text, so they are always shown in
        // full.
        if (n.pendingMessage()) return false;        // повідомлення з формою відповіді не згортаємо
        return n.text != null && (n.text.length() > SHORT || n.text.contains("\n"));
    }

    /**
     * Перший рядок тексту; якщо він довший за {@link #SHORT} — обрізаний
     * по слову з «…».
     */
    private static String collapsed(String text) {
        // split with a limit of 2 separates only at the first newline; a text with no newline
        // comes back whole as element 0.
        String firstLine = text.split("\n", 2)[0];
        // A short first line is kept whole, with " …" added only when more lines follow; for
        // example "Done\nDetails" becomes "Done …".
        if (firstLine.length() <= SHORT) return firstLine + (text.contains("\n") ? " …" : "");
        // Searches backwards for a space at or before index 120, so the cut falls on a word
        // boundary.
        int cut = firstLine.lastIndexOf(' ', SHORT);
        // With a 200-character line whose last space before 120 is at 110, the result is the first
        // 110 characters plus "…"; if that space were at 60 or earlier, the cut falls hard at 120.
        return firstLine.substring(0, cut > 60 ? cut : SHORT).stripTrailing() + "…";
    }

    // ===== один рядок =====

    private final class Card extends JComponent {
        /**
         * The notice object is shared with Inbox, so fields changed in sendMessage, such as reply,
         * show up on the next rebuild.
         */
        private final Notice n;
        /**
         * Drives the tinted background in paintComponent; it is reset only when the pointer really
         * leaves the card's bounds.
         */
        private boolean hover;

        Card(Notice n) {
            this.n = n;
            setOpaque(false);
            setLayout(new BorderLayout(14, 0));
            setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 14));
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            add(texts(), BorderLayout.CENTER);
            // Only waiting notices get the accept and decline buttons, and textWidth leaves room
            // for them.
            if (n.waiting()) add(buttons(), BorderLayout.EAST);

            MouseAdapter m = new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                // Child components share this listener, so moving from the card onto one of its
                // labels fires an exit event whose point is still inside the card; the contains
                // check keeps hover on in that case.
                @Override public void mouseExited(MouseEvent e) {
                    Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), Card.this);
                    if (!contains(p)) { hover = false; repaint(); }
                }
                @Override public void mouseClicked(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e)) open(n);
                }
            };
            // The same adapter is added to the passive children below, so a click on any plain
            // label or panel in the row opens the notice.
            addMouseListener(m);
            // вкладені мітки й панелі теж передають наведення й клік рядку
            for (Component c : passive(this)) c.addMouseListener(m);
        }

        /** Усі компоненти рядка, що не перехоплюють клік самі. */
        private List<Component> passive(Container root) {
            // Collects depth first, so nested panels and their labels are all included.
            List<Component> out = new ArrayList<>();
            for (Component c : root.getComponents()) {
                // Buttons keep their own click handling and are not made to open the row.
                if (c instanceof Ui.Btn) continue;
                // Components marked with the "link" client property are skipped along with their
                // whole subtree, which is how link labels and the reply form avoid also opening
                // the notice.
                if (c instanceof JComponent jc && jc.getClientProperty("link") != null) continue;
                out.add(c);
                // Recursion happens only for components that were added, so children of skipped
                // components are never visited.
                if (c instanceof Container ch) out.addAll(passive(ch));
            }
            return out;
        }

        /**
         * Without this cap the vertical BoxLayout could stretch a card taller than its content;
         * the width stays unlimited so every card fills the row.
         */
        @Override public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        private JComponent texts() {
            JPanel p = new JPanel();
            p.setOpaque(false);
            p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

            JPanel head = new JPanel();
            head.setOpaque(false);
            head.setLayout(new BoxLayout(head, BoxLayout.X_AXIS));
            head.setAlignmentX(Component.LEFT_ALIGNMENT);
            head.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));

            // Admin messages get a violet kind badge in front of the title, named by messageKind.
            if (n.fromAdmin()) {
                JLabel kind = new JLabel(messageKind(n.msgKind));
                kind.setFont(Theme.SMALL_B);
                kind.setForeground(Theme.VIOLET);
                head.add(kind);
                head.add(Box.createHorizontalStrut(10));
            }
            JLabel title = new JLabel(n.title);
            title.setFont(n.read ? Theme.BODY : Theme.BODY_B);
            title.setForeground(n.read ? Theme.TEXT_SOFT : Theme.TEXT);
            head.add(title);
            head.add(Box.createHorizontalStrut(10));

            JLabel time = new JLabel(time(n.when));
            time.setFont(Theme.SMALL);
            time.setForeground(Theme.TEXT_DIM);
            head.add(time);

            // Admin messages and ordinary notices map the same answer values to different stamps.
            // For admin messages, ACCEPTED reads as read-only acknowledgement or as sent reply,
            // depending on readOnly. Ordinary notices with no answer may still show "awaiting
            // reply".
            String stamp = n.fromAdmin()
                    ? switch (n.answer) {
                        case ACCEPTED -> readOnly(n) ? Lang.t("прочитано") : Lang.t("відповідь надіслано");
                        case DECLINED -> Lang.t("пропущено");
                        case CLOSED   -> Lang.t("неактуальне");
                        default       -> null;
                    }
                    : switch (n.answer) {
                        case ACCEPTED -> Lang.t("прийнято");
                        case DECLINED -> Lang.t("відхилено");
                        default       -> n.awaitingReply() ? Lang.t("чекає відповіді") : null;
                    };
            if (stamp != null) {
                head.add(Box.createHorizontalStrut(10));
                JLabel s = new JLabel(stamp);
                s.setFont(Theme.SMALL_B);
                s.setForeground(n.answer == Notice.Answer.ACCEPTED ? Theme.ACCENT : Theme.TEXT_DIM);
                head.add(s);
            }
            // Unread rows get a "new" tag in addition to the bold title and the tinted background.
            if (!n.read) {
                head.add(Box.createHorizontalStrut(10));
                JLabel dot = new JLabel(Lang.t("нове"));
                dot.setFont(Theme.SMALL_B);
                dot.setForeground(Theme.ACCENT);
                head.add(dot);
            }
            head.add(Box.createHorizontalGlue());
            p.add(head);
            p.add(Box.createVerticalStrut(4));

            // Whether the text is collapsed depends both on its length and on the id stored in
            // expanded, which survives rebuilds.
            boolean tooLong = isLong(n);
            boolean unfolded = expanded.contains(n.id);
            String shown = tooLong && !unfolded ? collapsed(n.text) : n.text;
            // The text is escaped before newlines are turned into br tags, so the inserted tags
            // are not escaped themselves; the body width comes from textWidth and makes the label
            // wrap.
            JLabel body = new JLabel("<html><body width='" + textWidth() + "'>"
                    + escape(shown).replace("\n", "<br>") + "</body></html>");
            body.setFont(Theme.SMALL);
            body.setForeground(Theme.TEXT_SOFT);
            body.setAlignmentX(Component.LEFT_ALIGNMENT);
            p.add(body);

            // The code line is shown for every kind except MESSAGE whenever a code is present, and
            // it is accented only when ProfileId.valid accepts it.
            if (n.kind != Notice.Kind.MESSAGE && !n.code.isBlank()) {
                p.add(Box.createVerticalStrut(2));
                JLabel code = new JLabel(n.code);
                code.setFont(Theme.MONO);
                code.setForeground(ProfileId.valid(n.code) ? Theme.ACCENT : Theme.TEXT_SOFT);
                code.setAlignmentX(Component.LEFT_ALIGNMENT);
                p.add(code);
            }

            // While a reply is pending the form takes the place of the earlier reply; once
            // answered, the stored reply preview is shown dimmed instead.
            if (n.fromAdmin()) {
                if (n.pendingMessage()) {
                    p.add(Box.createVerticalStrut(10));
                    p.add(messageForm(n));
                } else if (!n.reply.isBlank()) {
                    p.add(Box.createVerticalStrut(4));
                    JLabel reply = new JLabel("<html><body width='" + textWidth() + "'>"
                            + escape(Lang.t("Ваша відповідь: ") + n.reply).replace("\n", "<br>")
                            + "</body></html>");
                    reply.setFont(Theme.SMALL);
                    reply.setForeground(Theme.TEXT_DIM);
                    reply.setAlignmentX(Component.LEFT_ALIGNMENT);
                    p.add(reply);
                }
            }

            // The same check as in open, so the arrow link appears exactly when open would
            // navigate.
            boolean canOpen = n.target != null && !n.target.isBlank();
            boolean canLink = n.fromAdmin() && !n.url.isBlank();
            // The bottom row of links is built only when at least one of its three links applies.
            if (tooLong || canOpen || canLink) {
                p.add(Box.createVerticalStrut(6));
                JPanel more = new JPanel();
                more.setOpaque(false);
                more.setLayout(new BoxLayout(more, BoxLayout.X_AXIS));
                more.setAlignmentX(Component.LEFT_ALIGNMENT);
                if (tooLong) {
                    more.add(link(unfolded ? Lang.t("Менше ▲") : Lang.t("Більше ▼"),
                            () -> toggle(n)));
                    more.add(Box.createHorizontalStrut(18));
                }
                if (canOpen) {
                    more.add(link(targetTitle(n.target) + "  →", () -> open(n)));
                }
                if (canLink) {
                    // Opening the URL marks the notice read but does not rebuild, so the row keeps
                    // its unread look until the next reload.
                    more.add(link(Lang.t("Відкрити посилання") + "  ↗", () -> {
                        inbox.markRead(ProfileId.current(settings), n);
                        OS.openBrowser(n.url);
                    }));
                }
                more.add(Box.createHorizontalGlue());
                p.add(more);
            }
            return p;
        }

        /** Ширина тексту в рядку за поточною шириною панелі. */
        private int textWidth() {
            // Before the panel is laid out its width is 0, so 900 is assumed. For example, at 900
            // with buttons the text gets 520 pixels, without buttons 780. A 600-pixel panel with
            // buttons gives 220, which is raised to the 320 minimum.
            int w = InboxPanel.this.getWidth();
            if (w <= 0) w = 900;
            // менше місця, якщо праворуч кнопки «Прийняти»/«Відхилити»
            return Math.max(320, w - (n.waiting() ? 380 : 120));
        }

        /** Текстове посилання: змінює колір при наведенні. */
        private JLabel link(String text, Runnable onClick) {
            JLabel a = new JLabel(text);
            // This property makes passive skip the label, so a click on the link runs only its own
            // action and does not also open the row.
            a.putClientProperty("link", Boolean.TRUE);
            a.setFont(Theme.SMALL_B);
            a.setForeground(Theme.ACCENT);
            a.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            a.addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) {
                    a.setForeground(Theme.ACCENT_2);
                }
                @Override public void mouseExited(MouseEvent e) {
                    a.setForeground(Theme.ACCENT);
                }
                @Override public void mouseClicked(MouseEvent e) { onClick.run(); }
            });
            return a;
        }

        /**
         * Accept and Decline each run a single action and then rebuild the list; accept is the one
         * that also adds the friend.
         */
        private JComponent buttons() {
            JPanel bar = new JPanel();
            bar.setOpaque(false);
            bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));

            Ui.Btn yes = new Ui.Btn(Lang.t("Прийняти"), Ui.Kind.PRIMARY, () -> accept(n));
            yes.fixed(140, 36).font(Theme.SMALL_B);
            Ui.Btn no = new Ui.Btn(Lang.t("Відхилити"), Ui.Kind.GHOST, () -> decline(n));
            no.fixed(130, 36).font(Theme.SMALL_B);

            bar.add(yes);
            bar.add(Box.createHorizontalStrut(8));
            bar.add(no);
            return bar;
        }

        /**
         * Works on a copy of the Graphics object, so the smoothing settings do not leak into the
         * painting of the children.
         */
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            int w = getWidth(), h = getHeight();

            // Unread cards are tinted with the accent colour at alpha 18, or 30 while hovered;
            // read cards use the plain card colours.
            Color bg = n.read ? Theme.CARD : Theme.alpha(Theme.ACCENT, 18);
            if (hover) bg = n.read ? Theme.CARD_HOVER : Theme.alpha(Theme.ACCENT, 30);
            g2.setColor(bg);
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 14, 14));

            // The border is drawn inset by half a pixel, one pixel smaller, so the one-pixel
            // stroke lands on whole pixels.
            g2.setColor(n.read ? Theme.LINE : Theme.alpha(Theme.ACCENT, 120));
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1, h - 1, 14, 14));

            // кольорова смужка зліва: увага, відповідь, нове
            Color bar = (n.waiting() || n.awaitingReply()) ? Theme.AMBER
                    : (n.read ? null : Theme.ACCENT);
            // Amber marks rows that wait for an action or a reply and takes priority over the
            // accent bar for unread rows. The bar runs from y 10 to h minus 10.
            if (bar != null) {
                g2.setColor(bar);
                g2.fill(new RoundRectangle2D.Float(0, 10, 3, h - 20, 3, 3));
            }
            g2.dispose();
        }
    }

    // ===== що вже вибрано в чернетках (щоб не зникало на перемальовуванні) =====

    private static final class Draft {
        /**
         * A TreeSet keeps the chosen option indexes sorted, so submit sends them in ascending
         * order whatever order they were clicked in.
         */
        final TreeSet<Integer> choices = new TreeSet<>();
        int stars;
        /**
         * Both start as empty strings, so the isBlank checks elsewhere never see null.
         */
        String text = "", error = "";
        /**
         * Set while a request is in flight; sendMessage returns at once when it is set, and the
         * form shows its sending labels.
         */
        boolean busy;
    }

    /**
     * Entries are removed only when a send succeeds or the message is gone; a failed send keeps
     * the draft so the user can retry.
     */
    private final Map<String, Draft> drafts = new HashMap<>();

    /**
     * Creates the draft on first access, so every form and every send path for a notice shares one
     * object.
     */
    private Draft draft(Notice n) {
        return drafts.computeIfAbsent(n.id, __ -> new Draft());
    }

    /** Повідомлення без форми відповіді: лише «Зрозуміло». */
    private static boolean readOnly(Notice n) {
        // Any kind other than poll, rating or question, including null, counts as read-only and
        // gets only the acknowledge button.
        return !"poll".equals(n.msgKind) && !"rating".equals(n.msgKind)
                && !"question".equals(n.msgKind);
    }

    /** Назва виду повідомлення на значку вгорі рядка. */
    static String messageKind(String kind) {
        // A null kind is mapped to "" before the switch, so null and unknown kinds both get the
        // announcement label.
        return switch (kind == null ? "" : kind) {
            case "poll"     -> Lang.t("Опитування");
            case "rating"   -> Lang.t("Оцінка");
            case "question" -> Lang.t("Питання");
            case "reminder" -> Lang.t("Нагадування");
            default         -> Lang.t("Оголошення");
        };
    }

    // ===== повідомлення від адміністратора: форма відповіді =====

    /**
     * Форма відповіді під повідомленням адміністратора: варіанти, зірки або
     * текст, кнопки надсилання і термін актуальності.
     */
    private JComponent messageForm(Notice n) {
        // Every control is initialised from the draft and writes back into it, which is how picks,
        // stars and text survive the rebuild on each reload.
        Draft d = draft(n);
        JPanel form = new JPanel();
        // passive skips components that carry this property, together with their children, so
        // inputs inside the form never trigger open.
        form.putClientProperty("link", Boolean.TRUE);   // кліки у формі не відкривають рядок
        form.setOpaque(false);
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.setAlignmentX(Component.LEFT_ALIGNMENT);

        switch (n.msgKind == null ? "" : n.msgKind) {
            case "poll" -> {
                // For multi-select polls the hint is shown before the options and each pick only
                // adds or removes its own index.
                if (n.multi) {
                    JLabel hint = new JLabel(Lang.t("Можна вибрати кілька варіантів."));
                    hint.setFont(Theme.SMALL);
                    hint.setForeground(Theme.TEXT_DIM);
                    hint.setAlignmentX(Component.LEFT_ALIGNMENT);
                    form.add(hint);
                    form.add(Box.createVerticalStrut(4));
                }
                // The lambdas capture this list while it is still being filled, but it is complete
                // by the time any pick can fire.
                List<Pick> picks = new ArrayList<>();
                for (int i = 0; i < n.options.size(); i++) {
                    final int at = i;
                    Pick pick = new Pick(n.options.get(i), !n.multi, d.choices.contains(i));
                    pick.onChange(val -> {
                        // одиночний вибір знімає попередній, множинний лише додає
                        if (!n.multi) {
                            // For single choice, every other pick is switched off and only the
                            // clicked one is kept in the draft, so at most one index remains.
                            d.choices.clear();
                            for (Pick p : picks) p.set(p == pick);
                        }
                        // at is a per-iteration final copy of i, so each lambda records its own
                        // option index.
                        if (val) d.choices.add(at); else d.choices.remove(at);
                        clearError(d);
                    });
                    picks.add(pick);
                    form.add(pick);
                }
            }
            case "rating" -> {
                // The star value goes to the draft on each click, and any shown validation error
                // is cleared.
                form.add(new Stars(d.stars, v -> { d.stars = v; clearError(d); }));
                form.add(Box.createVerticalStrut(8));
                // The rating comment and the question answer both use d.text, so only one text
                // field exists per draft.
                TextBox comment = new TextBox(Lang.t("Коментар — за бажанням"), 64);
                comment.text(d.text);
                comment.onEdit(s -> d.text = s);
                form.add(comment);
            }
            case "question" -> {
                TextBox answer = new TextBox(Lang.t("Ваша відповідь…"), 90);
                answer.text(d.text);
                answer.onEdit(s -> d.text = s);
                form.add(answer);
            }
            default -> { }
        }

        // The premium note appears only for polls and ratings, and only when a CloudSync is set
        // and premiumTier is above 0; its colour and icon follow that tier.
        if (("poll".equals(n.msgKind) || "rating".equals(n.msgKind))
                && cloud != null && cloud.premiumTier() > 0) {
            form.add(Box.createVerticalStrut(6));
            JLabel note = new JLabel(Lang.t("Ваш голос важить більше завдяки преміуму."));
            note.setFont(Theme.SMALL);
            note.setForeground(PremiumBadge.colour(cloud.premiumTier()));
            note.setIcon(PremiumBadge.icon(cloud.premiumTier(), 13));
            note.setIconTextGap(6);
            note.setAlignmentX(Component.LEFT_ALIGNMENT);
            form.add(note);
        }

        // The error comes from validation in submit or from a failed send, and it stays until
        // clearError or a new send resets it.
        if (!d.error.isBlank()) {
            form.add(Box.createVerticalStrut(6));
            // Like textWidth, this width is fixed at build time from the panel's current width,
            // minus 160, with a floor of 320.
            int w = Math.max(320, InboxPanel.this.getWidth() - 160);
            JLabel err = new JLabel("<html><body width='" + w + "'>" + escape(d.error) + "</body></html>");
            err.setFont(Theme.SMALL);
            err.setForeground(Theme.DANGER);
            err.setAlignmentX(Component.LEFT_ALIGNMENT);
            form.add(err);
        }

        form.add(Box.createVerticalStrut(10));
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The read-only acknowledge button and Skip both call sendMessage with null content, which
        // dismisses the message.
        if (readOnly(n)) {
            Ui.Btn ok = new Ui.Btn(d.busy ? Lang.t("Надсилаємо…") : Lang.t("Зрозуміло"),
                    Ui.Kind.PRIMARY, () -> sendMessage(n, null));
            ok.fixed(160, 36).font(Theme.SMALL_B).setOn(!d.busy);
            row.add(ok);
        } else {
            // While busy the button label changes to the sending text and setOn receives false;
            // the same flag is passed to Skip.
            Ui.Btn send = new Ui.Btn(d.busy ? Lang.t("Надсилаємо…") : Lang.t("Надіслати"),
                    Ui.Kind.PRIMARY, () -> submit(n));
            send.fixed(160, 36).font(Theme.SMALL_B).setOn(!d.busy);
            row.add(send);
            row.add(Box.createHorizontalStrut(8));
            Ui.Btn skip = new Ui.Btn(Lang.t("Пропустити"), Ui.Kind.GHOST,
                    () -> sendMessage(n, null));
            skip.fixed(140, 36).font(Theme.SMALL_B).setOn(!d.busy);
            row.add(skip);
        }
        // An expires value of 0 or less means no deadline is shown.
        if (n.expires > 0L) {
            row.add(Box.createHorizontalStrut(14));
            JLabel until = new JLabel((readOnly(n)
                    ? Lang.t("Актуально до ") : Lang.t("Відповідь приймають до "))
                    + time(n.expires));
            until.setFont(Theme.SMALL);
            until.setForeground(Theme.TEXT_DIM);
            row.add(until);
        }
        row.add(Box.createHorizontalGlue());
        form.add(row);
        return form;
    }

    // ===== відправлення =====

    /** Збирає чернетку у вміст повідомлення і надсилає. */
    private void submit(Notice n) {
        // A null draft text is treated as empty, and surrounding whitespace is stripped before
        // validating and sending.
        Draft d = draft(n);
        String text = d.text == null ? "" : d.text.strip();
        Json content = Json.object();
        String preview;
        // Each branch either records an error through fail and returns, or fills both content and
        // preview for sendMessage.
        switch (n.msgKind) {
            case "poll" -> {
                // An empty selection stops here with an error; nothing is sent.
                if (d.choices.isEmpty()) {
                    fail(n, Lang.t("Виберіть варіант відповіді."));
                    return;
                }
                Json array = Json.array();
                List<String> labels = new ArrayList<>();
                // Indexes past the end of the options list are still sent but left out of the
                // preview.
                for (int i : d.choices) {
                    array.add(i);
                    if (i < n.options.size()) labels.add(n.options.get(i));
                }
                content.put("choices", array);
                preview = String.join(", ", labels);
            }
            case "rating" -> {
                // Zero stars means nothing was picked; Stars only ever reports values from 1 to 5.
                if (d.stars < 1) {
                    fail(n, Lang.t("Поставте від однієї до п'яти зірок."));
                    return;
                }
                content.put("stars", d.stars);
                if (!text.isEmpty()) content.put("text", text);
                // For example, 3 stars with the comment "ok" give "★★★☆☆ — ok".
                preview = "★".repeat(d.stars) + "☆".repeat(5 - d.stars)
                        + (text.isEmpty() ? "" : " — " + text);
            }
            default -> {   // question
                // Every kind other than poll and rating falls through here and is sent as a text
                // answer.
                if (text.isEmpty()) {
                    fail(n, Lang.t("Напишіть відповідь."));
                    return;
                }
                content.put("text", text);
                preview = text;
            }
        }
        // A poll with choices {0, 2} and options A, B, C sends choices [0, 2] with the preview "A,
        // C".
        sendMessage(n, content, preview);
    }

    /** Надсилає відповідь і погашає повідомлення; {@code content == null} — закрити без відповіді. */
    private void sendMessage(Notice n, Json content) {
        // Used for dismissing, where there is nothing to show as the user's reply.
        sendMessage(n, content, "");
    }

    /** {@code preview} — текст, що потім показується як «Ваша відповідь». */
    private void sendMessage(Notice n, Json content, String preview) {
        // The draft is fetched before the background thread starts, and the completion code
        // updates that same object.
        Draft d = draft(n);
        // Stops a second click from sending again while the first request is still running.
        if (d.busy) return;
        // Sending needs a signed-in cloud; otherwise the message becomes the form's error and
        // nothing is sent.
        if (cloud == null || !cloud.signedIn()) {
            fail(n, Lang.t("Щоб відповісти, увійдіть у профіль у вкладці «Профіль»."));
            return;
        }
        // The old error is cleared and the list rebuilt right away so the form shows its sending
        // state before the request starts.
        d.busy = true;
        d.error = "";
        reload();
        // The profile is captured now, so the answer is filed under the same profile even if the
        // user switches profiles during the request.
        String profile = ProfileId.current(settings);
        // The network call runs off the Swing thread so the window keeps responding; as a daemon
        // thread it does not keep the JVM alive.
        Thread t = new Thread(() -> {
            String error = null;
            boolean gone = false;
            try {
                if (content == null) cloud.dismissMessage(n.msgId);
                else                 cloud.answerMessage(n.msgId, content);
            } catch (Cloud.CloudException ex) {
                // HTTP 410 or 404, or the error code "closed", means the message no longer accepts
                // answers, and it is treated as gone rather than as a retryable error.
                gone = ex.status == 410 || "closed".equals(ex.code) || ex.status == 404;
                error = CloudSync.message(ex);
            } catch (IOException | RuntimeException ex) {
                // IOExceptions go through CloudSync.message. Other runtime failures use their
                // message, and String.valueOf turns a null message into the text "null".
                error = ex instanceof IOException io ? CloudSync.message(io)
                        : String.valueOf(ex.getMessage());
            }
            // Final copies are needed because the lambda below can only capture effectively final
            // locals.
            String err = error;
            boolean off = gone;
            // All draft, notice and inbox changes happen inside this callback, and the list is
            // rebuilt at its end.
            Ui.later(() -> {
                d.busy = false;
                // After a successful send, skipping a question, poll or rating is recorded as
                // DECLINED; acknowledging a read-only message or sending a real answer is recorded
                // as ACCEPTED.
                if (err == null) {
                    drafts.remove(n.id);
                    n.reply = preview == null ? "" : preview;   // покажемо, що саме надіслали
                    inbox.answer(profile, n, content == null && !readOnly(n)
                            ? Notice.Answer.DECLINED : Notice.Answer.ACCEPTED);
                } else if (off) {
                    // A gone message is closed locally and its draft and reply are dropped, so the
                    // form disappears; a log line records this.
                    drafts.remove(n.id);
                    n.reply = "";
                    inbox.answer(profile, n, Notice.Answer.CLOSED);
                    log.accept(Lang.t("Повідомлення вже не приймає відповідей: ") + n.title);
                } else {
                    // Any other failure keeps the draft and its choices, and shows the error under
                    // the form so the user can retry.
                    d.error = err;
                }
                reload();
            });
        }, "inbox-answer");
        t.setDaemon(true);
        t.start();
    }

    /**
     * The error shows up only because reload rebuilds the form from the draft.
     */
    private void fail(Notice n, String message) {
        draft(n).error = message;
        reload();
    }

    /**
     * Returns early when no error is shown, so ordinary clicks do not rebuild the list.
     */
    private void clearError(Draft d) {
        if (d.error.isBlank()) return;
        d.error = "";
        // The rebuild is queued rather than run now, so the listener that called this finishes
        // before its component is replaced.
        SwingUtilities.invokeLater(this::reload);
    }

    // ===== зірочки-оцінка =====

    /** П'ять зірок кліком; під курсором підсвічується можлива оцінка. */
    private static final class Stars extends JComponent {
        /**
         * The preferred width of 154 is five stars of 26 plus four gaps of 6; the star centres sit
         * at x 13, 45, 77, 109 and 141.
         */
        private static final int SIZE = 26, GAP = 6;
        /**
         * value is the committed rating, hover the star under the pointer; paint shows hover in
         * place of value while it is above 0.
         */
        private int value, hover;   // 0 — нічого

        Stars(int initial, IntConsumer onPick) {
            this.value = initial;
            setOpaque(false);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Fixing the preferred, minimum and maximum sizes stops BoxLayout from stretching the
            // strip, which would put clicks out of line with the painted stars.
            Dimension d = new Dimension(154, 30);
            setPreferredSize(d);
            setMaximumSize(d);
            setMinimumSize(d);

            MouseAdapter m = new MouseAdapter() {
                @Override public void mouseMoved(MouseEvent e) {
                    // The tooltip and the repaint are updated only when the star under the pointer
                    // changes, not on every mouse move.
                    int at = starAt(e.getX());
                    if (at != hover) {
                        hover = at;
                        setToolTipText(at > 0 ? at + " / 5" : null);
                        repaint();
                    }
                }
                @Override public void mouseExited(MouseEvent e) {
                    hover = 0;
                    repaint();
                }
                @Override public void mousePressed(MouseEvent e) {
                    int at = starAt(e.getX());
                    // A press in a gap or past the fifth star maps to 0 and is ignored, so the
                    // rating never goes back to 0 by clicking.
                    if (at < 1) return;
                    value = at;
                    onPick.accept(at);
                    repaint();
                }
            };
            addMouseListener(m);
            addMouseMotionListener(m);
        }

        private static int starAt(int x) {
            int i = x / (SIZE + GAP);
            // Each slot is 32 pixels wide. For example, x 40 is in slot 1, 8 pixels in, giving
            // star 2; x 60 is 28 pixels in, past the 26-pixel star, so it lands in the gap and
            // gives 0.
            return i < 0 || i >= 5 || x - i * (SIZE + GAP) > SIZE ? 0 : i + 1;
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);

            // Hovering previews a rating, and the preview is drawn slightly transparent when it
            // differs from the committed value.
            int lit = hover > 0 ? hover : value;
            Color gold = Theme.DARK ? Theme.AMBER
                    : Theme.mix(Theme.AMBER, new Color(0xF5B84B), 0.6f);
            Color empty = Theme.mix(Theme.LINE, Theme.TEXT_DIM, 0.5f);
            for (int i = 0; i < 5; i++) {
                Shape s = star(i * (SIZE + GAP) + SIZE / 2f, 15f, SIZE / 2f);
                if (i < lit) {
                    // The alpha of 190 marks a preview that has not been clicked yet.
                    g2.setColor(hover > 0 && hover != value ? Theme.alpha(gold, 190) : gold);
                    g2.fill(s);
                    if (!Theme.DARK) { g2.setColor(Theme.AMBER); g2.draw(s); }
                } else {
                    g2.setColor(Theme.INPUT);
                    g2.fill(s);
                    g2.setColor(empty);
                    g2.draw(s);
                }
            }
            g2.dispose();
        }

        private static Shape star(float cx, float cy, float outer) {
            Path2D.Float p = new Path2D.Float();
            // Ten vertices alternate between the outer radius and 0.45 of it, giving five points.
            for (int i = 0; i < 10; i++) {
                // Starts straight up at minus pi/2 and advances 36 degrees per vertex, so the
                // first point is the top tip.
                double a = -Math.PI / 2 + i * Math.PI / 5;
                double r = i % 2 == 0 ? outer : outer * 0.45;
                float x = (float) (cx + Math.cos(a) * r);
                float y = (float) (cy + Math.sin(a) * r);
                if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
            }
            p.closePath();
            return p;
        }
    }

    /** Підпис кнопки переходу для вкладки-цілі. */
    static String targetTitle(String target) {
        // A switch on a null string throws, and the callers shown here only pass a target that is
        // non-null and non-blank.
        return switch (target) {
            case "server"   -> Lang.t("До сервера");
            case "party"    -> Lang.t("До кімнат");
            case "friends"  -> Lang.t("До друзів");
            case "calendar" -> Lang.t("До календаря");
            case "console"  -> Lang.t("До консолі");
            case "crash"    -> Lang.t("Звіти про падіння");
            case "profiles" -> Lang.t("До збірок");
            case "skins"    -> Lang.t("До скінів");
            case "settings" -> Lang.t("До налаштувань");
            case "drive"    -> Lang.t("До Google Диска");
            default         -> Lang.t("Відкрити");
        };
    }

    private static String escape(String s) {
        // Null text from a notice comes out as an empty string, so the label just shows no text.
        if (s == null) return "";
        // "&" is replaced first; otherwise the "&" inside "&lt;" and "&gt;" would be escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Day and month, then two spaces and the 24-hour time, shown in the system time zone.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("dd.MM  HH:mm");

    private static String time(long millis) {
        // Times of 0 or less mean unset and are shown as blank rather than as the 1970 epoch.
        if (millis <= 0) return "";
        return STAMP.format(Instant.ofEpochMilli(millis)
                .atZone(ZoneId.systemDefault()));
    }

    /** Перебудовує список у потоці Swing. */
    public void refreshLater() { SwingUtilities.invokeLater(this::reload); }
}
