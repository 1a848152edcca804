package com.dorlalix.client.mixin;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.gesture.GestureController;
import com.dorlalix.client.gesture.GestureState;
import com.dorlalix.client.update.UpdateState;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.HandshakeC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into {@link ClientPacketListener} to automatically send the
 * DorlaLix handshake when the client joins a server.
 * <p>
 * We inject into {@code handleLogin}, which is called when the login/join
 * packet is received from the server — right after the player joins.
 */
@Mixin(ClientPacketListener.class)
abstract class ClientPlayNetworkHandlerMixin {

    /**
     * Inject at the end of {@code handleLogin} to send our handshake.
     * <p>
     * Client state from any previous server is reset first.
     */
    @Inject(method = "handleLogin", at = @At("TAIL"))
    private void dorlalix$sendHandshakeOnJoin(ClientboundLoginPacket packet, CallbackInfo ci) {
        // Reset state from any previous server connection
        DorlaLixClientState.reset();
        GestureController.setEnabled(false); // disable gestures carried over from the previous server
        GestureState.clear();
        UpdateState.resetForNewJoin();

        Minecraft mc = Minecraft.getInstance();

        // Get the current game tick for timestamp-based timeout detection
        long currentTick = mc.level != null ? mc.level.getGameTime() : 0L;

        HandshakeC2S handshake = new HandshakeC2S(
                "0.21.2",
                DorlaLixConstants.PROTOCOL_VERSION
        );

        DorlaLixClient.LOGGER.info("[Handshake] Sending to server — version: {}, protocol: {}",
                "0.21.2", DorlaLixConstants.PROTOCOL_VERSION);

        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(handshake);
        DorlaLixClientState.setHandshakeSent(currentTick);

        DorlaLixClient.LOGGER.info("[Handshake] State set to PENDING, waiting for response (timeout: {}s)",
                5);
    }
}
