/*
 * Builds the assistant's tools, each a Conversation.Tool that pairs a name and a model-facing
 * description with a JSON parameter schema (assembled by obj, str and num) and a handler that
 * turns the parsed arguments into a plain-text answer. Read tools query launcher state, the
 * Modrinth catalogue, loader lists, installed mods and game logs. The three tools that change
 * things (install_mod, disable_mod, set_memory) follow one order: locate the target, call
 * Confirm.ask, make the change only on approval, then run the optional onChanged callback.
 * Handlers report failures and declines as text rather than exceptions, except I/O errors from log
 * reading, which propagate.
 */
package renvotor.core.ai;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import renvotor.core.Dirs;
import renvotor.core.GameRunner;
import renvotor.core.Profile;
import renvotor.core.Profiles;
import renvotor.core.Settings;
import renvotor.core.VersionEntry;
import renvotor.core.VersionIndex;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.LoaderVersion;
import renvotor.core.loaders.Loaders;
import renvotor.core.mods.InstalledMods;
import renvotor.core.mods.ModFile;
import renvotor.core.mods.ModInstall;
import renvotor.core.mods.ModScan;
import renvotor.core.mods.Modrinth;
import renvotor.core.server.ServerInstance;
import renvotor.core.server.Servers;
import renvotor.core.stats.Mods;
import renvotor.core.sys.Forecast;
import renvotor.core.sys.Requirements;
import renvotor.core.sys.Sys;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.OS;

/**
 * The assistant's tool catalogue. Changes are confirmed by the user first; reads need nothing.
 */
public final class Tools {

    /**
     * Callback the changing tools use to get the user's approval; a false return makes the handler
     * skip the change and return a decline message to the model.
     */
    @FunctionalInterface
    public interface Confirm {
        boolean ask(String title, String message);
    }

    private Tools() {}

    /**
     * Reads the arguments as triples of property name, schema and required flag, e.g. obj("query",
     * str(..), true, "loader", str(..), false) gives properties query and loader with required
     * ["query"]. A trailing incomplete triple is ignored by the i + 2 bound, a wrongly typed
     * element throws ClassCastException, and obj() yields an empty object schema with an empty
     * required array.
     */
    private static Json obj(Object... pairs) {
        Json props = Json.object();
        List<String> required = new ArrayList<>();
        for (int i = 0; i + 2 < pairs.length; i += 3) {
            props.put((String) pairs[i], (Json) pairs[i + 1]);
            if ((Boolean) pairs[i + 2]) {
                required.add((String) pairs[i]);
            }
        }
        Json req = Json.array();
        for (String r : required) {
            req.add(r);
        }
        return Json.object()
                .put("type", "object")
                .put("properties", props)
                .put("required", req);
    }

    /**
     * Schema leaf for a free-text argument; the description is what the model reads to decide what
     * to pass.
     */
    private static Json str(String description) {
        return Json.object().put("type", "string").put("description", description);
    }

    /**
     * Schema leaf for a whole-number argument, read back by handlers with asInt.
     */
    private static Json num(String description) {
        return Json.object().put("type", "integer").put("description", description);
    }

    // ---------------------------------------------------------------------------------- read state

    public static Conversation.Tool launcherState(Profiles profiles, Servers servers, Settings settings,
                                                  VersionIndex versions) {
        return new Conversation.Tool("get_launcher_state",
                "Returns the current state of RenvoTor on this computer: hardware (CPU cores, RAM, "
                + "free disk, OS), the user's builds (profiles) with loader, game version, mod count "
                + "and allocated memory, their Minecraft servers, installed game versions, and system "
                + "requirement checks for each. Call this before giving advice that depends on the "
                + "user's setup.",
                obj(),
                args -> state(profiles, servers, settings, versions));
    }

