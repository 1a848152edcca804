// Stand-in host: starts the real Mixin library for a launch of the stand-in host and hands back the
// transforming class loader in which the stand-in game and the mod then run. The launcher calls
// start(...) with the mod jar and the mixin config named in the jar's META-INF/neoforge.mods.toml
// ([[mixins]] config = "dorlalix.mixins.json"); the mod's client mixins are then woven into the
// stand-in Minecraft, ClientPacketListener and ParticleEngine as those classes are loaded.
package stubhost.mixin;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.MixinService;

public final class MixinBoot {
    private static final Logger LOGGER = LoggerFactory.getLogger("stubhost.mixin");

    // Mixin keeps JVM-wide state: one launch per JVM.
    private static TransformingClassLoader started;

    private MixinBoot() {
    }

    /**
     * Bootstraps Mixin with the mod's mixin config and returns the class loader to run the stand-in
     * game and the mod in. The loader holds the stand-in host (this module's classes) and the mod
     * jar, defines their classes itself (woven by Mixin) and leaves the JDK, Mixin and the real
     * libraries to this class's own loader.
     *
     * @param modJar     the mod jar (or its classes directory)
     * @param configName the mixin config at the jar's root, from mods.toml's [[mixins]] config;
     *                   null when the mod names none
     * @param client     true for a client launch (the config's "client" mixins apply), false for
     *                   a dedicated server
     * @return the loader; it is also made the calling thread's context class loader, so threads
     *         started from here inherit it and the mod's ServiceLoader.load(Class) lookups (which
     *         use the context loader) find its providers as classes of this loader
     */
    public static synchronized ClassLoader start(Path modJar, String configName, boolean client) {
        if (started != null) {
            throw new IllegalStateException("Mixin was already started in this JVM");
        }
        if (!Files.exists(modJar)) {
            throw new IllegalArgumentException("Mod jar not found: " + modJar);
        }
        URL[] urls = {hostLocation(), TransformingClassLoader.toUrl(modJar)};
        TransformingClassLoader loader = new TransformingClassLoader(urls, MixinBoot.class.getClassLoader());
        StandInMixinService.prepare(loader, client);

        MixinBootstrap.init();
        IMixinService service = MixinService.getService();
        if (!(service instanceof StandInMixinService standIn)) {
            throw new IllegalStateException("Mixin chose the service " + service.getName()
                    + " instead of the stand-in host's; is META-INF/services on the class path?");
        }
        if (configName != null) {
            // Mixin only logs a missing config; a mod whose config is gone should not start unwoven.
            if (loader.getResource(configName) == null) {
                throw new IllegalArgumentException("Mixin config " + configName + " not found in " + modJar);
            }
            Mixins.addConfiguration(configName);
        }
        // The real launchers move Mixin through INIT to DEFAULT once the game is about to load;
        // only in DEFAULT are the configs selected and applied. gotoPhase is package-private.
        gotoPhase(MixinEnvironment.Phase.INIT);
        gotoPhase(MixinEnvironment.Phase.DEFAULT);

        IMixinTransformer transformer = standIn.transformer();
        if (transformer == null) {
            throw new IllegalStateException("Mixin offered no transformer during its bootstrap");
        }
        loader.attachTransformer(transformer);
        started = loader;
        Thread.currentThread().setContextClassLoader(loader);
        LOGGER.info("Mixin {} started for a {} launch with config {} (side {})", MixinBootstrap.VERSION,
                client ? "client" : "dedicated server", configName, MixinEnvironment.getCurrentEnvironment().getSide());
        return loader;
    }

    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            Method method = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            method.setAccessible(true);
            method.invoke(null, phase);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not move Mixin to phase " + phase, e);
        }
    }

    /** The jar or classes directory this module was loaded from: the stand-in game's classes. */
    private static URL hostLocation() {
        CodeSource source = MixinBoot.class.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) {
            throw new IllegalStateException("Cannot tell where the stand-in host's classes are");
        }
        try {
            return TransformingClassLoader.toUrl(Path.of(source.getLocation().toURI()));
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Bad location of the stand-in host: " + source.getLocation(), e);
        }
    }
}
