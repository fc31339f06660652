import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Rewrites class names in a jar: java Remap.java in.jar out.jar FROM=TO...
 * A FROM ending in '/' maps a package prefix; any other maps one class (its nested classes follow).
 * Used for the Kotlin Android Extensions plugin (built against the relocated IntelliJ of
 * kotlin-compiler-embeddable) and for libraries built on the old support library (mapped to AndroidX).
 */
public class Remap {
    public static void main(String[] args) throws IOException {
        Map<String, String> rules = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] rule = args[i].split("=", 2);
            rules.put(rule[0], rule[1]);
        }
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                for (Map.Entry<String, String> rule : rules.entrySet()) {
                    String from = rule.getKey();
                    if (name.equals(from) || name.startsWith(from.endsWith("/") ? from : from + "$")) {
                        return rule.getValue() + name.substring(from.length());
                    }
                }
                return name;
            }
        };
        new File(args[1]).getParentFile().mkdirs();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                String name = entry.getName();
                if (name.endsWith(".class")) {
                    ClassReader reader = new ClassReader(data);
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, remapper), 0);
                    data = writer.toByteArray();
                    name = remapper.map(name.substring(0, name.length() - 6)) + ".class";
                }
                out.putNextEntry(new ZipEntry(name));
                out.write(data);
                out.closeEntry();
            }
        }
    }
}
