/*
 * Finds why a Minecraft run ended badly by looking for files written since the launch time. It
 * tries a crash report under crash-reports first, then a JVM hs_err_pid file in the game folder,
 * then logs/latest.log. Each file is read as text, capped at MAX_BYTES, and passed to diagnose.
 * diagnose picks the first known failure that matches and then collects suspect mod ids or jar
 * names with regexes. cleanShutdown reads the end of the same latest.log to tell a normal exit
 * apart from a crash.
 */
package renvotor.core.crash;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import renvotor.util.Lang;

/**
 * Розбір падіння гри: звіт із {@code crash-reports/}, звіт JVM ({@code hs_err_pid*.log}) або лог
 * гри. Дає коротку причину, пораду й моди, на які падає підозра.
 */
public final class CrashReport {

    /** Що сталося, що робити, підозрілі моди (id або імена jar), розібраний файл. */
    public record Diagnosis(String title, String advice, List<String> suspects, Path file, boolean fromReport) {}

    /**
     * This header appears in crash reports; finding it marks the text as a report, which turns on
     * the Description branch in diagnose.
     */
    private static final String HEADER = "---- Minecraft Crash Report ----";
    /** Файл, записаний трохи раніше за старт (годинники файлової системи грубі), ще рахується. */
    private static final long SLACK_MS = 2000;
    /**
     * Cap on bytes read from any file: read keeps the first 2 000 000 bytes and readTail keeps the
     * last.
     */
    private static final int MAX_BYTES = 2_000_000;

    /**
     * Captures the id in parentheses, e.g. Mod 'Sodium' (sodium) gives sodium; it is used only in
     * the mod-resolution branch.
     */
    private static final Pattern FABRIC_MOD = Pattern.compile("Mod '[^']*' \\(([a-z0-9_\\-]+)\\)");
    /**
     * Group 2 is the mod id from an indented suspect line of the form Name (modid), Version.
     */
    private static final Pattern FORGE_SUSPECT = Pattern.compile("^\\s+([^\\n(]+?) \\(([a-z0-9_\\-]+)\\), Version", Pattern.MULTILINE);
    /**
     * Keeps only the file name after the last slash or backslash, e.g. Mod File:
     * /game/mods/foo-1.0.jar gives foo-1.0.jar.
     */
    private static final Pattern MOD_FILE = Pattern.compile("Mod File: (?:.*[/\\\\])?([^/\\\\\\n]+\\.jar)");
    /**
     * Group 1 is the first name segment of a mixin config, e.g. examplemod.client.mixins.json
     * gives examplemod.
     */
    private static final Pattern MIXIN_CONFIG = Pattern.compile("([A-Za-z0-9_\\-]+)(?:[.\\-][A-Za-z0-9_]+)*\\.mixins\\.json");
    private static final Pattern DESCRIPTION = Pattern.compile("^Description: (.+)$", Pattern.MULTILINE);
    /**
     * Group 1 is the fully qualified throwable class ending in Exception or Error; group 2 is the
     * optional message after the colon.
     */
    private static final Pattern EXCEPTION = Pattern.compile("Exception in thread \"[^\"]*\" ([\\w.$]+(?:Exception|Error))(?:: ([^\\n]*))?");

    private CrashReport() {}

    /** Лог гри, оновлений після старту, показує звичайне завершення. */
    public static boolean cleanShutdown(Path gameDir, long startedAt) {
        // A log not modified since the start belongs to an earlier run, so it counts as not clean;
        // the tail is read because the shutdown lines come last.
        Path log = gameDir.resolve("logs").resolve("latest.log");
        if (!fresh(log, startedAt)) return false;
        String text = readTail(log);
        for (String line : text.split("\n")) {
            String t = line.trim();
            if (t.endsWith("Stopping!") || t.contains("Client shutdown from post-main")) return true;
        }
        return false;
    }

