package renvotor.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.time.LocalDate;
import java.time.MonthDay;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import renvotor.core.cloud.ServerClock;
import renvotor.core.look.Mood;
import renvotor.util.Lang;

/**
 * Кольори, шрифти й теми лаунчера. Поля перезаписують apply*-методи; панелі читають їх,
 * коли будуються і коли малюються, тож після зміни теми вікно перебудовується.
 */
public final class Theme {

    private Theme() {}

    /** Тема за замовчуванням; до неї ж повертається тема, яку не можна ввімкнути. */
    private static final String DEFAULT = "midnight";

    // ---------- поточні кольори ----------

    public static Color BG, SIDEBAR, CARD, CARD_HOVER, CARD_ACTIVE, INPUT, LINE;
    public static Color TEXT, TEXT_SOFT, TEXT_DIM;
    /** ACCENT_2 is the gradient partner of the accent, INK the text colour on it. */
    public static Color ACCENT, ACCENT_2, ACCENT_DARK, INK, GLOW;
    public static Color DANGER, AMBER, VIOLET;
    /** Підсвітка пошуку в консолі: усі збіги й поточний. */
    public static Color FIND, FIND_NOW;

    public static Font H1, H2, H3, BODY, BODY_B, SMALL, SMALL_B, MONO, BUTTON;

    public static boolean DARK = true;
    /** Неонові краї карток і кнопок. */
    public static boolean NEON;
    /** Преміум і його рівень (1 — Преміум, 2 — Преміум+); пишуть Launcher і MainWindow. */
    public static boolean PREMIUM;
    public static int PREMIUM_TIER;
    /** Набір святкових ікон теми ({@code "halloween"}) або null, якщо їх немає. */
    public static String ICONS;
    /** Погода, що малюється поверх вікна. */
    public static Mood.Scene SCENE = Mood.Scene.NONE;

    /** Акценти в порядку кружечків у налаштуваннях; "auto" — власний колір теми. */
    public static final String[] ACCENTS = {"auto", "green", "amber", "blue", "rose", "violet", "teal"};

    private static final Map<String, Color> ACCENT_RGB = Map.of(
            "green", new Color(0x3DDC84), "amber", new Color(0xFFB03A),
            "blue", new Color(0x4C9AFF), "rose", new Color(0xFF6F91),
            "violet", new Color(0x8B7BF7), "teal", new Color(0x2EC4B6));

    // ---------- теми ----------

    /** Тема: тло, текст, акцент і сяйво; темна чи світла, преміум і свято, якщо є. */
    public record Skin(String id, boolean dark, boolean premium, Color bg, Color text, Color accent,
                       Color glow, Event event) {}

    /**
     * Свято, що повертається щороку: від {@code from} до {@code to} включно. Вікно може
     * переходити через Новий рік. Преміум+ (рівень 2 і вище) відкриває його на тиждень раніше.
     */
    public static final class Event {
        private final String icons;
        private final MonthDay from, to;

        Event(String icons, MonthDay from, MonthDay to) {
            this.icons = icons;
            this.from = from;
            this.to = to;
        }

        /** Набір ікон для {@link EventIcons} або null. */
        public String icons() { return icons; }

        /** Whether the theme can be switched on at {@code now} for this tier. */
        public boolean active(LocalDate now, int tier) {
            return !now.isBefore(opens(end(now), tier));
        }

        /** First day of the current or next window for this tier. */
        public LocalDate opens(int tier) { return opens(end(today()), tier); }

        /** Last day of the current or next window. */
        public LocalDate to() { return end(today()); }

        /** The window's last day that is on or after {@code now}. */
        private LocalDate end(LocalDate now) {
            LocalDate end = to.atYear(now.getYear());
            return end.isBefore(now) ? to.atYear(now.getYear() + 1) : end;
        }

        private LocalDate opens(LocalDate end, int tier) {
            // A window such as 20.12–10.01 starts in the year before its end.
            LocalDate start = from.atYear(end.getYear());
            if (start.isAfter(end)) start = from.atYear(end.getYear() - 1);
            return tier >= 2 ? start.minusDays(7) : start;
        }
    }

    private static Skin free(String id, boolean dark, int bg, int text, int accent, int glow) {
        return new Skin(id, dark, false, new Color(bg), new Color(text), new Color(accent), new Color(glow), null);
    }

