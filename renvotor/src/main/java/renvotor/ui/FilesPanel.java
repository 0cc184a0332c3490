/*
 * Shows one folder at a time as a Swing list and lets the user browse, filter, sort, open, rename,
 * copy, cut, paste, drag, zip, unzip, save elsewhere and delete its entries. refresh reads the
 * folder into all. refill then filters and sorts that snapshot into the list model and restores
 * the selection by path, and selectionChanged sets the buttons and the status line. Copying,
 * moving, deleting, archiving and saving go through background, which sets busy, runs the task on
 * a daemon thread and hands the outcome to a handler that clears busy, calls refresh and lists
 * failures. The static cut list, shared by every instance, works with the system clipboard to
 * decide whether a paste copies or moves.
 */
package renvotor.ui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Collator;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import renvotor.core.Activity;
import renvotor.core.Dirs;
import renvotor.util.Lang;
import renvotor.util.OS;

public final class FilesPanel extends JPanel {

    /**
     * Extensions that open sends to TextFileDialog, along with names that have no extension. tint
     * also uses this list to colour text files. Entries are compared with Entry.ext, which is
     * already lower-case.
     */
    private static final List<String> TEXT = List.of("txt", "json", "json5", "properties", "yml", "yaml",
            "log", "cfg", "toml", "conf", "md", "ini", "sh", "bat", "csv", "xml", "mcmeta", "snbt", "js", "lang");
    /**
     * Extensions that open sends to showImage. ImageIO still decides whether the bytes can be
     * read, and a null result leads to an error dialog.
     */
    private static final List<String> IMAGES = List.of("png", "jpg", "jpeg", "gif", "bmp");
    /**
     * Extensions treated as archives by open, isArchive and tint. Every one of them is read
     * through ZipFile, so only content in zip format can be listed or unpacked.
     */
    private static final List<String> ARCHIVES = List.of("zip", "jar", "mrpack");

    /**
     * RowRenderer reserves the width of the string 00.00.00  00:00 for the date column, which
     * matches the character layout this pattern produces in the system zone.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM.yy  HH:mm")
            .withZone(ZoneId.systemDefault());

    /**
     * Paths of the last cut, or empty after a copy or once a paste has started a move. The field
     * is static, so a cut in one panel can become a move when pasted in another. paste moves only
     * when every clipboard file appears here, and RowRenderer draws matching rows at half opacity.
     */
    private static List<Path> cut = List.of();

    /**
     * Kept absolute and normalized so that the equality checks in places and drawCrumbs, which
     * compare it with normalized paths, can match. It is the folder the panel starts in and the
     * crumb that shows rootName.
     */
    private final Path root;
    private final Consumer<String> log;
    /**
     * Never null. When it is not empty, the constructor shows it as wrapping HTML text in the
     * danger colour under the hints.
     */
    private final String warning;
    /**
     * Label shown for root in the places strip and in the crumbs, in place of the folder's own
     * name.
     */
    private final String rootName;

    /**
     * The model holds only the filtered, sorted view; the unfiltered snapshot stays in all.
     */
    private final DefaultListModel<Entry> model = new DefaultListModel<>();
    private final JList<Entry> list = new JList<>(model);
    private final JPanel crumbs = new JPanel();
    private final JLabel status = new JLabel(" ");
    /**
     * Visible above the list only when the model is empty, with text that tells an empty folder
     * apart from a search that matched nothing.
     */
    private final JLabel empty = new JLabel();
    private final Ui.Field search = new Ui.Field(Lang.t("Пошук у цій теці"), 16);
    private final Ui.Segment sort = new Ui.Segment(
            new String[]{Lang.t("Ім'я"), Lang.t("Розмір"), Lang.t("Дата")}, 0);

    /**
     * Stack of folders that go has left, newest on top. back pops from it, skips folders that no
     * longer exist, and pushes nothing itself.
     */
    private final Deque<Path> history = new ArrayDeque<>();
    /**
     * Reverses the chosen sort inside the folder group and the file group while folders stay on
     * top. Toggled by the arrow button built in header.
     */
    private boolean reversed;

    private Ui.Btn back, up, openBtn, renameBtn, copyBtn, cutBtn, pasteBtn, deleteBtn, saveBtn;

    /**
     * Folder being listed. go and back store it absolute and normalized, and refresh may replace
     * it with an existing ancestor when it has disappeared.
     */
    private Path current;
    /**
     * Last directory listing read by refresh, unfiltered. refill sorts and filters this snapshot,
     * so typing in the search box never touches the disk.
     */
    private List<Entry> all = List.of();
    /**
     * True from createTransferable until exportDone, that is, while a drag that started in this
     * list is in progress. This lets importData treat the drop as a move instead of a copy.
     */
    private boolean dragging;
    /**
     * Set by background while its task runs. bring, unzip, zip, delete and Drops.canImport refuse
     * to start while it is true, and selectionChanged keeps the progress text in the status line.
     */
    private boolean busy;