    /**
     * One snapshot is taken up front and handed to every requirement check, so all builds and
     * servers are judged against the same free RAM and disk figures.
     */
    public static String state(Profiles profiles, Servers servers, Settings settings, VersionIndex versions) {
        Sys.Snapshot mem = Sys.quick(settings.resolvedGameDir());
        StringBuilder b = new StringBuilder();
        b.append("Computer: ").append(machine(mem)).append("\n");
        b.append("Launcher default memory for games: ").append(Forecast.gb(settings.ramMb)).append("\n\n");
        b.append("Builds (").append(profiles.all().size()).append("):\n");
        for (Profile p : profiles.sorted()) {
            b.append(Requirements.forProfile(p, settings, mem).plain());
        }
        // Servers and versions may be null; their sections are then left out of the report.
        if (servers != null) {
            b.append("\nServers (").append(servers.all().size()).append("):\n");
            for (ServerInstance s : servers.sorted()) {
                b.append(Requirements.forServer(s, mem).plain())
                        .append("  running: ").append(servers.isRunning(s.id)).append('\n');
            }
        }
        // Only entries flagged as installed are listed, and the text reads "none" when there are
        // none.
        if (versions != null) {
            b.append("\nInstalled game versions: ");
            List<String> installed = new ArrayList<>();
            for (VersionEntry v : versions.all()) {
                if (v.installed()) {
                    installed.add(v.id());
                }
            }
            b.append(installed.isEmpty() ? "none" : String.join(", ", installed));
            // The latest-release line is added only when the index knows a non-blank release id.
            if (!versions.latestRelease().isBlank()) {
                b.append("\nLatest Minecraft release: ").append(versions.latestRelease());
            }
        }
        return b.toString();
    }

    /**
     * The CPU name comes from the PROCESSOR_IDENTIFIER environment variable, which is usually
     * absent outside Windows; the parenthesised name is then left out.
     */
    public static String machine(Sys.Snapshot mem) {
        String cpu = System.getenv("PROCESSOR_IDENTIFIER");
        return mem.cores() + " CPU threads" + (cpu == null ? "" : " (" + cpu + ")")
                + ", RAM " + Forecast.gb(mem.totalRamMb()) + " total / " + Forecast.gb(mem.freeRamMb()) + " free"
                + ", disk " + Forecast.gb((int) Math.min(Integer.MAX_VALUE, mem.diskFreeMb())) + " free"
                + ", " + System.getProperty("os.name", "") + " " + OS.ARCH;
    }

    // ------------------------------------------------------------------------ Modrinth primitives

