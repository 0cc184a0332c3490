/*
 * Builds a copy of a profile moved to a newer Minecraft release. show offers only releases newer
 * than the profile's current game version and lets the user pick a loader build. On confirmation
 * it runs migrate on a daemon worker thread, which copies the carried folders into a new isolated
 * directory and installs the Modrinth versions of enabled mods that match the target. The profile
 * is added to profiles and passed to onDone on the event thread only after migrate returns, so a
 * failed run leaves the list unchanged.
 */
package renvotor.ui;

import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.LoaderVersion;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModFile;
import renvotor.core.mods.ModInstall;
import renvotor.core.mods.Modrinth;
import renvotor.util.Lang;

/**
 * «Перенести на нову версію Minecraft»: нова збірка з тим самим завантажувачем під новішу версію,
 * у власній теці, зі світами, конфігами й ресурспаками старої та з тими модами, що мають збірку
 * під нову версію. Стара збірка лишається як була.
 */
public final class MigrateDialog {

    /** Що переноситься зі старої теки як є. */
    private static final String[] CARRY = {"saves", "config", "resourcepacks", "shaderpacks", "options.txt"};

    private MigrateDialog() {}

    /**
     * The old profile is never modified; log receives both the missing-mods line from migrate and
     * failure messages.
     */
    public static void show(Window owner, Profile p, Profiles profiles, Settings settings, VersionIndex index,
                            Consumer<Profile> onDone, Consumer<String> log) {
        LoaderKind kind = p.loaderKind();
        String mcNow = InstalledMods.gameVersion(p);
        // find can return null when the current version is unknown to the index; then every
        // release with a download URL is offered.
        VersionEntry now = index.find(mcNow);
        JComboBox<String> target = NewProfileDialog.combo();
        // A release qualifies only if it has a URL and a release time strictly later than the
        // current one; equal or older release times are left out.
        for (VersionEntry v : index.all())
            if (v.isRelease() && v.url() != null && (now == null || v.releaseTime().compareTo(now.releaseTime()) > 0))
                target.addItem(v.id());
        // With nothing newer to offer, an info box is shown and no dialog is built.
        if (target.getItemCount() == 0) {
            Dialogs.info(owner, Lang.t("Перенести збірку"), Lang.t("Новішої версії Minecraft за ") + mcNow + Lang.t(" у списку немає."));
            return;
        }

        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        // The profile name and version pass through esc because the label renders HTML; the width
        // attribute makes the text wrap at 470 pixels.
        JLabel about = new JLabel("<html><body width='470'>" + Lang.t("Збірка «") + esc(p.name) + "» · " + kind.title + " · " + esc(mcNow)
                + Lang.t(". Буде створено нову збірку у власній теці: світи, конфіги й ресурспаки скопіюються, ")
                + Lang.t("а моди поставляться ті, що мають версію під нову гру. Стара збірка не зміниться.") + "</body></html>");
        about.setFont(Theme.BODY);
        about.setForeground(Theme.TEXT_SOFT);
        about.setAlignmentX(0f);
        body.add(about);
        body.add(Box.createVerticalStrut(12));
        NewProfileDialog.add(body, Lang.t("Нова версія Minecraft"), target);
        JComboBox<LoaderVersion> build = NewProfileDialog.builds();
        // Vanilla has no loader builds, so the list is created but never shown and migrate then
        // receives a null build.
        if (kind != LoaderKind.VANILLA) NewProfileDialog.add(body, kind.title, build);
        body.add(Box.createVerticalGlue());
        Ui.Bar bar = new Ui.Bar();
        bar.idle();
        bar.setAlignmentX(0f);
        body.add(bar);
        body.add(Box.createVerticalStrut(6));
        JLabel status = new JLabel(" ");
        status.setFont(Theme.SMALL);
        status.setForeground(Theme.TEXT_DIM);
        status.setAlignmentX(0f);
        body.add(status);
        body.add(Box.createVerticalStrut(10));

        // keep is empty, so each reload preselects the recommended build for the chosen target; a
        // reply that arrives after a newer request is dropped inside loadBuilds.
        Runnable loadBuilds = () -> NewProfileDialog.loadBuilds(build, kind, (String) target.getSelectedItem(), "", status);
        target.addActionListener(e -> loadBuilds.run());
        loadBuilds.run();

        JDialog dialog = Dialogs.custom(owner, Lang.t("Перенести на нову версію Minecraft"), body, 560, 420);
        // A one-element array so the lambdas can change it; it is true while a migration runs, and
        // during that time both Cancel and a second click on the migrate button are ignored.
        boolean[] going = {false};
        Ui.Btn go = new Ui.Btn(Lang.t("Перенести"), Ui.Kind.PRIMARY, null);
        body.add(NewProfileDialog.row(null,
                new Ui.Btn(Lang.t("Скасувати"), Ui.Kind.GHOST, () -> { if (!going[0]) dialog.dispose(); }).fixed(140, 40),
                go.fixed(160, 40)));

        go.setAction(() -> {
            String mc = (String) target.getSelectedItem();
            LoaderVersion b = (LoaderVersion) build.getSelectedItem();
            if (going[0] || mc == null) return;
            // Validation happens on the event thread before any worker starts; a missing build
            // only produces a status message.
            if (kind != LoaderKind.VANILLA && b == null) { status.setText(Lang.t("Виберіть збірку завантажувача.")); return; }
            going[0] = true;
            go.setOn(false);
            bar.setValue(-1f);
            // Status text from the worker is routed through Ui.later because Swing components must
            // be updated on the event thread.
            Thread t = new Thread(() -> {
                try {
                    Profile np = migrate(p, profiles, settings, kind, mc, b, text -> Ui.later(() -> status.setText(text)), log);
                    // The profile is added here rather than in migrate, so profiles changes only
                    // on the event thread and only on success.
                    Ui.later(() -> {
                        profiles.add(np);
                        log.accept(Lang.t("Збірку перенесено: «") + np.name + "»");
                        dialog.dispose();
                        onDone.accept(np);
                    });
                } catch (IOException | RuntimeException e) {
                    // Some exceptions carry no message; toString then supplies at least the class
                    // name.
                    String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                    log.accept(Lang.t("Не вдалося перенести збірку: ") + msg);
                    // Re-enables the button and resets the bar so the user can change the choice
                    // and retry; the error is shown in the danger colour.
                    Ui.later(() -> {
                        going[0] = false;
                        go.setOn(true);
                        bar.idle();
                        status.setForeground(Theme.DANGER);
                        status.setText(msg);
                    });
                }
            }, "migrate");
            t.setDaemon(true);
            t.start();
        });
        dialog.setVisible(true);
    }

