package renvotor.core.stats;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import renvotor.core.loaders.LoaderKind;
import renvotor.util.Lang;

/** Підсумки сесій одного власника: час, серії днів, розбивки по збірках, версіях, ядрах, модах і годинах. */
public final class GameStats {

    /** Один брусок діаграми. */
    public record Bar(String label, long seconds) {}

    public final long totalSeconds;
    public final int sessions;
    public final long averageSeconds;
    public final long longestSeconds;
    /** Дні (за місцевим часом), коли починалася гра. */
    public final int activeDays;
    /** Днів поспіль з грою до сьогодні (або вчора, поки сьогодні ще не грали) і рекорд. */
    public final int streakNow, streakBest;
    /** Сесії з ненульовим кодом виходу. */
    public final int crashes;
    /** Мить першого й останнього старту; 0 — сесій немає. */
    public final long firstStart, lastStart;
    public final List<Bar> byBuild, byVersion, byLoader, byMod;
    /** Секунди по днях; сесія через північ ділиться між двома днями. */
    public final Map<LocalDate, Long> byDay;
    /** Секунди по годинах доби 0..23. */
    public final long[] byHour = new long[24];
    /** Секунди по днях тижня, 0 — понеділок. */
    public final long[] byWeekday = new long[7];

    public GameStats(List<Session> list) {
        ZoneId zone = ZoneId.systemDefault();
        long total = 0, longest = 0, first = 0, last = 0;
        int crashed = 0;
        Map<String, Long> builds = new HashMap<>(), versions = new HashMap<>(),
                loaders = new HashMap<>(), mods = new HashMap<>();
        Map<LocalDate, Long> days = new TreeMap<>();
        TreeSet<LocalDate> started = new TreeSet<>();

        for (Session s : list) {
            long sec = Math.max(0, s.seconds());
            total += sec;
            longest = Math.max(longest, sec);
            if (s.exitCode() != 0) crashed++;
            first = first == 0 ? s.start() : Math.min(first, s.start());
            last = Math.max(last, s.start());

            String build = !s.buildName().isBlank() ? s.buildName()
                    : !s.versionId().isBlank() ? s.versionId() : Lang.t("без збірки");
            builds.merge(build, sec, Long::sum);
            if (!s.versionId().isBlank()) versions.merge(s.versionId(), sec, Long::sum);
            if (!s.loader().isBlank()) loaders.merge(loaderTitle(s.loader()), sec, Long::sum);
            for (String mod : s.mods()) mods.merge(mod, sec, Long::sum);

            // Так само, як у медалях: день рахується за стартом сесії з ненульовою тривалістю.
            if (sec > 0) started.add(Instant.ofEpochMilli(s.start()).atZone(zone).toLocalDate());
            spread(s.start(), sec, zone, days);
        }

        totalSeconds = total;
        sessions = list.size();
        averageSeconds = list.isEmpty() ? 0 : total / list.size();
        longestSeconds = longest;
        crashes = crashed;
        firstStart = first;
        lastStart = last;
        activeDays = started.size();
        byBuild = bars(builds);
        byVersion = bars(versions);
        byLoader = bars(loaders);
        byMod = bars(mods);
        byDay = days;

        int run = 0, best = 0;
        LocalDate previous = null;
        for (LocalDate day : started) {
            run = previous != null && previous.plusDays(1).equals(day) ? run + 1 : 1;
            best = Math.max(best, run);
            previous = day;
        }
        streakBest = best;
        LocalDate today = LocalDate.now(zone);
        // Серія ще жива, якщо останній день гри — сьогодні або вчора.
        streakNow = previous != null && !previous.isBefore(today.minusDays(1)) ? run : 0;
    }

    /** Розкладає сесію по годинах: кожен шматок — до межі наступної години. */
    private void spread(long start, long seconds, ZoneId zone, Map<LocalDate, Long> days) {
        ZonedDateTime at = Instant.ofEpochMilli(start).atZone(zone);
        ZonedDateTime end = at.plusSeconds(seconds);
        while (at.isBefore(end)) {
            ZonedDateTime next = at.truncatedTo(ChronoUnit.HOURS).plusHours(1);
            if (next.isAfter(end)) next = end;
            long part = Math.max(0, ChronoUnit.SECONDS.between(at, next));
            days.merge(at.toLocalDate(), part, Long::sum);
            byHour[at.getHour()] += part;
            byWeekday[at.getDayOfWeek().getValue() - 1] += part;
            at = next;
        }
    }

    static String loaderTitle(String name) {
        try {
            return LoaderKind.valueOf(name).title;
        } catch (IllegalArgumentException e) {
            return name;
        }
    }

    private static List<Bar> bars(Map<String, Long> seconds) {
        List<Bar> out = new ArrayList<>();
        seconds.forEach((label, sec) -> out.add(new Bar(label, sec)));
        out.sort(Comparator.comparingLong(Bar::seconds).reversed().thenComparing(Bar::label));
        return out;
    }

    /** Мод, з яким награно найбільше; null, коли модів не було. */
    public Bar topMod() {
        return byMod.isEmpty() ? null : byMod.get(0);
    }

    /** Тривалість для людини: «45 хв», «3 год 20 хв», від ста годин — лише години. */
    public static String time(long seconds) {
        long minutes = Math.max(0, seconds) / 60, hours = minutes / 60;
        if (hours == 0) return minutes + Lang.t(" хв");
        if (hours >= 100 || minutes % 60 == 0) return hours + Lang.t(" год");
        return hours + Lang.t(" год ") + minutes % 60 + Lang.t(" хв");
    }
}
