/*
 * Reads a mod jar's metadata in the Fabric, Quilt, NeoForge and Forge formats into one object, and
 * checks dependency version ranges against versions. read opens the zip and fills the fields in a
 * fixed order: Fabric, then Quilt, then neoforge.mods.toml, then mods.toml. Later formats only
 * fill an id or version that is still blank. Nested jars add to provides. formatFor maps a target
 * loader to one of the stored formats, and requiresFor and breaksFor use it to pick the matching
 * dependency lists. toJson and fromJson round-trip the same fields for a cache. satisfies,
 * fabricMatch and mavenMatch compare versions through the nested Ver class.
 */
package renvotor.core.ai;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import renvotor.util.Json;

/** Разобранные метаданные мода для проверки совместимости. */
public final class JarMeta {
    /** Зависимость: id, диапазоны версий и признак Maven-синтаксиса диапазонов. */
    public record Dep(String id, List<String> ranges, boolean maven) {}

    /**
     * Starts as an empty string so that the isBlank checks in read can tell whether an earlier
     * format already set it.
     */
    public String modId = "";
    public String version = "";
    /**
     * Lists the metadata formats found, in read order; each name here is also a key in requires
     * and breaks.
     */
    public final List<String> formats = new ArrayList<>();
    /** format → список зависимостей (обязательные). */
    public final Map<String, List<Dep>> requires = new LinkedHashMap<>();
    /** format → список «breaks» (несовместимости). */
    public final Map<String, List<Dep>> breaks = new LinkedHashMap<>();
    /** provides (id → версия) с учётом вложенных jar-in-jar. */
    public final Map<String, String> provides = new LinkedHashMap<>();

