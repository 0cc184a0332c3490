/*
 * A Swing panel that shows the running version, the current update state with its action buttons,
 * a progress bar, and the version history, and it checks, downloads and applies launcher updates.
 * Checks and downloads run on daemon threads. Each worker posts its field and widget changes back
 * through Ui.later, and the volatile busy flag keeps to one operation at a time. refreshState
 * rebuilds the buttons from three things: Updater.pending(), the last found newer release, and
 * whether a check has succeeded. The owner sets the onBadge, onRestart and onSuggest callbacks,
 * and must set onBadge before calling start for the badge to appear.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.update.Changelog;
import renvotor.core.update.Release;
import renvotor.core.update.Updater;
import renvotor.util.Lang;

public final class UpdatesPanel extends JComponent {
	private final Settings settings;
	private final Consumer<String> log;

	private final JLabel state = new JLabel(" ");
	private final Ui.Bar bar = new Ui.Bar();
	private final JPanel actions = new JPanel();
	private final JPanel history = new JPanel();

	/**
	 * Run only after Updater.applyAndRestart returns without throwing.
	 */
	public Runnable onRestart;
	private Runnable onSuggest;
	/**
	 * Receives 1 while a download is pending or a newer release is known, otherwise 0.
	 */
	public IntConsumer onBadge;

	/**
	 * Set on the calling thread before a worker starts and cleared only inside Ui.later callbacks,
	 * so a second check or download is ignored until the first finishes.
	 */
	private volatile boolean busy;
	/**
	 * Newest release found by the last successful check, or null when none was newer or no check
	 * has succeeded yet.
	 */
	private Release available;
	/**
	 * Becomes true after the first successful check and selects the up-to-date state in
	 * refreshState.
	 */
	private boolean checked;

	/**
	 * Rebuilds the buttons at once so the suggest button appears, or disappears when passed null.
	 */
	public void onSuggest(Runnable action) {
		this.onSuggest = action;
		refreshState();
	}

	/**
	 * Builds the layout and shows the bundled history only; no network check happens until start.
	 */
	public UpdatesPanel(Settings settings, Consumer<String> log) {
		this.settings = settings;
		this.log = log;

		setOpaque(false);
		setLayout(new BorderLayout(0, 14));

		JLabel title = new JLabel(Lang.t("Оновлення"));
		title.setFont(Theme.H2);
		title.setForeground(Theme.TEXT);
		add(title, BorderLayout.NORTH);

		JPanel col = new JPanel();
		col.setOpaque(false);
		col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
		col.add(currentCard());
		col.add(Box.createVerticalStrut(12));

		history.setOpaque(false);
		history.setLayout(new BoxLayout(history, BoxLayout.Y_AXIS));
		history.setAlignmentX(LEFT_ALIGNMENT);
		col.add(history);
		col.add(Box.createVerticalStrut(20));

		JPanel held = new JPanel(new BorderLayout());
		held.setOpaque(false);
		held.add(col, BorderLayout.NORTH);
		add(Ui.scroll(held), BorderLayout.CENTER);

		fillHistory(Changelog.bundled());
		refreshState();
	}

	/**
	 * The constructor's badge call ran while onBadge was still null, so the badge is pushed again
	 * here before the optional background check.
	 */
	public void start() {
		badge();
		if (settings.updateOnStart) check(true);
	}

	private void badge() {
		if (onBadge != null) onBadge.accept(Updater.pending() != null || available != null ? 1 : 0);
	}

	/**
	 * Adds the shared state, bar and actions fields to the card, so it is called only once, from
	 * the constructor.
	 */
	private JComponent currentCard() {
		Ui.Card card = card(Lang.t("Ця версія"));
		JLabel version = new JLabel("RenvoTor " + Updater.currentVersion());
		version.setFont(Theme.H1);
		version.setForeground(Theme.ACCENT);
		version.setAlignmentX(LEFT_ALIGNMENT);
		card.add(version);
		card.add(Box.createVerticalStrut(6));

		state.setFont(Theme.SMALL_B);
		state.setForeground(Theme.TEXT_SOFT);
		state.setAlignmentX(LEFT_ALIGNMENT);
		card.add(state);
		card.add(Box.createVerticalStrut(10));
		bar.setAlignmentX(LEFT_ALIGNMENT);
		bar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
		bar.idle();
		card.add(bar);
		card.add(Box.createVerticalStrut(10));

		actions.setOpaque(false);
		actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
		actions.setAlignmentX(LEFT_ALIGNMENT);
		actions.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
		card.add(actions);
		card.add(Box.createVerticalStrut(12));
		card.add(onStartRow());
		card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 270));
		return card;
	}

	/**
	 * States are tried in priority order: pending download, known newer release, checked and up to
	 * date, then never checked. The buttons are removed and re-added, so revalidate and repaint
	 * are needed for an already visible panel to lay out again.
	 */
	private void refreshState() {
		actions.removeAll();
		Updater.Pending pend = Updater.pending();
		if (pend != null) {
			state.setForeground(Theme.ACCENT);
			state.setText(Lang.t("Завантажено версію ") + pend.version()
					+ Lang.t(" — вона стане на місце після перезапуску."));
			actions.add(button(Lang.t("Перезапустити й оновити"), Ui.Kind.PRIMARY, 240, this::restart));
			actions.add(Box.createHorizontalStrut(8));
			actions.add(button(Lang.t("Відкласти"), Ui.Kind.GHOST, 150, () -> {
				// Discarding the download lets the following refreshState fall back to the
				// available or checked state.
				Updater.forget();
				log.accept(Lang.t("Завантажене оновлення прибрано."));
				refreshState();
			}));
		} else if (available != null) {
			state.setForeground(Theme.ACCENT);
			state.setText(Lang.t("Є новіша версія: ") + available.version());
			actions.add(button(Lang.t("Завантажити й оновити"), Ui.Kind.PRIMARY, 240, this::download));
			actions.add(Box.createHorizontalStrut(8));
			actions.add(button(Lang.t("Перевірити ще раз"), Ui.Kind.SOFT, 180, () -> check(false)));
		} else if (checked) {
			state.setForeground(Theme.TEXT_SOFT);
			state.setText(Lang.t("Остання версія. Востанне перевіряли щойно."));
			actions.add(button(Lang.t("Перевірити оновлення"), Ui.Kind.SOFT, 220, () -> check(false)));
		} else {
			state.setForeground(Theme.TEXT_DIM);
			state.setText(Lang.t("Нижче видно історію версій цієї збірки."));
			actions.add(button(Lang.t("Перевірити оновлення"), Ui.Kind.SOFT, 220, () -> check(false)));
		}
		if (onSuggest != null) {
			actions.add(Box.createHorizontalStrut(8));
			actions.add(button(Lang.t("Запропонувати наступне оновлення"), Ui.Kind.GHOST, 290, onSuggest));
		}
		actions.add(Box.createHorizontalGlue());
		actions.revalidate();
		actions.repaint();
		badge();
	}

	private Ui.Btn button(String text, Ui.Kind kind, int width, Runnable action) {
		Ui.Btn b = new Ui.Btn(text, kind, action);
		// All action buttons share a height of 40, which fits inside the 44-pixel maximum height
		// of the actions row.
		b.fixed(width, 40).font(Theme.SMALL_B);
		return b;
	}

	private JComponent onStartRow() {
		JPanel row = new JPanel();
		row.setOpaque(false);
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		row.setAlignmentX(LEFT_ALIGNMENT);
		row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
		Ui.Toggle toggle = new Ui.Toggle(settings.updateOnStart);
		// The toggle saves immediately; start reads updateOnStart on the next launch.
		toggle.onChange(v -> {
			settings.updateOnStart = v;
			settings.save();
		});
		row.add(toggle);
		row.add(Box.createHorizontalStrut(12));
		JLabel text = new JLabel(Lang.t("Перевіряти оновлення при запуску"));
		text.setFont(Theme.BODY);
		text.setForeground(Theme.TEXT_SOFT);
		row.add(text);
		row.add(Box.createHorizontalGlue());
		return row;
	}

	/**
	 * The background flag changes only how a failure is shown. A background failure is logged and
	 * the normal state is restored. A user-started failure stays visible in red.
	 */
	private void check(boolean background) {
		if (busy) return;
		busy = true;
		// -1 is the same value the download's bytes callback passes when the total size is
		// unknown.
		bar.setValue(-1);
		state.setForeground(Theme.TEXT_SOFT);
		state.setText(Lang.t("Питаємо про оновлення…"));
		Thread t = new Thread(() -> {
			try {
				// The bundled and remote lists are merged before newest is picked against the
				// running version; a null result leaves available null and shows the up-to-date
				// state.
				List<Release> all = Changelog.merged(Changelog.bundled(),
						Changelog.remote("https://updates.example/releases.json"));
				Release newest = Changelog.newest(all, Updater.currentVersion());
				// Fields and widgets are changed only inside this callback; the worker itself
				// touches only local values.
				Ui.later(() -> {
					busy = false;
					checked = true;
					bar.idle();
					available = newest;
					fillHistory(all);
					refreshState();
					if (newest != null) {
						log.accept(Lang.t("Є новіша версія лаунчера: ") + newest.version());
					}
				});
			} catch (IOException | RuntimeException e) {
				// An exception without a message falls back to toString, so msg is never null when
				// it reaches shorten.
				String msg = e.getMessage() == null ? e.toString() : e.getMessage();
				// This log call runs on the worker thread, not inside Ui.later.
				log.accept(Lang.t("Оновлення не перевірили: ") + msg);
				Ui.later(() -> {
					busy = false;
					bar.idle();
					if (!background) {
						state.setForeground(Theme.DANGER);
						state.setText(Lang.t("Не вдалося перевірити: ") + shorten(msg));
					} else refreshState();
				});
			}
		}, "update-check");
		// A daemon thread does not keep the JVM alive if the window closes during a check.
		t.setDaemon(true);
		t.start();
	}

	private void download() {
		// Also rejects the case where a newer release has not been found yet.
		if (busy || available == null) return;
		// The worker downloads this captured release.
		Release target = available;
		busy = true;
		bar.setValue(-1);
		state.setForeground(Theme.ACCENT);
		state.setText(Lang.t("Завантажуємо ") + target.version() + "…");
		Progress progress = new Progress() {
			@Override
			public void status(String text) {
				Ui.later(() -> state.setText(text));
			}

			@Override
			public void bytes(long done, long total) {
				// Progress becomes a fraction; for example, done 512 of total 2048 gives 0.25, and
				// a total of 0 or less gives -1.
				Ui.later(() -> bar.setValue(total > 0 ? (float) done / total : -1));
			}

			@Override
			public void log(String message) {
				UpdatesPanel.this.log.accept(message);
			}

			@Override
			public boolean cancelled() {
				// The download cannot be cancelled from this panel.
				return false;
			}
		};

		Thread t = new Thread(() -> {
			try {
				Updater.download(target, progress);
				Ui.later(() -> {
					busy = false;
					bar.idle();
					// refreshState re-reads Updater.pending(), so the restart button appears if
					// the download registered a pending version.
					refreshState();
				});
			} catch (IOException | RuntimeException e) {
				String msg = e.getMessage() == null ? e.toString() : e.getMessage();
				log.accept(Lang.t("Оновлення не завантажилось: ") + msg);
				Ui.later(() -> {
					busy = false;
					bar.idle();
					state.setForeground(Theme.DANGER);
					state.setText(shorten(msg));
				});
			}
		}, "update-download");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Called from the restart button. On failure it shows a dialog, logs the error and returns
	 * without running onRestart.
	 */
	private void restart() {
		try {
			Updater.applyAndRestart();
		} catch (IOException | RuntimeException e) {
			String msg = e.getMessage() == null ? e.toString() : e.getMessage();
			Dialogs.info(SwingUtilities.getWindowAncestor(this), Lang.t("Оновити не вийшло"), msg);
			log.accept(Lang.t("Оновлення не застосувалось: ") + msg);
			return;
		}
		log.accept(Lang.t("Перезапускаємося з новою версією…"));
		if (onRestart != null) onRestart.run();
	}

	/**
	 * Replaces every child. It is called with the bundled list at construction and with the merged
	 * list after each successful check.
	 */
	private void fillHistory(List<Release> all) {
		history.removeAll();
		JLabel heading = new JLabel(Lang.t("Історія версій"));
		heading.setFont(Theme.H3);
		heading.setForeground(Theme.TEXT);
		heading.setAlignmentX(LEFT_ALIGNMENT);
		history.add(heading);
		history.add(Box.createVerticalStrut(10));
		if (all.isEmpty())
			history.add(hint(Lang.t("Історії версій немає — файл changelog.json не потрапив у збірку.")));
		for (Release r : all) {
			history.add(releaseCard(r));
			history.add(Box.createVerticalStrut(10));
		}
		history.revalidate();
		history.repaint();
	}

	private JComponent releaseCard(Release r) {
		Ui.Card card = new Ui.Card();
		card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
		card.setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 18));
		card.setAlignmentX(LEFT_ALIGNMENT);

		// This is an exact string comparison, so only a release whose version text matches the
		// running version is marked as installed.
		boolean current = r.version().equals(Updater.currentVersion());
		JPanel head = new JPanel();
		head.setOpaque(false);
		head.setLayout(new BoxLayout(head, BoxLayout.X_AXIS));
		head.setAlignmentX(LEFT_ALIGNMENT);
		head.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
		JLabel ver = new JLabel(r.version());
		ver.setFont(Theme.H3);
		ver.setForeground(current ? Theme.ACCENT : Theme.TEXT);
		head.add(ver);
		head.add(Box.createHorizontalStrut(10));
		// A missing date leaves an empty label, so the head row keeps the same layout.
		JLabel date = new JLabel(r.date() == null ? "" : r.date());
		date.setFont(Theme.SMALL);
		date.setForeground(Theme.TEXT_DIM);
		head.add(date);
		if (current) {
			head.add(Box.createHorizontalStrut(10));
			JLabel now = new JLabel(Lang.t("встановлена"));
			now.setFont(Theme.SMALL_B);
			now.setForeground(Theme.ACCENT);
			head.add(now);
		}
		head.add(Box.createHorizontalGlue());
		card.add(head);

		// title() is dereferenced directly, so it must be non-null; blank titles add nothing.
		if (!r.title().isBlank()) {
			card.add(Box.createVerticalStrut(6));
			// The fixed-width HTML body makes long text wrap at 640 pixels, and escape keeps
			// release text from being read as markup.
			JLabel title = new JLabel("<html><body style='width:640px'>" + escape(r.title()) + "</body></html>");
			title.setFont(Theme.BODY_B);
			title.setForeground(Theme.TEXT_SOFT);
			title.setAlignmentX(LEFT_ALIGNMENT);
			card.add(title);
		}
		for (String note : r.notes()) {
			card.add(Box.createVerticalStrut(6));
			// Notes pass through hint, so they are escaped and wrapped the same way as the title.
			card.add(hint("•  " + note));
		}
		return card;
	}

	/**
	 * Builds the common card frame: padding, left alignment and a heading followed by a 10-pixel
	 * gap.
	 */
	private Ui.Card card(String title) {
		Ui.Card card = new Ui.Card();
		card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
		card.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
		card.setAlignmentX(LEFT_ALIGNMENT);
		JLabel label = new JLabel(title);
		label.setFont(Theme.H3);
		label.setForeground(Theme.TEXT);
		label.setAlignmentX(LEFT_ALIGNMENT);
		card.add(label);
		card.add(Box.createVerticalStrut(10));
		return card;
	}

	private JLabel hint(String text) {
		JLabel l = new JLabel("<html><body style='width:640px'>" + escape(text) + "</body></html>");
		l.setFont(Theme.SMALL);
		l.setForeground(Theme.TEXT_DIM);
		l.setAlignmentX(LEFT_ALIGNMENT);
		return l;
	}

	private static String escape(String s) {
		// Null becomes "". The & is replaced first so the entities made by the later replacements
		// are not escaped twice, e.g. "a<b&c" becomes "a&lt;b&amp;c".
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Messages over 110 characters keep their first 110 and gain an ellipsis. A 150-character
	 * message becomes 111 characters, and 110 or fewer pass through unchanged. The input must be
	 * non-null.
	 */
	private static String shorten(String s) {
		return s.length() > 110 ? s.substring(0, 110) + "…" : s;
	}
}