    private static Skin paid(String id, boolean dark, int bg, int text, int accent, int glow, Event event) {
        return new Skin(id, dark, true, new Color(bg), new Color(text), new Color(accent), new Color(glow), event);
    }

    private static final List<Skin> FREE = List.of(
            free(DEFAULT, true, 0x0E1320, 0xE7ECF5, 0x5B8CFF, 0x8B7BF7),
            free("graphite", true, 0x16171B, 0xE9E9EC, 0x3DDC84, 0x5AC8FA),
            free("forest", true, 0x0D1914, 0xE3F0E8, 0x4CC38A, 0xA8E063),
            free("ocean", true, 0x0A1620, 0xDDEBF5, 0x2EC4D6, 0x3F7FD9),
            free("plum", true, 0x1A1220, 0xF0E6F2, 0xC678DD, 0xFF7A9C),
            free("snow", false, 0xF3F5F9, 0x1A2030, 0x3366E6, 0x7FA8FF),
            free("sand", false, 0xF5EFE4, 0x2B241A, 0xC9741E, 0xFFB03A),
            free("mint", false, 0xECF6F1, 0x16302A, 0x189E72, 0x5FD3A6));

    public static final Skin[] PREMIUM_SKINS = {
            paid("neon", true, 0x0B0A16, 0xEDE9FF, 0xFF3EA5, 0x00E5FF, null),
            paid("aurora", true, 0x071A1C, 0xE0F7F4, 0x34E3B0, 0x8B7BF7, null),
            paid("ember", true, 0x1B100C, 0xF7E8DF, 0xFF7A3D, 0xFFC14D, null),
            paid("gold", true, 0x14120C, 0xF3ECD9, 0xE8B64C, 0xFFE08A, null),
            paid("pearl", false, 0xF7F4F8, 0x2A2333, 0x9B6BDB, 0xF0A6CA, null),
            paid("sakura", false, 0xFBF1F3, 0x33202A, 0xD9466F, 0xFFB7C5, null)};

    /** Дні виходу нових преміум-тем; теми без дати відкриті одразу. */
    private static final Map<String, LocalDate> RELEASES = Map.of(
            "aurora", LocalDate.of(2026, 11, 16),
            "sakura", LocalDate.of(2027, 3, 20));

    public static final Skin[] EVENT_SKINS = {
            paid("halloween", true, 0x140E18, 0xF3E7DA, 0xFF8A1F, 0x9B5DE5,
                    new Event("halloween", MonthDay.of(10, 23), MonthDay.of(11, 1))),
            paid("newyear", true, 0x0B1424, 0xEAF2FF, 0xE2374B, 0x7FD1FF,
                    new Event(null, MonthDay.of(12, 20), MonthDay.of(1, 10)))};

    /** Неонові краї мають лише ці теми. */
    private static final Set<String> NEONS = Set.of("neon");

    private static String current = DEFAULT;
    private static String accentName = "auto";

    static {
        applyFonts();
        applyTheme(DEFAULT);
    }

    /**
     * Today for release and holiday dates, by the cabinet server's clock, so the machine's own
     * date does not move them (machine time until the first sync).
     */
    public static LocalDate today() {
        return ServerClock.today();
    }

    /** Any theme by id, locks aside; an unknown id gives the default. */
    public static Skin skin(String id) {
        for (Skin s : FREE) if (s.id().equals(id)) return s;
        for (Skin s : PREMIUM_SKINS) if (s.id().equals(id)) return s;
        for (Skin s : EVENT_SKINS) if (s.id().equals(id)) return s;
        return FREE.get(0);
    }

    /**
     * The theme that really applies for this id: a premium theme needs premium and its release
     * for the tier, a holiday theme needs premium and its dates. Otherwise the default.
     */
    public static Skin usable(String id) {
        Skin s = skin(id);
        if (!s.premium()) return s;
        boolean open = s.event() != null ? s.event().active(today(), PREMIUM_TIER) : released(s, PREMIUM_TIER);
        return PREMIUM && open ? s : FREE.get(0);
    }

    /** Безкоштовні теми одного ряду: темні або світлі. */
    public static Iterable<Skin> skins(boolean dark) {
        List<Skin> out = new ArrayList<>();
        for (Skin s : FREE) if (s.dark() == dark) out.add(s);
        return out;
    }

