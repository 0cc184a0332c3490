package renvotor.core.loaders;

import java.awt.Color;
import java.util.Locale;

/** Завантажувач модів або серверне ядро, на якому стоїть версія. */
public enum LoaderKind {
    VANILLA("Vanilla", "MC", new Color(0x5A9A2E)),
    FABRIC("Fabric", "FAB", new Color(0xA08656)),
    QUILT("Quilt", "QLT", new Color(0xA15BE0)),
    FORGE("Forge", "FRG", new Color(0x4F7FC0)),
    NEOFORGE("NeoForge", "NEO", new Color(0xD0652A)),
    PAPER("Paper", "PAP", new Color(0x808080)),
    PURPUR("Purpur", "PUR", new Color(0xA05FC8));

    /** Назва для людини. */
    public final String title;
    /** Коротка позначка на плитці. */
    public final String badge;
    /** Середньої яскравості: читається і на світлій, і на темній плашці (Theme.INK). */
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
