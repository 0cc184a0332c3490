/*
 * Chat panel over a Conversation: a scrolling column of message bubbles, tool-call lines and
 * notes, with an input box and a send/stop button beneath. send() shows the question, switches to
 * busy and runs conversation.send on a daemon thread. The Turn listener gets streamed text and
 * tool calls from that thread and applies each change on the UI thread through Ui.later. An empty
 * conversation opens with an intro panel that the first send removes; a non-empty one is rebuilt
 * by replay().
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.html.HTMLDocument;

import renvotor.core.ai.Conversation;
import renvotor.core.ai.TclAi;
import renvotor.core.ai.Tools;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Розмова з помічником: репліки, відповідь, що з'являється по шматочку, рядки про виклики
 * інструментів і поле вводу. Порожня розмова показує заголовок, пояснення й готові питання.
 * Модель працює у фоновому потоці; Enter надсилає, Shift+Enter — новий рядок.
 */
public class AiChat extends JPanel {

    /** Дописує до тексту перед відправкою (у репліці видно написане); null — як є. */
    public UnaryOperator<String> decorate;

    /** Після кожної відповіді чи помилки, у потоці інтерфейсу. */
    Runnable onTurn;

    /**
     * Used from the worker thread in send() and read on the UI thread by replay().
     */
    private final Conversation conversation;
    private final JPanel list = new JPanel();
    /**
     * Kept so refresh() can scroll to the bottom.
     */
    private final JScrollPane scroll;
    private final TextBox input = new TextBox(Lang.t("Напишіть питання…"), 64);
    /**
     * Created with no action; the constructor sets one, so the same button sends when idle and
     * stops when busy.
     */
    private final Ui.Btn send = new Ui.Btn(Lang.t("Надіслати"), Ui.Kind.PRIMARY, null);
    /**
     * Non-null only until the first send removes the intro from the list.
     */
    private JPanel intro;
    /**
     * Volatile because cancel() sets it on the UI thread while the worker polls it through the
     * supplier in send().
     */
    private volatile boolean cancelled;
    /**
     * Touched only on the UI thread; while true, new sends are refused and the button acts as
     * Stop.
     */
    private boolean busy;

