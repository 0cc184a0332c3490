package renvotor.core.friends;

import renvotor.util.Json;

/**
 * Один друг: номер профілю, ім'я, нік у грі й примітка. Поля відкриті й змінні —
 * FriendsPanel правит їх на місці, а потім зберігає {@link Friends}.
 */
public final class Friend {
    public String code;
    public String name;
    /** Нік у Minecraft — за ним друга видно на ваших серверах. */
    public String nick;
    public String note;
    /** Коли додано, epoch ms. */
    public long added = System.currentTimeMillis();

    public Friend(String code, String name, String nick, String note) {
        this.code = code == null ? "" : code.trim();
        this.name = name == null ? "" : name.trim();
        this.nick = nick == null ? "" : nick.trim();
        this.note = note == null ? "" : note;
    }

    /** Ім'я, а без нього — номер. */
    public String title() {
        return name.isBlank() ? code : name;
    }

    Json toJson() {
        return Json.object().put("code", code).put("name", name).put("nick", nick)
                .put("note", note).put("added", added);
    }

    static Friend fromJson(Json j) {
        Friend f = new Friend(j.get("code").string(""), j.get("name").string(""),
                j.get("nick").string(""), j.get("note").string(""));
        f.added = j.get("added").asLong(f.added);
        return f;
    }
}
