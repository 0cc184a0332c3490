/*
 * Tracks a player's part in a room across a game launch. awaitStart polls the room service every
 * two seconds until the host sees everyone ready or a guest sees the room playing. The host then
 * gets an empty address, because the address only becomes known once the game runs. While hosting,
 * onGameLine scans game output for the e4mc domain and sends it to the service on a background
 * thread. A single timer thread raises a manual open-to-LAN hint through onHint when no address
 * arrives in time, and stopped ends hosting and reports the player back as joined.
 */
package renvotor.core.party;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renvotor.core.Profile;
import renvotor.core.Progress;
import renvotor.core.cloud.Cloud;
import renvotor.util.Lang;

public final class RoomSession {
    /**
     * Captures a host name ending in .e4mc.link, matched case-insensitively and lowercased before
     * use.
     */
    private static final Pattern DOMAIN = Pattern.compile("([a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.e4mc\\.link)", Pattern.CASE_INSENSITIVE);

    private static final long POLL_MS = 2000;

    private static final long ADDRESS_WAIT_MS = 60_000;

    /**
     * Longer wait used right after the host is released to launch, covering game start-up as well
     * as world loading; the shorter wait starts from the world-ready marker.
     */
    private static final long ADDRESS_WAIT_BLIND_MS = 180_000;

    /**
     * Marker lines looked for in game output: ready restarts the address timer, while failed shows
     * the manual hint at once unless an address was already sent.
     */
    private static final String MOD_READY = "[MCL Rooms] world-ready";
    private static final String MOD_FAILED = "[MCL Rooms] lan-failed";

