package stubs.game;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The stand-in client's log: plain lines into {@code logs/latest.log}; on stdout plain lines, or
 * Log4j XML events when the log config the launcher passes asks for an XML layout.
 */
final class Log {

    private final PrintStream out;
    private final boolean xml;
    private Writer file;

    Log(Path latest) {
        out = new PrintStream(System.out, true);
        String config = System.getProperty("log4j.configurationFile", "");
        boolean x = false;
        try {
            x = !config.isEmpty() && new String(Files.readAllBytes(Paths.get(config)), StandardCharsets.UTF_8).contains("XMLLayout");
        } catch (IOException ignored) {
            // no readable config: plain lines
        }
        xml = x;
        try {
            Files.createDirectories(latest.getParent());
            file = Files.newBufferedWriter(latest, StandardCharsets.UTF_8);
        } catch (IOException e) {
            out.println("latest.log not writable: " + e);
        }
    }

    void info(String thread, String msg) { event(thread, "INFO", msg); }

    void warn(String thread, String msg) { event(thread, "WARN", msg); }

    void error(String thread, String msg) { event(thread, "ERROR", msg); }

    synchronized void event(String thread, String level, String msg) {
        String line = "[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] [" + thread + "/" + level + "]: " + msg;
        write(line);
        if (xml) {
            out.println("<log4j:Event logger=\"net.minecraft.client.Minecraft\" timestamp=\"" + System.currentTimeMillis()
                    + "\" level=\"" + level + "\" thread=\"" + thread + "\">");
            out.println("\t<log4j:Message><![CDATA[" + msg.replace("]]>", "]]]]><![CDATA[>") + "]]></log4j:Message>");
            out.println("</log4j:Event>");
        } else {
            out.println(line);
        }
    }

    /** Text the client prints past its logger (the crash report). */
    synchronized void plain(String text) {
        out.println(text);
        write(text);
    }

    private void write(String line) {
        if (file == null) return;
        try {
            file.write(line);
            file.write('\n');
            file.flush();
        } catch (IOException ignored) {
            // the screen copy is enough
        }
    }

    synchronized void close() {
        try {
            if (file != null) file.close();
        } catch (IOException ignored) {
            // closing on exit
        }
        out.flush();
    }
}
