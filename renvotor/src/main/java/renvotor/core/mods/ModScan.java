package renvotor.core.mods;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import renvotor.core.ai.JarMeta;

/** Сверка установленных модов с каталогом Modrinth по хешу: известна ли
 *  версия мода и есть ли под сборку более свежая. При ошибке сети
 *  возвращается то, что успели собрать, и причина в {@link #error}. */
public record ModScan(
        /** sha1 → версия, под которую мод лежит как есть (он из каталога). */
        Map<String, Modrinth.Version> current,
        /** sha1 → более свежая версия, найденная под сборку. */
        Map<String, Modrinth.Version> newer,
        /** project_id модов, найденных в каталоге. */
        Set<String> projects,
        /** Причина, если запрос не прошёл (пусто — всё получилось). */
        String error) {

    private static final String RELEASE = "release";

    public static ModScan empty() {
        return new ModScan(Map.of(), Map.of(), Set.of(), "");
    }

    public boolean online() {
        return error.isEmpty();
    }

    public int updates() {
        return newer.size();
    }

    /** Версия Modrinth, под которую лежит мод ({@code null} — не из каталога). */
    public Modrinth.Version knownFor(ModFile m) {
        // Keys are lower-case hashes. A file whose hash failed gives "", which is never a key.
        return current.get(m.sha1().toLowerCase(java.util.Locale.ROOT));
    }

    /** Более свежая версия под сборку ({@code null} — нечего обновлять). */
    public Modrinth.Version updateFor(ModFile m) {
        return newer.get(m.sha1().toLowerCase(java.util.Locale.ROOT));
    }

    /** Сверяет файлы с каталогом под версию игры и загрузчики {@code loaders}. */
    public static ModScan of(List<ModFile> files, String gameVersion, List<String> loaders) {
        // With nothing to check the scan counts as online, with empty maps.
        if (files.isEmpty()) return empty();
        List<String> hashes = new ArrayList<>(files.size());
        Map<String, ModFile> bySha = new LinkedHashMap<>();
        for (ModFile m : files) {
            String sha = m.sha1().toLowerCase(java.util.Locale.ROOT);
            if (sha.isBlank()) continue;
            hashes.add(sha);
            // Two files with identical content share a hash. The last one wins in bySha, while
            // hashes keeps both.
            bySha.put(sha, m);
        }
        if (hashes.isEmpty()) return empty();
        Map<String, Modrinth.Version> current = new LinkedHashMap<>();
        Map<String, Modrinth.Version> newer = new LinkedHashMap<>();
        Set<String> projects = new LinkedHashSet<>();
        try {
            for (Map.Entry<String, Modrinth.Version> e : Modrinth.known(hashes).entrySet()) {
                // Results for hashes that were not requested are ignored.
                if (!bySha.containsKey(e.getKey())) continue; // не наш файл
                current.put(e.getKey(), e.getValue());
                projects.add(e.getValue().projectId());
            }
            for (Map.Entry<String, Modrinth.Version> e : Modrinth.updates(hashes, gameVersion, loaders).entrySet()) {
                if (!bySha.containsKey(e.getKey())) continue;
                Modrinth.Version now = current.get(e.getKey());
                // The catalog's update is the version already installed.
                if (now != null && now.id().equals(e.getValue().id())) continue; // уже свежая
                // тот же файл, что уже стоит, — не обновление
                if (e.getKey().equalsIgnoreCase(e.getValue().file().sha1())) continue;
                // нестабильную версию по возможности заменяем релизом
                Modrinth.Version safe = stable(e.getValue(), now, gameVersion, loaders);
                if (safe != null) newer.put(e.getKey(), safe);
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException — например, смена формата ответа: лучше
            // показать ошибку, чем уронить отрисовку вкладки целиком.
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            return new ModScan(current, newer, projects, msg);
        }
        // убираем обновления, новая версия которых несовместима с
        // требованиями уже стоящих модов
        holdBack(newer, bySha);
        return new ModScan(current, newer, projects, "");
    }

    /** Убирает из {@code newer} обновления, ломающие зависимых: требования
     *  включённых модов берутся из их метаданных через {@link JarMeta}. */
    private static void holdBack(Map<String, Modrinth.Version> newer, Map<String, ModFile> bySha) {
        if (newer.isEmpty()) return;
        // метаданные всех enabled-модов читаем одним проходом: одинаковые
        // `depends` зависимых модов нужны многим кандидатам подряд
        List<JarMeta> metas = new ArrayList<>();
        for (ModFile m : bySha.values()) {
            // Disabled mods don't load, so their requirements cannot block an update.
            if (!m.enabled) continue; // .disabled зависимостями не рулит
            try { metas.add(JarMeta.read(m.file)); }
            catch (IOException | RuntimeException ignore) { } // нечитаемый пропускаем
        }
        newer.entrySet().removeIf(e -> {
            ModFile file = bySha.get(e.getKey());
            // A file without modId cannot be matched against requirements and is never held back.
            if (file == null || file.modId == null || file.modId.isBlank()) return false;
            // Requirements are compared against the stripped number, for example "2.0.3" rather
            // than "mc1.20.1 2.0.3 fabric".
            String coreVer = versionCore(e.getValue().number());
            for (JarMeta consumer : metas) {
                if (file.modId.equals(consumer.modId)) continue; // себя не считаем
                for (List<JarMeta.Dep> deps : consumer.requires.values())
                    for (JarMeta.Dep d : deps)
                        if (d.id().equals(file.modId) && !JarMeta.satisfies(d, coreVer)) return true;
            }
            return false;
        });
    }

    /** {@code number()} часто идёт с обвесом («mc1.20.1 2.0.3 fabric») —
     *  убираем версию игры и имена загрузчиков и берём первую найденную
     *  версию вида {@code 1.2.3[-суффикс]}; не нашлась — номер как есть. */
    public static String versionCore(String number) {
        if (number == null) return "";
        // снимаем префикс версии игры и имена загрузчиков
        String s = number
                .replaceAll("(?i)mc\\d+(\\.\\d+)+", " ")   // mc1.20.1
                .replaceAll("(?i)\\b(fabric|quilt|forge|neoforge)\\b", " ");
        // At least one dot is required, so a bare "5" does not match. The "+build.4" in
        // "1.2.3+build.4" is kept.
        var m = Pattern.compile("\\d+(\\.\\d+)+([-+][0-9A-Za-z.]+)?").matcher(s);
        // Without a match the original number is returned, not the stripped text.
        return m.find() ? m.group() : number;
    }

    /** Какую версию обновления класть в {@link #newer}.
     *  <ul>
     *    <li>сам <b>release</b> → как есть;</li>
     *    <li>у проекта под сборку нет ни одного release → кандидат как есть;</li>
     *    <li>иначе — первый release из списка версий, если он встречается
     *        раньше текущей; иначе {@code null}.</li>
     *  </ul>
     *  Ошибка загрузки списка версий → {@code null}. */
    private static Modrinth.Version stable(Modrinth.Version candidate,
            Modrinth.Version current, String gameVersion, List<String> loaders) {
        if (RELEASE.equals(candidate.channel())) return candidate;
        List<Modrinth.Version> list;
        try {
            list = Modrinth.versions(candidate.projectId(), gameVersion, loaders);
        } catch (IOException | RuntimeException e) {
            return null; // нет данных — обновление не предлагаем
        }
        // ни одного релиза под сборку — предлагаем кандидата как есть
        boolean hasRelease = false;
        for (Modrinth.Version v : list)
            if (RELEASE.equals(v.channel())) { hasRelease = true; break; }
        // No release exists for this game version and these loaders, so holding back would never
        // offer any update.
        if (!hasRelease) return candidate;
        String curId = current == null ? "" : current.id();
        // дошли до текущей версии раньше релиза — обновлять не на что
        for (Modrinth.Version v : list) {
            if (v.id().equals(curId)) return null;
            if (RELEASE.equals(v.channel())) return v;
        }
        return null;
    }
}
