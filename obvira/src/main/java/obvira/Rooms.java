/*
 * Drives a running Minecraft client by reflection alone, through the public static entry points
 * publishing, authentication, server and title. title starts a daemon thread that waits, then on
 * the game thread enters the configured world, either through WorldOpenFlows or through a
 * one-String method of the game object. server starts a watcher thread that polls every 500 ms
 * until that integrated server has a player and a level, then schedules publish on the game
 * thread. publish picks the LAN-publishing method by parameter shape, fills in enum, cheat and
 * port arguments, records the server in PUBLISHED and reports the result in chat through tellraw.
 */
package obvira;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * Заходить у світ із головного меню й відкриває інтегрований сервер для мережі.
 * Усе — через рефлексію, без залежності від класів гри.
 */
public final class Rooms {

    // Класи шукаємо і за проміжною назвою, і за мапованою.
    private static final Set<String> MINECRAFT = names("net.minecraft.class_310", "net.minecraft.client.Minecraft");
    private static final Set<String> SERVER = names("net.minecraft.class_1132", "net.minecraft.client.server.IntegratedServer");
    private static final Set<String> PLAYER = names("net.minecraft.class_746", "net.minecraft.client.player.LocalPlayer");
    private static final Set<String> LEVEL = names("net.minecraft.class_638", "net.minecraft.client.multiplayer.ClientLevel");
    private static final Set<String> SCREEN = names("net.minecraft.class_437", "net.minecraft.client.gui.screens.Screen");
    private static final Set<String> TITLE = names("net.minecraft.class_442", "net.minecraft.client.gui.screens.TitleScreen");
    // Через WorldOpenFlows відкриваємо наявний світ, якщо він є.
    private static final Set<String> OPEN_FLOWS = names(
            "net.minecraft.class_7196", "net.minecraft.client.gui.screens.worldselection.WorldOpenFlows");
    /**
     * Used only by tell to reach the command dispatcher; DISPATCHER carries a single name, so that
     * lookup matches only that exact class.
     */
    private static final Set<String> COMMANDS = names("net.minecraft.class_2170", "net.minecraft.commands.Commands");
    private static final Set<String> SOURCE = names("net.minecraft.class_2168", "net.minecraft.commands.CommandSourceStack");
    private static final Set<String> DISPATCHER = names("com.mojang.brigadier.CommandDispatcher");

    // Назви методу Minecraft, що завантажує світ за назвою теки.
    private static final Set<String> LOAD_LEVEL = names("loadLevel", "method_29606", "m_91200_");

    // Скільки чекати, доки гравець опиниться у світі.
    private static final long PATIENCE_MS = 900_000L;

    // Сервери, уже відкриті для мережі.
    private static final Set<Object> PUBLISHED =
            Collections.synchronizedSet(Collections.newSetFromMap(
                    new WeakHashMap<Object, Boolean>()));
    /**
     * Field lookups cached under the class name plus the first name the set yields; a null result
     * is cached too, so a failed search is not repeated for that class.
     */
    private static final Map<String, Field> FIELDS =
            Collections.synchronizedMap(new HashMap<String, Field>());

    /**
     * Set by title just before the opener thread starts, so later title screens do not open the
     * world again; it stays false while no world name is configured.
     */
    private static volatile boolean titleSeen;

    private Rooms() {}

    /**
     * Marks a server as already open, so watch and publish skip it; null is ignored, and the weak
     * map lets the server be collected.
     */
    public static void publishing(Object world) { if (world != null) PUBLISHED.add(world); }

    /** Повертає false, коли сервер світу має приймати офлайн-ніки. */
    public static boolean authentication() {
        // Authentication stays on unless obvira.offline is exactly "1".
        if (!Props.offline()) return true;

        Log.info("\u0441\u0435\u0440\u0432\u0435\u0440 \u0441\u0432\u0456\u0442\u0443 \u043f\u0440\u0438\u0439\u043c\u0430\u0454 \u043e\u0444\u043b\u0430\u0439\u043d-\u043d\u0456\u043a\u0438 (online-mode \u0432\u0438\u043c\u043a\u043d\u0435\u043d\u043e)");
        return false;
    }

