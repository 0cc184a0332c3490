package renvotor.ui;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Entry points to the file browser: open one file or many, save, and pick a folder.
 *  Every pick starts in the folder where the last pick landed. */
final class FilePicker {
    private FilePicker() {}

    /**
     * This is shared by every kind of pick and stays null until the first pick that returns
     * something.
     */
    private static Path lastDir;

    /** Open ONE file. Null if nothing was picked. */
    static Path open(Component anchor, String title, String... filters) {
        // Only the first picked path is returned.
        return first(pick(anchor, FileBrowser.Mode.OPEN, title, null, filters));
    }

    /** Open several files at once. Empty list if nothing was picked. */
    static List<Path> openMany(Component anchor, String title, String... filters) {
        return pick(anchor, FileBrowser.Mode.MANY, title, null, filters);
    }

    /** Open several files at once, without filters. */
    static List<Path> openManyMixed(Component anchor, String title) {
        return pick(anchor, FileBrowser.Mode.MIXED, title, null);
    }

    /** A file to write, with {@code suggested} as the proposed name. Null if nothing was picked. */
    static Path save(Component anchor, String title, String suggested) {
        return first(pick(anchor, FileBrowser.Mode.SAVE, title, suggested));
    }

    /** A folder, or with {@code allowFile} a file or folder. Null if nothing was picked. */
    static Path folder(Component anchor, String title, boolean allowFile) {
        return first(pick(anchor,
                allowFile ? FileBrowser.Mode.ANY : FileBrowser.Mode.FOLDER,
                title, null));
    }

    private static Path first(List<Path> paths) {
        return paths.isEmpty() ? null : paths.get(0);
    }

    private static List<Path> pick(Component anchor, FileBrowser.Mode mode, String title,
                                   String suggested, String... filters) {
        // An empty result leaves the remembered folder unchanged.
        List<Path> picked = FileBrowser.show(anchor, mode, title, lastDir, suggested, filters);
        if (!picked.isEmpty()) {
            // Only the first picked path decides where the next pick starts.
            Path chosen = picked.get(0);
            // a picked folder becomes the next start; otherwise its parent does
            lastDir = mode == FileBrowser.Mode.FOLDER || mode == FileBrowser.Mode.ANY && Files.isDirectory(chosen)
                    ? chosen : chosen.getParent();
        }
        return picked;
    }
}
