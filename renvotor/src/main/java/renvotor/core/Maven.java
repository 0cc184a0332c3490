/*
 * Fetches a maven-metadata.xml over HTTP, parses it with the JDK DOM parser and returns the
 * trimmed text of each version element under any versions element, in reverse file order.
 */
package renvotor.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import renvotor.util.Http;

/** Версії артефакта з maven-metadata.xml. */
public final class Maven {

    private Maven() {}

    /** {@code <versioning><versions><version>} — найновіші першими (файл перелічує від старих). */
    public static List<String> versions(String metadataUrl) throws IOException {
        Document doc;
        try {
            // The fetched text is re-encoded as UTF-8 for the parser; parser errors are wrapped in
            // an IOException with the cause, while fetch IOExceptions pass unchanged.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(Http.get(metadataUrl).getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("maven-metadata: " + e.getMessage(), e);
        }
        List<String> out = new ArrayList<>();
        NodeList lists = doc.getElementsByTagName("versions");
        for (int i = 0; i < lists.getLength(); i++) {
            NodeList vs = ((Element) lists.item(i)).getElementsByTagName("version");
            for (int j = 0; j < vs.getLength(); j++) out.add(vs.item(j).getTextContent().trim());
        }
        // Only the file order is reversed, with no version comparison: 1.0, 1.1, 2.0 becomes 2.0,
        // 1.1, 1.0.
        Collections.reverse(out);
        return out;
    }
}
