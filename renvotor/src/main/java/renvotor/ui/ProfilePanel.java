/*
 * Builds the profile tab as a Swing component whose CardLayout shows one of three cards
 * (unavailable, sign-in or the signed-in profile), chosen by refresh() from the CloudSync state.
 * refresh() runs again whenever the cloud reports a change, after every background task and after
 * sign-in. Network calls run on daemon threads: either through background(), which shares the
 * working flag and reports failures, or on dedicated threads for polling, saving and loading.
 * Their results come back to the Swing thread through Ui.later. Sign-in stores the address and a
 * poll token in sendCode, then completes either by a typed six-digit code or by an approval polled
 * from another device. Three Swing timers (resend countdown, link poll, incoming approvals) stop
 * in removeNotify and resume in addNotify.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.util.Locale;
import java.util.function.Consumer;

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
import renvotor.core.stats.Badges;
import renvotor.core.stats.Session;
import renvotor.core.stats.Sessions;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * Profile tab: sign-in, the profile card, badges, premium, name and status,
 * privacy and linked devices.
 */
public final class ProfilePanel extends JComponent {

    /**
     * Local profile record: name, e-mail, number, creation time and the time of the last name
     * change; saveName writes it back through save().
     */
    private final Settings settings;
    private final Sessions sessions;
    /**
     * May be null; refresh then shows only the unavailable card, and nameCooldown, refreshBadges
     * and the premium button fall back to defaults when it is.
     */
    private final CloudSync cloud;
    /**
     * Receives user-facing messages; it is called from the Swing thread as well as from the worker
     * threads below.
     */
    private final Consumer<String> log;

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long NAME_COOLDOWN = 7L * 24 * 60 * 60 * 1000;
    /**
     * Reads the tier on every call, so a premium change takes effect on the next save or refresh;
     * any tier of 2 or more gets the two-day wait because the test is >= 2.
     */
    private long nameCooldown() {
        // Premium shortens wait from 7 → 4 → 2 days.
        int tier = cloud == null ? 0 : cloud.premiumTier();
        // Two days is 172,800,000 ms and four days is 345,600,000 ms; a null cloud counts as tier
        // 0 and gets the seven-day wait.
        return tier >= 2 ? 2L * 24 * 60 * 60 * 1000
             : tier == 1 ? 4L * 24 * 60 * 60 * 1000
             : NAME_COOLDOWN;
    }

    // ---- login card -------------------------------------------------------
    private final CardLayout cards = new CardLayout();
    /**
     * Holds the three cards under the keys signin, profile and unavailable; only refresh switches
     * between them.
     */
    private final JPanel body = new JPanel(cards);
    /**
     * The address typed here is trimmed in sendCode and is left in place by stopWaiting, so "other
     * e-mail" returns with the previous address still filled in.
     */
    private final Ui.Field emailField = new Ui.Field("you@example.com", 24);
    /**
     * Pre-filled by sendCode when the server returns a development code; signIn strips non-digits
     * from whatever is here before checking the length.
     */
    private final Ui.Field codeField = new Ui.Field("123456", 8);
    private final Ui.Btn sendButton = new Ui.Btn(Lang.t("Надіслати код"), Ui.Kind.PRIMARY, null);
    private final Ui.Btn signInButton = new Ui.Btn(Lang.t("Увійти"), Ui.Kind.PRIMARY, null);
    /**
     * Sends again to sentTo rather than to the e-mail field, because the e-mail step is hidden
     * while waiting; refreshResend writes the countdown into its caption.
     */
    private final Ui.Btn resendButton = new Ui.Btn(Lang.t("Надіслати код на пошту"), Ui.Kind.GHOST, null);
    private final Ui.Btn otherEmailButton = new Ui.Btn(Lang.t("Інша пошта"), Ui.Kind.GHOST, null);
    /**
     * A single space keeps each label's height when it has nothing to say, so the card does not
     * jump when a message appears or clears.
     */
    private final JLabel signInStatus = new JLabel(" ");
    private final JLabel signInError = new JLabel(" ");
    /**
     * Ticks once a second only to redraw the countdown; refreshResend stops it once resendAt has
     * passed.
     */
    private final Timer resendTimer = new Timer(1000, event -> refreshResend());
    /**
     * emailPanel and waitPanel are never visible together: refreshSignIn shows waitPanel while
     * sentTo is non-blank and emailPanel otherwise.
     */
    private final JPanel emailPanel = new JPanel();
    private final JPanel waitPanel = new JPanel();
    /** Polls whether the sign-in was approved on another device. */
    private final javax.swing.Timer linkTimer = new javax.swing.Timer(3000, event -> pollLink());
    /**
     * Blank means there is nothing to poll; sendCode sets it, pollLink and addNotify test it, and
     * stopWaiting, expiry or a 404/410 reply reset it to blank.
     */
    private String linkPollToken = "";
    /**
     * Epoch millis from the server after which pollLink gives up and clears the token.
     */
    private long linkExpires;
    /**
     * True while a link-poll request is in flight, so timer ticks during a slow request do not
     * start a second one; it is cleared on the Swing thread when the request ends.
     */
    private boolean polling;
    /**
     * Address the code was sent to; non-blank means the panel is on the waiting step, and signIn
     * sends the typed code for this address.
     */
    private String sentTo = "";
    /**
     * Epoch millis from which a new code may be requested, taken from the send reply.
     */
    private long resendAt;
    /**
     * True while a background() task runs; background() drops new tasks until it clears, and the
     * sign-in, send, other-email, resend, open-cabinet and sign-out-everywhere buttons are turned
     * off meanwhile.
     */
    private boolean working;

    // ---- profile card -----------------------------------------------------
    private final Avatar avatar = new Avatar();
    private final JLabel title = new JLabel();
    private final JLabel numberLabel = new JLabel();
    private final JLabel subtitle = new JLabel();      // profile created date + email
    private final JLabel playtime = new JLabel();
    /**
     * Shows the sync state from refresh, or a task error written by background().
     */
    private final JLabel syncLabel = new JLabel(" ");
    private final Ui.Field nameField = new Ui.Field(Lang.t("як вас звати"), 20);
    /**
     * Dim text describing the cooldown; saveName turns it red when it refuses a change.
     */
    private final JLabel nameHint = new JLabel(" ");
    private final Ui.Btn openButton = new Ui.Btn(Lang.t("Відкрити кабінет"), Ui.Kind.PRIMARY, null);