    /**
     * Starts one daemon watcher per call, so it never keeps the JVM alive; a failure to create the
     * thread is logged as LAN_FAILED.
     */
    public static void server(final Object server) {
        // Does nothing unless obvira.lan is exactly "1".
        if (server == null || !Props.lan()) return;

        try {
            Thread watcher = new Thread(new Runnable() {
                @Override public void run() { watch(server); }
            }, "MCL Rooms");
            watcher.setDaemon(true);
            watcher.start();
        } catch (Throwable e) { Log.warn(Log.LAN_FAILED, e); }
    }

    /**
     * Returns at once once an opener has started; with an empty world name titleSeen stays false,
     * so every later call checks the property again.
     */
    public static void title(final Object screen) {
        if (screen == null || titleSeen) return;

        final String world = Props.world();
        if (world.isEmpty()) return;
        titleSeen = true;

        try {
            Thread opener = new Thread(new Runnable() {
                @Override public void run() { openWorld(screen, world); }
            }, "MCL Rooms world");
            opener.setDaemon(true);
            opener.start();
        } catch (Throwable e) { Log.warn("\u043d\u0435 \u0432\u0434\u0430\u043b\u043e\u0441\u044f \u0437\u0430\u0439\u0442\u0438 \u0443 \u0441\u0432\u0456\u0442", e); }
    }

    /** Трохи чекає й заходить у світ у потоці гри. */
    private static void openWorld(Object screen, final String world) {
        try {
            Thread.sleep(1500);
            // The screen's class loader is used so the game's classes resolve in the game's own
            // loader rather than in this class's loader.
            ClassLoader loader = screen.getClass().getClassLoader();
            final Object game = minecraft(loader);
            // The game object must be an Executor so loadWorld runs on the game thread; otherwise
            // a message is logged and nothing is loaded.
            if (!(game instanceof Executor)) { Log.info("\u043d\u0435 \u0437\u043d\u0430\u0439\u0434\u0435\u043d\u043e \u0433\u0440\u0443 \u2014 \u0443 \u0441\u0432\u0456\u0442 \u043d\u0435 \u0437\u0430\u0445\u043e\u0434\u0438\u043c\u043e"); return; }

            ((Executor) game).execute(new Runnable() {
                @Override public void run() {
                    loadWorld(game, screen, world);
                }
            });
        } catch (Throwable e) { Log.warn("\u043d\u0435 \u0432\u0434\u0430\u043b\u043e\u0441\u044f \u0437\u0430\u0439\u0442\u0438 \u0443 \u0441\u0432\u0456\u0442", e); }
    }