    public static Conversation.Tool searchMods(String defaultVersion, List<String> defaultLoaders) {
        return new Conversation.Tool("search_mods",
                "Search the Modrinth catalog. Returns up to 8 projects with id, slug, title, "
                + "downloads and a short description. Filter by game version and loader so results "
                + "actually work for the build. The catalog only understands English and matches "
                + "projects containing EVERY word of the query, so search one idea at a time with "
                + "1-2 English words or a mod name, translating the user's words (e.g. 'minimap', "
                + "'guns', 'vehicles', 'dungeons'). A list of words finds nothing. "
                + "type: mod (default), resourcepack, shader, modpack.",
                obj("query", str("One idea: 1-2 English words or a mod name, e.g. 'minimap' or 'sodium'"), true,
                        "game_version", str("Minecraft version like 1.21.1; empty for any"), false,
                        "loader", str("fabric, quilt, forge or neoforge; empty for any"), false,
                        "type", str("mod | resourcepack | shader | modpack"), false),
                args -> {
                    // An omitted game_version falls back to the build's version passed in at
                    // creation, and a null default becomes "" so the search is unfiltered by
                    // version.
                    String version = args.get("game_version").string(defaultVersion == null ? "" : defaultVersion);
                    String loaderName = args.get("loader").string("");
                    // An explicit loader replaces the default list with that single name
                    // lowercased; a blank one keeps the defaults, or no loader filter when the
                    // defaults are null.
                    List<String> loaders = loaderName.isBlank() ? (defaultLoaders == null ? List.of() : defaultLoaders)
                            : List.of(loaderName.toLowerCase(Locale.ROOT));
                    String type = args.get("type").string("mod");
                    String query = args.get("query").string("");
                    // First attempt: the whole query with all filters, up to 8 hits; any hit ends
                    // the search here.
                    List<Modrinth.Hit> hits = Modrinth.search(query, type, version, loaders, 8);
                    if (!hits.isEmpty()) {
                        return hitList(hits);
                    }
                    // Non-ASCII queries skip the relaxation steps and tell the model to translate;
                    // an empty query counts as ASCII and goes on.
                    if (!query.matches("[\\p{ASCII}]*")) {
                        return "No results: the catalog only understands English. Translate the "
                                + "request into short English keywords (e.g. 'minimap', 'tech', "
                                + "'magic') and search again.";
                    }
                    // progressive relaxation for English queries: (1) separate words, (2) drop the version
                    List<String> words = new ArrayList<>();
                    // Splits on commas, semicolons and whitespace, lowercases, drops one-character
                    // pieces and repeats, e.g. "Guns, guns a vehicles" gives [guns, vehicles].
                    for (String w : query.split("[,;\\s]+")) {
                        if (w.length() > 1 && !words.contains(w.toLowerCase(Locale.ROOT))) {
                            words.add(w.toLowerCase(Locale.ROOT));
                        }
                    }
                    // Per-word retries run only for two or more words, cap at the first 5 words
                    // and 3 hits each, and keep the version and loader filters; words with no hits
                    // get no section.
                    if (words.size() > 1) {
                        StringBuilder separate = new StringBuilder();
                        for (String w : words.subList(0, Math.min(words.size(), 5))) {
                            List<Modrinth.Hit> again = Modrinth.search(w, type, version, loaders, 3);
                            if (!again.isEmpty()) {
                                separate.append("== ").append(w).append(" ==\n").append(hitList(again));
                            }
                        }
                        if (!separate.isEmpty()) {
                            return "No project matches all these words together (the catalog needs "
                                    + "every word). Results for each word separately:\n" + separate;
                        }
                    }
                    // Last retry drops both filters but uses the full query, and only when a
                    // filter was applied, so an unfiltered miss is not searched twice.
                    if (!version.isBlank() || !loaders.isEmpty()) {
                        List<Modrinth.Hit> anyVersion = Modrinth.search(query, type, "", List.of(), 5);
                        if (!anyVersion.isEmpty()) {
                            // With version 1.21.1 and loaders [fabric] this reads "Nothing for
                            // Minecraft 1.21.1 fabric."; with a blank version the version part is
                            // omitted.
                            return "Nothing for "
                                    + (version.isBlank() ? "" : "Minecraft " + version + " ")
                                    + String.join("/", loaders)
                                    + ". These exist for other versions or loaders (check one with "
                                    + "check_mod_version, or pick another game version):\n"
                                    + hitList(anyVersion);
                        }
                    }
                    // Reached when every attempt came back empty, including a multi-word query
                    // whose separate words found nothing.
                    return "No results for '" + query + "'. Try a different single English word or "
                            + "a known mod name; if a few different searches find nothing, move on "
                            + "without it.";
                });
    }

    /**
     * Flattens newlines to spaces and trims, then cuts at 100 chars plus an ellipsis, so a
     * 150-char description becomes its first 100 chars followed by "…".
     */
    private static String shorten(String s) {
        String flat = s.replace('\n', ' ').trim();
        return flat.length() > 100 ? flat.substring(0, 100) + "\u2026" : flat;
    }

    /**
     * One line per hit with both id and slug, either of which check_mod_version and install_mod
     * accept as the project argument.
     */
    private static String hitList(List<Modrinth.Hit> hits) {
        StringBuilder b = new StringBuilder();
        for (Modrinth.Hit h : hits) {
            b.append("- ").append(h.title()).append(" [id ").append(h.projectId())
                    .append(", slug ").append(h.slug()).append("] ")
                    .append(h.downloads()).append(" downloads — ").append(shorten(h.description()))
                    .append('\n');
        }
        return b.toString();
    }