    /**
     * Every card is built once here; later refreshes only change their contents and which card is
     * shown.
     */
    public ProfilePanel(Settings settings, Sessions sessions, CloudSync cloud,
                        Consumer<String> log) {
        this.settings = settings;
        this.sessions = sessions;
        this.cloud = cloud;
        this.log = log;
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));

        JLabel heading = new JLabel(Lang.t("Профіль"));
        heading.setFont(Theme.H2);
        heading.setForeground(Theme.TEXT);
        add(heading, BorderLayout.NORTH);

        body.setOpaque(false);
        // column pins each card stack to the top of its area so a short stack is not stretched to
        // the card height.
        body.add(column(signInCard()), "signin");
        // The approvals card comes first so pending sign-in requests sit above everything else; it
        // stays hidden until showApprovals gets a non-empty list.
        body.add(column(approvals(), Box.createVerticalStrut(12), profileCard(),
                Box.createVerticalStrut(12), badgesCard(),
                Box.createVerticalStrut(12), premiumCard(),
                Box.createVerticalStrut(12), nameCard(),
                Box.createVerticalStrut(12), privacyCard(),
                Box.createVerticalStrut(12), devicesCard()), "profile");
        body.add(column(unavailableCard()), "unavailable");
        // wrapTop keeps the card deck at its preferred height inside the scroll pane instead of
        // filling the viewport.
        add(Ui.scroll(wrapTop(body)), BorderLayout.CENTER);

        // The change callback goes through Ui.later so refresh always runs on the Swing event
        // thread.
        if (cloud != null) cloud.onChange(() -> Ui.later(this::refresh));
        // Must come after all cards are built, since refresh fills labels in each of them and
        // picks the first card to show.
        refresh();
    }

    // ---- sign in ----------------------------------------------------------
    private JComponent signInCard() {
        // Both sign-in steps go into this one card; refreshSignIn shows one of them, and the
        // status and error labels sit below whichever is visible.
        Ui.Card card = card(Lang.t("Вхід у профіль"));
        card.add(text(Lang.t("Після першого входу профіль отримає свій номер — за ним вас знаходять друзі, ")
                        + Lang.t("а статистика й друзі стануть доступні й на сайті."),
                Theme.TEXT_SOFT, Theme.BODY));
        card.add(Box.createVerticalStrut(14));

        card.add(emailStep());
        card.add(waitStep());

        card.add(Box.createVerticalStrut(10));
        signInStatus.setFont(Theme.SMALL);
        signInStatus.setForeground(Theme.TEXT_DIM);
        signInStatus.setAlignmentX(0f);
        card.add(signInStatus);
        signInError.setFont(Theme.SMALL);
        signInError.setForeground(Theme.DANGER);
        signInError.setAlignmentX(0f);
        card.add(signInError);
        return card;
    }

    /** Step one: ask for the e-mail. */
    private JComponent emailStep() {
        emailPanel.setOpaque(false);
        emailPanel.setLayout(new BoxLayout(emailPanel, BoxLayout.Y_AXIS));
        emailPanel.setAlignmentX(0f);

        emailPanel.add(text(Lang.t("Пароль не потрібен: підтвердіть вхід там, де вже ввійшли, ")
                        + Lang.t("а якщо таких пристроїв немає — надішлемо код на пошту."),
                Theme.TEXT_SOFT, Theme.BODY));
        emailPanel.add(Box.createVerticalStrut(12));
        JPanel row = row();
        row.add(label(Lang.t("Пошта")));
        row.add(Box.createHorizontalStrut(10));
        // BoxLayout grows children up to their maximum size, so this cap stops the field from
        // taking the whole row.
        emailField.setMaximumSize(new Dimension(320, 38));
        row.add(emailField);
        row.add(Box.createHorizontalStrut(8));
        sendButton.fixed(180, 38).font(Theme.SMALL_B);
        // The button and the Enter key in the field both call sendCode with resend false.
        sendButton.setAction(() -> sendCode(emailField.getText(), false));
        row.add(sendButton);
        row.add(Box.createHorizontalGlue());
        emailPanel.add(row);
        emailField.addActionListener(event -> sendCode(emailField.getText(), false));
        return emailPanel;
    }

    /** Step two: the code. **/
    private JComponent waitStep() {
        waitPanel.setOpaque(false);
        waitPanel.setLayout(new BoxLayout(waitPanel, BoxLayout.Y_AXIS));
        waitPanel.setAlignmentX(0f);

        waitPanel.add(text(Lang.t("Підтвердьте вхід там, де ви вже ввійшли, — у кабінеті на сайті ")
                        + Lang.t("чи в іншому лаунчері. Або введіть код, якщо він прийшов на пошту."),
                Theme.TEXT_SOFT, Theme.BODY));
        waitPanel.add(Box.createVerticalStrut(12));
        JPanel row = row();
        row.add(label(Lang.t("Код із листа")));
        row.add(Box.createHorizontalStrut(10));
        codeField.setMaximumSize(new Dimension(140, 38));
        // The code field uses the monospaced theme font at the H3 size, so the six digits line up.
        codeField.setFont(Theme.MONO.deriveFont(Theme.H3.getSize2D()));
        row.add(codeField);
        row.add(Box.createHorizontalStrut(8));
        signInButton.fixed(140, 38).font(Theme.SMALL_B);
        // The button and the Enter key in the code field both go through signIn.
        signInButton.setAction(this::signIn);
        row.add(signInButton);
        row.add(Box.createHorizontalGlue());
        waitPanel.add(row);
        codeField.addActionListener(event -> signIn());

        waitPanel.add(Box.createVerticalStrut(6));
        waitPanel.add(text(Lang.t("Не бачите листа? Перевірте «Спам», «Промоакції» та інші вкладки пошти."),
                Theme.TEXT_DIM, Theme.SMALL));

        waitPanel.add(Box.createVerticalStrut(10));
        JPanel actions = row();
        resendButton.fixed(230, 38).font(Theme.SMALL_B);
        // Passes resend true and the stored sentTo, so the repeated request targets the address of
        // the first send.
        resendButton.setAction(() -> sendCode(sentTo, true));
        actions.add(resendButton);
        actions.add(Box.createHorizontalStrut(8));
        otherEmailButton.fixed(140, 38).font(Theme.SMALL_B);
        otherEmailButton.setAction(this::changeEmail);
        actions.add(otherEmailButton);
        actions.add(Box.createHorizontalGlue());
        waitPanel.add(actions);
        return waitPanel;
    }

    /**
     * Validates the trimmed address and asks the cloud to send a code on a background task. On
     * success, the reply sets the resend deadline, the poll token with its expiry and interval,
     * and switches to the waiting step. A null or empty address only shows an error and never
     * reaches the network. If cloud.sendCode throws, the Ui.later block never runs: sentTo stays
     * blank, the panel stays on the e-mail step, and background() shows the message.
     */
    private void sendCode(String rawEmail, boolean resend) {
        String email = rawEmail == null ? "" : rawEmail.trim();
        if (email.isEmpty()) {
            signInError.setText(Lang.t("Впишіть пошту."));
            return;
        }
        // background() ignores the click while another task is running, so double clicks send one
        // request.
        background(() -> {
            CloudSync.CodeSent sent = cloud.sendCode(email, resend);
            Ui.later(() -> {
                sentTo = email;
                resendAt = sent.resendAt();
                // An empty development code clears the field, a non-empty one fills it, and the
                // status line below says which case applies.
                codeField.setText(sent.devCode());
                signInStatus.setText(sent.devCode().isBlank()
                        ? Lang.t("Чекаємо на підтвердження…")
                        : Lang.t("Режим розробки: лист не надсилається, код підставлено сам."));
                // Only a non-blank poll token starts the link timer. The server interval is
                // clamped to at least 1000 ms, so 0 or 500 becomes one poll per second and 3000
                // stays 3000.
                linkPollToken = sent.poll();
                linkExpires = sent.expires();
                if (!linkPollToken.isBlank()) {
                    linkTimer.setDelay(Math.max(1000, sent.interval()));
                    linkTimer.start();
                }
                // Starts the countdown; the first refresh comes from refreshSignIn below rather
                // than waiting a second.
                resendTimer.start();
                // Setting sentTo above is what makes this switch the card to the waiting step.
                refreshSignIn();
                codeField.requestFocusInWindow();
            });
        });
    }

    /**
     * Removes every non-digit, so "123 456" or "123-456" becomes "123456", and requires exactly
     * six digits before calling the server with sentTo.
     */
    private void signIn() {
        String code = codeField.getText().replaceAll("\\D", "");
        if (code.length() != 6) {
            signInError.setText(Lang.t("Впишіть шість цифр із листа."));
            return;
        }
        background(() -> {
            // If cloud.signIn throws, the Ui.later block is skipped and background() shows the
            // error, leaving the code step open for another try.
            cloud.signIn(sentTo, code);
            Ui.later(() -> {
                // Clearing the waiting state first stops both timers, so no poll tick fires
                // against a finished sign-in; refresh then shows the profile card.
                stopWaiting();
                refresh();
            });
        });
    }

    /**
     * Clearing sentTo through stopWaiting is what flips refreshSignIn back to the e-mail step.
     */
    private void changeEmail() {
        stopWaiting();
        refreshSignIn();
        emailField.requestFocusInWindow();
    }

    /**
     * Resets all waiting state and stops both timers; emailField is left as it was.
     */
    private void stopWaiting() {
        sentTo = "";
        codeField.setText("");
        signInStatus.setText(" ");
        signInError.setText(" ");
        linkPollToken = "";
        linkTimer.stop();
        resendTimer.stop();
    }

    /** Ask the server whether someone approved the sign-in on another device. */
    private void pollLink() {
        // Skips the tick when there is no token or when the previous request has not returned yet.
        if (linkPollToken.isBlank() || polling) return;
        // Past the server's expiry it stops the timer, clears the token and redraws, without any
        // network call.
        if (System.currentTimeMillis() >= linkExpires) {
            linkTimer.stop();
            linkPollToken = "";
            refreshSignIn();
            return;
        }
        // Set before the thread starts, so the next tick sees it even if the request is still
        // being opened.
        polling = true;
        // Captured now because linkPollToken can be cleared on the Swing thread while the request
        // runs.
        String token = linkPollToken;
        Thread thread = new Thread(() -> {
            boolean done = false;
            try {
                // True means the sign-in was approved elsewhere.
                done = cloud.linkPoll(token);
            } catch (Cloud.CloudException e) {
                // The request is gone for good — stop polling and say so.
                boolean dead = e.status == 404 || e.status == 410;
                // The message is built for every status, but only 404 or 410 stops polling and
                // shows it; any other status changes nothing and the next tick retries.
                String text = CloudSync.message(e);
                Ui.later(() -> {
                    if (!dead) return;
                    linkTimer.stop();
                    linkPollToken = "";
                    signInError.setText(text);
                });
            } catch (IOException e) {
                // Network blips are not final — keep waiting.
                String text = CloudSync.message(e);
                // The error is shown but the token stays, so the next tick tries again.
                Ui.later(() -> signInError.setText(text));
            }
            // done stays false after either exception, so a failed poll never completes sign-in.
            boolean confirmed = done;
            Ui.later(() -> {
                // polling is cleared on every outcome, including after errors, so the timer can
                // ask again.
                polling = false;
                if (!confirmed) return;
                stopWaiting();
                refresh();
            });
        }, "link-poll");
        // A daemon thread does not keep the JVM running if the request hangs at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Rounds the remaining time up to whole seconds: 4,001 ms left shows 5, 1,000 ms shows 1.
     * While time remains the button is off; afterwards it is on unless a task is running, and the
     * timer stops itself.
     */
    private void refreshResend() {
        long left = resendAt - System.currentTimeMillis();
        if (left > 0L) {
            resendButton.setText(Lang.t("Надіслати код на пошту") + " · " + ((left + 999) / 1000));
            resendButton.setOn(false);
        } else {
            resendButton.setText(Lang.t("Надіслати код на пошту"));
            resendButton.setOn(!working);
            resendTimer.stop();
        }
    }

    /**
     * Redraws the sign-in card from sentTo and working; it calls refreshResend so the resend
     * button also follows working.
     */
    private void refreshSignIn() {
        boolean waiting = !sentTo.isBlank();
        emailPanel.setVisible(!waiting);
        waitPanel.setVisible(waiting);
        // The e-mail field is disabled while waiting or while a task runs, so the address cannot
        // change under a request.
        emailField.setEnabled(!waiting && !working);
        sendButton.setOn(!working);
        signInButton.setOn(!working);
        otherEmailButton.setOn(!working);
        refreshResend();
        revalidate();
        repaint();
    }

    // ---- profile card -----------------------------------------------------
    /** Avatar, name, number and the main profile actions. */
    private JComponent profileCard() {
        Ui.Card card = card(null);
        card.setLayout(new BoxLayout(card, BoxLayout.X_AXIS));
        // A height cap of 200 keeps BoxLayout from stretching the card vertically in the column.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));

        // Left — avatar; a click opens the editor.
        avatar.setAlignmentY(0f);
        avatar.setToolTipText(Lang.t("Змінити аватар"));
        avatar.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        // Only clicks are handled; editAvatar itself returns early when signed out.
        avatar.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mouseClicked(java.awt.event.MouseEvent event) { editAvatar(); }
        });
        card.add(avatar);
        card.add(Box.createHorizontalStrut(18));

        JPanel info = new JPanel();
        info.setOpaque(false);
        info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
        info.setAlignmentY(0f);
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        numberLabel.setFont(Theme.MONO.deriveFont(Theme.H3.getSize2D()));
        numberLabel.setForeground(Theme.ACCENT);
        subtitle.setFont(Theme.SMALL);
        subtitle.setForeground(Theme.TEXT_DIM);
        playtime.setFont(Theme.BODY);
        playtime.setForeground(Theme.TEXT_SOFT);
        syncLabel.setFont(Theme.SMALL);
        syncLabel.setForeground(Theme.TEXT_DIM);
        // Alignment 0 on all five labels makes BoxLayout line them up on the left edge.
        for (JComponent c : new JComponent[]{title, numberLabel, subtitle, playtime, syncLabel})
            c.setAlignmentX(0f);
        info.add(title);
        info.add(Box.createVerticalStrut(4));
        info.add(numberLabel);
        info.add(Box.createVerticalStrut(4));
        info.add(subtitle);
        info.add(Box.createVerticalStrut(8));
        info.add(playtime);

        // Action row.
        info.add(Box.createVerticalStrut(12));
        JPanel actions = row();
        openButton.fixed(200, 38).font(Theme.SMALL_B);
        openButton.setAction(this::openCabinet);
        actions.add(openButton);
        actions.add(Box.createHorizontalStrut(8));
        // Copies settings.profileId as it is at click time, not at build time, so a number set
        // later is still copied.
        Ui.Btn copyNumber = new Ui.Btn(Lang.t("Копіювати номер"), Ui.Kind.SOFT, () -> {
            OS.copyToClipboard(settings.profileId);
            log.accept(Lang.t("Номер профілю скопійовано: ") + settings.profileId);
        });
        copyNumber.fixed(180, 38).font(Theme.SMALL_B);
        actions.add(copyNumber);
        actions.add(Box.createHorizontalStrut(8));
        // openPublicPage checks the tier itself, so the button stays visible on the free tier and
        // explains the limit when clicked.
        Ui.Btn publicPage = new Ui.Btn(Lang.t("Публічна сторінка"), Ui.Kind.SOFT, this::openPublicPage);
        publicPage.fixed(180, 38).font(Theme.SMALL_B);
        publicPage.setToolTipText(Lang.t("Сторінка профілю, яку може відкрити будь-хто за посиланням (преміум)"));
        actions.add(publicPage);
        actions.add(Box.createHorizontalStrut(8));
        // signOut asks for confirmation before anything changes.
        Ui.Btn signOut = new Ui.Btn(Lang.t("Вийти"), Ui.Kind.GHOST, this::signOut);
        signOut.fixed(120, 38).font(Theme.SMALL_B);
        actions.add(signOut);
        actions.add(Box.createHorizontalGlue());
        info.add(actions);
        info.add(Box.createVerticalStrut(8));
        info.add(syncLabel);
        card.add(info);
        card.add(Box.createHorizontalGlue());
        return card;
    }

    // ---- badges -------------------------------------------------------------
    /** All visible badges; clicked to pick the showcase while editing. */
    private final BadgeWall badgeWall = new BadgeWall();
    /** The showcase — a player's own top badges, edited by clicking the wall. */
    private final BadgeWall.Showcase showcase = new BadgeWall.Showcase();
    /**
     * Shown only while picking, together with the wall below it.
     */
    private final JLabel allBadgesTitle = text(Lang.t("Усі значки"), Theme.TEXT, Theme.H3);
    /**
     * Holds the pick counter while editing, or an empty-shelf hint otherwise; the single space
     * keeps its height.
     */
    private final JLabel showcaseNote = new JLabel(" ");
    /**
     * The pencil starts pick mode; Save and Cancel replace it until editing ends.
     */
    private final Ui.Btn showcaseEdit = new Ui.Btn("✎ " + Lang.t("Змінити"), Ui.Kind.GHOST, null);
    private final Ui.Btn showcaseSave = new Ui.Btn(Lang.t("Зберегти"), Ui.Kind.PRIMARY, null);
    private final Ui.Btn showcaseCancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, null);
    /** Pick mode: the wall is live, newly chosen badges gather here until saved. */
    private java.util.List<String> showcaseDraft;
    /** Vitrine layout while editing — applied locally right away, saved on «Зберегти». */
    private int layoutCols;
    /**
     * Either compact or cards; stylePick index 1 maps to compact and any other index to cards.
     */
    private String layoutStyle = "cards";
    private final Ui.Segment colsPick = new Ui.Segment(
            new String[]{Lang.t("Авто"), "1", "2", "3", "4", "5"}, 0);
    private final Ui.Segment stylePick = new Ui.Segment(
            new String[]{Lang.t("Картки"), Lang.t("Компактно")}, 0);
    /** Holds the layout switches; hidden until the player starts editing. */
    private final JPanel layoutRow = row();

    /**
     * Lays out the showcase head with its three buttons, the hidden layout switches, the showcase,
     * and the wall used for picking; clicks on the wall only matter while showcaseDraft is
     * non-null.
     */
    private JComponent badgesCard() {
        Ui.Card card = card(Lang.t("Значки"));

        JPanel head = row();
        JLabel cap = new JLabel(Lang.t("Вітрина"));
        cap.setFont(Theme.H3);
        cap.setForeground(Theme.TEXT);
        head.add(cap);
        head.add(Box.createHorizontalStrut(12));
        showcaseNote.setFont(Theme.SMALL);
        showcaseNote.setForeground(Theme.TEXT_DIM);
        head.add(showcaseNote);
        head.add(Box.createHorizontalGlue());
        // Save/Cancel live in the head; the «Edit» pencil is the only extra
        // button on screen until the player clicks it.
        showcaseSave.fixed(130, 34).font(Theme.SMALL_B);
        showcaseCancel.fixed(120, 34).font(Theme.SMALL_B);
        showcaseEdit.fixed(130, 34).font(Theme.SMALL_B);
        showcaseEdit.setToolTipText(Lang.t("Вибрати значки, які бачать друзі"));
        // Enters pick mode by copying the account's showcase into a mutable draft and loading the
        // saved layout into the two switches, then redraws in picking mode.
        showcaseEdit.setAction(() -> {
            showcaseDraft = new java.util.ArrayList<>(cloud.showcase());
            layoutCols = cloud.showcaseCols();
            layoutStyle = cloud.showcaseStyle();
            colsPick.setSelected(layoutCols, false);
            stylePick.setSelected("compact".equals(layoutStyle) ? 1 : 0, false);
            refreshBadges();
        });
        JLabel colsCap = new JLabel(Lang.t("Карток у рядку:"));
        colsCap.setFont(Theme.SMALL);
        colsCap.setForeground(Theme.TEXT_SOFT);
        layoutRow.add(colsCap);
        layoutRow.add(Box.createHorizontalStrut(8));
        colsPick.setMaximumSize(new Dimension(300, 32));
        colsPick.setPreferredSize(new Dimension(300, 32));
        // Each change applies at once through refreshBadges, but nothing reaches the account until
        // Save.
        colsPick.onChange(count -> { layoutCols = count; refreshBadges(); });
        layoutRow.add(colsPick);
        layoutRow.add(Box.createHorizontalStrut(16));
        JLabel styleCap = new JLabel(Lang.t("Вигляд:"));
        styleCap.setFont(Theme.SMALL);
        styleCap.setForeground(Theme.TEXT_SOFT);
        layoutRow.add(styleCap);
        layoutRow.add(Box.createHorizontalStrut(8));
        stylePick.setMaximumSize(new Dimension(220, 32));
        stylePick.setPreferredSize(new Dimension(220, 32));
        stylePick.onChange(pick -> {
            layoutStyle = pick == 1 ? "compact" : "cards";
            refreshBadges();
        });
        layoutRow.add(stylePick);
        layoutRow.add(Box.createHorizontalGlue());
        // Cancel only drops the draft; the layout variables are reloaded from the account on the
        // next edit.
        showcaseCancel.setAction(() -> { showcaseDraft = null; refreshBadges(); });
        showcaseSave.setAction(this::saveShowcase);
        head.add(showcaseSave);
        head.add(Box.createHorizontalStrut(6));
        head.add(showcaseCancel);
        head.add(showcaseEdit);

        card.add(head);
        card.add(Box.createVerticalStrut(10));
        card.add(layoutRow);
        card.add(Box.createVerticalStrut(10));
        card.add(showcase);

        card.add(Box.createVerticalStrut(14));
        allBadgesTitle.setAlignmentX(0f);
        card.add(allBadgesTitle);
        card.add(Box.createVerticalStrut(8));
        // A badge already in the draft is removed; otherwise it is added unless the draft holds
        // showcaseMax ids, in which case a dialog explains the limit and nothing changes. With a
        // limit of 3 and three chosen, a fourth click shows the dialog, while clicking one of the
        // three frees a slot.
        badgeWall.onPick = badge -> {
            if (showcaseDraft == null) return;                    // picking is off outside the editor
            if (showcaseDraft.contains(badge.id())) {
                // The id is a String, so this is remove(Object) and drops the entry by value, not
                // by index.
                showcaseDraft.remove(badge.id());
            } else {
                if (showcaseDraft.size() >= cloud.showcaseMax()) {
                    Dialogs.info(SwingUtilities.getWindowAncestor(this), Lang.t("Вітрина"),
                            Lang.t("Вітрина заповнена — приберіть значок, щоб додати інший. "
                                    + "Без преміуму на вітрині 3 значки, з Преміумом — 6, "
                                    + "з Преміум+ — 9."));
                    return;
                }
                showcaseDraft.add(badge.id());
            }
            refreshBadges();
        };
        card.add(badgeWall);
        return card;
    }

    /** Turn the public page on (premium), copy its link and open it. */
    private void openPublicPage() {
        java.awt.Window owner = SwingUtilities.getWindowAncestor(this);
        if (cloud.premiumTier() < 1) {
            Dialogs.info(owner, Lang.t("Преміум"),
                    Lang.t("Публічна сторінка — можливість преміуму."));
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                if (!cloud.publicProfile()) {
                    cloud.setPublicProfile(true);
                    log.accept(Lang.t("Публічну сторінку ввімкнено. Вимкнути можна в налаштуваннях кабінету на сайті."));
                }
                String url = cloud.publicUrl();
                if (!url.isBlank()) {
                    OS.copyToClipboard(url);
                    OS.openBrowser(url);
                    log.accept(Lang.t("Посилання на публічну сторінку скопійовано: ") + url);
                }
            } catch (IOException error) {
                log.accept(Lang.t("Не вдалося відкрити публічну сторінку: ") + CloudSync.message(error));
            }
        }, "public-page");
        thread.setDaemon(true);
        thread.start();
    }

    /** Push the edited draft to the account, then leave pick mode. */
    private void saveShowcase() {
        java.util.List<String> chosen = java.util.List.copyOf(showcaseDraft);
        int cols = layoutCols;
        String style = layoutStyle;
        showcaseSave.setOn(false);
        Thread thread = new Thread(() -> {
            try {
                cloud.setShowcase(chosen, cols, style);
                Ui.later(() -> {
                    showcaseDraft = null;
                    showcaseSave.setOn(true);
                    refreshBadges();
                });
                log.accept(Lang.t("Вітрину збережено"));
            } catch (IOException error) {
                Ui.later(() -> showcaseSave.setOn(true));
                log.accept(Lang.t("Вітрину не збережено: ") + CloudSync.message(error));
            }
        }, "showcase-save");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Recomputes every badge from this profile's local sessions plus friend count, tier, creation
     * time and custom badges from the cloud. It reports the earned automatic badges, then lays out
     * the showcase and the wall for the mode chosen by showcaseDraft.
     */
    private void refreshBadges() {
        // Only sessions owned by the current profile id count toward badges.
        java.util.List<Session> profileSessions =
                sessions.forOwner(ProfileId.current(settings));
        // With no cloud, friend count and tier are 0 and there are no custom badges, so only
        // session and creation-time badges can be earned.
        java.util.List<Badges.Badge> all = Badges.of(profileSessions,
                new Badges.Facts(cloud == null ? 0 : cloud.friendCount(),
                        cloud == null ? 0 : cloud.premiumTier(),
                        settings.profileCreated,
                        cloud == null ? java.util.List.of() : cloud.myCustomBadges()));
        // Report every earned automatic badge; custom ones are left out.
        if (cloud != null) {
            java.util.List<String> earnedIds = new java.util.ArrayList<>();
            for (Badges.Badge badge : all) {
                if (badge.earned() && !badge.custom()) earnedIds.add(badge.id());
            }
            // Sent on every call with the full earned list, not only badges earned since the last
            // report.
            cloud.reportBadges(earnedIds);
        }
        // The wall gets only visible badges, while the showcase below receives the unfiltered
        // list.
        java.util.List<Badges.Badge> visible = all.stream()
                .filter(Badges.Badge::visible).toList();
        badgeWall.set(visible);
        if (cloud != null) {
            badgeWall.pct = cloud::badgePct;
            showcase.pct = cloud::badgePct;
        }
        // Two modes share the wall: showing the shelf, or picking its contents.
        boolean picking = showcaseDraft != null;
        // While picking, the draft itself is shown, so every click is reflected at once.
        java.util.List<String> shown = picking ? showcaseDraft
                : cloud == null ? java.util.List.of() : cloud.showcase();
        // Layout follows the saved account until the player starts editing;
        // the draft keeps its own choice to the end.
        showcase.fixedCols = picking ? layoutCols : (cloud == null ? 0 : cloud.showcaseCols());
        showcase.compact = "compact".equals(
                picking ? layoutStyle : (cloud == null ? "cards" : cloud.showcaseStyle()));
        layoutRow.setVisible(picking);
        showcase.set(all, shown);
        badgeWall.picking(picking, shown);
        // The full collection appears only while editing the shelf.
        badgeWall.setVisible(picking);
        allBadgesTitle.setVisible(picking);
        // The pencil appears only outside pick mode and only for a signed-in cloud.
        showcaseEdit.setVisible(!picking && cloud != null && cloud.signedIn());
        showcaseSave.setVisible(picking);
        showcaseCancel.setVisible(picking);
        // Without a cloud the counter assumes 3; with one, the account's limit is used, so two
        // picked out of six reads "2 / 6".
        int limit = cloud == null ? 3 : cloud.showcaseMax();
        showcaseNote.setText(picking
                ? Lang.t("Натисніть на отримані значки: вибрано ") + shown.size() + " / " + limit
                : showcase.empty()
                        ? Lang.t("Порожньо — натисніть «Змінити» й виберіть значки, які бачитимуть друзі.")
                        : " ");
    }

    // ---- premium ----------------------------------------------------------
    private final JLabel premiumState = new JLabel(" ");
    private final Ui.Btn premiumButton = new Ui.Btn(Lang.t("Оформити преміум"), Ui.Kind.SOFT, null);

    /**
     * The text is built once; only premiumState and the premiumButton caption change later, in
     * refreshPremium. The request counts come from CloudSync constants and the theme count from
     * Theme.PREMIUM_SKINS, so the wording follows those values.
     */
    private JComponent premiumCard() {
        Ui.Card card = card(Lang.t("Преміум"));
        card.add(text("<b>" + Lang.t("Преміум") + "</b> — " + Lang.t("$4.50 на місяць") + ". "
                + String.format(Lang.t("Усі можливості лаунчера: ШІ-помічник до %d запитів на день, "
                                + "%d преміум-тем і святкові теми, значок-зірка біля імені."),
                Integer.valueOf(CloudSync.AI_PREMIUM_PER_DAY), Integer.valueOf(Theme.PREMIUM_SKINS.length)), Theme.TEXT_SOFT, Theme.BODY));
        card.add(Box.createVerticalStrut(6));
        card.add(text(Lang.t("Також: колір імені, рамки й особливі деталі аватара, публічна "
                        + "сторінка профілю, статус для друзів, зміна імені раз на 4 дні, "
                        + "вітрина на 6 значків, 20 скріншотів за посиланням, історія по місяцях, "
                        + "до 7 кімнат, які живуть 3 дні."),
                Theme.TEXT_SOFT, Theme.BODY));
        card.add(Box.createVerticalStrut(6));
        card.add(text("<b>" + Lang.t("Преміум+") + "</b> — " + Lang.t("$9 на місяць") + ". "
                + String.format(Lang.t("Усе з Преміуму, а ще: помічник до %d запитів на день, "
                                + "значок-корона, кімнати до %d гравців, святкові теми на тиждень "
                                + "раніше й вагоміший голос в опитуваннях."), Integer.valueOf(CloudSync.AI_PLUS_PER_DAY),
                        Integer.valueOf(CloudSync.ROOM_PLUS_CAPACITY)),
                Theme.TEXT_SOFT, Theme.BODY));
        card.add(Box.createVerticalStrut(6));
        card.add(text(Lang.t("А ще: черговий ШІ-адмін для вашого сервера, веселкова й незеритова рамки, "
                        + "вітрина на 9 значків, 60 скріншотів, зміна імені раз на 2 дні, "
                        + "до 10 кімнат на тиждень з архівами до 128 МБ."),
                Theme.TEXT_SOFT, Theme.BODY));
        card.add(Box.createVerticalStrut(6));
        card.add(text(Lang.t("І ще: нові преміум-теми на тиждень раніше за всіх і пріоритет для ваших відгуків."),
                Theme.TEXT_SOFT, Theme.BODY));
        card.add(Box.createVerticalStrut(6));
        card.add(text(String.format(Lang.t("Без преміуму безкоштовні лише чат і розбір падінь — %d запитів на день. "), Integer.valueOf(CloudSync.AI_FREE_PER_DAY))
                + Lang.t("Підписка оформлюється на сайті лаунчера через Ko-fi — платіть з тієї самої пошти, що й у профілі."),
                Theme.TEXT_DIM, Theme.SMALL));
        card.add(Box.createVerticalStrut(12));

        JPanel row = row();
        premiumState.setFont(Theme.BODY_B);
        premiumState.setForeground(Theme.TEXT);
        row.add(premiumState);
        row.add(Box.createHorizontalStrut(12));
        premiumButton.fixed(220, 38).font(Theme.SMALL_B);
        // Opens the site's support anchor when a site URL is known, and tells the cloud to expect
        // a premium change.
        premiumButton.setAction(() -> {
            String site = cloud == null ? "" : cloud.siteUrl();
            if (!site.isBlank()) OS.openBrowser(site + "/index.html#support");
            if (cloud != null) cloud.expectPremium();
        });
        row.add(premiumButton);
        row.add(Box.createHorizontalGlue());
        card.add(row);
        return card;
    }

    /**
     * premiumUntil above zero counts as an active subscription; its end is shown as a dd.MM.yyyy
     * date in the system zone. Called only from refresh, after refresh has already left when the
     * cloud is null.
     */
    private void refreshPremium() {
        long until = cloud.premiumUntil();
        if (until > 0L) {
            premiumState.setText(String.format(Lang.t("Діє %s — до %s"), CloudSync.tierTitle(cloud.premiumTier()),
                    java.time.Instant.ofEpochMilli(until).atZone(java.time.ZoneId.systemDefault())
                            .toLocalDate().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))));
            premiumState.setForeground(Theme.ACCENT);
            premiumButton.setText(Lang.t("Керувати підпискою"));
        } else {
            premiumState.setText(Lang.t("Преміуму немає"));
            premiumState.setForeground(Theme.TEXT_SOFT);
            premiumButton.setText(Lang.t("Оформити преміум"));
        }
        // With no site URL there is nowhere to subscribe, so the button is hidden.
        premiumButton.setVisible(!cloud.siteUrl().isBlank());

    }

    // ---- status (premium) -------------------------------------------------
    private final Ui.Field statusField = new Ui.Field(Lang.t("наприклад: будую замок"), 20);
    private final Ui.Btn statusSave = new Ui.Btn(Lang.t("Зберегти"), Ui.Kind.SOFT, null);
    private final JLabel statusHint = new JLabel(" ");

    /**
     * Does nothing without a cloud or below tier 1. The trimmed text is cut to its first 80 UTF-16
     * chars, so 100 chars send 80; an empty value clears the status. It runs on its own thread
     * outside background(), so it neither checks nor sets working.
     */
    private void saveStatus() {
        if (cloud == null || cloud.premiumTier() < 1) return;
        final String value = statusField.getText().trim();
        final String clean = value.length() > 80 ? value.substring(0, 80) : value;
        Thread thread = new Thread(() -> {
            try {
                cloud.setStatus(clean);
                log.accept(clean.isEmpty() ? Lang.t("Статус прибрано.") : Lang.t("Статус збережено: ") + clean);
            } catch (IOException e) {
                log.accept(Lang.t("Статус не збережено: ") + CloudSync.message(e));
            }
        }, "status-save");
        thread.setDaemon(true);
        thread.start();
    }

    // ---- name section -----------------------------------------------------
    /** Editable name together with the friends-only status. */
    private JComponent nameCard() {
        Ui.Card card = card(Lang.t("Ім'я"));
        JPanel row = row();
        nameField.setMaximumSize(new Dimension(300, 38));
        row.add(nameField);
        row.add(Box.createHorizontalStrut(8));
        Ui.Btn save = new Ui.Btn(Lang.t("Зберегти"), Ui.Kind.SOFT, this::saveName);
        save.fixed(150, 38).font(Theme.SMALL_B);
        row.add(save);
        row.add(Box.createHorizontalGlue());
        card.add(row);
        nameField.addActionListener(event -> saveName());

        card.add(Box.createVerticalStrut(8));
        nameHint.setFont(Theme.SMALL);
        nameHint.setForeground(Theme.TEXT_DIM);
        nameHint.setAlignmentX(0f);
        card.add(nameHint);

        // Friends-only status, in the same card as the name.
        card.add(Box.createVerticalStrut(10));
        card.add(text(Lang.t("Статус для друзів"), Theme.TEXT, Theme.BODY_B));
        card.add(Box.createVerticalStrut(6));
        JPanel statusRow = row();
        statusField.setMaximumSize(new Dimension(300, 38));
        statusRow.add(statusField);
        statusRow.add(Box.createHorizontalStrut(8));
        statusSave.setAction(this::saveStatus);
        statusSave.fixed(150, 38).font(Theme.SMALL_B);
        statusRow.add(statusSave);
        statusRow.add(Box.createHorizontalGlue());
        card.add(statusRow);
        statusField.addActionListener(event -> saveStatus());
        card.add(Box.createVerticalStrut(6));
        statusHint.setFont(Theme.SMALL);
        statusHint.setForeground(Theme.TEXT_DIM);
        statusHint.setAlignmentX(0f);
        card.add(statusHint);

        card.add(Box.createVerticalStrut(10));
        card.add(text(Lang.t("Статистика, друзі й статус «у грі» синхронізуються з кабінетом на сайті. ")
                        + Lang.t("Пошту бачите лише ви; друзі бачать ім'я, номер і статус."),
                Theme.TEXT_DIM, Theme.SMALL));
        return card;
    }

    /**
     * Ignores blank input and an unchanged name. A change is refused while profileNameChanged is
     * above zero and the cooldown has not run out. Example, free tier renamed 5 days ago: 7 − 5
     * leaves 2 days, so the field reverts and the hint turns red with leftText's 2 days. On
     * success it stores the name and time locally, saves the settings and asks the cloud to sync.
     */
    private void saveName() {
        String value = nameField.getText().trim();
        if (value.isEmpty() || value.equals(settings.profileName)) return;
        long now = System.currentTimeMillis();
        long elapsed = now - settings.profileNameChanged;
        long remaining = nameCooldown() - elapsed;
        if (settings.profileNameChanged > 0L && remaining > 0L) {
            nameField.setText(settings.profileName);
            nameHint.setForeground(Theme.DANGER);
            nameHint.setText(Lang.t("Ім'я можна змінити через ") + leftText(remaining));
            return;
        }
        settings.profileName = value;
        settings.profileNameChanged = now;
        settings.save();
        log.accept(Lang.t("Профіль збережено."));
        // The new name reaches the account through the next sync, not through a direct call.
        cloud.requestSync();
        refresh();
    }

    // ---- actions ----------------------------------------------------------
    private void openCabinet() {
        background(() -> {
            String url = cloud.openUrl();
            if (url.isBlank()) throw new IOException(Lang.t("У кабінеті не задано адресу сайту."));
            OS.openBrowser(url);
        });
    }

    /**
     * After confirmation it signs out at once on the Swing thread and clears the address box.
     * refresh then picks the card from the new cloud state; on the sign-in card it also clears
     * devicesAsked.
     */
    private void signOut() {
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this), Lang.t("Вийти з профілю?"),
                Lang.t("Лаунчер перестане синхронізуватися з кабінетом.\n")
                        + Lang.t("Статистика й друзі лишаться на цьому комп'ютері й повернуться, коли ви ввійдете "
                                + "тією самою поштою."),
                Lang.t("Вийти"))) return;
        cloud.signOut();
        emailField.setText("");
        refresh();
    }

    /**
     * Shown by refresh when there is no cloud or it is not configured; it has no controls.
     */
    private JComponent unavailableCard() {
        Ui.Card card = card(Lang.t("Вхід у профіль"));
        card.add(text(Lang.t("У цій збірці лаунчера вхід у профіль недоступний: не задано адресу кабінету. ")
                        + Lang.t("Грати це не заважає — профіль потрібен лише для друзів і статистики на сайті."),
                Theme.TEXT_SOFT, Theme.BODY));
        return card;
    }

    /** Sign-in requests from other devices waiting for this player's answer. */
    private final Ui.Card approvalsCard = new Ui.Card();
    private final JPanel approvalList = new JPanel();
    /**
     * Every 15 seconds it asks again; refresh starts it and removeNotify stops it.
     */
    private final Timer approvalTimer = new Timer(15_000, event -> loadApprovals());
    /**
     * Keeps timer ticks and refreshes from starting a second request while one is in flight.
     */
    private boolean askingApprovals;

    /**
     * Fills the shared card once; showApprovals later rebuilds only approvalList.
     */
    private JComponent approvals() {
        approvalsCard.setLayout(new BoxLayout(approvalsCard, BoxLayout.Y_AXIS));
        approvalsCard.setBorder(BorderFactory.createEmptyBorder(18, 20, 18, 20));
        approvalsCard.setAlignmentX(0f);
        approvalsCard.setVisible(false);

        JLabel title = new JLabel(Lang.t("Хтось входить у ваш профіль"));
        title.setFont(Theme.H3);
        title.setForeground(Theme.TEXT);
        title.setAlignmentX(0f);
        approvalsCard.add(title);
        approvalsCard.add(Box.createVerticalStrut(10));
        approvalsCard.add(text(Lang.t("Якщо це не ви — відхиліть. Підтверджений пристрій отримає повний доступ ")
                        + Lang.t("до профілю: статистики, друзів і преміуму."),
                Theme.TEXT_SOFT, Theme.BODY));
        approvalsCard.add(Box.createVerticalStrut(12));
        approvalList.setOpaque(false);
        approvalList.setLayout(new BoxLayout(approvalList, BoxLayout.Y_AXIS));
        approvalList.setAlignmentX(0f);
        approvalsCard.add(approvalList);
        return approvalsCard;
    }

    /**
     * Skips when a request is running, there is no cloud, or the player is signed out. A failed
     * request is treated as an empty list, which hides the card.
     */
    private void loadApprovals() {
        if (askingApprovals || cloud == null || !cloud.signedIn()) return;
        askingApprovals = true;
        Thread thread = new Thread(() -> {
            java.util.List<Cloud.Approval> list;
            try {
                list = cloud.approvals();
            } catch (IOException ignored) {
                // On errors the card just stays hidden.
                list = java.util.List.of();
            }
            java.util.List<Cloud.Approval> result = list;
            Ui.later(() -> {
                askingApprovals = false;
                showApprovals(result);
            });
        }, "approvals");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Rebuilds every row from scratch and shows the card only for a non-empty list. A blank label
     * shows the "no name" text and a non-blank hint is appended. The client value web is shown as
     * a browser, any other value as a launcher.
     */
    private void showApprovals(java.util.List<Cloud.Approval> list) {
        approvalList.removeAll();
        approvalsCard.setVisible(!list.isEmpty());
        for (Cloud.Approval approval : list) {
            JPanel row = row();
            String text = (approval.label().isBlank() ? Lang.t("без назви") : approval.label());
            if (!approval.hint().isBlank()) text += "   ·   " + approval.hint();
            JLabel what = new JLabel(text);
            what.setFont(Theme.SMALL_B);
            what.setForeground(Theme.TEXT);
            row.add(what);
            row.add(Box.createHorizontalStrut(12));
            JLabel kind = new JLabel("web".equals(approval.client())
                    ? Lang.t("браузер") : Lang.t("лаунчер"));
            kind.setFont(Theme.SMALL);
            kind.setForeground(Theme.TEXT_DIM);
            row.add(kind);
            row.add(Box.createHorizontalGlue());
            Ui.Btn decline = new Ui.Btn(Lang.t("Це не я"), Ui.Kind.GHOST, null);
            decline.fixed(120, 32).font(Theme.SMALL);
            decline.setAction(() -> answerApproval(approval, false));
            row.add(decline);
            row.add(Box.createHorizontalStrut(8));
            Ui.Btn approve = new Ui.Btn(Lang.t("Це я"), Ui.Kind.PRIMARY, null);
            approve.fixed(120, 32).font(Theme.SMALL);
            approve.setAction(() -> answerApproval(approval, true));
            row.add(approve);
            approvalList.add(row);
            approvalList.add(Box.createVerticalStrut(8));
        }
        approvalsCard.revalidate();
        approvalsCard.repaint();
        revalidate();
        repaint();
    }

    /**
     * Runs through background(), so a click while another task runs is dropped. After a successful
     * answer it reloads the list; if the call fails, the reload is skipped and the error is shown.
     */
    private void answerApproval(Cloud.Approval approval, boolean allow) {
        background(() -> {
            if (allow) cloud.approve(approval.id());
            else cloud.decline(approval.id());
            log.accept(allow
                    ? Lang.t("Вхід підтверджено: ") + approval.label()
                    : Lang.t("Вхід відхилено: ") + approval.label());
            Ui.later(this::loadApprovals);
        });
    }

    // ---- privacy -----------------------------------------------------------
    private final Ui.Toggle presenceToggle = new Ui.Toggle(true);
    private final Ui.Toggle playtimeToggle = new Ui.Toggle(true);
    private final Ui.Toggle requestsToggle = new Ui.Toggle(true);

    /**
     * The three keys passed to switchRow are the names sent to cloud.setPrivacy.
     */
    private JComponent privacyCard() {
        Ui.Card card = card(Lang.t("Приватність"));
        card.add(text(Lang.t("Стосується лише друзів — стороннім ваш профіль не видно взагалі."),
                Theme.TEXT_SOFT, Theme.BODY));
        card.add(Box.createVerticalStrut(12));

        card.add(switchRow(presenceToggle, "showPresence",
                Lang.t("Показувати, коли я в грі"),
                Lang.t("Друзі бачитимуть «у грі» і яку збірку запущено.")));
        card.add(Box.createVerticalStrut(10));
        card.add(switchRow(playtimeToggle, "showPlaytime",
                Lang.t("Показувати, скільки я награв"),
                Lang.t("Загальний час і коли ви востаннє заходили.")));
        card.add(Box.createVerticalStrut(10));
        card.add(switchRow(requestsToggle, "friendRequests",
                Lang.t("Приймати заявки в друзі"),
                Lang.t("Якщо вимкнути, друзями стануть лише ті, кого запросили ви самі.")));
        return card;
    }

    /**
     * Each flip sends the field name and the new value through background(), whose follow-up
     * refresh reloads all three toggles from the cloud.
     */
    private JComponent switchRow(Ui.Toggle toggle, String field, String titleText, String hint) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(0f);

        JPanel row = row();
        row.add(toggle);
        row.add(Box.createHorizontalStrut(10));
        JLabel titleLabel = new JLabel(titleText);
        titleLabel.setFont(Theme.BODY);
        titleLabel.setForeground(Theme.TEXT_SOFT);
        row.add(titleLabel);
        row.add(Box.createHorizontalGlue());
        panel.add(row);
        panel.add(text(hint, Theme.TEXT_DIM, Theme.SMALL));

        toggle.onChange(on -> background(() -> cloud.setPrivacy(field, on)));
        return panel;
    }

    // ---- synced devices ----------------------------------------------------
    private final JPanel deviceList = new JPanel();
    private final Ui.Btn signOutAllButton = new Ui.Btn(Lang.t("Вийти на всіх пристроях"), Ui.Kind.GHOST, null);
    private boolean devicesAsked;

    /**
     * The list starts empty; loadDevices fills it the first time refresh runs while signed in.
     */
    private JComponent devicesCard() {
        Ui.Card card = card(Lang.t("Прив'язані лаунчери"));
        card.add(text(Lang.t("Кожен комп'ютер, з якого ви входили в цей профіль. ")
                        + Lang.t("Зайвий можна відв'язати — він попросить увійти знову."),
                Theme.TEXT_SOFT, Theme.BODY));
        card.add(Box.createVerticalStrut(12));

        deviceList.setOpaque(false);
        deviceList.setLayout(new BoxLayout(deviceList, BoxLayout.Y_AXIS));
        deviceList.setAlignmentX(0f);
        card.add(deviceList);

        card.add(Box.createVerticalStrut(12));
        JPanel actions = row();
        signOutAllButton.fixed(260, 38).font(Theme.SMALL_B);
        signOutAllButton.setAction(this::signOutEverywhere);
        actions.add(signOutAllButton);
        actions.add(Box.createHorizontalGlue());
        card.add(actions);
        return card;
    }

    /**
     * `devicesAsked` makes refresh fetch the list only once. Unlinking a device, signing out
     * everywhere and signing out reset it. A failed fetch shows the same text as an empty list.
     */
    private void loadDevices() {
        // Sets devicesAsked before the thread starts and never clears it on completion, so later
        // refreshes do not fetch again until one of the resets listed above.
        if (devicesAsked || cloud == null || !cloud.signedIn()) return;
        devicesAsked = true;
        Thread thread = new Thread(() -> {
            java.util.List<Cloud.Device> list;
            try {
                list = cloud.devices();
            } catch (IOException ignored) {
                list = java.util.List.of();
            }
            java.util.List<Cloud.Device> result = list;
            Ui.later(() -> showDevices(result));
        }, "devices");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Rebuilds the list. The current launcher is bold, marked as this launcher and has no unlink
     * button. Every other device gets one.
     */
    private void showDevices(java.util.List<Cloud.Device> list) {
        deviceList.removeAll();
        if (list.isEmpty()) {
            deviceList.add(text(Lang.t("Поки що жодного — або список не вдалося отримати."),
                    Theme.TEXT_DIM, Theme.SMALL));
        }
        for (Cloud.Device device : list) {
            JPanel row = row();
            String name = device.label().isBlank() ? Lang.t("без назви") : device.label();
            JLabel what = new JLabel(device.current()
                    ? name + Lang.t("   ·   цей лаунчер") : name);
            what.setFont(device.current() ? Theme.SMALL_B : Theme.SMALL);
            what.setForeground(Theme.TEXT);
            row.add(what);
            row.add(Box.createHorizontalStrut(12));
            // lastSeen goes through syncTime, so today's entries show only the time.
            JLabel seen = new JLabel(Lang.t("востаннє ") + syncTime(device.lastSeen()));
            seen.setFont(Theme.SMALL);
            seen.setForeground(Theme.TEXT_DIM);
            row.add(seen);
            row.add(Box.createHorizontalGlue());
            if (!device.current()) {
                Ui.Btn unlink = new Ui.Btn(Lang.t("Відв'язати"), Ui.Kind.GHOST, null);
                unlink.fixed(140, 32).font(Theme.SMALL);
                unlink.setAction(() -> unlink(device));
                row.add(unlink);
            }
            deviceList.add(row);
            deviceList.add(Box.createVerticalStrut(8));
        }
        deviceList.revalidate();
        deviceList.repaint();
    }

    /**
     * Asks for confirmation using the device label, or the "no name" text when blank. A successful
     * unlink resets devicesAsked and reloads the list. A failure skips the reload and background()
     * shows the error.
     */
    private void unlink(Cloud.Device device) {
        String name = device.label().isBlank() ? Lang.t("без назви") : device.label();
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Відв'язати лаунчер?"),
                Lang.t("«") + name + Lang.t("» доведеться входити в профіль наново. ")
                        + Lang.t("Статистика й друзі лишаються — вони належать профілю, а не комп'ютеру."),
                Lang.t("Відв'язати"))) return;
        background(() -> {
            cloud.unlinkDevice(device.id());
            Ui.later(() -> { devicesAsked = false; loadDevices(); });
        });
    }

    /**
     * After confirmation the cloud signs out other sessions; the list is then fetched again the
     * same way as after unlinking.
     */
    private void signOutEverywhere() {
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Вийти на всіх пристроях?"),
                Lang.t("Усі інші лаунчери й усі браузери вийдуть із профілю. ")
                        + Lang.t("Цей лаунчер лишиться. Знадобиться, якщо комп'ютер загубився або ви його комусь віддали."),
                Lang.t("Вийти скрізь"))) return;
        background(() -> {
            cloud.signOutEverywhere();
            Ui.later(() -> { devicesAsked = false; loadDevices(); });
        });
    }

    /**
     * Shows the unavailable card without a configured cloud and the sign-in card when signed out.
     * Otherwise it fills every part of the profile card from settings and the cloud. It then
     * fetches devices if not yet asked, fetches approvals and starts the approval timer.
     */
    private void refresh() {
        if (cloud == null || !cloud.configured()) {
            cards.show(body, "unavailable");
            return;
        }
        if (!cloud.signedIn()) {
            cards.show(body, "signin");
            // Cleared here so the device list is fetched again after the next sign-in.
            devicesAsked = false;
            refreshSignIn();
            return;
        }
        cards.show(body, "profile");
        // Falls back to the e-mail when no name is set; the same text feeds the avatar letter
        // below.
        String display = settings.profileName.isBlank() ? settings.profileEmail : settings.profileName;
        title.setText(display);
        PremiumBadge.mark(title, cloud.premiumTier());
        // A null colour from the avatar spec leaves the title in the normal text colour.
        java.awt.Color nameColor = ProfileAvatar.nameColor(
                ProfileAvatar.Spec.fromJson(cloud.avatar()));
        title.setForeground(nameColor != null ? nameColor : Theme.TEXT);
        boolean premium = cloud.premiumTier() > 0;
        statusField.setEnabled(premium);
        statusSave.setOn(premium);
        // Not overwritten while the player is typing in the field.
        if (!statusField.isFocusOwner()) statusField.setText(cloud.status());
        statusHint.setText(premium
                ? Lang.t("Друзі бачать статус біля вашого імені — у лаунчері й на сайті.")
                : Lang.t("Статус для друзів — можливість преміуму."));
        avatar.set(display);
        avatar.spec(ProfileAvatar.Spec.fromJson(cloud.avatar()));

        numberLabel.setText(settings.profileId);

        // Subtitle: the e-mail and the created date.
        StringBuilder sub = new StringBuilder(settings.profileEmail);
        // The creation date is added only when it is known, that is above zero.
        if (settings.profileCreated > 0L) {
            sub.append("   ·   ")
                    .append(Lang.t("профіль створено ")).append(java.time.Instant.ofEpochMilli(settings.profileCreated)
                            .atZone(java.time.ZoneId.systemDefault()).toLocalDate());
        }
        subtitle.setText(sub.toString());

        playtime.setText(playtimeText());
        refreshBadges();
        refreshPremium();
        // Skips the overwrite while the field has focus, so a refresh does not erase an edit in
        // progress.
        if (!nameField.hasFocus()) nameField.setText(settings.profileName);
        // Same arithmetic as saveName: at tier 1, renamed 1 day ago, 4 − 1 leaves 3 days, and the
        // hint below shows that instead of the general rule.
        long remainProfile = nameCooldown()
                - (System.currentTimeMillis() - settings.profileNameChanged);
        nameHint.setForeground(Theme.TEXT_DIM);
        nameHint.setText(settings.profileNameChanged <= 0L || remainProfile <= 0L
                ? (cloud != null && cloud.premiumTier() >= 2
                        ? Lang.t("З Преміум+ ім'я можна міняти раз на 2 дні.")
                        : cloud != null && cloud.premiumTier() == 1
                                ? Lang.t("З преміумом ім'я можна міняти раз на 4 дні.")
                                : Lang.t("Ім'я можна міняти раз на 7 днів."))
                : Lang.t("Ім'я можна змінити через ") + leftText(remainProfile));
        // Sync row — dim when healthy, red if the last sync errored.
        if (!cloud.lastError().isBlank()) {
            // A non-blank lastError wins over the normal sync text.
            syncLabel.setForeground(Theme.DANGER);
            syncLabel.setText(cloud.lastError());
        } else {
            syncLabel.setForeground(Theme.TEXT_DIM);
            long last = cloud.lastSync();
            // While a sync runs it says so; a lastSync of 0 or less means no sync yet; otherwise
            // syncTime formats it.
            syncLabel.setText(cloud.busy() ? Lang.t("синхронізуємо…")
                    : last <= 0L ? Lang.t("ще не синхронізовано")
                    : Lang.t("синхронізовано ") + syncTime(last));
        }
        presenceToggle.set(cloud.showPresence(), false);
        playtimeToggle.set(cloud.showPlaytime(), false);
        requestsToggle.set(cloud.friendRequests(), false);
        signOutAllButton.setOn(!working);
        // loadDevices fetches only once per sign-in, while loadApprovals asks on every refresh
        // unless a request is already open.
        loadDevices();
        loadApprovals();
        approvalTimer.start();

        openButton.setOn(!working);
    }

    /**
     * Single-slot runner: while working is true any further call is dropped without notice. It
     * marks the work, clears the error and redraws both views so buttons turn off, then runs the
     * task on a daemon thread. Afterwards, on the Swing thread, it clears working, shows any error
     * in the error label, the sync label and the log, and redraws again.
     */
    private void background(CloudTask task) {
        if (working) return;
        working = true;
        signInError.setText(" ");
        refreshSignIn();
        refresh();
        Thread thread = new Thread(() -> {
            String error = "";
            try {
                task.run();
            } catch (IOException e) {
                // IOExceptions use CloudSync's message text; any other runtime exception uses its
                // own message, and String.valueOf turns a null message into the text null.
                error = CloudSync.message(e);
            } catch (RuntimeException e) {
                error = String.valueOf(e.getMessage());
            }
            final String message = error;
            Ui.later(() -> {
                working = false;
                if (!message.isBlank()) {
                    signInError.setText(message);
                    syncLabel.setForeground(Theme.DANGER);
                    syncLabel.setText(message);
                    log.accept(message);
                }
                refreshSignIn();
                refresh();
            });
        }, "profile-cloud");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Like Runnable but allowed to throw IOException, which background() turns into a shown
     * message.
     */
    private interface CloudTask {
        void run() throws IOException;
    }

    // ---- common widgets ---------------------------------------------------
    private Ui.Card card(String titleText) {
        Ui.Card card = new Ui.Card();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(18, 20, 18, 20));
        card.setAlignmentX(0f);
        if (titleText != null) {
            JLabel heading = new JLabel(titleText);
            heading.setFont(Theme.H3);
            heading.setForeground(Theme.TEXT);
            heading.setAlignmentX(0f);
            card.add(heading);
            card.add(Box.createVerticalStrut(10));
        }
        return card;
    }

    /**
     * Stacks the parts vertically, then pins the stack to the top through wrapTop.
     */
    private static JPanel column(Component... parts) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        for (Component part : parts) panel.add(part);
        return wrapTop(panel);
    }

    /**
     * BorderLayout gives a NORTH child only its preferred height, so the child stays at the top
     * instead of stretching.
     */
    private static JPanel wrapTop(javax.swing.JComponent component) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.add(component, BorderLayout.NORTH);
        return panel;
    }

    /**
     * The 42-pixel height cap stops BoxLayout from stretching rows vertically; the width is left
     * unlimited.
     */
    private static JPanel row() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setAlignmentX(0f);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        return panel;
    }

    /**
     * The value is inserted into HTML, so markup such as the bold tags in the premium card works.
     * The 640-pixel body width makes long text wrap at that width.
     */
    private static JLabel text(String value, Color color, Font font) {
        JLabel label = new JLabel("<html><body style='width:640px'>" + value + "</body></html>");
        label.setFont(font);
        label.setForeground(color);
        label.setAlignmentX(0f);
        return label;
    }

    /**
     * A fixed 110 × 22 size makes the fields in the sign-in rows start at the same x position.
     */
    private JLabel label(String value) {
        JLabel label = new JLabel(value);
        label.setFont(Theme.BODY);
        label.setForeground(Theme.TEXT_SOFT);
        Dimension fixed = new Dimension(110, 22);
        label.setPreferredSize(fixed);
        label.setMinimumSize(fixed);
        label.setMaximumSize(fixed);
        return label;
    }

    /**
     * Adds 59 minutes before integer division into hours, with a floor of 1. So 1 min gives 1 h,
     * 90 min gives (90 + 59) / 60 = 2 h, 30 h gives 1 day 6 h, and exactly 48 h gives 2 days with
     * no hours.
     */
    private static String leftText(long millis) {
        long hours = Math.max(1L, (millis + 59L * 60 * 1000) / (60 * 60 * 1000));
        long days = hours / 24L;
        long restHours = hours % 24L;
        if (days <= 0L) return hours + Lang.t(" год");
        return restHours == 0L ? days + Lang.t(" дн.") : days + Lang.t(" дн. ") + restHours + Lang.t(" год");
    }

    /**
     * Uses the system zone. A timestamp from today shows only the time with a leading word; any
     * other day shows the ISO local date followed by the time. Minutes and hours are zero-padded
     * with Locale.ROOT, so 9:05 reads 09:05.
     */
    private static String syncTime(long timestamp) {
        java.time.ZonedDateTime when = java.time.Instant.ofEpochMilli(timestamp)
                .atZone(java.time.ZoneId.systemDefault());
        String time = String.format(java.util.Locale.ROOT, "%02d:%02d",
                Integer.valueOf(when.getHour()), Integer.valueOf(when.getMinute()));
        return when.toLocalDate().equals(java.time.LocalDate.now()) ? Lang.t("о ") + time
                : when.toLocalDate() + " " + time;
    }

    /**
     * Adds up the seconds of this profile's sessions, counting negative ones as 0. Under 3,600 s
     * it shows whole minutes (3,599 s gives 59); from there it shows hours with one decimal (5,400
     * s gives 1.5).
     */
    private String playtimeText() {
        long total = 0L;
        for (Session session : sessions.forOwner(ProfileId.current(settings))) {
            total += Math.max(0L, session.seconds());
        }
        String value = total < 3_600L
                ? (total / 60L) + Lang.t(" хв")
                : String.format(java.util.Locale.ROOT, "%.1f", total / 3_600.0) + Lang.t(" год");
        return "<html>" + Lang.t("Час у грі: <b>") + value + "</b></html>";
    }

    /**
     * Stops all three timers so nothing polls while the panel is out of the component tree.
     */
    @Override
    public void removeNotify() {
        // The resend countdown, link-poll and approval timers stop when the panel leaves the
        // component tree.
        resendTimer.stop();
        // linkPollToken is kept, which lets addNotify resume polling.
        linkTimer.stop();
        approvalTimer.stop();
        super.removeNotify();
    }

    /**
     * Restarts link polling only while a token is pending, and the approval timer only when signed
     * in to a configured cloud; the resend countdown is not restarted here.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // Polling resumes when the panel is shown again.
        if (!linkPollToken.isBlank()) linkTimer.start();
        if (cloud != null && cloud.configured() && cloud.signedIn()) approvalTimer.start();
    }

    // ---- avatar -----------------------------------------------------------
    /** Open the avatar editor and save the choice to the profile. */
    private void editAvatar() {
        if (cloud == null || !cloud.signedIn()) return;
        ProfileAvatar.Spec current =
                ProfileAvatar.Spec.fromJson(cloud.avatar());
        if (current == null) {
            current = ProfileAvatar.Spec.seeded(settings.profileId);
        }
        ProfileAvatar.Spec spec = AvatarEditor.show(
                SwingUtilities.getWindowAncestor(this), current, cloud.premiumTier());
        if (spec == null) return;
        boolean letter = spec == AvatarEditor.LETTER;
        avatar.spec(letter ? null : spec);
        Thread thread = new Thread(() -> {
            try {
                cloud.setAvatar(letter ? null : spec.toJson());
                log.accept(Lang.t("Аватар збережено в профілі."));
            } catch (IOException e) {
                log.accept(Lang.t("Аватар не збережено: ") + CloudSync.message(e));
                Ui.later(() -> avatar.spec(ProfileAvatar.Spec
                        .fromJson(cloud.avatar())));
            }
        }, "avatar-save");
        thread.setDaemon(true);
        thread.start();
    }

    /** Avatar tile: the rendered spec, or a gradient letter tile without one. */
    private static final class Avatar extends JComponent {
        private String letter = "?";
        private int hue;
        private ProfileAvatar.Spec spec;

        void spec(ProfileAvatar.Spec value) {
            spec = value;
            repaint();
        }

        Avatar() {
            setOpaque(false);
            Dimension size = new Dimension(88, 88);
            setPreferredSize(size);
            setMinimumSize(size);
            setMaximumSize(size);
        }

        /**
         * Takes the first char of the trimmed name, upper-cased in Locale.ROOT, and a hue from the
         * string's hash modulo 360, so the same name always gets the same colour.
         */
        void set(String name) {
            String value = name == null ? "" : name.trim();
            letter = value.isEmpty() ? "?" : value.substring(0, 1).toUpperCase(Locale.ROOT);
            hue = Math.abs(value.hashCode()) % 360;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Uses the smaller side, so the tile stays square even if the layout gives a
            // non-square size.
            int size = Math.min(getWidth(), getHeight());
            if (spec != null) {
                // A set spec is drawn as a pre-rendered image at the origin and nothing else is
                // painted.
                graphics.drawImage(ProfileAvatar.render(spec, size), 0, 0, null);
                return;
            }
            // Works on a copy of the graphics, disposed at the end, so anti-aliasing and paint
            // changes do not leak to other painting.
            Graphics2D g2 = (Graphics2D) graphics.create();
            Theme.smooth(g2);
            Color c1 = Color.getHSBColor(hue / 360f, 0.5f, 0.65f);
            // The second stop is rotated 35 degrees and darker; hue 340 gives (340 + 35) % 360 =
            // 15.
            Color c2 = Color.getHSBColor(((hue + 35) % 360) / 360f, 0.55f, 0.42f);
            g2.setPaint(new GradientPaint(0, 0, c1, size, size, c2));
            // Corner arcs are 32% of the side: 88 px gives about 28 px.
            g2.fill(new RoundRectangle2D.Float(0, 0, size, size, size * 0.32f, size * 0.32f));
            g2.setColor(new Color(255, 255, 255, 235));
            // The letter is sized at 44% of the side, about 38.7 points at 88 px.
            g2.setFont(Theme.H1.deriveFont(size * 0.44f));
            FontMetrics metrics = g2.getFontMetrics();
            // Centres the glyph box: x is half the spare width, and the baseline is half the spare
            // height plus the ascent.
            g2.drawString(letter,
                    (size - metrics.stringWidth(letter)) / 2f,
                    (size - metrics.getHeight()) / 2f + metrics.getAscent());
            g2.dispose();
        }
    }
}
