package renvotor.core.stats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Як змінювався FPS у кожній збірці від сесії до сесії і після яких модів він просів. */
public final class PerfTrends {

    private PerfTrends() {}

    /**
     * @param name     назва збірки або версія з ядром
     * @param sessions лише сесії із замірами, від старших до новіших
     * @param last     найновіша з них
     * @param drop     помітне й досі не відігране просідання, або null
     */
    public record Build(String name, List<Session> sessions, Session last, Drop drop) {}

    /**
     * @param added моди, що з'явилися в сесії, де FPS просів (може бути порожнім)
     */
    public record Drop(int before, int after, List<String> added) {}

    /** Збірки із замірами, спершу ті, де міряли найнедавніше. */
    public static List<Build> of(List<Session> sessions) {
        List<Session> measured = new ArrayList<>();
        for (Session s : sessions) if (s.perf() != null) measured.add(s);
        measured.sort(Comparator.comparingLong(Session::start));

        Map<String, List<Session>> groups = new LinkedHashMap<>();
        for (Session s : measured) {
            String key = !s.buildId().isBlank() ? "b:" + s.buildId() : "v:" + s.versionId() + "/" + s.loader();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(s);
        }

        List<Build> out = new ArrayList<>();
        for (List<Session> list : groups.values()) {
            Session last = list.get(list.size() - 1);
            out.add(new Build(name(last), List.copyOf(list), last, drop(list)));
        }
        out.sort(Comparator.comparingLong((Build b) -> b.last().start()).reversed());
        return out;
    }

    private static String name(Session s) {
        if (!s.buildName().isBlank()) return s.buildName();
        String loader = GameStats.loaderTitle(s.loader());
        return loader.isBlank() || "VANILLA".equals(s.loader()) ? s.versionId() : s.versionId() + " · " + loader;
    }

    /**
     * Падіння середнього FPS нижче 80% середнього трьох попередніх сесій (і щонайменше на
     * 10 кадрів), від якого збірка досі не відійшла: жодна пізніша сесія не повернулася до 80%.
     */
    static Drop drop(List<Session> list) {
        Drop found = null;
        for (int i = 1; i < list.size(); i++) {
            int after = list.get(i).perf().avgFps();
            if (found != null) {
                if (after >= found.before() * 0.8) found = null;
                continue;
            }
            int from = Math.max(0, i - 3);
            double before = 0;
            for (int j = from; j < i; j++) before += list.get(j).perf().avgFps();
            before /= i - from;
            if (after >= before * 0.8 || before - after < 10) continue;
            Set<String> had = new HashSet<>(list.get(i - 1).mods());
            List<String> added = new ArrayList<>();
            for (String mod : list.get(i).mods()) if (!had.contains(mod)) added.add(mod);
            found = new Drop((int) Math.round(before), after, added);
        }
        return found;
    }
}