    public AiChat(Conversation conversation, List<String> suggestions, String heading, String intro) {
        super(new BorderLayout(0, 10));
        setOpaque(false);
        this.conversation = conversation;

        list.setOpaque(false);
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        Ui.Column column = new Ui.Column();
        column.add(list, BorderLayout.NORTH);
        scroll = Ui.scroll(column);
        add(scroll, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout(10, 0));
        bottom.setOpaque(false);
        bottom.add(input, BorderLayout.CENTER);
        send.fixed(130, 44).font(Theme.SMALL_B);
        send.setAction(() -> {
            if (busy) cancel();
            else send(input.text());
        });
        bottom.add(send, BorderLayout.EAST);
        add(bottom, BorderLayout.SOUTH);
        // Enter надсилає, Shift+Enter лишає звичайний перенос рядка.
        input.area.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ai-send");
        input.area.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK),
                DefaultEditorKit.insertBreakAction);
        input.area.getActionMap().put("ai-send", new AbstractAction() {
            // Unlike the button, Enter while busy does nothing; it does not cancel.
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { if (!busy) send(input.text()); }
        });

        // Only one of the two runs: an empty conversation gets the intro, and a non-empty one is
        // replayed without suggestions.
        if (conversation.isEmpty()) showIntro(suggestions, heading, intro);
        else replay(conversation.history());
    }

    /** Зупиняє відповідь, що йде; без відповіді нічого не робить. */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Так/ні для інструментів, що щось змінюють. Інструменти питають із фонового потоку,
     * тож діалог показується в потоці інтерфейсу, а потік чекає. Закрите вікно — «ні».
     */
    public static Tools.Confirm confirmer(Component parent) {
        return (title, message) -> {
            // One-element array because the lambda below cannot assign a local variable.
            boolean[] yes = {false};
            Runnable ask = () -> {
                // Поверх активного вікна (діалогу помічника), інакше — вікна компонента.
                Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
                if (owner == null) owner = SwingUtilities.getWindowAncestor(parent);
                yes[0] = Dialogs.confirm(owner, title, message, Lang.t("Так"));
            };
            // Runs directly on the event thread, because SwingUtilities.invokeAndWait throws an
            // Error if called from it.
            if (SwingUtilities.isEventDispatchThread()) {
                ask.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(ask);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the tool's thread and treats the question as
                    // answered "no".
                    Thread.currentThread().interrupt();
                    return false;
                } catch (InvocationTargetException e) {
                    // An exception thrown while showing the dialog also counts as "no".
                    return false;
                }
            }
            return yes[0];
        };
    }

    /** Надсилає питання (з поля, з підказки чи ззовні). Поки йде відповідь — нічого. */
    void send(String text) {
        if (busy || text == null || text.isBlank()) return;
        String question = text.strip();
        // Only the conversation gets the decorated text; the bubble below shows the question as
        // typed, after stripping.
        String sent = decorate == null ? question : decorate.apply(question);
        input.text("");
        if (intro != null) {
            list.remove(intro);
            intro = null;
        }
        // The question goes through Markdown.escape, not Markdown.html, and its line breaks become
        // <br> tags.
        bubble(Markdown.escape(question).replace("\n", "<br>"), true);
        // busy is set on the UI thread before the worker starts, so a second Enter or click cannot
        // start another turn.
        busy(true);
        cancelled = false;
        // Created on the UI thread; the worker only calls its listener methods, which post back to
        // this thread.
        Turn turn = new Turn();
        Thread worker = new Thread(() -> {
            String error = null;
            try {
                // The question is sent as a one-element array holding a single text part; the
                // supplier lets the conversation check cancelled.
                conversation.send(Json.array().add(TclAi.text(sent)), turn, () -> cancelled);
            } catch (Exception e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            // Effectively final copy of error for the lambda below.
            String failed = error;
            // Runs on the UI thread after the worker ends, whether it succeeded, failed or was
            // cancelled: it adds any error note, leaves busy and then calls onTurn.
            Ui.later(() -> {
                if (failed != null) turn.note(failed, Theme.DANGER);
                busy(false);
                if (onTurn != null) onTurn.run();
            });
        }, "ai-chat");
        worker.setDaemon(true);
        worker.start();
        // Scrolls down to the new question bubble.
        refresh();
    }

    private void busy(boolean on) {
        busy = on;
        send.setText(on ? Lang.t("Зупинити") : Lang.t("Надіслати"));
        send.setKind(on ? Ui.Kind.SOFT : Ui.Kind.PRIMARY);
        input.area.setEnabled(!on);
        // Focus goes back to the input only when a turn ends, not when one starts.
        if (!on) input.area.requestFocusInWindow();
    }

    /** Одна відповідь: текст стрімиться в поточну репліку, виклик інструмента додає рядок під нею. */
    private final class Turn implements Conversation.Listener {
        /**
         * Text of the current answer bubble; cleared whenever a tool call closes that bubble.
         */
        private final StringBuilder text = new StringBuilder();
        /**
         * Bubble being streamed into; when it is null, the next non-blank text opens a new one.
         */
        private JEditorPane shown;
        /**
         * True while a render is queued, so a burst of deltas causes one setText instead of one
         * per delta.
         */
        private boolean queued;

        @Override public void text(String delta) {
            Ui.later(() -> {
                // Порожні розділювачі між кроками не відкривають нової репліки.
                if (shown == null && delta.isBlank()) return;
                if (shown == null) shown = bubble("", false);
                text.append(delta);
                // Кілька шматочків підряд перемальовуються за один раз.
                if (!queued) {
                    queued = true;
                    Ui.later(() -> {
                        queued = false;
                        // A tool call may have closed the bubble after this render was queued;
                        // tool() has already written the final text.
                        if (shown == null) return;
                        shown.setText(page(Markdown.html(text.toString())));
                        refresh();
                    });
                }
            });
        }

        @Override public void tool(String name, Json args) {
            Ui.later(() -> {
                // Writes the buffered text now, since the queued render will find shown null and
                // skip it.
                if (shown != null) shown.setText(page(Markdown.html(text.toString())));
                shown = null;
                text.setLength(0);
                toolLine(name, args);
                refresh();
            });
        }

        /**
         * Added below the last item; send() uses it for errors, in the danger colour.
         */
        void note(String message, Color colour) {
            JLabel l = new JLabel("<html><body width='560'>" + Markdown.escape(message) + "</body></html>");
            l.setFont(Theme.SMALL);
            l.setForeground(colour);
            l.setBorder(BorderFactory.createEmptyBorder(4, 6, 8, 6));
            l.setAlignmentX(LEFT_ALIGNMENT);
            list.add(l);
            refresh();
        }
    }

    /** Збережена розмова: питання, відповіді й виклики інструментів; службові повідомлення — ні. */
    private void replay(Json history) {
        for (Json m : history) {
            // Only user and assistant messages are shown; any other role is skipped.
            switch (m.get("role").string("")) {
                case "user" -> {
                    Json content = m.get("content");
                    List<String> parts = new ArrayList<>();
                    // User content is either an array of parts, whose non-blank text parts are
                    // joined with line breaks, or a plain string.
                    if (content.isArray()) {
                        for (Json part : content) if (!part.get("text").string("").isBlank()) parts.add(part.get("text").string(""));
                    } else {
                        parts.add(content.string(""));
                    }
                    bubble(Markdown.escape(String.join("\n", parts).strip()).replace("\n", "<br>"), true);
                }
                case "assistant" -> {
                    String text = m.get("content").string("");
                    if (!text.isBlank()) bubble(Markdown.html(text), false);
                    for (Json call : m.get("tool_calls")) {
                        Json fn = call.get("function");
                        Json args;
                        // Stored tool-call arguments that fail to parse become an empty object, so
                        // the line shows only the tool name.
                        try {
                            args = Json.parse(fn.get("arguments").string("{}"));
                        } catch (RuntimeException e) {
                            args = Json.object();
                        }
                        toolLine(fn.get("name").string(""), args);
                    }
                }
                default -> { }
            }
        }
        refresh();
    }

    private void showIntro(List<String> suggestions, String heading, String text) {
        intro = new JPanel();
        intro.setOpaque(false);
        intro.setLayout(new BoxLayout(intro, BoxLayout.Y_AXIS));
        intro.setBorder(BorderFactory.createEmptyBorder(24, 8, 0, 8));
        intro.setAlignmentX(LEFT_ALIGNMENT);
        JLabel head = new JLabel(heading);
        head.setFont(Theme.H2);
        head.setForeground(Theme.TEXT);
        head.setAlignmentX(LEFT_ALIGNMENT);
        intro.add(head);
        intro.add(Box.createVerticalStrut(8));
        JLabel about = new JLabel("<html><body width='560'>" + Markdown.escape(text) + "</body></html>");
        about.setFont(Theme.BODY);
        about.setForeground(Theme.TEXT_SOFT);
        about.setAlignmentX(LEFT_ALIGNMENT);
        intro.add(about);
        intro.add(Box.createVerticalStrut(16));
        for (String s : suggestions == null ? List.<String>of() : suggestions) {
            Ui.Btn ask = new Ui.Btn(s, Ui.Kind.SOFT, () -> send(s));
            ask.font(Theme.SMALL);
            // Підказка завширшки зі свій текст, не на весь рядок.
            ask.setMaximumSize(ask.getPreferredSize());
            ask.setAlignmentX(LEFT_ALIGNMENT);
            intro.add(ask);
            intro.add(Box.createVerticalStrut(8));
        }
        list.add(intro);
    }

    /** Репліка: питання користувача праворуч на акцентному тлі, відповідь ліворуч на картці. */
    private JEditorPane bubble(String html, boolean mine) {
        JEditorPane text = new JEditorPane("text/html", "");
        text.setEditable(false);
        text.setOpaque(false);
        // Makes the HTML view use the component's font and foreground set below, instead of its
        // own defaults.
        text.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
        text.setFont(Theme.BODY);
        text.setForeground(Theme.TEXT);
        text.setBorder(null);
        ((HTMLDocument) text.getDocument()).getStyleSheet().addRule(
                "code { color: " + Markdown.hex(Theme.ACCENT) + "; font-size: " + (Theme.BODY.getSize() - 1) + "pt; } p, ul, ol { margin-top: 2px; margin-bottom: 4px; }");
        text.setText(page(html));
        Ui.Card card = new Ui.Card().bg(mine ? Theme.alpha(Theme.ACCENT, 40) : Theme.CARD)
                .border(mine ? Theme.alpha(Theme.ACCENT, 90) : Theme.LINE).pad(8, 14, 8, 14);
        card.add(text, BorderLayout.CENTER);
        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.add(card, BorderLayout.CENTER);
        // Питання відступає зліва, відповідь — справа.
        holder.setBorder(BorderFactory.createEmptyBorder(4, mine ? 80 : 0, 4, mine ? 0 : 80));
        holder.setAlignmentX(LEFT_ALIGNMENT);
        list.add(holder);
        return text;
    }

    private static String page(String body) {
        return "<html><body>" + body + "</body></html>";
    }

    /** «→ search_mods: minimap» — що помічник подивився чи зробив. */
    private void toolLine(String name, Json args) {
        List<String> values = new ArrayList<>();
        // Only non-blank argument values are shown, in the order args.keys() gives them. Values
        // longer than 60 characters are cut; a 75-character value shows its first 60 and "…".
        for (String key : args.keys()) {
            String v = args.get(key).string("");
            if (!v.isBlank()) values.add(v.length() > 60 ? v.substring(0, 60) + "…" : v);
        }
        JLabel l = new JLabel("→ " + name + (values.isEmpty() ? "" : ": " + String.join(", ", values)));
        l.setFont(Theme.SMALL);
        l.setForeground(Theme.TEXT_DIM);
        l.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        l.setAlignmentX(LEFT_ALIGNMENT);
        list.add(l);
    }

    /** Після зміни списку: перекласти й прогорнути донизу. */
    private void refresh() {
        list.revalidate();
        list.repaint();
        // Deferred so it runs after the revalidation queued above has grown the scrollbar's range;
        // scrolling at once would stop short of the newest item.
        Ui.later(() -> {
            JScrollBar bar = scroll.getVerticalScrollBar();
            bar.setValue(bar.getMaximum());
        });
    }
}