    /**
     * Any RuntimeException from parsing is rethrown as an IOException, so callers handle a single
     * checked failure. The mod's own id is added to provides last with put, so it overrides any
     * nested entry that claims the same id.
     */
    public static JarMeta read(Path jar) throws IOException {
        JarMeta meta = new JarMeta();
        try (ZipFile zipFile = new ZipFile(jar.toFile())) {
            // Fabric — основной формат: Fabric+Forge моды читаем как Fabric.
            String fabricText = entry(zipFile, "fabric.mod.json");
            if (fabricText != null) {
                Json json = Json.parse(fabricText);
                meta.formats.add("fabric");
                meta.modId = json.get("id").string("");
                meta.version = json.get("version").string("");
                meta.requires.put("fabric", fabricDeps(json.get("depends")));
                meta.breaks.put("fabric", fabricDeps(json.get("breaks")));
                // Each Fabric provides alias gets the mod's own version. putIfAbsent keeps the
                // first version recorded for an alias.
                for (Json id : json.get("provides")) meta.provides.putIfAbsent(id.string(""), meta.version);
                // Вложенные jar-in-jar видны Fabric-загрузчику — считаем provides.
                for (Json nested : json.get("jars")) {
                    // Each listed nested jar is opened inside the same zip, one level deep, and
                    // its id and version are merged into provides.
                    nested(zipFile, nested.get("file").string(""), meta.provides);
                }
            }
            String quiltText = entry(zipFile, "quilt.mod.json");
            if (quiltText != null) {
                // All Quilt fields sit under the quilt_loader object.
                Json qlJson = Json.parse(quiltText).get("quilt_loader");
                meta.formats.add("quilt");
                // The id and version are taken from Quilt only when Fabric metadata did not
                // already supply them.
                if (meta.modId.isBlank()) meta.modId = qlJson.get("id").string("");
                if (meta.version.isBlank()) meta.version = qlJson.get("version").string("");
                // For requires, dependencies marked optional are dropped. Breaks keep them.
                meta.requires.put("quilt", quiltDeps(qlJson.get("depends"), true));
                meta.breaks.put("quilt", quiltDeps(qlJson.get("breaks"), false));
                for (Json provide : qlJson.get("provides")) {
                    // A Quilt provides entry can be a bare id string or an object with an id
                    // field.
                    meta.provides.putIfAbsent(provide.isObject() ? provide.get("id").string("") : provide.string(""), meta.version);
                }
                for (Json nested : qlJson.get("jars")) nested(zipFile, nested.string(""), meta.provides);
            }
            String neoToml = entry(zipFile, "META-INF/neoforge.mods.toml");
            String toml = entry(zipFile, "META-INF/mods.toml");
            // NeoForge metadata is visited before Forge, so when both exist the id and version
            // come from neoforge.mods.toml.
            for (String modsText : new String[]{neoToml, toml}) {
                if (modsText == null) continue;
                // The format is picked by reference identity against neoToml. The loop iterates
                // over those same two String objects, so this tells them apart even when the texts
                // are equal.
                String fmt = modsText == neoToml ? "neoforge" : "forge";
                meta.formats.add(fmt);
                // Секция [[mods]] — ключи берём до [[dependencies, чтобы не зацепить чужие.
                String head = modsText.split("(?m)^\\s*\\[\\[\\s*dependencies")[0];
                String[] parts = head.split("(?m)^\\s*\\[\\[\\s*mods\\s*]]");
                // parts[1] is the text after the first [[mods]] header. A file without that header
                // falls back to the whole head.
                String modSection = parts.length > 1 ? parts[1] : head;
                if (meta.modId.isBlank()) meta.modId = tomlValue(modSection, "modId");
                // A version that starts with ${ is an unexpanded build placeholder, so a later
                // format may replace it.
                if (meta.version.isBlank() || meta.version.startsWith("${")) {
                    meta.version = tomlValue(modSection, "version");
                }
                List<Dep> required = new ArrayList<>();
                List<Dep> incompatible = new ArrayList<>();
                // The whole TOML text is scanned, because dependency blocks lie after the cut made
                // for head.
                tomlDeps(modsText, required, incompatible);
                meta.requires.put(fmt, required);
                meta.breaks.put(fmt, incompatible);
            }
            // Метаданные вложенных jar — в jarjar/metadata.json.
            if (neoToml != null || toml != null) {
                String metadata = entry(zipFile, "META-INF/jarjar/metadata.json");
                if (metadata != null) {
                    for (Json nested : Json.parse(metadata).get("jars")) {
                        nested(zipFile, nested.get("path").string(""), meta.provides);
                    }
                }
            }
            // If the version is still a placeholder after every format, the manifest's
            // Implementation-Version is used instead, or an empty string if the manifest lacks it.
            if (meta.version.startsWith("${")) {
                meta.version = manifest(zipFile, "Implementation-Version");
            }
        } catch (RuntimeException e) {
            throw new IOException("unreadable mod metadata: " + e.getMessage(), e);
        }
        if (!meta.modId.isBlank()) meta.provides.put(meta.modId, meta.version);
        // Missing ids from any source are read as an empty string and would land under the "" key,
        // so that key is dropped.
        meta.provides.remove("");
        return meta;
    }

    /** Подходящий формат метаданных для целевого загрузчика; null — проверка неприменима. */
    public String formatFor(String loaderId) {
        // A Quilt target falls back to Fabric metadata and a NeoForge target falls back to Forge
        // metadata. Any other loader id gives null.
        return switch (loaderId) {
            case "fabric" -> formats.contains("fabric") ? "fabric" : null;
            case "quilt" -> formats.contains("quilt") ? "quilt" : formats.contains("fabric") ? "fabric" : null;
            case "forge" -> formats.contains("forge") ? "forge" : null;
            case "neoforge" -> formats.contains("neoforge") ? "neoforge"
                : formats.contains("forge") ? "forge" : null;   // старый мод с mods.toml идёт на NeoForge
            default -> null;   // прочие загрузчики
        };
    }

    /**
     * Returns an empty list when no format applies to the loader, so callers need no null check.
     */
    public List<Dep> requiresFor(String loaderId) {
        String fmt = formatFor(loaderId);
        return fmt == null ? List.of() : requires.getOrDefault(fmt, List.of());
    }

    public List<Dep> breaksFor(String loaderId) {
        String fmt = formatFor(loaderId);
        return fmt == null ? List.of() : breaks.getOrDefault(fmt, List.of());
    }

