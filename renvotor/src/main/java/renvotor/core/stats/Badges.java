/*
 * Builds the list of achievement medals from a player's game sessions and a few profile facts. The
 * of() method walks the sessions once, gathering totals, maxima, distinct sets, date flags and
 * calendar days. It then turns each figure into a Badge that holds the current value and the
 * target, and appends the personal medals from Facts at the end. Badge works out its own earned
 * and visibility state from have, need, rarity and art, so callers only read the returned list.
 */
package renvotor.core.stats;

import java.util.List;

/**
 * Система досягнень. Кожна медаль - визначення у коді й факт із життя гравця.
 */
public final class Badges {
    /** {@code hue} - відтінок медалі; {@code glyph} - візерунок усередині. */
    public record Badge(String id, String glyph, int hue, String title, String hint,
                        long have, long need, Rarity rarity, java.awt.image.BufferedImage art) {
        /**
         * Earned once the collected value reaches the target: 120 hours against need 100 gives
         * true. Personal medals added by of() are built with have 1 and need 1, so they come out
         * earned.
         */
        public boolean earned() {
            return have >= need;
        }

        /** Особиста медаль, а не вбудована. */
        public boolean custom() {
            // A picture or an id starting with "c" marks a medal as personal; none of the built-in
            // ids produced by of() start with "c".
            return art != null || id.startsWith("c");
        }

        /**
         * Цю медаль уже можна дивитися заздалегідь. Особисті й рідкісніші за
         * епічну лишаються прихованими, доки їх не здобуто.
         */
        public boolean visible() {
            // Earned is checked first, so an earned personal medal is shown even though the next
            // check would hide it.
            if (earned()) return true;
            if (custom()) return false;
            // Relies on enum declaration order: an unearned h2000 is MYTHIC (ordinal 3), above
            // EPIC (ordinal 2), so it stays hidden until earned.
            return rarity.ordinal() <= Rarity.EPIC.ordinal();
        }
    }

    /**
     * Рідкість медалі. Порядок тут - від звичайної до хроматичної.
     */
    public enum Rarity {
        /**
         * visible() compares ordinals, so moving a constant changes which unearned medals are
         * previewed.
         */
        COMMON, RARE, EPIC, MYTHIC, LEGENDARY, CHROMATIC;

        public static Rarity of(String name) {
            try {
                // Locale.ROOT keeps upper-casing independent of the user's locale. Unknown names,
                // and a null name whose NPE is caught here, fall back to EPIC.
                return valueOf(name.toUpperCase(java.util.Locale.ROOT));
            } catch (RuntimeException e) {
                return EPIC;
            }
        }

        public String title() {
            // The switch expression covers every constant, so adding a rarity without a title
            // fails to compile.
            return switch (this) {
                case COMMON -> "Звичайна";
                case RARE -> "Рідкісна";
                case EPIC -> "Епічна";
                case MYTHIC -> "Міфічна";
                case LEGENDARY -> "Легендарна";
                case CHROMATIC -> "Хроматична";
            };
        }
    }

    private static Badge badge(String id, String glyph, int hue, String title,
                               String hint, long have, long need, Rarity rarity) {
        // Built-in medals carry no art, so for them custom() depends on the id alone.
        return new Badge(id, glyph, hue, title, hint, have, need, rarity, null);
    }

    /** Особиста медаль із картинкою. */
    public record Custom(String id, String title, String description, Rarity rarity,
                         java.awt.image.BufferedImage art) {}

    /**
     * Факти, яких немає в логу ігор.
     *
     * @param custom видані особисті медалі разом із картинками
     */
    public record Facts(int friends, int premiumTier, long profileCreated, List<Custom> custom) {
        public Facts(int friends, int premiumTier, long profileCreated) {
            // Same as the full constructor with an empty personal-medal list, so of() appends
            // nothing extra.
            this(friends, premiumTier, profileCreated, List.of());
        }
    }

    private Badges() {
    }

