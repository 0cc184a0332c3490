package renvotor.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.LoaderVersion;
import renvotor.core.loaders.Loaders;
import renvotor.util.Json;
import renvotor.util.Lang;

/** Folder-based profile import.
 *
 *  {@link #fromFolder} builds a profile from an instance folder and, when
 *  asked to, may pick a loader build from the loader list. {@link #adopt}
 *  scans the launcher's profiles directory for folders left by other
 *  launchers and adds them without picking a loader. */
public final class FolderImport {

    private FolderImport() {}

    /** Marker file left in a forgotten isolated instance folder so that a
     *  later scan does not adopt it again. */
    public static final String FORGOTTEN = ".renvotor-removed";

    /** Scan for folders belonging to other launchers and add them as
     *  profiles. Only folders with a recognised manifest are considered. */
    public static List<Profile> adopt(Profiles profiles) {
        List<Profile> added = new ArrayList<>();
        Path dir = Dirs.root().resolve("profiles");
        // Nothing is adopted when the profile list could not be read.
        if (profiles.unreadable() || !Files.isDirectory(dir)) return added;
        List<Path> children;
        try (Stream<Path> s = Files.list(dir)) {
            children = s.filter(Files::isDirectory).toList();
        } catch (IOException e) { return added; }
        for (Path folder : children) {
            // A folder carrying the marker is never adopted, even if it still holds a manifest.
            // Prism folders get the marker in their inner game dir, where forget writes it.
            if (Files.exists(folder.resolve(FORGOTTEN)) || Files.exists(gameDirOf(folder).resolve(FORGOTTEN))) continue;
            if (owned(profiles, folder)) continue;
            if (!foreign(folder)) continue;
            try {
                // strict=false, so no loader list is consulted; a folder whose loader build cannot
                // be read throws and is skipped with the rest of its errors.
                Profile prof = fromFolder(folder, false);
                if (prof == null) continue;
                profiles.adopt(prof);
                added.add(prof);
            } catch (IOException | RuntimeException ignored) {}
        }
        return added;
    }

    /** Is some known profile already pointing at this folder? Compared on
     *  the resolved path, not the string. */
    public static boolean owned(Profiles profiles, Path folder) {
        Path want = folder.toAbsolutePath().normalize();
        // Profiles built from a Prism folder store the inner .minecraft path, so both the folder
        // and its game dir must be checked or such a folder would be adopted twice.
        Path instance = gameDirOf(want);
        for (Profile p : profiles.all()) {
            if (p.gameDir == null || p.gameDir.isBlank()) continue;
            Path have;
            try { have = Path.of(p.gameDir).toAbsolutePath().normalize(); }
            catch (RuntimeException e) { continue; }
            if (have.equals(want) || have.equals(instance)) return true;
        }
        return false;
    }

    /** Leaves the {@link #FORGOTTEN} marker in an isolated instance's
     *  folder so that it is not adopted again. */
    public static void forget(Profile p) {
        if (p == null || !p.isolated()) return;
        try {
            Path dir = Path.of(p.gameDir);
            if (Files.isDirectory(dir)) {
                Files.writeString(dir.resolve(FORGOTTEN), "");
            }
        } catch (IOException | RuntimeException ignored) {}
    }

    /** A folder counts as foreign when another launcher left a manifest
     *  in it, or when it holds a version json. */
    public static boolean foreign(Path folder) {
        if (Files.isRegularFile(folder.resolve("mmc-pack.json"))) return true; // Prism's manifest
        if (Files.isRegularFile(folder.resolve("instance.cfg"))) return true; // Prism's properties
        if (Files.isRegularFile(folder.resolve("minecraftinstance.json"))) return true; // CurseForge
        if (Files.isRegularFile(folder.resolve("TLauncherAdditional.json"))) return true; // TLauncher
        return versionJson(folder) != null;
    }

    /** The actual game directory. Prism keeps the game in {@code .minecraft/}
     *  and the manifests beside it. A folder that is the game directory
     *  itself stays it. */
    public static Path gameDirOf(Path folder) {
        for (String sub : new String[] {".minecraft", "minecraft"}) {
            Path inner = folder.resolve(sub);
            // Only a folder with mmc-pack.json has its inner directory used; ".minecraft" is tried
            // before "minecraft".
            if (Files.isDirectory(inner) && Files.isRegularFile(folder.resolve("mmc-pack.json"))) return inner;
        }
        return folder;
    }