    /**
     * Expects an object that maps an id to either one range string or an array of them; anything
     * else gives an empty list. A non-string range value becomes "*". For example, {"minecraft":
     * ["1.20.x", ">=1.21"]} becomes Dep("minecraft", ["1.20.x", ">=1.21"], false).
     */
    private static List<Dep> fabricDeps(Json depends) {
        List<Dep> deps = new ArrayList<>();
        if (!depends.isObject()) return deps;
        for (String id : depends.keys()) {
            Json rangeJson = depends.get(id);
            List<String> ranges = new ArrayList<>();
            if (rangeJson.isArray()) for (Json range : rangeJson) ranges.add(range.string("*"));
            else ranges.add(rangeJson.string("*"));
            deps.add(new Dep(id, ranges, false));
        }
        return deps;
    }

    /**
     * The requiredOnly flag decides whether entries marked optional are skipped; only requires
     * passes true.
     */
    private static List<Dep> quiltDeps(Json depends, boolean requiredOnly) {
        List<Dep> deps = new ArrayList<>();
        for (Json dep : depends) {
            if (!dep.isObject()) {
                String bare = dep.string("");
                // A bare string entry has no version constraint, so it gets "*". An id with a
                // colon keeps only the text after the first colon, so "group:mod" becomes "mod".
                if (!bare.isBlank()) deps.add(new Dep(bare.contains(":") ? bare.substring(bare.indexOf(':') + 1) : bare, List.of("*"), false));
                continue;
            }
            // A missing optional field counts as false.
            if (requiredOnly && dep.get("optional").asBool(false)) continue;
            String id = dep.get("id").string("");
            List<String> ranges = new ArrayList<>();
            Json versions = dep.get("versions");
            if (versions.isArray()) for (Json range : versions) ranges.add(range.string("*"));
            else if (versions.isString()) ranges.add(versions.string("*"));
            else ranges.add("*");
            // The same colon stripping applies to object entries. Entries with a blank id are
            // skipped.
            if (!id.isBlank()) deps.add(new Dep(id.contains(":") ? id.substring(id.indexOf(':') + 1) : id, ranges, false));
        }
        return deps;
    }

    /** Блоки [[dependencies]] из mods.toml: обязательные не-серверные и несовместимые. */
    private static void tomlDeps(String toml, List<Dep> required, List<Dep> incompatible) {
        // Splitting at every line that starts with [[ puts each TOML table into its own block.
        // Only blocks whose header begins with dependencies are kept, which includes
        // [[dependencies.modid]].
        for (String block : toml.split("(?m)^\\s*\\[\\[")) {
            if (!block.startsWith("dependencies")) continue;
            String id = tomlValue(block, "modId");
            if (id.isBlank()) continue;
            String range = tomlValue(block, "versionRange");
            String type = tomlValue(block, "type").toLowerCase(Locale.ROOT);
            // mandatory is an unquoted boolean that tomlValue cannot read, so it is matched with
            // its own pattern. A type of "required" also counts as mandatory.
            boolean mandatory = Pattern.compile("(?m)^\\s*mandatory\\s*=\\s*true").matcher(block).find()
                || "required".equals(type);
            // TOML ranges use Maven syntax, so maven is true. A missing versionRange means any
            // version.
            Dep dep = new Dep(id, List.of(range.isBlank() ? "*" : range), true);
            // An incompatible dependency goes to the breaks list whether or not it is mandatory. A
            // required dependency is dropped when its side is SERVER, in any letter case.
            if ("incompatible".equals(type)) incompatible.add(dep);
            else if (mandatory && !"SERVER".equals(tomlValue(block, "side").toUpperCase(Locale.ROOT))) required.add(dep);
        }
    }