    public static Conversation.Tool modVersion() {
        return new Conversation.Tool("check_mod_version",
                "Check whether a Modrinth project has a build for a given Minecraft version and loader. "
                + "Returns the best matching version with its required dependencies, or says there is none.",
                obj("project", str("Project id or slug"), true,
                        "game_version", str("Minecraft version, e.g. 1.21.1"), true,
                        "loader", str("fabric, quilt, forge or neoforge"), true),
                args -> {
                    // The loader is lowercased before the lookup; a blank loader passes an empty
                    // list to Modrinth.best.
                    String loader = args.get("loader").string("").toLowerCase(Locale.ROOT);
                    Modrinth.Version v = Modrinth.best(args.get("project").string(""),
                            args.get("game_version").string(""),
                            loader.isBlank() ? List.of() : List.of(loader));
                    // A null result from Modrinth.best is the only case reported as having no
                    // compatible build.
                    if (v == null) {
                        return "No compatible build for this version and loader.";
                    }
                    StringBuilder b = new StringBuilder("Compatible: ").append(v.name())
                            .append(" (").append(v.number()).append(", ").append(v.channel()).append(")")
                            .append(", file ").append(v.file().name());
                    List<String> required = new ArrayList<>();
                    // Only required dependencies with a non-blank project id are listed; optional
                    // ones and those without a project id are left out.
                    for (Modrinth.Dependency d : v.dependencies()) {
                        if (d.required() && !d.projectId().isBlank()) {
                            required.add(d.projectId());
                        }
                    }
                    if (!required.isEmpty()) {
                        b.append(". Required dependencies (installed automatically): ")
                                .append(String.join(", ", required));
                    }
                    return b.toString();
                });
    }

    public static Conversation.Tool gameVersions(VersionIndex versions) {
        return new Conversation.Tool("list_game_versions",
                "List recent Minecraft release versions known to the launcher, newest first.",
                obj(),
                args -> {
                    // Collects release ids in the index's own order, stopping after 40; the size
                    // check follows the add, so the list holds at most 40.
                    List<String> out = new ArrayList<>();
                    for (VersionEntry v : versions.all()) {
                        if (v.isRelease()) {
                            out.add(v.id());
                        }
                        if (out.size() >= 40) {
                            break;
                        }
                    }
                    // An empty list is reported as a not-yet-loaded index instead of an empty
                    // answer.
                    return out.isEmpty() ? "Version list is not loaded yet (offline?)." : String.join(", ", out);
                });
    }

    public static Conversation.Tool loaderVersions() {
        return new Conversation.Tool("list_loader_versions",
                "List available versions of a mod loader for a Minecraft version (newest first, stable "
                + "marked). Use it to confirm a loader exists for the chosen game version.",
                obj("loader", str("fabric, quilt, forge or neoforge"), true,
                        "game_version", str("Minecraft version"), true),
                args -> {
                    // Vanilla is rejected along with unknown names, since it has no loader
                    // versions to list.
                    LoaderKind kind = loaderOf(args.get("loader").string(""));
                    if (kind == null || kind == LoaderKind.VANILLA) {
                        return "Unknown loader.";
                    }
                    List<LoaderVersion> versions = Loaders.list(kind, args.get("game_version").string(""));
                    if (versions.isEmpty()) {
                        return "No " + kind.title + " builds for this game version.";
                    }
                    StringBuilder b = new StringBuilder();
                    int n = 0;
                    // Prints at most 8 versions; n is incremented after each line is appended, so
                    // the eighth line is written before the break. A version can carry both the
                    // beta and the recommended tag.
                    for (LoaderVersion v : versions) {
                        b.append(v.id()).append(v.stable() ? "" : " (beta)")
                                .append(v.recommended() ? " (recommended)" : "").append('\n');
                        if (++n >= 8) {
                            break;
                        }
                    }
                    return b.toString();
                });
    }

    /**
     * Trims and lowercases first, so " Fabric " maps to FABRIC and a blank string maps to VANILLA;
     * null and unrecognised names give null, which callers must treat as unknown.
     */
    public static LoaderKind loaderOf(String s) {
        if (s == null) {
            return null;
        }
        return switch (s.trim().toLowerCase(Locale.ROOT)) {
            case "fabric" -> LoaderKind.FABRIC;
            case "quilt" -> LoaderKind.QUILT;
            case "forge" -> LoaderKind.FORGE;
            case "neoforge" -> LoaderKind.NEOFORGE;
            case "vanilla", "none", "" -> LoaderKind.VANILLA;
            default -> null;
        };
    }