    /** Build a Profile (unsaved) from a folder of a foreign launcher.
     *  strict=false - a loader build that cannot be read from the folder
     *  throws IOException instead of being substituted.
     *  strict=true - a missing loader build is taken from the loader list. */
    public static Profile fromFolder(Path folder, boolean strict) throws IOException {
        // Normalised first so that the game dir, the name and the profile's stored path all come
        // from the same absolute form.
        folder = folder.toAbsolutePath().normalize();
        Path gameDir = gameDirOf(folder);
        // Sources are tried in a fixed order and the first non-null result wins: Prism manifest,
        // CurseForge manifest, version json, then guessing from the game files.
        Found f = prism(folder);
        if (f == null) f = curseForge(folder);
        if (f == null) f = versionFile(folder);
        // sniff gets the inner game dir, because mods, saves and logs live inside .minecraft for a
        // Prism folder while its manifests sit one level up.
        if (f == null) f = sniff(gameDir);
        if (f == null) return null;
        String loader = f.loader;
        if (f.kind != LoaderKind.VANILLA && loader.isBlank()) {
            if (!strict || f.mc.isBlank())
                throw new IOException(Lang.t("Не вдалося дізнатися версію завантажувача"));
            // The recommended build if there is one, otherwise the first listed
            List<LoaderVersion> all = Loaders.list(f.kind, f.mc);
            // If several builds are marked recommended, the last one listed wins.
            for (LoaderVersion v : all) if (v.recommended()) loader = v.id();
            if (loader.isBlank() && !all.isEmpty()) loader = all.get(0).id();
            if (loader.isBlank()) throw new IOException(f.kind.title + Lang.t(" для ") + f.mc + Lang.t(" не знайдено"));
        }
        // NeoForge version ids do not include the MC version, so only it may go without one.
        if (f.mc.isBlank() && f.kind != LoaderKind.NEOFORGE)
            throw new IOException(Lang.t("Не вдалося дізнатися версію Minecraft"));

        Profile p = new Profile();
        p.name = name(folder);
        p.loader = f.kind.name();
        p.loaderVersion = f.kind == LoaderKind.VANILLA ? "" : loader;
        // For example FORGE with mc "1.20.1" and loader "47.2.0" gives "1.20.1-forge-47.2.0";
        // FABRIC with "1.21" and "0.16.10" gives "fabric-loader-0.16.10-1.21".
        p.versionId = switch (f.kind) {
            // A build from the list is the full Maven version "1.20.1-47.2.0"; the id takes its build part.
            case FORGE -> f.mc + "-forge-" + (loader.startsWith(f.mc + "-") ? loader.substring(f.mc.length() + 1) : loader);
            case NEOFORGE -> "neoforge-" + loader;
            case FABRIC -> "fabric-loader-" + loader + "-" + f.mc;
            case QUILT -> "quilt-loader-" + loader + "-" + f.mc;
            default -> f.mc;
        };
        p.gameDir = gameDir.toString();
        p.hue = Math.abs(p.name.hashCode()) % 360;
        return p;
    }

    private static String name(Path folder) {
        Path cfg = folder.resolve("instance.cfg");
        if (Files.isRegularFile(cfg)) {
            java.util.Properties props = new java.util.Properties();
            try (var r = Files.newBufferedReader(cfg, StandardCharsets.UTF_8)) {
                props.load(r);
                String n = props.getProperty("name", "").trim();
                if (!n.isEmpty()) return n;
            } catch (IOException | RuntimeException ignored) {}
        }
        Path cf = folder.resolve("minecraftinstance.json");
        if (Files.isRegularFile(cf)) {
            try {
                String n = Json.parse(Dirs.readString(cf)).get("name").string("").trim();
                if (!n.isEmpty()) return n;
            } catch (IOException | RuntimeException ignored) {}
        }
        return folder.getFileName() == null ? Lang.t("Нова збірка") : folder.getFileName().toString();
    }

    private record Found(LoaderKind kind, String mc, String loader) {}

    /** Prism Launcher: mmc-pack.json - a component list:
     *  which MC version, which loader and at what version. */
    private static Found prism(Path folder) {
        Path mmc = folder.resolve("mmc-pack.json");
        if (!Files.isRegularFile(mmc)) return null;
        try {
            Json j = Json.parse(Dirs.readString(mmc));
            String mc = "";
            LoaderKind kind = LoaderKind.VANILLA;
            String loader = "";
            for (Json comp : j.get("components")) {
                String uid = comp.get("uid").string("");
                String ver = comp.get("version").string("");
                switch (uid) {
                    case "net.minecraft" -> mc = ver;
                    case "net.fabricmc.fabric-loader" -> { kind = LoaderKind.FABRIC; loader = ver; }
                    case "org.quiltmc.quilt-loader"   -> { kind = LoaderKind.QUILT;  loader = ver; }
                    case "net.minecraftforge"         -> { kind = LoaderKind.FORGE;  loader = ver; }
                    case "net.neoforged"              -> { kind = LoaderKind.NEOFORGE; loader = ver; }
                    default -> {}
                }
            }
            // A manifest without a net.minecraft component gives null, so the next source is
            // tried. When several loader components are listed, the last one wins.
            return mc.isBlank() ? null : new Found(kind, mc, loader);
        } catch (IOException | RuntimeException e) { return null; }
    }

