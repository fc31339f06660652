/*
 * Patches unpacked Android resource folders in place. main walks the direct subfolders of each
 * argument and deletes any folder qualified -v30 or higher. XML in values folders goes through
 * fixValues, and other XML has "@id/ turned into "@+id/. A non-values file that still holds
 * aapt:attr goes to splitInlineResources, and every file it returns is queued again. Files are
 * written back only when their text changed.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Rewrites unpacked library res/ folders where aapt1, linking against API 29, refuses them:
 * java AarResFix.java res-dir...
 */
public class AarResFix {
    static final String AAPT = "http://schemas.android.com/aapt";
    /**
     * Group 1 is the trailing version, and the version must end the name: "drawable-v31" gives 31.
     */
    static final Pattern VERSION_QUALIFIED = Pattern.compile(".*-v(\\d+)$");

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            File res = new File(arg);
            // Null when the argument is not a readable directory, and such arguments are skipped.
            File[] folders = res.listFiles(File::isDirectory);
            if (folders == null) continue;
            for (File folder : folders) {
                Matcher m = VERSION_QUALIFIED.matcher(folder.getName());
                // values-v30 is removed whole, while values-v29 is kept and processed.
                if (m.matches() && Integer.parseInt(m.group(1)) >= 30) { // can't link against API 29
                    deleteTree(folder.toPath());
                    continue;
                }
                boolean values = folder.getName().startsWith("values");
                // Only XML lying directly in the folder is taken. pop takes from the front and
                // addAll appends, so split files wait behind the rest.
                Deque<File> files = new ArrayDeque<>(Arrays.asList(folder.listFiles((d, n) -> n.endsWith(".xml"))));
                while (!files.isEmpty()) {
                    File file = files.pop();
                    String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    // Only a reference that opens an attribute value matches, so "@id/title"
                    // becomes "@+id/title".
                    String fixed = values ? fixValues(text) : text.replace("\"@id/", "\"@+id/");
                    // The split has already written this file from the DOM, so the text write
                    // below must not run. The returned files come back through the queue.
                    if (!values && fixed.contains("aapt:attr")) {
                        files.addAll(splitInlineResources(file, fixed));
                        continue;
                    }
                    if (!fixed.equals(text)) Files.write(file.toPath(), fixed.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    /**
     * The attr pass strips format from every start tag named android:, so <attr
     * name="android:gravity" format="enum"/> keeps only its name.
     */
    static String fixValues(String text) {
        // <id name="x"/> -> <item type="id" name="x"/>
        text = text.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // no format on android: attributes inside a styleable
        Matcher m = Pattern.compile("<attr\\b[^>]*name=\"android:[^\"]+\"[^>]*>").matcher(text);
        // quoteReplacement stops $ or \ in the tag text from being read as group references.
        StringBuffer out = new StringBuffer();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
        m.appendTail(out);
        // fractions as dimens
        return out.toString().replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
    }

    /** Moves each inline aapt:attr child into a file of its own beside this one; returns the new files. */
    static List<File> splitInlineResources(File file, String text) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // getElementsByTagNameNS and lookupNamespaceURI below only see namespaces when this is on.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        String base = file.getName().replace(".xml", "");
        // Takes the folder's first name part as the reference type: drawable-anydpi-v24 gives
        // drawable.
        String type = file.getParentFile().getName().split("-")[0];
        List<File> created = new ArrayList<>();
        NodeList inline = doc.getElementsByTagNameNS(AAPT, "attr");
        List<Element> attrs = new ArrayList<>();
        // Copied because the NodeList is live and would shift as elements are removed.
        for (int i = 0; i < inline.getLength(); i++) attrs.add((Element) inline.item(i));
        int n = 0;
        for (Element attr : attrs) {
            if (attr.getParentNode() == null) continue;
            Element child = null;
            for (Node c = attr.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element) { child = (Element) c; break; }
            }
            Element parent = (Element) attr.getParentNode();
            parent.removeChild(attr);
            if (child == null) continue;
            // The second inline element in ic_logo.xml becomes ic_logo__1.
            String name = base + "__" + n++;
            Document own = factory.newDocumentBuilder().newDocument();
            Element root = (Element) own.importNode(child, true);
            own.appendChild(root);
            // The extracted element may use prefixes such as android: that are declared only on
            // the source root.
            copyNamespaces(doc.getDocumentElement(), root);
            File out = new File(file.getParentFile(), name + ".xml");
            write(own, out);
            created.add(out);
            String attrName = attr.getAttribute("name");
            String prefix = attrName.contains(":") ? attrName.substring(0, attrName.indexOf(':')) : null;
            String ns = prefix == null ? null : doc.getDocumentElement().lookupNamespaceURI(prefix);
            // An aapt:attr named android:drawable sets android:drawable="@drawable/ic_logo__0" on
            // its former parent.
            parent.setAttributeNS(ns, attrName, "@" + type + "/" + name);
        }
        write(doc, file);
        // The rewritten original is returned too, so main reads it again.
        created.add(file);
        return created;
    }

    static void copyNamespaces(Element from, Element to) {
        NamedNodeMap map = from.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Attr a = (Attr) map.item(i);
            if (a.getName().startsWith("xmlns")) to.setAttributeNS("http://www.w3.org/2000/xmlns/", a.getName(), a.getValue());
        }
    }

    static void write(Document doc, File file) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.transform(new DOMSource(doc), new StreamResult(file));
    }

    /**
     * Sorting paths in reverse deletes children before their directory, and closing the stream
     * releases its directory handles.
     */
    static void deleteTree(Path path) throws IOException {
        try (java.util.stream.Stream<Path> walk = Files.walk(path)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
