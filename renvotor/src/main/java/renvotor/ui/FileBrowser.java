/*
 * Shows a themed dialog for picking files or folders and returns the chosen paths to the caller of
 * show. show builds a per-dialog State, takes its body panels, stores the dialog back into it and
 * navigates to the start folder. Each navigation clears the name filter and reads the folder on a
 * background thread. The read result is handed back through Ui.later, and refill then applies the
 * name and extension filters to the list model. Every selection change recomputes whether the
 * accept button is enabled, and accept turns the selection into paths according to the Mode.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import renvotor.core.Dirs;
import renvotor.util.Lang;

/**
 * File browser dialog drawn with the app's own theme.
 *
 * <p>Offers a places list, a clickable path breadcrumb, a live name filter, a
 * "show hidden" toggle and a "new folder" action. Directory listing and stat
 * happen off the EDT.
 */
final class FileBrowser {

	/** What kind of selection the browser is allowed to produce. */
	enum Mode {
		/** One existing file. */
		OPEN,
		/** One or more existing files (multi-select). */
		MANY,
		/** One file path, existing or to be created. */
		SAVE,
		/** One folder — the shown directory unless a folder row is selected. */
		FOLDER,
		/** Any number of files AND folders (mixed selection). */
		MIXED,
		/** Any one file OR folder — the shown directory when nothing is selected. */
		ANY
	}

	/**
	 * No instances: everything goes through the static show method.
	 */
	private FileBrowser() {
	}

	/**
	 * Shows the browser and blocks until it closes.
	 *
	 * @param parent    component whose window owns the dialog (may be {@code null})
	 * @param mode      selection mode
	 * @param title     dialog title
	 * @param startDir  initial directory (nearest existing ancestor is used); falls back to home
	 * @param saveName  pre-filled file name, may be {@code null}
	 * @param extensions extensions without dots (e.g. {@code "apk"}); empty = all files
	 * @return selected paths, empty when cancelled
	 */
	static List<Path> show(Component parent, Mode mode, String title, Path startDir, String saveName, String... extensions) {
		// A null parent gives a dialog with no owner window.
		Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
		// State must exist before the dialog because its body() panels are passed into
		// Dialogs.custom along with the 940 by 620 size.
		State st = new State(mode, extensions, saveName);
		JDialog dialog = Dialogs.custom(owner, title == null ? "" : title, st.body(), 940, 620);
		// The dialog has to be stored before any button can fire, since cancel, accept and
		// newFolder use it as their parent or dispose it.
		st.dialog = dialog;
		// Navigation starts before setVisible, so the background listing is already running when
		// the dialog appears.
		st.go(startDir(startDir));
		// Focus is requested later so that the list, rather than a button, receives the Enter and
		// Backspace keys handled in centre().
		Ui.later(st.list::requestFocusInWindow);
		dialog.setVisible(true);
		// result stays List.of() unless accept assigned it, so cancelling or closing the window
		// returns an empty list.
		return st.result;
	}

	/** Nearest existing directory at or above {@code start}, or the home dir. */
	private static Path startDir(Path start) {
		// Walks upward until a directory is found, e.g. /home/u/missing/x.apk gives
		// /home/u/missing if that exists, else /home/u; a null start or no existing ancestor falls
		// back to user.home, or "." when that property is absent.
		Path p = start;
		while (p != null && !Files.isDirectory(p)) p = p.getParent();
		return p != null ? p : Path.of(System.getProperty("user.home", "."));
	}

	/** All per-dialog state and the panels that render it. */
	private static final class State {

		private final Mode mode;
		/**
		 * Stored lowercased, with null and blank entries dropped, so matches can compare against a
		 * lowercased file name.
		 */
		private final List<String> extensions = new ArrayList<>();

