/*
 * Checks how ServerNotices parses game log lines. A "!friend" chat command becomes a waiting
 * friend request under the sender's nick, server events become server notices and other lines give
 * null. Reply lines built by replyLine are found again inside whispered chat.
 */
package renvotor.core.inbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServerNoticesTest {

    @Test
    void friendRequestsFromEveryChatFormat() {
        // Three chat formats: plain, with a [Not Secure] tag, and an upper-case command with
        // trailing text; a code without "#" or in lower case comes out as #G73821.
        for (String line : new String[]{
                "[12:00:01] [Server thread/INFO]: <Steve> !friend #g73821",
                "[12:00:01 INFO]: [Not Secure] <Steve> !friend G73821",
                "[12:00:01 INFO]: <Steve> !FRIEND #G73821 please"}) {
            Notice n = ServerNotices.of("Survival", line);
            assertTrue(n.waiting(), line);
            assertEquals("#G73821", n.code);
            assertEquals("Steve", n.nick);
            assertEquals("friends", n.target);
        }
        // A join line is a server notice, while "!friends" inside other chat and plain log lines
        // give null.
        assertEquals("server", ServerNotices.of("S", "[12:00:02] [Server thread/INFO]: Alex joined the game").target);
        assertNull(ServerNotices.of("S", "[12:00:03] [Server thread/INFO]: <Steve> hello !friends"));
        assertNull(ServerNotices.of("S", "[12:00:03] [Server thread/INFO]: Done (3.1s)!"));
    }

    @Test
    void hostRepliesAreFoundInTheRequestersWhisper() {
        // The host name contains "]", which answerIn later returns as "Host  Name" with the
        // bracket gone.
        String got = ServerNotices.replyLine(ServerNotices.Reply.GOT, "#K12345", "Host ] Name");
        String whisper = "[12:01:00] [Render thread/INFO]: [System] [CHAT] Server whispers to you: " + got;
        // Перша відповідь GOT заводить «надіслану» заявку під номером господаря.
        assertEquals("#K12345", ServerNotices.sentIn(whisper));
        ServerNotices.Answer ok = ServerNotices.answerIn("[CHAT] [Server -> you] "
                + ServerNotices.replyLine(ServerNotices.Reply.ACCEPTED, "#K12345", "Host"));
        assertEquals(new ServerNotices.Answer("#K12345", "Host", ServerNotices.Reply.ACCEPTED), ok);
        // Only a GOT reply opens a sent request; a DECLINED line gives null.
        assertNull(ServerNotices.sentIn(ServerNotices.replyLine(ServerNotices.Reply.DECLINED, "#K12345", "")));
        assertEquals("Host  Name", ServerNotices.answerIn(whisper).name());
        // A reply line must fit in 256 characters.
        assertTrue(got.length() <= 256);
        // Господар без профілю: без номера рядок не розбирається.
        assertNull(ServerNotices.answerIn(ServerNotices.replyLine(ServerNotices.Reply.GOT, "", "Host")));
    }
}
