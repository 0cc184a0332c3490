/*
 * Lists the stored accounts as rows and lets the user add an offline nick, sign in through
 * Microsoft's device-code flow, renew an expired session, pick the active account or remove one.
 * Every change goes through changed(), which rebuilds the rows from the Accounts store with
 * reload() and then runs the owner's onChange callback. Sign-in and renewal run on daemon worker
 * threads and pass their UI updates back through Ui.later. The busy flag is read and written only
 * on the UI thread; it lets just one of these two network operations run at a time and disables
 * their buttons meanwhile.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.auth.Account;
import renvotor.auth.Accounts;
import renvotor.auth.MicrosoftAuth;
import renvotor.core.Settings;
import renvotor.util.Lang;
import renvotor.util.OS;

/** Вкладка акаунтів: офлайн-ніки й входи через Microsoft, вибір активного. */
public final class AccountsPanel extends JComponent {

    private final Accounts accounts;
    private final Settings settings;
    /**
     * Runs after the list has been rebuilt, on every add, remove, pick, finished sign-in or
     * successful renewal, but not after a failed renewal.
     */
    private final Runnable onChange;
    /**
     * Called both on the UI thread and on the sign-in and renewal worker threads.
     */
    private final Consumer<String> log;

    private final JPanel list = new JPanel();
    private final JLabel counter = new JLabel();
    /** Картка входу Microsoft: код і що з ним робити. Видна лише під час входу. */
    private final Ui.Card signIn = new Ui.Card();
    private final JLabel code = new JLabel();
    private final JLabel status = new JLabel();
    private final Ui.Btn microsoft;
    /**
     * Device code on display; set on the UI thread when login delivers it and cleared by finish().
     * While it is null, for example before the code arrives and the label still shows "…", the
     * Copy and Open buttons do nothing.
     */
    private MicrosoftAuth.DeviceCode shown;
    /**
     * Volatile because the Cancel button writes it on the UI thread while the sign-in worker reads
     * it through the supplier given to login.
     */
    private volatile boolean cancelled;
    /**
     * True from the start of a sign-in or renewal until its UI-thread completion; a second start
     * is ignored, and reload() and Row read it to disable the Microsoft and renew buttons.
     */
    private boolean busy;