    // -------------------------------------------------------------------------------- game logs

    public static Conversation.Tool gameLog(Supplier<String> liveProvider) {
        return new Conversation.Tool("read_game_log",
                "Read the Minecraft game output. source=last_session reads the log file of the most "
                + "recent game launch (works after the game closed); source=live reads what the "
                + "launcher console shows right now (use while the game is running, e.g. when it "
                + "lags or spams errors). Returns the last N lines. Performance samples of the "
                + "running game appear as '[TCLPERF] fps=.. heapUsed=.. heapMax=.. cpu=.. gcMs=..'.",
                obj("source", str("last_session | live"), false,
                        "lines", num("How many last lines, 50-800 (default 250)"), false),
                args -> {
                    // Clamps the requested count to 50..800 with 250 as default, e.g. 20 becomes
                    // 50 and 5000 becomes 800.
                    int n = Math.max(50, Math.min(LOG_MAX_LINES, args.get("lines").asInt(250)));
                    String source = args.get("source").string("last_session");
                    // Live output is used only when a provider exists; without one, source=live
                    // falls through to the saved log file.
                    if ("live".equals(source) && liveProvider != null) {
                        return "Launcher console (last " + n + " lines):\n" + tail(liveProvider.get(), n);
                    }
                    Path logsDir = Dirs.root().resolve("logs");
                    Path newest = null;
                    if (Files.isDirectory(logsDir)) {
                        // Of the files GameRunner accepts as game logs, the one whose name sorts
                        // last is taken as the most recent.
                        try (Stream<Path> st = Files.list(logsDir)) {
                            // The launcher's own files only: the game's latest.log here may be another pack's.
                            newest = st.filter(GameRunner::isGameLog)
                                    .max(Comparator.comparing(p -> p.getFileName().toString()))
                                    .orElse(null);
                        }
                    }
                    // With no saved log, the launcher console is the fallback when a provider
                    // exists; otherwise the message points to the logging setting.
                    if (newest == null) {
                        return liveProvider == null
                                ? "No game logs yet (logging may be disabled in settings)."
                                : "No saved game logs. Launcher console:\n" + tail(liveProvider.get(), n);
                    }
                    // Reads the whole file as UTF-8 before tailing; an I/O failure here or in the
                    // directory listing propagates out of the handler.
                    String content = new String(Files.readAllBytes(newest), StandardCharsets.UTF_8);
                    return "Log file " + newest.getFileName() + " (last " + n + " lines):\n" + tail(content, n);
                });
    }

    /**
     * Upper bound for the lines argument of read_game_log.
     */
    private static final int LOG_MAX_LINES = 800;

    /** Last lines of the text, with perf samples compressed to keep the context small. */
    static String tail(String text, int lines) {
        // Null text yields an empty string rather than an exception.
        if (text == null) {
            return "";
        }
        // Splits on any line-break sequence, so CRLF and LF logs are handled alike.
        String[] all = text.split("\\R");
        List<String> out = new ArrayList<>();
        int perfSeen = 0;
        // Walks from the end so the newest lines are kept, stopping once the requested count is
        // collected.
        for (int i = all.length - 1; i >= 0 && out.size() < lines; i--) {
            String line = all[i];
            if (line.contains("[TCLPERF]")) {
                // Counts perf samples from the newest: the 1st, 16th, 31st and so on are kept, so
                // 30 trailing samples shrink to 2; dropped samples do not count toward the line
                // limit.
                if (perfSeen++ % 15 != 0) {
                    continue; // keep every 15th perf sample
                }
            }
            out.add(line);
        }
        // Restores chronological order after the backward walk.
        Collections.reverse(out);
        return String.join("\n", out);
    }

    // ---------------------------------------------------------------------------- mod install

