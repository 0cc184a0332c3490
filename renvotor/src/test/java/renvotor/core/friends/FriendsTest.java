/*
 * Checks that Friends.reassign moves friends kept under an empty profile code to a signed-in
 * profile, merging codes that differ only in letter case. Lookups by has ignore case and
 * surrounding spaces, and an edited name survives save and load.
 */
package renvotor.core.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;

class FriendsTest {

    @Test
    void signInMovesFriendsWithoutDuplicatesAndKeepsEdits(@TempDir Path root) {
        Dirs.setRoot(root);
        Friends friends = Friends.load();
        friends.add("", new Friend("#B22222", "Bob", "bob", ""));
        friends.add("", new Friend("#C33333", "", "", ""));
        friends.add("#A11111", new Friend("#b22222", "Bobby", "", ""));
        friends.reassign(Set.of(""), "#A11111");
        List<Friend> mine = friends.of("#A11111");
        // The profile's own #b22222 keeps its spelling and first place, the empty-code #B22222 is
        // not added again, and #C33333 follows it.
        assertEquals(List.of("#b22222", "#C33333"), mine.stream().map(f -> f.code).toList());
        assertTrue(friends.has("#A11111", " #c33333 "));
        assertTrue(friends.of("").isEmpty());
        // Setting the name on the listed entry and saving persists it, so a fresh load returns
        // "Cid" as its title.
        mine.get(1).name = "Cid";
        friends.save();
        assertEquals("Cid", Friends.load().of("#A11111").get(1).title());
    }
}
