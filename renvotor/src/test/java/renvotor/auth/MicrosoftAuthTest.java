/*
 * Checks device-code sign-in and the later refresh of an expired session after stubs.Stand.up()
 * has run once for the class. It also checks that reusing a refresh token fails with a readable
 * message.
 */
package renvotor.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MicrosoftAuthTest {

    @BeforeAll
    static void stand() {
        stubs.Stand.up();
    }

    /** Вхід за кодом (браузер-заглушка відкриває сторінку), потім продовження сесії перед запуском. */
    @Test
    void signsInByDeviceCodeAndRefreshesAnExpiredSession() throws Exception {
        MicrosoftAuth auth = new MicrosoftAuth("");
        // login receives three callbacks: one that passes the code's openUri to
        // stubs.Browser.main, a status callback that ignores its text, and a supplier that always
        // returns false.
        Account a = auth.login(code -> {
            try {
                stubs.Browser.main(new String[] {code.openUri()});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, s -> { }, () -> false);
        assertTrue(a.isMicrosoft());
        assertEquals("Stevie", a.name);
        // 36 characters is the length of a hyphenated UUID string.
        assertEquals(36, a.uuid.length());
        assertFalse(a.tokenExpired());
        assertEquals("msa", a.userType());

        // Setting expiresAt to 0 forces expiry, so the refresh below runs on a session that needs
        // it.
        a.expiresAt = 0;
        assertTrue(a.tokenExpired());
        Account fresh = new MicrosoftAuth("").refresh(a, s -> { });
        assertEquals(a.uuid, fresh.uuid);
        // The refreshed account keeps the uuid but gets a new access token.
        assertNotEquals(a.accessToken, fresh.accessToken);
        assertFalse(fresh.tokenExpired());

        // Використаний refresh-токен уже мертвий: людині — зрозумілий текст, а не HTTP 400.
        IOException dead = assertThrows(IOException.class, () -> auth.refresh(a, s -> { }));
        // The message has to point the user to the Accounts section.
        assertTrue(dead.getMessage().contains("Акаунти"), dead.getMessage());
    }
}
