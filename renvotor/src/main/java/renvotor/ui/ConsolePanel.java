/*
 * A Swing panel that shows a streaming log with coloured lines, search highlighting and a command
 * line with history. log() may be called from any thread: it queues the line in a concurrent
 * queue, and the first call after a flush schedules a one-shot timer through Ui.later. The timer's
 * flush() then moves the batch into the capped line deque and the styled document. The deque holds
 * one entry per document line, so old lines can be trimmed by character count from the document
 * start. Search matches are offsets into the document text. They are recomputed after each flush
 * and dropped whenever the document is rebuilt.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import renvotor.util.Lang;

/**
 * Консоль лога: потоковий лог з кольоровими рядками, пошук по логу та поле команд,
 * які передаються в {@link #onCommand}.
 */
public final class ConsolePanel extends JComponent {

  /**
   * Caps both the buffer and the document; past it, the oldest lines are dropped.
   */
  private static final int MAX_LINES = 4000; // кап буфера рядків
  private final JTextPane area = new JTextPane(); // стилізований лог (кольори, моно)
  /**
   * Not final because rebuild() swaps in a new document, and this must always be the one the area
   * is showing.
   */
  private javax.swing.text.StyledDocument doc = area.getStyledDocument();
  /**
   * Mirrors the document line by line. Each entry takes its length plus one newline character in
   * the document, which the trimming in flush() relies on.
   */
  private final java.util.Deque<String> buffer = new java.util.ArrayDeque<>();
  private final JScrollPane scroll;
  private boolean autoScroll = true;

  private final Ui.Field search = new Ui.Field(Lang.t("пошук у консолі"), 18);
  private final JLabel found = new JLabel(" ");
  /**
   * Offsets are in increasing order and do not overlap; refind() caps the list at 5000 entries.
   */
  private final List<int[]> matches = new ArrayList<>(); // {start,end}
  /**
   * Index into matches, or -1 when no match is selected.
   */
  private int current = -1; // поточний результат знайденого

  private final javax.swing.text.SimpleAttributeSet normal = new javax.swing.text.SimpleAttributeSet();
  private final javax.swing.text.SimpleAttributeSet error = new javax.swing.text.SimpleAttributeSet();
  private final javax.swing.text.SimpleAttributeSet warn = new javax.swing.text.SimpleAttributeSet();
  /**
   * Used for lines that are not errors or warnings and do not start with "[", a tab or blank, for
   * example echoed commands such as "> help".
   */
  private final javax.swing.text.SimpleAttributeSet own = new javax.swing.text.SimpleAttributeSet();

  /** Якщо non-null, отримана строка з поля команд передається сюди. */
  public Consumer<String> onCommand;

  public ConsolePanel() {
    // All field initializers, including flushTimer declared further down, run before this body.
    // Non-repeating means each restart fires flush() exactly once.
    flushTimer.setRepeats(false);
    setLayout(new BorderLayout());
    setOpaque(false);
    javax.swing.text.StyleConstants.setForeground(normal, Theme.TEXT_SOFT);
    javax.swing.text.StyleConstants.setForeground(error, Theme.DANGER);
    javax.swing.text.StyleConstants.setForeground(warn, Theme.AMBER);
    javax.swing.text.StyleConstants.setForeground(own, Theme.ACCENT);
    for (var s : List.of(normal, error, warn, own)) {
      javax.swing.text.StyleConstants.setFontFamily(s, Theme.MONO.getFamily());
      javax.swing.text.StyleConstants.setFontSize(s, Theme.MONO.getSize());
    }
    area.setEditable(false);
    area.setFont(Theme.MONO);
    area.setBackground(Theme.INPUT);
    area.setForeground(Theme.TEXT_SOFT);
    area.setCaretColor(Theme.ACCENT);
    area.setSelectionColor(Theme.alpha(Theme.ACCENT, 70));
    area.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
    scroll = Ui.scroll(area);

    Ui.Card out = new Ui.Card().bg(Theme.INPUT);
    out.setLayout(new BorderLayout()); out.add(scroll, BorderLayout.CENTER);
    add(header(), BorderLayout.NORTH);
    add(out, BorderLayout.CENTER);
    add(inputRow(), BorderLayout.SOUTH);
  }

  // поле команд (пульт) + історія ↑/↓ + Виконати
  private final Ui.Field input = new Ui.Field(
      Lang.t("команда — help, щоб побачити всі"), 30);
  private final java.util.List<String> history = new java.util.ArrayList<>();
  /**
   * A value equal to history.size() means the user is past the newest entry, editing the draft.
   */
  private int historyAt;
  /**
   * Text typed before browsing started; it is restored when stepping down past the newest entry.
   */
  private String draft = "";

