// Stand-in host: the launcher. Reads the mod jar, constructs its @Mod classes, posts the loading
// events, then runs the chosen side: --server runs a dedicated server with a console on stdin;
// --client starts the real Mixin library with the mod's mixin config and runs the headless client
// (stubhost.client.ClientMain) inside Mixin's transforming class loader, so the client mixins are
// woven into the stand-in's classes.
package stubhost;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;
import stubhost.mixin.MixinBoot;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) {
        // The event bus logs through the Log4j API, which has no back end here; its simple logger
        // prints to the console without the start-up complaint.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        LaunchOptions options;
        try {
            options = LaunchOptions.parse(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println(LaunchOptions.USAGE);
            System.exit(2);
            return;
        }
        try {
            int status = switch (options.mode()) {
                case SERVER -> DedicatedServerMain.run(options, load(options, Dist.DEDICATED_SERVER));
                case CLIENT -> runClient(args, options);
            };
            System.exit(status);
        } catch (Throwable t) {
            System.err.println("[stubhost] Launch failed: " + t);
            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Starts Mixin with the mod jar's mixin config (from its mods.toml) and runs the client inside
     * the transforming loader Mixin's service hands back. Only the arguments cross into the
     * loader: its copies of the stand-in's classes (all but stubhost.mixin) are separate from the
     * ones this class sees.
     */
    private static int runClient(String[] args, LaunchOptions options) throws Exception {
        if (options.modJars().size() != 1) {
            throw new IllegalArgumentException("The client runs one mod jar, got " + options.modJars().size());
        }
        ModJar jar = ModJar.read(options.modJars().getFirst().toAbsolutePath());
        if (jar.mixinConfigs().size() > 1) {
            throw new IllegalArgumentException("The stand-in applies one mixin config, " + jar.path() + " names " + jar.mixinConfigs());
        }
        String mixinConfig = jar.mixinConfigs().isEmpty() ? null : jar.mixinConfigs().getFirst();
        ClassLoader loader = MixinBoot.start(jar.path(), mixinConfig, true);
        Class<?> clientMain = Class.forName("stubhost.client.ClientMain", true, loader);
        try {
            return (int) clientMain.getMethod("run", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception exception) throw exception;
            if (e.getCause() instanceof Error error) throw error;
            throw e;
        }
    }

    /** Prepares the run directory, reads the mod jars, constructs the mods for this side and posts
     *  the loading events up to the creative tabs. Both sides start with this. */
    public static ModLoading load(LaunchOptions options, Dist dist) throws Exception {
        return load(options, dist, loading -> {
        });
    }

    /** As load(options, dist), with the side's own mod-bus events (the client's key mappings, GUI
     *  layers and renderers) posted after the registry and payload events and before load complete. */
    public static ModLoading load(LaunchOptions options, Dist dist, Consumer<ModLoading> sideEvents) throws Exception {
        Path gameDir = options.gameDir();
        Files.createDirectories(gameDir);
        // The mod reads its config dir through FML's paths, and some files relative to the working
        // directory; the run script starts the JVM in --dir so both agree.
        FMLPaths.loadAbsolutePaths(gameDir);
        System.setProperty("stubhost.gameDir", gameDir.toString());
        if (options.mcVersion() != null) System.setProperty("stubhost.mcVersion", options.mcVersion());
        if (!gameDir.equals(Path.of("").toAbsolutePath().normalize())) {
            System.out.println("[stubhost] Note: working directory is " + Path.of("").toAbsolutePath()
                + ", not " + gameDir + "; files the mod opens by relative path land there");
        }

        List<ModJar> jars = new ArrayList<>();
        for (Path path : options.modJars()) {
            ModJar jar = ModJar.read(path.toAbsolutePath());
            System.out.println("[stubhost] Mod " + jar.modId() + " " + jar.version() + " from " + jar.path()
                + (jar.mixinConfigs().isEmpty() ? "" : ", mixins " + jar.mixinConfigs())
                + ", @Mod classes " + jar.modClasses().stream().map(ModJar.ModClass::className).toList());
            jars.add(jar);
        }

        ModLoading loading = new ModLoading(jars, dist);
        loading.constructMods();
        loading.postRegistration();
        sideEvents.accept(loading);
        loading.postLoadComplete();
        List<ItemLike> redstoneTab = loading.buildCreativeTabs();

        System.out.println("[stubhost] Registered blocks: " + ModLoading.ids(BuiltInRegistries.BLOCK));
        System.out.println("[stubhost] Registered items: " + ModLoading.ids(BuiltInRegistries.ITEM));
        System.out.println("[stubhost] Registered block entity types: " + ModLoading.ids(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        System.out.println("[stubhost] Creative tab redstone_blocks got: "
            + redstoneTab.stream().map(item -> String.valueOf(item == null ? null : item.asItem())).collect(Collectors.joining(", ", "[", "]")));
        return loading;
    }
}
