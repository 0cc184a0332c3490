/*
 * Checks that each constant text passed to Lang.t in src/main/java has an English entry in
 * en.json. The English entry must use the same format specifiers in the same order as the key. The
 * sources are only parsed with the javac tree API, not compiled. A scanner finds the calls to
 * Lang.t and collects their constant arguments. The test then switches languages through Lang.use,
 * including the empty code that follows the system locale.
 */
package renvotor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.ConditionalExpressionTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.MethodInvocationTree;
import com.sun.source.tree.ParenthesizedTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.TreeScanner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

class LangTest {

    /**
     * Matches one java.util.Formatter specifier: flags, optional width and precision, then a
     * conversion letter or %, as in "%s", "%,d", "%.1f" or "%%".
     */
    private static final Pattern FORMAT = Pattern.compile("%[-#+ 0,(]*\\d*(?:\\.\\d+)?[a-zA-Z%]");

    @Test
    void everyLiteralHasAnEnglishTextAndEnglishIsChosenSavedOrFromTheSystem() throws Exception {
        Json en;
        try (var in = Lang.class.getResourceAsStream("/renvotor/lang/en.json")) {
            en = Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        var missing = new TreeSet<String>();
        // The path is resolved against the working directory the test runs in.
        for (String key : literals(Path.of("src/main/java"))) {
            String value = en.get(key).string(null);
            if (value == null) missing.add(key);
            // Тексти з %s/%d ідуть у String.format: ті самі місця в тому самому порядку.
            else assertEquals(FORMAT.matcher(key).results().map(r -> r.group()).toList(),
                    FORMAT.matcher(value).results().map(r -> r.group()).toList(), key);
        }
        // Missing keys are gathered first, so one failure lists all of them.
        assertTrue(missing.isEmpty(), "Lang.t без англійського тексту: " + missing);

        // The default locale is global, so it is saved here and restored in the finally block.
        Locale system = Locale.getDefault();
        try {
            Lang.use("en");
            assertEquals("Settings", Lang.t("Налаштування"));
            assertEquals("en", Lang.current());
            Lang.use("uk");
            assertEquals("Налаштування", Lang.t("Налаштування"));
            Locale.setDefault(Locale.ENGLISH);
            // An empty code follows the system locale; English gives "en", and French falls back
            // to "uk".
            Lang.use("");
            assertEquals("en", Lang.current());
            Locale.setDefault(Locale.FRENCH);
            Lang.use("");
            assertEquals("uk", Lang.current());
            assertEquals("Налаштування", Lang.t("Налаштування"));
        } finally {
            Locale.setDefault(system);
            Lang.use("uk");
        }
    }

    /** Усі сталі аргументи {@code Lang.t(...)} у вихідних текстах (склеєні літерали й обидві гілки {@code ?:}). */
    private static List<String> literals(Path root) throws Exception {
        List<Path> files;
        try (Stream<Path> s = Files.walk(root)) {
            files = s.filter(p -> p.toString().endsWith(".java")).toList();
        }
        var javac = ToolProvider.getSystemJavaCompiler();
        var fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8);
        // -proc:none turns off annotation processing, and the listener ignores all diagnostics;
        // only parse runs, so unresolved types do not matter.
        var task = (JavacTask) javac.getTask(null, fm, d -> {}, List.of("-proc:none"), null,
                fm.getJavaFileObjectsFromPaths(files));
        List<String> out = new ArrayList<>();
        for (var unit : task.parse()) {
            // A static import of Lang.t allows bare t(...) calls in that file.
            boolean imported = unit.getImports().stream().anyMatch(i -> i.isStatic()
                    && i.getQualifiedIdentifier().toString().equals("renvotor.util.Lang.t"));
            new TreeScanner<Void, Void>() {
                @Override
                public Void visitMethodInvocation(MethodInvocationTree m, Void v) {
                    ExpressionTree s = m.getMethodSelect();
                    // A call counts if it has one argument and is either a bare t in a file with
                    // the static import, or t selected on Lang or renvotor.util.Lang.
                    if (m.getArguments().size() == 1 && (imported && s instanceof IdentifierTree id && id.getName().contentEquals("t")
                            || s instanceof MemberSelectTree ms && ms.getIdentifier().contentEquals("t")
                            && ms.getExpression().toString().matches("(renvotor\\.util\\.)?Lang")))
                        constants(m.getArguments().get(0), out);
                    // super keeps scanning inside the call, so nested Lang.t calls in arguments
                    // are found too.
                    return super.visitMethodInvocation(m, v);
                }
            }.scan(unit, null);
        }
        return out;
    }

    /**
     * Returns the constant value of an expression, or null if it has none, and adds to out only
     * the full texts, never their pieces.
     */
    private static String constants(ExpressionTree e, List<String> out) {
        if (e instanceof ParenthesizedTree p) return constants(p.getExpression(), out);
        if (e instanceof LiteralTree l && l.getValue() instanceof String s) return add(s, out);
        if (e instanceof ConditionalExpressionTree c) {
            // Both branches are added on their own, and null is returned, so a conditional is
            // never folded into a surrounding concatenation.
            constants(c.getTrueExpression(), out);
            constants(c.getFalseExpression(), out);
        } else if (e instanceof BinaryTree b && b.getKind() == Tree.Kind.PLUS) {
            // Operands go into a throwaway list, so for "a" + "b" only "ab" reaches out; if either
            // side is not constant, nothing is added.
            List<String> parts = new ArrayList<>();
            String l = constants(b.getLeftOperand(), parts), r = constants(b.getRightOperand(), parts);
            if (l != null && r != null) return add(l + r, out);
        }
        return null;
    }

    /**
     * Appends the text and returns it, so a caller can fold it further.
     */
    private static String add(String s, List<String> out) {
        out.add(s);
        return s;
    }
}
