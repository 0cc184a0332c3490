package renvotor.ui;

import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.crash.CrashReport;
import renvotor.core.mods.ModFile;
import renvotor.util.Lang;

/** Чому впала гра і що з цим робити: звіт, тека модів, вимкнення підозрілих модів. */
public final class CrashDialog {

    private CrashDialog() {}

    public static void show(Window owner, CrashReport.Diagnosis d, Path gameDir, Consumer<String> log) {
        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.add(label(d.title(), Theme.H3, Theme.DANGER));
        body.add(Box.createVerticalStrut(10));
        body.add(label(d.advice(), Theme.BODY, Theme.TEXT));
        List<Path> jars = suspectJars(gameDir.resolve("mods"), d.suspects());
        if (!d.suspects().isEmpty()) {
            body.add(Box.createVerticalStrut(12));
            body.add(label(Lang.t("Схоже на мод: ") + String.join(", ", d.suspects()), Theme.BODY_B, Theme.AMBER));
        }
        body.add(Box.createVerticalStrut(12));
        body.add(label((d.fromReport() ? Lang.t("Звіт: ") : Lang.t("Лог: ")) + d.file(), Theme.SMALL, Theme.TEXT_DIM));
        body.add(Box.createVerticalGlue());

        JDialog dialog = Dialogs.custom(owner, Lang.t("Гра впала"), body, 620, 360);
        Ui.Btn off = jars.isEmpty() ? null : new Ui.Btn(Lang.t("Вимкнути підозрілі"), Ui.Kind.DANGER, () -> {
            for (Path jar : jars) {
                try {
                    Files.move(jar, jar.resolveSibling(jar.getFileName() + ModFile.OFF));
                    log.accept(Lang.t("Вимкнено мод: ") + jar.getFileName());
                } catch (IOException e) {
                    log.accept(Lang.t("Не вдалося вимкнути ") + jar.getFileName() + ": " + e.getMessage());
                }
            }
            dialog.dispose();
        });
        List<JComponent> buttons = new ArrayList<>(List.of(
                new Ui.Btn(Lang.t("Відкрити звіт"), Ui.Kind.SOFT, () -> TextViewDialog.show(dialog, d.file(), log)),
                new Ui.Btn(Lang.t("Тека модів"), Ui.Kind.GHOST, () -> FolderDialog.show(dialog, gameDir.resolve("mods"), log))));
        if (off != null) buttons.add(off);
        buttons.add(null);
        buttons.add(new Ui.Btn(Lang.t("Закрити"), Ui.Kind.PRIMARY, dialog::dispose));
        body.add(NewProfileDialog.row(buttons.toArray(new JComponent[0])));
        dialog.setVisible(true);
    }

    /** Увімкнені jar із {@code mods/}, чиє ім'я чи id мода збігається з підозрюваним. */
    private static List<Path> suspectJars(Path mods, List<String> suspects) {
        List<Path> out = new ArrayList<>();
        if (suspects.isEmpty() || !Files.isDirectory(mods)) return out;
        try (var s = Files.list(mods)) {
            for (Path jar : s.filter(p -> p.getFileName().toString().endsWith(".jar")).toList()) {
                String name = jar.getFileName().toString().toLowerCase(Locale.ROOT);
                ModFile m = ModFile.read(jar);
                for (String id : suspects) {
                    String low = id.toLowerCase(Locale.ROOT);
                    if (name.equals(low) || m != null && low.equals(m.modId) || name.startsWith(low + "-")) {
                        out.add(jar);
                        break;
                    }
                }
            }
        } catch (IOException ignored) {
            // без списку — без кнопки
        }
        return out;
    }

    private static JLabel label(String text, java.awt.Font font, java.awt.Color colour) {
        JLabel l = new JLabel("<html><body width='540'>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</body></html>");
        l.setFont(font);
        l.setForeground(colour);
        l.setAlignmentX(0f);
        return l;
    }
}