    public static Conversation.Tool installedMods(Path modsDir) {
        return new Conversation.Tool("list_installed_mods",
                "List the mods currently in this build's mods folder: title, mod id, version, file "
                + "name, enabled or disabled.",
                obj(),
                args -> {
                    // The folder is listed again on every call, so the answer reflects installs
                    // and disables made during the conversation.
                    List<ModFile> mods = InstalledMods.list(modsDir);
                    if (mods.isEmpty()) {
                        return "The mods folder is empty.";
                    }
                    StringBuilder b = new StringBuilder();
                    for (ModFile m : mods) {
                        b.append("- ").append(m.title).append(" (id ").append(m.modId)
                                .append(", ").append(m.version).append(", file ").append(m.fileName())
                                .append(")").append(m.enabled ? "" : " DISABLED").append('\n');
                    }
                    return b.toString();
                });
    }

    public static Conversation.Tool installMod(Profile profile, Settings settings, Confirm confirm,
                                               Runnable onChanged) {
        // The build's directory is resolved once when the tool is built, and every call installs
        // into that path.
        Path modsDir = profile.resolvedDir(settings);
        return new Conversation.Tool("install_mod",
                "Install a project from Modrinth into this build together with its required "
                + "dependencies. The user is asked to confirm first. Use search_mods to find the "
                + "project id.",
                obj("project", str("Modrinth project id or slug"), true,
                        "title", str("Human-readable project title for the confirmation"), true,
                        "type", str("mod (default), resourcepack or shader"), false),
                args -> {
                    String type = args.get("type").string("mod");
                    String ver = InstalledMods.gameVersion(profile);
                    // Loader filtering applies only to mods; resource packs and shaders are
                    // matched by game version alone.
                    List<String> loaders = "mod".equals(type) ? Modrinth.loaders(profile.loaderKind()) : List.of();
                    Modrinth.Version v = Modrinth.best(args.get("project").string(""), ver, loaders);
                    if (v == null) {
                        return "No compatible build of this project for " + ver + ".";
                    }
                    // Project ids already in the build are gathered for mods only and passed to
                    // installAll, which receives the same set alongside the chosen version; for
                    // other types the set stays empty.
                    Set<String> present = new LinkedHashSet<>();
                    if ("mod".equals(type)) {
                        present.addAll(ModScan.of(InstalledMods.list(modsDir), ver, loaders).projects());
                        // Stops before asking the user when the chosen project itself is already
                        // among the scanned projects.
                        if (present.contains(v.projectId())) {
                            return "This mod is already installed in the build.";
                        }
                    }
                    // The confirmation falls back to the version's name when the model gave no
                    // title.
                    String title = args.get("title").string(v.name());
                    if (!confirm.ask(Lang.t("Встановити з каталогу?"),
                            title + "  (" + v.number() + ")\n" + Lang.t("у збірку «")
                                    + profile.name + "»")) {
                        return "The user declined the installation.";
                    }
                    // Installs the chosen version into the build folder with the game version,
                    // loaders and present set gathered above; the result lists what was added and
                    // which dependencies were missed.
                    ModInstall.Result result = ModInstall.installAll(modsDir, v, type, ver, loaders, present, null);
                    // The callback runs after any approved install, including one that added
                    // nothing.
                    if (onChanged != null) {
                        onChanged.run();
                    }
                    // Missing dependencies are reported to the model next to the added files
                    // rather than failing the call.
                    return "Installed: " + String.join(", ", result.added())
                            + (result.missed().isEmpty() ? "" : ". Could not find dependencies: "
                                    + String.join(", ", result.missed()));
                });
    }