    /** Робить нову збірку (ще не додану); моди без версії під нову гру перелічує в журналі. */
    static Profile migrate(Profile p, Profiles profiles, Settings settings, LoaderKind kind, String mc, LoaderVersion b,
                           Consumer<String> status, Consumer<String> log) throws IOException {
        // The source is the old profile's resolved game folder; only enabled mods are considered.
        Path from = p.resolvedDir(settings);
        List<ModFile> mods = new ArrayList<>();
        for (ModFile m : InstalledMods.list(from)) if (m.enabled) mods.add(m);
        Map<String, Modrinth.Version> updates = Map.of();
        // The lookup is skipped for vanilla or when no mods are enabled, which leaves updates
        // empty: a vanilla migration installs no mods and reports none as missing.
        if (!mods.isEmpty() && kind != LoaderKind.VANILLA) {
            status.accept(Lang.t("Шукаємо моди під ") + mc + "…");
            List<String> hashes = new ArrayList<>();
            for (ModFile m : mods) hashes.add(m.sha1());
            // Mods are matched by the SHA-1 of each jar against the target version and the loader
            // names for this kind.
            updates = Modrinth.updates(hashes, mc, Modrinth.loaders(kind));
        }

        // The name gets the target appended, e.g. "Survival" moved to 1.21 becomes "Survival ·
        // 1.21"; versionId is built by the same helper the new-profile dialog uses.
        Profile np = p.duplicate();
        np.name = p.name + " · " + mc;
        np.loaderVersion = b == null ? "" : b.id();
        np.versionId = NewProfileDialog.versionId(kind, mc, b);
        np.gameDir = "";
        Path to = profiles.isolatedDirFor(np);
        np.gameDir = to.toString();
        // The target directory must exist before anything is copied into it.
        Files.createDirectories(to);
        status.accept(Lang.t("Копіюємо світи й налаштування…"));
        // Each carried entry is copied only if it exists in the old folder and not yet in the new
        // one.
        for (String name : CARRY) copy(from.resolve(name), to.resolve(name));

        List<String> missing = new ArrayList<>();
        for (ModFile m : mods) {
            // Uses the lowercased hash as the key; a mod with no entry has no build for the
            // target.
            Modrinth.Version v = updates.get(m.sha1().toLowerCase(java.util.Locale.ROOT));
            if (v == null) {
                if (kind != LoaderKind.VANILLA) missing.add(m.title);
                continue;
            }
            status.accept(Lang.t("Ставимо ") + m.title + " " + v.number());
            // Installs into the new folder only; old mod jars are never copied because the mods
            // folder is not in CARRY.
            ModInstall.install(to, Modrinth.MOD, v);
        }
        // Missing mods are reported once, as a comma-separated list, and do not stop the
        // migration.
        if (!missing.isEmpty())
            log.accept(Lang.t("Без версії під ") + mc + Lang.t(" лишилися моди: ") + String.join(", ", missing));
        return np;
    }

    /**
     * The walk is pre-order, so each directory is created before the files inside it. For a single
     * file such as options.txt, the walk yields only that file, relativize gives an empty path and
     * dest is the target itself.
     */
    private static void copy(Path from, Path to) throws IOException {
        if (!Files.exists(from) || Files.exists(to)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.toList()) {
                Path dest = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(dest);
                else Files.copy(f, dest, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    /**
     * & is replaced first; replacing it afterwards would turn the freshly produced &lt; into
     * &amp;lt;. For example, "A<B & C" becomes "A&lt;B &amp; C".
     */
    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
