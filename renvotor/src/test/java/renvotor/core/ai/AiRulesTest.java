/*
 * Checks the rules the assistant's features depend on. TclAi.Assembler rebuilds streamed chunks
 * into shown text, a reply and tool calls, and stops on an error. AiAccess holds one gate that
 * every turn must pass, and CloudSync.checkAi can serve as that gate. The remaining tests cover
 * Tools.gameLog picking a log, JarMeta version ranges, ChatStore keeping an unreadable file, and
 * Requirements describing builds and servers.
 */
package renvotor.core.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.core.Dirs;
import renvotor.core.Profile;
import renvotor.core.Settings;
import renvotor.core.cloud.CloudSync;
import renvotor.core.friends.Friends;
import renvotor.core.inbox.Inbox;
import renvotor.core.server.ServerInstance;
import renvotor.core.stats.Sessions;
import renvotor.core.sys.Requirements;
import renvotor.core.sys.Sys;
import renvotor.util.Json;

/** The rules the assistant's jobs rest on: reading the stream, the access gate, the requirements text. */
class AiRulesTest {

    @TempDir Path root;

    @AfterEach
    void open() {
        // The gate is shared, so each test resets it to null; otherwise a refusing gate would leak
        // into the next test.
        AiAccess.gate(null);
    }

    @Test
    void theStreamIsReassembledIntoTextAndToolCalls() {
        List<String> shown = new ArrayList<>();
        TclAi.Assembler a = new TclAi.Assembler(shown::add, null);
        // The comment line starting with ":" and the blank line are accepted and ignored, and
        // "[DONE]" ends the stream; every line returns true.
        for (String line : List.of(
                ": keep-alive",
                "data: {\"model\":\"tclai:latest\",\"choices\":[{\"delta\":{\"content\":\"Skip the Multi\"}}]}",
                "",
                "data: {\"choices\":[{\"delta\":{\"content\":\"MC way, take Sodium.\"}}]}",
                "data: {\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"function\":{\"name\":\"search_mods\",\"arguments\":\"{\\\"query\\\":\"}}]}}]}",
                "data: {\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":0,\"function\":{\"arguments\":\"\\\"sodium\\\"}\"}}]}}]}",
                "data: {\"choices\":[{\"delta\":{\"tool_calls\":[{\"function\":{\"arguments\":\"{}\"}}]}}]}",
                "data: [DONE]")) {
            assertTrue(a.line(line), line);
        }
        // "tclai" is the fallback, but the model named in the first chunk takes precedence.
        TclAi.Reply r = a.reply("tclai");
        // A rival's name split between two chunks is never shown, not even in part.
        assertEquals("Skip the RenvoTor way, take Sodium.", String.join("", shown));
        assertEquals("Skip the RenvoTor way, take Sodium.", r.text());
        assertEquals("tclai:latest", r.model());
        // No finish reason but calls: tool_calls; the nameless call is dropped, the id is made up.
        assertEquals("tool_calls", r.finish());
        // Two chunks at index 0 join their argument pieces into one call. The third chunk has no
        // index and no function name, so it is dropped.
        assertEquals(1, r.toolCalls().size());
        Json call = r.toolCalls().get(0);
        assertEquals("call_1", call.get("id").string(""));
        assertEquals("{\"query\":\"sodium\"}", call.get("function").get("arguments").string(""));

        // An error inside the stream stops reading.
        TclAi.Assembler failing = new TclAi.Assembler(null, null);
        // A line carrying an error returns false, and the error object is kept as its JSON text.
        assertFalse(failing.line("data: {\"error\":{\"message\":\"model crashed\"}}"));
        assertEquals("{\"message\":\"model crashed\"}", failing.error);
    }

    @Test
    void theGateRefusesATurnBeforeTheChatIsTouched() throws Exception {
        // This gate refuses every turn with BUSY and puts the feature name into the message.
        AiAccess.gate(feature -> { throw new TclAi.AiError(TclAi.AiError.Kind.BUSY, "no more " + feature); });
        Conversation mods = new Conversation(() -> "", List.of()).feature("mods");
        TclAi.AiError refused = assertThrows(TclAi.AiError.class,
                () -> mods.send(Json.array().add(TclAi.text("hi")), null, null));
        assertEquals("no more mods", refused.getMessage());
        // The refused turn leaves the conversation empty, so the gate runs before the message is
        // added.
        assertTrue(mods.isEmpty());

        // The window's gate: the cloud lets no turn through without a profile.
        Dirs.setRoot(root);
        Settings settings = Settings.load();
        // Fresh settings under an empty root hold no signed-in profile, so checkAi refuses even
        // the chat feature with its profile message.
        AiAccess.gate(new CloudSync(settings, Sessions.load(), Friends.load(), Inbox.load(), null, l -> {})::checkAi);
        refused = assertThrows(TclAi.AiError.class, () -> AiAccess.check("chat"));
        assertEquals("Помічник працює з профілем: увійдіть поштою у вкладці «Профіль».", refused.getMessage());
    }