    public static Conversation.Tool disableMod(Path modsDir, Confirm confirm, Runnable onChanged) {
        return new Conversation.Tool("disable_mod",
                "Disable a mod in this build by renaming its jar to .disabled (reversible). The user "
                + "is asked to confirm first. Pass the mod name as shown by list_installed_mods "
                + "(title, id or file name).",
                obj("mod", str("Mod title, id or file name"), true),
                args -> {
                    String needle = args.get("mod").string("");
                    List<ModFile> mods = InstalledMods.list(modsDir);
                    String found = null;
                    // Builds a normalised name to compare with, appending .jar when absent so
                    // "sodium" and "sodium.jar" normalise the same way.
                    String want = Mods.name(needle.endsWith(".jar") ? needle : needle + ".jar");
                    for (ModFile m : mods) {
                        // Only enabled mods match, by file name, mod id or title
                        // case-insensitively, or by normalised name; the loop does not break, so
                        // the last match in list order wins.
                        if (m.enabled && (m.fileName().equalsIgnoreCase(needle)
                                || m.modId.equalsIgnoreCase(needle)
                                || m.title.equalsIgnoreCase(needle)
                                || Mods.name(m.fileName()).equalsIgnoreCase(want))) {
                            found = Mods.name(m.fileName());
                        }
                    }
                    if (found == null) {
                        return "No enabled mod matches '" + needle + "'.";
                    }
                    // The dialog shows the text the model passed, not the matched file name.
                    if (!confirm.ask(Lang.t("Вимкнути мод?"),
                            needle + "\n" + Lang.t("Файл лишиться в теці з позначкою .disabled."))) {
                        return "The user declined.";
                    }
                    // Returns the number of files renamed, zero meaning nothing changed; the
                    // callback still runs either way.
                    int changed = Mods.disable(modsDir, found);
                    if (onChanged != null) {
                        onChanged.run();
                    }
                    return changed > 0 ? "Disabled " + changed + " file(s)." : "Could not rename the file (in use?).";
                });
    }

    // ---------------------------------------------------------------------------- settings

    public static Conversation.Tool setMemory(Profiles profiles, Servers servers, Confirm confirm,
                                              Runnable onChanged) {
        return new Conversation.Tool("set_memory",
                "Change how much RAM a build or a server gets. The user is asked to confirm first. "
                + "target is the exact build or server name from get_launcher_state.",
                obj("kind", str("build or server"), true,
                        "target", str("Exact name"), true,
                        "megabytes", num("New memory in MB, multiple of 512"), true),
                args -> {
                    String kind = args.get("kind").string("build");
                    String target = args.get("target").string("");
                    // Rounds to the nearest 512 MB with halves going up, then enforces 1024 MB
                    // minimum, e.g. 3000 becomes 3072, 700 becomes 1024, and a missing value
                    // becomes 1024.
                    int megabytes = Math.max(1024, (args.get("megabytes").asInt(0) + 256) / 512 * 512);
                    // Only "server" in any case selects servers; every other kind, including an
                    // omitted one, is treated as a build.
                    if ("server".equalsIgnoreCase(kind)) {
                        for (ServerInstance s : servers.all()) {
                            // Names match case-insensitively and the first match in list order is
                            // changed.
                            if (s.name.equalsIgnoreCase(target)) {
                                if (!confirm.ask(Lang.t("Змінити пам'ять сервера?"),
                                        s.name + ":  " + Forecast.gb(s.ramMb) + "  →  " + Forecast.gb(megabytes))) {
                                    return "The user declined.";
                                }
                                // The new value is saved right after the approved change, before
                                // the callback runs.
                                s.ramMb = megabytes;
                                servers.save();
                                if (onChanged != null) {
                                    onChanged.run();
                                }
                                return "Server memory set to " + megabytes + " MB (applies on next start).";
                            }
                        }
                        return "No server named '" + target + "'.";
                    }
                    // Build branch mirrors the server one but saves through profiles.
                    for (Profile p : profiles.all()) {
                        if (p.name.equalsIgnoreCase(target)) {
                            if (!confirm.ask(Lang.t("Змінити пам'ять збірки?"),
                                    p.name + ":  " + (p.ramMb > 0 ? Forecast.gb(p.ramMb) : Lang.t("типово"))
                                            + "  →  " + Forecast.gb(megabytes))) {
                                return "The user declined.";
                            }
                            p.ramMb = megabytes;
                            profiles.save();
                            if (onChanged != null) {
                                onChanged.run();
                            }
                            return "Build memory set to " + megabytes + " MB.";
                        }
                    }
                    return "No build named '" + target + "'.";
                });
    }
}
