// Stand-in host: loads the mod as FML would. The mod jar gets its own class loader (the one
// place that makes it: a client swaps in a Mixin-transforming loader through
// setClassLoaderFactory), its @Mod classes are constructed with (IEventBus modBus, ModContainer),
// and the loading events are posted on the mod bus in the game's order.
package stubhost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.ItemLike;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoading {
    /** Makes the class loader for the mod jars; a plain child URLClassLoader unless replaced. */
    @FunctionalInterface
    public interface ClassLoaderFactory {
        ClassLoader create(List<Path> jars, ClassLoader parent) throws IOException;
    }

    private static volatile ClassLoaderFactory classLoaderFactory = ModLoading::plainClassLoader;

    private final List<ModJar> jars;
    private final Dist dist;
    private final IEventBus modBus = BusBuilder.builder().build();
    private final List<ModContainer> containers = new ArrayList<>();
    private final List<Object> modInstances = new ArrayList<>();
    private ClassLoader classLoader;

    public ModLoading(List<ModJar> jars, Dist dist) {
        this.jars = List.copyOf(jars);
        this.dist = dist;
    }

    /** Replaces how the mod class loader is made (the client's Mixin-transforming loader). */
    public static void setClassLoaderFactory(ClassLoaderFactory factory) {
        classLoaderFactory = factory;
    }

    private static ClassLoader plainClassLoader(List<Path> jars, ClassLoader parent) {
        URL[] urls = jars.stream().map(ModLoading::toUrl).toArray(URL[]::new);
        return new URLClassLoader("mods", urls, parent);
    }

    private static URL toUrl(Path path) {
        try {
            return path.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }

    public IEventBus modBus() {
        return this.modBus;
    }

    public ClassLoader classLoader() {
        return this.classLoader;
    }

    public List<ModContainer> containers() {
        return List.copyOf(this.containers);
    }

    public List<Object> modInstances() {
        return List.copyOf(this.modInstances);
    }

    /** Makes the mod class loader (also the thread's context loader) and constructs each @Mod
     *  class meant for this side, common ones first. */
    public void constructMods() throws IOException, ReflectiveOperationException {
        List<Path> paths = this.jars.stream().map(ModJar::path).toList();
        this.classLoader = classLoaderFactory.create(paths, ModLoading.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(this.classLoader);
        for (ModJar jar : this.jars) {
            ModContainer container = new ModContainer(jar.modId(), jar.version(), this.modBus);
            this.containers.add(container);
            for (ModJar.ModClass modClass : jar.modClasses()) {
                if (!modClass.isFor(this.dist)) continue;
                System.out.println("[stubhost] Constructing " + modClass.className() + " (@Mod \"" + modClass.modId() + "\")");
                Class<?> type = Class.forName(modClass.className(), true, this.classLoader);
                this.modInstances.add(construct(type, container));
            }
        }
    }

    private Object construct(Class<?> type, ModContainer container) throws ReflectiveOperationException {
        Constructor<?>[] constructors = type.getConstructors();
        if (constructors.length != 1) {
            throw new NoSuchMethodException(type.getName() + " needs exactly one public constructor, has " + constructors.length);
        }
        Constructor<?> constructor = constructors[0];
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        Object[] args = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> parameter = parameterTypes[i];
            if (parameter == IEventBus.class) args[i] = this.modBus;
            else if (parameter == ModContainer.class) args[i] = container;
            else if (parameter == Dist.class) args[i] = this.dist;
            else throw new NoSuchMethodException(type.getName() + " constructor takes an unsupported " + parameter.getName());
        }
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw e;
        }
    }

    /** The registry events, blocks before items before block entity types (items and block
     *  entity types look up their blocks). */
    public void postRegistration() {
        this.modBus.post(new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK));
        this.modBus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        this.modBus.post(new RegisterEvent(Registries.BLOCK_ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE));
        this.modBus.post(new RegisterPayloadHandlersEvent());
    }

    public void postLoadComplete() {
        this.modBus.post(new FMLLoadCompleteEvent());
    }

    /** Builds the creative tabs the stand-in knows (after load complete, as the game builds them
     *  later) and returns what was put into the redstone tab. */
    public List<ItemLike> buildCreativeTabs() {
        BuildCreativeModeTabContentsEvent event = this.modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.REDSTONE_BLOCKS));
        return event.getAccepted();
    }

    /** The ids in a registry, sorted, for the start-up listing. */
    public static Set<Identifier> ids(Registry<?> registry) {
        return new TreeSet<>(registry.keySet());
    }
}
