// Stand-in host: the transforming class loader in which a client of the stand-in host runs, so the
// mod's client mixins are woven into the stand-in Minecraft, ClientPacketListener and
// ParticleEngine by the real Mixin library. Child-first for every class found on its own URLs (the
// stand-in game classes of the stubs and the mod jar), each passed through Mixin's transformer when
// defined; parent-first for the JDK, Mixin and ASM themselves, this package (the Mixin service must
// be the one Mixin found), and the real libraries (NeoForge bus, slf4j, gson, netty, JNA, LWJGL,
// JOML, protobuf, ...), which are not on its URLs anyway.
package stubhost.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class TransformingClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    /**
     * Always loaded by the parent, even if a copy were on this loader's URLs: classes that the
     * parent and this loader must share (the JDK, Mixin with its ASM and its service here, and the
     * real libraries under the stand-in game).
     */
    private static final List<String> PARENT_FIRST = List.of(
            "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.",
            "org.spongepowered.", "org.objectweb.asm.", "stubhost.mixin.",
            "net.neoforged.bus.", "net.jodah.typetools.",
            "org.slf4j.", "com.google.gson.", "com.google.protobuf.", "com.google.common.",
            "io.netty.", "com.sun.jna.", "org.lwjgl.", "org.joml.", "ai.onnxruntime.",
            "io.github.jaredmdobson.", "org.concentus.", "dev.onvoid.webrtc.",
            "org.apache.", "org.junit.", "org.opentest4j.");

    /** Mixin generates these at run time (e.g. for @ModifyArgs) in the loader of their users. */
    private static final String SYNTHETIC_PACKAGE = "org.spongepowered.asm.synthetic.";

    private final Set<String> invalidClasses = ConcurrentHashMap.newKeySet();
    private volatile IMixinTransformer transformer;

    TransformingClassLoader(URL[] urls, ClassLoader parent) {
        super("stubhost-mixin", urls, parent);
    }

    /** Attached by MixinBoot once Mixin reached its DEFAULT phase. */
    void attachTransformer(IMixinTransformer mixinTransformer) {
        this.transformer = mixinTransformer;
    }

    void registerInvalidClass(String className) {
        invalidClasses.add(className.replace('/', '.'));
    }

    boolean isClassLoaded(String className) {
        return findLoadedClass(className.replace('/', '.')) != null;
    }

    private static boolean isParentFirst(String name) {
        if (name.startsWith(SYNTHETIC_PACKAGE)) {
            return false;
        }
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                if (isParentFirst(name)) {
                    loaded = getParent().loadClass(name);
                } else {
                    loaded = defineOwnClass(name);
                    if (loaded == null) {
                        loaded = getParent().loadClass(name);
                    }
                }
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            loaded = isParentFirst(name) ? null : defineOwnClass(name);
            if (loaded == null) {
                throw new ClassNotFoundException(name);
            }
            return loaded;
        }
    }

    /**
     * Defines the class from this loader's own URLs, woven by Mixin, or a synthetic class Mixin
     * generates; null when the class is not this loader's to define.
     */
    private Class<?> defineOwnClass(String name) throws ClassNotFoundException {
        if (invalidClasses.contains(name)) {
            throw new ClassNotFoundException(name + " was marked invalid by Mixin");
        }
        String path = name.replace('.', '/') + ".class";
        URL resource = findResource(path);
        byte[] original = null;
        if (resource != null) {
            try (InputStream in = resource.openStream()) {
                original = in.readAllBytes();
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
        IMixinTransformer mixinTransformer = transformer;
        if (mixinTransformer == null) {
            if (original == null) {
                return null;
            }
            // Defining a game class untransformed would drop its mixins for good.
            throw new IllegalStateException("Class " + name + " loaded before Mixin was bootstrapped");
        }
        byte[] bytes;
        if (original != null) {
            // Applies the mixins that target this class; refuses (IllegalClassLoadError) a mixin
            // class itself, which may never be loaded as a class of its own.
            bytes = mixinTransformer.transformClassBytes(name, name, original);
        } else {
            bytes = mixinTransformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            if (bytes == null) {
                return null;
            }
        }
        definePackageOf(name);
        CodeSource source = new CodeSource(resource != null ? codeSourceOf(resource) : null, (CodeSigner[]) null);
        return defineClass(name, bytes, 0, bytes.length, source);
    }

    private void definePackageOf(String className) {
        int dot = className.lastIndexOf('.');
        if (dot <= 0) {
            return;
        }
        String packageName = className.substring(0, dot);
        if (getDefinedPackage(packageName) == null) {
            try {
                definePackage(packageName, null, null, null, null, null, null, null);
            } catch (IllegalArgumentException alreadyDefinedConcurrently) {
                // Another thread defined it first; same package either way.
            }
        }
    }

    /** The jar or directory (one of this loader's URLs) a resource of this loader came from. */
    private URL codeSourceOf(URL resource) {
        String text = resource.toString();
        for (URL root : getURLs()) {
            String rootText = root.toString();
            if (text.startsWith(rootText) || text.startsWith("jar:" + rootText + "!/")) {
                return root;
            }
        }
        return null;
    }

    /**
     * The class file as it is on this loader's URLs, or for other classes (the JDK, libraries) as
     * the parent has it; null if there is none. Mixin reads class structure through this.
     */
    byte[] originalClassBytes(String name) {
        String path = name.replace('.', '/') + ".class";
        URL resource = isParentFirst(name) ? null : findResource(path);
        if (resource == null) {
            resource = getParent().getResource(path);
        }
        if (resource == null) {
            return null;
        }
        try (InputStream in = resource.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    // Resources are child-first too, so the mod's and the stand-in game's files (mods.toml, lang,
    // services, the mixin config) are read from the same place as their classes.

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : getParent().getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        List<URL> all = new ArrayList<>(Collections.list(findResources(name)));
        List<String> seen = new ArrayList<>();
        all.forEach(url -> seen.add(url.toString()));
        for (URL parentUrl : Collections.list(getParent().getResources(name))) {
            // The stubs and the mod jar may be on the parent's class path too; list each file once.
            if (!seen.contains(parentUrl.toString())) {
                all.add(parentUrl);
            }
        }
        return Collections.enumeration(all);
    }

    /** A class path entry (jar or directory) as a URL of this loader. */
    static URL toUrl(Path path) {
        try {
            return path.toAbsolutePath().normalize().toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Bad class path entry " + path, e);
        }
    }
}