  private JComponent inputRow() {
    JPanel row = new JPanel(new BorderLayout(8, 0));
    row.setOpaque(false);
    row.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
    JLabel prompt = new JLabel(">");
    prompt.setFont(Theme.MONO.deriveFont(Font.BOLD));
    prompt.setForeground(Theme.ACCENT);
    prompt.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 2));
    row.add(prompt, BorderLayout.WEST);
    input.setName("consoleInput");
    input.setFont(Theme.MONO);
    row.add(input, BorderLayout.CENTER);
    Ui.Btn send = new Ui.Btn(Lang.t("Виконати"), Ui.Kind.SOFT, this::submit);
    send.size(30, 14).font(Theme.SMALL_B);
    row.add(send, BorderLayout.EAST);

    input.addActionListener(e -> submit()); // Enter
    input.addKeyListener(new java.awt.event.KeyAdapter() {
      @Override public void keyPressed(java.awt.event.KeyEvent e) {
        if (e.getKeyCode() == java.awt.event.KeyEvent.VK_UP) { browse(-1); e.consume(); }
        else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_DOWN) { browse(1); e.consume(); }
        else if (e.getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE && !input.getText().isEmpty()) {
          // Escape is consumed only when there is text. It also moves browsing back to the draft
          // position.
          input.setText(""); historyAt = history.size(); e.consume(); }
      }
    });
    return row;
  }

  /**
   * The input is trimmed and blank input is ignored. A command equal to the previous one is not
   * stored again, so "help" submitted twice leaves one entry. The oldest entries are removed
   * beyond 200.
   */
  private void submit() {
    String cmd = input.getText().trim();
    if (cmd.isEmpty()) return;
    input.setText("");
    if (history.isEmpty() || !history.get(history.size() - 1).equals(cmd)) history.add(cmd);
    while (history.size() > 200) history.remove(0);
    historyAt = history.size(); draft = "";
    // The echo goes through log(), so it appears at the next flush like any other line.
    log("> " + cmd); // відлунюємо в лог
    if (onCommand != null) {
      // A RuntimeException from the handler becomes a log line instead of escaping the event
      // handler. A null message falls back to toString().
      try { onCommand.accept(cmd); }
      catch (RuntimeException ex) {
        log(Lang.t("Помилка команди: ") + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
      }
    }
  }

  /**
   * dir -1 moves older and +1 newer, clamped to [0, size]. With history [a, b] and draft "x": up
   * shows b, up shows a, up stays on a, and down twice shows "x" again.
   */
  private void browse(int dir) {
    if (history.isEmpty()) return;
    if (historyAt == history.size()) draft = input.getText();
    historyAt = Math.max(0, Math.min(history.size(), historyAt + dir));
    input.setText(historyAt == history.size() ? draft : history.get(historyAt));
  }

  public void focusInput() { input.requestFocusInWindow(); }

  /** Знімок рядків логу. */
  public java.util.List<String> lines() {
    // Flushes first so that lines already passed to log() are included in the copy.
    flush();
    return new ArrayList<>(buffer);
  }

  private JComponent header() {
    JPanel h = new JPanel(); h.setOpaque(false);
    h.setLayout(new BoxLayout(h, BoxLayout.X_AXIS));
    h.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));

    JLabel t = new JLabel(Lang.t("Консоль")); t.setFont(Theme.H2); t.setForeground(Theme.TEXT);
    h.add(t); h.add(Box.createHorizontalStrut(18));

    search.setMaximumSize(new Dimension(240, 32));
    // Every edit to the query restarts the search with no anchor, so the view jumps to the first
    // match.
    search.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
      public void insertUpdate(javax.swing.event.DocumentEvent e) { refind(); }
      public void removeUpdate(javax.swing.event.DocumentEvent e) { refind(); }
      public void changedUpdate(javax.swing.event.DocumentEvent e) { refind(); }
    });
    h.add(search); h.add(Box.createHorizontalStrut(8));
    Ui.Btn up = new Ui.Btn("◀", Ui.Kind.SOFT, () -> step(-1)); up.fixed(38, 32).font(Theme.SMALL_B);
    Ui.Btn dn = new Ui.Btn("▶", Ui.Kind.SOFT, () -> step(1)); dn.fixed(38, 32).font(Theme.SMALL_B);
    h.add(up); h.add(Box.createHorizontalStrut(4)); h.add(dn); h.add(Box.createHorizontalStrut(8));
    found.setFont(Theme.SMALL); found.setForeground(Theme.TEXT_DIM);
    found.setPreferredSize(new Dimension(90, 20));
    h.add(found);

    h.add(Box.createHorizontalGlue());
    // The toggle starts on, matching the initial autoScroll value.
    Ui.Toggle tg = new Ui.Toggle(true); tg.onChange(v -> autoScroll = v);
    JLabel lb = new JLabel(Lang.t("Автопрокрутка  ")); lb.setFont(Theme.SMALL); lb.setForeground(Theme.TEXT_DIM);
    h.add(lb); h.add(tg);
    h.add(Box.createHorizontalStrut(12));
    Ui.Btn copy = new Ui.Btn(Lang.t("Копіювати"), Ui.Kind.SOFT, () -> renvotor.util.OS.copyToClipboard(text()));
    copy.size(30, 14).font(Theme.SMALL_B); h.add(copy);
    h.add(Box.createHorizontalStrut(8));
    Ui.Btn clear = new Ui.Btn(Lang.t("Очистити"), Ui.Kind.GHOST, this::clear);
    clear.size(30, 14).font(Theme.SMALL_B); h.add(clear);
    h.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
    h.setAlignmentX(0f);
    return h;
  }

  private final java.util.concurrent.ConcurrentLinkedQueue<String> pending =
      new java.util.concurrent.ConcurrentLinkedQueue<>();
  private final java.util.concurrent.atomic.AtomicBoolean flushing =
      new java.util.concurrent.atomic.AtomicBoolean();
  // Інтервал злиття UI-перебудов, мс; довжина рядка, після якої він обрізається.
  private static final int FLUSH_MS = 100, MAX_LINE = 2000;
  private final javax.swing.Timer flushTimer = new javax.swing.Timer(FLUSH_MS, e -> flush());

  /** Рядок логу. Виклик із будь-якого потоку; UI-перемальовка пакетована таймером. */
  public void log(String line) {
    // A null argument is stored as the text "null".
    pending.add(line == null ? "null" : line);
    // Only the call that flips the flag schedules the timer; later calls just enqueue until
    // flush() clears it. Bursts therefore become one document update about FLUSH_MS later.
    if (flushing.compareAndSet(false, true)) Ui.later(flushTimer::restart);
  }

  /** Переносить накопичені рядки в документ (на EDT). */
  private void flush() {
    // The flag is cleared before draining, so a line added during the drain schedules a new flush
    // rather than waiting in the queue.
    flushing.set(false);
    List<String> pub = new ArrayList<>();
    // Lines longer than MAX_LINE keep their first 2000 characters followed by " …".
    String x;
    while ((x = pending.poll()) != null) pub.add(x.length() > MAX_LINE ? x.substring(0, MAX_LINE) + " …" : x);
    if (pub.isEmpty()) return;
    // Start offset of the selected match before this batch changes the text; used to keep the
    // selection near the same place.
    int cut = 0, at = current >= 0 && current < matches.size() ? matches.get(current)[0] : -1;
    // When the batch alone reaches the cap, all older lines would be trimmed anyway. Only the
    // batch's last MAX_LINES are kept and the document is rebuilt in one pass.
    if (pub.size() >= MAX_LINES) {
      buffer.clear();
      buffer.addAll(pub.subList(pub.size() - MAX_LINES, pub.size()));
      rebuild();
    } else {
      // For example, with 4000 lines and 3 new ones, the three oldest are removed. If they had 10,
      // 20 and 5 characters, cut is 11+21+6 = 38, and characters 0–37 are deleted.
      for (String l : pub) { buffer.addLast(l); append(l); }
      // обрізка до капу: видаляємо найстаріші рядки з початку документа
      while (buffer.size() > MAX_LINES) cut += buffer.removeFirst().length() + 1;
      if (cut > 0) try { doc.remove(0, Math.min(cut, doc.getLength())); } catch (javax.swing.text.BadLocationException ig) {}
    }
    // Placing the caret at the end scrolls to the newest line.
    if (autoScroll) area.setCaretPosition(doc.getLength());
    // The anchor is shifted back by the trimmed length so the selection follows the same text. For
    // example, a match at 500 with cut 38 resumes from 462. After a rebuild the anchor is 0.
    if (!search.getText().isBlank()) refind(pub.size() >= MAX_LINES ? 0 : Math.max(0, at - cut));
  }

  private void append(String line) { append(doc, line); }

  /**
   * Every line gets a trailing newline, which is why trimming counts length plus one.
   */
  private void append(javax.swing.text.StyledDocument d, String line) {
    try { d.insertString(d.getLength(), line + "\n", styleFor(line)); }
    catch (javax.swing.text.BadLocationException ignore) {}
  }

  /**
   * The check is case-insensitive. Error patterns are tested first, so a line containing both
   * ERROR and WARN is coloured as an error. "[main] WARN x" gets warn, "> help" gets own, and
   * "[main] started" gets normal.
   */
  private javax.swing.text.AttributeSet styleFor(String line) {
    String up = line.toUpperCase(java.util.Locale.ROOT);
    if (up.contains("ERROR") || up.contains("SEVERE") || up.contains("FATAL") || up.contains("EXCEPTION")
        || up.contains("ПОМИЛКА") || line.startsWith("\tat ") || up.contains("CAUSED BY")) return error;
    if (up.contains("WARN") || up.contains("УВАГА")) return warn;
    return line.startsWith("[") || line.startsWith("\t") || line.isBlank() ? normal : own;
  }

  /**
   * Offsets into the old document no longer apply, so matches and the selection are reset here.
   */
  private void rebuild() { // перебудова повного документа з буфера
    javax.swing.text.DefaultStyledDocument fresh = new javax.swing.text.DefaultStyledDocument();
    for (String line : buffer) append(fresh, line);
    doc = fresh;
    area.setStyledDocument(fresh);
    matches.clear(); current = -1;
  }

  /** Зовні: замінити вміст логу. */
  public void seed(String text) {
    buffer.clear();
    for (String l : text.split("\n", -1)) { if (!l.isEmpty() || !buffer.isEmpty()) buffer.addLast(l); }
    while (buffer.size() > MAX_LINES) buffer.removeFirst();
    rebuild(); area.setCaretPosition(doc.getLength());
  }

  /**
   * Lines still waiting in pending are not discarded; they appear at the next flush.
   */
  public void clear() { buffer.clear(); rebuild(); matches.clear(); current = -1; found.setText(" "); area.getHighlighter().removeAllHighlights(); }

  public String text() {
    flush(); // щоб зовнішній знімок/пошук включав щойно надіслані через log()
    // A BadLocationException yields an empty string.
    try { return doc.getText(0, doc.getLength()); } catch (javax.swing.text.BadLocationException e) { return ""; }
  }

  // пошук

  private void refind() { refind(-1); }

  /** A new query (at -1) goes to its first match; after new lines the current match is the first from offset at, unscrolled. */
  private void refind(int at) {
    matches.clear(); current = -1; area.getHighlighter().removeAllHighlights();
    String q = search.getText().trim().toLowerCase(java.util.Locale.ROOT);
    if (q.isEmpty()) { found.setText(" "); return; }
    // text() flushes again. When it is reached from flush(), that inner call only does work if new
    // lines arrived in between.
    String low = text().toLowerCase(java.util.Locale.ROOT);
    // Each search resumes after the previous match's end, so matches never overlap: "aaaa" with
    // query "aa" gives [0,2] and [2,4].
    for (int i = low.indexOf(q); i >= 0 && matches.size() < 5000; i = low.indexOf(q, i + q.length()))
      matches.add(new int[]{i, i + q.length()});
    // Selects the first match starting at or after at, or the last match if none does. For
    // example, at=462 with starts 100, 470 and 900 selects index 1.
    if (at >= 0) while (current < matches.size() - 1 && (current < 0 || matches.get(current)[0] < at)) current++;
    paint();
    // An anchored search has a selection and only updates the label. A new query has current -1,
    // so step(1) selects index 0 and scrolls to it.
    if (current >= 0) found.setText((current + 1) + Lang.t(" з ") + matches.size());
    else if (!matches.isEmpty()) step(1); else found.setText(Lang.t("немає"));
  }

  private final javax.swing.text.Highlighter.HighlightPainter find =
      new javax.swing.text.DefaultHighlighter.DefaultHighlightPainter(Theme.FIND);
  private final javax.swing.text.Highlighter.HighlightPainter findNow =
      new javax.swing.text.DefaultHighlighter.DefaultHighlightPainter(Theme.FIND_NOW);

  /**
   * Every match is painted with find, except the selected one, which gets findNow.
   */
  private void paint() {
    javax.swing.text.Highlighter h = area.getHighlighter();
    h.removeAllHighlights();
    for (int i = 0; i < matches.size(); i++) {
      int[] m = matches.get(i);
      try { h.addHighlight(m[0], m[1], i == current ? findNow : find); } catch (javax.swing.text.BadLocationException ignore) {}
    }
  }

  private void step(int dir) {
    if (matches.isEmpty()) { found.setText(search.getText().isBlank() ? " " : Lang.t("немає")); return; }
    // The index wraps: from -1 with dir 1 it becomes 0, and from 0 with dir -1 and 5 matches it
    // becomes 4.
    current = (current + dir + matches.size()) % matches.size();
    found.setText((current + 1) + Lang.t(" з ") + matches.size());
    paint();
    try {
      java.awt.Rectangle r = area.modelToView2D(matches.get(current)[0]).getBounds();
      // The target rectangle starts a third of the viewport above the match and is one viewport
      // tall, so the match lands about a third of the way down.
      r.y = Math.max(0, r.y - scroll.getViewport().getHeight() / 3); r.height = scroll.getViewport().getHeight();
      area.scrollRectToVisible(r);
    } catch (javax.swing.text.BadLocationException ignore) {}
  }
}