		/**
		 * Holds only the filtered view; the full result of the last read is kept in all.
		 */
		private final DefaultListModel<Entry> model = new DefaultListModel<>();
		private final JList<Entry> list = new JList<>(model);
		private final Ui.Field name = new Ui.Field(Lang.t("Ім'я файлу"), 24);
		private final Ui.Field filter = new Ui.Field(Lang.t("Пошук"), 16);
		private final JPanel crumbs = new JPanel();
		private final JPanel places = new JPanel();
		private final JLabel empty = new JLabel(Lang.t("Тека порожня"));
		/** The pinned accept button: {@code SAVE} reads "Зберегти", the picking modes "Вибрати". */
		private final Ui.Btn choose;
		private JDialog dialog;
		/**
		 * Absolute and normalized current folder; it is null only until the first go.
		 */
		private Path dir;
		/**
		 * Mirrors the hidden toggle; read checks it on the loader thread, so a change only takes
		 * effect through reload.
		 */
		private boolean hidden;
		private List<Path> result = List.of();
		/**
		 * Generation counter: each reload increments it, and a loader's entries are applied only
		 * while its captured number still equals this value.
		 */
		private int           load;

		/**
		 * Called with no extensions the array is empty, which makes matches accept every file.
		 */
		State(Mode mode, String[] extensions, String saveName) {
			this.mode = mode;
			for (String e : extensions) {
				if (e != null && !e.isBlank()) this.extensions.add(e.toLowerCase(Locale.ROOT));
			}
			// Built after mode is assigned because okLabel switches on it.
			this.choose = new Ui.Btn(okLabel(), Ui.Kind.PRIMARY, this::accept);
			if (saveName != null) name.setText(saveName);
		}

		private String okLabel() {
			return switch (mode) {
				case SAVE -> Lang.t("Зберегти");
				case FOLDER, MIXED, ANY -> Lang.t("Вибрати");
				// OPEN and MANY fall through to this label.
				default -> Lang.t("Відкрити");
			};
		}

		JComponent body() {
			JPanel p = new JPanel(new BorderLayout(12, 12));
			p.setOpaque(false);
			p.add(top(), BorderLayout.NORTH);
			p.add(centre(), BorderLayout.CENTER);
			p.add(bottom(), BorderLayout.SOUTH);
			return p;
		}

		private JComponent top() {
			JPanel p = new JPanel();
			p.setOpaque(false);
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));

			// Same action as Backspace in the list.
			Ui.Btn up = new Ui.Btn("←", Ui.Kind.SOFT, this::up);
			up.fixed(44, 34);
			up.setToolTipText(Lang.t("Угору"));
			p.add(up);
			p.add(Box.createHorizontalStrut(10));

			crumbs.setOpaque(false);
			crumbs.setLayout(new BoxLayout(crumbs, BoxLayout.X_AXIS));
			p.add(crumbs);
			p.add(Box.createHorizontalGlue());

			// Switch between the list and tile layouts.
			Ui.Btn layout = new Ui.Btn(FileTiles.toggleLabel(), Ui.Kind.SOFT, null);
			layout.fixed(110, 34).font(Theme.SMALL_B);
			// FileTiles.enabled is a static flag, so the chosen layout carries over to later
			// browsers in the same process.
			layout.setAction(() -> {
				FileTiles.enabled = !FileTiles.enabled;
				layout.setText(FileTiles.toggleLabel());
				applyView();
			});
			p.add(layout);
			p.add(Box.createHorizontalStrut(8));

			filter.setMaximumSize(new Dimension(200, 34));
			// Every keystroke re-filters the cached all list without reading the disk again.
			filter.getDocument().addDocumentListener(new SimpleDoc(this::refill));
			p.add(filter);

