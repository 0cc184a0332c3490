package renvotor.ui;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import renvotor.auth.Account;
import renvotor.core.skins.SkinRender;
import renvotor.core.skins.Skins;

/**
 * Обличчя акаунтів: офлайн — з обраного в бібліотеці скіна, Microsoft — зі скіна в Mojang
 * (завантажується у фоні). Без скіна — кружечок з літерою.
 */
final class Avatars {

    private static volatile Skins skins;
    /** «uuid/розмір» → готове обличчя. */
    private static final Map<String, BufferedImage> CACHE = new ConcurrentHashMap<>();
    /** «uuid/розмір» → останній, хто чекав це обличчя: йому ж і нове після forget. */
    private static final Map<String, Consumer<BufferedImage>> WAITING = new ConcurrentHashMap<>();

    private Avatars() {}

    static void library(Skins library) { skins = library; }

    /**
     * Обличчя одразу, якщо воно вже є; інакше тимчасове (літера), а справжнє прийде в ready
     * на потоці Swing.
     */
    static BufferedImage get(Account a, int size, Consumer<BufferedImage> ready) {
        String key = a.uuid + "/" + size;
        if (ready != null) WAITING.put(key, ready);
        BufferedImage face = CACHE.get(key);
        return face != null ? face : make(a, size, key);
    }

    /** Забути обличчя акаунта (скін змінився) і віддати нове тим, хто його показує. */
    static void forget(Account a) {
        CACHE.keySet().removeIf(k -> k.startsWith(a.uuid + "/"));
        for (Map.Entry<String, Consumer<BufferedImage>> e : WAITING.entrySet()) {
            if (!e.getKey().startsWith(a.uuid + "/")) continue;
            BufferedImage face = make(a, Integer.parseInt(e.getKey().substring(a.uuid.length() + 1)), e.getKey());
            Consumer<BufferedImage> ready = e.getValue();
            Ui.later(() -> ready.accept(face));
        }
    }

    private static BufferedImage make(Account a, int size, String key) {
        BufferedImage letter = ProfileAvatar.letter(a.name, size);
        if (!a.isMicrosoft()) {
            BufferedImage face = skins == null ? null : SkinsPanel.faceOf(skins, a, size);
            CACHE.put(key, face != null ? face : letter);
            return CACHE.get(key);
        }
        // Поки обличчя вантажиться, кеш тримає літеру — щоб не вантажити вдруге.
        CACHE.put(key, letter);
        Thread worker = new Thread(() -> {
            BufferedImage face;
            try {
                face = SkinRender.face(Skins.byUuid(a.uuid), size);
            } catch (Exception e) {
                face = letter;
            }
            CACHE.put(key, face);
            Consumer<BufferedImage> ready = WAITING.get(key);
            BufferedImage done = face;
            if (ready != null) Ui.later(() -> ready.accept(done));
        }, "avatar");
        worker.setDaemon(true);
        worker.start();
        return letter;
    }
}