    /** CurseForge: minecraftinstance.json - base loader name
     *  of the form "neoforge-21.1.219", "fabric-0.16.10-1.21". */
    private static Found curseForge(Path folder) {
        Path mci = folder.resolve("minecraftinstance.json");
        if (!Files.isRegularFile(mci)) return null;
        try {
            Json j = Json.parse(Dirs.readString(mci));
            String mc = j.get("gameVersion").string("");
            String base = j.get("baseModLoader").get("name").string("");
            if (base.isBlank()) return mc.isBlank() ? null : new Found(LoaderKind.VANILLA, mc, "");
            String lb = base.toLowerCase(Locale.ROOT);
            // The offsets are the prefix lengths: "neoforge-21.1.219" gives "21.1.219",
            // "forge-47.2.0" gives "47.2.0".
            if (lb.startsWith("neoforge-")) return new Found(LoaderKind.NEOFORGE, mc, base.substring(9));
            if (lb.startsWith("forge-")) return new Found(LoaderKind.FORGE, mc, base.substring(6));
            if (lb.startsWith("fabric-") || lb.startsWith("quilt-")) {
                LoaderKind kind = lb.startsWith("fabric-") ? LoaderKind.FABRIC : LoaderKind.QUILT;
                String ver = base.substring(base.indexOf('-') + 1);
                // Fabric notation "0.16.10-1.21": cut off the MC suffix
                if (!mc.isBlank() && ver.endsWith("-" + mc)) ver = ver.substring(0, ver.length() - mc.length() - 1);
                return new Found(kind, mc, ver);
            }
            return mc.isBlank() ? null : new Found(LoaderKind.VANILLA, mc, "");
        } catch (IOException | RuntimeException e) { return null; }
    }

    /** The game's version json in the folder root: the one named after the
     *  folder, otherwise the first json that looks like a version json. */
    private static Path versionJson(Path folder) {
        // A folder "1.20.1-forge" first looks for "1.20.1-forge.json"; otherwise the first other
        // json in the listing that passes the check is taken.
        String own = folder.getFileName() == null ? "" : folder.getFileName() + ".json";
        Path direct = folder.resolve(own);
        if (!own.isEmpty() && isVersionJson(direct)) return direct;
        try (Stream<Path> s = Files.list(folder)) {
            for (Path p : s.toList()) {
                String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                if (n.endsWith(".json") && !n.equals("usercache.json") && isVersionJson(p)) return p;
            }
        } catch (IOException ignored) {}
        return null;
    }

    private static boolean isVersionJson(Path p) {
        try {
            // Files over 4,000,000 bytes are not parsed.
            if (!Files.isRegularFile(p) || Files.size(p) > 4_000_000L) return false;
            Json j = Json.parse(Dirs.readString(p));
            // Needs mainClass and id plus libraries or inheritsFrom; an inheriting json may carry
            // no libraries of its own.
            return j.has("mainClass") && j.has("id") && (j.has("libraries") || j.has("inheritsFrom"));
        } catch (IOException | RuntimeException e) { return false; }
    }

    /** A Minecraft version number such as "1.20.1" or "21.1". */
    private static final java.util.regex.Pattern MC =
        java.util.regex.Pattern.compile("(?<![\\d.])(1\\.\\d{1,2}(?:\\.\\d{1,2})?|2\\d\\.\\d(?:\\.\\d{1,2})?)(?![\\d.])");

