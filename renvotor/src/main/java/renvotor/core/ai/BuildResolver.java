package renvotor.core.ai;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import renvotor.core.loaders.LoaderKind;
import renvotor.core.mods.Modrinth;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Turns a list of mods the AI asked for into a set that actually launches together.
 *
 * <p>Every request is checked against the catalog and against the mods' own files: the libraries
 * they need are added, anything that cannot work in this build is dropped, mods that replace the
 * same system are reduced to one, and versions that fit are picked. Every change is recorded, we
 * never drop a mod silently.
 *
 * <p>Libraries stay only while something in the build still needs them.
 */
public final class BuildResolver {

    /**
     * The declaration order of these constants decides the final sort and the conflict tie-break.
     * Reordering them changes which mod survives.
     */
    public enum Origin { REQUESTED, SHADER_LOADER, DEPENDENCY }
    public enum Kind { ADDED, REMOVED, NOTE }

    /** One entry of the compatibility report. */
    public record Change(Kind kind, String title, String why, String whyUser) {}

    /** What we hand to the resolver: a project the AI asked for. */
    public record Request(String projectId, String title, String type, String reason) {}

    /** A mod in the build, with everything we learned about it. */
    public static final class Entry {
        public final String projectId;
        public final Origin origin;
        public String slug = "";
        public String title;
        public String type;            // "mod" / "shader" / "resourcepack"
        public String reason;
        public Modrinth.Version version;
        /** Titles of the mods that need this one as a dependency (empty unless {@link Origin#DEPENDENCY}). */
        public final Set<String> neededBy = new LinkedHashSet<>();

        /**
         * rank is the 1-based position in the request list, and added mods inherit it. order is a
         * global insertion counter used as the last tie-break.
         */
        int rank;
        int order;
        JarMeta meta;
        boolean metaRead;
        /**
         * Project ids this entry relies on. reach() walks them for pruning and conflict cost.
         */
        final Set<String> needs = new LinkedHashSet<>();

        Entry(String projectId, Origin origin) {
            this.projectId = projectId;
            this.origin = origin;
        }

        public JarMeta meta() { return meta; }
    }

    /** The finished build. */
    public record Result(List<Entry> entries, List<Change> changes, List<JarMeta.Dep> loaderNeeds) {
        /** What the AI asked for and got in, in its own order. */
        public List<Entry> requested() {
            return entries.stream().filter(e -> e.origin != Origin.DEPENDENCY).toList();
        }

        /** Dependencies we added on the mods' behalf. */
        public List<Entry> libraries() {
            return entries.stream().filter(e -> e.origin == Origin.DEPENDENCY).toList();
        }

        /** Textual summary for the chat and the log. */
        public List<String> notes() {
            List<String> out = new ArrayList<>();
            for (Change c : changes) {
                out.add((c.kind() == Kind.ADDED ? "added " : c.kind() == Kind.REMOVED ? "removed " : "") + c.title() + ": " + c.why());
            }
            return out;
        }
    }

    // --- compatibility groups ---------------------------------------------------

    // Mods that replace the same system in different ways and cannot coexist.
    record Group(String key, String what, Set<String> slugs) {}

    static final List<Group> GROUPS = List.of(
            new Group("renderer", "the chunk renderer",
                    Set.of("sodium", "embeddium", "rubidium", "magnesium", "xenon", "celeritas", "vulkanmod", "canvas", "optifabric")),
            new Group("shaders", "shader loading",
                    Set.of("iris", "oculus", "optifabric")),
            new Group("lighting", "the lighting engine", Set.of("starlight", "phosphor", "scalablelux")),
            new Group("lithium", "the game-logic optimisations", Set.of("lithium", "canary", "radium")),
            new Group("dynlights", "dynamic lights",
                    Set.of("lambdynamiclights", "ryoamiclights", "sodium-dynamic-lights", "dynamiclights-reforged")),
            new Group("fabric-api", "the Fabric API", Set.of("fabric-api", "qsl")));

    // Shader packs cannot work without this loader.
    private static final Set<String> SHADER_LOADERS = Set.of("iris", "oculus");

