package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import renvotor.util.Lang;

/**
 * Спільні діалоги лаунчера в кольорах теми: повідомлення, підтвердження, вибір, введення
 * тексту й довільний вміст. Усі модальні: метод повертається, коли діалог закрито.
 */
public final class Dialogs {

    private Dialogs() {}

    /**
     * One option of {@link #choose}: {@code value} is what choose returns, {@code label} is shown.
     * Callers use the pair two ways: a key with its title (a profile id, a folder, "replace"),
     * or a named option with a hint (an address or «Лише лаунчер» with what it means). The dialog
     * shows both: see {@link #lines}.
     */
    public record Choice(String value, String label) {}

    private static final int WIDTH = 480;

    /** Повідомлення: звичайний текст, рядки через \n, довгі переносяться. */
    public static void info(Window owner, String title, String text) {
        JDialog[] box = {null};
        var ok = button(Lang.t("Зрозуміло"), Ui.Kind.PRIMARY, () -> box[0].dispose());
        box[0] = message(owner, title, text, null, ok);
        onEnter(box[0], () -> box[0].dispose());
        box[0].setVisible(true);
    }

    /** True only when the user pressed the OK button. */
    public static boolean confirm(Window owner, String title, String text, String okLabel) {
        boolean[] yes = {false};
        JDialog[] box = {null};
        var cancel = button(Lang.t("Скасувати"), Ui.Kind.SOFT, () -> box[0].dispose());
        var ok = button(okLabel, Ui.Kind.PRIMARY, () -> { yes[0] = true; box[0].dispose(); });
        box[0] = message(owner, title, text, null, cancel, ok);
        box[0].setVisible(true);
        return yes[0];
    }

    /** Вибір одного з варіантів; повертає {@code value()} вибраного або null, якщо скасовано. */
    public static String choose(Window owner, String title, String text, List<Choice> choices) {
        JPanel list = column();
        List<Pick> picks = new ArrayList<>();
        for (Choice c : choices) {
            String[] lines = lines(c);
            Pick pick = new Pick(lines[0], true, picks.isEmpty());
            picks.add(pick);
            // Радіокнопки: увімкнена завжди одна.
            pick.onChange(on -> { for (Pick p : picks) p.set(p == pick); });
            list.add(pick);
            if (!lines[1].isEmpty()) {
                JLabel sub = new JLabel(lines[1]);
                sub.setFont(Theme.SMALL);
                sub.setForeground(Theme.TEXT_DIM);
                // Under the radio's text: an 18 px mark plus the 10 px gap.
                sub.setBorder(BorderFactory.createEmptyBorder(0, 28, 0, 0));
                sub.setAlignmentX(Component.LEFT_ALIGNMENT);
                list.add(sub);
            }
            list.add(Box.createVerticalStrut(6));
        }
        String[] picked = {null};
        JDialog[] box = {null};
        Runnable accept = () -> {
            for (int i = 0; i < picks.size(); i++)
                if (picks.get(i).get()) picked[0] = choices.get(i).value();
            box[0].dispose();
        };
        var cancel = button(Lang.t("Скасувати"), Ui.Kind.SOFT, () -> box[0].dispose());
        var ok = button(Lang.t("Вибрати"), Ui.Kind.PRIMARY, accept);
        box[0] = message(owner, title, text, list, cancel, ok);
        onEnter(box[0], accept);
        box[0].setVisible(true);
        return picked[0];
    }

    /**
     * Headline and second line of a choice ("" when there is none). A bare key (a word in lower
     * case, an id, "") or a value the label already holds stays hidden; a folder path is shown
     * small under its title; any other value is text for people (an address, «Лише лаунчер»,
     * a capitalised word such as "Both" in English) and leads, with the label as its hint.
     */
    static String[] lines(Choice c) {
        String value = c.value() == null ? "" : c.value(), label = c.label() == null ? "" : c.label();
        if (label.isBlank()) return new String[]{value, ""};
        if (value.isBlank() || label.contains(value) || value.matches("[a-z\\d_-][\\w-]*")) return new String[]{label, ""};
        if (value.contains("/") || value.contains("\\")) return new String[]{label, value};
        return new String[]{value, label};
    }