    /** Loader and MC version read from a version json: game arguments,
     *  libraries, inheritsFrom, jar and finally the id. */
    private static Found versionFile(Path folder) {
        Path vj = versionJson(folder);
        if (vj == null) return null;
        Json root;
        try { root = Json.parse(Dirs.readString(vj)); }
        catch (IOException | RuntimeException e) { return null; }
        // Forge-family versions live in the arguments as "--fml.forgeVersion X";
        // plain strings and objects with value/values both land in gameArgs.
        List<String> gameArgs = new ArrayList<>();
        for (Json arg : root.get("arguments").get("game")) {
            if (arg.isString()) { gameArgs.add(arg.string()); continue; }
            gameArgs.addAll(arg.get("value").exists() ? arg.get("value").strings() : arg.get("values").strings());
        }
        for (String tok : root.get("minecraftArguments").string("").split("\\s+"))
            if (!tok.isBlank()) gameArgs.add(tok);
        String neo = after(gameArgs, "--fml.neoForgeVersion");
        String forge = after(gameArgs, "--fml.forgeVersion");
        String arg = after(gameArgs, "--fml.mcVersion");
        String fabric = "", quilt = "";
        for (Json lib : root.get("libraries")) {
            String[] nm = lib.get("name").string("").split(":");
            if (nm.length < 3) continue;
            switch (nm[0] + ":" + nm[1]) {
                // Only the first source of each value counts: an --fml argument beats a library
                // coordinate.
                case "net.neoforged:neoforge" -> { if (neo.isBlank()) neo = nm[2]; }
                case "net.minecraftforge:forge" -> {
                    if (forge.isBlank()) {
                        // A coordinate "net.minecraftforge:forge:1.20.1-47.2.0" gives mc "1.20.1"
                        // and forge "47.2.0"; without a dash the whole version is taken as the
                        // forge build.
                        int dash = nm[2].indexOf('-');
                        if (dash > 0) {
                            if (arg.isBlank()) arg = nm[2].substring(0, dash);
                            forge = nm[2].substring(dash + 1);
                        } else forge = nm[2];
                    }
                }
                case "net.fabricmc:fabric-loader" -> fabric = nm[2];
                case "org.quiltmc:quilt-loader" -> quilt = nm[2];
                case "net.fabricmc:intermediary" -> { if (arg.isBlank()) arg = nm[2]; }
                default -> {}
            }
        }
        // The MC version is taken from the first non-blank of: --fml.mcVersion or a library,
        // inheritsFrom, jar, then the first version-looking part of the id.
        String mc = arg;
        if (mc.isBlank()) mc = root.get("inheritsFrom").string("");
        if (mc.isBlank()) mc = root.get("jar").string("");
        if (mc.isBlank()) {
            java.util.regex.Matcher m = MC.matcher(root.get("id").string(""));
            if (m.find()) mc = m.group(1);
        }
        // With several loaders present, NeoForge wins over Forge, Forge over Fabric, Fabric over
        // Quilt.
        if (!neo.isBlank()) return new Found(LoaderKind.NEOFORGE, mc, neo);
        if (!forge.isBlank()) return new Found(LoaderKind.FORGE, mc, forge);
        if (!fabric.isBlank()) return new Found(LoaderKind.FABRIC, mc, fabric);
        if (!quilt.isBlank()) return new Found(LoaderKind.QUILT, mc, quilt);
        return mc.isBlank() ? null : new Found(LoaderKind.VANILLA, mc, "");
    }

    private static String after(List<String> args, String flag) {
        int i = args.indexOf(flag);
        // A flag that is last in the list, or absent, gives "".
        return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : "";
    }

    /** No manifest at all: guess from the game folder. The loader is the
     *  one most mods are made for; the MC version comes from the log, or
     *  else the highest version the mods declare. The loader build is left
     *  empty. */
    private static Found sniff(Path folder) {
        Path mods = folder.resolve("mods");
        // Without mods, saves or options.txt the folder is not taken as a game directory.
        boolean game = Files.isDirectory(mods) || Files.isDirectory(folder.resolve("saves"))
            || Files.isRegularFile(folder.resolve("options.txt"));
        if (!game) return null;
        Map<LoaderKind, Integer> votes = new HashMap<>();
        Map<String, Integer> mcVotes = new HashMap<>();
        List<Path> jars = List.of();
        if (Files.isDirectory(mods)) {
            try (Stream<Path> s = Files.list(mods)) {
                jars = s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .limit(300).toList();
            } catch (IOException ignored) {}
        }
        for (Path j : jars) {
            Mod m = modOf(j);
            if (m == null) continue;
            votes.merge(m.kind, 1, Integer::sum);
            if (!m.mc.isBlank()) mcVotes.merge(m.mc, 1, Integer::sum);
        }
        // Empty votes give VANILLA. With tied votes, which loader wins follows HashMap order.
        LoaderKind best = votes.entrySet().stream().max(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey).orElse(LoaderKind.VANILLA);
        String mc = logVersion(folder);
        // The log comes first; mod votes are only used when it gives nothing, and then the highest
        // version wins, not the most voted.
        if (mc.isBlank()) mc = mcVotes.keySet().stream().max(FolderImport::byVersion).orElse("");
        return new Found(best, mc, "");
    }

