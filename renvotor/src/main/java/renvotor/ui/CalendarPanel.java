/*
 * Lists the current profile's events as upcoming and past sections of cards, and edits them in a
 * dialog. reload asks Events for the events of ProfileId.current(settings), splits them at the
 * current time and builds a section for each. Each card's buttons lead to edit or remove. Both
 * change the store, log the result and call reload. edit strictly parses the date and time in the
 * system zone, checks the title, writes all fields back to the event, then adds it or saves the
 * store. when and left format an event's start and the time remaining.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.core.ProfileId;
import renvotor.core.Settings;
import renvotor.core.calendar.Event;
import renvotor.core.calendar.Events;
import renvotor.util.Lang;

/**
 * Вкладка «Календар»: ігри з друзями, події на серверах і нагадування профілю. Про подію
 * нагадує MainWindow (сповіщення у «Вхідних») за вибраний час до початку.
 */
public final class CalendarPanel extends JComponent {

    /** Суворо: 31.02 — помилка, а не тихе 28.02. */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.uuuu")
            .withResolverStyle(java.time.format.ResolverStyle.STRICT);
    /**
     * HH is the 24-hour clock, so 19:00 parses while 7:00 PM does not.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Lead times in minutes before the start (1440 is a day), in the same order as leadTitles in
     * edit; the segment index picks from this array.
     */
    private static final int[] LEADS = {0, 5, 15, 30, 60, 1440};

    private final Events events;
    private final Settings settings;
    private final Consumer<String> log;
    private final JPanel list = new JPanel();

