/*
 * Bridges NeoForge events to one DorlaLix instance. The constructor registers the display block
 * and payloads on the mod bus, creates and initializes DorlaLix, adds the creative-tab listener,
 * and then subscribes lifecycle, post-tick, logout, command and chat handlers on the game bus,
 * each of which forwards to that instance. Chat messages go to the current ControlPoller when one
 * exists, and the display block item is added only to the redstone creative tab.
 */
package com.dorlalix;

import com.dorlalix.block.DisplayBlockRegistration;
import com.dorlalix.control.ControlPoller;
import com.dorlalix.loader.neoforge.NeoForgeBlockRegistry26;
import com.dorlalix.loader.neoforge.NeoForgeNetworkRegistration;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod("dorlalix")
public class DorlaLixNeoForge {
    private static DorlaLix sc;

    public DorlaLixNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        // Register the display block with the mod event bus.
        NeoForgeBlockRegistry26.install(modEventBus);

        // Kept static so the event handler methods reach the same DorlaLix instance that
        // getInstance() returns.
        sc = new DorlaLix();
        // init runs before the game-bus listeners are added, so services exist by the time
        // onServerStarted is delivered.
        sc.init();

        // Payload registration.
        NeoForgeNetworkRegistration.install(modEventBus);

        // Add the display block item to the creative inventory.
        modEventBus.addListener(this::onBuildCreativeModeTabContents);

        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onServerChat);
    }

    private void onServerStarted(ServerStartedEvent event)  { sc.onServerStarted(event.getServer()); }
    private void onServerStopping(ServerStoppingEvent event) { sc.onServerStopping(event.getServer()); }
    /**
     * Bound to the Post phase, so DorlaLix's tick work runs after the vanilla server tick.
     */
    private void onServerTick(ServerTickEvent.Post event)    { sc.onServerTick(event.getServer()); }

    private void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only ServerPlayer entities are forwarded, since onPlayerDisconnect reads server-side
        // player state.
        if (event.getEntity() instanceof ServerPlayer p) sc.onPlayerDisconnect(p);
    }

    private void onRegisterCommands(RegisterCommandsEvent event) { sc.onRegisterCommands(event.getDispatcher()); }

    private void onServerChat(ServerChatEvent event) {
        // ControlPoller.current() can be null, in which case chat is not forwarded.
        ControlPoller poller = ControlPoller.current();
        if (poller != null) poller.postGameChat(event.getPlayer().getName().getString(), event.getMessage().getString());
    }

    private void onBuildCreativeModeTabContents(BuildCreativeModeTabContentsEvent event) {
        // The item is offered only when the tab being built is the redstone blocks tab.
        if (event.getTabKey() == CreativeModeTabs.REDSTONE_BLOCKS) {
            event.accept(DisplayBlockRegistration.DISPLAY_BLOCK_ITEM);
        }
    }
}
