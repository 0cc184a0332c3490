package stubs.game;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.zip.ZipFile;

/**
 * Stand-in for the mod loader's Mixin, for the obvira mod alone; not the product's code. It loads
 * the obvira jar from {@code mods/} and, where the mod's mixins join the game, the stand-in game
 * classes call these hooks, which hand on to {@code obvira.Rooms}. Without the mod they do
 * nothing, and authentication stays on.
 */
public final class Mixins {

    private static volatile Class<?> rooms;

    private Mixins() {}

    /** Loads the first jar in {@code mods} that holds obvira's hooks. */
    static void load(Path mods, Log log) {
        File[] jars = mods.toFile().listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        for (File jar : jars) {
            try (ZipFile zip = new ZipFile(jar)) {
                if (zip.getEntry("obvira/Rooms.class") == null || zip.getEntry("obvira.mixins.json") == null) continue;
            } catch (Exception e) {
                continue;
            }
            try {
                ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Mixins.class.getClassLoader());
                rooms = Class.forName("obvira.Rooms", true, loader);
                log.info("main", "Mixin config obvira.mixins.json from " + jar.getName());
                return;
            } catch (Exception e) {
                log.warn("main", "Mod " + jar.getName() + " not loaded: " + e);
            }
        }
    }

    public static void title(Object screen) { call("title", screen); }

    public static void server(Object server) { call("server", server); }

    public static boolean authentication() { return !Boolean.FALSE.equals(call("authentication")); }

    public static void publishing(Object server) { call("publishing", server); }

    private static Object call(String hook, Object... args) {
        Class<?> r = rooms;
        if (r == null) return null;
        try {
            Class<?>[] types = new Class<?>[args.length];
            java.util.Arrays.fill(types, Object.class);
            Method m = r.getMethod(hook, types);
            return m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("obvira hook " + hook + ": " + e, e);
        }
    }
}