    /**
     * A themed modal dialog of w×h around {@code body}, not yet shown: the caller may add to its
     * content pane (BorderLayout, body in the centre) and then calls {@code setVisible(true)},
     * which blocks until it is closed. Esc closes it.
     */
    public static JDialog custom(Window owner, String title, JComponent body, int w, int h) {
        JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setUndecorated(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Theme.BG);
        root.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.LINE),
                BorderFactory.createEmptyBorder(0, 16, 14, 16)));
        dialog.setContentPane(root);

        JPanel bar = new JPanel();
        bar.setOpaque(false);
        bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
        bar.setBorder(BorderFactory.createEmptyBorder(10, 2, 8, 0));
        JLabel head = new JLabel(title);
        head.setFont(Theme.H3);
        head.setForeground(Theme.TEXT);
        bar.add(head);
        bar.add(Box.createHorizontalGlue());
        var close = new Ui.IconBtn(Ui.IconBtn.Glyph.CLOSE, dialog::dispose);
        close.colors(Theme.DANGER, Theme.TEXT_SOFT);
        close.size(26, 22);
        bar.add(close);
        root.add(bar, BorderLayout.NORTH);
        root.add(body, BorderLayout.CENTER);
        drag(dialog, bar);

        key(dialog, KeyEvent.VK_ESCAPE, dialog::dispose);
        dialog.setSize(w, h);
        dialog.setLocationRelativeTo(owner);
        return dialog;
    }

    /**
     * Введення рядка. {@code validator} повертає текст помилки або null; поки є помилка, діалог
     * не закривається. Null — скасовано.
     */
    public static String prompt(Window owner, String title, String text, String placeholder, String initial,
                                Function<String, String> validator) {
        return input(owner, title, text, null, placeholder, initial, validator);
    }

    /** Просте введення рядка з підписом над полем; null — скасовано. */
    public static String ask(Window owner, String title, String label, String initial) {
        return input(owner, title, null, label, "", initial, null);
    }

    private static String input(Window owner, String title, String text, String label, String placeholder,
                                String initial, Function<String, String> validator) {
        JPanel form = column();
        if (label != null) {
            JLabel caption = new JLabel(label);
            caption.setFont(Theme.SMALL_B);
            caption.setForeground(Theme.TEXT_SOFT);
            caption.setAlignmentX(Component.LEFT_ALIGNMENT);
            form.add(caption);
            form.add(Box.createVerticalStrut(6));
        }
        var field = new Ui.Field(placeholder == null ? "" : placeholder, 20);
        field.setName("prompt");
        field.setText(initial == null ? "" : initial);
        field.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(field);
        form.add(Box.createVerticalStrut(6));
        JLabel error = new JLabel(" ");
        error.setName("error");
        error.setFont(Theme.SMALL);
        error.setForeground(Theme.DANGER);
        error.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.add(error);

        String[] result = {null};
        JDialog[] box = {null};
        Runnable accept = () -> {
            String typed = field.getText();
            String problem = validator == null ? null : validator.apply(typed);
            if (problem != null) { error.setText(problem); return; }
            result[0] = typed;
            box[0].dispose();
        };
        field.addActionListener(e -> accept.run());
        // Помилка зникає, щойно текст змінили.
        field.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { error.setText(" "); }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { error.setText(" "); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { }
        });
        var cancel = button(Lang.t("Скасувати"), Ui.Kind.SOFT, () -> box[0].dispose());
        var ok = button(Lang.t("Гаразд"), Ui.Kind.PRIMARY, accept);
        box[0] = message(owner, title, text, form, cancel, ok);
        box[0].addWindowListener(new WindowAdapter() {
            @Override public void windowOpened(WindowEvent e) {
                field.requestFocusInWindow();
                field.selectAll();
            }
        });
        box[0].setVisible(true);
        return result[0];
    }

    // ---------- побудова ----------

    /** Текст, необов'язковий вміст під ним і ряд кнопок праворуч; розмір — за вмістом. */
    private static JDialog message(Window owner, String title, String text, JComponent extra, JComponent... buttons) {
        JPanel body = column();
        if (text != null && !text.isBlank()) {
            JTextArea area = new JTextArea(text);
            area.setEditable(false);
            area.setFocusable(false);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setOpaque(false);
            area.setFont(Theme.BODY);
            area.setForeground(Theme.TEXT_SOFT);
            area.setBorder(BorderFactory.createEmptyBorder());
            area.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The wrapped height is known once the width is: the frame's width less its padding.
            area.setSize(new Dimension(WIDTH - 36, Short.MAX_VALUE));
            int high = area.getPreferredSize().height;
            if (high > 360) {
                var sp = Ui.scroll(area);
                sp.setAlignmentX(Component.LEFT_ALIGNMENT);
                sp.setPreferredSize(new Dimension(WIDTH - 36, 360));
                body.add(sp);
            } else {
                area.setPreferredSize(new Dimension(WIDTH - 36, high));
                area.setMaximumSize(area.getPreferredSize());
                body.add(area);
            }
            body.add(Box.createVerticalStrut(14));
        }
        if (extra != null) {
            extra.setAlignmentX(Component.LEFT_ALIGNMENT);
            body.add(extra);
            body.add(Box.createVerticalStrut(8));
        }
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.add(Box.createHorizontalGlue());
        for (JComponent b : buttons) {
            row.add(Box.createHorizontalStrut(8));
            row.add(b);
        }
        body.add(row);

        JDialog dialog = custom(owner, title, body, WIDTH, 200);
        dialog.pack();
        dialog.setSize(Math.max(WIDTH, Math.min(720, dialog.getWidth())), dialog.getHeight());
        dialog.setLocationRelativeTo(owner);
        return dialog;
    }

    private static JPanel column() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        return p;
    }

    private static Ui.Btn button(String text, Ui.Kind kind, Runnable action) {
        var b = new Ui.Btn(text, kind, action);
        b.size(38, 20);
        b.fixed(Math.max(120, b.getPreferredSize().width), 38);
        b.setName(text);
        return b;
    }

    private static void onEnter(JDialog d, Runnable action) {
        key(d, KeyEvent.VK_ENTER, action);
    }

    private static void key(JDialog d, int code, Runnable action) {
        String name = "dialog-key-" + code;
        d.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(code, 0), name);
        d.getRootPane().getActionMap().put(name, new AbstractAction() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { action.run(); }
        });
    }

    /** Рамки немає, тож діалог перетягують за смугу заголовка. */
    private static void drag(JDialog dialog, JComponent handle) {
        Point[] start = {null};
        var m = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { start[0] = SwingUtilities.convertPoint(handle, e.getPoint(), dialog); }
            @Override public void mouseDragged(MouseEvent e) {
                if (start[0] == null) return;
                Point at = e.getLocationOnScreen();
                dialog.setLocation(at.x - start[0].x, at.y - start[0].y);
            }
        };
        handle.addMouseListener(m);
        handle.addMouseMotionListener(m);
    }
}
