/*
 * Exercises the cloud features end to end once stubs.Stand.up() has started: each test signs in
 * one or two profiles and then drives friend requests and presence, a shared room, a room host's
 * real game launch, or Drive packs and world backups. signIn points Dirs at a fresh folder for
 * each email, asks for a sign-in code and reads it back from the standard output captured in LOG.
 * Work done in the background only shows up after a sync and a pass of the Swing queue, which
 * until() repeats until a condition holds. Every Player record carries the objects its CloudSync
 * was built on, so tests act on them directly.
 */
package renvotor.core.cloud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.auth.Account;
import renvotor.core.Dirs;
import renvotor.core.GameRunner;
import renvotor.core.Installer;
import renvotor.core.Profile;
import renvotor.core.ProfileId;
import renvotor.core.Progress;
import renvotor.core.Settings;
import renvotor.core.VersionIndex;
import renvotor.core.backup.CloudBackup;
import renvotor.core.drive.Drive;
import renvotor.core.drive.DriveCrypto;
import renvotor.core.drive.DrivePack;
import renvotor.core.friends.Friend;
import renvotor.core.friends.Friends;
import renvotor.core.inbox.Inbox;
import renvotor.core.inbox.Notice;
import renvotor.core.loaders.LoaderKind;
import renvotor.core.loaders.Loaders;
import renvotor.core.mods.ModInstall;
import renvotor.core.mods.Modrinth;
import renvotor.core.mods.ObviRa;
import renvotor.core.party.Room;
import renvotor.core.party.RoomSession;
import renvotor.core.stats.Sessions;
import renvotor.core.worlds.Level;
import renvotor.util.Hash;
import renvotor.util.Json;

/** The cloud jobs against the stand-in cabinet, two profiles at once. */
class CloudJobsTest {

    /** The stand-in prints each sign-in code to its log; the test reads it there. */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    /**
     * Each test gets its own temporary folder, and signIn makes one subfolder per email under it.
     */
    @TempDir Path tmp;

    /**
     * Holds what signIn built for one profile: code is the profileId the sign-in stored, and
     * settings, friends and inbox are the same objects passed to that profile's CloudSync, so
     * changes made through cloud show up in them.
     */
    record Player(String code, Settings settings, Friends friends, Inbox inbox, CloudSync cloud) {}