    /**
     * Reads the nested jar fully into memory and streams its entries. Only the first recorded
     * version of any id is kept, so ids the parent already provides win. Any IO or runtime failure
     * is swallowed.
     */
    private static void nested(ZipFile zipFile, String path, Map<String, String> provides) {
        if (path.isBlank()) return;
        try {
            ZipEntry entry = zipFile.getEntry(path);
            if (entry == null) return;
            byte[] nestedBytes;
            try (InputStream in = zipFile.getInputStream(entry)) {
                nestedBytes = in.readAllBytes();
            }
            try (ZipInputStream nested = new ZipInputStream(new ByteArrayInputStream(nestedBytes))) {
                for (ZipEntry nestedEntry = nested.getNextEntry(); nestedEntry != null; nestedEntry = nested.getNextEntry()) {
                    String name = nestedEntry.getName();
                    if ("fabric.mod.json".equals(name)) {
                        Json json = Json.parse(new String(nested.readAllBytes(), StandardCharsets.UTF_8));
                        String version = json.get("version").string("");
                        provides.putIfAbsent(json.get("id").string(""), version);
                        for (Json id : json.get("provides")) provides.putIfAbsent(id.string(""), version);
                    } else if ("META-INF/neoforge.mods.toml".equals(name) || "META-INF/mods.toml".equals(name)) {
                        String text = new String(nested.readAllBytes(), StandardCharsets.UTF_8);
                        // The TOML case takes the first modId and version in the whole text,
                        // without the mods-section cut that read uses.
                        provides.putIfAbsent(tomlValue(text, "modId"), tomlValue(text, "version"));
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Битый вложенный jar не должен рушить проверку родителя.
        }
    }

    /** Простое TOML-значение строки (в т.ч. многострочное ''' и """). */
    private static String tomlValue(String toml, String key) {
        // A triple-quoted value is tried first. The backreference makes it end at the same quote
        // style it opened with, and the s flag lets it span lines.
        Matcher multi = Pattern.compile("(?sm)^\\s*" + key + "\\s*=\\s*('''|\"\"\")(.*?)\\1").matcher(toml);
        if (multi.find()) return multi.group(2).trim();
        // The single-line form accepts single or double quotes, and the value cannot contain a
        // quote character. Unquoted values such as booleans or numbers give "".
        Matcher single = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(toml);
        return single.find() ? single.group(1).trim() : "";
    }

    /**
     * Returns null, not an empty string, for a missing entry; read uses this to tell whether a
     * format is present.
     */
    private static String entry(ZipFile zipFile, String name) throws IOException {
        ZipEntry entry = zipFile.getEntry(name);
        if (entry == null) return null;
        try (InputStream in = zipFile.getInputStream(entry)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String manifest(ZipFile zipFile, String key) throws IOException {
        String text = entry(zipFile, "META-INF/MANIFEST.MF");
        if (text == null) return "";
        // The key is matched case-insensitively, and the first matching line wins. A missing
        // manifest or key gives "".
        for (String line : text.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(key)) {
                return line.substring(colon + 1).trim();
            }
        }
        return "";
    }

    /** Сериализация в JSON для кэша метаданных. */
    public Json toJson() {
        // Field names here must match the keys that fromJson reads.
        Json json = Json.object().put("modId", modId).put("version", version);
        Json formatsJson = Json.array();
        for (String f : formats) formatsJson.add(f);
        json.put("formats", formatsJson);
        json.put("requires", depsJson(requires));
        json.put("breaks", depsJson(breaks));
        Json providesJson = Json.object();
        for (Map.Entry<String, String> entry : provides.entrySet()) providesJson.put(entry.getKey(), entry.getValue());
        json.put("provides", providesJson);
        return json;
    }

    /**
     * Missing sections read as empty: strings and keys are used on absent values the same way as
     * on present ones.
     */
    public static JarMeta fromJson(Json json) {
        JarMeta meta = new JarMeta();
        meta.modId = json.get("modId").string("");
        meta.version = json.get("version").string("");
        meta.formats.addAll(json.get("formats").strings());
        readDeps(json.get("requires"), meta.requires);
        readDeps(json.get("breaks"), meta.breaks);
        for (String key : json.get("provides").keys()) meta.provides.put(key, json.get("provides").get(key).string(""));
        return meta;
    }

    /**
     * Output keeps the insertion order of the map: formats first, then each format's dependencies
     * in read order.
     */
    private static Json depsJson(Map<String, List<Dep>> map) {
        Json out = Json.object();
        for (var entry : map.entrySet()) {
            Json list = Json.array();
            for (Dep dep : entry.getValue()) {
                Json ranges = Json.array();
                for (String range : dep.ranges()) ranges.add(range);
                list.add(Json.object().put("id", dep.id()).put("ranges", ranges).put("maven", dep.maven()));
            }
            out.put(entry.getKey(), list);
        }
        return out;
    }

    private static void readDeps(Json json, Map<String, List<Dep>> target) {
        for (String format : json.keys()) {
            List<Dep> list = new ArrayList<>();
            for (Json dep : json.get(format)) {
                list.add(new Dep(dep.get("id").string(""), dep.get("ranges").strings(), dep.get("maven").asBool(false)));
            }
            target.put(format, list);
        }
    }

    // ===== сопоставление версий =====

    /** Удовлетворяет ли version диапазону зависимости; непроверяемые диапазоны считаются выполненными. */
    public static boolean satisfies(Dep dep, String version) {
        // A missing version cannot be checked, so the dependency counts as met.
        if (version == null || version.isBlank()) return true;   // версию назвать не можем — не спорим
        // The ranges are alternatives. One range that passes or cannot be checked is enough. A
        // dependency with an empty ranges list is met as well.
        for (String range : dep.ranges()) {
            Boolean ok = dep.maven() ? mavenMatch(range, version) : fabricMatch(range, version);
            if (ok == null || ok) return true;   // непроверяемое ограничение не валит
        }
        return dep.ranges().isEmpty();
    }

    /** Fabric: AND через пробел, сравнения >=,>,<=,<,=, нотации ~, ^, x, *. */
    static Boolean fabricMatch(String range, String version) {
        String spec = range == null ? "*" : range.trim();
        if (spec.isEmpty() || spec.equals("*")) return true;
        Ver v = Ver.parse(version);
        if (v == null) return null;
        for (String term : spec.split("\\s+")) {
            // The two-character operators come before > and < in the pattern, so >= is not read as
            // > followed by =.
            Matcher matcher = Pattern.compile("^(>=|<=|>|<|=|~|\\^)?(.+)$").matcher(term);
            if (!matcher.find()) return null;
            String op = matcher.group(1) == null ? "" : matcher.group(1);
            String raw = matcher.group(2);
            if (raw.equals("*")) continue;
            // 1.x / 1.2.* — префикс
            if (op.isEmpty() && raw.matches("[0-9.]+\\.[xX*]")) {
                Ver p = Ver.parse(raw.substring(0, raw.length() - 2));
                if (p == null) return null;
                if (!v.startsWith(p)) return false;
                continue;
            }
            if (raw.endsWith("-")) raw = raw.substring(0, raw.length() - 1);   // ">=1.0.0-" ≡ без релиз-суффикса
            Ver b = Ver.parse(raw);
            if (b == null) return null;
            int cmp = v.compareTo(b);
            boolean ok = switch (op) {
                case ">=" -> cmp >= 0;
                case "<=" -> cmp <= 0;
                case ">" -> cmp > 0;
                case "<" -> cmp < 0;
                // For ~1.2.3, the prefix has min(2, 3) = 2 parts, which is 1.2. So 1.2.9 passes
                // and 1.3.0 fails. With ^ only the first number is fixed: ^1.2 fails on 2.0.
                case "~" -> cmp >= 0 && v.startsWith(b.prefix(Math.min(2, b.nums.size())));
                case "^" -> cmp >= 0 && v.startsWith(b.prefix(1));
                default -> cmp == 0;   // = и без оператора
            };
            if (!ok) return false;
        }
        return true;
    }

    /** Maven VersionRange: [a,b] (,) [) (] через запятую; голая версия — нижняя граница. */
    static Boolean mavenMatch(String range, String version) {
        String spec = range == null ? "*" : range.trim();
        if (spec.isEmpty() || spec.equals("*") || spec.contains("${")) return true;   // untokenized — не проверяем
        Ver v = Ver.parse(version);
        if (v == null) return null;
        // A bare Maven version such as 1.0 is read as a minimum, so 1.0.5 passes and 0.9 fails.
        if (!spec.startsWith("[") && !spec.startsWith("(")) {
            Ver min = Ver.parse(spec);
            return min == null ? null : v.compareTo(min) >= 0;
        }
        // The groups are: the opening bracket, the lower bound, an optional upper bound after the
        // comma, and the closing bracket. The pattern runs repeatedly so that forms like
        // (,1.0],[1.2,) are all checked.
        Matcher matcher = Pattern.compile("([\\[(])\\s*([^,\\])]*)\\s*(?:,\\s*([^\\])]*))?\\s*([\\])])").matcher(spec);
        boolean any = false;
        while (matcher.find()) {
            any = true;
            String lower = matcher.group(2).trim();
            // With no comma, as in [1.0], the upper bound equals the lower bound, which makes the
            // group an exact match.
            String upper = matcher.group(3) == null ? lower : matcher.group(3).trim();
            boolean ok = true;
            if (!lower.isEmpty()) {
                Ver min = Ver.parse(lower);
                if (min == null) return null;
                int cmp = v.compareTo(min);
                // For [1.0,2.0) with 1.5: cmp with the lower bound is 1, so it passes; cmp with
                // 2.0 is -1, which is under the exclusive bound, so the result is true.
                ok = matcher.group(1).equals("[") ? cmp >= 0 : cmp > 0;
            }
            if (ok && !upper.isEmpty()) {
                Ver max = Ver.parse(upper);
                if (max == null) return null;
                int cmp = v.compareTo(max);
                // A version exactly on an exclusive upper bound is outside this group, so the
                // next group is tried.
                if (cmp == 0 && matcher.group(4).equals(")")) continue;
                ok = matcher.group(4).equals("]") ? cmp <= 0 : cmp < 0;
            }
            if (ok) return true;
        }
        return any ? false : null;
    }

    /** Версия с SemVer-подобной семантикой предрелизов. */
    static final class Ver implements Comparable<Ver> {
        final List<Integer> nums = new ArrayList<>();
        String pre = "";

        static Ver parse(String text) {
            if (text == null) return null;
            String s = text.trim();
            // A leading v or V is ignored, so v1.2 parses as 1.2.
            if (s.startsWith("v") || s.startsWith("V")) s = s.substring(1);
            int plus = s.indexOf('+');
            if (plus >= 0) s = s.substring(0, plus);
            Ver v = new Ver();
            int dash = s.indexOf('-');
            String main = dash >= 0 ? s.substring(0, dash) : s;
            if (dash >= 0) v.pre = s.substring(dash + 1);
            if (main.isEmpty()) return null;
            for (String part : main.split("\\.")) {
                // Each part is limited to 1 to 9 digits so that parseInt cannot overflow. Any
                // non-numeric part makes the whole version unparsable.
                if (!part.matches("\\d{1,9}")) return null;
                v.nums.add(Integer.parseInt(part));
            }
            return v;
        }

        /**
         * The prefix copy has no pre-release, so startsWith compares numbers only.
         */
        Ver prefix(int n) {
            Ver v = new Ver();
            v.nums.addAll(nums.subList(0, Math.min(n, nums.size())));
            return v;
        }

        /**
         * Missing parts on this side count as zero, so 1 starts with 1.0 but not with 1.1.
         */
        boolean startsWith(Ver other) {
            for (int index = 0; index < other.nums.size(); index++) {
                int mine = index < nums.size() ? nums.get(index) : 0;
                if (mine != other.nums.get(index)) return false;
            }
            return true;
        }

        @Override
        public int compareTo(Ver other) {
            for (int index = 0; index < Math.max(nums.size(), other.nums.size()); index++) {
                int mine = index < nums.size() ? nums.get(index) : 0;
                int theirs = index < other.nums.size() ? other.nums.get(index) : 0;
                if (mine != theirs) return Integer.compare(mine, theirs);
            }
            // At equal numbers, a release ranks above any pre-release, so 1.0.0 is greater than
            // 1.0.0-rc.1.
            if (pre.isEmpty() != other.pre.isEmpty()) return pre.isEmpty() ? 1 : -1;   // релиз выше предрелиза
            String[] a = pre.split("\\.");
            String[] b = other.pre.split("\\.");
            for (int index = 0; index < Math.min(a.length, b.length); index++) {
                boolean numA = a[index].matches("\\d{1,9}");
                boolean numB = b[index].matches("\\d{1,9}");
                // Numeric identifiers compare by value, so rc.10 is greater than rc.9. Otherwise
                // the comparison is by string.
                int cmp = numA && numB ? Integer.compare(Integer.parseInt(a[index]), Integer.parseInt(b[index]))
                    : a[index].compareTo(b[index]);
                if (cmp != 0) return cmp;
            }
            // When all shared identifiers are equal, the one with more identifiers ranks higher:
            // beta.1 is greater than beta.
            return Integer.compare(a.length, b.length);
        }
    }
}