    @SuppressWarnings("unchecked")
    private static void loadWorld(Object game, Object screen, String world) {
        // Any failure below, including exceptions thrown by the invoked game method, is unwrapped
        // by cause and logged.
        try {
            // Світ уже вантажиться або вже йде гра.
            if (get(game, LEVEL) != null || get(game, SERVER) != null) {
                Log.info("\u0441\u0432\u0456\u0442 \u0443\u0436\u0435 \u0432\u0430\u043d\u0442\u0430\u0436\u0438\u0442\u044c\u0441\u044f \u2014 \u043d\u0435 \u0447\u0456\u043f\u0430\u0454\u043c\u043e");
                return;
            }

            // Заходимо лише з головного меню.
            Object current = screen;
            // When the game has a screen field, its current value is checked instead of the screen
            // passed to title; if no such field is found, the passed screen is used.
            Field screenField = field(game.getClass(), SCREEN);
            if (screenField != null) {
                current = screenField.get(game);
                // is walks the superclass chain, so a subclass of the title screen also passes.
                if (current == null || !is(current.getClass(), TITLE)) {
                    Log.info("\u0433\u0440\u0430 \u0432\u0436\u0435 \u043d\u0435 \u0432 \u0433\u043e\u043b\u043e\u0432\u043d\u043e\u043c\u0443 \u043c\u0435\u043d\u044e \u2014 \u0443 \u0441\u0432\u0456\u0442 \u043d\u0435 \u0437\u0430\u0445\u043e\u0434\u0438\u043c\u043e");
                    return;
                }
            }

            // Takes the first public no-argument method of the game whose return type is
            // WorldOpenFlows; null when there is none.
            Object flows = callReturning(game, OPEN_FLOWS);
            if (flows != null) {
                // getMethods has no defined order, so if several methods fit (screen-compatible
                // type, String) returning void, the first one met is invoked.
                for (Method method : flows.getClass().getMethods()) {
                    Class<?>[] params = method.getParameterTypes();
                    // Метод відкриття наявного світу: (екран, назва теки).
                    if (!Modifier.isStatic(method.getModifiers())
                            && method.getReturnType() == void.class && params.length == 2
                            && params[1] == String.class
                            && params[0].isInstance(current)) {
                        Log.info("\u0437\u0430\u0445\u043e\u0434\u0438\u043c\u043e \u0443 \u0441\u0432\u0456\u0442 " + world);
                        method.invoke(flows, current, world);
                        return;
                    }
                }
            }

            // Інакше — публічний метод самого Minecraft з одним параметром String.
            List<Method> candidates = new ArrayList<Method>();
            // Only methods declared on the game's own class are scanned, not inherited ones.
            for (Method m : game.getClass().getDeclaredMethods()) {
                int modifiers = m.getModifiers();
                if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)
                        && m.getReturnType() == void.class
                        && Arrays.equals(m.getParameterTypes(), new Class<?>[] {String.class})) {
                    candidates.add(m);
                }
            }
            Method open = null;
            // A name from LOAD_LEVEL wins, and if several match, the last one in the list is kept.
            for (Method m : candidates) if (LOAD_LEVEL.contains(m.getName())) open = m;
            // Without a named match, a single candidate is used; with zero or two or more, e.g.
            // three unnamed candidates, the count is logged and nothing is loaded.
            if (open == null && candidates.size() == 1) open = candidates.get(0);
            if (open == null) {
                Log.info("\u043d\u0435 \u0437\u043d\u0430\u0439\u0434\u0435\u043d\u043e, \u044f\u043a \u0437\u0430\u0439\u0442\u0438 \u0443 \u0441\u0432\u0456\u0442 (\u043a\u0430\u043d\u0434\u0438\u0434\u0430\u0442\u0456\u0432 "
                        + candidates.size() + ")");
                return;
            }

