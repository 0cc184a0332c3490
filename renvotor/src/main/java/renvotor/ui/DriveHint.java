package renvotor.ui;

import java.util.function.Consumer;

import renvotor.core.Profile;

/**
 * Передає щойно створений профіль слухачеві {@code sink} на UI-потоці.
 */
final class DriveHint {
    static Consumer<Profile> sink;

    private DriveHint() {}

    static void created(Profile p) {
        // With no listener or a null profile the call is dropped, not queued.
        if (sink != null && p != null) Ui.later(() -> sink.accept(p));
    }
}
