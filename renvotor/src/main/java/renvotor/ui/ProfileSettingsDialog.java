/*
 * Edits a saved game profile in place. The form is filled from the Profile, and only Save copies
 * the values back and calls profiles.save. Loaders that need a separate build and have a known
 * game version get a build list loaded through NewProfileDialog, and choosing a different build
 * also recomputes the profile's versionId. Export writes the profile to a chosen file apart from
 * the form, and show returns whether Save completed.
 */
package renvotor.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.LoaderVersion;
import renvotor.core.loaders.Loaders;
import renvotor.util.Lang;

/** Налаштування збірки: усе, чим вона перекриває загальні налаштування лаунчера, і експорт. */
public final class ProfileSettingsDialog {

    private ProfileSettingsDialog() {}

    /** True, коли зміни збережено. */
    public static boolean show(Window owner, Profile p, Profiles profiles, Settings settings, Consumer<String> log) {
        JPanel form = new Ui.Column();
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));

        Ui.Field name = field(p.name, Lang.t("Назва збірки"));
        NewProfileDialog.add(form, Lang.t("Назва"), name);
        Ui.Field note = field(p.note, Lang.t("Примітка"));
        NewProfileDialog.add(form, Lang.t("Примітка"), note);
        Ui.Toggle favorite = new Ui.Toggle(p.favorite);
        NewProfileDialog.add(form, Lang.t("Улюблена (вгорі списку)"), favorite);
        Ui.Slider hue = new Ui.Slider(0, 359, 1, p.hue);
        NewProfileDialog.add(form, Lang.t("Колір плитки"), hue);

        LoaderKind kind = p.loaderKind();
        // This game version titles the build row and is used to fetch the builds.
        String mc = Loaders.gameVersionOf(kind, p.versionId, p.loaderVersion);
        JComboBox<LoaderVersion> build = NewProfileDialog.builds();
        // The combo box is created in every case because Save reads it, but it is shown and loaded
        // only here; Save changes the loader only when a selected build differs from the stored
        // one.
        if (kind != LoaderKind.VANILLA && !kind.isCore() && !mc.isBlank()) {
            JLabel buildNote = NewProfileDialog.note(" ");
            JPanel buildBox = new JPanel(new BorderLayout(0, 4));
            buildBox.setOpaque(false);
            buildBox.add(build, BorderLayout.CENTER);
            buildBox.add(buildNote, BorderLayout.SOUTH);
            NewProfileDialog.add(form, kind.title + Lang.t(" для ") + mc, buildBox);
            NewProfileDialog.loadBuilds(build, kind, mc, p.loaderVersion, buildNote);
        }

        Ui.Toggle own = new Ui.Toggle(p.isolated());
        NewProfileDialog.add(form, Lang.t("Окрема тека (свої світи й моди)"), own);
        // Any stored value below 512 starts the slider at 0.
        Ui.Slider ram = new Ui.Slider(0, 16384, 512, p.ramMb < 512 ? 0 : p.ramMb);
        NewProfileDialog.add(form, Lang.t("Пам'ять для гри"), NewProfileDialog.ram(ram));
        Ui.Field java = field(p.javaPath, Lang.t("Java: як у налаштуваннях"));
        NewProfileDialog.add(form, Lang.t("Шлях до Java"), java);
        Ui.Field jvm = field(p.jvmArgs, Lang.t("Аргументи JVM: як у налаштуваннях"));
        NewProfileDialog.add(form, Lang.t("Аргументи JVM"), jvm);
        // Sizes of zero or less show as blank, and Save turns a blank field back into 0.
        Ui.Field width = field(p.windowWidth > 0 ? String.valueOf(p.windowWidth) : "", Lang.t("ширина"));
        Ui.Field height = field(p.windowHeight > 0 ? String.valueOf(p.windowHeight) : "", Lang.t("висота"));
        NewProfileDialog.add(form, Lang.t("Розмір вікна гри (порожньо — як у налаштуваннях)"), NewProfileDialog.row(width, height));
        Ui.Segment fullscreen = new Ui.Segment(new String[]{Lang.t("як у налаштуваннях"), Lang.t("на весь екран"), Lang.t("у вікні")},
                p.fullscreen == null ? 0 : p.fullscreen ? 1 : 2);
        NewProfileDialog.add(form, Lang.t("Повний екран"), fullscreen);
        Ui.Field server = field(p.serverAddress, Lang.t("адреса сервера"));
        Ui.Field port = field(p.serverPort, Lang.t("порт"));
        port.setMaximumSize(new Dimension(110, 38));
        NewProfileDialog.add(form, Lang.t("Одразу заходити на сервер"), NewProfileDialog.row(server, port));

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setOpaque(false);
        body.add(Ui.scroll(form), BorderLayout.CENTER);
        JLabel error = new JLabel(" ");
        error.setFont(Theme.SMALL);
        error.setForeground(Theme.DANGER);
        JPanel bottom = new JPanel(new BorderLayout(0, 6));
        bottom.setOpaque(false);
        bottom.add(error, BorderLayout.NORTH);
        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        bottom.add(buttons, BorderLayout.CENTER);
        body.add(bottom, BorderLayout.SOUTH);

        JDialog dialog = Dialogs.custom(owner, Lang.t("Налаштування збірки"), body, 600, 680);
        boolean[] saved = {false};
        buttons.add(new Ui.Btn(Lang.t("Експорт…"), Ui.Kind.SOFT, () -> {
            // Export writes p as currently stored, without any unsaved edits made in this form.
            Path dest = FilePicker.save(dialog, Lang.t("Куди зберегти файл збірки"), p.folderName() + ".json");
            if (dest == null) return;
            try {
                profiles.export(p, dest);
                log.accept(Lang.t("Збірку «") + p.name + Lang.t("» збережено у файл ") + dest);
            } catch (IOException e) {
                // String.valueOf gives the text "null" rather than failing when the exception has
                // no message.
                Dialogs.info(dialog, Lang.t("Не вдалося експортувати"), String.valueOf(e.getMessage()));
            }
        }).fixed(130, 40));
        buttons.add(Box.createHorizontalGlue());
        buttons.add(new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, dialog::dispose).fixed(130, 40));
        buttons.add(Box.createHorizontalStrut(8));
        buttons.add(new Ui.Btn(Lang.t("Зберегти"), Ui.Kind.PRIMARY, () -> {
            int w, h;
            try {
                // Both sizes and the name are checked before anything is written to p, so a
                // rejected Save leaves the profile unchanged.
                w = width.getText().isBlank() ? 0 : Integer.parseInt(width.getText().trim());
                h = height.getText().isBlank() ? 0 : Integer.parseInt(height.getText().trim());
            } catch (NumberFormatException e) {
                error.setText(Lang.t("Розмір вікна — цілі числа в пікселях."));
                return;
            }
            if (name.getText().isBlank()) { error.setText(Lang.t("Дайте збірці назву.")); return; }
            p.name = name.getText().trim();
            p.note = note.getText().trim();
            p.favorite = favorite.get();
            p.hue = hue.get();
            LoaderVersion b = (LoaderVersion) build.getSelectedItem();
            // Only a build that differs from the stored one updates loaderVersion and versionId;
            // the same build or no selection keeps both.
            if (b != null && !b.id().equals(p.loaderVersion)) {
                // Нову збірку завантажувача поставить перший запуск.
                p.loaderVersion = b.id();
                p.versionId = NewProfileDialog.versionId(kind, mc, b);
            }
            // The folder changes only when the toggle was flipped: turning it on assigns the path
            // from isolatedDirFor, and turning it off clears gameDir.
            if (own.get() != p.isolated()) p.gameDir = own.get() ? profiles.isolatedDirFor(p).toString() : "";
            p.ramMb = ram.get();
            p.javaPath = java.getText().trim();
            p.jvmArgs = jvm.getText().trim();
            p.windowWidth = w;
            p.windowHeight = h;
            // Index 0 stores null, 1 stores true and 2 stores false.
            p.fullscreen = fullscreen.getSelected() == 0 ? null : fullscreen.getSelected() == 1;
            p.serverAddress = server.getText().trim();
            p.serverPort = port.getText().trim();
            profiles.save();
            saved[0] = true;
            dialog.dispose();
        }).fixed(150, 40));
        dialog.setVisible(true);
        // False when the dialog was cancelled or closed without Save.
        return saved[0];
    }

    /**
     * A null value becomes empty text.
     */
    private static Ui.Field field(String value, String placeholder) {
        Ui.Field f = new Ui.Field(placeholder, 20);
        f.setText(value == null ? "" : value);
        return f;
    }
}
