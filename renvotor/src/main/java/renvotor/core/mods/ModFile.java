package renvotor.core.mods;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import renvotor.core.stats.Mods;
import renvotor.util.Hash;
import renvotor.util.Json;

/** Один файл мода из <code>mods/</code>, прочитанный из его метаданных.
 *  Выключенный мод лежит с расширением {@code .disabled} — не грузится,
 *  но остаётся лежать. */
public final class ModFile {

    /**
     * The suffix is matched case-insensitively in read and activeName, so ".DISABLED" also marks a
     * mod as off.
     */
    public static final String OFF = ".disabled";

    /** Путь к файлу (как он лежит сейчас, включая {@code .disabled}). */
    public final Path file;
    /** Мод включён (файл не с {@code .disabled}). */
    public final boolean enabled;
    /** Размер, байты. */
    public final long size;
    /** Идентификатор мода из метаданных (modid); пусто, если его нет. */
    public final String modId;
    /** Отображаемое имя. */
    public final String title;
    /** Версия мода (как написана в метаданных). */
    public final String version;
    /** Краткое описание (может быть пустым). */
    public final String description;
    /** Загрузчики этого файла: fabric / quilt / forge / neoforge. */
    public final Set<String> loaders;

    /** Что мод требует, по загрузчикам: загрузчик → множество id модов
     *  ({@code fabric} — {@code depends} из fabric.mod.json, {@code quilt} —
     *  {@code quilt_loader.depends} из quilt.mod.json, {@code forge} — {@code [[dependencies]]} из mods.toml).
     *  Ключ берётся под загрузчик сборки ({@link #requires}). */
    private final Map<String, Set<String>> requires;

    /** Все id, под которыми мод «называет себя»: {@code modid},
     *  {@code provides} и id вложенных (jar-in-jar) модов.
     *  По ним матчатся зависимости ({@link #requires}). */
    public final Set<String> provides;

    /**
     * Part of the hash cache key: a rewrite that keeps the same path, size and modification time
     * reuses the cached SHA-1.
     */
    private final long modified;
    /**
     * Null means not computed yet. An empty string records a failed read and is kept for this
     * object's lifetime.
     */
    private String sha1;

    private ModFile(Path file, boolean enabled, long size, long modified, String modId, String title,
                    String version, String description, Set<String> loaders,
                    Map<String, Set<String>> requires, Set<String> provides) {
        this.file = file;
        this.enabled = enabled;
        this.size = size;
        this.modified = modified;
        this.modId = modId;
        this.title = title;
        this.version = version;
        this.description = description;
        this.loaders = loaders;
        this.requires = requires;
        this.provides = provides;
    }

    /** Имя файла (как лежит, включая возможный {@code .disabled}). */
    public String fileName() {
        return file.getFileName().toString();
    }

    /** SHA-1 содержимого, чтобы надёжно сверять файлы с каталогом
     *  вне зависимости от метаданных; пусто, если файл не прочитался. */
    public String sha1() {
        // A failure ("") is returned from here too, but it never reaches HASHES, so a freshly read
        // ModFile for the same path tries hashing again.
        if (sha1 != null) return sha1;
        // Кэш на (путь|размер|время): файлы модов бывают большими,
        // и считать SHA-1 заново на каждый вызов слишком дорого.
        // Кэш живёт только в памяти текущего процесса.
        String key = file + "|" + size + "|" + modified;
        String got = HASHES.get(key);
        if (got != null) {
            sha1 = got;
            return sha1;
        }
        try {
            sha1 = Hash.sha1(file);
        } catch (IOException e) {
            sha1 = "";
        }
        if (!sha1.isEmpty()) {
            // Простое ограничение размера — от неограниченного роста на
            // длинной сессии.
            if (HASHES.size() > 2000) HASHES.clear();
            HASHES.put(key, sha1);
        }
        return sha1;
    }

    /**
     * Shared by all instances and threads. Lookup and put are not atomic, so two threads may hash
     * the same file twice and store the same value.
     */
    private static final Map<String, String> HASHES =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Имя файла как оно будет лежать после включения (уберём {@code .disabled}). */
    public String activeName() {
        String n = fileName();
        return n.toLowerCase(java.util.Locale.ROOT).endsWith(OFF)
                ? n.substring(0, n.length() - OFF.length()) : n;
    }