    /**
     * Sends System.out through LOG before stubs.Stand starts, so any sign-in code it prints later
     * can be matched; the wrapping PrintStream flushes automatically.
     */
    @BeforeAll
    static void stand() {
        // The original console is kept so every byte still reaches it while LOG records a copy.
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { LOG.write(b); console.write(b); }
        }, true));
        stubs.Stand.up();
    }

    private Player signIn(String email) throws Exception {
        Dirs.setRoot(Files.createDirectories(tmp.resolve(email)));
        Settings settings = Settings.load();
        settings.profileName = email.substring(0, email.indexOf('@'));
        Friends friends = Friends.load();
        Inbox inbox = Inbox.load();
        CloudSync cloud = new CloudSync(settings, Sessions.load(), friends, inbox, null, line -> {});
        cloud.sendCode(email, false);
        // The email is quoted because its dots would otherwise match any character. LOG holds the
        // whole run's output, so the loop keeps the last six-digit code found for this address; if
        // none is found, code stays null and signIn gets null.
        Matcher m = Pattern.compile("sign-in code for " + Pattern.quote(email) + ": (\\d{6})").matcher(LOG.toString());
        String code = null;
        while (m.find()) code = m.group(1);
        cloud.signIn(email, code);
        assertTrue(cloud.signedIn());
        assertTrue(ProfileId.valid(settings.profileId));
        return new Player(settings.profileId, settings, friends, inbox, cloud);
    }

    /**
     * Tries up to 100 rounds, 200 ms apart (about 20 s at most). Each round asks p's cloud to
     * sync, sleeps, then runs an empty task on the Swing thread so anything queued there earlier
     * has run before the check. The final assert fails the test if the condition never held.
     */
    private static void until(Player p, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            p.cloud().requestSync();
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {});
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    void twoProfilesBecomeFriendsSeeEachOtherAndSignOut() throws Exception {
        Player ann = signIn("ann@mail.example");
        Player bob = signIn("bob@mail.example");

        // Ann adds Bob by his number, as the Friends tab does; the request goes through the cloud.
        SwingUtilities.invokeAndWait(() -> ann.friends().add(ann.code(), new Friend(bob.code(), "", "", "")));
        // Adding Bob to Ann's local list does not reach him by itself; friendAdded sends the
        // request, and Bob sees it only after his own sync brings it into his inbox.
        ann.cloud().friendAdded(bob.code());
        until(bob, () -> bob.inbox().hasWaitingRequest(bob.code(), ann.code()));

        // Bob accepts in the Inbox tab.
        Notice request = bob.inbox().of(bob.code()).get(0);
        SwingUtilities.invokeAndWait(() -> {
            bob.friends().add(bob.code(), new Friend(request.code, "", "", ""));
            bob.inbox().answer(bob.code(), request, Notice.Answer.ACCEPTED);
        });
        // The local list and the inbox answer are changed on the Swing thread, as the tabs do,
        // before the cloud is told of the acceptance.
        bob.cloud().answerRequest(request.code, true);
        // Starting a game is what Ann waits for next: she polls until Bob's presence, as seen
        // through her cloud, is non-null and playing.
        bob.cloud().gameStarted("1.20.1", "FABRIC", "Pack");

        until(ann, () -> ann.cloud().presenceOf(bob.code()) != null && ann.cloud().presenceOf(bob.code()).playing());
        Json profile = ann.cloud().friendProfile(bob.code());
        assertEquals(bob.code(), profile.get("code").string(""));

        // Signing out must also clear the stored profile id to an empty string.
        ann.cloud().signOut();
        assertFalse(ann.cloud().signedIn());
        assertEquals("", ann.settings().profileId);
    }

    @Test
    void roomHostAndGuestMeetAtTheAddress() throws Exception {
        Player host = signIn("host@mail.example");
        Player guest = signIn("guest@mail.example");
        // Each side's Room.Api works through its own signed-in cloud.
        Room.Api hostApi = new Room.Api(host.cloud()), guestApi = new Room.Api(guest.cloud());
        // The room's JSON payload names the world, which comes back to the host as
        // hosting.world().
        Room room = hostApi.create("Castle", Json.object().put("v", 1).put("world", "Castle"));
        hostApi.invite(room.id(), guest.code());
        // The invited room is expected first in the guest's list.
        assertTrue(guestApi.list().get(0).invited());
        guestApi.join(room.id());

        Profile hostPack = new Profile(), guestPack = new Profile();
        // Both packs name the same room, as the host's and the guest's copies of one room pack
        // would.
        hostPack.roomId = guestPack.roomId = room.id();
        RoomSession hostSession = new RoomSession(hostApi), guestSession = new RoomSession(guestApi);
        // A CopyOnWriteArrayList lets the test read the newest hint while another thread may still
        // be adding to it.
        List<String> hints = new CopyOnWriteArrayList<>();
        hostSession.onHint = (id, text) -> hints.add(text);
        // The guest's wait runs asynchronously because its result is only available after the
        // host's game reports an address; it is read later with a 20-second limit.
        CompletableFuture<RoomSession.Start> joined = guestJoins(guestSession, guestPack);
        RoomSession.Start hosting = hostSession.awaitStart(hostPack, quiet());
        assertEquals("Castle", hosting.world());

        // The mod could not open the world: the host is told to open it by hand, until the address comes.
        hostSession.started(hostPack);
        hostSession.onGameLine("[MCL Rooms] lan-failed: no port");
        assertFalse(hints.get(hints.size() - 1).isEmpty());
        // The host's game prints its public address; the guest gets it.
        hostSession.onGameLine("[e4mc] Local game hosted on domain assigned: brave-fox.eu.e4mc.link");
        // An empty latest hint means the earlier message was cleared once the address arrived.
        assertEquals("", hints.get(hints.size() - 1));
        assertEquals("brave-fox.eu.e4mc.link", joined.get(20, TimeUnit.SECONDS).address());

        // Both games stop; the room played again sends the guest to the host's new address.
        hostSession.stopped(hostPack);
        guestSession.stopped(guestPack);
        // A fresh future is needed because the first one already completed with the old address.
        CompletableFuture<RoomSession.Start> again = guestJoins(guestSession, guestPack);
        hostSession.awaitStart(hostPack, quiet());
        hostSession.started(hostPack);
        hostSession.onGameLine("[e4mc] Local game hosted on domain assigned: calm-owl.eu.e4mc.link");
        assertEquals("calm-owl.eu.e4mc.link", again.get(20, TimeUnit.SECONDS).address());

        guestApi.leave(room.id());
        // After the guest leaves, one member remains; closing the room then removes it from the
        // guest's list too.
        assertEquals(1, hostApi.get(room.id()).members().size());
        hostApi.close(room.id());
        assertTrue(guestApi.list().isEmpty());
    }

    /**
     * Runs awaitStart on the common pool; its checked IOException is wrapped in a
     * RuntimeException, so a failure surfaces as an ExecutionException from get.
     */
    private static CompletableFuture<RoomSession.Start> guestJoins(RoomSession session, Profile pack) {
        return CompletableFuture.supplyAsync(() -> {
            try { return session.awaitStart(pack, quiet()); } catch (java.io.IOException e) { throw new RuntimeException(e); }
        });
    }

    /**
     * Launches a real game process through GameRunner, with -Dstubs.game=quit:8 as its JVM
     * argument, and checks the rooms mod's log lines, the address the room receives and a clean
     * exit.
     */
    @Test
    void aRoomHostsGameOpensItsWorldWithTheRoomsModAndTheRoomGetsTheAddress() throws Exception {
        Player host = signIn("lan-host@mail.example");
        Room.Api api = new Room.Api(host.cloud());
        Settings s = host.settings();
        s.autoJava = false;
        s.ramMb = 512;
        s.jvmArgs = "-Dstubs.game=quit:8";
        Path game = s.resolvedGameDir();
        // Creates the world Castle in the game folder; the room payload below refers to it by that
        // name.
        Level.world(game, "Castle", "Castle", 1, 1, 1);
        Room room = api.create("Castle", Json.object().put("v", 1).put("world", "Castle"));

        // The room's Fabric pack, with e4mc, then the launch as MainWindow runs it for a room.
        Profile pack = new Profile();
        pack.roomId = room.id();
        VersionIndex index = new VersionIndex();
        // refresh fills the index before the loader is installed, and rescanLocal afterwards lets
        // find(id) see the version just installed.
        index.refresh();
        String id = Loaders.install(LoaderKind.FABRIC, "1.20.1", "0.16.9", index, s, quiet());
        index.rescanLocal();
        Installer.Prepared prepared = Installer.prepare(index.find(id), index, s, quiet());
        ModInstall.install(game, Modrinth.MOD, Modrinth.byId("Cq8rT3eK"));
        ObviRa.install(game, LoaderKind.FABRIC, "1.20.1", line -> {});
        RoomSession session = new RoomSession(api);
        RoomSession.Start start = session.awaitStart(pack, quiet());
        s.quickWorld = start.world();
        s.roomHost = true;

        List<String> lines = new CopyOnWriteArrayList<>();
        CompletableFuture<GameRunner.Exit> exit = new CompletableFuture<>();
        // Every game log line goes both to lines, for the asserts, and to the session, which is
        // how the room learns the address; exit completes when the game ends.
        GameRunner.launch(prepared, Account.offline("Host"), s, new Progress() {
            @Override public void status(String text) {}
            @Override public void bytes(long done, long total) {}
            @Override public void log(String line) { lines.add(line); session.onGameLine(line); }
        }, exit::complete);
        session.started(pack);
        // Waits up to 100 rounds of 200 ms for the room to report playing; if it never does, the
        // asserts below fail with the whole log as their message.
        for (int i = 0; i < 100 && !api.get(room.id()).playing(); i++) Thread.sleep(200);
        String all = String.join("\n", lines);
        // lan-open must come after world-ready, and its port builds the expected address, e.g.
        // port 25565 gives lan-25565.stand.e4mc.link.
        Matcher open = Pattern.compile("\\[MCL Rooms] lan-open (\\d+) \\(CREATIVE").matcher(all);
        assertTrue(open.find() && all.indexOf("[MCL Rooms] world-ready") < open.start(), all);
        // e4mc's address for that port reached the room, and the host was told in chat.
        assertEquals("lan-" + open.group(1) + ".stand.e4mc.link", api.get(room.id()).address());
        assertTrue(all.contains("[CHAT] [MCL Rooms] Світ відкрито для друзів"), all);
        assertTrue(all.contains("OFFLINE/INSECURE MODE"), all);
        // The game must end on its own within 30 seconds with a clean exit.
        assertTrue(exit.get(30, TimeUnit.SECONDS).clean());
        api.close(room.id());
    }

    @Test
    void driveKeepsAPrivatePackAndWorldBackups() throws Exception {
        Player me = signIn("drive@mail.example");
        Drive drive = new Drive(me.cloud());
        Drive.State state = drive.state();
        assertFalse(state.connected());
        // The consent page opens in the (stand-in) browser, which returns to the loopback address.
        assertEquals("player@gmail.example", drive.connect(state, null));
        assertTrue(drive.state().connected());

        // A private pack as the Drive tab sends it: zipped, sealed with the profile key, resumable.
        Path pack = Files.createDirectories(tmp.resolve("pack/mods"));
        // 3 << 20 is 3,145,728 bytes; seed 1 makes the random content the same on every run.
        byte[] jar = new byte[3 << 20];
        new java.util.Random(1).nextBytes(jar);
        Files.write(pack.resolve("big.jar"), jar);
        Path zip = tmp.resolve("up.zip"), sealed = tmp.resolve("up.tcld");
        // Zips the pack's parent folder, which holds mods/big.jar, and returns the hash that is
        // stored in register and later checked with SHA-256.
        String hash = DrivePack.zip(pack.getParent(), null, zip, null);
        DriveCrypto.encrypt(zip, sealed, drive.key(), null);
        String id = drive.upload(sealed, "profile - Pack.tcld", null, null, null);
        drive.register(id, "profile", "Pack", Files.size(sealed), hash, false, true, Json.object());
        // «Оновити на Диску» replaces the content under the same entry.
        assertEquals(id, drive.upload(sealed, "profile - Pack.tcld", id, null, null));
        Drive.Entry entry = drive.register(id, "profile", "Pack", Files.size(sealed), hash, false, true, Json.object());
        assertEquals(1, drive.files().size());

        Path fetched = tmp.resolve("down"), plain = tmp.resolve("down.zip");
        // The download uses the entry's drive id and size, and the same profile key opens it, so
        // the unpacked jar must match byte for byte.
        drive.download(entry.driveId(), fetched, entry.size(), null, null);
        DriveCrypto.decrypt(fetched, plain, drive.key(), null);
        assertTrue(Hash.matches(plain, "SHA-256", hash));
        DrivePack.unzip(plain, tmp.resolve("unpacked"), null);
        assertArrayEquals(jar, Files.readAllBytes(tmp.resolve("unpacked/mods/big.jar")));
        drive.remove(entry);
        assertTrue(drive.files().isEmpty());
        // Once the entry is removed, downloading it again fails with IOException.
        assertThrows(IOException.class, () -> drive.download(entry.driveId(), fetched, 0, null, null));

        // Cloud backup of the worlds: to Drive, then to a synced folder; an unchanged world waits.
        Level.world(me.settings().resolvedGameDir(), "Castle", "Castle", 0, 1, 1);
        me.settings().cloudTarget = Settings.CLOUD_DRIVE;
        // The first run copies the one world and the second finds it unchanged; switching to a
        // folder target copies it again into that folder.
        assertEquals(1, CloudBackup.run(me.settings(), null, null, drive, line -> {}).copied());
        assertEquals(1, CloudBackup.run(me.settings(), null, null, drive, line -> {}).unchanged());
        me.settings().cloudTarget = Settings.CLOUD_FOLDER;
        me.settings().cloudDir = Files.createDirectories(tmp.resolve("synced")).toString();
        assertEquals(1, CloudBackup.run(me.settings(), null, null, drive, line -> {}).copied());
        // The single zip may be named Castle.zip or start with "Castle-"; exactly one such file
        // must exist under the synced folder's worlds directory.
        try (var zips = Files.walk(tmp.resolve("synced/RenvoTor/worlds"))) {
            assertEquals(1, zips.filter(f -> f.toString().endsWith("Castle.zip") || f.getFileName().toString().startsWith("Castle-")).count());
        }
    }

    /**
     * A Progress that drops status, byte counts and log lines, for calls that need one when the
     * tests don't check its output.
     */
    private static Progress quiet() {
        return new Progress() {
            @Override public void status(String text) {}
            @Override public void bytes(long done, long total) {}
            @Override public void log(String line) {}
        };
    }
}