    public static List<Badge> of(List<Session> sessions, Facts facts) {
        // Hours of day and calendar dates are taken in the system default zone, so the same
        // session can land on a different day on another machine.
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        long totalSeconds = 0;
        long longest = 0;
        int biggestPack = 0;
        boolean night = false, earlyBird = false;
        boolean halloween = false, newYear = false;
        java.util.Set<String> loaders = new java.util.HashSet<>();
        java.util.Set<String> versions = new java.util.HashSet<>();
        java.util.Set<String> builds = new java.util.HashSet<>();
        java.util.TreeSet<java.time.LocalDate> days = new java.util.TreeSet<>();

        for (Session s : sessions) {
            // A session with zero or negative seconds counts towards nothing below: time, packs,
            // loaders, dates or the streak.
            if (s.seconds() <= 0) continue; // побита сесія медалі не множить
            totalSeconds += s.seconds();
            longest = Math.max(longest, s.seconds());
            biggestPack = Math.max(biggestPack, s.mods() == null ? 0 : s.mods().size());
            // Loader names are lower-cased, so "Fabric" and "fabric" count as one. Version and
            // build ids are compared exactly as stored.
            if (s.loader() != null && !s.loader().isBlank()) loaders.add(s.loader().toLowerCase(java.util.Locale.ROOT));
            if (s.versionId() != null && !s.versionId().isBlank()) versions.add(s.versionId());
            if (s.buildId() != null && !s.buildId().isBlank()) builds.add(s.buildId());

            java.time.ZonedDateTime at = java.time.Instant.ofEpochMilli(s.start()).atZone(zone);
            int hour = at.getHour();
            // Only the start hour matters: a start at 04:59 counts as night, 05:00 as early bird,
            // and 08:00 as neither.
            if (hour < 5) night = true;
            if (hour >= 5 && hour < 8) earlyBird = true;
            java.time.MonthDay md = java.time.MonthDay.from(at);
            // && binds tighter than ||, so this means 23–31 October or 1 November: 31 Oct matches,
            // 2 Nov does not.
            if (md.getMonthValue() == 10 && md.getDayOfMonth() >= 23 || md.equals(java.time.MonthDay.of(11, 1))) {
                halloween = true;
            }
            if (md.equals(java.time.MonthDay.of(12, 31)) || md.equals(java.time.MonthDay.of(1, 1))) {
                newYear = true;
            }
            // The TreeSet drops repeated days and iterates in calendar order, which the streak
            // loop below depends on.
            days.add(at.toLocalDate());
        }

        // Найдовша серія днів підряд із хоч однією сесією.
        int streak = 0, best = 0;
        java.time.LocalDate previous = null;
        for (java.time.LocalDate day : days) {
            // A run continues only when the day is exactly the day after the previous one. For
            // days 1, 2, 3 and 5 March the streak goes 1, 2, 3, 1, so best becomes 3; plusDays
            // also carries across month ends.
            streak = previous != null && previous.plusDays(1).equals(day) ? streak + 1 : 1;
            best = Math.max(best, streak);
            previous = day;
        }

        // Integer division truncates: 35 999 seconds gives 9 hours, so h10 is not yet earned.
        long hours = totalSeconds / 3600;
        // A creation time of zero or below is treated as unknown and yields 0 days; 86 400 000 is
        // the number of milliseconds in a day.
        long accountDays = facts.profileCreated() > 0
                ? (System.currentTimeMillis() - facts.profileCreated()) / 86_400_000 : 0;

        java.util.List<Badge> out = new java.util.ArrayList<>();
        // Checks the raw list rather than the filtered sessions, so any recorded session earns
        // this medal.
        out.add(badge("first", "1", 140, "Перша гра", "Зіграти перший раз через лаунчер", sessions.isEmpty() ? 0 : 1, 1, Rarity.COMMON));
        out.add(badge("h10", "10", 200, "Десять годин", "Награти 10 годин", hours, 10, Rarity.COMMON));
        out.add(badge("h100", "100", 220, "Сотня годин", "Награти 100 годин", hours, 100, Rarity.RARE));
        out.add(badge("h500", "500", 270, "Старожил", "Награти 500 годин", hours, 500, Rarity.EPIC));
        // Truncated like the total: a single session of 14 399 seconds gives 3, so it needs at
        // least 14 400.
        out.add(badge("marathon", "4h", 20, "Марафонець", "Одна гра без перерви — 4 години", longest / 3600, 4, Rarity.RARE));
        out.add(badge("streak", "7", 40, "Тиждень поспіль", "Грати 7 днів поспіль", best, 7, Rarity.RARE));
        out.add(badge("night", "☾", 250, "Нічна сова", "Почати гру між північчю й п'ятою ранку", night ? 1 : 0, 1, Rarity.COMMON));
        out.add(badge("morning", "☀", 50, "Ранній птах", "Почати гру між п'ятою й восьмою ранку", earlyBird ? 1 : 0, 1, Rarity.COMMON));
        out.add(badge("loaders", "◆", 300, "Усі ядра", "Пограти на трьох різних ядрах", loaders.size(), 3, Rarity.RARE));
        out.add(badge("versions", "V", 180, "Мандрівник у часі", "Пограти на п'яти різних версіях гри", versions.size(), 5, Rarity.COMMON));
        out.add(badge("builds", "▣", 160, "Колекціонер зборок", "Пограти в п'яти різних зборках", builds.size(), 5, Rarity.RARE));
        out.add(badge("mods", "M", 330, "Модовий маніяк", "Гра зі 100 і більше модами", biggestPack, 100, Rarity.EPIC));
        out.add(badge("friends", "♥", 350, "Душа компанії", "Мати п'ятьох друзів у профілі", facts.friends(), 5, Rarity.RARE));
        out.add(badge("veteran", "1y", 30, "Ветеран", "Профілю виповнився рік", accountDays, 365, Rarity.EPIC));
        out.add(badge("halloween", "H", 25, "Гелловін", "Пограти з 23 жовтня по 1 листопада", halloween ? 1 : 0, 1, Rarity.RARE));
        out.add(badge("newyear", "❄", 195, "Новорічна ніч", "Пограти 31 грудня або 1 січня", newYear ? 1 : 0, 1, Rarity.RARE));
        out.add(badge("premium", "★", 45, "Підтримка", "Оформити преміум", facts.premiumTier() >= 1 ? 1 : 0, 1, Rarity.RARE));
        // Tier 2 or higher also satisfies the tier ≥ 1 check above, so premium+ earns both medals.
        out.add(badge("premiumPlus", "♛", 48, "Корона", "Оформити преміум+", facts.premiumTier() >= 2 ? 1 : 0, 1, Rarity.EPIC));

        // Rarer than EPIC, so these two stay hidden in visible() until earned.
        out.add(badge("h2000", "2k", 350, "Безсонний", "Награти 2000 годин", hours, 2000, Rarity.MYTHIC));
        out.add(badge("h5000", "5k", 45, "Легенда", "Награти 5000 годин", hours, 5000, Rarity.LEGENDARY));

        for (Custom custom : facts.custom()) {
            // Personal medals get an empty glyph and hue 0 and keep the rarity and picture from
            // Facts.
            out.add(new Badge(custom.id(), "", 0, custom.title(), custom.description(),
                    1, 1, custom.rarity(), custom.art()));
        }
        return out;
    }
}