    /**
     * Called with a room id and hint text; an empty text is sent whenever an address has been
     * found or hosting stops.
     */
    public BiConsumer<String, String> onHint = (room, text) -> {
    };

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "room-hint");
        t.setDaemon(true);
        return t;
    });

    // Bumped to invalidate any pending manual-hint timer.
    private final AtomicLong waitId = new AtomicLong();
    private final Room.Api api;
    /**
     * Room id this player currently hosts, or empty; read by the game-output and timer threads,
     * hence volatile.
     */
    private volatile String hosting = "";
    /**
     * Last e4mc address handed to the sender thread; empty means none yet, which is what still
     * allows the manual hint.
     */
    private volatile String sentAddress = "";
    /**
     * Room ids marked during this session; a concurrent set because marking and checks may come
     * from different threads.
     */
    private final Set<String> active = ConcurrentHashMap.newKeySet();

    public RoomSession(Room.Api api) {
        this.api = api;
    }

    public void mark(String room) {
        if (room != null && !room.isBlank()) {
            active.add(room);
        }
    }

    public boolean active(String room) {
        return room != null && active.contains(room);
    }

    public record Start(String address, String world) {
    }

    /**
     * Reports ready with priority 100 once up front, then rechecks with api.get after each sleep.
     * A no_room error becomes a room-closed IOException; cancelling sets the state back to joined
     * with 0 before rethrowing.
     */
    public Start awaitStart(Profile profile, Progress progress) throws IOException {
        String roomId = profile.roomId;
        mark(roomId);
        try {
            Room room = api.state(roomId, "ready", 100);
            while (true) {
                progress.checkCancelled();
                if (room.amHost()) {
                    if (room.allReady()) {
                        hosting = roomId;
                        // Clearing the previous address lets the next domain line be sent even if
                        // e4mc hands out the same host again.
                        sentAddress = "";
                        onHint.accept(roomId, "");
                        expectAddress(roomId, ADDRESS_WAIT_BLIND_MS);
                        // The host returns the world name from the manifest and no address; the
                        // guest branch below returns the address and no world.
                        return new Start("", room.manifest().get("world").string(""));
                    }
                    progress.status(Lang.t("Чекаємо, поки завантажать усі: ") + room.ready() + Lang.t(" з ") + room.inside());
                } else {
                    if (room.playing()) {
                        return new Start(room.address(), "");
                    }
                    progress.status(room.allReady()
                            ? Lang.t("Усі готові — чекаємо, поки світ хоста відкриється для друзів…")
                            : Lang.t("Чекаємо, поки завантажать усі: ") + room.ready() + Lang.t(" з ") + room.inside());
                }
                sleep(progress);
                room = api.get(roomId);
            }
        } catch (Cloud.CloudException e) {
            if ("no_room".equals(e.code)) {
                throw new IOException(Lang.t("Кімнату закрито."));
            }
            throw e;
        } catch (Progress.Cancelled cancel) {

            quietly(() -> api.state(roomId, "joined", 0));
            throw cancel;
        }
    }

    public void started(Profile profile) {
        // Failures are only logged, so a service error never stops the game from running.
        quietly(() -> api.state(profile.roomId, "playing", 100));
    }

    public void stopped(Profile profile) {
        // Only the hosting player's stop bumps waitId, which voids any pending hint timer, and
        // sends an empty hint.
        if (profile.roomId.equals(hosting)) {
            hosting = "";
            waitId.incrementAndGet();
            onHint.accept(profile.roomId, "");
        }

        active.remove(profile.roomId);
        quietly(() -> api.state(profile.roomId, "joined", 0));
    }

    public void onGameLine(String line) {
        // Read once so the whole line is handled against one room even if stopped clears hosting
        // meanwhile.
        String room = hosting;
        if (room.isEmpty() || line == null) {
            return;
        }
        if (line.contains(MOD_READY)) {
            expectAddress(room, ADDRESS_WAIT_MS);
        }
        if (line.contains(MOD_FAILED) && sentAddress.isEmpty()) {
            waitId.incrementAndGet();
            onHint.accept(room, manualHint());
        }

        String lower = line.toLowerCase(Locale.ROOT);
        // Cheap substring test before the regex; both phrases must appear, case ignored.
        if (!lower.contains("e4mc.link") || !lower.contains("domain assigned")) {
            return;
        }
        Matcher found = DOMAIN.matcher(line);
        if (!found.find()) {
            return;
        }
        String address = found.group(1).toLowerCase(Locale.ROOT);
        // A repeat of the current address is ignored, as are broker. and natives. hosts, which are
        // not the domain players join.
        if (address.equals(sentAddress) || address.startsWith("broker.") || address.startsWith("natives.")) {
            return;
        }
        sentAddress = address;
        // Bumping waitId voids pending hint timers now that an address exists.
        waitId.incrementAndGet();
        onHint.accept(room, "");

        Thread sender = new Thread(() -> {
            // Up to five tries, 3 seconds apart.
            for (int attempt = 0; attempt < 5; attempt++) {
                // Stops retrying once hosting has ended or a newer address has replaced this one.
                if (!room.equals(hosting) || !address.equals(sentAddress)) {
                    return;
                }
                try {
                    api.address(room, address);
                    return;
                } catch (IOException | RuntimeException e) {

                    System.err.println(Lang.t("Кімната: ") + e.getMessage());
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        return;
                    }
                }
            }
            // After five failures the address is forgotten, so the same domain line appearing
            // again is sent anew and the manual hint can still fire.
            if (address.equals(sentAddress)) {
                sentAddress = "";
            }
        }, "room-address");
        sender.setDaemon(true);
        sender.start();
    }

    /**
     * Each call takes a fresh waitId, so only the most recently scheduled timer can fire; it shows
     * the manual hint only if the same room is still hosted and no address was sent. Example:
     * world-ready is logged, no domain line follows within 60 s, and the hint appears.
     */
    private void expectAddress(String room, long afterMs) {
        long id = waitId.incrementAndGet();
        timer.schedule(() -> {
            if (waitId.get() == id && room.equals(hosting) && sentAddress.isEmpty()) {
                onHint.accept(room, manualHint());
            }
        }, afterMs, TimeUnit.MILLISECONDS);
    }

    private static String manualHint() {
        return Lang.t("Світ не відкрився для друзів сам. Відкрийте його вручну: Esc → «Відкрити для мережі».");
    }

    /**
     * Waits POLL_MS in 200 ms slices so cancellation is noticed within about 200 ms; an interrupt
     * keeps the thread's interrupt flag set and turns into Progress.Cancelled.
     */
    private static void sleep(Progress progress) {
        long deadline = System.currentTimeMillis() + POLL_MS;
        while (System.currentTimeMillis() < deadline) {
            progress.checkCancelled();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new Progress.Cancelled();
            }
        }
    }

    /**
     * Runs a service call whose result is ignored and whose failure only prints a line to stderr.
     */
    private static void quietly(Call call) {
        try {
            call.run();
        } catch (IOException | RuntimeException e) {

            System.err.println(Lang.t("Кімната: ") + e.getMessage());
        }
    }

    /**
     * Lets api calls that return a value and throw IOException be passed to quietly as lambdas.
     */
    private interface Call {
        Object run() throws IOException;
    }
}
