/*
 * Checks the pieces launch commands are built from. VersionJson.allowed decides rules by OS name
 * and feature set. gameArguments and jvmArguments filter rule-guarded argument entries, and merge
 * folds a child version into its parent. LogXml turns log4j XML events into plain lines,
 * Profile.merge overlays pack values onto settings, and GameOptions.apply edits options.txt.
 */
package renvotor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvotor.util.Json;

/** Rules, merging and substitution that every launch command rests on. */
class VersionRulesTest {

    /**
     * A rule with no os and no features matches every system and feature set, so the null
     * arguments are left out of the object.
     */
    static Json rule(String action, Json os, Json features) {
        Json r = Json.object().put("action", action);
        if (os != null) r.put("os", os);
        if (features != null) r.put("features", features);
        return r;
    }

    @Test
    void rulesFollowTheLastMatchingRule() {
        // Picks an OS name that differs from the current one, so a non-matching rule exists on
        // every system.
        String here = VersionJson.osName(), other = here.equals("windows") ? "linux" : "windows";
        // An empty rule list allows.
        assertTrue(VersionJson.allowed(Json.array(), Set.of()));
        assertTrue(VersionJson.allowed(Json.array().add(rule("allow", Json.object().put("name", here), null)), Set.of()));
        assertFalse(VersionJson.allowed(Json.array().add(rule("allow", Json.object().put("name", other), null)), Set.of()));
        // The last matching rule wins: allow everything, then disallow this system, gives false.
        assertFalse(VersionJson.allowed(Json.array().add(rule("allow", null, null))
                .add(rule("disallow", Json.object().put("name", here), null)), Set.of()));
        assertTrue(VersionJson.allowed(Json.array().add(rule("allow", null, null))
                .add(rule("disallow", Json.object().put("name", other), null)), Set.of()));
        // Unlike an empty list, a list where no rule matches gives false: the demo rule needs
        // is_demo_user, which the first feature set lacks.
        Json demo = Json.array().add(rule("allow", null, Json.object().put("is_demo_user", true)));
        assertFalse(VersionJson.allowed(demo, Set.of("has_custom_resolution")));
        assertTrue(VersionJson.allowed(demo, Set.of("is_demo_user")));
    }

    @Test
    void argumentsKeepPlainStringsAndFeatureValues() {
        // Plain strings are always kept. Object entries are kept only when their rules allow, and
        // their value may be an array or a single string.
        Json args = Json.object().put("game", Json.array().add("--username").add("${auth_player_name}")
                .add(Json.object().put("rules", Json.array().add(rule("allow", null, Json.object().put("has_custom_resolution", true))))
                        .put("value", Json.array().add("--width").add("${resolution_width}")))
                .add(Json.object().put("rules", Json.array().add(rule("allow", null, Json.object().put("is_quick_play_singleplayer", true))))
                        .put("value", "--quickPlaySingleplayer")));
        VersionJson v = new VersionJson(Json.object().put("arguments", args));
        // With has_custom_resolution the width pair is added; the quick-play entry stays out
        // because its feature is absent.
        assertEquals(List.of("--username", "${auth_player_name}", "--width", "${resolution_width}"),
                v.gameArguments(Set.of("has_custom_resolution")));
        assertEquals(List.of("--username", "${auth_player_name}"), v.gameArguments(Set.of()));
        assertTrue(v.hasModernArguments());
        // No minecraftArguments, so there are no legacy arguments.
        assertNull(v.legacyGameArguments());
    }

