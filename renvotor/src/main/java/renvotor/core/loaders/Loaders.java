/*
 * Lists and installs mod loaders for a game version. list() picks a source per kind: the Fabric or
 * Quilt meta servers, Forge or NeoForge Maven metadata, or Cores for Paper and Purpur. It keeps
 * each result in a shared cache keyed by kind and game version until clearCache(). For Fabric and
 * Quilt, install() fetches the loader's profile JSON, raises stale ASM and Mixin libraries, moves
 * the loader library first and writes the profile; Forge and NeoForge go to ForgeInstaller.
 * gameVersionOf() works back from an installed version id to the game version.
 */
package renvotor.core.loaders;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import renvotor.core.Dirs;
import renvotor.core.Maven;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.util.Http;
import renvotor.util.Json;
import renvotor.util.Lang;

public final class Loaders {

    private Loaders() {}

    private static final String FABRIC_META = "https://meta.fabricmc.net/v2/versions/loader/";
    private static final String QUILT_META  = "https://meta.quiltmc.org/v3/versions/loader/";

    private static final String FORGE_METADATA  = "https://maven.minecraftforge.net/net/minecraftforge/forge/maven-metadata.xml";
    private static final String FORGE_PROMOS    = "https://files.minecraftforge.net/net/minecraftforge/forge/promotions_slim.json";
    private static final String NEOFORGE_METADATA  = "https://maven.neoforged.net/releases/net/neoforged/neoforge/maven-metadata.xml";
    private static final String NEOFORGE_LEGACY_METADATA = "https://maven.neoforged.net/releases/net/neoforged/forge/maven-metadata.xml";

    /**
     * Lowest versions accepted for ASM and Fabric's sponge-mixin; older library entries in a
     * profile are raised to these.
     */
    private static final String ASM_MIN   = "9.10.1";
    private static final String MIXIN_MIN = "0.14.0+mixin.0.8.6";

    /**
     * Keyed as "KIND/gameVersion", e.g. "FABRIC/1.20.4". Empty results are stored too, so an empty
     * list from an HTTP error is served again until clearCache().
     */
    private static final Map<String, List<LoaderVersion>> CACHE = new ConcurrentHashMap<>();

    public static void clearCache() { CACHE.clear(); }

    public static List<LoaderVersion> list(LoaderKind kind, String gameVersion) throws IOException {
        if (kind == LoaderKind.VANILLA) return List.of();
        String key = kind + "/" + gameVersion;
        List<LoaderVersion> cached = CACHE.get(key);
        if (cached != null) return cached;
        // The VANILLA arm cannot be reached after the early return but keeps the switch
        // exhaustive.
        List<LoaderVersion> r = switch (kind) {
            case FABRIC -> fabricLike(FABRIC_META + enc(gameVersion));
            case QUILT  -> fabricLike(QUILT_META  + enc(gameVersion));
            case FORGE    -> forge(gameVersion);
            case NEOFORGE -> neoforge(gameVersion);
            case PAPER, PURPUR -> Cores.list(kind, gameVersion);
            case VANILLA  -> List.of();
        };
        CACHE.put(key, r);
        return r;
    }

    /**
     * Returns the version id to launch; VANILLA returns gameVersion unchanged, and Paper or Purpur
     * always throw.
     */
    public static String install(LoaderKind kind, String gameVersion, String loaderVersion, VersionIndex index, Settings settings, Progress progress) throws IOException {
        return switch (kind) {
            case FABRIC -> installProfileJson(FABRIC_META + enc(gameVersion) + "/" + enc(loaderVersion) + "/profile/json", progress);
            case QUILT  -> installProfileJson(QUILT_META  + enc(gameVersion) + "/" + enc(loaderVersion) + "/profile/json", progress);
            case FORGE, NEOFORGE -> ForgeInstaller.install(kind, gameVersion, loaderVersion, index, settings, progress);
            case PAPER, PURPUR -> throw new IOException(kind.title + Lang.t(" — серверне ядро, клієнта з нього не буває."));
            case VANILLA -> gameVersion;
        };
    }

    /**
     * loaderVersion must not be null. For Fabric with loaderVersion "0.15.0", id
     * "fabric-loader-0.15.0-1.20.4" loses the prefix "fabric-loader-0.15.0-" and gives "1.20.4";
     * without a matching prefix, the text after the last dash is used.
     */
    public static String gameVersionOf(LoaderKind kind, String installedId, String loaderVersion) {
        String id = installedId == null ? "" : installedId.trim();
        return switch (kind) {
            case FABRIC, QUILT -> {
                String p = (kind == LoaderKind.FABRIC ? "fabric-loader-" : "quilt-loader-") + loaderVersion + "-";
                if (!loaderVersion.isBlank() && id.startsWith(p)) yield id.substring(p.length());
                int dash = id.lastIndexOf('-');
                yield dash > 0 ? id.substring(dash + 1) : "";
            }
            // "1.20.1-forge-47.2.0" gives "1.20.1"; an id that starts with "-forge" or lacks it
            // gives "".
            case FORGE -> { int i = id.indexOf("-forge"); yield i > 0 ? id.substring(0, i) : ""; }
            case NEOFORGE -> {
                // The loader version wins; otherwise it is taken from an id such as
                // "neoforge-20.4.237".
                String nv = !loaderVersion.isBlank() ? loaderVersion : (id.startsWith("neoforge-") ? id.substring("neoforge-".length()) : "");
                // A number mcVersionOf can't read gives "", like a missing one.
                String mc = nv.isBlank() ? null : mcVersionOf(nv);
                yield mc == null ? "" : mc;
            }
            case PAPER, PURPUR -> "";
            case VANILLA -> id;
        };
    }

