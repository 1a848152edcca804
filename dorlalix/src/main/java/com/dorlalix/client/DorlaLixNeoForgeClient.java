/*
 * NeoForge client entry point that hands almost all work to shared client code. The constructor
 * runs the shared init first, registers the hub settings page as the mod's config screen, then
 * subscribes handlers on the mod bus for key mappings, the display block renderer, player render
 * layers and GUI layers, and on the game bus for ticks, logout and block right-clicks. Each
 * handler forwards to DorlaLixClient, DorlaLixKeyBindings or DisplayBlockSetup, so behaviour
 * shared with other loaders stays in those classes.
 */
package com.dorlalix.client;

import com.dorlalix.client.render.DisplayBlockRenderer;
import com.dorlalix.client.render.WebcamBillboardFeature;
import com.dorlalix.client.ui.hub.HubScreen;
import com.dorlalix.compat.DorlaLixVersionAdapter;
import com.dorlalix.loader.neoforge.NeoForgeBlockRegistry26;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The CLIENT dist restricts loading of this entry class to the physical client.
 */
@Mod(value = "dorlalix", dist = Dist.CLIENT)
public class DorlaLixNeoForgeClient {

    /**
     * NeoForge passes the mod's event bus and container; shared init runs before any listener is
     * attached.
     */
    public DorlaLixNeoForgeClient(IEventBus modEventBus, ModContainer modContainer) {
        // Delegate to shared client init
        DorlaLixClient.clientInit();

        // Register config screen so "Configurable" shows in the mod list
        modContainer.registerExtensionPoint(IConfigScreenFactory.class,
                (context, parent) -> new HubScreen(parent, HubScreen.PageId.SETTINGS));

        // --- Mod-bus event subscriptions ---
        modEventBus.addListener(this::onRegisterKeyMappings);
        modEventBus.addListener(this::onRegisterRenderers);
        modEventBus.addListener(this::onAddLayers);
        modEventBus.addListener(this::onRegisterGuiLayers);

        // --- Game-bus event subscriptions ---
        NeoForge.EVENT_BUS.addListener(this::onClientTick);
        NeoForge.EVENT_BUS.addListener(this::onClientDisconnect);
        NeoForge.EVENT_BUS.addListener(this::onRightClickBlock);
    }

    private void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(DorlaLixKeyBindings.OPEN_MENU_KEY);
        event.register(DorlaLixKeyBindings.TOGGLE_MIC_KEY);
    }

    /**
     * Two layers bracket the vanilla HUD: the video layer is drawn before everything else and the
     * HUD overlays last, on top.
     */
    private void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // Poll/video overlay below all other layers.
        event.registerBelowAll(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix", "poll_video"),
                DorlaLixClient::pollVideoLayer);
        // HUD overlay layer — above everything.
        event.registerAboveAll(DorlaLixVersionAdapter.INSTANCE.createId("dorlalix", "hud_overlays"),
                DorlaLixClient::renderOverlaysLayer);
    }

    private void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The renderer is bound to the block-entity type taken from the NeoForge registry holder.
        event.registerBlockEntityRenderer(
                NeoForgeBlockRegistry26.displayBlockEntityHolder().get(),
                DisplayBlockRenderer::new);
    }

    private void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Every player skin model gets its own webcam billboard layer; a model without a renderer
        // is skipped.
        for (PlayerModelType skinModel : event.getSkins()) {
            AvatarRenderer<?> avatarRenderer = event.getPlayerRenderer(skinModel);
            if (avatarRenderer != null) {
                avatarRenderer.addLayer(new WebcamBillboardFeature(avatarRenderer));
            }
        }
    }

    /**
     * Post fires after the client tick has run, once per tick.
     */
    private void onClientTick(ClientTickEvent.Post event) {
        DorlaLixClient.onClientTick(Minecraft.getInstance());
    }

    /**
     * Fired when the local player leaves a world or server, so the shared disconnect code can
     * clear session state.
     */
    private void onClientDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        DorlaLixClient.onClientDisconnect();
    }

    /** Dispatch RightClickBlock to the shared display-block open/edit handler. */
    private void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // RightClickBlock fires on both logical sides; only the client-side event is handled here.
        if (!event.getLevel().isClientSide()) return;
        InteractionResult result = DisplayBlockSetup.handleRightClick(
                event.getEntity(),
                event.getLevel(),
                event.getHand(),
                event.getHitVec());
        // Only a SUCCESS result cancels the event; any other result lets normal block interaction
        // continue.
        if (result == InteractionResult.SUCCESS) {
            event.setCanceled(true);
            event.setCancellationResult(result);
        }
    }
}
