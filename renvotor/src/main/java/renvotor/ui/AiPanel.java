/*
 * Shows the current profile's saved conversations in a side list and hosts one AiChat for the open
 * conversation. reload picks the ChatStore for the current profile id and subscribes to its
 * changes. It reopens a conversation when the open one is gone or its message list was replaced,
 * then rebuilds the list and starts a background model check. open cancels the previous AiChat and
 * builds a new one over the conversation's messages. After each turn that chat touches the
 * conversation in the store and redraws the list, so store, open, shown and chat stay in step.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.ai.AiConfig;
import renvotor.core.ai.Assistants;
import renvotor.core.ai.ChatStore;
import renvotor.core.ai.TclAi;
import renvotor.core.server.Servers;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Вкладка «ШІ-помічник»: розмови профілю ліворуч, відкрита розмова праворуч. Розмови
 * зберігаються окремо для кожного профілю (їх же синхронізує хмара); після кожної відповіді
 * розмова записується.
 */
public final class AiPanel extends JComponent {

    private final Profiles profiles;
    private final Servers servers;
    private final Settings settings;
    private final VersionIndex index;
    private final Supplier<String> liveLog;
    private final Consumer<String> log;

    /**
     * Holds one row card plus a spacer per listed conversation and is rebuilt from scratch by
     * showChats.
     */
    private final JPanel chats = new JPanel();
    /**
     * Contains only the AiChat of the open conversation; open replaces it.
     */
    private final JPanel holder = new JPanel(new BorderLayout());
    /**
     * A single space keeps the label's height when there is no warning, and checkModel writes the
     * space back when everything is fine.
     */
    private final JLabel hint = new JLabel(" ");

    /**
     * Null until the first reload, which is why ask calls reload when it is still unset.
     */
    private ChatStore store;
    private ChatStore.Chat open;
    /** Повідомлення, з яких зібрано відкриту розмову: хмара може підмінити їх новими. */
    private Json shown;
    private AiChat chat;

    public AiPanel(Profiles profiles, Servers servers, Settings settings, VersionIndex index,
                   Supplier<String> liveLog, Consumer<String> log) {
        this.profiles = profiles;
        this.servers = servers;
        this.settings = settings;
        this.index = index;
        this.log = log;
        // Консоль читається лише в потоці інтерфейсу, а інструмент журналу працює у фоновому.
        this.liveLog = () -> {
            if (SwingUtilities.isEventDispatchThread()) return liveLog.get();
            // The one-element array lets the lambda run by invokeAndWait hand its result back; if
            // that wait is interrupted or the supplier throws, the empty string is returned.
            String[] text = {""};
            try {
                SwingUtilities.invokeAndWait(() -> text[0] = liveLog.get());
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the calling background thread can still see it.
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException ignored) {
                // нема консолі — нема й тексту
            }
            return text[0];
        };
        setOpaque(false);
        setLayout(new BorderLayout(18, 0));

        JPanel side = new JPanel(new BorderLayout(0, 12));
        side.setOpaque(false);
        side.setPreferredSize(new Dimension(270, 100));
        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        JLabel title = new JLabel(Lang.t("ШІ-помічник"));
        title.setFont(Theme.H2);
        title.setForeground(Theme.TEXT);
        title.setAlignmentX(LEFT_ALIGNMENT);
        top.add(title);
        top.add(Box.createVerticalStrut(12));
        Ui.Btn fresh = new Ui.Btn(Lang.t("Нова розмова"), Ui.Kind.PRIMARY, this::startNew);
        fresh.fixed(270, 40).font(Theme.SMALL_B);
        fresh.setAlignmentX(LEFT_ALIGNMENT);
        top.add(fresh);
        side.add(top, BorderLayout.NORTH);
        chats.setOpaque(false);
        chats.setLayout(new BoxLayout(chats, BoxLayout.Y_AXIS));
        Ui.Column column = new Ui.Column();
        column.add(chats, BorderLayout.NORTH);
        side.add(Ui.scroll(column), BorderLayout.CENTER);
        add(side, BorderLayout.WEST);

        JPanel main = new JPanel(new BorderLayout(0, 8));
        main.setOpaque(false);
        hint.setFont(Theme.SMALL);
        hint.setForeground(Theme.AMBER);
        main.add(hint, BorderLayout.NORTH);
        holder.setOpaque(false);
        main.add(holder, BorderLayout.CENTER);
        add(main, BorderLayout.CENTER);
        // Модель і хмара тут не чіпаються: панель будується раніше, ніж хмара й пропуск до помічника.
    }

    /** Щоразу, як вкладку показано: розмови поточного профілю й перевірка моделі. */
    public void reload() {
        // Comparing by reference detects a profile switch: the change listener is added and open
        // is cleared only when a different store instance comes back.
        ChatStore owner = ChatStore.forOwner(settings.profileId);
        if (owner != store) {
            store = owner;
            open = null;
            // Any change in the store, including cloud sync, runs reload again through Ui.later.
            store.onChange(() -> Ui.later(this::reload));
        }
        // Відкрита розмова зникла (видалена деінде) — беремо найновішу.
        List<ChatStore.Chat> all = store.all();
        // If the profile has no conversations, a fresh empty one is created, so the panel always
        // has an AiChat to show.
        if (open == null || !all.contains(open)) open(all.isEmpty() ? store.create() : all.get(0));
        // Хмара принесла новішу версію відкритої розмови.
        else if (open.messages != shown) open(open);
        showChats();
        checkModel();
    }

