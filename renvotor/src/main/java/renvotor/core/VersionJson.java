package renvotor.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import renvotor.util.Json;
import renvotor.util.OS;

/**
 * Опис версії гри (JSON Mojang), уже злитий з батьківськими через {@code inheritsFrom}.
 * Аргументи з правилами ({@code rules}) відбираються під цю ОС і набір можливостей.
 */
public final class VersionJson {

    private final Json raw;

    public VersionJson(Json raw) {
        this.raw = raw;
    }

    public String id() { return raw.get("id").string(""); }

    public String type() { return raw.get("type").string("release"); }

    public String mainClass() { return raw.get("mainClass").string(""); }

    public boolean hasModernArguments() { return raw.get("arguments").isObject(); }

    /** Рядок {@code minecraftArguments} старих версій або null. */
    public String legacyGameArguments() { return raw.get("minecraftArguments").string(null); }

    /** Злитий JSON. */
    public Json raw() { return raw; }

    public List<String> jvmArguments(Set<String> features) {
        List<String> out = flatten(raw.get("arguments").get("jvm"), features);
        // Сучасний нащадок (Fabric) на старому батьку: власних -Djava.library.path батько не дав.
        if (legacyGameArguments() != null && out.stream().noneMatch(a -> a.contains("${natives_directory}")))
            out.add(0, "-Djava.library.path=${natives_directory}");
        return out;
    }

    public List<String> gameArguments(Set<String> features) {
        return flatten(raw.get("arguments").get("game"), features);
    }

    private static List<String> flatten(Json args, Set<String> features) {
        List<String> out = new ArrayList<>();
        for (Json a : args) {
            if (a.isString()) out.add(a.string());
            else if (allowed(a.get("rules"), features)) out.addAll(a.get("value").strings());
        }
        return out;
    }

    /**
     * Правила Mojang: без правил — можна; інакше діє останнє правило, що підходить (ОС, архітектура,
     * версія ОС, можливості), а якщо жодне не підходить — не можна.
     */
    public static boolean allowed(Json rules, Set<String> features) {
        if (!rules.isArray() || rules.size() == 0) return true;
        boolean allow = false;
        for (Json rule : rules) {
            if (applies(rule, features)) allow = !"disallow".equals(rule.get("action").string("allow"));
        }
        return allow;
    }

    private static boolean applies(Json rule, Set<String> features) {
        Json os = rule.get("os");
        String name = os.get("name").string(null);
        if (name != null && !name.equals(osName())) return false;
        String arch = os.get("arch").string(null);
        if (arch != null && !(arch.equals("x86") ? !is64() : arch.equals(OS.ARCH))) return false;
        String version = os.get("version").string(null);
        if (version != null) {
            try {
                if (!System.getProperty("os.version", "").matches(version + ".*")) return false;
            } catch (RuntimeException e) {
                return false;
            }
        }
        for (String f : rule.get("features").keys()) {
            if (features.contains(f) != rule.get("features").get(f).asBool(true)) return false;
        }
        return true;
    }

    /** Назва ОС у правилах Mojang. */
    static String osName() {
        return OS.WINDOWS ? "windows" : OS.MAC ? "osx" : "linux";
    }

    static boolean is64() {
        return OS.ARCH.contains("64");
    }

    /**
     * Зливає нащадка з батьком: id, mainClass, тип і решта полів нащадка перемагають; бібліотеки
     * нащадка йдуть першими, а батьківські з тим самим group:artifact(:classifier) відкидаються;
     * аргументи — батьківські, тоді нащадка.
     */
    public static Json merge(Json parent, Json child) {
        Json out = Json.parse(parent.toString());
        for (String key : child.keys()) {
            switch (key) {
                case "inheritsFrom" -> { }
                case "libraries" -> {
                    Json libs = Json.array();
                    Set<String> own = new HashSet<>();
                    for (Json lib : child.get("libraries")) {
                        libs.add(lib);
                        own.add(libraryKey(lib));
                    }
                    for (Json lib : parent.get("libraries")) if (!own.contains(libraryKey(lib))) libs.add(lib);
                    out.put("libraries", libs);
                }
                case "arguments" -> {
                    Json args = Json.object();
                    for (String side : List.of("game", "jvm")) {
                        Json list = Json.array();
                        for (Json a : parent.get("arguments").get(side)) list.add(a);
                        for (Json a : child.get("arguments").get(side)) list.add(a);
                        args.put(side, list);
                    }
                    out.put("arguments", args);
                }
                default -> out.put(key, child.get(key));
            }
        }
        return out;
    }

    /** group:artifact(:classifier) без версії. */
    static String libraryKey(Json lib) {
        String[] p = lib.get("name").string("").split(":");
        if (p.length < 3) return lib.get("name").string("");
        return p[0] + ":" + p[1] + (p.length > 3 ? ":" + p[3] : "");
    }
}