    public static String installerUrl(LoaderKind kind, String version) { return ForgeInstaller.installerUrl(kind, version); }

    /**
     * Form encoding, so a space becomes "+" rather than "%20".
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }


    /**
     * Only Http.HttpError becomes an empty list; other IOExceptions reach the caller. Entries
     * without a loader version are skipped, and the server's order decides which stable entry
     * markFirst flags.
     */
    private static List<LoaderVersion> fabricLike(String url) throws IOException {
        List<LoaderVersion> out = new ArrayList<>();
        Json arr;
        try { arr = Http.getJson(url); } catch (Http.HttpError e) { return List.of(); }
        for (Json n : arr) {
            Json loader = n.get("loader");
            String ver = loader.get("version").string(null);
            if (ver == null) continue;
            // Without a stable flag, any version containing a dash counts as unstable.
            boolean stable = loader.get("stable").asBool(!ver.contains("-"));
            out.add(new LoaderVersion(ver, ver, stable, false));
        }
        return markFirst(out);
    }

    /**
     * Libraries are raised before reordering, and the profile is written as <id>.json under
     * Dirs.version(id) only after both steps; a missing or blank id stops before anything is
     * written.
     */
    private static String installProfileJson(String url, Progress progress) throws IOException {
        progress.status(Lang.t("Отримуємо профіль завантажувача"));
        Json meta = Json.parse(Http.get(url));
        String id = meta.get("id").string(null);
        if (id == null || id.isBlank()) throw new IOException(Lang.t("Мета-сервер не вказав id версії"));

        raiseStaleLibraries(meta, progress);
        loaderFirst(meta);

        Dirs.writeString(Dirs.version(id).resolve(id + ".json"), meta.pretty());
        progress.log(Lang.t("Створено профіль ") + id);
        return id;
    }

    // Bumps libraries below a known minimum version and drops their pinned download info.
    private static void raiseStaleLibraries(Json meta, Progress progress) {
        // Names are group:artifact:version. For example, "org.ow2.asm:asm:9.6" compares below
        // "9.10.1" (6 < 10) and becomes "org.ow2.asm:asm:9.10.1". Any parts after the version are
        // kept.
        for (Json lib : meta.get("libraries")) {
            String name = lib.get("name").string(null);
            if (name == null) continue;
            String[] parts = name.split(":");
            if (parts.length < 3) continue;
            String floor = floorFor(parts[0], parts[1]);
            if (floor == null || compareVersions(parts[2], floor) >= 0) continue;
            parts[2] = floor;
            lib.put("name", String.join(":", parts));
            // These entries belong to the old version number, so they go along with the version
            // change.
            lib.remove("downloads"); lib.remove("sha1"); lib.remove("size");
            progress.log(Lang.t("Піднято ") + name + " -> " + floor);
        }
    }

    // Moves the fabric/quilt loader libraries to the front of the list.
    private static void loaderFirst(Json meta) {
        Json libs = meta.get("libraries");
        // A profile without a library array is left as is.
        if (!libs.isArray()) return;
        List<Json> loaders = new ArrayList<>();
        List<Json> others  = new ArrayList<>();
        for (Json lib : libs) {
            String[] parts = lib.get("name").string("").split(":");
            boolean isLoader = parts.length >= 2
                && ("quilt-loader".equals(parts[1]) || "fabric-loader".equals(parts[1]));
            (isLoader ? loaders : others).add(lib);
        }
        // There is nothing to reorder when all libraries fall in one group; order within each
        // group is kept.
        if (loaders.isEmpty() || others.isEmpty()) return;
        Json reordered = Json.array();
        for (Json l : loaders) reordered.add(l);
        for (Json o : others)  reordered.add(o);
        meta.put("libraries", reordered);
    }

    /**
     * Every org.ow2.asm artifact shares the ASM floor; in net.fabricmc only sponge-mixin has one.
     */
    private static String floorFor(String group, String artifact) {
        if ("org.ow2.asm".equals(group)) return ASM_MIN;
        if ("net.fabricmc".equals(group) && "sponge-mixin".equals(artifact)) return MIXIN_MIN;
        return null;
    }