    // Alternative names, aliases and packaging splits, mapped to the catalog slug.
    private static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("fabric", "fabric-api"),
            Map.entry("fabric-api", "fabric-api"),
            Map.entry("fabric-api-base", "fabric-api"),
            Map.entry("fabric-permissions-api-v0", "fabric-permissions-api"),
            Map.entry("architectury", "architectury-api"),
            Map.entry("cloth_config", "cloth-config"),
            Map.entry("cloth-config2", "cloth-config"),
            Map.entry("kotlinforforge", "kotlin-for-forge"),
            Map.entry("forgeconfigapiport", "forge-config-api-port"),
            Map.entry("owo", "owo-lib"),
            Map.entry("yet_another_config_lib_v3", "yacl"),
            Map.entry("yet-another-config-lib", "yacl"),
            Map.entry("puzzleslib", "puzzles-lib"),
            Map.entry("resourcefullib", "resourceful-lib"),
            Map.entry("resourcefulconfig", "resourceful-config"),
            Map.entry("bookshelf", "bookshelf-lib"),
            Map.entry("fzzy_config", "fzzy-config"),
            Map.entry("supermartijn642corelib", "supermartijn642s-core-lib"),
            Map.entry("supermartijn642configlib", "supermartijn642s-config-lib"),
            Map.entry("quilted_fabric_api", "qsl"),
            Map.entry("roughlyenoughitems", "rei"));

    private final CatalogSource src;
    private final String mc;
    private final LoaderKind loader;
    private final String loaderKey;
    private final List<String> loaders;
    private final boolean client;

    /**
     * Insertion order matters: it decides which provider wins an id and the order in which
     * conflicts are found.
     */
    private final Map<String, Entry> set = new LinkedHashMap<>();           // project id -> entry
    private final Map<String, String> banned = new LinkedHashMap<>();       // project id -> why it was removed (English)
    private final Map<String, String> bannedUser = new HashMap<>();        // project id -> why for the user, in the UI language
    private final List<Change> changes = new ArrayList<>();

    // Caches.
    private final Map<String, Project> projects = new HashMap<>();   // id and slug -> project
    private final Set<String> missingProjects = new LinkedHashSet<>();
    private final Map<String, List<Modrinth.Version>> versionCache = new HashMap<>();
    private final Map<String, Modrinth.Version> byVersionId = new HashMap<>();

    /** Requirements the mods' files place on the loader itself. */
    private final List<JarMeta.Dep> loaderNeeds = new ArrayList<>();

    /** What the catalog told us about a project. */
    record Project(String id, String slug, String title, String type, String clientSide, String serverSide) {}

    private int order;

    public BuildResolver(CatalogSource src, String mc, LoaderKind loader, boolean client) {
        this.src = src;
        this.mc = mc;
        this.loader = loader;
        // Lowercased loader name used to select the per-loader sections of jar metadata.
        this.loaderKey = loader.name().toLowerCase(Locale.ROOT);
        this.loaders = modLoaders(loader, mc);
        this.client = client;
    }

    /**
     * The catalog loader categories to search for this loader and game version.
     *
     * <p>NeoForge on 1.20.1 takes Forge builds as well, so both categories are searched there.
     */
    public static List<String> modLoaders(LoaderKind loader, String mc) {
        // On 1.20.1 NeoForge searches Forge builds too.
        if (loader == LoaderKind.NEOFORGE && "1.20.1".equals(mc)) return List.of("neoforge", "forge");
        return Modrinth.loaders(loader);
    }

    // --- entry point ------------------------------------------------------------

    public Result resolve(List<Request> requests) throws IOException {
        // One bulk request covers every requested project before the loop.
        prefetch(requests.stream().map(Request::projectId).toList());

        int rank = 0;
        for (Request r : requests) {
            rank++;
            Project p = project(r.projectId());
            // The catalog title wins unless it is blank.
            String title = p != null && !p.title().isBlank() ? p.title() : r.title();
            if (p == null) {
                change(Kind.REMOVED, r.title(), "not found in the Modrinth catalog",
                        Lang.t("не знайдено в каталозі Modrinth"));
                continue;
            }
            // Duplicates are matched by catalog id, so a slug and the id of the same project count
            // as one.
            if (set.containsKey(p.id())) {
                change(Kind.NOTE, title, "listed twice — kept once", null);
                continue;
            }
            String type = switch (p.type()) {
                case "mod" -> "mod";
                case "shader" -> "shader";
                case "resourcepack" -> "resourcepack";
                default -> null;
            };
            if (type == null) {
                change(Kind.REMOVED, title, "it is a " + p.type() + ", not a mod, shader or resource pack",
                        Lang.t("це не мод для збірки"));
                continue;
            }
            // Only mods are checked for side support, and only client builds drop server-only
            // mods.
            if (client && "mod".equals(type) && "unsupported".equals(p.clientSide())) {
                change(Kind.REMOVED, title, "server-only mod, this is a client build",
                        Lang.t("лише для сервера"));
                continue;
            }
            Modrinth.Version v = pick(p.id(), type);
            if (v == null) {
                change(Kind.REMOVED, title,
                        "no " + ("mod".equals(type) ? loader.title + " " : "") + "build for Minecraft " + mc,
                        noBuild(type));
                continue;
            }
            Entry e = new Entry(p.id(), Origin.REQUESTED);
            e.slug = p.slug();
            e.title = title;
            e.type = type;
            e.reason = r.reason();
            e.version = v;
            e.rank = rank;
            e.order = order++;
            set.put(p.id(), e);
        }

        expand();
        // Additions come first in the report, followed by removals and notes in the order they
        // happened.
        List<Change> added = new ArrayList<>();
        for (Entry e : set.values()) {
            if (e.origin == Origin.REQUESTED) continue;
            if (e.origin == Origin.DEPENDENCY) {
                // neededBy is recomputed from the final needs, so it lists only consumers still in
                // the set.
                e.neededBy.clear();
                for (Entry other : set.values()) {
                    if (other.needs.contains(e.projectId)) e.neededBy.add(other.title);
                }
                e.reason = Lang.t("Потрібен для ") + String.join(", ", e.neededBy);
                added.add(new Change(Kind.ADDED, e.title, "required by " + String.join(", ", e.neededBy), e.reason));
                continue;
            }
            added.add(new Change(Kind.ADDED, e.title, "the shader packs need it", e.reason));
        }
        List<Change> report = new ArrayList<>(added);
        report.addAll(changes);
        List<Entry> all = new ArrayList<>(set.values());
        // Sorted by origin, then by request rank, then by insertion order.
        all.sort((a, b) -> a.origin != b.origin ? a.origin.compareTo(b.origin)
                : a.rank != b.rank ? Integer.compare(a.rank, b.rank) : Integer.compare(a.order, b.order));
        return new Result(all, report, loaderNeeds);
    }

    // --- fixpoint ---------------------------------------------------------------

    private void expand() throws IOException {
        // Runs every step in turn until a whole round changes nothing, with at most 12 rounds. A
        // step that switches versions or removes a mod returns true so the others see its result
        // next round. The cap ends the loop even if a round still changed something.
        for (int guard = 0; guard < 12; guard++) {
            boolean changed = false;
            changed |= shaderLoader();
            changed |= catalogDependencies();
            changed |= jarChecks();
            changed |= conflicts();
            changed |= prune();
            if (!changed) return;
        }
    }

    /** Shader packs with no Iris/Oculus in the set: add one if it fits this build, otherwise drop the packs. */
    private boolean shaderLoader() throws IOException {
        // The loader takes the rank of the earliest shader pack, so it sorts and ties with that
        // pack.
        int rank = Integer.MAX_VALUE;
        for (Entry e : set.values()) {
            if ("shader".equals(e.type)) rank = Math.min(rank, e.rank);
        }
        if (rank == Integer.MAX_VALUE) return false;          // no shaders, nothing to do
        for (Entry e : set.values()) {
            // Any Iris or Oculus in the set counts, whether requested or added here.
            if (SHADER_LOADERS.contains(e.slug)) return false; // already here
        }
        // Iris is tried before Oculus. The first one that is not banned and has a fitting version
        // is added.
        for (String slug : List.of("iris", "oculus")) {
            Project p = project(slug);
            if (p == null || banned.containsKey(p.id())) continue;
            Modrinth.Version v = pick(p.id(), "mod");
            if (v == null) continue;
            Entry e = new Entry(p.id(), Origin.SHADER_LOADER);
            e.slug = p.slug();
            e.title = p.title();
            e.type = "mod";
            e.reason = Lang.t("Без нього шейдери не працюють");
            e.version = v;
            e.rank = rank;
            e.order = order++;
            set.put(p.id(), e);
            return true;
        }
        // Neither fits: drop every shader pack.
        for (Entry e : new ArrayList<>(set.values())) {
            if ("shader".equals(e.type)) {
                remove(e, "neither Iris nor Oculus works in this build for " + loader.title + " " + mc,
                        Lang.t("шейдерам потрібен Iris чи Oculus, а їх немає для цієї версії"));
            }
        }
        // At least one pack existed (rank was set), so at least one was removed.
        return true;
    }

    /** Required dependencies the catalog declares: fetch the dependency, or drop whatever needs it. */
    private boolean catalogDependencies() throws IOException {
        boolean changed = false;
        Deque<Entry> queue = new ArrayDeque<>();
        for (Entry e : set.values()) if ("mod".equals(e.type)) queue.add(e);
        while (!queue.isEmpty()) {
            Entry e = queue.poll();
            // An entry may have been removed after it was queued.
            if (!set.containsKey(e.projectId)) continue;       // dropped along the way
            List<String> prime = new ArrayList<>();
            for (Modrinth.Dependency d : e.version.dependencies()) {
                if (d.required() && !d.projectId().isBlank()) prime.add(d.projectId());
            }
            // One bulk catalog request for all of this version's required dependencies, before the
            // lookups below.
            prefetch(prime);
            for (Modrinth.Dependency d : e.version.dependencies()) {
                if (!d.required()) continue;
                String id = target(d);
                // A dependency that points at its own project is ignored.
                if (id == null || id.equals(e.projectId)) continue;
                // The need is recorded before the set is checked, so reach() and prune() keep an
                // existing dependency alive.
                e.needs.add(id);
                if (set.containsKey(id)) continue;
                Project dep = project(id);
                String name = dep == null ? id : dep.title();
                // A banned dependency takes its consumer down rather than coming back. The break
                // stops because e has left the set.
                if (banned.containsKey(id)) {
                    remove(e, "it needs " + name + ", which was removed (" + banned.get(id) + ")",
                            Lang.t("потребує ") + name + Lang.t(", а його довелося прибрати"));
                    changed = true;
                    break;
                }
                Modrinth.Version v = dependencyVersion(d, id);
                if (dep == null || v == null) {
                    remove(e, "it needs " + name + ", which has no " + loader.title + " " + mc + " build",
                            Lang.t("потребує ") + name + Lang.t(", а його немає для цієї версії"));
                    changed = true;
                    break;
                }
                Entry de = new Entry(dep.id(), Origin.DEPENDENCY);
                de.slug = dep.slug();
                de.title = dep.title();
                de.type = "mod";
                de.version = v;
                // The library inherits its consumer's rank, so it sorts and loses ties alongside
                // it.
                de.rank = e.rank;
                de.order = order++;
                set.put(dep.id(), de);
                // Queued so its own required dependencies are resolved in this same pass.
                queue.add(de);
                changed = true;
            }
        }
        return changed;
    }

    /** The project a catalog dependency points at: by id, or by the version's project. */
    private String target(Modrinth.Dependency d) throws IOException {
        if (!d.projectId().isBlank()) {
            Project p = project(d.projectId());
            // An id the catalog does not know is passed through unchanged. project(id) then
            // returns null and the consumer is removed.
            return p == null ? d.projectId() : p.id();
        }
        if (d.versionId().isBlank()) return null;
        Modrinth.Version v = version(d.versionId());
        return v == null ? null : v.projectId();
    }

    /** The exact pinned version when there is one and it fits, the best of the catalog otherwise. */
    private Modrinth.Version dependencyVersion(Modrinth.Dependency d, String projectId) throws IOException {
        if (!d.versionId().isBlank()) {
            Modrinth.Version pinned = version(d.versionId());
            // A pinned version is used only when it fits this game version and loader. Otherwise
            // the normal pick applies.
            if (pinned != null && pinned.fits(mc, loaders)) return pinned;
        }
        return pick(projectId, "mod");
    }

    // --- jar-level checks -------------------------------------------------------

    /** Ids every build provides without a jar of its own. */
    private static final Set<String> COMMON_BUILT_IN = Set.of("minecraft", "java", "mixinextras");
    /** How many other versions of a project are tried before giving up on it. */
    private static final int ALTERNATIVES = 12;

    private Set<String> builtIn() {
        Set<String> ids = new LinkedHashSet<>(COMMON_BUILT_IN);
        switch (loader) {
            case FABRIC -> ids.addAll(List.of("fabricloader", "fabric-loader"));
            case QUILT -> ids.addAll(List.of("fabricloader", "fabric-loader", "quilt_loader"));
            case FORGE -> ids.addAll(List.of("forge", "fml"));
            // On 1.20.1 NeoForge also answers to `forge`.
            case NEOFORGE -> { ids.addAll(List.of("neoforge", "fml")); if ("1.20.1".equals(mc)) ids.add("forge"); }
            default -> {}
        }
        return ids;
    }

    /**
     * The subset of built-in ids whose version ranges go to loaderNeeds. Other built-ins are just
     * skipped.
     */
    private boolean isLoaderId(String id) {
        return switch (loader) {
            case FABRIC -> id.equals("fabricloader") || id.equals("fabric-loader");
            case QUILT -> id.equals("quilt_loader");
            case FORGE -> id.equals("forge");
            case NEOFORGE -> id.equals("neoforge") || ("1.20.1".equals(mc) && id.equals("forge"));
            default -> false;
        };
    }

    private Set<String> otherLoaderIds() {
        return switch (loader) {
            case FABRIC, QUILT -> Set.of("forge", "neoforge");
            case FORGE -> Set.of("neoforge", "fabricloader");
            // On 1.20.1 `forge` is not a foreign loader for NeoForge.
            case NEOFORGE -> "1.20.1".equals(mc) ? Set.of("fabricloader") : Set.of("forge", "fabricloader");
            default -> Set.of();
        };
    }

    /** Whether NeoForge on this version needs jars built for NeoForge itself (1.20.5 on, or an unknown version). */
    private boolean neoforgeOnlyToml() {
        JarMeta.Ver cur = JarMeta.Ver.parse(mc);
        JarMeta.Ver since = JarMeta.Ver.parse("1.20.5");
        // A game version that does not parse is treated as 1.20.5 or newer, the stricter case.
        return cur == null || since == null || cur.compareTo(since) >= 0;
    }

    /**
     * Reads the mods' files, checks that each fits the loader and the game version, then checks that
     * the requirements inside the metadata are met, adding or switching versions where that helps.
     *
     * <p>Requirements on the loader itself are collected in {@link #loaderNeeds}.
     */
    private boolean jarChecks() throws IOException {
        boolean changed = false;
        // Rebuilt from scratch every round. Otherwise loader requirements of removed or switched
        // mods would pile up across rounds.
        loaderNeeds.clear();
        for (Entry e : new ArrayList<>(set.values())) {
            if (!set.containsKey(e.projectId) || !"mod".equals(e.type)) continue;
            // The flag caches a null result too, so a jar that cannot be read is fetched once. Its
            // null meta then passes every check.
            if (!e.metaRead) {
                e.meta = src.jar(e.version);
                e.metaRead = true;
            }
            String misfit = misfit(e.meta);
            if (misfit == null) continue;
            if (otherVersion(e, m -> misfit(m) == null, null)) {
                change(Kind.NOTE, e.title, "switched to version " + e.version.number() + ": the newest file " + misfit, null);
                changed = true;
                continue;
            }
            // No file of this project works here.
            remove(e, "its file " + misfit,
                    misfit.startsWith("requires Minecraft")
                            ? Lang.t("зроблений для іншої версії Minecraft")
                            : Lang.t("зроблений для іншого завантажувача"));
            changed = true;
        }

        // What the project brings inside: it is not always the catalog id, one jar can declare two.
        Map<String, Entry> provider = new LinkedHashMap<>();
        Map<String, String> versions = new HashMap<>();
        for (Entry e : set.values()) {
            if (e.meta == null) continue;
            for (var p : e.meta.provides.entrySet()) {
                // The first entry in set order that provides an id wins, and its version is the
                // one recorded. Later providers of the same id are ignored.
                if (provider.putIfAbsent(p.getKey(), e) == null) versions.put(p.getKey(), p.getValue());
            }
        }

        Set<String> builtIn = builtIn();
        for (Entry e : new ArrayList<>(set.values())) {
            if (!set.containsKey(e.projectId) || e.meta == null) continue;
            for (JarMeta.Dep d : e.meta.requiresFor(loaderKey)) {
                String id = d.id();
                // Built-in ids are never looked up in the catalog.
                if (builtIn.contains(id)) {
                    if (isLoaderId(id)) loaderNeeds.add(d);
                    continue;
                }
                Entry dep = provider.get(id);
                if (dep == e) continue;
                if (dep != null) {
                    e.needs.add(dep.projectId);
                    if (JarMeta.satisfies(d, versions.get(id))) continue;
                    // The provided version does not fit: try another version of this mod that accepts it.
                    String have = versions.get(id);
                    if (otherVersion(e, m -> misfit(m) == null && accepts(m, id, have), null)) {
                        change(Kind.NOTE, e.title, "switched to version " + e.version.number()
                                + " to match " + dep.title + " " + have, null);
                        changed = true;
                        // Switching replaced e.meta and cleared e.needs, so the rest of the old
                        // requirement list is stale. The next round checks the new file.
                        break;
                    }
                    // Otherwise try another version of the provider, the one the catalog pins first.
                    if (otherVersion(dep, m -> misfit(m) == null && m.provides.containsKey(id)
                            && JarMeta.satisfies(d, m.provides.get(id)), pinnedFor(e, dep.projectId))) {
                        change(Kind.NOTE, dep.title, "switched to version " + dep.version.number()
                                + " because " + e.title + " needs " + id + " " + String.join(" or ", d.ranges()), null);
                        changed = true;
                        // The provider switched, but the consumer is unchanged, so the next
                        // requirement can still be checked.
                        continue;
                    }
                    remove(e, "it needs " + dep.title + " " + String.join(" or ", d.ranges())
                                    + ", but only " + versions.get(id) + " fits this build",
                            Lang.t("потребує іншої версії ") + dep.title);
                    changed = true;
                    break;
                }
                // A requirement on another loader means the jar is not for this loader.
                if (otherLoaderIds().contains(id)) {
                    remove(e, "its file needs " + id + ", it is not a " + loader.title + " mod",
                            Lang.t("зроблений для іншого завантажувача"));
                    changed = true;
                    break;
                }
                Project match = findMod(id);
                Entry added = match == null ? null : set.get(match.id());
                // A banned project is not re-added. The consumer is removed below instead.
                if (added == null && match != null && !banned.containsKey(match.id())) {
                    Modrinth.Version v = pick(match.id(), "mod");
                    if (v != null) {
                        added = new Entry(match.id(), Origin.DEPENDENCY);
                        added.slug = match.slug();
                        added.title = match.title();
                        added.type = "mod";
                        added.version = v;
                        added.rank = e.rank;
                        added.order = order++;
                        set.put(match.id(), added);
                        changed = true;
                    }
                }
                if (added != null) {
                    if (!added.metaRead) { added.meta = src.jar(added.version); added.metaRead = true; }
                    // An unreadable jar is accepted, since nothing shows it lacks the id. A
                    // readable jar must actually provide the id, or the consumer is removed below.
                    if (added.meta == null || added.meta.provides.containsKey(id)) {
                        if (added.meta != null) {
                            // The newcomer's ids are registered at once, so later consumers in
                            // this same pass find it without another lookup.
                            for (var p : added.meta.provides.entrySet()) {
                                if (provider.putIfAbsent(p.getKey(), added) == null) versions.put(p.getKey(), p.getValue());
                            }
                        }
                        e.needs.add(added.projectId);
                        continue;
                    }
                }
                remove(e, "it needs mod '" + id + "'"
                                + (match != null && banned.containsKey(match.id())
                                       ? ", which was removed (" + banned.get(match.id()) + ")"
                                       : ", which has no " + loader.title + " " + mc + " build in the catalog"),
                        match != null && banned.containsKey(match.id())
                                ? Lang.t("потребує ") + match.title() + Lang.t(", а його довелося прибрати")
                                : Lang.t("потребує ") + id + Lang.t(", а його немає для цієї версії"));
                changed = true;
                break;
            }
        }
        return changed;
    }

    /** Why the jar does not fit the loader or the game version, or null when it does. */
    private String misfit(JarMeta meta) {
        // No metadata means no evidence against the file, so it is treated as fitting.
        if (meta == null) return null;
        if (!meta.formats.isEmpty()) {
            boolean ok = meta.formatFor(loaderKey) != null;
            // On NeoForge from 1.20.5 on the jar has to carry NeoForge metadata of its own.
            if (ok && loader == LoaderKind.NEOFORGE && neoforgeOnlyToml() && !meta.formats.contains("neoforge")) ok = false;
            if (!ok) return "is built for " + String.join("/", meta.formats) + ", not " + loader.title;
        }
        for (JarMeta.Dep d : meta.requiresFor(loaderKey)) {
            if (d.id().equals("minecraft") && !JarMeta.satisfies(d, mc)) {
                return "requires Minecraft " + String.join(" or ", d.ranges()) + ", not " + mc;
            }
        }
        return null;
    }

    /** Whether a jar leaves room for a dependency held at the given version. */
    private boolean accepts(JarMeta meta, String id, String version) {
        for (JarMeta.Dep d : meta.requiresFor(loaderKey)) {
            if (d.id().equals(id) && !JarMeta.satisfies(d, version)) return false;
        }
        return true;
    }

    /** The version id the consumer's catalog entry pins for its required dependency on the given project, or null. */
    private String pinnedFor(Entry consumer, String providerProject) {
        for (Modrinth.Dependency d : consumer.version.dependencies()) {
            if (!d.required()) continue;
            if (providerProject.equals(d.projectId()) && !d.versionId().isBlank()) return d.versionId();
        }
        return null;
    }

    /**
     * Switches the entry to another version whose file passes the test: the pinned one first,
     * then releases, then the rest. Returns whether a switch happened.
     */
    private boolean otherVersion(Entry e, Predicate<JarMeta> test, String pinned) throws IOException {
        List<Modrinth.Version> candidates = new ArrayList<>();
        if (pinned != null) {
            Modrinth.Version v = version(pinned);
            if (v != null && v.fits(mc, loaders)) candidates.add(v);
        }
        List<Modrinth.Version> all = versions(e.projectId, "mod");
        for (Modrinth.Version v : all) if ("release".equals(v.channel())) candidates.add(v);
        for (Modrinth.Version v : all) if (!"release".equals(v.channel())) candidates.add(v);
        // The current version is marked as seen up front so it is never retried. A pinned version
        // that also appears in the list is tried only once.
        Set<String> seen = new LinkedHashSet<>();
        seen.add(e.version.id());
        int tried = 0;
        for (Modrinth.Version v : candidates) {
            if (!seen.add(v.id())) continue;
            // Only versions actually downloaded count toward the limit of 12. Skipped duplicates
            // do not.
            if (++tried > ALTERNATIVES) break;
            JarMeta meta = src.jar(v);
            if (meta != null && test.test(meta)) {
                e.version = v;
                e.meta = meta;
                e.metaRead = true;
                // The old needs belonged to the previous version's dependencies. They are rebuilt
                // by catalogDependencies() and jarChecks() in the next round.
                e.needs.clear();
                return true;
            }
        }
        return false;
    }

    // --- conflicts --------------------------------------------------------------

    /** Two mods that cannot be in the same build. */
    private record Conflict(Entry a, Entry b, String why, String whyUserPrefix) {}

    private boolean conflicts() {
        List<Conflict> found = new ArrayList<>();

        // Catalog: incompatible projects.
        for (Entry e : set.values()) {
            if (!"mod".equals(e.type)) continue;
            for (Modrinth.Dependency d : e.version.dependencies()) {
                if (!"incompatible".equals(d.type()) || d.projectId().isBlank()) continue;
                // Project lookups use lowercase keys. An unknown id falls back to the raw id.
                Project p = projects.get(d.projectId().toLowerCase(Locale.ROOT));
                Entry other = set.get(p == null ? d.projectId() : p.id());
                if (other != null && other != e) {
                    found.add(new Conflict(e, other, "the catalog marks it incompatible with",
                            Lang.t("несумісний з ")));
                }
            }
        }

        // Two files that are the same mod from different projects.
        Map<String, Entry> ids = new HashMap<>();
        for (Entry e : set.values()) {
            if (e.meta == null || e.meta.modId.isBlank()) continue;
            // Two projects whose jars declare the same mod id conflict.
            Entry dup = ids.putIfAbsent(e.meta.modId, e);
            if (dup != null) {
                found.add(new Conflict(dup, e, "it is the same mod (" + e.meta.modId + ") as",
                        Lang.t("той самий мод, що й ")));
            }
        }

        // `breaks` declarations inside the files.
        for (Entry e : set.values()) {
            if (e.meta == null) continue;
            for (JarMeta.Dep d : e.meta.breaksFor(loaderKey)) {
                for (Entry other : set.values()) {
                    if (other == e || other.meta == null) continue;
                    String v = other.meta.provides.get(d.id());
                    // A break applies only when the other file's own mod id is the one named and
                    // its provided version falls within the range.
                    if (v != null && other.meta.modId.equals(d.id()) && JarMeta.satisfies(d, v)) {
                        found.add(new Conflict(e, other, "its file declares it breaks",
                                Lang.t("несумісний з ")));
                    }
                }
            }
        }

        // The curated groups.
        for (Group g : GROUPS) {
            List<Entry> members = new ArrayList<>();
            for (Entry e : set.values()) if (g.slugs().contains(e.slug)) members.add(e);
            // Every later member is paired with the first one only. If the first member loses a
            // pair, the remaining pairs are skipped below, and the survivors meet again in the
            // next round of expand().
            for (int i = 1; i < members.size(); i++) {
                found.add(new Conflict(members.get(0), members.get(i),
                        "both replace " + g.what() + "; kept one:", Lang.t("робить те саме, що ")));
            }
        }

        boolean changed = false;
        for (Conflict c : found) {
            // A mod removed by an earlier conflict in this list is not removed twice. Its other
            // pairs simply lapse.
            if (!set.containsKey(c.a().projectId) || !set.containsKey(c.b().projectId)) continue;
            Entry loser = loser(c.a(), c.b());
            // A library no mod reaches right now is left to prune(), which drops it without a ban,
            // so a consumer whose needs are being rebuilt can bring it back next round.
            if (cost(loser) == 0) continue;
            Entry winner = loser == c.a() ? c.b() : c.a();
            remove(loser, c.why() + " " + winner.title, c.whyUserPrefix() + winner.title);
            changed = true;
        }
        return changed;
    }

    /** Which of two conflicting mods goes: the one fewer non-library mods rely on, then the later one. */
    private Entry loser(Entry a, Entry b) {
        // A requested or shader-loader entry counts itself, because reach() includes the root, so
        // its cost is at least 1. A library counts only through the non-library mods that reach
        // it.
        int ca = cost(a), cb = cost(b);
        if (ca != cb) return ca < cb ? a : b;
        if (a.rank != b.rank) return a.rank > b.rank ? a : b;     // at equal importance, the later one goes
        // The enum order breaks the tie: REQUESTED beats SHADER_LOADER, which beats DEPENDENCY.
        // The later constant loses.
        if (a.origin != b.origin) return a.origin.compareTo(b.origin) > 0 ? a : b;
        return a.order > b.order ? a : b;
    }

    private int cost(Entry e) {
        int c = 0;
        for (Entry req : set.values()) {
            if (req.origin == Origin.DEPENDENCY) continue;
            if (reach(req).contains(e.projectId)) c++;
        }
        return c;
    }

    /**
     * Breadth-first over needs, including the root itself. Ids not in the set are recorded but not
     * expanded, and the seen set stops cycles.
     */
    private Set<String> reach(Entry root) {
        Set<String> seen = new LinkedHashSet<>();
        Deque<String> queue = new ArrayDeque<>(List.of(root.projectId));
        while (!queue.isEmpty()) {
            String id = queue.poll();
            if (!seen.add(id)) continue;
            Entry e = set.get(id);
            if (e != null) queue.addAll(e.needs);
        }
        return seen;
    }

    // --- pruning ----------------------------------------------------------------

    /** Drops whatever no real request needs any more, and the shader loader without packs. */
    private boolean prune() {
        // Everything reachable from a requested mod or the shader loader is kept.
        Set<String> keep = new LinkedHashSet<>();
        for (Entry e : set.values()) {
            if (e.origin == Origin.DEPENDENCY) continue;
            keep.addAll(reach(e));
        }
        boolean changed = false;
        for (Entry e : new ArrayList<>(set.values())) {
            // The shader loader is kept only while at least one shader pack remains, whatever
            // reach() says.
            if (e.origin == Origin.SHADER_LOADER) {
                if (set.values().stream().noneMatch(s -> "shader".equals(s.type))) {
                    set.remove(e.projectId);
                    changed = true;
                }
                continue;
            }
            // Pruned entries are neither banned nor reported. A later round may add the same
            // library again if something needs it.
            if (!keep.contains(e.projectId)) {
                set.remove(e.projectId);
                changed = true;
            }
        }
        return changed;
    }

    private void remove(Entry e, String why, String whyUser) {
        // Removing something already gone is a no-op, so a mod is banned and reported at most
        // once.
        if (set.remove(e.projectId) == null) return;
        // Entries are never taken out of banned. Every place that adds a mod checks it, so a
        // removed mod is not brought back by a later round.
        banned.put(e.projectId, why);
        bannedUser.put(e.projectId, whyUser);
        // Libraries get no user-facing reason.
        change(Kind.REMOVED, e.title, why, e.origin == Origin.DEPENDENCY ? null : whyUser);
    }

    private void change(Kind kind, String title, String why, String whyUser) {
        // Only the first reason per title and kind is kept. Later ones are dropped.
        for (Change c : changes) if (c.kind() == kind && c.title().equals(title)) return; // one change per title and kind
        changes.add(new Change(kind, title, why, whyUser));
    }

    private String noBuild(String type) {
        return "mod".equals(type)
                ? Lang.t("немає версії для ") + loader.title + " " + mc
                : Lang.t("немає версії для Minecraft ") + mc;
    }

    // --- Modrinth: versions -----------------------------------------------------

    /** The best version for a project: a proper release first, then a beta, the newest build only as a last resort. */
    private Modrinth.Version pick(String projectId, String type) throws IOException {
        List<Modrinth.Version> all = versions(projectId, type);
        // Releases come first, then betas. Otherwise the first entry of the list is taken, in the
        // catalog's order.
        for (Modrinth.Version v : all) if ("release".equals(v.channel())) return v;
        for (Modrinth.Version v : all) if ("beta".equals(v.channel())) return v;
        return all.isEmpty() ? null : all.get(0);
    }

    private List<Modrinth.Version> versions(String projectId, String type) throws IOException {
        // The key includes the type because mods and other types are queried with different
        // filters.
        String key = projectId + "|" + type;
        List<Modrinth.Version> cached = versionCache.get(key);
        if (cached != null) return cached;
        boolean mod = "mod".equals(type);
        List<Modrinth.Version> out = fetchVersions(projectId, mc, mod ? loaders : List.of());
        // Shaders and resource packs with no build for this game version are retried with no
        // filter at all. They may therefore get a version made for another game version.
        if (out.isEmpty() && !mod) out = fetchVersions(projectId, null, List.of());
        versionCache.put(key, out);
        return out;
    }

    private List<Modrinth.Version> fetchVersions(String projectId, String mc, List<String> cats) throws IOException {
        String path = "/project/" + enc(projectId) + "/version";
        StringBuilder q = new StringBuilder(path);
        char sep = '?';
        if (mc != null) {
            q.append(sep).append("game_versions=").append(enc(array(List.of(mc))));
            sep = '&';
        }
        if (!cats.isEmpty()) q.append(sep).append("loaders=").append(enc(array(cats)));
        List<Modrinth.Version> out = new ArrayList<>();
        Json arr;
        try {
            arr = src.api(q.toString());
        } catch (Http.HttpError e) {
            return out;
        }
        for (Json v : arr) {
            Modrinth.Version ver = Modrinth.parseVersion(v);
            if (ver == null) continue;
            // Repeats the game-version filter on the response.
            if (mc != null && !ver.gameVersions().contains(mc)) continue;
            // Passing null skips the game-version part of fits(), so only the loader categories
            // are checked.
            if (!cats.isEmpty() && !ver.fits(null, cats)) continue;   // shader packs skip the loader rule
            // Every fetched version is indexed, so version() can answer pinned ids without a
            // request.
            byVersionId.put(ver.id(), ver);
            out.add(ver);
        }
        return out;
    }

    /** A specific version by id; an HTTP error becomes null. */
    private Modrinth.Version version(String id) throws IOException {
        Modrinth.Version hit = byVersionId.get(id);
        if (hit != null) return hit;
        Modrinth.Version v;
        try {
            v = Modrinth.parseVersion(src.api("/version/" + enc(id)));
        } catch (Http.HttpError e) {
            return null;
        }
        if (v != null) byVersionId.put(id, v);
        return v;
    }

    // --- Modrinth: projects -----------------------------------------------------

    /** Pulls metadata for id/slug values that are not cached yet, in bulk. */
    private void prefetch(Collection<String> ps) throws IOException {
        List<String> need = new ArrayList<>();
        for (String p : ps) {
            if (p == null || p.isBlank()) continue;
            String k = p.toLowerCase(Locale.ROOT);
            // Keys are compared lowercase. Refs already known or already found missing are not
            // requested again.
            if (!projects.containsKey(k) && !missingProjects.contains(k) && !need.contains(p)) need.add(p);
        }
        if (need.isEmpty()) return;
        Json arr = src.api("/projects?ids=" + enc(array(need)));
        for (Json j : arr) remember(j);
        for (String p : need) {
            String k = p.toLowerCase(Locale.ROOT);
            // Anything the bulk call did not return under its id or slug is remembered as missing.
            if (!projects.containsKey(k)) missingProjects.add(k);
        }
    }

    private Project project(String ref) throws IOException {
        if (ref == null || ref.isBlank()) return null;
        String k = ref.toLowerCase(Locale.ROOT);
        Project p = projects.get(k);
        if (p != null) return p;
        if (missingProjects.contains(k)) return null;
        prefetch(List.of(ref));
        return projects.get(k);
    }

    private void remember(Json j) {
        Project p = new Project(j.get("id").string(""), j.get("slug").string(""),
                j.get("title").string(""), j.get("project_type").string("mod"),
                j.get("client_side").string(""), j.get("server_side").string(""));
        if (p.id().isBlank()) return;
        // Stored under both lowercase id and slug, so either kind of lookup hits.
        projects.put(p.id().toLowerCase(Locale.ROOT), p);
        if (!p.slug().isBlank()) projects.put(p.slug().toLowerCase(Locale.ROOT), p);
    }

    /**
     * The catalog project for a mod id read from a jar: known aliases, packaging splits
     * (`fabric-X-vN` is part of `fabric-api`) and simple spellings (`_` to `-`) first,
     * a catalog search last.
     */
    Project findMod(String name) throws IOException {
        String n = name.toLowerCase(Locale.ROOT);
        List<String> direct = new ArrayList<>();
        if (ALIASES.containsKey(n)) direct.add(ALIASES.get(n));
        // For example, "fabric-networking-api-v1" maps to fabric-api unless it already has an
        // alias.
        if (n.matches("fabric-[a-z0-9-]+-v\\d+") && !ALIASES.containsKey(n)) direct.add("fabric-api");
        if (n.startsWith("cardinal-components")) direct.add("cardinal-components-api");
        direct.add(n);
        // For example, "some_mod" is also tried as "some-mod".
        if (n.contains("_")) direct.add(n.replace('_', '-'));
        prefetch(direct);   // anything the catalog does not know simply comes back unknown
        for (String slug : direct) {
            Project p = project(slug);
            // Only catalog entries of type mod are accepted.
            if (p != null && "mod".equals(p.type())) return p;
        }

        // The last resort: a search.
        String key = squash(n);
        String facets = "[[\"project_type:mod\"],[\"versions:" + mc + "\"],["
                + String.join(",", loaders.stream().map(c -> "\"categories:" + c + "\"").toList()) + "]]";
        Json hits;
        try {
            hits = src.api("/search?limit=5&index=relevance&query=" + enc(name)
                    + "&facets=" + enc(facets)).get("hits");
        } catch (Http.HttpError e) {
            return null;
        }
        for (Json h : hits) {
            String slug = squash(h.get("slug").string(""));
            String title = squash(h.get("title").string(""));
            // A hit is accepted only on an exact squashed match with the name, name plus "api" or
            // name plus "lib". For example, "foo" matches slug "foo-api".
            for (String k : List.of(key, key + "api", key + "lib")) {
                if (k.equals(slug) || k.equals(title)) return project(h.get("project_id").string(""));
            }
        }
        return null;
    }

    private static String squash(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    // --- helpers ----------------------------------------------------------------

    private static String array(List<String> items) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) b.append(',');
            // Only double quotes are escaped. The result is URL-encoded by enc().
            b.append('"').append(items.get(i).replace("\"", "\\\"")).append('"');
        }
        return b.append(']').toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