    public CalendarPanel(Events events, Settings settings, Consumer<String> log) {
        this.events = events;
        this.settings = settings;
        this.log = log;
        setOpaque(false);
        setLayout(new BorderLayout(0, 14));

        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));
        JLabel title = new JLabel(Lang.t("Календар"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        row.add(title);
        row.add(Box.createHorizontalGlue());
        Ui.Btn add = new Ui.Btn(Lang.t("Додати подію"), Ui.Kind.PRIMARY, () -> edit(null));
        add.fixed(180, 40);
        row.add(add);
        add(row, BorderLayout.NORTH);

        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(list, BorderLayout.NORTH);
        add(Ui.scroll(top), BorderLayout.CENTER);
        // Calling reload here fills the list before the tab is first shown.
        reload();
    }

    /** Перемалювати: спершу майбутні, потім минулі (найсвіжіші зверху). */
    public void reload() {
        list.removeAll();
        // One timestamp serves both the split and the remaining-time text, so no event is counted
        // on both sides.
        long now = System.currentTimeMillis();
        List<Event> all = events.of(ProfileId.current(settings));
        // An event starting exactly now counts as upcoming.
        List<Event> ahead = all.stream().filter(e -> e.at >= now).toList();
        // toList gives an unmodifiable list, so past is copied into an ArrayList before
        // Collections.reverse flips the order Events returned.
        List<Event> past = new java.util.ArrayList<>(all.stream().filter(e -> e.at < now).toList());
        java.util.Collections.reverse(past);
        section(Lang.t("Попереду"), ahead, now, Lang.t("Подій попереду немає — додайте гру з друзями чи нагадування."));
        // The upcoming section is always shown, with its hint when empty; the past section appears
        // only when there is something in it.
        if (!past.isEmpty()) section(Lang.t("Минули"), past, now, "");
        list.revalidate();
        list.repaint();
    }

    private void section(String caption, List<Event> rows, long now, String empty) {
        JLabel head = label(caption, Theme.H3, Theme.TEXT);
        list.add(head);
        list.add(Box.createVerticalStrut(8));
        if (rows.isEmpty()) {
            list.add(label(empty, Theme.SMALL, Theme.TEXT_DIM));
            list.add(Box.createVerticalStrut(14));
        }
        for (Event e : rows) {
            list.add(card(e, now));
            list.add(Box.createVerticalStrut(8));
        }
        list.add(Box.createVerticalStrut(8));
    }

    private JComponent card(Event e, long now) {
        Ui.Card card = new Ui.Card().pad(12, 16, 12, 12);
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The fixed maximum height stops BoxLayout from stretching cards to fill the scroll area.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 86));
        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        // Past events get the softer text colour.
        text.add(label(e.kind.title() + ":  " + e.title, Theme.BODY_B, e.at >= now ? Theme.TEXT : Theme.TEXT_SOFT));
        text.add(Box.createVerticalStrut(4));
        // Repeat and server are added only when set, for example "пт 14.06 о 19:00 · через 2 год"
        // for a one-off event with no server.
        String sub = when(e) + "  ·  " + left(e, now)
                + (e.repeat == Event.Repeat.NONE ? "" : "  ·  " + e.repeat.title())
                + (e.server.isBlank() ? "" : "  ·  " + e.server);
        text.add(label(sub, Theme.SMALL, Theme.TEXT_DIM));
        if (!e.note.isBlank()) text.add(label(e.note, Theme.SMALL, Theme.TEXT_SOFT));
        card.add(text, BorderLayout.CENTER);

        JPanel acts = new JPanel();
        acts.setOpaque(false);
        acts.setLayout(new BoxLayout(acts, BoxLayout.X_AXIS));
        Ui.Btn change = new Ui.Btn(Lang.t("Змінити"), Ui.Kind.SOFT, () -> edit(e));
        change.fixed(120, 36).font(Theme.SMALL_B);
        acts.add(change);
        acts.add(Box.createHorizontalStrut(8));
        Ui.Btn remove = new Ui.Btn(Lang.t("Прибрати"), Ui.Kind.GHOST, () -> remove(e));
        remove.fixed(120, 36).font(Theme.SMALL_B);
        acts.add(remove);
        card.add(acts, BorderLayout.EAST);
        return card;
    }

    private void remove(Event e) {
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this), Lang.t("Прибрати подію?"),
                "«" + e.title + "»  ·  " + when(e), Lang.t("Прибрати"))) return;
        // Removal goes to the current profile's events, then the list is rebuilt.
        events.remove(ProfileId.current(settings), e);
        log.accept(Lang.t("Подію прибрано: ") + e.title);
        reload();
    }

    /** Вікно події; {@code original} null — нова. */
    private void edit(Event original) {
        Window owner = SwingUtilities.getWindowAncestor(this);
        // An existing event is edited in place, but its fields change only when Save passes every
        // check.
        Event e = original == null ? new Event() : original;
        // A new event defaults to the next whole hour. At 18:40, adding an hour gives 19:40, and
        // clearing the minutes leaves 19:00.
        LocalDateTime start = original == null
                ? LocalDateTime.now().plusHours(1).withMinute(0).withSecond(0).withNano(0)
                : LocalDateTime.ofInstant(Instant.ofEpochMilli(e.at), ZoneId.systemDefault());

        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        Event.Kind[] kinds = Event.Kind.values();
        String[] kindTitles = new String[kinds.length];
        for (int i = 0; i < kinds.length; i++) kindTitles[i] = kinds[i].title();
        // Segment indices are enum ordinals, so kinds[index] maps the selection straight back to
        // the enum value.
        Ui.Segment kind = segment(panel, Lang.t("Що за подія"), kindTitles, e.kind.ordinal());
        Ui.Field title = field(panel, Lang.t("Назва"), Lang.t("наприклад, «Будуємо замок»"), e.title);
        JPanel when = new JPanel();
        when.setOpaque(false);
        when.setLayout(new BoxLayout(when, BoxLayout.X_AXIS));
        when.setAlignmentX(Component.LEFT_ALIGNMENT);
        JPanel dateCol = column(), timeCol = column();
        Ui.Field date = field(dateCol, Lang.t("Дата"), Lang.t("дд.мм.рррр"), start.format(DATE));
        Ui.Field time = field(timeCol, Lang.t("Час"), Lang.t("гг:хх"), start.format(TIME));
        when.add(dateCol);
        when.add(Box.createHorizontalStrut(12));
        when.add(timeCol);
        // Pinning the row's height to its preferred height stops the vertical BoxLayout from
        // stretching the date and time fields.
        when.setMaximumSize(new Dimension(Integer.MAX_VALUE, when.getPreferredSize().height));
        panel.add(when);
        String[] leadTitles = {Lang.t("у мить"), Lang.t("5 хв"), Lang.t("15 хв"), Lang.t("30 хв"),
                Lang.t("1 год"), Lang.t("добу")};
        // If the event's lead is not one of LEADS, 15 minutes (index 2) is preselected; for
        // example a lead of 60 selects index 4.
        int leadAt = 2;
        for (int i = 0; i < LEADS.length; i++) if (LEADS[i] == e.lead) leadAt = i;
        Ui.Segment lead = segment(panel, Lang.t("Нагадати за"), leadTitles, leadAt);
        Event.Repeat[] repeats = Event.Repeat.values();
        String[] repeatTitles = new String[repeats.length];
        for (int i = 0; i < repeats.length; i++) repeatTitles[i] = repeats[i].title();
        Ui.Segment repeat = segment(panel, Lang.t("Повторювати"), repeatTitles, e.repeat.ordinal());
        Ui.Field server = field(panel, Lang.t("Сервер"), Lang.t("за бажанням"), e.server);
        Ui.Field note = field(panel, Lang.t("Примітка"), Lang.t("за бажанням"), e.note);

        JLabel error = label(" ", Theme.SMALL_B, Theme.DANGER);
        panel.add(error);
        panel.add(Box.createVerticalGlue());

        // The buttons' lambdas need the dialog, which is created only after them, so they reach it
        // through this one-element array.
        JDialog[] box = new JDialog[1];
        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttons.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        buttons.add(Box.createHorizontalGlue());
        Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> box[0].dispose());
        cancel.fixed(140, 38).font(Theme.SMALL_B);
        buttons.add(cancel);
        buttons.add(Box.createHorizontalStrut(10));
        Ui.Btn save = new Ui.Btn(original == null ? Lang.t("Додати") : Lang.t("Зберегти"), Ui.Kind.PRIMARY, () -> {
            long at;
            try {
                // The strict formats reject impossible dates such as 31.02.2025 with a
                // DateTimeParseException. The local date and time are then turned into epoch
                // milliseconds through the system zone.
                at = LocalDateTime.of(LocalDate.parse(date.getText().trim(), DATE),
                        LocalTime.parse(time.getText().trim(), TIME)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (DateTimeParseException bad) {
                // On a parse error the message is shown and the dialog stays open with the input
                // intact.
                error.setText(Lang.t("Дата має вигляд 14.06.2025, час — 19:00."));
                return;
            }
            // The title is checked only after the date and time parse, so a bad date is reported
            // first.
            if (title.getText().isBlank()) {
                error.setText(Lang.t("Дайте події назву."));
                return;
            }
            // All fields are written only after both checks pass, so a cancelled or rejected edit
            // leaves the event untouched.
            e.kind = kinds[kind.getSelected()];
            e.title = title.getText().trim();
            e.at = at;
            e.lead = LEADS[lead.getSelected()];
            e.repeat = repeats[repeat.getSelected()];
            e.server = server.getText().trim();
            e.note = note.getText().trim();
            // A new event is added under the current profile; an existing one is already in the
            // store, so saving it is enough.
            if (original == null) events.add(ProfileId.current(settings), e);
            else events.save();
            log.accept((original == null ? Lang.t("Подію додано: ") : Lang.t("Подію змінено: ")) + e.title + "  ·  " + when(e));
            box[0].dispose();
            reload();
        });
        save.fixed(160, 38).font(Theme.SMALL_B);
        buttons.add(save);
        panel.add(buttons);

        // box[0] is set before the dialog becomes visible, so Cancel and Save always find it.
        box[0] = Dialogs.custom(owner, original == null ? Lang.t("Нова подія") : Lang.t("Подія"), panel, 640, 720);
        box[0].setVisible(true);
    }

    /** «пт 14.06 о 19:00». */
    static String when(Event ev) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(ev.at), ZoneId.systemDefault());
        String[] days = {Lang.t("пн"), Lang.t("вт"), Lang.t("ср"), Lang.t("чт"), Lang.t("пт"), Lang.t("сб"), Lang.t("нд")};
        // getDayOfWeek runs from 1 for Monday to 7 for Sunday, so subtracting one indexes the day
        // names.
        return days[t.getDayOfWeek().getValue() - 1] + " " + t.format(DateTimeFormatter.ofPattern("dd.MM"))
                + Lang.t(" о ") + t.format(TIME);
    }

    /** «через 15 хв», «через 2 год», «через 3 дн», «вже почалося». */
    static String left(Event ev, long now) {
        // Minutes are rounded up, so 61 seconds left gives 2 and 30 seconds gives 1.
        long min = (ev.at - now + 59_999) / 60_000;
        // An event at or before now is reported as started.
        if (ev.at <= now) return Lang.t("вже почалося");
        if (min < 60) return Lang.t("через ") + min + Lang.t(" хв");
        // Hours are rounded to the nearest: 90 minutes gives (90+30)/60 = 2 hours, and 89 gives 1.
        if (min < 48 * 60) return Lang.t("через ") + (min + 30) / 60 + Lang.t(" год");
        // From 48 hours on, days are rounded to the nearest: 3000 minutes gives (3000+720)/1440 =
        // 2 days.
        return Lang.t("через ") + (min + 720) / 1440 + Lang.t(" дн");
    }

    private static JPanel column() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        return p;
    }

    private static JLabel label(String text, java.awt.Font font, java.awt.Color color) {
        JLabel l = new JLabel(text);
        l.setFont(font);
        l.setForeground(color);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    /**
     * Adds a caption, the field and spacing to the panel, and returns the field so Save can read
     * it later.
     */
    private static Ui.Field field(JPanel panel, String caption, String placeholder, String value) {
        panel.add(label(caption, Theme.BODY, Theme.TEXT_SOFT));
        panel.add(Box.createVerticalStrut(6));
        Ui.Field f = new Ui.Field(placeholder, 16);
        f.setText(value);
        f.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(f);
        panel.add(Box.createVerticalStrut(12));
        return f;
    }

    private static Ui.Segment segment(JPanel panel, String caption, String[] items, int selected) {
        panel.add(label(caption, Theme.BODY, Theme.TEXT_SOFT));
        panel.add(Box.createVerticalStrut(6));
        Ui.Segment s = new Ui.Segment(items, selected);
        // A fixed width of 560 keeps each segment bar inside the 640-wide dialog.
        s.setPreferredSize(new Dimension(560, 34));
        s.setMaximumSize(new Dimension(560, 34));
        s.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(s);
        panel.add(Box.createVerticalStrut(12));
        return s;
    }
}