    /** Нова розмова з цим питанням (з швидкого пошуку). */
    public void ask(String question) {
        // ask can come before the tab was ever shown, so the store is bound first.
        if (store == null) reload();
        startNew();
        // chat is the AiChat that startNew just opened, or the one still open if it was empty.
        chat.send(question);
    }

    private void startNew() {
        // Порожня відкрита розмова і є новою.
        if (open == null || open.messages.size() > 0) open(store.create());
        showChats();
    }

    private void open(ChatStore.Chat c) {
        // The old AiChat is cancelled before it is dropped from holder.
        if (chat != null) chat.cancel();
        open = c;
        shown = c.messages;
        // The assistant works on c.messages, the same list recorded in shown. Its memory-change
        // callback logs the conversation title.
        chat = new AiChat(Assistants.general(profiles, servers, settings, index, liveLog,
                AiChat.confirmer(this), () -> log.accept(Lang.t("Помічник змінив пам'ять: ") + c.titleOrDefault()),
                c.messages),
                List.of(Lang.t("Чи потягне мій комп'ютер збірку на сотню модів?"),
                        Lang.t("Чому гра вилетіла минулого разу?"),
                        Lang.t("Які моди додати для кращого FPS?")),
                Lang.t("Чим допомогти?"),
                Lang.t("Помічник бачить ваші збірки, сервери, версії та журнал гри, шукає моди в каталозі "
                        + "Modrinth і змінює пам'ять збірок — щоразу спитавши вас."));
        // Only conversations that have messages are touched in the store; the list is redrawn
        // either way so the row reflects the turn.
        chat.onTurn = () -> {
            if (c.messages.size() > 0) store.touch(c);
            showChats();
        };
        // After adding or removing children of a visible container, Swing needs revalidate and
        // repaint to lay out and redraw again.
        holder.removeAll();
        holder.add(chat, BorderLayout.CENTER);
        holder.revalidate();
        holder.repaint();
    }

    /** Список розмов, новіші вгорі; порожні не показуються, крім відкритої. */
    private void showChats() {
        chats.removeAll();
        for (ChatStore.Chat c : store.all()) {
            // Empty conversations stay hidden unless open, so chats created but never used do not
            // clutter the list.
            if (c.messages.size() == 0 && c != open) continue;
            chats.add(row(c));
            chats.add(Box.createVerticalStrut(6));
        }
        chats.revalidate();
        chats.repaint();
    }

    private JComponent row(ChatStore.Chat c) {
        Ui.Card card = new Ui.Card().bg(c == open ? Theme.CARD_ACTIVE : Theme.CARD).pad(8, 12, 8, 6);
        card.setLayout(new BorderLayout(6, 0));
        card.setAlignmentX(LEFT_ALIGNMENT);
        // The maximum height stops BoxLayout from stretching rows vertically, while the unbounded
        // width lets them fill the column.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        card.setPreferredSize(new Dimension(260, 40));
        card.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        JLabel name = new JLabel(c.titleOrDefault());
        name.setFont(c == open ? Theme.SMALL_B : Theme.SMALL);
        name.setForeground(c == open ? Theme.TEXT : Theme.TEXT_SOFT);
        card.add(name, BorderLayout.CENTER);
        // Only conversations with messages get a delete button; an empty one is simply reused by
        // startNew.
        if (c.messages.size() > 0) {
            Ui.IconBtn delete = new Ui.IconBtn(Ui.IconBtn.Glyph.TRASH, () -> delete(c));
            delete.colors(Theme.DANGER, Theme.TEXT_DIM);
            delete.size(26, 24);
            delete.setToolTipText(Lang.t("Видалити розмову"));
            card.add(delete, BorderLayout.EAST);
        }
        card.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Clicking the already-open row does nothing, so its AiChat is not cancelled and
                // rebuilt.
                if (c != open) {
                    open(c);
                    showChats();
                }
            }
        });
        return card;
    }

    private void delete(ChatStore.Chat c) {
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this), Lang.t("Видалити розмову?"),
                "«" + c.titleOrDefault() + "»", Lang.t("Видалити"))) return;
        store.remove(c);
        // Deleting the open conversation opens the newest remaining one, or a new empty one;
        // deleting another leaves the open one as it is.
        if (c == open) {
            List<ChatStore.Chat> left = store.all();
            open(left.isEmpty() ? store.create() : left.get(0));
        }
        showChats();
    }

    /** Чи відповідає сервер і чи є на ньому модель; якщо ні — куди піти. */
    private void checkModel() {
        // TclAi.installed runs on its own thread, and only the label update is posted back through
        // Ui.later.
        Thread check = new Thread(() -> {
            TclAi.Installed got = TclAi.installed();
            // If the server does not answer, the hint names AiConfig.url(). If it answers but has
            // no model, a download hint is shown. Otherwise the hint is blanked.
            Ui.later(() -> hint.setText(!got.server()
                    ? Lang.t("Сервер помічника не відповідає (") + AiConfig.url()
                            + Lang.t("). Поставити його можна в Налаштуваннях → ШІ-помічник.")
                    : !got.model()
                    ? Lang.t("Модель помічника ще не встановлена: Налаштування → ШІ-помічник → «Завантажити модель».")
                    : " "));
        }, "ai-check");
        // As a daemon thread the check does not keep the JVM alive at exit.
        check.setDaemon(true);
        check.start();
    }
}
