/*
 * Asks which mods to update before launch. show builds one checkbox row for each mod that scan
 * reports an update for; if there are none, it returns an empty list without opening a window.
 * Otherwise it shows the dialog and, once setVisible returns, hands back whatever the update
 * button collected. Skipping or closing the window yields an empty list.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.mods.ModFile;
import renvotor.core.mods.ModScan;
import renvotor.core.mods.Modrinth;
import renvotor.util.Lang;

/** Перед запуском: для яких модів збірки є нові версії і які з них оновити. */
public final class ModUpdateDialog {

    /** Мод і версія, на яку його оновити. */
    public record Choice(ModFile mod, Modrinth.Version version) {}

    private ModUpdateDialog() {}

    /** Модальне; порожній список — нічого не оновлювати. */
    public static List<Choice> show(Window owner, List<ModFile> mods, ModScan scan, String mcVersion, List<String> loaders) {
        // LinkedHashMap keeps rows in the order of mods, so the returned choices follow that order
        // too.
        Map<Pick, Choice> rows = new LinkedHashMap<>();
        JPanel list = new Ui.Column();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        for (ModFile m : mods) {
            Modrinth.Version v = scan.updateFor(m);
            if (v == null) continue;
            // A non-release channel is appended, e.g. "Foo 1.0 → 1.1 (beta)"; a null or "release"
            // channel adds nothing.
            Pick box = new Pick(m.title + "   " + m.version + "  →  " + v.number()
                    + (v.channel() == null || "release".equals(v.channel()) ? "" : " (" + v.channel() + ")"), false, true);
            box.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 2));
            list.add(box);
            rows.put(box, new Choice(m, v));
        }
        if (rows.isEmpty()) return List.of();

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setOpaque(false);
        JLabel head = new JLabel("<html><body width='480'>" + Lang.t("Для модів збірки є новіші версії під Minecraft ")
                + esc(mcVersion) + " (" + esc(String.join(", ", loaders)) + Lang.t("). Позначте, що оновити перед запуском.")
                + "</body></html>");
        head.setFont(Theme.BODY);
        head.setForeground(Theme.TEXT_SOFT);
        body.add(head, BorderLayout.NORTH);
        body.add(Ui.scroll(list), BorderLayout.CENTER);

        // The title shows how many updates are offered.
        JDialog dialog = Dialogs.custom(owner, Lang.t("Оновлення модів: ") + rows.size(), body, 580, 460);
        List<Choice> chosen = new ArrayList<>();
        body.add(NewProfileDialog.row(null,
                new Ui.Btn(Lang.t("Пропустити"), Ui.Kind.GHOST, dialog::dispose).fixed(140, 40),
                new Ui.Btn(Lang.t("Оновити вибрані"), Ui.Kind.PRIMARY, () -> {
                    // Collects only the checked rows, in row order, then closes the dialog.
                    rows.forEach((box, c) -> { if (box.get()) chosen.add(c); });
                    dialog.dispose();
                }).fixed(180, 40)), BorderLayout.SOUTH);
        dialog.setVisible(true);
        return chosen;
    }

    private static String esc(String s) {
        // Null becomes an empty string so a missing version or loader name still yields a valid
        // label.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
