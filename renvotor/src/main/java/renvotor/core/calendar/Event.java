/*
 * Holds one mutable calendar event and converts it to and from JSON. toJson writes enum constants
 * by name, and fromJson starts from a fresh Event, so each absent field keeps its default. Missing
 * fields give a new random id, PLAY, an empty title, server and note, start 0, a 15-minute lead,
 * NONE and reminded 0.
 */
package renvotor.core.calendar;

import java.util.UUID;

import renvotor.util.Json;
import renvotor.util.Lang;

/**
 * Одна подія календаря. Поля відкриті: MainWindow читає їх напряму, CalendarPanel правит.
 */
public final class Event {

    public enum Kind {
        PLAY, SERVER, REMINDER;

        /**
         * Titles are localized through Lang.t at each call.
         */
        public String title() {
            return switch (this) {
                case PLAY -> Lang.t("Гра з друзями");
                case SERVER -> Lang.t("Подія на сервері");
                case REMINDER -> Lang.t("Нагадування");
            };
        }
    }

    public enum Repeat {
        NONE, DAILY, WEEKLY;

        public String title() {
            return switch (this) {
                case NONE -> Lang.t("Один раз");
                case DAILY -> Lang.t("Щодня");
                case WEEKLY -> Lang.t("Щотижня");
            };
        }
    }

    /**
     * A new event gets a random id; fromJson keeps it only when the stored JSON has no id.
     */
    public String id = UUID.randomUUID().toString();
    public Kind kind = Kind.PLAY;
    public String title = "";
    /** Назва сервера вільним текстом; "" — без сервера. */
    public String server = "";
    public String note = "";
    /** Початок, epoch ms. */
    public long at;
    /** За скільки хвилин нагадати. */
    public int lead = 15;
    public Repeat repeat = Repeat.NONE;
    /** Для якого початку ({@link #at}) нагадування вже було; 0 — ще ні. */
    public long reminded;

    public Json toJson() {
        return Json.object().put("id", id).put("kind", kind.name()).put("title", title)
                .put("server", server).put("note", note).put("at", at).put("lead", lead)
                .put("repeat", repeat.name()).put("reminded", reminded);
    }

    public static Event fromJson(Json j) {
        Event e = new Event();
        // The fresh event's own random id serves as the default.
        e.id = j.get("id").string(e.id);
        // An unknown or missing kind name falls back to PLAY instead of failing the load.
        e.kind = of(Kind.class, j.get("kind").string(""), Kind.PLAY);
        e.title = j.get("title").string("");
        e.server = j.get("server").string("");
        e.note = j.get("note").string("");
        e.at = j.get("at").asLong(0);
        // A stored event without a lead reminds 15 minutes ahead, the same as a new one.
        e.lead = j.get("lead").asInt(15);
        e.repeat = of(Repeat.class, j.get("repeat").string(""), Repeat.NONE);
        e.reminded = j.get("reminded").asLong(0);
        return e;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for any name that is not a constant, including
     * "", which turns into the fallback.
     */
    private static <E extends Enum<E>> E of(Class<E> type, String name, E fallback) {
        try { return Enum.valueOf(type, name); } catch (IllegalArgumentException e) { return fallback; }
    }
}
