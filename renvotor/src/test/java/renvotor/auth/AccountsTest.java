/*
 * Tests account storage under a fresh temporary root for each test: nickname validation, the
 * fields of offline accounts, which account is active after adds and removes, and accounts.json
 * written plain or encrypted with accounts.key beside it.
 */
package renvotor.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;

class AccountsTest {

    @TempDir
    Path root;

    @BeforeEach
    void useRoot() {
        Dirs.setRoot(root);
    }

    @Test
    void nickIsThreeToSixteenLatinLettersDigitsOrUnderscore() {
        // Surrounding spaces are accepted, so the nick is trimmed before the check.
        assertNull(Account.validateNick("  Steve_2 "));
        assertNull(Account.validateNick("abc"));
        // Length bounds: 16 characters pass, 17 fail, 3 pass and 2 fail.
        assertNull(Account.validateNick("A234567890123456"));
        assertNotNull(Account.validateNick("ab"));
        assertNotNull(Account.validateNick("A2345678901234567"));
        // Non-Latin letters, a space and null each produce a non-null error message.
        assertNotNull(Account.validateNick("Стів"));
        assertNotNull(Account.validateNick("two words"));
        assertNotNull(Account.validateNick(null));
    }

    @Test
    void offlineAccountHasTheGamesOfflineUuidAndNeverExpires() {
        Account a = Account.offline("Steve");
        // A fixed expected value for this name, so the way the UUID is derived must not change.
        assertEquals("5627dd98-e6be-3c21-b8a8-e92344183641", a.uuid);
        assertFalse(a.isMicrosoft());
        assertFalse(a.tokenExpired());
        assertEquals("legacy", a.userType());
    }

    @Test
    void addingActivatesAndRemovingTheActiveOnePassesItOn() {
        Accounts accounts = Accounts.load();
        Account steve = Account.offline("Steve");
        Account alex = Account.offline("Alex");
        accounts.add(steve);
        accounts.add(alex);
        // The account added last becomes active.
        assertEquals(alex, accounts.active());
        // Adding an account with an existing name leaves the count at 2.
        accounts.add(Account.offline("Alex"));
        assertEquals(2, accounts.all().size());
        // Removing the active account activates the remaining one, and a fresh load sees it, so
        // the change is saved.
        accounts.remove(accounts.active());
        assertEquals(steve, accounts.active());
        assertEquals("Steve", Accounts.load().active().name);
    }

    @Test
    void storedPlainOrEncryptedAndReadBackEitherWay() throws Exception {
        Accounts accounts = Accounts.load();
        Account ms = Account.offline("Player");
        ms.microsoft = true;
        ms.accessToken = "secret-access-token";
        ms.refreshToken = "secret-refresh-token";
        ms.expiresAt = 1234L;
        // With encryption off, the token is written to the file as it is.
        accounts.setEncrypt(false);
        accounts.add(ms);
        Path file = root.resolve("accounts.json");
        assertTrue(Files.readString(file).contains("secret-refresh-token"));

        // Turning encryption on rewrites the existing file right away, with no further add.
        accounts.setEncrypt(true);
        assertFalse(Files.readString(file).contains("secret-refresh-token"));
        // A fresh load decrypts the file with the key file.
        Account back = Accounts.load().active();
        assertEquals("secret-refresh-token", back.refreshToken);
        assertEquals(1234L, back.expiresAt);
        // expiresAt 1234 lies in the past, so the token counts as expired.
        assertTrue(back.isMicrosoft() && back.tokenExpired());
    }

    @Test
    void fileThatCannotBeDecryptedIsNeverOverwritten() throws Exception {
        Accounts accounts = Accounts.load();
        accounts.setEncrypt(true);
        accounts.add(Account.offline("Keeper"));
        Path file = root.resolve("accounts.json");
        byte[] before = Files.readAllBytes(file);
        // Without the key, the encrypted file can no longer be read.
        Files.delete(root.resolve("accounts.key"));

        Accounts lost = Accounts.load();
        // A load without a usable key gives no active account instead of throwing.
        assertNull(lost.active());
        lost.setEncrypt(false);
        lost.add(Account.offline("Other"));
        // Even after encryption is switched off and an account is added, the file's bytes stay the
        // same.
        assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(file)));
    }
}