    /** Найсвіжіший звіт після старту; без нього — лог гри. Null, якщо причину не видно. */
    public static Diagnosis of(Path gameDir, long startedAt) {
        // Among several fresh reports the newest by modification time wins, and crash-reports is
        // searched before hs_err_pid files.
        Path report = newest(gameDir.resolve("crash-reports"), "crash-", startedAt);
        if (report == null) report = newest(gameDir, "hs_err_pid", startedAt);
        if (report != null) {
            Diagnosis d = ofFile(gameDir, report);
            // A report that diagnose cannot classify does not end the search; the log is still
            // tried.
            if (d != null) return d;
        }
        Path log = gameDir.resolve("logs").resolve("latest.log");
        return fresh(log, startedAt) ? diagnose(read(log), log, false) : null;
    }

    /** Розбирає вказаний звіт чи лог. */
    public static Diagnosis ofFile(Path gameDir, Path file) {
        String text = read(file);
        String name = file.getFileName().toString();
        // The report flag is set when the text contains HEADER or the file name starts with
        // hs_err_pid.
        return diagnose(text, file, text.contains(HEADER) || name.startsWith("hs_err_pid"));
    }

    /** Розбирає лог запуску, але звіт про падіння після {@code since} важить більше. */
    public static Diagnosis ofLog(Path gameDir, Path log, long since) {
        // Unlike of(), only crash-reports is searched, and the given log is used whether or not it
        // was modified after since.
        Path report = newest(gameDir.resolve("crash-reports"), "crash-", since);
        Diagnosis d = report == null ? null : ofFile(gameDir, report);
        return d != null ? d : diagnose(read(log), log, false);
    }

    static Diagnosis diagnose(String text, Path file, boolean report) {
        // Empty or unreadable files, which read turns into an empty string, give null.
        if (text.isBlank()) return null;
        Set<String> suspects = new LinkedHashSet<>();
        String title, advice;
        // Branches are tested from top to bottom and the first hit decides the title, e.g. a text
        // with both OutOfMemoryError and a Mixin error is reported as out of memory and gets no
        // mixin suspects.
        if (text.contains("java.lang.OutOfMemoryError")) {
            title = Lang.t("Грі забракло пам'яті");
            advice = Lang.t("Дайте грі більше пам'яті в налаштуваннях збірки або приберіть важкі моди.");
        } else if (text.contains("UnsupportedClassVersionError") || text.contains("compiled by a more recent version of the Java")) {
            title = Lang.t("Не та версія Java");
            advice = Lang.t("Увімкніть автоматичний вибір Java або вкажіть новішу Java в налаштуваннях.");
        } else if (text.contains("Incompatible mods found!") || text.contains("Mod resolution failed")) {
            title = Lang.t("Моди несумісні між собою");
            advice = Lang.t("Оновіть або приберіть названі моди: їм бракує залежностей чи потрібна інша версія.");
            addAll(suspects, FABRIC_MOD, text, 1);
        } else if (text.contains("Mixin apply failed") || text.contains("MixinApplyError")
                || text.contains("MixinTransformerError") || text.contains("InvalidMixinException")) {
            title = Lang.t("Мод не зміг вбудуватися в гру (Mixin)");
            advice = Lang.t("Такий мод не підходить до цієї версії гри чи завантажувача — оновіть або вимкніть його.");
            addAll(suspects, MIXIN_CONFIG, text, 1);
        } else if (text.contains("GLFW error") || text.contains("Pixel format not accelerated")
                || text.contains("No OpenGL context") || text.contains("OpenGL") && text.contains("not supported")) {
            // Because && binds tighter than ||, the word OpenGL counts only when "not supported"
            // also appears somewhere in the text.
            title = Lang.t("Проблема з відеодрайвером");
            advice = Lang.t("Оновіть драйвер відеокарти; на ноутбуці запускайте гру на дискретній відеокарті.");
        } else if (text.contains("A fatal error has been detected by the Java Runtime Environment")) {
            title = Lang.t("Java аварійно завершилася");
            advice = Lang.t("Оновіть драйвер відеокарти або спробуйте іншу Java в налаштуваннях.");
        } else if (report && DESCRIPTION.matcher(text).find()) {
            // A new matcher is needed because the one in the condition was not kept; find succeeds
            // again on the same text.
            Matcher m = DESCRIPTION.matcher(text);
            m.find();
            String description = m.group(1).trim();
            title = description.equals("Manually triggered debug crash")
                    ? Lang.t("Падіння викликано вручну (F3 + C)") : description;
            advice = Lang.t("Подробиці — у звіті. Якщо стоять моди, спробуйте вимкнути нещодавно додані.");
        } else {
            Matcher m = EXCEPTION.matcher(text);
            if (!m.find()) return null;
            // e.g. java.lang.IllegalStateException: bad state gives the title
            // IllegalStateException: bad state; without a message the title is the simple name
            // alone.
            String cls = m.group(1).substring(m.group(1).lastIndexOf('.') + 1);
            title = m.group(2) == null || m.group(2).isBlank() ? cls : cls + ": " + m.group(2).trim();
            advice = Lang.t("Гра не запустилася. Подробиці — у вкладці «Консоль».");
        }
        // Forge сам називає підозрілі моди й їхні файли.
        int forge = text.indexOf("Suspected Mod");
        if (forge >= 0) {
            // Only the 4000 characters after the first "Suspected Mod" are searched, and this runs
            // whatever branch chose the title, adding to its suspects.
            String part = text.substring(forge, Math.min(text.length(), forge + 4000));
            addAll(suspects, FORGE_SUSPECT, part, 2);
            addAll(suspects, MOD_FILE, part, 1);
        }
        // The set keeps first-seen order and drops duplicates; the ids of the game, the loaders
        // and Java are removed so that only other mods are listed.
        suspects.removeIf(s -> s.equals("minecraft") || s.equals("forge") || s.equals("neoforge")
                || s.equals("fabricloader") || s.equals("java"));
        return new Diagnosis(title, advice, new ArrayList<>(suspects), file, report);
    }

