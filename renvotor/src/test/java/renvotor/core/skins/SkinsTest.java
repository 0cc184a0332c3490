/*
 * Covers skin import, rendering and the persistent skin library, with Dirs pointed at a fresh
 * temporary root before each test so library files never carry over. Imported images are brought
 * to a 64×64 layout: legacy 64×32 skins gain mirrored left limbs and a 128×128 one is scaled down.
 * Flat overlays are cleared, and other sizes are rejected. The arm model is guessed from a strip
 * the slim layout leaves empty. Library tests add, choose, rename and remove skins and then reload
 * from disk to see what persisted. One test fetches by nick and uploads to a Microsoft account
 * signed in through the stubs package.
 */
package renvotor.core.skins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.auth.Account;
import renvotor.auth.MicrosoftAuth;
import renvotor.core.Dirs;

class SkinsTest {

    @TempDir
    Path root;

    @BeforeEach
    void useRoot() {
        Dirs.setRoot(root);
    }

    private static BufferedImage image(int w, int h, int argb) {
        // TYPE_INT_ARGB keeps alpha, so a fill of 0 is fully transparent and the alpha checks
        // below mean something.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        return img;
    }

    @Test
    void legacySkinGetsMirroredLeftLimbsAndHdIsScaledDown() throws IOException {
        BufferedImage legacy = image(64, 32, 0xFF808080);
        legacy.setRGB(4, 20, 0xFF112233);   // передня грань правої ноги, лівий стовпчик
        legacy.setRGB(0, 20, 0xFF445566);   // зовнішній бік правої ноги
        BufferedImage out = SkinImport.skin(legacy);
        assertEquals(64, out.getHeight());
        assertEquals(0, out.getRGB(40, 8) >>> 24);      // суцільний капюшон старого скіна — прозорий
        // Mirroring: the right-leg front spans columns 4–7 of row 20, and the left-leg front in
        // the new lower half spans columns 20–23 of row 52, 32 rows down, so the first column
        // lands on the last.
        assertEquals(0xFF112233, out.getRGB(23, 52));   // у лівої ноги — правий стовпчик
        assertEquals(0xFF445566, out.getRGB(27, 52));   // і на протилежному боці
        assertEquals(Skin.Model.CLASSIC, SkinImport.guessModel(out));

        // 128×128 is twice the base size, so the head front at 16–31 halves to 8–15 and (8,8)
        // takes its colour.
        BufferedImage hd = image(128, 128, 0);
        for (int y = 16; y < 32; y++) for (int x = 16; x < 32; x++) hd.setRGB(x, y, 0xFFABCDEF);
        assertEquals(0xFFABCDEF, SkinImport.skin(hd).getRGB(8, 8));

        // Neither 100×60 nor 32×32 is an accepted skin shape, so import fails with IOException.
        assertThrows(IOException.class, () -> SkinImport.skin(image(100, 60, -1)));
        assertThrows(IOException.class, () -> SkinImport.skin(image(32, 32, -1)));
    }

    @Test
    void armModelIsGuessedFromTheUnusedStripAndFlatOverlaysAreCleared() throws IOException {
        BufferedImage slim = image(64, 64, 0xFF808080);
        // Clearing only columns 54–55 of rows 20–31 is enough for SLIM; the same gray image with
        // that strip opaque is guessed CLASSIC below.
        for (int y = 20; y < 32; y++) for (int x = 54; x < 56; x++) slim.setRGB(x, y, 0);
        assertEquals(Skin.Model.SLIM, SkinImport.guessModel(slim));
        // Суцільно непрозорий JPG: шар одягу (капюшон тощо) прибирається, основа лишається.
        BufferedImage jpg = SkinImport.skin(image(64, 64, 0xFF808080));
        assertEquals(0, jpg.getRGB(40, 8) >>> 24);
        assertEquals(0xFF808080, jpg.getRGB(8, 8));
        assertEquals(Skin.Model.CLASSIC, SkinImport.guessModel(jpg));
    }