    public AccountsPanel(Accounts accounts, Settings settings, Runnable onChange, Consumer<String> log) {
        this.accounts = accounts;
        this.settings = settings;
        this.onChange = onChange;
        this.log = log;
        // Kept as a field, unlike the offline button, because reload() switches it on and off
        // according to busy.
        this.microsoft = new Ui.Btn(Lang.t("Увійти через Microsoft"), Ui.Kind.SOFT, this::signInMicrosoft);
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));

        JPanel head = new JPanel();
        head.setOpaque(false);
        head.setLayout(new BoxLayout(head, BoxLayout.Y_AXIS));
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        // Caps the header row at 46 px so the vertical BoxLayout of head does not stretch it.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        row.setAlignmentX(LEFT_ALIGNMENT);
        JLabel title = new JLabel(Lang.t("Акаунти"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        row.add(title);
        row.add(Box.createHorizontalStrut(12));
        counter.setFont(Theme.SMALL);
        counter.setForeground(Theme.TEXT_DIM);
        row.add(counter);
        row.add(Box.createHorizontalGlue());
        Ui.Btn offline = new Ui.Btn(Lang.t("Додати офлайн-нік"), Ui.Kind.PRIMARY, this::addOffline);
        offline.fixed(200, 40).font(Theme.SMALL_B);
        row.add(offline);
        row.add(Box.createHorizontalStrut(10));
        microsoft.fixed(220, 40).font(Theme.SMALL_B);
        row.add(microsoft);
        head.add(row);
        head.add(Box.createVerticalStrut(12));
        head.add(signInCard());
        add(head, BorderLayout.NORTH);

        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        JPanel wrap = new Ui.Column();
        wrap.add(list, BorderLayout.NORTH);
        add(Ui.scroll(wrap), BorderLayout.CENTER);
        // Builds the first set of rows; the list must already be set up above.
        reload();
    }

    private JComponent signInCard() {
        signIn.setLayout(new BoxLayout(signIn, BoxLayout.Y_AXIS));
        signIn.setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 18));
        signIn.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the card's height so the header's BoxLayout does not stretch it.
        signIn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 170));
        JLabel hint = new JLabel(Lang.t("Відкрийте сторінку Microsoft, введіть цей код і підтвердьте вхід:"));
        hint.setFont(Theme.BODY);
        hint.setForeground(Theme.TEXT_SOFT);
        code.setFont(Theme.H1);
        code.setForeground(Theme.ACCENT);
        status.setFont(Theme.SMALL);
        status.setForeground(Theme.TEXT_DIM);
        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        Ui.Btn copy = new Ui.Btn(Lang.t("Копіювати код"), Ui.Kind.SOFT,
                () -> { if (shown != null) OS.copyToClipboard(shown.userCode()); });
        Ui.Btn open = new Ui.Btn(Lang.t("Відкрити сторінку"), Ui.Kind.SOFT,
                () -> { if (shown != null) OS.openBrowser(shown.openUri()); });
        // Only raises the flag; the card stays visible until the worker reaches one of its
        // finish() paths.
        Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> cancelled = true);
        for (Ui.Btn b : new Ui.Btn[] {copy, open, cancel}) {
            b.fixed(170, 34).font(Theme.SMALL_B);
            buttons.add(b);
            buttons.add(Box.createHorizontalStrut(8));
        }
        for (JComponent c : new JComponent[] {hint, code, status, buttons}) {
            c.setAlignmentX(LEFT_ALIGNMENT);
            signIn.add(c);
            signIn.add(Box.createVerticalStrut(8));
        }
        // Hidden until signInMicrosoft() shows it.
        signIn.setVisible(false);
        return signIn;
    }

    public void reload() {
        List<Account> all = accounts.all();
        Account active = accounts.active();
        // With three accounts the counter reads "3" plus the translated suffix; with none it is
        // blank.
        counter.setText(all.isEmpty() ? "" : all.size() + Lang.t(" шт."));
        // The button state is refreshed only here, so signInMicrosoft() and renew() call reload()
        // right after setting busy.
        microsoft.setOn(!busy);
        // Rows are rebuilt from scratch each time; the active account is matched by reference
        // (==), not by equals or uuid.
        list.removeAll();
        if (all.isEmpty()) list.add(empty());
        for (Account a : all) {
            list.add(new Row(a, a == active));
            list.add(Box.createVerticalStrut(8));
        }
        // Needed because children were replaced after the panel was shown; without it the old rows
        // stay on screen.
        list.revalidate();
        list.repaint();
    }

    private JComponent empty() {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        card.setAlignmentX(LEFT_ALIGNMENT);
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 110));
        JLabel head = new JLabel(Lang.t("Акаунтів ще немає"));
        head.setFont(Theme.H3);
        head.setForeground(Theme.TEXT);
        JLabel hint = new JLabel(Lang.t("<html><body width='560'>Офлайн-нік годиться для гри наодинці й на ")
                + Lang.t("серверах без перевірки ліцензії. Щоб грати на ліцензійних серверах і ставити скін ")
                + Lang.t("у службі Minecraft, увійдіть через Microsoft.</body></html>"));
        hint.setFont(Theme.BODY);
        hint.setForeground(Theme.TEXT_SOFT);
        for (JComponent c : new JComponent[] {head, hint}) {
            c.setAlignmentX(LEFT_ALIGNMENT);
            card.add(c);
            card.add(Box.createVerticalStrut(8));
        }
        return card;
    }

    private void addOffline() {
        String nick = Dialogs.prompt(SwingUtilities.getWindowAncestor(this), Lang.t("Офлайн-нік"),
                Lang.t("Нік, з яким ви будете в грі."), Lang.t("нік у Minecraft"), "", Account::validateNick);
        // A cancelled or blank prompt changes nothing.
        if (nick == null || nick.isBlank()) return;
        Account a = Account.offline(nick);
        accounts.add(a);
        log.accept(Lang.t("Додано офлайн-акаунт ") + a.name);
        changed();
    }

    private void signInMicrosoft() {
        // Ignored while a sign-in or renewal is running.
        if (busy) return;
        busy = true;
        cancelled = false;
        // Placeholder until the worker delivers the device code.
        code.setText("…");
        status.setText("");
        signIn.setVisible(true);
        // Disables the Microsoft button and any renew buttons, since busy is now true.
        reload();
        Thread worker = new Thread(() -> {
            try {
                // login gets three hooks: a consumer for the device code, a consumer for status
                // text and a cancellation supplier. The first two are called on the worker, so
                // each wraps its work in Ui.later. The browser is opened as soon as the code
                // arrives.
                Account a = new MicrosoftAuth(settings.msClientId).login(c -> Ui.later(() -> {
                    shown = c;
                    code.setText(c.userCode());
                    OS.openBrowser(c.openUri());
                }), s -> Ui.later(() -> status.setText(s)), () -> cancelled);
                // The store is changed on the worker thread; the UI is refreshed only afterwards,
                // through finish() on the UI thread.
                accounts.add(a);
                log.accept(Lang.t("Вхід через Microsoft: ") + a.name);
                Ui.later(this::finish);
            } catch (InterruptedException e) {
                Ui.later(this::finish);
            } catch (Exception e) {
                // An exception with no message falls back to toString(), so the log and dialog
                // still show the exception type.
                String text = e.getMessage() == null ? e.toString() : e.getMessage();
                log.accept(Lang.t("Не вдалося увійти через Microsoft: ") + text);
                Ui.later(() -> {
                    finish();
                    Dialogs.info(SwingUtilities.getWindowAncestor(this), Lang.t("Не вдалося увійти"), text);
                });
            }
        }, "ms-login");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Shared end of every sign-in path: clears busy and the shown code, hides the card, then
     * rebuilds the list and notifies the owner.
     */
    private void finish() {
        busy = false;
        shown = null;
        signIn.setVisible(false);
        changed();
    }

    /** Продовжити сесію Microsoft, що скінчилась; не вийде — лишається увійти знову. */
    private void renew(Account a) {
        // Uses the same busy flag as sign-in, so a renewal and a sign-in never overlap.
        if (busy) return;
        busy = true;
        reload();
        Thread worker = new Thread(() -> {
            try {
                // Status messages are dropped, and there is no cancellation hook, unlike login.
                Account fresh = new MicrosoftAuth(settings.msClientId).refresh(a, s -> { });
                // Read before add() so the user's previous choice can be put back afterwards.
                Account active = accounts.active();
                accounts.add(fresh);
                // add робить акаунт активним; продовжена сесія іншого акаунта вибору не міняє.
                if (active != null && !active.uuid.equals(a.uuid)) accounts.setActive(active);
                Avatars.forget(fresh);
                log.accept(Lang.t("Сесію Microsoft продовжено: ") + fresh.name);
                // busy is cleared before changed() so the rebuilt rows have their buttons enabled
                // again.
                Ui.later(() -> { busy = false; changed(); });
            } catch (Exception e) {
                String text = e.getMessage() == null ? e.toString() : e.getMessage();
                Ui.later(() -> {
                    busy = false;
                    // The store was not changed, so only the rows are rebuilt and onChange is not
                    // run.
                    reload();
                    Dialogs.info(SwingUtilities.getWindowAncestor(this), Lang.t("Сесію не продовжено"), text);
                });
            }
        }, "ms-refresh");
        worker.setDaemon(true);
        worker.start();
    }

    private void removeAccount(Account a) {
        // Nothing is removed unless the user confirms.
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this), Lang.t("Прибрати акаунт?"),
                a.name + Lang.t("\nЙого можна буде додати знову."), Lang.t("Прибрати"))) return;
        accounts.remove(a);
        log.accept(Lang.t("Акаунт прибрано: ") + a.name);
        changed();
    }

    /**
     * Rebuilds first, so the owner's callback runs after the panel already shows the new state.
     */
    private void changed() {
        reload();
        onChange.run();
    }

    /** Рядок акаунта: обличчя, нік, тип і кнопки. */
    private final class Row extends JComponent {

        /**
         * Chooses the fill and outline colours in paintComponent, besides the label colour and the
         * missing pick button.
         */
        private final boolean active;
        /**
         * Face image, painted directly rather than added as a child; Avatars.get may supply it
         * later through the callback, which then repaints.
         */
        private BufferedImage face;

        Row(Account a, boolean active) {
            this.active = active;
            setOpaque(false);
            setLayout(new BorderLayout(14, 0));
            setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 12));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 68));
            // Fixed 68 px height, preferred and maximum, so rows do not stretch to fill the list's
            // BoxLayout.
            setPreferredSize(new Dimension(700, 68));
            face = Avatars.get(a, 44, img -> { face = img; repaint(); });
            // Empty 48 px space on the left, where paintComponent draws the 44 px face at x = 14.
            add(Box.createHorizontalStrut(48), BorderLayout.WEST);

            JPanel col = new JPanel();
            col.setOpaque(false);
            col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
            JLabel name = new JLabel(a.name);
            name.setFont(Theme.H3);
            name.setForeground(active ? Theme.ACCENT : Theme.TEXT);
            // Three cases: offline; Microsoft with an expired token; or Microsoft with an expiry
            // time, where expiresAt is taken as epoch milliseconds and shown as day.month
            // hour:minute.
            String meta = !a.isMicrosoft() ? Lang.t("офлайн")
                    : a.tokenExpired() ? Lang.t("Microsoft  ·  сесія скінчилась")
                    : Lang.t("Microsoft  ·  сесія до ") + new SimpleDateFormat("dd.MM HH:mm").format(new Date(a.expiresAt));
            JLabel info = new JLabel(meta + (active ? Lang.t("   ·   активний") : ""));
            info.setFont(Theme.SMALL);
            info.setForeground(Theme.TEXT_DIM);
            col.add(name);
            col.add(Box.createVerticalStrut(4));
            col.add(info);
            add(col, BorderLayout.CENTER);

            JPanel buttons = new JPanel();
            buttons.setOpaque(false);
            buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
            // Offered only for Microsoft accounts whose token has expired. Its enabled state is
            // taken from busy when the row is built, so it changes only when reload() rebuilds the
            // rows.
            if (a.isMicrosoft() && a.tokenExpired()) {
                Ui.Btn renew = new Ui.Btn(Lang.t("Продовжити сесію"), Ui.Kind.SOFT, () -> renew(a));
                renew.fixed(170, 34).font(Theme.SMALL_B);
                renew.setOn(!busy);
                buttons.add(renew);
                buttons.add(Box.createHorizontalStrut(8));
            }
            // The active row has no pick button.
            if (!active) {
                Ui.Btn pick = new Ui.Btn(Lang.t("Зробити активним"), Ui.Kind.SOFT, () -> {
                    accounts.setActive(a);
                    log.accept(Lang.t("Активний акаунт: ") + a.name);
                    changed();
                });
                pick.fixed(170, 34).font(Theme.SMALL_B);
                buttons.add(pick);
                buttons.add(Box.createHorizontalStrut(8));
            }
            Ui.Btn remove = new Ui.Btn(Lang.t("Прибрати"), Ui.Kind.GHOST, () -> removeAccount(a));
            remove.fixed(104, 34).font(Theme.SMALL_B);
            buttons.add(remove);
            add(buttons, BorderLayout.EAST);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Draws on a copy so the smoothing hints and colours do not leak into the caller's
            // Graphics; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            g2.setColor(active ? Theme.CARD_ACTIVE : Theme.CARD);
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 14, 14));
            g2.setColor(active ? Theme.ACCENT : Theme.LINE);
            // Outline offset by half a pixel and 1 px smaller, so the 1 px stroke lies inside the
            // bounds instead of being clipped at the right and bottom edges.
            g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() - 1, 14, 14));
            // Centred vertically: a 68 px row with a 44 px face gives y = 12.
            if (face != null) g2.drawImage(face, 14, (getHeight() - face.getHeight()) / 2, null);
            g2.dispose();
        }
    }
}
