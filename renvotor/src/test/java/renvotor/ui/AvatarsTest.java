/*
 * Checks that an account chip's face follows a newly chosen skin. Avatars.forget drops the old
 * face, and the callback passed to Avatars.get delivers the new one. The first returned image and
 * every later callback write the same AtomicReference, so the test always reads the latest face.
 */
package renvotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static renvotor.ui.DialogsTest.waitFor;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.auth.Account;
import renvotor.core.Dirs;
import renvotor.core.skins.Skin;
import renvotor.core.skins.Skins;

/** Обличчя на плашці акаунта: після вибору скіна воно приходить саме, без перемикання акаунта. */
class AvatarsTest {

    @Test
    void chipFaceFollowsTheChosenSkin(@TempDir Path root) throws Exception {
        Dirs.setRoot(root);
        Skins skins = Skins.load();
        Avatars.library(skins);
        Account nick = Account.offline("ChipNick");
        AtomicReference<BufferedImage> shown = new AtomicReference<>();
        // get returns an image at once and keeps shown::set as the callback for later faces; the
        // requested size 42 is its width.
        shown.set(Avatars.get(nick, 42, shown::set));
        assertEquals(42, shown.get().getWidth());

        BufferedImage tex = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // Only the 8..15 square is painted with this colour, and the test later expects pixel
        // (20,20) of the 42-pixel face to show it.
        for (int y = 8; y < 16; y++) for (int x = 8; x < 16; x++) tex.setRGB(x, y, 0xFF123456);
        Skin skin = skins.add(tex, "Blue", "редактор", Skin.Model.CLASSIC);
        skins.choose(nick, skin);
        Avatars.forget(nick);
        waitFor(() -> shown.get().getRGB(20, 20) == 0xFF123456);
    }
}