    /** Release day of a new premium theme, or null if it has none. */
    public static LocalDate release(Skin s) {
        return RELEASES.get(s.id());
    }

    /** Преміум+ (tier 2 and up) gets a new theme a week before everyone else. */
    public static boolean released(Skin s, int tier) {
        LocalDate day = release(s);
        if (day == null) return true;
        return !today().isBefore(tier >= 2 ? day.minusDays(7) : day);
    }

    /** Id of the theme applied last. */
    public static String currentId() {
        return current;
    }

    public static String skinTitle(String id) {
        return switch (id) {
            case "midnight" -> Lang.t("Опівніч");
            case "graphite" -> Lang.t("Графіт");
            case "forest" -> Lang.t("Ліс");
            case "ocean" -> Lang.t("Глибина");
            case "plum" -> Lang.t("Слива");
            case "snow" -> Lang.t("Сніг");
            case "sand" -> Lang.t("Пісок");
            case "mint" -> Lang.t("М'ята");
            case "neon" -> Lang.t("Неон");
            case "aurora" -> Lang.t("Полярне сяйво");
            case "ember" -> Lang.t("Жар");
            case "gold" -> Lang.t("Золото");
            case "pearl" -> Lang.t("Перлина");
            case "sakura" -> Lang.t("Сакура");
            case "halloween" -> Lang.t("Гелловін");
            case "newyear" -> Lang.t("Новий рік");
            default -> id;
        };
    }

    public static String accentTitle(String name) {
        return switch (name) {
            case "auto" -> Lang.t("Як у теми");
            case "green" -> Lang.t("Зелений");
            case "amber" -> Lang.t("Бурштиновий");
            case "blue" -> Lang.t("Синій");
            case "rose" -> Lang.t("Рожевий");
            case "violet" -> Lang.t("Фіолетовий");
            case "teal" -> Lang.t("Бірюзовий");
            default -> name;
        };
    }

    public static boolean autoAccent(String name) {
        return name == null || !ACCENT_RGB.containsKey(name);
    }

    /** Колір акценту для поточної теми: "auto" (чи невідомий) — власний колір теми. */
    public static Color accentColour(String name) {
        if (autoAccent(name)) return usable(current).accent();
        // On a light page the named colours are darkened a little so text in them stays readable.
        Color c = ACCENT_RGB.get(name);
        return DARK ? c : mix(c, Color.BLACK, 0.18f);
    }

    /** Second colour of the swatch and of gradients: the accent turned a little along the hue. */
    public static Color accentColour2(String name) {
        return partner(accentColour(name));
    }

    // ---------- застосування ----------

    /**
     * Applies the theme that {@link #usable} allows for this id and keeps the chosen accent.
     * The glow returns to the theme's own; the weather scene stays.
     */
    public static void applyTheme(String id) {
        Skin s = usable(id);
        current = s.id();
        DARK = s.dark();
        NEON = NEONS.contains(s.id());
        ICONS = s.event() == null ? null : s.event().icons();
        Color bg = s.bg(), text = s.text();
        BG = bg;
        TEXT = text;
        TEXT_SOFT = mix(text, bg, 0.25f);
        TEXT_DIM = mix(text, bg, 0.48f);
        if (DARK) {
            SIDEBAR = mix(bg, Color.BLACK, 0.25f);
            CARD = mix(bg, text, 0.06f);
            CARD_HOVER = mix(bg, text, 0.11f);
            CARD_ACTIVE = mix(bg, text, 0.18f);
            INPUT = mix(bg, Color.BLACK, 0.22f);
            LINE = mix(bg, text, 0.14f);
            DANGER = new Color(0xFF6B6B);
            AMBER = new Color(0xFFC14D);
            VIOLET = new Color(0xA98BFF);
        } else {
            SIDEBAR = mix(bg, text, 0.04f);
            CARD = mix(bg, Color.WHITE, 0.70f);
            CARD_HOVER = mix(bg, text, 0.06f);
            CARD_ACTIVE = mix(bg, text, 0.13f);
            INPUT = mix(bg, Color.WHITE, 0.85f);
            LINE = mix(bg, text, 0.16f);
            DANGER = new Color(0xD43F3F);
            AMBER = new Color(0xB7791F);
            VIOLET = new Color(0x7C5CE0);
        }
        FIND = alpha(AMBER, 70);
        FIND_NOW = alpha(AMBER, 170);
        GLOW = s.glow();
        applyAccent(accentName);
    }