    /** Compares versions such as "1.21.11" and "1.8.9" numerically,
     *  component by component; missing components count as 0. */
    private static int byVersion(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int na = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int nb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (na != nb) return Integer.compare(na, nb);
        }
        // Numerically equal versions are ordered by length, so "1.21.0" ranks above "1.21".
        return Integer.compare(a.length(), b.length());
    }

    private record Mod(LoaderKind kind, String mc) {}

    private static final java.util.regex.Pattern TOML_MC =
        java.util.regex.Pattern.compile("modId\\s*=\\s*\"minecraft\"[^\\[]*?versionRange\\s*=\\s*\"([^\"]*)\"", 0x20);
    private static final java.util.regex.Pattern QUILT_MC =
        java.util.regex.Pattern.compile("\"id\"\\s*:\\s*\"minecraft\"[^}]*?\"versions\"\\s*:\\s*([^}]*)");

    /** Read loader and MC version from one mod jar via its manifest:
     *  neoforge.mods.toml, quilt.mod.json, fabric.mod.json or mods.toml.
     *  A jar with none of them, or one that cannot be read, gives null. */
    private static Mod modOf(Path jar) {
        // A jar may carry several manifests; the first found in this order decides the loader.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(jar.toFile())) {
            String toml = text(zip, "META-INF/neoforge.mods.toml");
            if (toml != null) return new Mod(LoaderKind.NEOFORGE, fromRange(tomlRange(toml)));
            String quilt = text(zip, "quilt.mod.json");
            if (quilt != null) {
                java.util.regex.Matcher m = QUILT_MC.matcher(quilt);
                return new Mod(LoaderKind.QUILT, m.find() ? fromRange(m.group(1)) : "");
            }
            String fabric = text(zip, "fabric.mod.json");
            if (fabric != null) {
                String dep = "";
                try { dep = String.join(" ", Json.parse(fabric).get("depends").get("minecraft").strings()); }
                catch (RuntimeException ignored) {}
                return new Mod(LoaderKind.FABRIC, fromRange(dep));
            }
            String forge = text(zip, "META-INF/mods.toml");
            if (forge != null) {
                // A mods.toml that names "neoforge" counts as NeoForge.
                LoaderKind k = forge.contains("\"neoforge\"") ? LoaderKind.NEOFORGE : LoaderKind.FORGE;
                return new Mod(k, fromRange(tomlRange(forge)));
            }
        } catch (IOException | RuntimeException ignored) {}
        return null;
    }

    private static String text(java.util.zip.ZipFile zip, String entry) throws IOException {
        java.util.zip.ZipEntry e = zip.getEntry(entry);
        if (e == null) return null;
        try (var in = zip.getInputStream(e)) {
            // An entry cut at the limit may end in a broken UTF-8 sequence, which decodes to a
            // replacement character.
            byte[] b = in.readNBytes(256_000); // at most 256 kB of the entry
            return new String(b, StandardCharsets.UTF_8);
        }
    }

    private static String tomlRange(String toml) {
        java.util.regex.Matcher m = TOML_MC.matcher(toml);
        return m.find() ? m.group(1) : "";
    }

    /** The first MC version mentioned in a dependency range. */
    private static String fromRange(String range) {
        if (range == null) return "";
        // ".x" is dropped so "1.20.x" reads as "1.20"; "[1.20.1,1.21)" gives "1.20.1".
        java.util.regex.Matcher m = MC.matcher(range.replace(".x", ""));
        return m.find() ? m.group(1) : "";
    }

    /** The MC version from the first 200 lines of logs/latest.log: a line
     *  with "Minecraft " or the fml.mcVersion argument line. */
    private static String logVersion(Path folder) {
        Path log = folder.resolve("logs").resolve("latest.log");
        if (!Files.isRegularFile(log)) return "";
        try (var in = Files.newBufferedReader(log, StandardCharsets.UTF_8)) {
            for (int i = 0; i < 200; i++) {
                String line = in.readLine();
                if (line == null) break;
                int at = line.indexOf("Minecraft ");
                // Matching starts at the found text, so a version earlier in the line is not
                // picked up.
                if (at < 0) at = line.indexOf("--fml.mcVersion, ");
                if (at >= 0) {
                    java.util.regex.Matcher m = MC.matcher(line.substring(at));
                    if (m.find()) return m.group(1);
                }
            }
        } catch (IOException | RuntimeException ignored) {}
        return "";
    }
}
