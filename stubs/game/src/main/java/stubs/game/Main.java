package stubs.game;

/**
 * Stand-in for the game client (served as every version's client jar); not the product's code.
 * It takes the launcher's arguments, logs what the real client would, writes
 * {@code logs/latest.log}, and quits cleanly or crashes with a crash report when asked: from its
 * window's two buttons, or at once with {@code -Dstubs.game=quit|crash[:seconds]} (a JVM
 * argument of the pack). Without a screen and without that setting it quits after three seconds.
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) {
        Client client = new Client(args);
        client.start();
        client.then(System.getProperty("stubs.game", ""));
    }
}
