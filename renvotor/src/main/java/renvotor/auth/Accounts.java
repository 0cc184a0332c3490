package renvotor.auth;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import renvotor.core.Dirs;
import renvotor.util.Json;
import renvotor.util.Lang;
import renvotor.util.Secrets;

/**
 * Список акаунтів і активний з них. Файл accounts.json у теці лаунчера; коли шифрування
 * увімкнене — зашифрований ключем accounts.key (тим самим, що й під'єднання до кабінету).
 */
public final class Accounts {

    private final List<Account> list = new ArrayList<>();
    private String activeUuid = "";
    private boolean encrypt = true;
    /** Файл є, але його не прочитано (зіпсований чи ключ загублено): тоді його не переписуємо. */
    private boolean unreadable;

    private static Path file() { return Dirs.root().resolve("accounts.json"); }

    private static Path keyFile() { return Dirs.root().resolve("accounts.key"); }

    public static Accounts load() {
        Accounts accounts = new Accounts();
        Path path = file();
        if (!Files.isRegularFile(path)) return accounts;
        try {
            // Незашифрований файл Secrets.decrypt повертає як є — так і вмикаємо шифрування.
            Json json = Json.parse(Secrets.decrypt(Dirs.readString(path), keyFile()));
            accounts.activeUuid = json.get("active").string("");
            for (Json e : json.get("accounts")) accounts.list.add(Account.fromJson(e));
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося прочитати акаунти: ") + e.getMessage());
            accounts.list.clear();
            accounts.unreadable = true;
        }
        return accounts;
    }

    public synchronized List<Account> all() { return List.copyOf(list); }

    public synchronized Account active() {
        for (Account a : list) if (a.uuid.equals(activeUuid)) return a;
        return null;
    }

    public synchronized void setActive(Account a) {
        activeUuid = a == null ? "" : a.uuid;
        save();
    }

    /** Додає (той самий UUID — замінює) і робить активним. */
    public synchronized void add(Account a) {
        list.removeIf(o -> o.uuid.equals(a.uuid));
        list.add(a);
        activeUuid = a.uuid;
        save();
    }

    /** Прибирає; замість активного активним стає перший, що лишився. */
    public synchronized void remove(Account a) {
        list.removeIf(o -> o == a || o.uuid.equals(a.uuid));
        if (a.uuid.equals(activeUuid)) activeUuid = list.isEmpty() ? "" : list.get(0).uuid;
        save();
    }

    /** Запам'ятати, чи шифрувати, і переписати файл у новому вигляді. */
    public synchronized void setEncrypt(boolean on) {
        encrypt = on;
        save();
    }

    public synchronized void save() {
        if (unreadable) {
            System.err.println(Lang.t("Файл акаунтів не прочитано — не переписуємо його, щоб не втратити акаунти."));
            return;
        }
        Json arr = Json.array();
        for (Account a : list) arr.add(a.toJson());
        String text = Json.object().put("active", activeUuid).put("accounts", arr).pretty();
        try {
            Path path = file();
            Dirs.writeString(path, encrypt ? Secrets.encrypt(text, keyFile()) : text);
            Secrets.restrictToOwner(path);
        } catch (IOException | RuntimeException e) {
            System.err.println(Lang.t("Не вдалося зберегти акаунти: ") + e.getMessage());
        }
    }
}
