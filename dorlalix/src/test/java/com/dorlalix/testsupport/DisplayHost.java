package com.dorlalix.testsupport;

import com.dorlalix.DorlaLix;
import com.dorlalix.block.DisplayBlockRegistration;
import com.dorlalix.loader.neoforge.NeoForgeBlockRegistry26;
import com.dorlalix.loader.neoforge.NeoForgeNetworkRegistration;
import com.dorlalix.network.payloads.DisplaySettingsC2S;

import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * A stand-in server with the display block registered and the mod's payload handlers in place,
 * the way the launcher loads the mod: the mod's own registration classes on a mod bus, then the
 * registry, payload and load-complete events. The registries and the payload table are global
 * for the JVM, so this happens once; each test gets its own server and level.
 */
public final class DisplayHost {

    private DisplayHost() {}

    public static MinecraftServer server() {
        register();
        return new MinecraftServer(25565);
    }

    public static synchronized void register() {
        if (DisplayBlockRegistration.DISPLAY_BLOCK != null && NetworkRegistry.isRegistered(DisplaySettingsC2S.TYPE)) return;
        IEventBus modBus = BusBuilder.builder().build();
        if (DisplayBlockRegistration.DISPLAY_BLOCK == null) {
            NeoForgeBlockRegistry26.install(modBus);
            RegisterEvent.postAll(modBus);
        }
        if (!NetworkRegistry.isRegistered(DisplaySettingsC2S.TYPE)) {
            NeoForgeNetworkRegistration.install(modBus);
            modBus.post(new RegisterPayloadHandlersEvent());
        }
        modBus.post(new FMLLoadCompleteEvent());
    }

    /**
     * A fresh instance of the mod's server side (DorlaLix.getInstance() is the last one made),
     * whose streamer registry the bind policy asks. It is started only as far as init(), from a
     * config/dorlalix holding just an api_url nothing listens on, so no licence is ever valid.
     */
    public static DorlaLix dorlaLix() throws IOException {
        try (WorkingDirConfig files = WorkingDirConfig.replace("api_url=http://127.0.0.1:9\n")) {
            DorlaLix mod = new DorlaLix();
            mod.init();
            return mod;
        }
    }

    public static BlockState displayState() {
        register();
        return DisplayBlockRegistration.DISPLAY_BLOCK.defaultBlockState();
    }

    /** Places a display block as the host's /setblock does. */
    public static void setblock(MinecraftServer server, BlockPos pos, String block) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(),
            "setblock " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + block);
    }
}
