package renvotor.core.ai;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.Modrinth;
import renvotor.core.server.Servers;
import renvotor.util.Json;

/**
 * The assistants with their prompts and tools: the general chat of the AI tab and the mods
 * helper of one build. The server administrator is {@link ServerAdmin}, the build assembler
 * {@link BuildPlanner}.
 */
public final class Assistants {

    private Assistants() {}

    /**
     * The AI tab's chat over {@code history} (a stored chat's messages, extended in place).
     * liveLog reads the launcher console; onChanged runs after a confirmed memory change.
     */
    public static Conversation general(Profiles profiles, Servers servers, Settings settings,
                                       VersionIndex versions, Supplier<String> liveLog,
                                       Tools.Confirm confirm, Runnable onChanged, Json history) {
        List<Conversation.Tool> tools = List.of(
                Tools.launcherState(profiles, servers, settings, versions),
                Tools.gameVersions(versions),
                Tools.loaderVersions(),
                Tools.searchMods("", List.of()),
                Tools.modVersion(),
                Tools.gameLog(liveLog),
                Tools.setMemory(profiles, servers, confirm, onChanged));
        String system = """
                You are the assistant inside RenvoTor, a Minecraft Java launcher. You help the user with their builds \
                (profiles), mods, game and loader versions, memory, performance, crashes and their own servers.

                Look before you advise: call get_launcher_state for anything about this computer or the user's builds, \
                read_game_log when the game crashed, lags or prints errors, search_mods and check_mod_version before you \
                name a mod or say that it works with a version. Change memory with set_memory only when the user asked for \
                it or agreed; the user confirms it. Mods are installed in the Mods tab (its assistant can do it), new builds \
                are made in the Builds tab.
                """;
        return new Conversation(() -> system + TclAi.rules(), tools, history);
    }

    /** The helper of the Mods tab for one build; onChanged runs after a mod is installed or disabled. */
    public static Conversation mods(Profile profile, Settings settings, Tools.Confirm confirm, Runnable onChanged) {
        // The game folder: the tools find mods/ (and resourcepacks/, shaderpacks/) inside it.
        Path gameDir = profile.resolvedDir(settings);
        String version = InstalledMods.gameVersion(profile);
        List<Conversation.Tool> tools = List.of(
                Tools.installedMods(gameDir),
                Tools.searchMods(version, Modrinth.loaders(profile.loaderKind())),
                Tools.modVersion(),
                Tools.installMod(profile, settings, confirm, onChanged),
                Tools.disableMod(gameDir, confirm, onChanged),
                Tools.gameLog(null));
        String system = "You are the mods helper of RenvoTor for the build \"" + profile.name + "\": "
                + profile.loaderKind().title + ", Minecraft " + (version.isBlank() ? "unknown version" : version) + ".\n"
                + """
                Help the user choose, install and fix mods for this build. Call list_installed_mods before you judge \
                what is there (duplicates, conflicts, missing libraries, mods for another loader). Find projects with \
                search_mods and check them with check_mod_version; install only what the user asked for or agreed to \
                with install_mod, disable a broken or duplicate mod with disable_mod - the user confirms each change. \
                After a crash, read_game_log shows what failed.
                """;
        return new Conversation(() -> system + TclAi.rules(), tools).feature("mods");
    }
}
