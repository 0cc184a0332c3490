package renvotor.ui;

import java.nio.file.Path;
import java.util.function.Consumer;

/** Відкриває теку (модів, світу чи бекапів) у вбудованому файловому менеджері поверх активного вікна. */
final class BackupsDialog {
    private BackupsDialog() {}

    static void open(Path dir, Consumer<String> log) {
        FolderDialog.show(null, dir, log);
    }
}