    /** "auto" gives the theme's own accent, any other name its named colour. */
    public static void applyAccent(String name) {
        accentName = name == null ? "auto" : name;
        ACCENT = accentColour(accentName);
        ACCENT_2 = partner(ACCENT);
        ACCENT_DARK = mix(ACCENT, BG, 0.55f);
        // Dark ink on bright accents (amber, gold), white on the rest.
        INK = luma(ACCENT) > 0.62 ? new Color(0x111318) : Color.WHITE;
    }

    /** Accent, glow and scene of the living look; true if anything on screen changes. */
    public static boolean applyMood(Mood m) {
        Color accent = ACCENT, glow = GLOW;
        Mood.Scene scene = SCENE;
        applyAccent(m.accent());
        GLOW = m.glow();
        SCENE = m.scene() == null ? Mood.Scene.NONE : m.scene();
        return !ACCENT.equals(accent) || !GLOW.equals(glow) || SCENE != scene;
    }

    /** Шрифти для мови інтерфейсу: перша з відомих гарнітур, що має її літери. */
    public static void applyFonts() {
        String sample = "ҐЇЄґїє" + Lang.t("Налаштування");
        String sans = family(sample, Font.SANS_SERIF,
                "Segoe UI", "SF Pro Text", "Helvetica Neue", "Inter", "Noto Sans", "Ubuntu", "Cantarell", "DejaVu Sans");
        String mono = family(sample, Font.MONOSPACED,
                "JetBrains Mono", "Cascadia Mono", "Consolas", "Menlo", "Noto Sans Mono", "Ubuntu Mono", "DejaVu Sans Mono");
        H1 = new Font(sans, Font.BOLD, 24);
        H2 = new Font(sans, Font.BOLD, 19);
        H3 = new Font(sans, Font.BOLD, 15);
        BODY = new Font(sans, Font.PLAIN, 13);
        BODY_B = new Font(sans, Font.BOLD, 13);
        SMALL = new Font(sans, Font.PLAIN, 12);
        SMALL_B = new Font(sans, Font.BOLD, 12);
        BUTTON = new Font(sans, Font.BOLD, 16);
        MONO = new Font(mono, Font.PLAIN, 12);
    }

    private static String family(String sample, String fallback, String... wanted) {
        List<String> have = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.ROOT));
        for (String name : wanted)
            if (have.contains(name) && new Font(name, Font.PLAIN, 12).canDisplayUpTo(sample) < 0) return name;
        return fallback;
    }

    // ---------- помічники малювання ----------

    public static Color alpha(Color c, int a) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, a)));
    }

    /** Лінійне змішування, разом із прозорістю: t = 0 дає a, t = 1 дає b. */
    public static Color mix(Color a, Color b, float t) {
        float k = Math.max(0f, Math.min(1f, t));
        return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * k),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * k),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * k),
                Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * k));
    }

    public static void smooth(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    /** Розмір для людини: 1023 Б, 1.5 КБ, 12.3 МБ, 2.0 ГБ. */
    public static String humanBytes(long bytes) {
        if (bytes < 1024) return bytes + " " + Lang.t("Б");
        String[] units = {Lang.t("КБ"), Lang.t("МБ"), Lang.t("ГБ"), Lang.t("ТБ")};
        double v = bytes / 1024.0;
        int u = 0;
        while (v >= 1024 && u < units.length - 1) { v /= 1024; u++; }
        return String.format(Locale.ROOT, "%.1f %s", v, units[u]);
    }

    /** Обрізає рядок із «…», щоб він уліз у ширину поточним шрифтом. */
    public static String ellipsis(Graphics2D g, String s, int maxWidth) {
        FontMetrics fm = g.getFontMetrics();
        if (s == null || fm.stringWidth(s) <= maxWidth) return s;
        int end = s.length();
        while (end > 0 && fm.stringWidth(s.substring(0, end) + "…") > maxWidth) end--;
        return s.substring(0, end) + "…";
    }

    private static Color partner(Color c) {
        float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        // 28° further along the colour wheel, a touch brighter.
        return Color.getHSBColor(hsb[0] + 28f / 360f, hsb[1], Math.min(1f, hsb[2] * 1.08f + 0.04f));
    }

    private static double luma(Color c) {
        return (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) / 255.0;
    }
}