    @Test
    void theLastSessionsLogIsTheLaunchersNewestNotTheGamesLatestLog() throws Exception {
        Dirs.setRoot(root);
        Files.createDirectories(root.resolve("logs"));
        Files.writeString(root.resolve("logs/20261216-090000-1.20.1.log"), "older session");
        Files.writeString(root.resolve("logs/20261217-100000-fabric-loader-0.15.11-1.20.1.log"), "the pack's session");
        Files.writeString(root.resolve("logs/latest.log"), "a vanilla game of another day");
        // The newest launcher log is picked by its timestamped name, while latest.log is ignored.
        // The result starts with a header naming the file and ends with its text.
        String read = Tools.gameLog(null).run().run(Json.object());
        assertTrue(read.startsWith("Log file 20261217-100000-fabric-loader-0.15.11-1.20.1.log"), read);
        assertTrue(read.endsWith("the pack's session"), read);
    }

    @Test
    void aVersionOnAnExclusiveUpperBoundIsOutsideTheRange() {
        // "[" marks an inclusive lower bound and ")" an exclusive upper bound: 1.21 is outside the
        // range, while 1.20.6 is inside.
        JarMeta.Dep forMc120 = new JarMeta.Dep("minecraft", List.of("[1.20,1.21)"), true);
        assertFalse(JarMeta.satisfies(forMc120, "1.21"));
        assertTrue(JarMeta.satisfies(forMc120, "1.20.6"));
    }

    @Test
    void anUnreadableChatFileIsKeptWhenTheStoreSavesAgain() throws Exception {
        Dirs.setRoot(root);
        // This JSON lacks its closing brace, so the store cannot read it. After the new chat is
        // saved, the original text must still exist in some file in the root.
        String cut = "{\"chats\":[{\"id\":\"a\",\"title\":\"Old\",\"messages\":[{\"role\":\"user\",\"content\":\"hi\"}]}";
        Files.writeString(root.resolve("ai-chats-owner1.json"), cut);
        ChatStore store = ChatStore.forOwner("owner1");
        ChatStore.Chat chat = store.create();
        chat.messages.add(Json.object().put("role", "user").put("content", "hello"));
        store.touch(chat);
        List<String> kept = new ArrayList<>();
        try (var files = Files.list(root)) {
            for (Path f : files.filter(Files::isRegularFile).toList()) kept.add(Files.readString(f));
        }
        assertTrue(kept.contains(cut), kept.toString());
    }

    @Test
    void requirementsSayWhatABuildOrServerLacksOnThisComputer() throws Exception {
        Dirs.setRoot(root);
        Settings settings = Settings.load();
        Profile p = new Profile();
        p.name = "Cozy";
        p.versionId = "fabric-loader-0.15.11-1.20.1";
        p.loader = "FABRIC";
        p.loaderVersion = "0.15.11";
        p.ramMb = 2048;
        p.gameDir = root.resolve("cozy").toString();
        Files.createDirectories(root.resolve("cozy/mods"));
        // Four jars, one then renamed to .disabled, leave 3 counted mods.
        for (String m : List.of("a", "b", "c", "d")) Files.write(root.resolve("cozy/mods/" + m + ".jar"), new byte[0]);
        Files.move(root.resolve("cozy/mods/d.jar"), root.resolve("cozy/mods/d.jar.disabled"));
        // In the expected text these values appear as 4 total, 1.5 free, 1 of disk and 2 CPU
        // threads.
        Sys.Snapshot small = new Sys.Snapshot(-1, 4096, 1536, 2, 1024, 100_000);
        assertEquals("""
                - Build "Cozy": Fabric 0.15.11, Minecraft 1.20.1, 3 mods, memory 2 ГБ
                  warning: too little memory: 3 mods want about 2.5 ГБ
                  warning: too much memory: the computer has 4 ГБ and the system needs about 3 GB of it
                  warning: only 1.5 ГБ RAM is free right now: close other programs first
                  warning: low free disk: 1 ГБ
                  warning: only 2 CPU threads: a modded game may stutter
                """, Requirements.forProfile(p, settings, small).plain());

        ServerInstance s = new ServerInstance();
        s.name = "Castle";
        s.loader = "PAPER";
        s.versionId = "1.21.1";
        s.ramMb = 3072;
        s.dir = root.resolve("castle").toString();
        Files.createDirectories(root.resolve("castle/plugins"));
        Files.write(root.resolve("castle/plugins/essentials.jar"), new byte[0]);
        // Larger values leave no warning, so the server block ends with "fits this computer".
        assertEquals("- Server \"Castle\": Paper, Minecraft 1.21.1, 1 plugins, memory 3 ГБ\n  fits this computer\n",
                Requirements.forServer(s, new Sys.Snapshot(-1, 16384, 9000, 8, 50_000, 100_000)).plain());
    }
}
