package renvotor.core.skins;

import java.nio.file.Path;

import renvotor.util.Lang;

/** Скін у бібліотеці лаунчера: PNG 64×64 і його підписи. Назву й модель міняє Skins. */
public final class Skin {

    /** Розкрій рук: звичайні (Steve, 4 px) чи тонкі (Alex, 3 px). */
    public enum Model {
        CLASSIC, SLIM;

        public String title() {
            return this == SLIM ? Lang.t("Тонкі руки") : Lang.t("Звичайні руки");
        }

        /** Як модель зветься у службах Minecraft. */
        public String variant() {
            return this == SLIM ? "slim" : "classic";
        }
    }

    public final String id;
    public String name;
    /** Звідки скін: файл, «нік X», «редактор». */
    public final String source;
    public Model model;
    private final Path file;

    Skin(String id, String name, String source, Model model, Path file) {
        this.id = id;
        this.name = name;
        this.source = source == null ? "" : source;
        this.model = model;
        this.file = file;
    }

    /** PNG у бібліотеці. */
    public Path file() { return file; }
}
