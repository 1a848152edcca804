// Stand-in host: the Mixin service (IMixinService) through which the real Mixin library runs in the
// stand-in host. It tells Mixin where class bytes and resources come from (the transforming class
// loader's URLs: the stand-in game and the mod jar), which side runs (CLIENT for a client launch,
// SERVER for a dedicated one), where to log (slf4j), and it keeps the transformer Mixin offers
// during its bootstrap so the transforming class loader can weave each class it defines.
// Found by Mixin through META-INF/services/org.spongepowered.asm.service.IMixinService; valid only
// after MixinBoot prepared a launch.
package stubhost.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment.CompatibilityLevel;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

public final class StandInMixinService implements IMixinService, IClassProvider, IClassBytecodeProvider, IClassTracker {
    static final String NAME = "StubHost";

    // Set by MixinBoot before Mixin looks for its service (Mixin constructs the service itself, so
    // the launch reaches it through these; there is one Mixin per JVM, hence one launch).
    private static volatile TransformingClassLoader launchLoader;
    private static volatile boolean clientSide;

    private final ReEntranceLock lock = new ReEntranceLock(1);
    private final Map<String, ILogger> loggers = new ConcurrentHashMap<>();
    private volatile IMixinTransformer transformer;

    public StandInMixinService() {
    }

    static void prepare(TransformingClassLoader loader, boolean client) {
        launchLoader = loader;
        clientSide = client;
    }

    static boolean isPrepared() {
        return launchLoader != null;
    }

    /** The transformer Mixin offered during MixinBootstrap.init(), or null before that. */
    IMixinTransformer transformer() {
        return transformer;
    }

    private static TransformingClassLoader loader() {
        TransformingClassLoader loader = launchLoader;
        if (loader == null) {
            throw new IllegalStateException("Mixin service used before MixinBoot prepared a launch");
        }
        return loader;
    }

    // ---- IMixinService ----

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isValid() {
        return isPrepared();
    }

    @Override
    public void prepare() {
    }

    @Override
    public Phase getInitialPhase() {
        // MixinBoot moves on to INIT and DEFAULT once the mod's config is added.
        return Phase.PREINIT;
    }

    @Override
    public void offer(IMixinInternal internal) {
        // Mixin hands its transformer factory to the service during bootstrap; the transformer is
        // what the class loader calls for each class it defines.
        if (internal instanceof IMixinTransformerFactory factory) {
            transformer = factory.createTransformer();
        }
    }

    @Override
    public void init() {
    }

    @Override
    public void beginPhase() {
    }

    @Override
    public void checkEnv(Object bootSource) {
    }

    @Override
    public ReEntranceLock getReEntranceLock() {
        return lock;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        // The stand-in host runs no other class transformers beside Mixin.
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return this;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        // Configs are added by MixinBoot from the mod's mods.toml, not found by scanning jar
        // manifests, so no platform agents are needed.
        return List.of();
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(NAME);
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return List.of();
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        // Mixin reads its config (dorlalix.mixins.json at the mod jar's root) through this.
        return loader().getResourceAsStream(name);
    }

    @Override
    public String getSideName() {
        // The names of MixinEnvironment.Side: "client" mixins of a config apply only on CLIENT.
        return clientSide ? "CLIENT" : "SERVER";
    }

    @Override
    public CompatibilityLevel getMinCompatibilityLevel() {
        return CompatibilityLevel.JAVA_8;
    }

    @Override
    public CompatibilityLevel getMaxCompatibilityLevel() {
        // No upper bound beyond what this Mixin version knows.
        return null;
    }

    @Override
    public ILogger getLogger(String name) {
        return loggers.computeIfAbsent(name, MixinLoggerAdapter::new);
    }

    // ---- IClassProvider ----

    @Override
    @Deprecated // deprecated in the interface; Mixin still calls it where it lists the class path
    public URL[] getClassPath() {
        return loader().getURLs();
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        // Agents and plugins of Mixin itself live beside the library, outside the transforming loader.
        return Class.forName(name, initialize, StandInMixinService.class.getClassLoader());
    }

    // ---- IClassBytecodeProvider ----

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        // runTransformers asks for the bytes after the platform's other transformers; the stand-in
        // host has none, so the original bytes are the answer either way. Mixin reads mixin
        // classes, targets and their supertypes (JDK ones included) through here.
        byte[] bytes = loader().originalClassBytes(name.replace('/', '.'));
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    // ---- IClassTracker ----

    @Override
    public void registerInvalidClass(String className) {
        loader().registerInvalidClass(className);
    }

    @Override
    public boolean isClassLoaded(String className) {
        // Mixin warns when a target was loaded before its mixins could be applied.
        return loader().isClassLoaded(className);
    }

    @Override
    public String getClassRestrictions(String className) {
        return "";
    }
}