            Log.info("\u0437\u0430\u0445\u043e\u0434\u0438\u043c\u043e \u0443 \u0441\u0432\u0456\u0442 " + world);
            open.invoke(game, world);
        } catch (Throwable e) { Log.warn("\u043d\u0435 \u0432\u0434\u0430\u043b\u043e\u0441\u044f \u0437\u0430\u0439\u0442\u0438 \u0443 \u0441\u0432\u0456\u0442", cause(e)); }
    }

    @SuppressWarnings("unchecked")
    private static void watch(Object server) {
        try {
            ClassLoader loader = server.getClass().getClassLoader();
            // PATIENCE_MS of 900,000 ms is 15 minutes, about 1,800 polls at 500 ms each.
            long deadline = System.currentTimeMillis() + PATIENCE_MS;
            boolean seen = false;
            Object game = null;

            while (System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
                // The game lookup is retried on every poll until it returns an object, and is then
                // kept.
                if (game == null) game = minecraft(loader);
                if (game == null) continue;

                // Compares by identity, so only the server passed to server() counts; seen records
                // that it was installed at least once.
                if (get(game, SERVER) == server) {
                    seen = true;

                    // Чекаємо, доки у світі з'являться гравець і рівень.
                    if (get(game, PLAYER) != null && get(game, LEVEL) != null) {
                        Log.info(Log.WORLD_READY);
                        // After a further 2 s the PUBLISHED check runs, so a server recorded
                        // through publishing in the meantime is left alone.
                        Thread.sleep(2000);

                        if (PUBLISHED.contains(server)) {
                            Log.info("\u0441\u0432\u0456\u0442 \u0443\u0436\u0435 \u0432\u0456\u0434\u043a\u0440\u0438\u0442\u043e \u0434\u043b\u044f \u043c\u0435\u0440\u0435\u0436\u0456");
                            return;
                        }

                        // Публікуємо в потоці гри.
                        if (!(game instanceof Executor)) throw new IllegalStateException("\u0433\u0440\u0430 \u043d\u0435 \u043f\u0440\u0438\u0439\u043c\u0430\u0454 \u0437\u0430\u0432\u0434\u0430\u043d\u044c");
                        ((Executor) game).execute(new Runnable() {
                            @Override public void run() { publish(server); }
                        });
                        // The watcher ends here; publish runs later on the game thread.
                        return;
                    }
                } else if (seen) {
                    // Сервер, за яким стежили, зник — більше не чекаємо.
                    return;
                }
            }

            // Сервер був, але гравця у світі так і не дочекалися.
            if (seen) Log.info(Log.LAN_FAILED + ": \u0433\u0440\u0430\u0432\u0446\u044f \u0443 \u0441\u0432\u0456\u0442\u0456 \u0442\u0430\u043a \u0456 \u043d\u0435 \u0434\u043e\u0447\u0435\u043a\u0430\u043b\u0438\u0441\u044c");
        } catch (Throwable e) { Log.warn(Log.LAN_FAILED, e); }
    }

    private static void publish(Object server) {
        try {
            // Checked again on the game thread, because publishing may have recorded the server
            // after watch scheduled this call.
            if (PUBLISHED.contains(server)) return;

            // Метод публікації шукаємо за формою параметрів, а не за назвою.
            Method open = null;
            for (Method method : server.getClass().getMethods()) {
                if (Modifier.isStatic(method.getModifiers())
                        || method.getReturnType() != boolean.class
                        || !publishShape(method.getParameterTypes())) continue;

                // Серед придатних беремо той, що має найбільше параметрів.
                if (open == null || method.getParameterTypes().length > open.getParameterTypes().length) {
                    open = method;
                }
            }
            // Thrown into the catch below, which logs the failure and sends the fail message to
            // chat.
            if (open == null) throw new NoSuchMethodException("publishServer");

            Class<?>[] params = open.getParameterTypes();
            Object[] args = new Object[params.length];
            int port = freePort();

            StringBuilder chosen = new StringBuilder();
            // publishShape guarantees every parameter that is not an enum or a boolean is the
            // final int, so (GameType, boolean, int) receives (mode, cheats flag, port); chosen
            // collects only the enum values for the log.
            for (int index = 0; index < params.length; index++) {
                if (params[index].isEnum()) {
                    args[index] = mode(server, params[index]);
                    chosen.append(args[index]).append(' ');
                } else if (params[index] == Boolean.TYPE) {
                    args[index] = Props.cheats();
                } else {
                    args[index] = port;
                }
            }

            Object result = open.invoke(server, args);
            // Only a returned Boolean.TRUE counts as success; false or null sends the fail
            // message.
            if (Boolean.TRUE.equals(result)) {
                // Recorded before the chat message, so a later watch or publish on this server
                // stops early.
                PUBLISHED.add(server);
                Log.info(Log.LAN_OPEN + " " + port + " (" + chosen.toString().trim()
                        + (Props.cheats() ? ", \u043a\u043e\u043c\u0430\u043d\u0434\u0438" : "") + ")");
                tell(server, Props.okMessage(), "green");
            } else {
                Log.info(Log.LAN_FAILED + ": \u0433\u0440\u0430 \u043d\u0435 \u0432\u0456\u0434\u043a\u0440\u0438\u043b\u0430 \u043f\u043e\u0440\u0442 " + port);
                tell(server, Props.failMessage(), "yellow");
            }
        } catch (Throwable e) {
            Log.warn(Log.LAN_FAILED, cause(e));
            tell(server, Props.failMessage(), "yellow");
        }
    }

    /**
     * Форма методу публікації: один чи кілька enum, далі необов'язковий boolean, останнім int.
     */
    private static boolean publishShape(Class<?>[] params) {
        // Worked cases: (enum, boolean, int) skips the enums to index 1, takes the boolean to 2,
        // and 2 equals length-1, so it is true; (enum, int) stops at 1, which equals length-1;
        // (enum, String, int) stops at 1 but needs 2, so it is false.
        if (params.length < 2 || params[params.length - 1] != Integer.TYPE
                || !params[0].isEnum()) return false;

        int index = 0;
        while (index < params.length && params[index].isEnum()) index++;

        if (index < params.length - 1 && params[index] == Boolean.TYPE) index++;
        return index == params.length - 1;
    }

    /**
     * Picks the enum value in this order: a LAN constant, then the game mode from obvira.mode,
     * then the server's current value of this type, then the first constant.
     */
    private static Object mode(Object server, Class<?> type) throws Exception {
        // Checked in order: a LAN constant, then the obvira.mode choice, then the server's current
        // value, then the first constant.
        Object[] values = type.getEnumConstants();

        // Якщо в enum є LAN — беремо його.
        for (Object value : values) if ("LAN".equals(((Enum<?>) value).name())) return value;

        // Режим гри, переданий у obvira.mode.
        String[] known = {"SURVIVAL", "CREATIVE", "ADVENTURE", "SPECTATOR"};
        int laid = Props.mode();
        if (laid >= 0 && laid < known.length) {
            // For example obvira.mode=1 selects CREATIVE if this enum has a constant of that name;
            // otherwise the search moves on to the server's own value.
            for (Object value : values) if (known[laid].equals(((Enum<?>) value).name())) return value;
        }

        // Інакше — поточне значення цього типу в самого сервера.
        for (Method m : server.getClass().getMethods()) {
            // Requires the return type to be exactly this enum; the first such method returning
            // non-null wins.
            if (m.getParameterTypes().length == 0 && m.getReturnType() == type
                    && !Modifier.isStatic(m.getModifiers())) {
                Object mode = m.invoke(server);
                if (mode != null) return mode;
            }
        }

        // An enum with no constants throws here, and publish reports that as a failure.
        return values[0];
    }

    private static int freePort() {
        ServerSocket probe = null;
        try {
            // Binding to port 0 asks the system for any free port; the socket is closed in finally
            // so the game can bind that number itself.
            probe = new ServerSocket(0);
            return probe.getLocalPort();
        } catch (Exception e) {
            // If the probe cannot bind, a fixed fallback port is returned.
            return 25564;
        } finally {
            if (probe != null) try { probe.close(); } catch (Exception ignored) {}
        }
    }

    /** Пише повідомлення всім гравцям у чат через tellraw. */
    private static void tell(Object server, final String text, final String color) {
        // Builds a JSON text component: a gold "[MCL Rooms] " prefix with the escaped message in
        // the given colour, sent to all players.
        final String command = "tellraw @a {\"text\":\"[MCL Rooms] \",\"color\":\"gold\",\"extra\":"
                + "[{\"text\":\"" + escape(text) + "\",\"color\":\"" + color + "\"}]}";

        Runnable runnable = new Runnable() {
            @Override public void run() {
                try {
                    // The command manager, the server's command source and the dispatcher are
                    // looked up on every call; any missing one ends in the NoSuchMethodException
                    // below and a logged warning.
                    Object commands = callReturning(server, COMMANDS);
                    Object source = callReturning(server, SOURCE);
                    Object dispatcher = commands == null ? null : callReturning(commands, DISPATCHER);
                    if (dispatcher == null || source == null) throw new NoSuchMethodException("dispatcher");
                    // Brigadier's execute(String, S) erases its source parameter to Object, which
                    // is why the lookup uses Object.class.
                    dispatcher.getClass().getMethod("execute", String.class, Object.class)
                            .invoke(dispatcher, command, source);
                } catch (Throwable e) { Log.warn("\u043d\u0435 \u0432\u0434\u0430\u043b\u043e\u0441\u044f \u043d\u0430\u043f\u0438\u0441\u0430\u0442\u0438 \u0432 \u0447\u0430\u0442", cause(e)); }
            }
        };

        try {
            // Runs on the server's own thread when the server is an Executor; otherwise it runs at
            // once on the caller's thread.
            if (server instanceof Executor) ((Executor) server).execute(runnable);
            else runnable.run();
        } catch (Throwable e) { Log.warn("\u043d\u0435 \u0432\u0434\u0430\u043b\u043e\u0441\u044f \u043d\u0430\u043f\u0438\u0441\u0430\u0442\u0438 \u0432 \u0447\u0430\u0442", e); }
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            // For example, a"b becomes a\"b; control characters below space, such as newline, are
            // dropped rather than escaped.
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c >= ' ') out.append(c);
        }
        return out.toString();
    }

    private static Object minecraft(ClassLoader loader) {
        // HashSet order decides which name is tried first; ClassNotFoundException moves on to the
        // next, and any other error logs a warning and returns null.
        for (String name : MINECRAFT) {
            try {
                Class<?> type = Class.forName(name, false, loader);
                for (Method method : type.getMethods()) {
                    // The game object is taken as the result of a static no-argument method whose
                    // return type is its own class.
                    if (Modifier.isStatic(method.getModifiers())
                            && method.getParameterTypes().length == 0
                            && method.getReturnType() == type) return method.invoke(null);
                }
            } catch (ClassNotFoundException next) {
                // пробуємо наступну назву
            } catch (Throwable e) { Log.warn("\u0433\u0440\u0430 \u043d\u0435 \u0432\u0456\u0434\u043f\u043e\u0432\u0456\u0434\u0430\u0454", e); return null; }
        }
        return null;
    }

    private static Object get(Object target, Set<String> types) throws IllegalAccessException {
        Field field = field(target.getClass(), types);
        // Null when the class and its superclasses have no non-static field of a listed type.
        return field == null ? null : field.get(target);
    }

    private static Field field(Class<?> type, Set<String> types) {
        String key = type.getName() + "|" + types.iterator().next();
        if (FIELDS.containsKey(key)) return FIELDS.get(key);

        Field found = null;
        // Searches the class, then its superclasses, and takes the first non-static field whose
        // declared type name is in the set; if setAccessible fails, the field is still returned,
        // and field.get may then throw IllegalAccessException to the caller.
        for (Class<?> current = type; current != null && found == null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                if (!types.contains(field.getType().getName())) continue;
                try { field.setAccessible(true); } catch (RuntimeException reflective) {
                    // поле все одно повертаємо
                }
                found = field;
                break;
            }
        }
        FIELDS.put(key, found);
        return found;
    }

    private static Object callReturning(Object target, Set<String> returns) throws Exception {
        // Matches the return type name exactly, so a subclass of a listed type does not count; it
        // returns the first match met, or null when there is none.
        for (Method method : target.getClass().getMethods()) {
            if (Modifier.isStatic(method.getModifiers())
                    || method.getParameterTypes().length != 0
                    || !returns.contains(method.getReturnType().getName())) continue;
            return method.invoke(target);
        }
        return null;
    }

    private static boolean is(Class<?> type, Set<String> types) {
        // Follows superclasses only; interfaces are not checked.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (types.contains(current.getName())) return true;
        }
        return false;
    }

    private static Throwable cause(Throwable e) {
        // Reflective calls wrap exceptions in InvocationTargetException; unwrapping them makes the
        // logged error the one the game threw.
        return e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
    }

    private static Set<String> names(String... values) { return new HashSet<String>(Arrays.asList(values)); }
}