    /** Читает метаданные мода из jar. На любой ошибке вернёт минимальный
     *  объект по имени файла — каталог модов должен показать мод всегда. */
    public static ModFile read(Path file) {
        String name = file.getFileName().toString();
        boolean enabled = !name.toLowerCase(java.util.Locale.ROOT).endsWith(OFF);
        // Размер и дата — технические, читаются отдельно от манифеста:
        // пригодятся и если архив сам по себе не вскроется.
        long size = 0;
        long modified = 0;
        try {
            size = Files.size(file);
            modified = Files.getLastModifiedTime(file).toMillis();
        } catch (IOException ignore) { }
        String modId = "", title = "", version = "", description = "";
        LinkedHashSet<String> loaders = new LinkedHashSet<>();
        Map<String, Set<String>> requires = new HashMap<>();
        LinkedHashSet<String> provides = new LinkedHashSet<>();

        // Manifests are read in the order fabric, quilt, toml. pick keeps the first non-blank
        // value, so fabric's fields win over quilt's, and quilt's win over mods.toml.
        try (ZipFile zip = new ZipFile(file.toFile())) {
            // Fabric / Quilt / NeoForge / Forge — каждый кладёт свой манифест.
            String fabric = entry(zip, "fabric.mod.json");
            if (fabric != null) {
                Json j = Json.parse(fabric);
                modId = pick(modId, j.get("id").string(""));
                title = pick(title, j.get("name").string(""));
                version = pick(version, j.get("version").string(""));
                description = pick(description, j.get("description").string(""));
                loaders.add("fabric");
                fabricMeta(j, requires.computeIfAbsent("fabric", k -> new LinkedHashSet<>()), provides);
                // jars — зашитые в jar мода другие моды (jar-in-jar):
                // под их id мод тоже может быть зависимостью.
                for (Json inc : j.get("jars")) nestedIds(zip, inc.get("file").string(""), provides);
            }
            // Quilt — по формату почти близнец fabric, но другой манифест.
            String quilt = entry(zip, "quilt.mod.json");
            if (quilt != null) {
                Json q = Json.parse(quilt).get("quilt_loader");
                modId = pick(modId, q.get("id").string(""));
                version = pick(version, q.get("version").string(""));
                title = pick(title, q.get("metadata").get("name").string(""));
                description = pick(description, q.get("metadata").get("description").string(""));
                loaders.add("quilt");
                // depends без optional → обязательные; запись бывает
                // строкой либо объектом с полем id.
                for (Json d : q.get("depends")) {
                    // An entry is either a plain id string or an object with "id". Anything else
                    // yields "" and is skipped by the blank check.
                    String id = d.isObject() ? d.get("id").string("") : d.string("");
                    if (!id.isBlank() && !(d.isObject() && d.get("optional").asBool(false)))
                        requires.computeIfAbsent("quilt", k -> new LinkedHashSet<>()).add(id);
                }
                // An object without "id" adds "", which is removed before the constructor.
                for (Json p : q.get("provides")) provides.add(p.isObject() ? p.get("id").string("") : p.string(""));
                for (Json inc : q.get("jars")) nestedIds(zip, inc.string(""), provides);
            }
            // NeoForge — отдельный manifest neoforge.mods.toml, хоть и во многом близок к Forge.
            String mods = entry(zip, "META-INF/neoforge.mods.toml");
            // neoforge.mods.toml takes precedence. mods.toml is read only when it is absent.
            String toml = mods != null ? mods : entry(zip, "META-INF/mods.toml");
            if (toml != null) {
                modId = pick(modId, value(toml, "modId"));
                title = pick(title, value(toml, "displayName"));
                version = pick(version, value(toml, "version"));
                description = pick(description, value(toml, "description"));
                // A mods.toml that mentions "neoforge" anywhere marks the file as both neoforge
                // and forge.
                if (mods != null || toml.contains("neoforge")) loaders.add("neoforge");
                if (mods == null) loaders.add("forge"); // classic forge и legacy jars
                // [[dependencies.<id>]] — модов-требований; mandatory=true значит обязательный.
                tomlRequires(toml, requires.computeIfAbsent("forge", k -> new LinkedHashSet<>()));
                // jar-in-jar (META-INF/jarjar/metadata.json) — nested-моды по их путям.
                String jarjar = entry(zip, "META-INF/jarjar/metadata.json");
                if (jarjar != null) for (Json inc : Json.parse(jarjar).get("jars"))
                    nestedIds(zip, inc.get("path").string(""), provides);
            }
            // Собственный modid тоже входит в provides: зависимости ищутся по нему.
            if (!modId.isBlank()) provides.add(modId);
            // Пакет из gradle-сборки бывает с неразрешённым заполнителем
            // вроде "${version}" — тогда берём версию из MANIFEST.MF.
            if (version.startsWith("${")) {
                version = pick("", manifest(zip, "Implementation-Version"));
            }
        } catch (IOException | RuntimeException ignore) {
            // битый либо вообще не jar — покажем как есть
        }
        // For a disabled file the ".disabled" suffix is cut off before building the name.
        if (title.isBlank()) title = Mods.name(enabled ? name : name.substring(0, name.length() - OFF.length()));
        // пустой id (нет поля в манифесте) убираем, чтобы не искать
        // зависимость «с именем ничего»
        provides.remove("");
        return new ModFile(file, enabled, size, modified, modId, title, version, clean(description), loaders,
                requires, provides);
    }

    /** Зависимости мода под загрузчик сборки ({@code fabric}/{@code quilt}/
     *  {@code forge}/{@code neoforge}). Если под quilt своего списка нет,
     *  берётся список fabric. */
    public Set<String> requires(String loader) {
        String key = switch (loader) {
            // A quilt file without quilt.mod.json depends falls back to fabric's list. Any unknown
            // loader also uses fabric.
            case "quilt" -> requires.containsKey("quilt") ? "quilt" : "fabric";
            case "forge", "neoforge" -> "forge";
            default -> "fabric";
        };
        return requires.getOrDefault(key, Set.of());
    }