    /**
     * Compares runs of digits as numbers, ignores other text and pads the shorter side with zeros.
     * So "0.14.0+mixin.0.8.6" reads as 0,14,0,0,8,6, and "1.0-beta" equals "1.0".
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("[^0-9]+"), pb = b.split("[^0-9]+");
        for (int i = 0, n = Math.max(pa.length, pb.length); i < n; i++) {
            int x = part(pa, i), y = part(pb, i);
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    /**
     * Empty parts, which come from a leading non-digit, and numbers too large for int count as 0.
     */
    private static int part(String[] parts, int i) {
        if (i >= parts.length || parts[i].isEmpty()) return 0;
        try { return Integer.parseInt(parts[i]); } catch (NumberFormatException e) { return 0; }
    }


    private static List<LoaderVersion> forge(String gameVersion) throws IOException {
        Json promos;
        // Promotions are optional: any failure leaves an empty object, so no build is recommended
        // and only the beta rule decides stability.
        try { promos = Http.getJson(FORGE_PROMOS).get("promos"); } catch (IOException | RuntimeException e) { promos = Json.object(); }

        String recommended = promos.get(gameVersion + "-recommended").string(null);
        String latest       = promos.get(gameVersion + "-latest").string(null);

        String prefix = gameVersion + "-";
        List<LoaderVersion> out = new ArrayList<>();
        // Entries look like "1.20.1-47.2.0": lv keeps "47.2.0", and base drops anything after its
        // first dash before comparing with the promotions. This list does not go through
        // markFirst.
        for (String v : Maven.versions(FORGE_METADATA)) {
            if (!v.startsWith(prefix)) continue;
            String lv = v.substring(prefix.length());
            String base = lv.contains("-") ? lv.substring(0, lv.indexOf('-')) : lv;
            boolean isRec = base.equals(recommended);
            boolean stable = isRec || base.equals(latest) || !lv.contains("beta");
            out.add(new LoaderVersion(v, lv, stable, isRec));
        }
        return out;
    }


    private static List<LoaderVersion> neoforge(String gameVersion) throws IOException {
        List<LoaderVersion> out = new ArrayList<>();
        // 1.20.1 builds sit under the older forge artifact with "<mc>-<build>" numbers; if none
        // match, the main NeoForge listing is used instead.
        if ("1.20.1".equals(gameVersion)) {
            String prefix = gameVersion + "-";
            for (String v : Maven.versions(NEOFORGE_LEGACY_METADATA)) {
                if (v.startsWith(prefix)) out.add(new LoaderVersion(v, v.substring(prefix.length()), !v.contains("beta"), false));
            }
            if (!out.isEmpty()) return markFirst(out);
        }
        for (String v : Maven.versions(NEOFORGE_METADATA)) {
            String mc = mcVersionOf(v);
            // Kept only when mcVersionOf gives exactly the requested game version; beta and alpha
            // builds count as unstable.
            if (gameVersion.equals(mc)) out.add(new LoaderVersion(v, v, !v.contains("beta") && !v.contains("alpha"), false));
        }
        return markFirst(out);
    }

    /**
     * Flags only the first stable entry as recommended, replacing it in place, so the list must be
     * mutable; with no stable entry it comes back unchanged.
     */
    static List<LoaderVersion> markFirst(List<LoaderVersion> list) {
        for (int i = 0; i < list.size(); i++) {
            LoaderVersion v = list.get(i);
            if (!v.stable()) continue;
            list.set(i, new LoaderVersion(v.id(), v.label(), true, true));
            break;
        }
        return list;
    }

    // Derives the Minecraft version from a NeoForge version number; null if it can't be parsed.
    static String mcVersionOf(String loaderVersion) {
        // Text after the first "+" is held apart and used only in the form for major 26 and above;
        // a "-suffix" is cut before splitting on dots.
        String[] cutBeta = loaderVersion.split("\\+", 2);
        String[] p = cutBeta[0].split("-")[0].split("\\.");
        if (p.length < 2) return null;
        int major;
        try { major = Integer.parseInt(p[0]); } catch (NumberFormatException e) { return null; }
        // 1.20.1 builds are "<mc>-<build>", e.g. "1.20.1-47.1.106" gives "1.20.1".
        if (major == 1) return String.join(".", p);
        if (major >= 26) {
            if (p.length < 3) return null;
            String mc = p[0] + "." + p[1] + ("0".equals(p[2]) ? "" : "." + p[2]);
            return cutBeta.length > 1 && !cutBeta[1].isBlank() ? mc + "-" + cutBeta[1] : mc;
        }
        // Below 26, a zero second part is dropped: "20.4.237" gives "1.20.4", and "21.0.5-beta"
        // gives "1.21".
        return "0".equals(p[1]) ? "1." + p[0] : "1." + p[0] + "." + p[1];
    }
}