    @Test
    void renderIsExactlyTheAskedSizeAndSurvivesAnEmptyBox() {
        BufferedImage tex = image(64, 64, 0xFF336699);
        // Whatever the other arguments, the result must be exactly 150×300 with a non-transparent
        // pixel at its centre.
        BufferedImage body = SkinRender.body(tex, Skin.Model.SLIM, 150, 300, 180, 8);
        assertEquals(150, body.getWidth());
        assertEquals(300, body.getHeight());
        assertTrue((body.getRGB(75, 150) >>> 24) > 0);
        // A negative width and a zero height must still yield a one-pixel-wide image rather than
        // an exception.
        assertEquals(1, SkinRender.body(tex, Skin.Model.CLASSIC, -24, 0, 0, 0).getWidth());
        // The face fills its whole 42×42 square, so even the last pixel carries the skin colour.
        assertEquals(0xFF336699, SkinRender.face(tex, 42).getRGB(41, 41));
    }

    /** За ніком — зі служб Mojang; модель угадується; вивантаження для Microsoft позначає скін обраним. */
    @Test
    void byNickThenUploadToAMicrosoftAccount() throws Exception {
        stubs.Stand.up();
        Skins skins = Skins.load();
        // A null model makes add guess it from the image, which for this texture must give SLIM.
        Skin alexa = skins.add(Skins.byNick("Alexa"), "Alexa", "нік Alexa", null);
        assertEquals(Skin.Model.SLIM, alexa.model);
        // An unknown nick is an IOException whose message repeats the nick.
        IOException none = assertThrows(IOException.class, () -> Skins.byNick("NoSuchNick1"));
        assertTrue(none.getMessage().contains("NoSuchNick1"));

        // The code callback opens the sign-in URI with login=Plainy appended and rethrows its
        // checked exceptions unchecked, which the callback cannot throw itself. The status
        // consumer ignores updates and the cancel check always answers false.
        Account ms = new MicrosoftAuth("").login(code -> {
            try {
                stubs.Browser.main(new String[] {code.openUri() + "&login=Plainy"});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, s -> { }, () -> false);
        // upload returns the account's name and marks the uploaded skin as that account's choice.
        // The byUuid fetch must then show the same pixels as the stored file.
        assertEquals("Plainy", skins.upload(ms, alexa));
        assertSame(alexa, skins.chosenFor(ms));
        BufferedImage now = Skins.byUuid(ms.uuid);
        assertEquals(ImageIO.read(alexa.file().toFile()).getRGB(10, 12), now.getRGB(10, 12));

        // With the token replaced by expired, upload must fail with a message containing Акаунти.
        ms.accessToken = "expired";
        IOException expired = assertThrows(IOException.class, () -> skins.upload(ms, alexa));
        assertTrue(expired.getMessage().contains("Акаунти"));
    }

    @Test
    void libraryKeepsNamesModelsAndChoicesAcrossLoads() throws IOException {
        Skins skins = Skins.load();
        // An explicit model skips guessing.
        Skin skin = skins.add(image(64, 64, 0xFF808080), "Gray", "редактор", Skin.Model.CLASSIC);
        Account player = Account.offline("Player");
        skins.choose(player, skin);
        // Surrounding spaces are trimmed from the new name.
        skins.rename(skin, "  Grey ");
        skins.setModel(skin, Skin.Model.SLIM);

        // A fresh load sees only what was written to disk. The choice is found for a new offline
        // account with the same name, not only for the same object.
        Skins again = Skins.load();
        Skin back = again.chosenFor(Account.offline("Player"));
        assertEquals("Grey", back.name);
        assertEquals(Skin.Model.SLIM, back.model);
        // A null account has no choice.
        assertNull(again.chosenFor(null));
        // Removing a skin also drops the choice that pointed at it, as the next load shows.
        again.remove(back);
        assertNull(Skins.load().chosenFor(player));
        assertTrue(again.all().isEmpty());
    }
}