    /** {@code depends} + {@code provides} из одного fabric.mod.json. */
    private static void fabricMeta(Json j, Set<String> depends, Set<String> provides) {
        Json raw = j.get("depends");
        // Only the object form is read. Keys are taken whatever version range is attached, and
        // nothing else is filtered out.
        if (raw.isObject()) depends.addAll(raw.keys());
        for (Json p : j.get("provides")) provides.add(p.string(""));
    }

    /** Зашитый в jar мод (jar-in-jar) разворачивается в память и
     *  разбирается по своему манифесту — берём его внутренние id.
     *  Ошибки глотаются: без вложенных id мод всё ещё читается. */
    private static void nestedIds(ZipFile zip, String path, Set<String> out) {
        if (path.isBlank()) return;
        try {
            ZipEntry raw = zip.getEntry(path);
            if (raw == null) return;
            byte[] bytes;
            try (InputStream in = zip.getInputStream(raw)) {
                // The whole nested jar is loaded into memory, because ZipInputStream needs a
                // stream and the entry is not a file on disk.
                bytes = in.readAllBytes();
            }
            try (ZipInputStream nz = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                ZipEntry e;
                while ((e = nz.getNextEntry()) != null) {
                    String name = e.getName();
                    if ("fabric.mod.json".equals(name)) {
                        Json j = Json.parse(new String(nz.readAllBytes(), StandardCharsets.UTF_8));
                        // A missing id adds "". read removes "" from provides afterwards.
                        out.add(j.get("id").string(""));
                        for (Json p : j.get("provides")) out.add(p.string(""));
                    } else if ("META-INF/neoforge.mods.toml".equals(name) || "META-INF/mods.toml".equals(name)) {
                        out.add(value(new String(nz.readAllBytes(), StandardCharsets.UTF_8), "modId"));
                    }
                }
            }
        } catch (IOException | RuntimeException ignore) { }
    }

    /** Обязательные зависимости из {@code [[dependencies...]]} в mods.toml:
     *  блок с {@code mandatory=true} или {@code type="required"}.
     *  Текст режется по заголовкам-массивам {@code [[...]]}. */
    private static void tomlRequires(String toml, Set<String> out) {
        // Splits before each line starting with "[[". Text before the first header and blocks like
        // "[[mods]]" don't start with "dependencies" and are skipped. A block runs up to the next
        // "[[" header.
        for (String block : toml.split("(?m)^\\s*\\[\\[")) {
            if (!block.startsWith("dependencies")) continue;
            String dep = value(block, "modId");
            // Forge style: a line "mandatory = true" anywhere in the block.
            boolean required = block.matches("(?s).*(?m)^\\s*mandatory\\s*=\\s*true.*")
                    || value(block, "type").equalsIgnoreCase("required");
            if (!dep.isBlank() && required) out.add(dep);
        }
    }

    private static String pick(String current, String fromToml) {
        // The first non-blank value wins. A new value is trimmed, and null becomes "".
        return current.isBlank() ? (fromToml == null ? "" : fromToml.trim()) : current;
    }

    /** Описание бывает в несколько строк со служебными пробелами — к одной короткой. */
    private static String clean(String s) {
        if (s == null) return "";
        String r = s.replace('\n', ' ').replace('\r', ' ').trim();
        while (r.contains("  ")) r = r.replace("  ", " ");
        // Example: a 200-character description becomes its first 160 characters plus "…", 161 in
        // total.
        return r.length() > 160 ? r.substring(0, 160) + "…" : r;
    }

    /** Достаёт значение {@code key = '...' / "..."} из mods.toml (без полноценного TOML). */
    private static String value(String toml, String key) {
        // triple-quoted сначала, иначе одинарные вытащили бы куски """...""".
        Matcher m = Pattern.compile("(?sm)^\\s*" + key + "\\s*=\\s*('''|\"\"\")(.*?)\\1").matcher(toml);
        if (m.find()) return m.group(2);
        // The value cannot contain either quote character. The first matching line in the whole
        // text wins, whatever table it sits in.
        m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(toml);
        return m.find() ? m.group(1) : "";
    }

    private static String entry(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        // Null means the entry is absent, which callers tell apart from an empty entry.
        if (e == null) return null;
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Один атрибут из {@code META-INF/MANIFEST.MF} (case-insensitive). */
    private static String manifest(ZipFile zip, String name) throws IOException {
        String m = entry(zip, "META-INF/MANIFEST.MF");
        if (m == null) return "";
        for (String line : m.split("\r?\n")) {
            int c = line.indexOf(':');
            // Attribute names compare case-insensitively. c > 0 skips lines that start with ':',
            // and the first match wins.
            if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase(name))
                return line.substring(c + 1).trim();
        }
        return "";
    }
}
