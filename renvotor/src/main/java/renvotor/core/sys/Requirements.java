package renvotor.core.sys;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import renvotor.core.Profile;
import renvotor.core.Settings;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModFile;
import renvotor.core.server.ServerInstance;

/**
 * How one build or server fits this computer: what it is, how much memory it gets, and the
 * checks of that memory, the free disk and the processor against what its mods need. The text
 * is English, for the assistant (get_launcher_state); it only reads and never throws.
 */
public final class Requirements {

    /** Below this much free disk a build can't update or save worlds safely. */
    private static final long LOW_DISK_MB = 2048;
    /** What the system and the launcher keep for themselves. */
    private static final int SYSTEM_MB = 3072;

    private final String head;
    private final List<String> checks = new ArrayList<>();

    private Requirements(String head) {
        this.head = head;
    }

    public static Requirements forProfile(Profile p, Settings settings, Sys.Snapshot mem) {
        int mods = 0;
        try {
            for (ModFile m : InstalledMods.list(p.resolvedDir(settings))) if (m.enabled) mods++;
        } catch (RuntimeException ignored) {
            // a folder that can't be read counts as no mods
        }
        String game = InstalledMods.gameVersion(p);
        int ram = p.ramMb > 0 ? p.ramMb : settings.ramMb;
        return new Requirements("- Build \"" + p.name + "\": " + p.loaderKind().title
                + (p.loaderVersion.isBlank() ? "" : " " + p.loaderVersion)
                + ", Minecraft " + (game.isBlank() ? p.versionId : game)
                + ", " + mods + " mods, memory " + Forecast.gb(ram)
                + (p.ramMb > 0 ? "" : " (launcher default)")).check(ram, mods, "mods", mem);
    }

    public static Requirements forServer(ServerInstance s, Sys.Snapshot mem) {
        String folder = s.loaderKind().addonFolder();
        int addons = 0;
        try (Stream<Path> files = Files.list(s.path().resolve(folder))) {
            addons = (int) files.filter(f -> f.getFileName().toString().endsWith(".jar")).count();
        } catch (IOException | RuntimeException ignored) {
            // no folder yet: nothing installed
        }
        return new Requirements("- Server \"" + s.name + "\": " + s.loaderKind().title
                + (s.loaderVersion.isBlank() ? "" : " " + s.loaderVersion)
                + ", Minecraft " + s.versionId + ", " + addons + " " + folder
                + ", memory " + Forecast.gb(s.ramMb)).check(s.ramMb, addons, folder, mem);
    }

    private Requirements check(int ram, int addons, String what, Sys.Snapshot mem) {
        int need = Forecast.needMb(addons);
        if (ram < need)
            checks.add("too little memory: " + addons + " " + what + " want about " + Forecast.gb(need));
        if (mem.totalRamMb() > 0 && ram > mem.totalRamMb() - SYSTEM_MB)
            checks.add("too much memory: the computer has " + Forecast.gb(mem.totalRamMb())
                    + " and the system needs about 3 GB of it");
        if (mem.freeRamMb() > 0 && ram > mem.freeRamMb())
            checks.add("only " + Forecast.gb(mem.freeRamMb()) + " RAM is free right now: close other programs first");
        if (mem.diskFreeMb() >= 0 && mem.diskFreeMb() < LOW_DISK_MB)
            checks.add("low free disk: " + Forecast.gb((int) mem.diskFreeMb()));
        if (mem.cores() > 0 && mem.cores() < 4 && addons > 0)
            checks.add("only " + mem.cores() + " CPU threads: a modded game may stutter");
        return this;
    }

    /** One line about the build or server, then one indented line per check; ends with a newline. */
    public String plain() {
        StringBuilder b = new StringBuilder(head).append('\n');
        if (checks.isEmpty()) b.append("  fits this computer\n");
        for (String c : checks) b.append("  warning: ").append(c).append('\n');
        return b.toString();
    }
}
