/*
 * Shows a start-confirmation dialog for a server instance and reports whether the user chose to
 * start it. show builds the labels, a "don't show again" toggle and a button row, then starts a
 * daemon thread that calls StartAdvice.gather and passes the result through Ui.later to fill,
 * which rewrites the labels for the way the server will be reached. The router button stays off
 * until the gathered advice carries a non-blank gateway. The outcome travels back through a
 * one-element array set by the start button, and the toggle only changes si.warnBeforeStart when
 * that button is pressed.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.server.ServerInstance;
import renvotor.core.server.StartAdvice;
import renvotor.util.Lang;
import renvotor.util.OS;

// Карточка перед запуском сервера: объясняет, как к нему попадут друзья,
// и, если адрес роутера известен, даёт его открыть.
final class StartServerDialog {
    private StartServerDialog() {
    }

    /**
     * Returns ok[0] once dlg.setVisible(true) returns; it is true only if the start button's
     * action ran, and false after Скасувати or any other way of closing; onLine is passed straight
     * to StartAdvice.gather.
     */
    static boolean show(Window parent, ServerInstance si, String onLine,
                        Consumer<String> onRouter) {
        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        body.add(text(Lang.t("Сервер запуститься на цьому комп'ютері. Ви самі зайдете ")
                + Lang.t("одразу — а щоб зайшли друзі, роутер має пропускати з'єднання "
                + "ззовні."), Theme.BODY, Theme.TEXT));
        body.add(Box.createVerticalStrut(14));

        // Пока сведения о сети собираются, здесь висит «смотрим»; потом — итог.
        JLabel action = text(Lang.t("Дивимось, що з мережею…"), Theme.BODY_B, Theme.TEXT_SOFT);
        body.add(action);
        body.add(Box.createVerticalStrut(10));

        // advice and detail start as a single space and are rewritten by fill once gathering
        // finishes.
        JLabel advice = text(" ", Theme.SMALL, Theme.TEXT_SOFT);
        body.add(advice);
        body.add(Box.createVerticalStrut(12));

        JLabel detail = text(" ", Theme.SMALL, Theme.TEXT_DIM);
        body.add(detail);
        body.add(Box.createVerticalStrut(14));

        // Read only when Запустити is pressed, so switching it on and then cancelling leaves si
        // unchanged.
        Ui.Toggle dontShow = new Ui.Toggle(false);
        JPanel dontShowRow = new JPanel();
        dontShowRow.setOpaque(false);
        dontShowRow.setLayout(new BoxLayout(dontShowRow, BoxLayout.X_AXIS));
        dontShowRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Unbounded width but a 34px height cap, so the Y-axis BoxLayout does not stretch this row
        // vertically.
        dontShowRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        dontShowRow.add(dontShow);
        dontShowRow.add(Box.createHorizontalStrut(10));
        JLabel dontShowText = new JLabel(Lang.t("Більше не показувати для цього сервера"));
        dontShowText.setFont(Theme.SMALL);
        dontShowText.setForeground(Theme.TEXT_DIM);
        dontShowRow.add(dontShowText);
        dontShowRow.add(Box.createHorizontalGlue());
        body.add(dontShowRow);

        JDialog dlg = Dialogs.custom(parent,
                Lang.t("Запуск сервера: ") + si.name, body, 660, 470);

        // A one-element array because the button lambda cannot assign a captured local; it stays
        // false unless Запустити runs.
        boolean[] ok = {false};

        // Кнопки в один ряд.
        JPanel row = new JPanel();
        row.setOpaque(false);
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.setPreferredSize(new Dimension(600, 44));
        // Created with no action and switched off; the gather callback enables it and sets its
        // action only when a gateway is known.
        Ui.Btn router = new Ui.Btn(Lang.t("Відкрити роутер"), Ui.Kind.SOFT, null);
        router.fixed(200, 42).font(Theme.SMALL_B);
        router.setOn(false);
        row.add(router);
        row.add(Box.createHorizontalGlue());
        Ui.Btn cancel = new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, dlg::dispose);
        cancel.fixed(150, 42).font(Theme.SMALL_B);
        row.add(cancel);
        row.add(Box.createHorizontalStrut(10));
        // ok and warnBeforeStart are set before dispose, so both are in place by the time show
        // reads ok[0].
        Ui.Btn go = new Ui.Btn(Lang.t("Запустити"), Ui.Kind.PRIMARY, () -> {
            ok[0] = true;
            if (dontShow.get()) {
                si.warnBeforeStart = false;
            }
            dlg.dispose();
        });
        go.fixed(180, 42);
        row.add(go);
        dlg.getContentPane().add(row, BorderLayout.SOUTH);

        // Gathering runs off the calling thread so the dialog appears at once with the "looking"
        // text; the thread name start-advice identifies it.
        Thread gather = new Thread(() -> {
            StartAdvice.Advice a = StartAdvice.gather(si, onLine);
            Ui.later(() -> {
                fill(action, advice, detail, a, si);
                if (!a.gateway().isBlank()) {
                    // Адрес роутера известен — кнопка открывает его в браузере.
                    router.setOn(true);
                    router.setAction(() -> OS.openBrowser("http://" + a.gateway()));
                }
            });
        }, "start-advice");
        // Daemon, so a slow gather does not keep the JVM running once the program's other threads
        // have ended.
        gather.setDaemon(true);
        gather.start();

        dlg.setVisible(true);
        // true — пользователь нажал «Запустити».
        return ok[0];
    }

    /**
     * Rewrites action and advice according to a.way(), then always sets detail to the escaped
     * friends' address plus localhost with a.port().
     */
    private static void fill(JLabel action, JLabel advice, JLabel detail,
                             StartAdvice.Advice a, ServerInstance si) {
        switch (a.way()) {
            case TUNNEL -> {
                action.setForeground(Theme.ACCENT);
                action.setText("<html><body style='width:460px'>"
                        + Lang.t("Друзі зайдуть: сервер працює через тунель playit.gg.")
                        + "</body></html>");
                advice.setText("<html><body style='width:460px'>"
                        + Lang.t("Роутер для цього не потрібен — тунель сам виводить "
                        + "сервер назовні.") + "</body></html>");
            }
            case UPNP -> {
                action.setForeground(Theme.ACCENT);
                action.setText("<html><body style='width:460px'>"
                        + Lang.t("Друзі зайдуть: роутер відповідає, лаунчер відкриє "
                        + "порт сам.") + "</body></html>");
                advice.setText("<html><body style='width:460px'>"
                        + Lang.t("Нічого робити не треба. Якщо друг усе одно не зайде — ")
                        + Lang.t("подивіться консоль: там буде видно, чи роутер відкрив порт.")
                        + "</body></html>");
            }
            case MANUAL -> {
                action.setForeground(Theme.AMBER);
                action.setText(Lang.t("Ззовні сервер поки не видно — роутер не пропускає "
                        + "з'єднання."));
                // For MANUAL the advice is assembled piece by piece: port and local IP always,
                // then the gateway and the router hint only when each is non-blank, then the
                // closing note.
                StringBuilder sb = new StringBuilder("<html><body style='width:460px'>");
                sb.append(Lang.t("Щоб друзі зайшли через інтернет, прокиньте на роутері "
                        + "порт <b>")).append(a.port()).append(
                        Lang.t("</b> (TCP) на адресу <b>")).append(a.localIp()).append("</b>");
                if (!a.gateway().isBlank()) {
                    sb.append(Lang.t(". Роутер: <b>")).append(a.gateway()).append("</b>");
                }
                if (!a.routerModelHint().isBlank()) {
                    sb.append("<br>").append(Lang.t("Де шукати: ")).append(a.routerModelHint());
                }
                sb.append(Lang.t("<br><br>Порт прокидають один раз. Якщо адреса цього комп'ютера ")
                        + Lang.t("видається автоматично, закріпіть її в роутері, інакше вона "
                        + "колись зміниться."));
                advice.setText(sb.append("</body></html>").toString());
            }
            // Any other way leaves action on its initial text and colour and advice blank; detail
            // below is still filled.
            default -> {
            }
        }
        // Адрес для друзей и localhost для самого хоста.
        detail.setText("<html><body style='width:460px'>" + Lang.t("Друзям: <b>")
                + escape(a.address()) + "</b><br>"
                + Lang.t("Вам самим на цьому комп'ютері: <b>localhost:") + a.port() + "</b>"
                + Lang.t("<br>Через зовнішню адресу зі своєї же мережі зайти зазвичай не вийде — ")
                + Lang.t("це не поломка, так поводиться більшість роутерів.") + "</body></html>");
    }

    /**
     * Builds a left-aligned label so it lines up in the Y-axis BoxLayout; the passed text, plain
     * or partly HTML, becomes the body of the wrapper.
     */
    private static JLabel text(String html, Font f, Color c) {
        // Every line goes through the same 460px-wide HTML wrapper so long text wraps.
        JLabel l = new JLabel("<html><body style='width:460px'>" + html + "</body></html>");
        l.setFont(f);
        l.setForeground(c);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    /**
     * Maps null to an empty string. & is replaced first so the entities added after it are not
     * escaped again. Example: "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