    private static void addAll(Set<String> into, Pattern p, String text, int group) {
        Matcher m = p.matcher(text);
        while (m.find()) into.add(m.group(group));
    }

    /** Найсвіжіший файл з цим початком імені, змінений після {@code since}. */
    private static Path newest(Path dir, String prefix, long since) {
        if (!Files.isDirectory(dir)) return null;
        try (Stream<Path> s = Files.list(dir)) {
            // A file whose time cannot be read gets 0 from modified and so normally fails fresh.
            return s.filter(p -> p.getFileName().toString().startsWith(prefix) && fresh(p, since))
                    .max(Comparator.comparingLong(CrashReport::modified)).orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean fresh(Path file, long since) {
        // e.g. with since = 10 000, a file modified at 8 000 counts and one modified at 7 999 does
        // not.
        return Files.isRegularFile(file) && modified(file) >= since - SLACK_MS;
    }

    private static long modified(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    /** Кінець файлу як текст (великі логи обрізаються з початку); нечитаний — порожньо. */
    private static String readTail(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            // For a 5 000 000-byte log skip is 3 000 000 and the last 2 000 000 bytes are read; a
            // smaller file gives a negative skip and is read whole.
            long skip = Files.size(file) - MAX_BYTES;
            if (skip > 0) in.skip(skip);
            return new String(in.readNBytes(MAX_BYTES), StandardCharsets.UTF_8).replace("\r\n", "\n");
        } catch (IOException e) {
            return "";
        }
    }

    /** Початок файлу як текст (великі логи обрізаються); нечитаний — порожньо. */
    private static String read(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            // CRLF becomes LF so that split("\n") and the line-anchored patterns see plain lines.
            return new String(in.readNBytes(MAX_BYTES), StandardCharsets.UTF_8).replace("\r\n", "\n");
        } catch (IOException e) {
            return "";
        }
    }
}
