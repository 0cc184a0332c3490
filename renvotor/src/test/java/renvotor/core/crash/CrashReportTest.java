/*
 * Gives CrashReport crash reports, JVM fatal-error logs and latest.log texts and checks the
 * diagnosis it builds: a title, the suspected mods and whether the text came from a crash report.
 * The helper of() writes one text to a file under the temporary game folder and diagnoses just
 * that file. The second test checks that CrashReport.of for the whole folder ignores a report
 * older than the run's start and that a clean shutdown is judged from latest.log.
 */
package renvotor.core.crash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.util.Lang;

/** What the crash notice says, from the kinds of report and log a game leaves. */
class CrashReportTest {

    @TempDir Path game;

    /**
     * Writes text to name under the game folder, creating parent folders, and diagnoses just that
     * file; it returns null when nothing is recognised.
     */
    CrashReport.Diagnosis of(String name, String text) throws Exception {
        Path f = game.resolve(name);
        Files.createDirectories(f.getParent());
        Files.writeString(f, text);
        return CrashReport.ofFile(game, f);
    }

    @Test
    void knownCausesGetTheirTitleAndSuspects() throws Exception {
        assertEquals(Lang.t("Грі забракло пам'яті"),
                of("logs/latest.log", "Exception in thread \"Render thread\" java.lang.OutOfMemoryError: Java heap space").title());
        CrashReport.Diagnosis fabric = of("logs/latest.log", "Incompatible mods found!\n"
                + " - Mod 'Sodium Extra' (sodium-extra) 0.5 requires version 0.5 of 'Sodium' (sodium), which is missing!\n");
        // The loader's message names the mod that needs another, so the suspect is sodium-extra
        // and not the missing sodium.
        assertEquals(List.of("sodium-extra"), fabric.suspects());
        assertFalse(fabric.fromReport());
        // In a crash report the Description line becomes the title, and each suspected mod gives
        // both its id and its jar file name.
        CrashReport.Diagnosis forge = of("crash-reports/crash-1.txt", "---- Minecraft Crash Report ----\n"
                + "Description: Mod loading error has occurred\n\nSuspected Mods: \n\tCreate (create), Version: 0.5.1\n"
                + "\t\tat TRANSFORMER/create@0.5.1/com.simibubi.Create\n\t\tMod File: /home/a/.game/mods/create-1.20.1-0.5.1.jar\n");
        assertEquals("Mod loading error has occurred", forge.title());
        assertEquals(List.of("create", "create-1.20.1-0.5.1.jar"), forge.suspects());
        assertTrue(forge.fromReport());
        CrashReport.Diagnosis mixin = of("logs/latest.log", "org.spongepowered.asm.mixin.transformer.throwables.MixinTransformerError: "
                + "An unexpected critical error\nCaused by: Mixin [iris.mixins.json:MixinLevelRenderer] failed\n");
        // For a mixin failure the suspect is the first part of the mixin config name: iris from
        // iris.mixins.json.
        assertEquals(List.of("iris"), mixin.suspects());
        assertEquals(Lang.t("Java аварійно завершилася"), of("hs_err_pid42.log",
                "# A fatal error has been detected by the Java Runtime Environment:\n# SIGSEGV").title());
        assertEquals(Lang.t("Не та версія Java"), of("logs/latest.log",
                "java.lang.UnsupportedClassVersionError: net/Main has been compiled by a more recent version of the Java Runtime").title());
        // An exception with no known cause gets its simple class name and message as the title.
        assertEquals("IllegalStateException: no render", of("logs/latest.log",
                "Exception in thread \"main\" java.lang.IllegalStateException: no render\n").title());
        // A log with no error gives null rather than a diagnosis.
        assertNull(of("logs/latest.log", "[main/INFO]: Setting user: Steve\n"));
    }

    @Test
    void onlyFilesFromThisRunCount() throws Exception {
        long start = System.currentTimeMillis();
        Path old = game.resolve("crash-reports/crash-old.txt");
        Files.createDirectories(old.getParent());
        Files.writeString(old, "---- Minecraft Crash Report ----\nDescription: old\n");
        // Dating the old report 3,600,000 ms (one hour) before start keeps it out of this run.
        Files.setLastModifiedTime(old, FileTime.fromMillis(start - 3_600_000));
        Files.createDirectories(game.resolve("logs"));
        Files.writeString(game.resolve("logs/latest.log"), "[12:00:00] [Render thread/INFO]: Stopping!\n");
        assertTrue(CrashReport.cleanShutdown(game, start));
        assertNull(CrashReport.of(game, start));
        // latest.log ends with "Stopping!", yet counts as a clean shutdown only for a start time
        // before the file was written.
        assertFalse(CrashReport.cleanShutdown(game, start + 3_600_000));
        Files.writeString(game.resolve("logs/latest.log"), "Exception in thread \"main\" java.lang.Error: boom\n");
        CrashReport.Diagnosis d = CrashReport.of(game, start);
        // With an exception in latest.log, of() picks that file, and the title is the simple name
        // and message: "Error: boom".
        assertEquals("Error: boom", d.title());
        assertEquals(game.resolve("logs/latest.log"), d.file());
    }
}
