package renvotor.core.loaders;

import java.awt.Color;
import java.util.Locale;

/** Завантажувач модів або серверне ядро, на якому стоїть версія. */
public enum LoaderKind {
    VANILLA("Vanilla", "MC", new Color(0x8BC34A)),
    FABRIC("Fabric", "FAB", new Color(0xDBD0B4)),
    QUILT("Quilt", "QLT", new Color(0xC084FC)),
    FORGE("Forge", "FRG", new Color(0x7FA6D8)),
    NEOFORGE("NeoForge", "NEO", new Color(0xF08A4B)),
    PAPER("Paper", "PAP", new Color(0xE8E8E8)),
    PURPUR("Purpur", "PUR", new Color(0xB57EDC));

    /** Назва для людини. */
    public final String title;
    /** Коротка позначка на плитці. */
    public final String badge;
    public final Color colour;

    LoaderKind(String title, String badge, Color colour) {
        this.title = title;
        this.badge = badge;
        this.colour = colour;
    }

    /** Серверне ядро (Paper, Purpur): клієнта з нього не буває, доповнення — плагіни. */
    public boolean isCore() {
        return this == PAPER || this == PURPUR;
    }

    /** Тека доповнень: «plugins» у ядер, «mods» в усіх інших. */
    public String addonFolder() {
        return isCore() ? "plugins" : "mods";
    }

    /** Вгадує завантажувач за id версії, напр. "fabric-loader-0.15.0-1.20.1" → FABRIC; ніколи не null. */
    public static LoaderKind detect(String versionId) {
        String id = versionId == null ? "" : versionId.toLowerCase(Locale.ROOT);
        // "neoforge" містить "forge", тож він перевіряється першим.
        if (id.contains("neoforge")) return NEOFORGE;
        if (id.contains("forge")) return FORGE;
        if (id.contains("fabric")) return FABRIC;
        if (id.contains("quilt")) return QUILT;
        if (id.contains("purpur")) return PURPUR;
        if (id.contains("paper")) return PAPER;
        return VANILLA;
    }
}
