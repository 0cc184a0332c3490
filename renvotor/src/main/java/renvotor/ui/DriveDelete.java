package renvotor.ui;

import java.awt.Window;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import renvotor.core.ProfileId;
import renvotor.core.Settings;
import renvotor.core.cloud.CloudSync;
import renvotor.core.drive.Drive;
import renvotor.core.drive.DrivePack;
import renvotor.util.Lang;

/**
 * Видалення паку з лаунчера та/або з Google Диска. Пак, скачаний з Диска з доступом
 * лише в профілі власника, можна видалити лише в цьому профілі.
 */
final class DriveDelete {

    /** Куди видаляти. */
    enum Where { LOCAL, DRIVE, BOTH }

    private DriveDelete() {}

    /** Маркер Google-Диск-паку, якщо він ваш (або null). */
    static DrivePack.Marker ours(CloudSync sync, Settings s, Path packDir, String folderName) {
        if (sync == null || !sync.signedIn() || packDir == null) return null;
        DrivePack.Marker m = DrivePack.marker(packDir, folderName);
        // A marker lacking either id is not treated as ours, because removal from Drive needs
        // both.
        if (m == null || m.id().isBlank() || m.driveId().isBlank()) return null;
        String cur = ProfileId.current(s);
        // A blank current profile never matches, and the owner comparison ignores case.
        return (!cur.isBlank() && cur.equalsIgnoreCase(m.owner())) ? m : null;
    }

    /** Чи заблоковано видалення: пак із Диска лише у профілі-власнику. */
    static boolean lockedOut(Window owner, Settings s, Path packDir, String folderName, String label) {
        DrivePack.Marker m = packDir == null ? null : DrivePack.marker(packDir, folderName);
        // Without a marker the pack is never locked. The dialog is shown only when the current
        // profile may not use the pack.
        if (m == null || m.usableBy(ProfileId.current(s))) return false;
        Dialogs.info(owner, Lang.t("Лише з профілем"),
                "«" + label + "»" + Lang.t(" скачано з Google Диска з доступом лише в профілі ")
                        + m.owner() + Lang.t(". Видалити можна, лише увійшовши в нього."));
        return true;
    }

    /** Текст про те, що пак доступний лише в профілі власника. */
    static String lockText(DrivePack.Marker m) {
        return Lang.t("Лише в профілі ") + m.owner() + Lang.t(": увійдіть у нього, щоб користуватися");
    }

    /** Звідки видаляти: з лаунчера, з Диска чи звідусіль; null — якщо скасовано. */
    static Where ask(Window owner, String title, String label) {
        String ans = Dialogs.choose(owner, title,
                "«" + label + "»" + Lang.t(" є і в лаунчері, і на Google Диску. Звідки прибрати?"),
                List.of(
                        new Dialogs.Choice(Lang.t("Лише з лаунчера"), Lang.t("на Диску лишиться — скачаєте звідти будь-коли")),
                        new Dialogs.Choice(Lang.t("Лише з Google Диска"), Lang.t("тут лишиться як є")),
                        new Dialogs.Choice(Lang.t("І там, і там"), Lang.t("зникне звідусіль"))));
        if (ans == null) return null;
        // Answers are matched against the same translated labels as the choices, so both must
        // change together. Any other non-null answer means BOTH.
        if (ans.equals(Lang.t("Лише з лаунчера"))) return Where.LOCAL;
        if (ans.equals(Lang.t("Лише з Google Диска"))) return Where.DRIVE;
        return Where.BOTH;
    }

    /** Видалити Диск-пак із хмари; після кожної гілки — onDone на UI-потоці. */
    static void fromDrive(Window owner, CloudSync sync, DrivePack.Marker m, Path packDir,
                          String folderName, String label,
                          Consumer<String> onInfo, Runnable onDone) {
        // The Drive call runs off the UI thread, and as a daemon the thread does not keep the
        // application running.
        Thread t = new Thread(() -> {
            try {
                new Drive(sync).remove(m.id(), m.driveId());
                // The marker is cleared only after removal succeeds, so a failed call leaves the
                // pack still linked to Drive.
                DrivePack.clearMarker(packDir, folderName);
                // onInfo is called on this worker thread, not on the UI thread.
                onInfo.accept(Lang.t("Прибрано з Диска: ") + label);
            } catch (Exception e) {
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                onInfo.accept(Lang.t("Google Диск: ") + msg);
                Ui.later(() -> Dialogs.info(owner, Lang.t("Google Диск"), msg));
            }
            if (onDone != null) Ui.later(onDone);
        }, "drive-delete");
        t.setDaemon(true);
        t.start();
    }
}