    /**
     * Order matters here. header creates back and up, and actions creates the action buttons;
     * refresh reaches both through refill and selectionChanged, so refresh is called only after
     * every section has been added.
     */
    public FilesPanel(Path root, String rootName, String warning, Consumer<String> log) {
        this.root = root.toAbsolutePath().normalize();
        this.current = this.root;
        this.warning = warning == null ? "" : warning;
        // Falls back to the last element of the path when no usable label is given.
        this.rootName = rootName == null || rootName.isBlank() ? root.getFileName().toString() : rootName;
        this.log = log;

        setOpaque(false);
        setLayout(new BorderLayout(0, 10));
        add(header(), BorderLayout.NORTH);
        add(centre(), BorderLayout.CENTER);
        JPanel bottom = new JPanel();
        bottom.setOpaque(false);
        bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
        bottom.add(actions());
        bottom.add(Box.createVerticalStrut(4));
        status.setFont(Theme.SMALL_B);
        status.setForeground(Theme.TEXT_SOFT);
        status.setAlignmentX(LEFT_ALIGNMENT);
        status.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 80));
        bottom.add(status);
        // підказка, як керувати мишею
        JLabel how = new JLabel(Lang.t("Подвійний клік — відкрити · правий клік — усі дії · файли можна перетягнути сюди мишею"));
        how.setFont(Theme.SMALL);
        how.setForeground(Theme.TEXT_DIM);
        how.setAlignmentX(LEFT_ALIGNMENT);
        how.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 80));
        bottom.add(Box.createVerticalStrut(2));
        bottom.add(how);
        if (!this.warning.isEmpty()) {
            bottom.add(Box.createVerticalStrut(6));
            // The body width makes the HTML label wrap at about 620 pixels instead of growing into
            // one long line.
            JLabel note = new JLabel("<html><body style='width:620px'>" + this.warning + "</body></html>");
            note.setFont(Theme.SMALL);
            note.setForeground(Theme.DANGER);
            note.setAlignmentX(LEFT_ALIGNMENT);
            bottom.add(note);
        }
        add(bottom, BorderLayout.SOUTH);

        keys();
        refresh();
    }

    /**
     * Builds three stacked rows: the places strip; the navigation row with back, up and the crumb
     * container that drawCrumbs refills; and the row with search, sort, order, view mode and
     * reload.
     */
    private JComponent header() {
        JPanel top = new JPanel();
        top.setOpaque(false);
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));

        top.add(places());
        top.add(Box.createVerticalStrut(8));

        JPanel nav = row();
        back = new Ui.Btn("←", Ui.Kind.SOFT, this::back);
        back.fixed(40, 32);
        back.setToolTipText(Lang.t("Назад") + "  (Alt+←)");
        nav.add(back);
        nav.add(Box.createHorizontalStrut(6));
        up = new Ui.Btn("↑", Ui.Kind.SOFT, this::up);
        up.fixed(40, 32);
        up.setToolTipText(Lang.t("Вгору") + "  (Backspace)");
        nav.add(up);
        nav.add(Box.createHorizontalStrut(10));
        crumbs.setOpaque(false);
        crumbs.setLayout(new BoxLayout(crumbs, BoxLayout.X_AXIS));
        nav.add(crumbs);
        nav.add(Box.createHorizontalGlue());
        top.add(nav);

        top.add(Box.createVerticalStrut(8));
        JPanel find = row();
        search.setMaximumSize(new Dimension(280, 34));
        search.setPreferredSize(new Dimension(280, 34));
        // Every edit of the search text calls refill on the cached snapshot, so filtering is live
        // and covers names in the current folder only.
        search.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { refill(); }
            public void removeUpdate(DocumentEvent e) { refill(); }
            public void changedUpdate(DocumentEvent e) { refill(); }
        });
        // Escape in the search box empties it, which refills the full list, and moves focus back
        // to the list.
        search.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clear");
        search.getActionMap().put("clear", action(() -> { search.setText(""); list.requestFocusInWindow(); }));
        // Enter у пошуку — переносить фокус у список і відразу вибирає перший файл,
        // після чого Enter відкриває його
        search.addActionListener(e -> {
            // When the filter has left the list empty, nothing is selected, but focus still moves
            // to the list.
            if (!model.isEmpty()) list.setSelectedIndex(0);
            list.requestFocusInWindow();
        });
        find.add(search);
        find.add(Box.createHorizontalStrut(10));

        sort.setPreferredSize(new Dimension(250, 34));
        sort.setMaximumSize(new Dimension(250, 34));
        sort.onChange(m -> refill());
        find.add(sort);
        find.add(Box.createHorizontalStrut(6));

        // The action is attached after construction because the lambda changes this button's own
        // arrow text and so needs the variable to exist already.
        Ui.Btn order = new Ui.Btn("↓", Ui.Kind.GHOST, null);
        order.fixed(40, 34).font(Theme.SMALL_B);
        order.setToolTipText(Lang.t("Порядок навпаки"));
        order.setAction(() -> {
            reversed = !reversed;
            order.setText(reversed ? "↑" : "↓");
            refill();
        });
        find.add(order);

        find.add(Box.createHorizontalGlue());
        // FileTiles.enabled is a static field, so flipping the mode affects anything else that
        // reads it. applyView then swaps the renderer for this list.
        Ui.Btn mode = new Ui.Btn(FileTiles.toggleLabel(), Ui.Kind.GHOST, null);
        mode.fixed(110, 34).font(Theme.SMALL_B);
        mode.setAction(() -> {
            FileTiles.enabled = !FileTiles.enabled;
            mode.setText(FileTiles.toggleLabel());
            applyView();
        });
        find.add(mode);
        find.add(Box.createHorizontalStrut(8));
        Ui.Btn reload = new Ui.Btn(Lang.t("Оновити"), Ui.Kind.GHOST, this::refresh);
        reload.fixed(110, 34).font(Theme.SMALL_B);
        reload.setToolTipText("F5");
        find.add(reload);
        top.add(find);

        return top;
    }

    /** Помітні шляхи зверху. */
    private JComponent places() {
        // Gathers label and path pairs: the panel root, the launcher folder, an OS-dependent
        // folder under APPDATA or home, desktop, downloads, documents and every filesystem root.
        // It adds a button for each pair whose path is an existing directory. Paths are normalized
        // before the duplicate check, so the first label wins; when root equals the launcher
        // folder, only the rootName button appears.
        JPanel strip = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        strip.setOpaque(false);
        strip.setAlignmentX(LEFT_ALIGNMENT);

        String home = System.getProperty("user.home");
        // May be null, in which case no Windows entry for that folder is added.
        String appdata = System.getenv("APPDATA");

        List<Object[]> entries = new ArrayList<>();
        entries.add(new Object[]{rootName, root});
        entries.add(new Object[]{Lang.t("Лаунчер"), Dirs.root()});
        if (OS.WINDOWS) {
            if (appdata != null) entries.add(new Object[]{".minecraft", Path.of(appdata, ".minecraft")});
        } else if (OS.MAC) {
            entries.add(new Object[]{"minecraft", Path.of(home, "Library", "Application Support", "minecraft")});
        } else {
            entries.add(new Object[]{".minecraft", Path.of(home, ".minecraft")});
        }
        entries.add(new Object[]{Lang.t("Робочий стіл"), Path.of(home, "Desktop")});
        entries.add(new Object[]{Lang.t("Завантаження"), Path.of(home, "Downloads")});
        entries.add(new Object[]{Lang.t("Документи"), Path.of(home, "Documents")});
        for (File drive : File.listRoots()) {
            entries.add(new Object[]{drive.getPath(), drive.toPath()});
        }

        Set<Path> shown = new HashSet<>();
        for (Object[] e : entries) {
            String label = (String) e[0];
            Path target = ((Path) e[1]).toAbsolutePath().normalize();
            // shown.add returns false for a path already seen, which drops duplicates such as one
            // folder reached under two labels.
            if (!Files.isDirectory(target) || !shown.add(target)) continue;

            // The button for root uses the SOFT kind so the starting folder stands out. Clicks go
            // through go, which ignores missing folders.
            Ui.Btn place = new Ui.Btn(label, target.equals(root) ? Ui.Kind.SOFT : Ui.Kind.GHOST, () -> go(target));
            place.font(Theme.SMALL_B);
            // ширина під назву, але не більше 200
            place.fixed(Math.min(200, place.getFontMetrics(Theme.SMALL_B).stringWidth(label) + 28), 30);
            place.setToolTipText(target.toString());
            strip.add(place);
        }
        strip.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        return strip;
    }

    /**
     * Sets up the list: multi-selection, the current renderer, mouse handling for opening and for
     * the context menu, the selection listener, and drag and drop through Drops. The empty-folder
     * message sits above the scroll pane.
     */
    private JComponent centre() {
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setOpaque(false);
        applyView();

        // подвійний клік відкриває вибране
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left-button double click opens an entry; single clicks are left to the
                // list's own selection handling.
                if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 2) return;
                int row = list.locationToIndex(e.getPoint());
                // locationToIndex returns the nearest row even when the point lies below the last
                // row, so the cell-bounds check stops a double click on blank space from opening
                // the last entry.
                if (row < 0 || !list.getCellBounds(row, row).contains(e.getPoint())) return;
                open(model.get(row));
            }
            // Both press and release are passed on because platforms differ in which of the two
            // reports isPopupTrigger; menu ignores the other one.
            @Override public void mousePressed(MouseEvent e) { menu(e); }
            @Override public void mouseReleased(MouseEvent e) { menu(e); }
        });
        // Waits until the selection settles, so buttons and status are not recomputed for every
        // step of a drag-select.
        list.addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) selectionChanged(); });

        // перетягування файлів мишею — і назовні, і всередину:
        // кинути на теку — всередину неї, на порожнє місце під списком — сюди
        list.setDragEnabled(true);
        // ON makes the drop location name a cell index, which importData uses to drop onto a
        // folder row.
        list.setDropMode(DropMode.ON);
        list.setTransferHandler(new Drops());

        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        empty.setFont(Theme.BODY);
        empty.setForeground(Theme.TEXT_DIM);
        empty.setHorizontalAlignment(SwingConstants.CENTER);
        empty.setBorder(BorderFactory.createEmptyBorder(30, 0, 10, 0));
        empty.setVisible(false);
        panel.add(empty, BorderLayout.NORTH);
        JScrollPane scroll = Ui.scroll(list);
        // і можна кинути прямо на порожню ділянку під списком
        scroll.setTransferHandler(list.getTransferHandler());
        panel.add(scroll, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Кнопки дій переносяться на наступний рядок, коли не влазять у ширину;
     * висоту обгортки рахуємо з розкладки FlowLayout на поточній ширині.
     */
    private JComponent actions() {
        // Holds the action buttons in a wrapping FlowLayout. The shell below reports a height that
        // follows how many rows the buttons need.
        final JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        tools.setOpaque(false);
        tools.setAlignmentX(LEFT_ALIGNMENT);

        tools.add(button(Lang.t("Нова тека"), Ui.Kind.SOFT, this::newFolder, "Ctrl+Shift+N"));
        tools.add(button(Lang.t("Додати файли…"), Ui.Kind.SOFT, this::upload, null));
        openBtn = button(Lang.t("Відкрити"), Ui.Kind.GHOST, () -> open(list.getSelectedValue()), "Enter");
        tools.add(openBtn);
        renameBtn = button(Lang.t("Перейменувати"), Ui.Kind.GHOST, this::rename, "F2");
        tools.add(renameBtn);
        copyBtn = button(Lang.t("Копіювати"), Ui.Kind.GHOST, () -> toClipboard(false), "Ctrl+C");
        tools.add(copyBtn);
        cutBtn = button(Lang.t("Вирізати"), Ui.Kind.GHOST, () -> toClipboard(true), "Ctrl+X");
        tools.add(cutBtn);
        pasteBtn = button(Lang.t("Вставити"), Ui.Kind.GHOST, this::paste, "Ctrl+V");
        tools.add(pasteBtn);
        // зберегти вибране поза теку
        saveBtn = button(Lang.t("Зберегти на диск…"), Ui.Kind.GHOST, this::download, null);
        tools.add(saveBtn);
        deleteBtn = button(Lang.t("Видалити"), Ui.Kind.GHOST, this::delete, "Delete");
        tools.add(deleteBtn);

        // висота обгортки — з розкладки кнопок на ширині батька
        JPanel shell = new JPanel(new BorderLayout()) {
            @Override
            public Dimension getPreferredSize() {
                // Lays the buttons out at the parent's current width (at least 300, or 700 before
                // the panel has a parent) and takes the lowest button edge, plus 4 pixels, as the
                // height. At a narrower width the buttons wrap into more rows and the reported
                // height grows with them.
                int w = Math.max(300, getParent() == null ? 700 : getParent().getWidth());
                tools.setSize(w, Short.MAX_VALUE);
                tools.doLayout();
                int h = 0;
                for (Component c : tools.getComponents()) {
                    h = Math.max(h, c.getY() + c.getHeight());
                }
                return new Dimension(w, h + 4);
            }
            @Override
            public Dimension getMaximumSize() {
                Dimension p = getPreferredSize();
                return new Dimension(Integer.MAX_VALUE, p.height);
            }
        };
        shell.setOpaque(false);
        shell.setAlignmentX(LEFT_ALIGNMENT);
        shell.add(tools, BorderLayout.CENTER);
        // Revalidating on each real change of width makes the layout ask getPreferredSize again,
        // so the wrap height follows the window. The last field skips resize events that keep the
        // same width.
        addComponentListener(new ComponentAdapter() {
            private int last = -1;
            @Override
            public void componentResized(ComponentEvent e) {
                if (getWidth() == last) return;
                last = getWidth();
                shell.revalidate();
            }
        });
        return shell;
    }

    /**
     * Builds an action button in the small bold font. The key text, when given, only appears as a
     * tooltip; the shortcuts themselves are bound in keys.
     */
    private Ui.Btn button(String text, Ui.Kind kind, Runnable act, String key) {
        Ui.Btn b = new Ui.Btn(text, kind, act);
        b.size(34, 14).font(Theme.SMALL_B);
        if (key != null) b.setToolTipText(key);
        return b;
    }

    /**
     * Horizontal BoxLayout row, aligned left, with a capped height.
     */
    private JPanel row() {
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setAlignmentX(LEFT_ALIGNMENT);
        // висота рядка обмежена
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        return row;
    }

    /**
     * Chooses between FileTiles' renderer, fed each Entry's path and folder flag, and RowRenderer
     * for the plain row view. It then lets FileTiles adjust the list for the chosen mode. Called
     * at startup and whenever the mode button flips FileTiles.enabled.
     */
    private void applyView() {
        list.setCellRenderer(FileTiles.enabled
                ? FileTiles.renderer(Entry::path, Entry::dir)
                : new RowRenderer());
        FileTiles.apply(list, FileTiles.enabled, 34);
    }

    /** Клавіші списку діють, коли він у фокусі; решта — поки фокус десь у панелі. */
    private void keys() {
        // Actions that change files are bound with WHEN_FOCUSED on the list, so Backspace, Delete
        // or Ctrl+C typed in the search box edit text rather than files. Navigation, reload, find
        // and new-folder sit on the panel's ancestor map and work wherever focus is inside the
        // panel.
        InputMap listMap = list.getInputMap(JComponent.WHEN_FOCUSED);
        bind(listMap, "open", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), () -> open(list.getSelectedValue()));
        bind(listMap, "up", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), this::up);
        bind(listMap, "delete", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), this::delete);
        bind(listMap, "rename", KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), this::rename);
        bind(listMap, "copy-files", KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK), () -> toClipboard(false));
        bind(listMap, "cut-files", KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK), () -> toClipboard(true));
        bind(listMap, "paste-files", KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK), this::paste);

        InputMap panelMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        bind(panelMap, "refresh", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), this::refresh);
        bind(panelMap, "back", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_DOWN_MASK), this::back);
        // Alt+↑, а не просто ↑: звичайні стрілки лишаються списку
        bind(panelMap, "up-alt", KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK), this::up);
        bind(panelMap, "find", KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK), () -> {
            search.requestFocusInWindow();
            search.selectAll();
        });
        bind(panelMap, "new-folder", KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), this::newFolder);
    }

    private void bind(InputMap map, String id, KeyStroke stroke, Runnable act) {
        // getInputMap returns the same map object on each call. The identity test therefore routes
        // keys placed in the list's focused map to the list's action map, and all other keys to
        // the panel's.
        map.put(stroke, id);
        (map == list.getInputMap(JComponent.WHEN_FOCUSED) ? list.getActionMap() : getActionMap()).put(id, action(act));
    }

    /**
     * Wraps a Runnable as a Swing Action so it can be stored in an ActionMap.
     */
    private static AbstractAction action(Runnable act) {
        return new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) { act.run(); }
        };
    }

    /**
     * Snapshot of one folder entry, taken by refresh. size is 0 for folders and when the size
     * can't be read. modified is 0 when the time can't be read, which RowRenderer treats as having
     * no date.
     */
    private record Entry(Path path, boolean dir, long size, long modified) {
        String name() {
            // getFileName is null for a filesystem root such as C:\ or /, so the whole path string
            // serves as the name there.
            Path n = path.getFileName();
            return n == null ? path.toString() : n.toString();
        }

        String ext() {
            String n = name().toLowerCase(Locale.ROOT);
            // dot <= 0 means there is no extension: .gitignore gives "" and so opens as text,
            // Pack.ZIP gives zip, and folders never get an extension.
            int dot = n.lastIndexOf('.');
            return dir || dot <= 0 ? "" : n.substring(dot + 1);
        }

        @Override
        public String toString() {
            return name();
        }
    }

    private void refresh() {
        // Reads the current folder into a fresh snapshot. An entry whose size or time can't be
        // read is still listed, with zeros in those fields.
        List<Entry> rows = new ArrayList<>();
        try (Stream<Path> stream = Files.list(current)) {
            List<Path> found = stream.toList();
            for (Path p : found) {
                boolean dir = Files.isDirectory(p);
                long size = 0L, modified = 0L;
                try {
                    if (!dir) size = Files.size(p);
                    modified = Files.getLastModifiedTime(p).toMillis();
                } catch (IOException ignored) {
                }
                rows.add(new Entry(p, dir, size, modified));
            }
        } catch (IOException e) {
            // теки вже немає — піднімаємося до найближчої, що досі існує
            if (current.getParent() != null && !Files.isDirectory(current)) {
                current = current.getParent();
                refresh();
                return;
            }
            all = List.of();
            refill();
            drawCrumbs();
            back.setOn(!history.isEmpty());
            up.setOn(current.getParent() != null);
            // The error text is written after refill, because refill's call to selectionChanged
            // would otherwise replace it with the item counts.
            status.setForeground(Theme.DANGER);
            status.setText(Lang.t("Не вдалося прочитати теку: ") + e.getMessage());
            return;
        }
        all = rows;
        refill();
        drawCrumbs();
        // back is on only while history holds something, and up only while current has a parent.
        back.setOn(!history.isEmpty());
        up.setOn(current.getParent() != null);
    }

    /** Фільтрує, сортує й заповнює список з уже зчитаного. Теку знову не читаємо. */
    private void refill() {
        // запам'ятати вибране, щоб повернути його після перезаповнення
        Set<Path> keep = new HashSet<>();
        // Rebuilds the model from all. It keeps the selected paths, filters on a case-insensitive
        // substring of the name, sorts, refills the model and reselects the entries whose paths
        // survived the filter.
        for (Entry e : list.getSelectedValuesList()) keep.add(e.path());

        String needle = search.getText().trim().toLowerCase(Locale.ROOT);
        // SECONDARY strength ignores case differences but keeps accent differences. readme and
        // README therefore sort together, while name order still follows the default locale's
        // alphabet.
        Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.SECONDARY);

        // Sorting on !dir puts folders first, because false sorts before true.
        Comparator<Entry> order = Comparator.comparing((Entry e) -> !e.dir());
        // Index 1 sorts by size, largest first, then by name. Index 2 sorts by modification time,
        // newest first. Any other index sorts by name.
        order = switch (sort.getSelected()) {
            case 1 -> order.thenComparing(Entry::size, Comparator.reverseOrder()).thenComparing(Entry::name, collator);
            case 2 -> order.thenComparing(Entry::modified, Comparator.reverseOrder());
            default -> order.thenComparing(Entry::name, collator);
        };
        // Reversing the whole comparator would also push folders below files, so the folder key is
        // put back in front and only the tie-breakers run backwards. Name order a, b becomes b, a,
        // with folders still on top.
        if (reversed) order = Comparator.comparing((Entry e) -> !e.dir()).thenComparing(order.reversed());

        List<Entry> shown = all.stream()
                .filter(e -> needle.isEmpty() || e.name().toLowerCase(Locale.ROOT).contains(needle))
                .sorted(order)
                .toList();

        model.clear();
        List<Integer> reselect = new ArrayList<>();
        for (Entry e : shown) {
            // The index is recorded before adding, while model.size() still equals the index the
            // entry is about to get.
            if (keep.contains(e.path())) reselect.add(model.size());
            model.addElement(e);
        }
        if (!reselect.isEmpty()) {
            list.setSelectedIndices(reselect.stream().mapToInt(Integer::intValue).toArray());
            // Scrolls to the first reselected row.
            list.ensureIndexIsVisible(reselect.get(0));
        }
        empty.setVisible(model.isEmpty());
        // An empty all means the folder really holds nothing; otherwise the filter has hidden
        // everything.
        empty.setText(all.isEmpty()
                ? Lang.t("Тека порожня — перетягніть сюди файли або натисніть «Додати файли…»")
                : Lang.t("Нічого не знайдено"));
        // Called directly, so buttons and status follow the new contents whether or not clearing
        // and reselecting fired selection events.
        selectionChanged();
    }

    private void selectionChanged() {
        // Open and rename need exactly one selected entry. Paste depends on the system clipboard,
        // which is read again on every call.
        List<Entry> sel = list.getSelectedValuesList();
        boolean any = !sel.isEmpty();
        openBtn.setOn(sel.size() == 1);
        renameBtn.setOn(sel.size() == 1);
        copyBtn.setOn(any);
        cutBtn.setOn(any);
        deleteBtn.setOn(any);
        saveBtn.setOn(any);
        pasteBtn.setOn(!clipboardFiles().isEmpty());

        // Totals count files only, over the whole folder snapshot rather than the filtered view.
        // Folders add nothing: selecting a 2,000,000-byte file and a folder reports two selected
        // with only the file's size. The bracket is left off when no selected file has a size.
        long total = all.stream().filter(e -> !e.dir()).mapToLong(Entry::size).sum();
        String line = all.size() + Lang.t(" елементів   ·   ") + Theme.humanBytes(total) + Lang.t(" у цій теці");
        if (any) {
            long picked = sel.stream().filter(e -> !e.dir()).mapToLong(Entry::size).sum();
            line += "   ·   " + Lang.t("вибрано: ") + sel.size()
                    + (picked > 0 ? " (" + Theme.humanBytes(picked) + ")" : "");
        }
        // While a background task runs, the progress text stays in place of the counts.
        if (busy) line = status.getText();
        status.setForeground(Theme.TEXT_SOFT);
        status.setText(line);
    }

    /** Хлібні крихти поточного шляху. */
    private void drawCrumbs() {
        // Rebuilds the crumb row for current, from the filesystem root down. Each crumb is a
        // button that calls go.
        crumbs.removeAll();
        List<Path> chain = new ArrayList<>();
        // Walks up with getParent and inserts at the front, so chain runs from the filesystem root
        // to current.
        for (Path p = current; p != null; p = p.getParent()) chain.add(0, p);

        // надто глибоко — корінь, «…» і чотири останні
        int from = chain.size() > 5 ? chain.size() - 4 : 0;
        // With more than five levels, index 0 and the last four stay and a single ellipsis
        // replaces the rest. For seven levels, from is 3: indices 1 and 2 are skipped, the
        // ellipsis is added at index 1, and 0, 3, 4, 5 and 6 are shown. Five or fewer levels are
        // all shown.
        for (int i = 0; i < chain.size(); i++) {
            if (i > 0 && i < from) {
                if (i == 1) crumbs.add(separator("  …  "));
                continue;
            }
            Path p = chain.get(i);
            // A crumb equal to root shows rootName. A filesystem root, which has no file name,
            // shows its full string.
            String name = p.equals(root) ? rootName
                    : (p.getFileName() == null ? p.toString() : p.getFileName().toString());
            // The last crumb, which is the current folder, uses the SOFT kind; its width is the
            // text width plus 28, capped at 240.
            Ui.Btn crumb = new Ui.Btn(name, i == chain.size() - 1 ? Ui.Kind.SOFT : Ui.Kind.GHOST, () -> go(p));
            crumb.font(Theme.SMALL_B);
            // ширина під назву, але не більше 240
            crumb.fixed(Math.min(240, crumb.getFontMetrics(Theme.SMALL_B).stringWidth(name) + 28), 32);
            crumbs.add(crumb);
            if (i < chain.size() - 1) crumbs.add(separator("  ›  "));
        }
        crumbs.revalidate();
        crumbs.repaint();
    }

    private static JLabel separator(String text) {
        JLabel sep = new JLabel(text);
        sep.setFont(Theme.SMALL_B);
        sep.setForeground(Theme.TEXT_DIM);
        return sep;
    }

    // ---- навігація ---------------------------------------------------------------

    private void go(Path target) {
        // Ignores null, non-directories and the folder already shown. It pushes the old folder
        // onto history, clears the search so the new folder is not filtered by the old text, and
        // clears the selection so refill has nothing to restore.
        if (target == null || !inside(target) || !Files.isDirectory(target)) return;
        // Normalized after the checks so that crumb, place and history paths compare equal to
        // current.
        target = target.toAbsolutePath().normalize();
        if (target.equals(current)) return;
        history.push(current);
        current = target;
        search.setText("");
        list.clearSelection();
        refresh();
    }

    private boolean inside(Path target) {
        // Gate consulted by go, back, bring and unzip; it returns false only for null.
        return target != null;  // ніякого обмеження — можна відкрити будь-яку теку диска
    }

    private void up() {
        // Goes to the parent through go, so the step is recorded in history, then selects the
        // folder just left. refresh fills the model before go returns, so the loop can find that
        // folder.
        if (current.getParent() == null) return;
        Path was = current;
        go(current.getParent());
        // виділити теку, з якої піднялися
        for (int i = 0; i < model.size(); i++) {
            if (model.get(i).path().equals(was)) {
                list.setSelectedIndex(i);
                list.ensureIndexIsVisible(i);
                break;
            }
        }
    }

    private void back() {
        // Returns to the newest history entry that is still a directory and drops the ones that
        // have gone. It sets current directly instead of calling go, because go would push the
        // folder being left back onto history.
        while (!history.isEmpty()) {
            Path last = history.pop();
            if (!inside(last) || !Files.isDirectory(last)) continue;
            current = last.toAbsolutePath().normalize();
            search.setText("");
            list.clearSelection();
            refresh();
            return;
        }
    }

    // ---- відкрити ------------------------------------------------------------------

    private void open(Entry entry) {
        // Folders are entered. Files are dispatched by lower-cased extension to the text editor,
        // the image viewer, the archive list or the system's default program.
        if (entry == null) return;
        if (entry.dir()) {
            go(entry.path());
            return;
        }
        String ext = entry.ext();
        Window owner = SwingUtilities.getWindowAncestor(this);
        if (TEXT.contains(ext) || ext.isEmpty()) {
            TextFileDialog.show(owner, entry.path(), log);
            refresh();  // редактор міг змінити розмір чи дату
        } else if (IMAGES.contains(ext)) {
            showImage(owner, entry.path());
        } else if (ARCHIVES.contains(ext)) {
            showArchive(owner, entry.path());
        } else {
            // решту — системною програмою
            try {
                // Desktop may be unsupported on the platform. That failure surfaces as a
                // RuntimeException and lands in the same dialog as a missing program.
                Desktop.getDesktop().open(entry.path().toFile());
            } catch (IOException | RuntimeException e) {
                Dialogs.info(owner, Lang.t("Не вдалося відкрити файл"),
                        Lang.t("Для файлів «.%s» на цьому комп'ютері немає програми.").formatted(ext));
            }
        }
    }

    /** Перегляд картинки; дрібні (до 128 px) — піксельно, цілим масштабом. */
    static void showImage(Window owner, Path file) {
        // Static and package-visible, so other panels can use it. ImageIO.read returns null when
        // no reader recognises the data; both that null and read errors lead to the error dialog.
        BufferedImage img = null;
        try { img = ImageIO.read(file.toFile()); } catch (IOException | RuntimeException ignored) {}
        if (img == null) {
            Dialogs.info(owner, Lang.t("Не вдалося відкрити файл"),
                    Lang.t("Це не картинка або вона пошкоджена."));
            return;
        }
        final BufferedImage view = img;
        JComponent canvas = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                Theme.smooth(g2);
                // Scale starts as the factor that fits the canvas. Images up to 128 px on both
                // sides get a whole factor of at least 1 and nearest-neighbour sampling: a 16×16
                // icon in an 860×600 area fits at 37.5 and is drawn at 37, giving 592×592. Larger
                // images are never enlarged: 3000×2000 in 900×600 is drawn at 0.3, giving 900×600.
                double scale = Math.min((double) getWidth() / view.getWidth(), (double) getHeight() / view.getHeight());
                boolean pixel = view.getWidth() <= 128 && view.getHeight() <= 128;
                if (pixel) scale = Math.max(1, Math.floor(scale));
                else scale = Math.min(1, scale);
                int w = (int) (view.getWidth() * scale), h = (int) (view.getHeight() * scale);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        pixel ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                              : RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                // Centres the scaled image in the canvas.
                g2.drawImage(view, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
                g2.dispose();
            }
        };
        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setOpaque(false);
        body.add(canvas, BorderLayout.CENTER);
        JLabel caption = new JLabel(view.getWidth() + " × " + view.getHeight()
                + "   ·   " + humanSize(file));
        caption.setFont(Theme.SMALL);
        caption.setForeground(Theme.TEXT_DIM);
        body.add(caption, BorderLayout.SOUTH);
        // The caption gives pixel size and file size; the file size part is empty when humanSize
        // fails.
        Dialogs.custom(owner, file.getFileName().toString(), body, 900, 680).setVisible(true);
    }

    private static String humanSize(Path file) {
        // Returns an empty string when the size can't be read, so the caption just ends with the
        // separator.
        try { return Theme.humanBytes(Files.size(file)); } catch (IOException e) { return ""; }
    }

    /** Що всередині — без розпаковки. */
    private void showArchive(Window owner, Path archive) {
        // Lists the entries of a zip-format file. Folder entries are skipped and sizes of -1
        // (unknown) count as 0. At most 5000 names are kept, while the total still covers every
        // file entry; the header count comes from the kept names, so it stops at 5000.
        List<String> names = new ArrayList<>();
        long total = 0;
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            var it = zip.entries();
            while (it.hasMoreElements()) {
                ZipEntry e = it.nextElement();
                if (e.isDirectory()) continue;
                total += Math.max(0, e.getSize());
                if (names.size() < 5000) names.add(e.getName() + "   ·   " + Theme.humanBytes(Math.max(0, e.getSize())));
            }
        } catch (IOException | RuntimeException e) {
            Dialogs.info(owner, Lang.t("Не вдалося відкрити файл"),
                    Lang.t("Архів пошкоджений або це не zip."));
            return;
        }
        // Each row begins with the entry name, so this orders rows by path, ignoring case.
        names.sort(String.CASE_INSENSITIVE_ORDER);

        DefaultListModel<String> rows = new DefaultListModel<>();
        for (String n : names) rows.addElement(n);
        JList<String> shown = new JList<>(rows);
        shown.setOpaque(false);
        shown.setCellRenderer(new NewProfileDialog.SimpleRenderer<>(s -> s, s -> ""));
        shown.setFixedCellHeight(26);

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setOpaque(false);
        JLabel head = new JLabel(names.size() + Lang.t(" файлів усередині   ·   ") + Theme.humanBytes(total)
                + Lang.t(" розпаковано"));
        head.setFont(Theme.SMALL_B);
        head.setForeground(Theme.TEXT_SOFT);
        body.add(head, BorderLayout.NORTH);
        body.add(Ui.scroll(shown), BorderLayout.CENTER);
        Dialogs.custom(owner, archive.getFileName().toString(), body, 820, 620).setVisible(true);
    }

    // ---- меню -----------------------------------------------------------------------

    private void menu(MouseEvent e) {
        // Builds and shows the context menu only for the platform's popup trigger. A right click
        // on an unselected row selects just that row, and on a selected row it keeps a
        // multi-selection. On blank space it clears the selection, so only folder-wide items
        // appear.
        if (!e.isPopupTrigger()) return;
        int row = list.locationToIndex(e.getPoint());
        boolean onRow = row >= 0 && list.getCellBounds(row, row).contains(e.getPoint());
        if (onRow && !list.isSelectedIndex(row)) list.setSelectedIndex(row);
        if (!onRow) list.clearSelection();
        // фокус — у список
        list.requestFocusInWindow();

        // open, copyPath, zip and the unzip items capture sel or its archive now. rename, delete,
        // duplicate and download read the selection when they run.
        List<Entry> sel = list.getSelectedValuesList();
        JPopupMenu pop = new JPopupMenu();
        pop.setBorder(BorderFactory.createLineBorder(Theme.LINE));
        JPanel body = new JPanel();
        body.setBackground(Theme.CARD);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // Each row keeps a reference to the popup so it can hide it before running its action.
        Consumer<MenuRow> add = node -> {
            node.menu = pop;
            body.add(node);
        };

        if (sel.size() == 1) add.accept(new MenuRow(Lang.t("Відкрити"), "Enter", () -> open(sel.get(0)), false));
        if (!sel.isEmpty()) {
            if (sel.size() == 1) add.accept(new MenuRow(Lang.t("Перейменувати"), "F2", this::rename, false));
            add.accept(new MenuRow(Lang.t("Копіювати"), "Ctrl+C", () -> toClipboard(false), false));
            add.accept(new MenuRow(Lang.t("Вирізати"), "Ctrl+X", () -> toClipboard(true), false));
        }
        if (!clipboardFiles().isEmpty()) add.accept(new MenuRow(Lang.t("Вставити"), "Ctrl+V", this::paste, false));

        if (!sel.isEmpty()) {
            add.accept(new MenuRow(Lang.t("Дублювати"), "", this::duplicate, false));
            add.accept(new MenuRow(Lang.t("Зберегти на диск…"), "", this::download, false));
            add.accept(new MenuRow(Lang.t("Копіювати шлях"), "", () -> copyPath(sel), false));
            // Unpack items appear only for a single selected file whose extension is in ARCHIVES.
            if (sel.size() == 1 && !sel.get(0).dir() && isArchive(sel.get(0).path())) {
                Path archive = sel.get(0).path();
                add.accept(new MenuRow(Lang.t("Розпакувати сюди"), "", () -> unzip(archive, current), false));
                String stem = stem(archive);
                // The folder name is fixed when the menu is built: for pack.zip it is pack, or
                // pack (2), pack (3) and so on if those already exist.
                add.accept(new MenuRow(Lang.t("Розпакувати в теку «") + stem + "»", "",
                        () -> unzip(archive, freeFolder(current, stem)), false));
            }
            add.accept(new MenuRow(Lang.t("Стиснути в zip"), "", () -> zip(sel), false));
        }

        // A strut separates the selection items from the folder-wide ones.
        if (!sel.isEmpty()) body.add(Box.createVerticalStrut(4));
        add.accept(new MenuRow(Lang.t("Нова тека"), "Ctrl+Shift+N", this::newFolder, false));
        add.accept(new MenuRow(Lang.t("Новий текстовий файл"), "", this::newFile, false));
        add.accept(new MenuRow(Lang.t("Додати файли…"), "", this::upload, false));
        add.accept(new MenuRow(Lang.t("Оновити"), "F5", this::refresh, false));

        // Delete comes last and is drawn in the danger style.
        if (!sel.isEmpty()) {
            body.add(Box.createVerticalStrut(4));
            add.accept(new MenuRow(Lang.t("Видалити"), "Delete", this::delete, true));
        }
        pop.add(body);
        // Shown at the click point, relative to the list.
        pop.show(list, e.getX(), e.getY());
    }

    /** Рядок контекстного меню: підсвічується, зліва назва, справа — клавіша. */
    private static final class MenuRow extends JComponent {
        /**
         * Rows are 32 px high. The preferred width fits the label and the shortcut text plus 60
         * px, never below 220, and the unbounded maximum width lets the box stretch every row to
         * the same width.
         */
        private final String label;
        private final String key;
        private final boolean danger;
        /**
         * Set by menu's add helper. When it is null, the action still runs but nothing is hidden.
         */
        JPopupMenu menu;
        /**
         * True while the pointer is over the row; it drives the highlight and the brighter label
         * colour.
         */
        private boolean hot;

        MenuRow(String label, String key, Runnable action, boolean danger) {
            this.label = label;
            this.key = key;
            this.danger = danger;
            setOpaque(false);
            setAlignmentX(LEFT_ALIGNMENT);
            var f = getFontMetrics(Theme.BODY);
            var k = getFontMetrics(Theme.SMALL);
            int w = Math.max(220, f.stringWidth(label) + k.stringWidth(key) + 60);
            setPreferredSize(new Dimension(w, 32));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) { hot = true; repaint(); }
                @Override
                public void mouseExited(MouseEvent e) { hot = false; repaint(); }
                // The action runs on release of any mouse button, not on a click event.
                @Override
                public void mouseReleased(MouseEvent e) {
                    // спершу сховати меню, потім дія
                    if (menu != null) menu.setVisible(false);
                    Ui.later(action);
                }
            });
        }

        /**
         * Paints the hover fill (a faint danger tint for dangerous rows), then the label at x 12
         * and the shortcut right-aligned 12 px from the edge. Both are centred vertically from
         * font height and ascent.
         */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Theme.smooth(g2);
            int w = getWidth(), h = getHeight();
            if (hot) {
                g2.setColor(danger ? Theme.alpha(Theme.DANGER, 40) : Theme.CARD_HOVER);
                g2.fill(new RoundRectangle2D.Float(0, 1, w, h - 2, 8, 8));
            }
            g2.setFont(Theme.BODY);
            FontMetrics f = g2.getFontMetrics();
            g2.setColor(danger ? Theme.DANGER : (hot ? Theme.TEXT : Theme.TEXT_SOFT));
            g2.drawString(label, 12, (h - f.getHeight()) / 2f + f.getAscent());
            if (!key.isEmpty()) {
                g2.setFont(Theme.SMALL);
                FontMetrics k = g2.getFontMetrics();
                g2.setColor(Theme.TEXT_DIM);
                g2.drawString(key, w - 12 - k.stringWidth(key), (h - k.getHeight()) / 2f + k.getAscent());
            }
            g2.dispose();
        }
    }

    /** Власні файли лаунчера: акаунти, ключ до них, збірки й налаштування. */
    private static final List<String> LAUNCHER_OWN = List.of(
            "accounts.json", "accounts.key", "launcher.json", "profiles.json", "servers.json",
            "ai.json", "ai-chats.json", "cloud.json", "friends.json", "inbox.json", "events.json");

    /**
     * Matches on the lower-cased file name alone, wherever the file sits, so a file with one of
     * these names in any folder counts as the launcher's. Folders never match, and names such as
     * ai-chats-old.json also count.
     */
    private static boolean launcherOwn(Path path) {
        if (Files.isDirectory(path)) return false;  // теки не захищаємо
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        // ai-chats-*.json теж свої
        boolean aiChat = name.startsWith("ai-chats-") && name.endsWith(".json");
        return LAUNCHER_OWN.contains(name) || aiChat;
    }

    /** true — якщо серед обраного є файл лаунчера; пояснення вже показано. */
    private boolean guarded(List<Entry> entries) {
        // Shows the dialog for the first protected entry only and stops there; callers abort their
        // action on true.
        for (Entry e : entries) {
            if (!launcherOwn(e.path())) continue;
            Dialogs.info(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Це файл лаунчера"),
                    Lang.t("«%s» належить самому лаунчеру, а не цій теці: у ньому акаунти, "
                            + "збірки й налаштування. ").formatted(e.path().getFileName())
                    + Lang.t("Змінювати його звідси не можна."));
            return true;
        }
        return false;
    }

    /** Перевірка нової назви; null — якщо назва придатна, інакше текст помилки. */
    private String checkName(String candidate, String currentName) {
        // Trims the candidate, then rejects, in this order, empty names, slashes, the characters <
        // > : " | ? * and names already present in the current folder. It returns the first error
        // found: a/b fails on the slash before existence is checked, and null counts as empty.
        String name = candidate == null ? "" : candidate.trim();
        if (name.isEmpty()) return Lang.t("Назва не може бути порожньою");
        if (name.contains("/") || name.contains("\\")) {
            return Lang.t("У назві не може бути скісних рисок");
        }
        if (name.matches(".*[<>:\"|?*].*")) {
            return Lang.t("У назві не може бути знаків < > : \" | ? *");
        }
        // своє ж ім'я не вважаємо зайнятим
        if (!name.equals(currentName) && Files.exists(current.resolve(name))) {
            return Lang.t("Таке ім'я вже зайняте");
        }
        return null;
    }

    // ---- дії -------------------------------------------------------------------------

    private void rename() {
        // Renames the single selected entry inside current. Files.move is called without
        // REPLACE_EXISTING, so if the name was taken after validation, the move throws and the
        // error dialog appears instead of an overwrite. After refresh, the new path is selected.
        Entry entry = list.getSelectedValue();
        if (entry == null || list.getSelectedIndices().length != 1) return;
        if (guarded(List.of(entry))) return;
        String old = entry.name();
        String name = Dialogs.prompt(SwingUtilities.getWindowAncestor(this),
                Lang.t("Нова назва"), Lang.t("Як назвати «") + old + "»?", old, old, s -> checkName(s, old));
        // Cancel returns null, and a name unchanged after trimming does nothing.
        if (name == null || name.trim().equals(old)) return;
        try {
            Path target = current.resolve(name.trim());
            Files.move(entry.path(), target);
            log.accept(Lang.t("Перейменовано: ") + old + " → " + name.trim());
            refresh();
            select(List.of(target));
        } catch (IOException e) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this), Lang.t("Не вдалося перейменувати"),
                    e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** Виділити ці шляхи й прокрутити до першого. */
    private void select(List<Path> paths) {
        // обираємо ПО ШЛЯХУ, а не по знімку індексів: фільтр/сортування могли перекинути список
        List<Integer> ix = new ArrayList<>();
        // Selects every model row whose path is in paths, scrolls to the first one and focuses the
        // list. Nothing happens when none of them is shown, for example when the filter hides
        // them.
        for (int i = 0; i < model.size(); i++) {
            if (paths.contains(model.get(i).path())) ix.add(i);
        }
        if (ix.isEmpty()) return;
        list.setSelectedIndices(ix.stream().mapToInt(Integer::intValue).toArray());
        list.ensureIndexIsVisible(ix.get(0));
        list.requestFocusInWindow();
    }

    private void delete() {
        // Deletes the selection permanently after a confirmation whose text differs for one
        // folder, one file or several entries. It is refused while busy or when a launcher file is
        // selected.
        List<Entry> sel = list.getSelectedValuesList();
        if (sel.isEmpty() || busy) return;
        if (guarded(sel)) return;
        String what = sel.size() == 1
                ? (sel.get(0).dir() ? Lang.t("Тека «") + sel.get(0).name() + Lang.t("» зникне разом з усім, що в ній.") : Lang.t("Файл «") + sel.get(0).name() + Lang.t("» зникне."))
                : Lang.t("Зникне вибраного: ") + sel.size() + ".";
        if (!Dialogs.confirm(SwingUtilities.getWindowAncestor(this),
                Lang.t("Видалити назавжди?"), what + Lang.t(" Кошика тут немає — повернути не вийде."), Lang.t("Видалити"))) {
            return;
        }
        // Paths are taken from the selection now, so the background task works on a fixed list.
        // Each failure is recorded and the remaining targets continue.
        List<Path> targets = sel.stream().map(Entry::path).toList();
        background(Lang.t("Видаляємо…"), () -> {
            List<String> failed = new ArrayList<>();
            for (Path t : targets) {
                try {
                    deleteTree(t);
                    log.accept(Lang.t("Видалено: ") + t.getFileName());
                } catch (IOException e) {
                    failed.add(t.getFileName() + ": " + (e.getMessage() == null ? e : e.getMessage()));
                }
            }
            return failed;
        }, Lang.t("Не вдалося видалити"));
    }

    /**
     * Deletes a file, or a folder with everything in it. Reversing the walk's order puts every
     * path after its children, because a parent path sorts before anything under it: a, a/b, a/b/c
     * are deleted as c, b, a, so each folder is empty when reached. Missing paths are ignored.
     */
    private static void deleteTree(Path target) throws IOException {
        if (!Files.isDirectory(target)) {
            Files.deleteIfExists(target);
            return;
        }
        try (Stream<Path> walk = Files.walk(target)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }

    /**
     * Creates one folder under current from the validated name and selects it. checkName has
     * already rejected slashes and existing names, so exactly one level is created.
     */
    private void newFolder() {
        String name = Dialogs.prompt(SwingUtilities.getWindowAncestor(this),
                Lang.t("Нова тека"), Lang.t("Назва теки"), Lang.t("наприклад: config"), "", s -> checkName(s, null));
        if (name == null || name.isBlank()) return;
        try {
            Path made = Files.createDirectories(current.resolve(name.trim()));
            refresh();
            select(List.of(made));
        } catch (IOException e) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this), Lang.t("Не вдалося створити теку"),
                    e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** Створити порожній файл і відразу відкрити його в редакторі. */
    private void newFile() {
        // createFile throws if the name was taken after validation. The new file is selected and
        // opened in TextFileDialog, and the folder is read again afterwards, since editing changes
        // size and time.
        String name = Dialogs.prompt(SwingUtilities.getWindowAncestor(this),
                Lang.t("Новий файл"), Lang.t("Назва файлу"),
                Lang.t("наприклад: notes.txt"), "", s -> checkName(s, null));
        if (name == null || name.isBlank()) return;
        try {
            Path made = Files.createFile(current.resolve(name.trim()));
            refresh();
            select(List.of(made));
            TextFileDialog.show(SwingUtilities.getWindowAncestor(this), made, log);
            refresh();
        } catch (IOException e) {
            Dialogs.info(SwingUtilities.getWindowAncestor(this), Lang.t("Не вдалося створити файл"),
                    e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /**
     * Copies the picked files and folders into current through bring; the originals stay in place.
     */
    private void upload() {
        List<Path> files = FilePicker.openManyMixed(this, Lang.t("Що покласти в ") + current.getFileName());
        if (!files.isEmpty()) bring(files, current, false);
    }

    /** Копія вибраного поруч із оригіналом. */
    private void duplicate() {
        // Brings the selection into its own folder. Because each destination equals its source,
        // every copy gets a free name such as notes (2).txt.
        List<Entry> sel = list.getSelectedValuesList();
        if (sel.isEmpty()) return;
        bring(sel.stream().map(Entry::path).toList(), current, false);
    }

    /**
     * Puts the selected paths on the clipboard as text, one per line with the platform line
     * separator, and reports this in the status line.
     */
    private void copyPath(List<Entry> sel) {
        StringBuilder sb = new StringBuilder();
        for (Entry e : sel) {
            if (sb.length() > 0) sb.append(System.lineSeparator());
            sb.append(e.path());
        }
        Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(sb.toString()), null);
        status.setText(Lang.t("Шлях скопійовано"));
    }

    // ---- буфер файлів --------------------------------------------------------------------

    /** Покласти вибране в системний буфер; вирізане запам'ятовується для перенесення. */
    private void toClipboard(boolean cutting) {
        // Places the selected paths on the system clipboard as a file list, which other programs
        // and other panels can paste. Cutting records the same paths in cut and refuses launcher
        // files; copying clears cut so a later paste copies. pasteBtn is turned on straight away.
        List<Entry> sel = list.getSelectedValuesList();
        if (sel.isEmpty()) return;
        if (cutting && guarded(sel)) return;  // файли лаунчера вирізати не можна
        List<Path> paths = sel.stream().map(Entry::path).toList();
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new FileList(paths), null);
        cut = cutting ? paths : List.of();
        status.setText((cutting ? Lang.t("Вирізано: ") : Lang.t("Скопійовано: ")) + paths.size()
                + Lang.t(" — тепер «Вставити» там, куди треба"));
        pasteBtn.setOn(true);
    }

    /**
     * Reads a file list from the system clipboard and returns an empty list when none is there or
     * the clipboard can't be read. Paths are normalized so they compare with the normalized entry
     * paths stored in cut.
     */
    private static List<Path> clipboardFiles() {
        try {
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            if (!cb.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) return List.of();
            @SuppressWarnings("unchecked")
            List<File> files = (List<File>) cb.getData(DataFlavor.javaFileListFlavor);
            List<Path> out = new ArrayList<>();
            for (File f : files) out.add(f.toPath().toAbsolutePath().normalize());
            return out;
        } catch (Exception e) {
            return List.of();  // буфер недоступний — просто нічого
        }
    }

    /**
     * Moves only when every clipboard file is in cut. If cut holds a and b and the clipboard holds
     * a and b, they move; if another program has since put c there, c is copied and cut is kept.
     * cut is cleared as soon as a move starts, before the background task ends.
     */
    private void paste() {
        List<Path> files = clipboardFiles();
        if (files.isEmpty()) return;
        boolean moving = !cut.isEmpty() && new HashSet<>(cut).containsAll(files);
        bring(files, current, moving);
        if (moving) cut = List.of();
    }

    /** Спільний шлях і для Ctrl+C/V, і для перетягування мишею. */
    private void bring(List<Path> sources, Path into, boolean move) {
        // Copies or moves sources into a folder. In a first pass, missing sources are skipped, a
        // folder going into itself or below itself aborts everything with a dialog, and in a move,
        // sources already in the target are skipped. One question then covers every name clash,
        // and the work runs through background.
        if (busy || !inside(into)) return;
        Path target = into.toAbsolutePath().normalize();

        List<Path> take = new ArrayList<>();
        for (Path src : sources) {
            src = src.toAbsolutePath().normalize();
            if (!Files.exists(src)) continue;
            // теку не можна скопіювати всередину самої себе — вийде рекурсія
            if (Files.isDirectory(src) && target.startsWith(src)) {
                Dialogs.info(SwingUtilities.getWindowAncestor(this), Lang.t("Не вийде"),
                        Lang.t("Теку не можна покласти саму в себе"));
                return;
            }
            // переносити в ту саму теку нема куди — пропускаємо
            if (move && target.equals(src.getParent())) continue;
            take.add(src);
        }
        if (take.isEmpty()) return;

        boolean clashReplace = false;
        boolean clash = take.stream().anyMatch(src -> {
            if (target.equals(src.getParent())) return false;  // своє місце — це дубль, не конфлікт
            return Files.exists(target.resolve(src.getFileName().toString()));
        });
        if (clash) {
            String how = Dialogs.choose(SwingUtilities.getWindowAncestor(this),
                    Lang.t("Такі файли вже є"),
                    Lang.t("Частина файлів із такими самими назвами вже лежить у цій теці."),
                    List.of(new Dialogs.Choice("replace", Lang.t("Замінити наявні")),
                            new Dialogs.Choice("both", Lang.t("Залишити обидва — нові з іншою назвою"))));
            // Closing the choice dialog without an answer cancels the whole operation.
            if (how == null) return;
            clashReplace = how.equals("replace");
        }
        // Copied to a final local so the background lambda can capture it.
        final boolean replace = clashReplace;

        background(move ? Lang.t("Переносимо…") : Lang.t("Копіюємо…"), () -> {
            List<String> failed = new ArrayList<>();
            List<Path> done = new ArrayList<>();
            for (Path src : take) {
                // копія в тій самій теці має стати новим файлом
                Path dst = target.resolve(src.getFileName().toString());
                // A clashing name gets a free name when both are kept, or when the destination is
                // the source itself: copying notes.txt into its own folder gives notes (2).txt, or
                // (3) if that exists too.
                if (Files.exists(dst) && (!replace || dst.equals(src))) dst = freeName(target, src.getFileName().toString());
                try {
                    if (move) {
                        // Reached with an existing dst only when replacing, so the old item is
                        // removed first; Files.move without options refuses an existing target.
                        if (Files.exists(dst) && !dst.equals(src)) deleteTree(dst);
                        try {
                            // A plain rename is tried first. When it fails, for example across
                            // drives, the tree is copied and the source deleted afterwards.
                            Files.move(src, dst);
                        } catch (IOException e) {
                            copyTree(src, dst);
                            deleteTree(src);
                        }
                    } else {
                        copyTree(src, dst);
                    }
                    done.add(dst);
                } catch (IOException e) {
                    failed.add(src.getFileName() + ": " + (e.getMessage() == null ? e : e.getMessage()));
                }
            }
            if (!done.isEmpty()) {
                log.accept((move ? Lang.t("Перенесено: ") : Lang.t("Скопійовано: ")) + done.size());
                // виділити щойно додане
                Ui.later(() -> { if (target.equals(current)) select(done); });
            }
            return failed;
        }, move ? Lang.t("Не вдалося перенести") : Lang.t("Не вдалося скопіювати"));
    }

    /**
     * True when the part after the last dot, lower-cased, is in ARCHIVES. A name whose only dot is
     * its first character has no extension.
     */
    private static boolean isArchive(Path file) {
        String n = file.getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = n.lastIndexOf('.');
        return dot > 0 && ARCHIVES.contains(n.substring(dot + 1));
    }

    /**
     * Strips the last extension: pack.mrpack gives pack, a.tar.gz gives a.tar, and .hidden stays
     * .hidden.
     */
    private static String stem(Path file) {
        String n = file.getFileName().toString();
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    /**
     * Returns the first name that doesn't exist among name, name (2), name (3) and so on.
     */
    private static Path freeFolder(Path parent, String name) {
        Path candidate = parent.resolve(name);
        int i = 2;
        while (Files.exists(candidate)) candidate = parent.resolve(name + " (" + (i++) + ")");
        return candidate;
    }

    /** Розпакувати архів у теку (у фоні). */
    private void unzip(Path archive, Path target) {
        // Unpacks every entry under target, which is created first, and overwrites files already
        // there. An entry whose normalized path would leave target is skipped with a note. Any
        // other error stops the loop with one message and keeps what was already written. The
        // Activity handle is closed together with the zip when the block ends.
        if (busy || !inside(target)) return;
        background(Lang.t("Розпаковуємо ") + archive.getFileName() + "…", () -> {
            List<String> failed = new ArrayList<>();
            Path root = target.toAbsolutePath().normalize();
            try (ZipFile zip = new ZipFile(archive.toFile());
                 Activity.Handle busy = Activity.begin(Lang.t("Розпаковуємо архів"))) {
                Files.createDirectories(root);
                var it = zip.entries();
                while (it.hasMoreElements()) {
                    ZipEntry e = it.nextElement();
                    // normalize folds .. segments, so the startsWith test below sees the real
                    // destination.
                    Path out = root.resolve(e.getName()).normalize();
                    // zip-slip: запис "../../щось" не має виходити з теки
                    if (!out.startsWith(root)) {
                        failed.add(e.getName() + Lang.t(": шлях виходить за межі теки — пропущено"));
                        continue;
                    }
                    if (e.isDirectory()) {
                        Files.createDirectories(out);
                    } else {
                        // Parent folders are created for each file, since an archive may list
                        // files without separate folder entries.
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                failed.add(archive.getFileName() + ": " + (e.getMessage() == null ? e : e.getMessage()));
            }
            return failed;
        }, Lang.t("Не все розпаковувалося"));
    }

    /** Стиснути вибране в zip у поточній теці (у фоні). */
    private void zip(List<Entry> entries) {
        // Writes the selected entries into a new zip in current. The archive is named after the
        // single item's stem, or after current for several items (archive when current is a
        // filesystem root). A clash gets a free name: if mods.zip exists, mods (2).zip is used.
        if (busy || entries.isEmpty()) return;
        String base = entries.size() == 1 ? stem(entries.get(0).path())
                : (current.getFileName() == null ? "archive" : current.getFileName().toString());
        Path out = Files.exists(current.resolve(base + ".zip")) ? freeName(current, base + ".zip") : current.resolve(base + ".zip");
        List<Path> paths = entries.stream().map(Entry::path).toList();
        background(Lang.t("Стискаємо в ") + out.getFileName() + "…", () -> {
            List<String> failed = new ArrayList<>();
            try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(out));
                 Activity.Handle busy = Activity.begin(Lang.t("Стискаємо в zip"))) {
                for (Path source : paths) {
                    // Entry names are relative to the source's parent, so zipping folder mods
                    // stores mods/ and mods/a.jar rather than the bare contents.
                    Path parent = source.getParent();
                    try (Stream<Path> walk = Files.walk(source)) {
                        for (Path p : (Iterable<Path>) walk::iterator) {
                            // The archive being written is left out if a walk reaches it.
                            if (p.equals(out)) continue;
                            String name = parent.relativize(p).toString().replace(File.separatorChar, '/');
                            // Folders get entries that end in / and carry no data; separators are
                            // converted to / as the zip format expects.
                            zos.putNextEntry(new ZipEntry(Files.isDirectory(p) ? name + "/" : name));
                            if (!Files.isDirectory(p)) Files.copy(p, zos);
                            zos.closeEntry();
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                failed.add(e.getMessage() == null ? e.toString() : e.getMessage());
            }
            return failed;
        }, Lang.t("Не вдалося стиснути"));
    }

    /**
     * Finds the first unused name by inserting " (n)" before the last extension, counting from 2.
     * notes.txt gives notes (2).txt, a.tar.gz gives a.tar (2).gz, and .env, which has no
     * extension, gives .env (2). Loops until a free name turns up.
     */
    private static Path freeName(Path dir, String name) {
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int i = 2;
        while (true) {
            Path candidate = dir.resolve(stem + " (" + (i++) + ")" + ext);
            if (!Files.exists(candidate)) return candidate;
        }
    }

    /**
     * Copies a file or a whole folder to dst and replaces files that already exist there.
     * Files.walk visits a folder before its contents, so each directory is created before its
     * files are copied into it.
     */
    private static void copyTree(Path src, Path dst) throws IOException {
        if (!Files.isDirectory(src)) {
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        // копія теки всередину неї самої не мала б кінця
        if (dst.toAbsolutePath().normalize().startsWith(src.toAbsolutePath().normalize())) {
            throw new IOException(Lang.t("Теку не можна покласти саму в себе"));
        }
        try (Stream<Path> walk = Files.walk(src)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                // relativize and then toString, resolved against dst, rebuilds the same relative
                // layout under the new folder.
                Path to = dst.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ---- фон ----------------------------------------------------------------------------

    private void background(String working, Supplier<List<String>> task, String whatFailed) {
        // Runs task off the event thread while the status shows working in the accent colour and
        // the cursor shows waiting. A RuntimeException from the task becomes a single failure. The
        // handler passed to Ui.later clears busy, restores the cursor, calls refresh and shows up
        // to eight failure messages: ten failures give eight lines and an ellipsis.
        busy = true;
        status.setForeground(Theme.ACCENT);
        status.setText(working);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Thread t = new Thread(() -> {
            List<String> failed;
            try {
                failed = task.get();
            } catch (RuntimeException e) {
                failed = List.of(e.getMessage() == null ? e.toString() : e.getMessage());
            }
            final List<String> result = failed;
            Ui.later(() -> {
                busy = false;
                setCursor(Cursor.getDefaultCursor());
                refresh();
                if (!result.isEmpty()) {
                    Dialogs.info(SwingUtilities.getWindowAncestor(this), whatFailed,
                            String.join("\n", result.subList(0, Math.min(8, result.size())))
                                    + (result.size() > 8 ? "\n…" : ""));
                }
            });
        }, "files-panel");
        // A daemon thread, so an unfinished task does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    // ---- зберегти на диск ------------------------------------------------------------------------

    private void download() {
        // A single file is saved through a save dialog on the event thread, replacing the chosen
        // target. Several entries, or any folder, go into a chosen folder in the background, each
        // given a free name on a clash. The log line is written when at least one copy succeeded.
        List<Entry> sel = list.getSelectedValuesList();
        if (sel.isEmpty()) return;
        if (sel.size() == 1 && !sel.get(0).dir()) {
            Entry one = sel.get(0);
            Path to = FilePicker.save(this, one.name(), one.name());
            if (to == null) return;
            try {
                Files.copy(one.path(), to, StandardCopyOption.REPLACE_EXISTING);
                log.accept(Lang.t("Збережено: ") + to);
            } catch (IOException e) {
                Dialogs.info(SwingUtilities.getWindowAncestor(this), Lang.t("Не вдалося зберегти"),
                        e.getMessage() == null ? e.toString() : e.getMessage());
            }
            return;
        }
        Path into = FilePicker.folder(this, Lang.t("Куди зберегти вибране"), false);
        if (into == null) return;
        List<Path> paths = sel.stream().map(Entry::path).toList();
        background(Lang.t("Зберігаємо…"), () -> {
            List<String> failed = new ArrayList<>();
            for (Path p : paths) {
                Path dst = into.resolve(p.getFileName().toString());
                if (Files.exists(dst)) dst = freeName(into, p.getFileName().toString());
                try {
                    copyTree(p, dst);
                } catch (IOException e) {
                    failed.add(p.getFileName() + ": " + (e.getMessage() == null ? e : e.getMessage()));
                }
            }
            if (failed.size() < paths.size()) log.accept(Lang.t("Збережено в ") + into);
            return failed;
        }, Lang.t("Не вдалося зберегти"));
    }

    // ---- перетягування ---------------------------------------------------------------------------

    /** Список файлів для буфера обміну й перетягування. */
    private static final class FileList implements Transferable {
        /**
         * Transfer data for the clipboard and for drags. It offers only the Java file-list flavour
         * and returns the same File list whichever flavour is asked for.
         */
        private final List<File> files;

        FileList(List<Path> paths) {
            files = paths.stream().map(Path::toFile).toList();
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{DataFlavor.javaFileListFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.javaFileListFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) {
            return files;
        }
    }

    /** Перетягування: назовні — копією; всередину — у поточну теку або на теку під курсором. */
    private final class Drops extends TransferHandler {
        /**
         * Only COPY is offered as a source action, so a drop in another program never deletes the
         * originals. Moves inside this panel are decided by dragging instead.
         */
        @Override
        public int getSourceActions(JComponent c) {
            return COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            // There is nothing to drag without a selection. Otherwise, dragging marks the drag as
            // coming from this list until exportDone clears it.
            List<Entry> sel = list.getSelectedValuesList();
            if (sel.isEmpty()) return null;
            dragging = true;
            return new FileList(sel.stream().map(Entry::path).toList());
        }

        @Override
        protected void exportDone(JComponent c, Transferable data, int action) {
            dragging = false;
        }

        @Override
        public boolean canImport(TransferSupport support) {
            // Refuses anything that isn't a file list, and any drop while busy. The drop action is
            // forced to COPY so the source side keeps its files.
            if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || busy) return false;
            if (support.isDrop()) support.setDropAction(COPY);
            return true;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean importData(TransferSupport support) {
            // Reads the dropped files and picks the target: current, unless the pointer is really
            // over a folder row that is not itself being dragged. A drag from this same list
            // becomes a move, and the whole drop is refused when it contains a launcher file.
            // Anything else is a copy through bring.
            if (!canImport(support)) return false;
            List<Path> files = new ArrayList<>();
            try {
                for (File f : (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)) {
                    files.add(f.toPath().toAbsolutePath().normalize());
                }
            } catch (Exception e) {
                return false;
            }
            Path target = current;
            if (support.isDrop() && support.getComponent() == list
                    && support.getDropLocation() instanceof JList.DropLocation where
                    && where.getIndex() >= 0) {
                // кинули НА теку — в неї
                Rectangle cell = list.getCellBounds(where.getIndex(), where.getIndex());
                Entry onto = model.get(where.getIndex());
                // cell.contains confirms that the pointer lies on the row itself, not in blank
                // space below the last row that still maps to an index.
                if (cell != null && cell.contains(where.getDropPoint())
                        && onto.dir() && !files.contains(onto.path())) {
                    // Dropping a folder onto itself leaves target at current, and bring then skips
                    // it in a move because it already sits there.
                    target = onto.path();
                }
            }
            boolean move = dragging;
            // перетягування всередині панелі — перенесення; файли лаунчера не переносимо
            if (move && files.stream().anyMatch(FilesPanel::launcherOwn)) return false;
            final Path to = target;
            Ui.later(() -> bring(files, to, move));
            return true;
        }
    }

    private final class RowRenderer implements ListCellRenderer<Entry> {
        /**
         * One Row component is reused for every cell. Each call stores the entry and its flags,
         * and the list paints the row before the next call.
         */
        private final Row row = new Row();

        @Override
        public Component getListCellRendererComponent(JList<? extends Entry> l, Entry value, int index,
                                                      boolean selected, boolean focused) {
            row.entry = value;
            row.selected = selected;
            // Rows whose paths are in cut are drawn faded, marking entries that a paste would
            // move.
            row.faded = !cut.isEmpty() && value != null && cut.contains(value.path());
            return row;
        }

        private final class Row extends JComponent {
            Entry entry;
            boolean selected;
            boolean faded;

            @Override
            protected void paintComponent(Graphics g) {
                // Draws one row: the selection fill, the glyph, the date at the right with the
                // size before it, an optional type column, then the name, all centred vertically.
                if (entry == null) return;
                Graphics2D g2 = (Graphics2D) g.create();
                Theme.smooth(g2);
                int w = getWidth(), h = getHeight();

                if (selected) {
                    g2.setColor(Theme.alpha(Theme.ACCENT, 40));
                    g2.fill(new RoundRectangle2D.Float(0, 1, w, h - 2, 8, 8));
                }
                // The composite is set after the selection fill, so the highlight stays at full
                // strength while the glyph and text of a cut entry are half transparent.
                if (faded) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));

                Color tint = tint(entry);
                if (entry.dir()) folderGlyph(g2, 12, h / 2f, tint);
                else fileGlyph(g2, 12, h / 2f, tint);

                String size = entry.dir() ? "" : Theme.humanBytes(entry.size());
                String stamp = entry.modified() <= 0 ? "" : WHEN.format(Instant.ofEpochMilli(entry.modified()));

                // праворуч — дата, перед нею розмір
                g2.setFont(Theme.SMALL);
                FontMetrics sf = g2.getFontMetrics();
                float y = (h - sf.getHeight()) / 2f + sf.getAscent();
                int right = w - 12;
                // The column width is measured from a sample string that matches the layout of
                // WHEN, so every row lines its date up at the same x.
                int stampW = sf.stringWidth("00.00.00  00:00");
                int sizeRight = right - stampW - 24;

                g2.setColor(selected ? Theme.TEXT_SOFT : Theme.TEXT_DIM);
                if (!stamp.isEmpty()) g2.drawString(stamp, sizeRight + 24, y);
                if (!size.isEmpty()) g2.drawString(size, sizeRight - sf.stringWidth(size), y);

                // тип файлу — окремою колонкою, якщо рядок достатньо широкий
                String kind = entry.dir() ? Lang.t("тека") : entry.ext().toUpperCase(Locale.ROOT);
                // With w 900 and a date width of 80: right is 888, sizeRight 784, nameRight 694
                // and kx 624, so the type column shows and the name gets 572 px from x 36. With w
                // 400: sizeRight is 284, nameRight 194 and kx 124, so there is no type column and
                // the name gets 142 px.
                int nameRight = sizeRight - 90;   // права межа назви без колонки типу
                int kx = nameRight - 70;
                if (!kind.isEmpty() && kx > 260) {
                    g2.setColor(Theme.TEXT_DIM);
                    g2.drawString(Theme.ellipsis(g2, kind, 64), kx, y);
                }
                int nameRight2 = kx > 260 ? kx : nameRight;

                g2.setFont(entry.dir() ? Theme.BODY_B : Theme.BODY);
                g2.setColor(selected ? Theme.TEXT : (entry.dir() ? Theme.TEXT : Theme.TEXT_SOFT));
                FontMetrics nf = g2.getFontMetrics();
                // довгі назви — з трикрапкою
                String nameShown = Theme.ellipsis(g2, entry.name(), Math.max(60, nameRight2 - 16 - 36));
                g2.drawString(nameShown, 36, (h - nf.getHeight()) / 2f + nf.getAscent());
                g2.dispose();
            }
        }
    }

    /**
     * Order matters: jar is tested before ARCHIVES and log before TEXT, since both extensions also
     * sit in those lists and would otherwise take the broader colour.
     */
    private static Color tint(Entry entry) {
        if (entry.dir()) return Theme.ACCENT;
        String ext = entry.ext();
        if (ext.equals("jar")) return Theme.AMBER;
        if (ARCHIVES.contains(ext)) return Theme.mix(Theme.AMBER, Theme.DANGER, 0.4f);
        if (IMAGES.contains(ext)) return Theme.VIOLET;
        if (ext.equals("log")) return Theme.TEXT_DIM;
        if (TEXT.contains(ext)) return Theme.ACCENT_2;
        return Theme.TEXT_SOFT;
    }

    /**
     * Fills a folder shape 16 px wide and 14 px tall, with its left edge at x and centred on y;
     * its left part rises 2 px higher as a tab.
     */
    private static void folderGlyph(Graphics2D g, float x, float y, Color color) {
        Path2D folder = new Path2D.Float();
        folder.moveTo(x, y - 7);
        folder.lineTo(x + 7, y - 7);
        folder.lineTo(x + 9, y - 5);
        folder.lineTo(x + 16, y - 5);
        folder.lineTo(x + 16, y + 7);
        folder.lineTo(x, y + 7);
        folder.closePath();
        g.setColor(color);
        g.fill(folder);
    }

    /**
     * A page 12 px wide and 16 px tall that starts 2 px right of x, with its top-right corner cut
     * off by 4 px; it is filled translucent and outlined in full colour.
     */
    private static void fileGlyph(Graphics2D g, float x, float y, Color color) {
        Path2D page = new Path2D.Float();
        page.moveTo(x + 2, y - 8);
        page.lineTo(x + 10, y - 8);
        page.lineTo(x + 14, y - 4);
        page.lineTo(x + 14, y + 8);
        page.lineTo(x + 2, y + 8);
        page.closePath();
        g.setColor(Theme.alpha(color, 60));
        g.fill(page);
        g.setColor(color);
        g.draw(page);
    }
}
