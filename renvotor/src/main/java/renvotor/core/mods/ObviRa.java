package renvotor.core.mods;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;

import renvotor.core.loaders.LoaderKind;
import renvotor.core.worlds.World;
import renvotor.core.worlds.Worlds;
import renvotor.util.Lang;

/**
 * Мод кімнат obvira (obvira/): лаунчер кладе його в {@code mods/} збірки кімнати, а хосту
 * передає налаштування {@code -Dobvira.*}, які читає {@code obvira.Props}.
 */
public final class ObviRa {

    /** Зібраний мод, ресурс jar лаунчера. */
    private static final String JAR = "obvira.jar";

    private ObviRa() {}

    /** Власний jar мода кімнат; ім'я вже в нижньому регістрі. */
    public static boolean ours(String lowerCaseFileName) {
        return lowerCaseFileName.startsWith("obvira") && lowerCaseFileName.endsWith(".jar");
    }

    /**
     * Кладе мод у {@code mods/}; однаковий не переписує, інші {@code obvira*.jar} прибирає.
     * Jar має метадані Fabric (його читає й Quilt) і Forge; решті завантажувачів мода немає —
     * тоді світ відкривають для мережі вручну.
     */
    public static void install(Path gameDir, LoaderKind kind, String gameVersion, Consumer<String> log) throws IOException {
        if (kind != LoaderKind.FABRIC && kind != LoaderKind.QUILT && kind != LoaderKind.FORGE) {
            log.accept(Lang.t("Мод кімнат не ставиться у збірки ") + kind.title
                    + Lang.t(": світ відкрийте для друзів вручну (Esc → «Відкрити для мережі»)."));
            return;
        }
        byte[] bytes;
        try (InputStream in = ObviRa.class.getResourceAsStream("/renvotor/" + JAR)) {
            if (in == null) {
                log.accept(Lang.t("Мода кімнат немає в цій збірці лаунчера: світ відкрийте для друзів вручну."));
                return;
            }
            bytes = in.readAllBytes();
        }
        Path mods = gameDir.resolve("mods");
        Path target = mods.resolve(JAR);
        if (!Files.isRegularFile(target) || !Arrays.equals(Files.readAllBytes(target), bytes)) {
            Files.createDirectories(mods);
            Path part = mods.resolve(JAR + ".part");
            Files.write(part, bytes);
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            log.accept(Lang.t("Мод кімнат встановлено: ") + JAR);
        }
        try (Stream<Path> files = Files.list(mods)) {
            for (Path old : files.toList()) {
                if (!old.equals(target) && ours(old.getFileName().toString().toLowerCase(Locale.ROOT))) Files.deleteIfExists(old);
            }
        }
    }

    /**
     * Налаштування мода для хоста: відкрити світ для мережі з офлайн-ніками, у режимі й з
     * командами світу {@code saves/<quickWorld>}. Сам мод заходить у світ лише там, де версія
     * не вміє швидкої гри ({@code openWorldInMod}).
     */
    public static List<String> hostArgs(Path gameDir, String quickWorld, boolean openWorldInMod) {
        List<String> args = new ArrayList<>();
        args.add("-Dobvira.lan=1");
        args.add("-Dobvira.offline=1");
        if (!quickWorld.isBlank()) {
            if (openWorldInMod) args.add("-Dobvira.world64=" + base64(quickWorld));
            for (World world : Worlds.list(gameDir)) {
                if (!world.dir().getFileName().toString().equals(quickWorld)) continue;
                args.add("-Dobvira.mode=" + world.gameMode());
                if (world.cheats()) args.add("-Dobvira.cheats=1");
            }
        }
        args.add("-Dobvira.ok64=" + base64(Lang.t("Світ відкрито для друзів — вони зайдуть, щойно e4mc видасть адресу.")));
        args.add("-Dobvira.fail64=" + base64(Lang.t("Світ не відкрився для друзів сам. Відкрийте його вручну: Esc → «Відкрити для мережі».")));
        return args;
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
