// Stand-in host: what the launcher reads from a mod jar: META-INF/neoforge.mods.toml (mod id,
// version, mixin configs, by plain line parsing) and the classes annotated with @Mod (found by
// reading the class files with ASM, without loading them).
package stubhost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.neoforged.api.distmarker.Dist;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public record ModJar(Path path, String modId, String version, List<String> mixinConfigs, List<ModClass> modClasses) {

    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final String DIST_DESCRIPTOR = Type.getDescriptor(Dist.class);

    /** A class annotated with @Mod: its name, the mod id it names and the sides it is for (an
     *  absent dist means both, the common entry point). */
    public record ModClass(String className, String modId, Set<Dist> dists, boolean distGiven) {
        public boolean isFor(Dist dist) {
            return this.dists.contains(dist);
        }
    }

    public static ModJar read(Path path) throws IOException {
        try (JarFile jar = new JarFile(path.toFile())) {
            JarEntry toml = jar.getJarEntry(MODS_TOML);
            if (toml == null) throw new IOException(path + " has no " + MODS_TOML);
            String modId = null;
            String version = null;
            List<String> mixins = new ArrayList<>();
            String table = "";
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(jar.getInputStream(toml), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String trimmed = stripComment(line).trim();
                    if (trimmed.startsWith("[")) {
                        table = trimmed.replace("[", "").replace("]", "").trim();
                        continue;
                    }
                    int eq = trimmed.indexOf('=');
                    if (eq < 0) continue;
                    String key = trimmed.substring(0, eq).trim();
                    String value = unquote(trimmed.substring(eq + 1).trim());
                    // The first [[mods]] entry is the mod; dependency tables also have modId keys.
                    if (table.equals("mods") && key.equals("modId") && modId == null) modId = value;
                    else if (table.equals("mods") && key.equals("version") && version == null) version = value;
                    else if (table.equals("mixins") && key.equals("config")) mixins.add(value);
                }
            }
            if (modId == null) throw new IOException(MODS_TOML + " in " + path + " names no modId");
            if (version == null || version.contains("${")) version = manifestVersion(jar, version);
            return new ModJar(path, modId, version, List.copyOf(mixins), findModClasses(jar));
        }
    }

    private static String manifestVersion(JarFile jar, String fallback) throws IOException {
        Manifest manifest = jar.getManifest();
        String value = manifest != null ? manifest.getMainAttributes().getValue("Implementation-Version") : null;
        return value != null ? value : (fallback != null ? fallback : "0");
    }

    private static List<ModClass> findModClasses(JarFile jar) throws IOException {
        List<ModClass> found = new ArrayList<>();
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();
            if (!name.endsWith(".class") || name.startsWith("META-INF/") || name.endsWith("module-info.class")) continue;
            try (InputStream in = jar.getInputStream(entry)) {
                ModClass modClass = scan(in.readAllBytes());
                if (modClass != null) found.add(modClass);
            }
        }
        // Common entry points first (they construct the shared state), then side-specific ones.
        found.sort((a, b) -> Boolean.compare(a.distGiven(), b.distGiven()));
        return List.copyOf(found);
    }

    private static ModClass scan(byte[] classBytes) {
        ClassReader reader = new ClassReader(classBytes);
        ModAnnotationFinder finder = new ModAnnotationFinder();
        reader.accept(finder, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (!finder.found) return null;
        Set<Dist> dists = finder.dists.isEmpty() ? EnumSet.allOf(Dist.class) : EnumSet.copyOf(finder.dists);
        return new ModClass(reader.getClassName().replace('/', '.'), finder.value, dists, finder.distGiven);
    }

    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') quoted = !quoted;
            if (c == '#' && !quoted) return line.substring(0, i);
        }
        return line;
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static final class ModAnnotationFinder extends ClassVisitor {
        boolean found;
        boolean distGiven;
        String value;
        final List<Dist> dists = new ArrayList<>();

        ModAnnotationFinder() {
            super(Opcodes.ASM9);
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            if (!MOD_ANNOTATION.equals(descriptor)) return null;
            this.found = true;
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visit(String name, Object value) {
                    if ("value".equals(name)) ModAnnotationFinder.this.value = (String) value;
                }

                @Override
                public AnnotationVisitor visitArray(String name) {
                    if (!"dist".equals(name)) return null;
                    ModAnnotationFinder.this.distGiven = true;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitEnum(String ignored, String enumDescriptor, String constant) {
                            if (DIST_DESCRIPTOR.equals(enumDescriptor)) dists.add(Dist.valueOf(constant));
                        }
                    };
                }
            };
        }
    }
}