			// The new-folder button appears only in modes where the result may be a folder or a
			// location to save into.
			if (mode == Mode.SAVE || mode == Mode.FOLDER || mode == Mode.ANY) {
				p.add(Box.createHorizontalStrut(8));
				Ui.Btn newFolder = new Ui.Btn(Lang.t("Нова тека"), Ui.Kind.SOFT, this::newFolder);
				newFolder.fixed(140, 34).font(Theme.SMALL_B);
				p.add(newFolder);
			}
			return p;
		}

		private JComponent centre() {
			JPanel p = new JPanel(new BorderLayout(12, 0));
			p.setOpaque(false);

			places.setOpaque(false);
			places.setLayout(new BoxLayout(places, BoxLayout.Y_AXIS));
			fillPlaces();
			// The places column is held at 208 pixels wide.
			p.add(new JScrollWrap(places, 208), BorderLayout.WEST);

			list.setOpaque(false);
			list.setBackground(Theme.CARD);
			list.setFixedCellHeight(30);
			// Only MANY and MIXED allow multi-select.
			list.setSelectionMode(mode == Mode.MANY || mode == Mode.MIXED
					? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
					: ListSelectionModel.SINGLE_SELECTION);
			// Installs a renderer before the listeners below.
			applyView();
			// The renderer is chosen by the layout toggle; double-click / Enter
			// activates (enter a folder or accept) on either layout.
			list.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// The first click of the pair has already selected the row, so the second acts
					// on that row.
					if (e.getClickCount() == 2) enterOrAccept();
				}
			});
			list.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						e.consume();
						enterOrAccept();
					} else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
						e.consume();
						up();
					}
				}
			});
			list.addListSelectionListener(e -> {
				// Skips the intermediate events of a drag so the accept button is recomputed once
				// per settled selection.
				if (!e.getValueIsAdjusting()) selectionChanged();
			});

			// The empty-folder notice sits above the list.
			JPanel listHost = new JPanel(new BorderLayout());
			listHost.setOpaque(false);
			empty.setFont(Theme.SMALL);
			empty.setForeground(Theme.TEXT_DIM);
			empty.setHorizontalAlignment(SwingConstants.CENTER);
			empty.setVisible(false);
			// The notice sits in NORTH so the list keeps the centre and simply shows no rows.
			listHost.add(empty, BorderLayout.NORTH);
			listHost.add(Ui.scroll(list), BorderLayout.CENTER);
			p.add(listHost, BorderLayout.CENTER);
			return p;
		}

		private JComponent bottom() {
			JPanel p = new JPanel();
			p.setOpaque(false);
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));

			// Only SAVE has a name field; Enter in it accepts, and each edit re-evaluates the
			// accept button because canAccept for SAVE depends on that text.
			if (mode == Mode.SAVE) {
				name.setMaximumSize(new Dimension(420, 38));
				name.addActionListener(e -> accept());
				name.getDocument().addDocumentListener(new SimpleDoc(() -> choose.setOn(canAccept())));
				p.add(name);
				p.add(Box.createHorizontalStrut(10));
			}
			// The toggle starts off; turning it on reloads because hidden entries were dropped at
			// read time rather than filtered later.
			Ui.Toggle hiddenToggle = new Ui.Toggle(hidden);
			hiddenToggle.onChange(v -> {
				hidden = v;
				reload();
			});
			p.add(hiddenToggle);
			p.add(Box.createHorizontalStrut(8));
			JLabel hiddenLabel = new JLabel(Lang.t("Показувати приховані"));
			hiddenLabel.setFont(Theme.SMALL);
			hiddenLabel.setForeground(Theme.TEXT_DIM);
			hiddenLabel.setMinimumSize(hiddenLabel.getPreferredSize());
			hiddenLabel.setMaximumSize(hiddenLabel.getPreferredSize());
			p.add(hiddenLabel);
			p.add(Box.createHorizontalGlue());

			// Disposing without touching result makes show return an empty list.
			Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> dialog.dispose());
			cancel.fixed(130, 38);
			p.add(cancel);
			p.add(Box.createHorizontalStrut(8));
			choose.fixed(150, 38);
			p.add(choose);
			return p;
		}

		private void fillPlaces() {
			places.removeAll();
			// LinkedHashMap keeps the sidebar in insertion order; any place whose folder does not
			// exist is skipped, e.g. no Desktop row when that folder is absent.
			Map<String, Path> common = new LinkedHashMap<>();
			Path home = Path.of(System.getProperty("user.home", "."));
			common.put(Lang.t("Домівка"), home);
			common.put(Lang.t("Робочий стіл"), home.resolve("Desktop"));
			common.put(Lang.t("Завантаження"), home.resolve("Downloads"));
			common.put(Lang.t("Документи"), home.resolve("Documents"));
			common.put(Lang.t("Тека лаунчера"), Dirs.root());
			for (var e : common.entrySet()) {
				if (Files.isDirectory(e.getValue())) places.add(new PlaceBtn(e.getKey(), e.getValue()));
			}
			List<Path> roots = new ArrayList<>();
			for (Path r : FileSystems.getDefault().getRootDirectories()) {
				if (Files.isDirectory(r)) roots.add(r);
			}
			// The drives heading appears only when at least one root directory exists.
			if (!roots.isEmpty()) {
				JLabel lab = new JLabel(Lang.t("Диски"));
				lab.setFont(Theme.SMALL_B);
				lab.setForeground(Theme.TEXT_DIM);
				lab.setBorder(BorderFactory.createEmptyBorder(12, 10, 6, 0));
				lab.setAlignmentX(Component.LEFT_ALIGNMENT);
				places.add(lab);
				for (Path r : roots) places.add(new PlaceBtn(r.toString(), r));
			}
			places.add(Box.createVerticalGlue());
		}

		/** Binds the renderer for the current layout and lets the shared helper tune the list. */
		private void applyView() {
			// The tile renderer receives accessors for the path and folder flag instead of the
			// Entry type itself.
			list.setCellRenderer(FileTiles.enabled ? FileTiles.renderer(Entry::path, Entry::folder) : new EntryRenderer());
			FileTiles.apply(list, FileTiles.enabled, 30);
		}

		// --- directory loading -----------------------------------------------

		void go(Path target) {
			// A null target is ignored and leaves the current folder shown.
			if (target == null) return;
			// Normalizing keeps crumbs and up walking real segments, e.g. /a/b/../c becomes /a/c,
			// whose parent is /a rather than /a/b/...
			dir = target.toAbsolutePath().normalize();
			// If the filter held text, clearing it runs refill over the previous folder's entries;
			// reload right after clears the model again.
			filter.setText("");
			reload();
			crumbs();
			// Repaints the sidebar so the highlighted place follows the new folder.
			places.repaint();
		}

		/** Loads {@link #dir} off the EDT; a stale generation never clobbers a newer one. */
		private void reload() {
			// E.g. two quick navigations give generations 1 and 2; if the first read finishes
			// last, 1 differs from load 2 and its entries are dropped.
			final int gen = ++load;
			model.clear();
			empty.setVisible(false);
			// Captured so the loader reads the folder requested now, even if dir changes before it
			// runs.
			final Path where = dir;
			Thread loader = new Thread(() -> {
				List<Entry> loaded = read(where);
				Ui.later(() -> {
					if (gen != load) return;
					// all and the model are only assigned inside this callback, never on the
					// loader thread.
					all = loaded;
					refill();
				});
			}, "file-browser");
			// A daemon thread does not keep the JVM alive while a slow listing is still running.
			loader.setDaemon(true);
			loader.start();
		}

		/**
		 * Unfiltered, sorted entries from the last read that was applied.
		 */
		private List<Entry> all = List.of();

		/** Stats every child once (name sort + row columns), folders first. */
		private List<Entry> read(Path where) {
			List<Entry> out = new ArrayList<>();
			try (DirectoryStream<Path> s = Files.newDirectoryStream(where)) {
				for (Path p : s) {
					boolean folder;
					long size = 0, time = 0;
					try {
						// Attributes are read once per child; on failure size and time stay 0,
						// which the row painter shows as no size column entry and no date.
						BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
						folder = a.isDirectory();
						size = a.size();
						time = a.lastModifiedTime().toMillis();
					} catch (IOException | RuntimeException ignored) {
						// Attributes unreadable: fall back to a plain directory check.
						folder = Files.isDirectory(p);
					}
					// Hidden entries are dropped here using the flag's value at read time.
					if (!hidden && isHidden(p)) continue;
					out.add(new Entry(p, folder, size, time));
				}
			} catch (IOException | RuntimeException ignored) {
				// unreadable directory — return what was read so far, unsorted
				return out;
			}
			Collator coll = Collator.getInstance(Locale.getDefault());
			// SECONDARY strength ignores case but keeps accent differences.
			coll.setStrength(Collator.SECONDARY);
			// The key !folder is false for folders and false sorts first, e.g. folders src and
			// Docs plus file a.txt give Docs, src, a.txt.
			out.sort(Comparator.comparing((Entry e) -> !e.folder)
					.thenComparing(Entry::name, coll));
			return out;
		}

		private static boolean isHidden(Path p) {
			try {
				// The platform's hidden check comes first; if it fails or says no, a leading dot
				// still marks the entry hidden.
				if (Files.isHidden(p)) return true;
			} catch (IOException ignored) {
				// fall through to the dot-name rule
			}
			String name = p.getFileName() == null ? "" : p.getFileName().toString();
			return name.startsWith(".");
		}

		private void refill() {
			// Matching is a case-insensitive substring test, e.g. "APK" matches "game.apk".
			String q = filter.getText().trim().toLowerCase(Locale.ROOT);
			model.clear();
			for (Entry e : all) {
				if (!q.isEmpty() && !e.name().toLowerCase(Locale.ROOT).contains(q)) continue;
				// Extension filter hides files but every folder stays navigable.
				if (e.folder || matches(e.path)) model.addElement(e);
			}
			empty.setVisible(model.isEmpty());
			// The notice distinguishes an empty folder from a query that matches nothing.
			empty.setText(q.isEmpty() ? Lang.t("Тека порожня") : Lang.t("Немає файлів"));
			// Clearing the model drops the selection, so the accept button must be re-evaluated
			// here.
			selectionChanged();
		}

		private boolean matches(Path p) {
			if (extensions.isEmpty()) return true;
			String n = p.getFileName() == null ? "" : p.getFileName().toString().toLowerCase(Locale.ROOT);
			for (String e : extensions) {
				// Requires a dot before the extension, e.g. with apk, "Game.APK" matches but a
				// file named just "apk" does not.
				if (n.endsWith("." + e)) return true;
			}
			return false;
		}

		/** Clickable breadcrumb trail; the current folder is the last crumb. */
		private void crumbs() {
			crumbs.removeAll();
			List<Path> chain = new ArrayList<>();
			// Built root first by walking parents; e.g. /home/u/a/b/c/d yields seven paths from /
			// down to d.
			for (Path p = dir; p != null; p = p.getParent()) chain.add(0, p);
			// Show at most the last five segments.
			int from = Math.max(0, chain.size() - 5);
			for (int i = from; i < chain.size(); i++) {
				Path seg = chain.get(i);
				// A root has no file name, so its full text such as "/" or "C:\" is used as the
				// label.
				String label = seg.getFileName() == null ? seg.toString() : seg.getFileName().toString();
				if (i > from) {
					JLabel sep = new JLabel("›");
					sep.setFont(Theme.SMALL);
					sep.setForeground(Theme.TEXT_DIM);
					sep.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
					crumbs.add(sep);
				}
				crumbs.add(new CrumbBtn(label, seg, i == chain.size() - 1));
			}
			crumbs.revalidate();
			crumbs.repaint();
		}

		private void up() {
			// At a root there is no parent, and the call does nothing.
			if (dir == null || dir.getParent() == null) return;
			go(dir.getParent());
		}

		private void selectionChanged() {
			Entry e = list.getSelectedValue();
			// In SAVE, picking a file copies its name into the name field, making it the save
			// target.
			if (mode == Mode.SAVE && e != null && !e.folder) name.setText(e.name());
			choose.setOn(canAccept());
		}

		/** Whether the current selection can be accepted under this mode. */
		private boolean canAccept() {
			Entry sel = list.getSelectedValue();
			return switch (mode) {
				case OPEN -> sel != null && !sel.folder;
				// Folders in a MANY selection do not count; at least one file must be selected.
				case MANY -> list.getSelectedValuesList().stream().anyMatch(e -> !e.folder);
				case SAVE -> !name.getText().trim().isEmpty();
				case FOLDER -> true; // selection row folder, else the shown directory
				case MIXED -> !list.getSelectedValuesList().isEmpty();
				case ANY -> true; // selection row, else the shown directory
			};
		}

		/**
		 * Folder rows open; any other case goes through accept, which rechecks canAccept.
		 */
		private void enterOrAccept() {
			Entry e = list.getSelectedValue();
			if (e != null && e.folder) {
				go(e.path);
				return;
			}
			accept();
		}

		private void accept() {
			if (!canAccept()) return;
			List<Path> out = new ArrayList<>();
			switch (mode) {
				case OPEN -> {
					Entry e = list.getSelectedValue();
					if (e != null && !e.folder) out.add(e.path);
				}
				case MANY -> {
					for (Entry e : list.getSelectedValuesList()) {
						if (!e.folder) out.add(e.path);
					}
				}
				case SAVE -> {
					String n = name.getText().trim();
					Path target;
					try {
						// An absolute typed name replaces dir entirely, because Path.resolve
						// returns an absolute argument unchanged.
						target = dir.resolve(n).normalize();
					} catch (InvalidPathException e) {
						Dialogs.info(dialog, Lang.t("Ім'я файлу"), e.getMessage());
						return;
					}
					if (Files.isDirectory(target)) {
						go(target); // typed an existing folder: navigate, don't save
						return;
					}
					// Declining the overwrite question returns with the dialog still open.
					if (Files.exists(target)) {
						if (!Dialogs.confirm(dialog, Lang.t("Замінити"),
								Lang.t("Файл «%s» уже є в цій теці. Замінити його?").formatted(n),
								Lang.t("Замінити"))) {
							return;
						}
					}
					out.add(target);
				}
				case FOLDER -> {
					Entry e = list.getSelectedValue();
					// With no folder row selected, the folder being shown is returned.
					out.add(e != null && e.folder ? e.path : dir);
				}
				case MIXED -> {
					for (Entry e : list.getSelectedValuesList()) out.add(e.path);
				}
				case ANY -> {
					Entry e = list.getSelectedValue();
					out.add(e != null ? e.path : dir);
				}
			}
			// OPEN with a folder row, or MANY with only folders, yields nothing, and the dialog
			// stays open.
			if (out.isEmpty()) return;
			// An immutable copy is handed to show's caller.
			result = List.copyOf(out);
			dialog.dispose();
		}

		private void newFolder() {
			// A null answer from the prompt or a blank name aborts without creating anything.
			String n = Dialogs.ask(dialog, Lang.t("Нова тека"), Lang.t("Назва теки"), "");
			if (n == null || n.isBlank()) return;
			try {
				// createDirectories also creates missing intermediate folders, e.g. "a/b" creates
				// both, and the returned path is then shown.
				go(Files.createDirectories(dir.resolve(n.trim())));
			} catch (IOException | InvalidPathException e) {
				// Some exceptions carry no message, so toString is shown instead.
				Dialogs.info(dialog, Lang.t("Нова тека"), e.getMessage() == null ? e.toString() : e.getMessage());
			}
		}

		// --- places panel ----------------------------------------------------

		/** One row of the places sidebar: icon + label, highlighted when current. */
		private final class PlaceBtn extends JComponent {
			private final String label;
			private final Path target;
			private boolean hovered;

			PlaceBtn(String label, Path target) {
				this.label = label;
				this.target = target;
				setOpaque(false);
				setAlignmentX(LEFT_ALIGNMENT);
				setPreferredSize(new Dimension(190, 32));
				setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				addMouseListener(new MouseAdapter() {
					@Override
					public void mouseEntered(MouseEvent e) {
						hovered = true;
						repaint();
					}

					@Override
					public void mouseExited(MouseEvent e) {
						hovered = false;
						repaint();
					}

					@Override
					public void mousePressed(MouseEvent e) {
						// Navigation happens on press, not on release or click.
						go(target);
					}
				});
			}

			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				Theme.smooth(g2);
				int w = getWidth(), h = getHeight();
				// The row is highlighted only when its path equals dir exactly.
				boolean active = target.equals(dir);
				if (active || hovered) {
					g2.setColor(active ? Theme.alpha(Theme.ACCENT, 40) : Theme.CARD_HOVER);
					g2.fill(new RoundRectangle2D.Float(0, 1, w, h - 2, 8, 8));
				}
				folderGlyph(g2, 12, h / 2f, active ? Theme.ACCENT : Theme.TEXT_DIM);
				g2.setFont(Theme.BODY);
				g2.setColor(active ? Theme.TEXT : Theme.TEXT_SOFT);
				FontMetrics fm = g2.getFontMetrics();
				// Text starts at x 32, right of the 14-pixel glyph drawn from x 12, and is
				// shortened to the width minus 40.
				g2.drawString(Theme.ellipsis(g2, label, w - 40), 32, (h - fm.getHeight()) / 2f + fm.getAscent());
				g2.dispose();
			}
		}

		// --- breadcrumb ------------------------------------------------------

		/** One breadcrumb segment; click navigates there, the last one is bold. */
		private final class CrumbBtn extends JComponent {
			private final String label;
			private final Path target;
			private final boolean last;
			private boolean hovered;

			CrumbBtn(String label, Path target, boolean last) {
				// An empty file name falls back to the full path text.
				this.label = label.isEmpty() ? target.toString() : label;
				this.target = target;
				this.last = last;
				setOpaque(false);
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				// Width is measured with the bold font, so the crumb fits whether or not it is the
				// last one; the 16 covers the 8-pixel padding on each side.
				int w = getFontMetrics(Theme.BODY_B).stringWidth(this.label) + 16;
				setPreferredSize(new Dimension(w, 32));
				setMaximumSize(new Dimension(w, 32));
				addMouseListener(new MouseAdapter() {
					@Override
					public void mouseEntered(MouseEvent e) {
						hovered = true;
						repaint();
					}

					@Override
					public void mouseExited(MouseEvent e) {
						hovered = false;
						repaint();
					}

					@Override
					public void mousePressed(MouseEvent e) {
						go(target);
					}
				});
			}

			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				Theme.smooth(g2);
				if (hovered) {
					g2.setColor(Theme.CARD_HOVER);
					g2.fill(new RoundRectangle2D.Float(0, 2, getWidth(), getHeight() - 4, 8, 8));
				}
				g2.setFont(last ? Theme.BODY_B : Theme.BODY);
				g2.setColor(last ? Theme.TEXT : Theme.TEXT_SOFT);
				FontMetrics fm = g2.getFontMetrics();
				g2.drawString(label, 8, (getHeight() - fm.getHeight()) / 2f + fm.getAscent());
				g2.dispose();
			}
		}

		// --- file list -------------------------------------------------------

		/** Cell renderer: glyph, name, and right-aligned size + modified columns. */
		private final class EntryRenderer implements ListCellRenderer<Entry> {

			/**
			 * One Row is reused for every cell: each call sets its entry and selection state
			 * before the list paints it.
			 */
			private final Row row = new Row();

			@Override
			public Component getListCellRendererComponent(JList<? extends Entry> l, Entry v, int i, boolean sel, boolean focus) {
				row.entry = v;
				row.selected = sel;
				return row;
			}

			private final class Row extends JComponent {
				Entry entry;
				boolean selected;

				Row() {
					setOpaque(false);
				}

				@Override
				protected void paintComponent(Graphics g) {
					if (entry == null) return;
					Graphics2D g2 = (Graphics2D) g.create();
					Theme.smooth(g2);
					int w = getWidth(), h = getHeight();
					if (selected) {
						g2.setColor(Theme.alpha(Theme.ACCENT, 40));
						g2.fill(new RoundRectangle2D.Float(0, 1, w, h - 2, 8, 8));
					}
					if (entry.folder) folderGlyph(g2, 12, h / 2f, selected ? Theme.ACCENT : Theme.TEXT_DIM);
					else fileGlyph(g2, 12, h / 2f, selected ? Theme.ACCENT : Theme.TEXT_DIM);

					// Folders show no size, and a time of 0 from unreadable attributes shows no
					// date.
					String size = entry.folder ? "" : Theme.humanBytes(entry.size);
					String date = entry.time > 0 ? DATE.format(new Date(entry.time)) : "";
					g2.setFont(Theme.SMALL);
					FontMetrics sfm = g2.getFontMetrics();
					float sy = (h - sfm.getHeight()) / 2f + sfm.getAscent();
					// Columns are laid from right to left: with width 600 and a 100-pixel date,
					// the date starts at 490, then a 16-pixel gap; a 50-pixel size starts at 424,
					// leaving the name 374 pixels from x 34.
					int right = w - 10;
					if (!date.isEmpty()) {
						g2.setColor(selected ? Theme.TEXT_SOFT : Theme.TEXT_DIM);
						right -= sfm.stringWidth(date);
						g2.drawString(date, right, sy);
						right -= 16;
					}
					if (!size.isEmpty()) {
						g2.setColor(selected ? Theme.ACCENT : Theme.TEXT_DIM);
						right -= sfm.stringWidth(size);
						g2.drawString(size, right, sy);
						right -= 16;
					}

					g2.setFont(Theme.BODY);
					g2.setColor(selected ? Theme.TEXT : Theme.TEXT_SOFT);
					FontMetrics fm = g2.getFontMetrics();
					// The name keeps at least 40 pixels even when the columns use up the row.
					int nameW = Math.max(40, right - 34);
					g2.drawString(Theme.ellipsis(g2, entry.name(), nameW), 34, (h - fm.getHeight()) / 2f + fm.getAscent());
					g2.dispose();
				}
			}
		}
	}

	/** Modified-date column format. */
	private static final SimpleDateFormat DATE = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	/**
	 * size and time are 0 when attributes could not be read.
	 */
	private record Entry(Path path, boolean folder, long size, long time) {
		String name() {
			Path fn = path.getFileName();
			// A root path has no file name, so its full text is used.
			return fn == null ? path.toString() : fn.toString();
		}

		@Override
		public String toString() {
			// Returning the name makes the list's default text for an entry its file name.
			return name();
		}
	}

	/** Folder glyph; {@code x} is its left edge, {@code y} its vertical centre. */
	private static void folderGlyph(Graphics2D g2, float x, float y, Color color) {
		// Draws a 14 by 12 shape whose tab steps down 2 pixels between x+6 and x+8.
		Path2D.Float folder = new Path2D.Float();
		folder.moveTo(x, y - 6);
		folder.lineTo(x + 6, y - 6);
		folder.lineTo(x + 8, y - 4);
		folder.lineTo(x + 14, y - 4);
		folder.lineTo(x + 14, y + 6);
		folder.lineTo(x, y + 6);
		folder.closePath();
		g2.setColor(color);
		g2.fill(folder);
	}

	/** File glyph: a sheet with a folded corner; {@code x} is the left reference, {@code y} the vertical centre. */
	private static void fileGlyph(Graphics2D g2, float x, float y, Color color) {
		Path2D.Float sheet = new Path2D.Float();
		sheet.moveTo(x + 2, y - 7);
		sheet.lineTo(x + 9, y - 7);
		sheet.lineTo(x + 13, y - 3);
		sheet.lineTo(x + 13, y + 7);
		sheet.lineTo(x + 2, y + 7);
		sheet.closePath();
		g2.setColor(color);
		g2.fill(sheet);
		// The corner is painted in the card colour to cut the fold out of the sheet.
		g2.setColor(Theme.CARD);
		g2.fillRect((int) (x + 9), (int) (y - 7), 4, 4); // the folded corner
	}

	/** Scrollable, width-fixed column for the places panel. */
	private static final class JScrollWrap extends JPanel {
		@SuppressWarnings("SameParameterValue")
		JScrollWrap(JComponent inner, int width) {
			super(new BorderLayout());
			setOpaque(false);
			// Only the width matters here; the height is set by the surrounding BorderLayout.
			setPreferredSize(new Dimension(width, 10));
			JPanel wrap = new JPanel(new BorderLayout());
			wrap.setOpaque(false);
			// The inner panel sits in NORTH so its rows keep their preferred heights instead of
			// stretching to fill the column.
			wrap.add(inner, BorderLayout.NORTH);
			add(Ui.scroll(wrap), BorderLayout.CENTER);
		}
	}

	/** Runs one action on every document change. */
	private static final class SimpleDoc implements DocumentListener {
		private final Runnable onChange;

		SimpleDoc(Runnable onChange) {
			this.onChange = onChange;
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			onChange.run();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			onChange.run();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			onChange.run();
		}
	}
}