    @Test
    void aChildVersionLeadsTheLibrariesAndAppendsItsArguments() {
        Json parent = Json.object().put("id", "1.12.2").put("mainClass", "net.Main").put("assets", "1.12")
                .put("minecraftArguments", "--username ${auth_player_name}")
                .put("libraries", Json.array().add(Json.object().put("name", "org.ow2.asm:asm:5.0"))
                        .add(Json.object().put("name", "org.lwjgl:lwjgl:2.9:natives-linux")));
        Json child = Json.object().put("id", "fabric-loader-0.15.0-1.12.2").put("inheritsFrom", "1.12.2")
                .put("mainClass", "net.Knot")
                .put("arguments", Json.object().put("jvm", Json.array().add("-DFabricMcEmu=net.Main")))
                .put("libraries", Json.array().add(Json.object().put("name", "net.fabricmc:fabric-loader:0.15.0"))
                        .add(Json.object().put("name", "org.ow2.asm:asm:9.6")));
        // After the merge the child's id and mainClass win. The child's libraries come first, and
        // parent libraries are dropped when the child has the same group and artifact: asm 5.0
        // goes, while the natives entry stays. inheritsFrom is removed and assets is inherited.
        VersionJson v = new VersionJson(VersionJson.merge(parent, child));
        assertEquals("net.Knot", v.mainClass());
        assertEquals("fabric-loader-0.15.0-1.12.2", v.id());
        assertEquals(List.of("net.fabricmc:fabric-loader:0.15.0", "org.ow2.asm:asm:9.6", "org.lwjgl:lwjgl:2.9:natives-linux"), names(v));
        assertEquals("1.12", v.raw().get("assets").string(""));
        assertFalse(v.raw().has("inheritsFrom"));
        // A modern child on a legacy parent still gets the natives path the parent's launch gave.
        assertEquals(List.of("-Djava.library.path=${natives_directory}", "-DFabricMcEmu=net.Main"), v.jvmArguments(Set.of()));
        // The parent's legacy argument string survives beside the child's modern jvm arguments.
        assertEquals("--username ${auth_player_name}", v.legacyGameArguments());
    }

    private static List<String> names(VersionJson v) {
        List<String> out = new java.util.ArrayList<>();
        // Collects names in merged order, so the assertion also checks ordering.
        for (Json lib : v.raw().get("libraries")) out.add(lib.get("name").string(""));
        return out;
    }

    @Test
    void log4jEventsBecomeLines() {
        // Plain lines pass through at once. Event lines are buffered, and feed returns null until
        // the closing tag completes the event.
        LogXml xml = new LogXml();
        assertEquals("[TCLPERF] fps=60", xml.feed("[TCLPERF] fps=60"));
        assertNull(xml.feed("<log4j:Event logger=\"a\" timestamp=\"0\" level=\"WARN\" thread=\"Render thread\">"));
        // The split CDATA sections rejoin into a literal "]]>" inside the message.
        assertNull(xml.feed("  <log4j:Message><![CDATA[a ]]]]><![CDATA[> b]]></log4j:Message>"));
        assertNull(xml.feed(""));
        assertNull(xml.feed("  <log4j:Throwable><![CDATA[java.lang.Error: x"));
        assertNull(xml.feed("\tat y]]></log4j:Throwable>"));
        // The time comes from the timestamp attribute and is matched by a regex, since its clock
        // value depends on the time zone. The throwable text follows the message on new lines.
        String line = xml.feed("</log4j:Event>");
        assertTrue(line.matches("\\[\\d\\d:\\d\\d:\\d\\d] \\[Render thread/WARN]: a ]]> b\njava.lang.Error: x\n\tat y"), line);
        // An event given on one line completes at once.
        assertTrue(xml.feed("<log4j:Event level=\"INFO\" thread=\"main\"><log4j:Message>Stopping!</log4j:Message></log4j:Event>")
                .endsWith("[main/INFO]: Stopping!"));
    }

    @Test
    void aPackCopyOfTheSettingsKeepsTheGameLogChoice() {
        Settings s = new Settings();
        s.saveGameLogs = false;
        Profile p = new Profile();
        p.ramMb = 2048;
        // The profile's own memory overrides, while saveGameLogs, which the profile does not set,
        // keeps the base value.
        Settings merged = p.merge(s);
        assertFalse(merged.saveGameLogs);
        assertEquals(2048, merged.ramMb);
    }

    @Test
    void gameOptionsGetNarratorAndLanguage(@TempDir Path root) throws Exception {
        Settings settings = new Settings();
        Files.writeString(root.resolve("options.txt"), "narrator:2\nfov:0.5\n");
        settings.narrator = "off";
        settings.gameLanguage = true;
        settings.language = "uk";
        // The narrator setting "off" replaces the existing value 2 with 0 in place. Other lines
        // keep their order, and the language line, absent before, is appended as uk_UA.
        GameOptions.apply(root, settings, new VersionJson(Json.object().put("releaseTime", "2015-01-01")), new Progress() {
            @Override public void status(String text) { }
            @Override public void bytes(long done, long total) { }
            @Override public void log(String line) { }
        });
        assertEquals(List.of("narrator:0", "fov:0.5", "lang:uk_UA"), Files.readAllLines(root.resolve("options.txt")));
    }
}
