/*
 * Registers every client-to-server and server-to-client DorlaLix payload type with NeoForge's
 * play-phase registrar and routes each received payload into loader-neutral networking code.
 * install only attaches a listener to the mod event bus; the registration itself happens when
 * NeoForge posts RegisterPayloadHandlersEvent and calls register with a registrar for version "1".
 * Server-bound handlers cast the context's player to ServerPlayer and call the matching
 * DorlaLixNetworking method, while client-bound handlers pass only the payload to
 * DorlaLixClientNetworking. Every payload type has both a registrar line and a handler method
 * here, and the two must stay paired.
 */
package com.dorlalix.loader.neoforge;

import com.dorlalix.client.network.DorlaLixClientNetworking;
import com.dorlalix.network.DorlaLixNetworking;
import com.dorlalix.network.payloads.DisplayAppearanceC2S;
import com.dorlalix.network.payloads.DisplayAudioC2S;
import com.dorlalix.network.payloads.DisplayBezelC2S;
import com.dorlalix.network.payloads.DisplayGlowC2S;
import com.dorlalix.network.payloads.DisplaySettingsC2S;
import com.dorlalix.network.payloads.DisplayStreamingC2S;
import com.dorlalix.network.payloads.EntitlementsS2C;
import com.dorlalix.network.payloads.ExtensionRequestC2S;
import com.dorlalix.network.payloads.ExtensionRequestResultS2C;
import com.dorlalix.network.payloads.GesturePoseC2S;
import com.dorlalix.network.payloads.GesturePoseS2C;
import com.dorlalix.network.payloads.HandshakeC2S;
import com.dorlalix.network.payloads.HandshakeResponseS2C;
import com.dorlalix.network.payloads.LicenseStatusS2C;
import com.dorlalix.network.payloads.RequestShareC2S;
import com.dorlalix.network.payloads.RequestTokenC2S;
import com.dorlalix.network.payloads.RestreamC2S;
import com.dorlalix.network.payloads.RestreamStatusS2C;
import com.dorlalix.network.payloads.RevokeShareC2S;
import com.dorlalix.network.payloads.ShaderEnvC2S;
import com.dorlalix.network.payloads.ShaderTelemetryC2S;
import com.dorlalix.network.payloads.ShareResponseS2C;
import com.dorlalix.network.payloads.StreamUpdateC2S;
import com.dorlalix.network.payloads.SupportClickC2S;
import com.dorlalix.network.payloads.SupportCloseC2S;
import com.dorlalix.network.payloads.TermsAcceptanceC2S;
import com.dorlalix.network.payloads.TokenResponseS2C;
import com.dorlalix.network.payloads.TrialStatusS2C;
import com.dorlalix.network.payloads.VanityClaimC2S;
import com.dorlalix.network.payloads.VanityClaimResultS2C;
import com.dorlalix.network.payloads.VanityInterestC2S;
import com.dorlalix.network.payloads.ViewersS2C;
import com.dorlalix.network.payloads.VisibilityS2C;
import com.dorlalix.network.payloads.VoiceConnectC2S;
import com.dorlalix.network.payloads.VoiceConnectS2C;
import com.dorlalix.network.payloads.YoutubeInterestC2S;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Wires every DorlaLix payload type to NeoForge's play-phase networking. Each handler only
 * adapts the NeoForge context and forwards to the shared networking code.
 */
public final class NeoForgeNetworkRegistration {
    /**
     * Static-only holder; the private constructor blocks instantiation.
     */
    private NeoForgeNetworkRegistration() {
    }

    /**
     * Needs the mod event bus, because RegisterPayloadHandlersEvent is a mod-bus event and a
     * listener on the game bus would never see it.
     */
    public static void install(IEventBus modEventBus) {
        modEventBus.addListener(NeoForgeNetworkRegistration::register);
    }

    /**
     * Each TYPE/CODEC pair is bound to one direction only, so a payload sent the opposite way has
     * no handler on the receiving side.
     */
    private static void register(RegisterPayloadHandlersEvent event) {
        // NeoForge compares this version string with the other side while negotiating payload
        // channels, so changing it affects compatibility with peers still using "1".
        PayloadRegistrar registrar = event.registrar("1");

        // Client-to-server payloads: NeoForge decodes each with its CODEC and invokes the method
        // reference with the payload and a context carrying the sending player.
        registrar.playToServer(HandshakeC2S.TYPE, HandshakeC2S.CODEC, NeoForgeNetworkRegistration::handleHandshakeServer);
        registrar.playToServer(RequestTokenC2S.TYPE, RequestTokenC2S.CODEC, NeoForgeNetworkRegistration::handleRequestTokenServer);
        registrar.playToServer(StreamUpdateC2S.TYPE, StreamUpdateC2S.CODEC, NeoForgeNetworkRegistration::handleStreamUpdateServer);
        registrar.playToServer(SupportClickC2S.TYPE, SupportClickC2S.CODEC, NeoForgeNetworkRegistration::handleSupportClickServer);
        registrar.playToServer(SupportCloseC2S.TYPE, SupportCloseC2S.CODEC, NeoForgeNetworkRegistration::handleSupportCloseServer);
        registrar.playToServer(DisplayAppearanceC2S.TYPE, DisplayAppearanceC2S.CODEC, NeoForgeNetworkRegistration::handleDisplayAppearanceServer);
        registrar.playToServer(DisplayStreamingC2S.TYPE, DisplayStreamingC2S.CODEC, NeoForgeNetworkRegistration::handleDisplayStreamingServer);
        registrar.playToServer(DisplaySettingsC2S.TYPE, DisplaySettingsC2S.CODEC, NeoForgeNetworkRegistration::handleDisplaySettingsServer);
        registrar.playToServer(DisplayBezelC2S.TYPE, DisplayBezelC2S.CODEC, NeoForgeNetworkRegistration::handleDisplayBezelServer);
        registrar.playToServer(DisplayGlowC2S.TYPE, DisplayGlowC2S.CODEC, NeoForgeNetworkRegistration::handleDisplayGlowServer);
        registrar.playToServer(DisplayAudioC2S.TYPE, DisplayAudioC2S.CODEC, NeoForgeNetworkRegistration::handleDisplayAudioServer);
        registrar.playToServer(RequestShareC2S.TYPE, RequestShareC2S.CODEC, NeoForgeNetworkRegistration::handleRequestShareServer);
        registrar.playToServer(TermsAcceptanceC2S.TYPE, TermsAcceptanceC2S.CODEC, NeoForgeNetworkRegistration::handleTermsAcceptanceServer);
        registrar.playToServer(RevokeShareC2S.TYPE, RevokeShareC2S.CODEC, NeoForgeNetworkRegistration::handleRevokeShareServer);
        registrar.playToServer(RestreamC2S.TYPE, RestreamC2S.CODEC, NeoForgeNetworkRegistration::handleRestreamServer);
        registrar.playToServer(YoutubeInterestC2S.TYPE, YoutubeInterestC2S.CODEC, NeoForgeNetworkRegistration::handleYoutubeInterestServer);
        registrar.playToServer(VanityClaimC2S.TYPE, VanityClaimC2S.CODEC, NeoForgeNetworkRegistration::handleVanityClaimServer);
        registrar.playToServer(VanityInterestC2S.TYPE, VanityInterestC2S.CODEC, NeoForgeNetworkRegistration::handleVanityInterestServer);
        registrar.playToServer(VoiceConnectC2S.TYPE, VoiceConnectC2S.CODEC, NeoForgeNetworkRegistration::handleVoiceConnectServer);
        registrar.playToServer(ExtensionRequestC2S.TYPE, ExtensionRequestC2S.CODEC, NeoForgeNetworkRegistration::handleExtensionRequestServer);
        registrar.playToServer(ShaderEnvC2S.TYPE, ShaderEnvC2S.CODEC, NeoForgeNetworkRegistration::handleShaderEnvServer);
        registrar.playToServer(ShaderTelemetryC2S.TYPE, ShaderTelemetryC2S.CODEC, NeoForgeNetworkRegistration::handleShaderTelemetryServer);
        // GesturePoseC2S and GesturePoseS2C are distinct types, one per direction, each with its
        // own codec and handler.
        registrar.playToServer(GesturePoseC2S.TYPE, GesturePoseC2S.CODEC, NeoForgeNetworkRegistration::handleGesturePoseServer);

        // Server-to-client payloads, handled on the receiving client; their handlers ignore the
        // context because the client networking methods take only the payload.
        registrar.playToClient(HandshakeResponseS2C.TYPE, HandshakeResponseS2C.CODEC, NeoForgeNetworkRegistration::handleHandshakeResponseClient);
        registrar.playToClient(TokenResponseS2C.TYPE, TokenResponseS2C.CODEC, NeoForgeNetworkRegistration::handleTokenResponseClient);
        registrar.playToClient(VisibilityS2C.TYPE, VisibilityS2C.CODEC, NeoForgeNetworkRegistration::handleVisibilityClient);
        registrar.playToClient(ViewersS2C.TYPE, ViewersS2C.CODEC, NeoForgeNetworkRegistration::handleViewersClient);
        registrar.playToClient(LicenseStatusS2C.TYPE, LicenseStatusS2C.CODEC, NeoForgeNetworkRegistration::handleLicenseStatusClient);
        registrar.playToClient(GesturePoseS2C.TYPE, GesturePoseS2C.CODEC, NeoForgeNetworkRegistration::handleGesturePoseClient);
        registrar.playToClient(ShareResponseS2C.TYPE, ShareResponseS2C.CODEC, NeoForgeNetworkRegistration::handleShareResponseClient);
        registrar.playToClient(EntitlementsS2C.TYPE, EntitlementsS2C.CODEC, NeoForgeNetworkRegistration::handleEntitlementsClient);
        registrar.playToClient(RestreamStatusS2C.TYPE, RestreamStatusS2C.CODEC, NeoForgeNetworkRegistration::handleRestreamStatusClient);
        registrar.playToClient(VanityClaimResultS2C.TYPE, VanityClaimResultS2C.CODEC, NeoForgeNetworkRegistration::handleVanityClaimResultClient);
        registrar.playToClient(VoiceConnectS2C.TYPE, VoiceConnectS2C.CODEC, NeoForgeNetworkRegistration::handleVoiceConnectResponseClient);
        registrar.playToClient(ExtensionRequestResultS2C.TYPE, ExtensionRequestResultS2C.CODEC, NeoForgeNetworkRegistration::handleExtensionRequestResultClient);
        registrar.playToClient(TrialStatusS2C.TYPE, TrialStatusS2C.CODEC, NeoForgeNetworkRegistration::handleTrialStatusClient);
    }

    /**
     * The cast holds only because this handler is registered with playToServer, where the
     * context's player is the server-side player that sent the packet; registering it for the
     * client direction would make the cast throw ClassCastException.
     */
    private static void handleHandshakeServer(HandshakeC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleHandshake(payload, (ServerPlayer) context.player());
    }

    /**
     * Same pattern: payload plus sending player go to DorlaLixNetworking, with no checks or
     * changes in between.
     */
    private static void handleRequestTokenServer(RequestTokenC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleRequestToken(payload, (ServerPlayer) context.player());
    }

    private static void handleStreamUpdateServer(StreamUpdateC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleStreamUpdate(payload, (ServerPlayer) context.player());
    }

    /**
     * Support click and close arrive as two separate payload types, each routed to its own
     * networking method.
     */
    private static void handleSupportClickServer(SupportClickC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleSupportClick(payload, (ServerPlayer) context.player());
    }

    private static void handleSupportCloseServer(SupportCloseC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleSupportClose(payload, (ServerPlayer) context.player());
    }

    /**
     * The appearance, streaming, settings, bezel, glow and audio updates each arrive as a separate
     * payload type; adding another display option needs a payload class, a playToServer line in
     * register and a forwarding method like these.
     */
    private static void handleDisplayAppearanceServer(DisplayAppearanceC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleDisplayAppearance(payload, (ServerPlayer) context.player());
    }

    private static void handleDisplayStreamingServer(DisplayStreamingC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleDisplayStreaming(payload, (ServerPlayer) context.player());
    }

    private static void handleDisplaySettingsServer(DisplaySettingsC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleDisplaySettings(payload, (ServerPlayer) context.player());
    }

    private static void handleDisplayBezelServer(DisplayBezelC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleDisplayBezel(payload, (ServerPlayer) context.player());
    }

    private static void handleDisplayGlowServer(DisplayGlowC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleDisplayGlow(payload, (ServerPlayer) context.player());
    }

    private static void handleDisplayAudioServer(DisplayAudioC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleDisplayAudio(payload, (ServerPlayer) context.player());
    }

    /**
     * Share requests and revocations use separate payloads; a share request's reply comes back to
     * the client as ShareResponseS2C, handled further down.
     */
    private static void handleRequestShareServer(RequestShareC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleRequestShare(payload, (ServerPlayer) context.player());
    }

    /**
     * Terms acceptance is forwarded with the sender so the networking code can tie it to that
     * player.
     */
    private static void handleTermsAcceptanceServer(TermsAcceptanceC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleTermsAcceptance(payload, (ServerPlayer) context.player());
    }

    private static void handleRevokeShareServer(RevokeShareC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleRevokeShare(payload, (ServerPlayer) context.player());
    }

    /**
     * Declared here but registered after the gesture and shader entries; method order has no
     * effect, only the registrar lines in register matter.
     */
    private static void handleVoiceConnectServer(VoiceConnectC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleVoiceConnect(payload, (ServerPlayer) context.player());
    }

    /**
     * Restream requests pair with the client-bound RestreamStatusS2C registered in register.
     */
    private static void handleRestreamServer(RestreamC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleRestream(payload, (ServerPlayer) context.player());
    }

    private static void handleYoutubeInterestServer(YoutubeInterestC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleYoutubeInterest(payload, (ServerPlayer) context.player());
    }

    /**
     * Vanity claims pair with VanityClaimResultS2C on the client; vanity interest has no
     * client-bound counterpart registered here.
     */
    private static void handleVanityClaimServer(VanityClaimC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleVanityClaim(payload, (ServerPlayer) context.player());
    }

    private static void handleVanityInterestServer(VanityInterestC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleVanityInterest(payload, (ServerPlayer) context.player());
    }

    /**
     * Extension requests pair with the client-bound ExtensionRequestResultS2C.
     */
    private static void handleExtensionRequestServer(ExtensionRequestC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleExtensionRequest(payload, (ServerPlayer) context.player());
    }

    /**
     * Shader environment and telemetry reports are two separate payload types, each forwarded with
     * the sending player.
     */
    private static void handleShaderEnvServer(ShaderEnvC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleShaderEnv(payload, (ServerPlayer) context.player());
    }

    private static void handleShaderTelemetryServer(ShaderTelemetryC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleShaderTelemetry(payload, (ServerPlayer) context.player());
    }

    /**
     * The server receives poses as GesturePoseC2S; what goes back to clients is the separate
     * GesturePoseS2C type handled below.
     */
    private static void handleGesturePoseServer(GesturePoseC2S payload, IPayloadContext context) {
        DorlaLixNetworking.handleGesturePose(payload, (ServerPlayer) context.player());
    }

    /**
     * Client-side handlers take no player argument, since the receiving client is implied, so the
     * context is unused.
     */
    private static void handleGesturePoseClient(GesturePoseS2C payload, IPayloadContext context) {
        DorlaLixClientNetworking.handleGesturePose(payload);
    }

    /**
     * Forwards the server's reply to the handshake sent as HandshakeC2S.
     */
    private static void handleHandshakeResponseClient(HandshakeResponseS2C payload, IPayloadContext context) {
        DorlaLixClientNetworking.handleHandshakeResponse(payload);
    }

    /**
     * Forwards the reply to a RequestTokenC2S.
     */
    private static void handleTokenResponseClient(TokenResponseS2C payload, IPayloadContext context) {
        DorlaLixClientNetworking.handleTokenResponse(payload);
    }

    /**
     * Visibility and viewer updates are pushed by the server and forwarded unchanged.
     */
    private static void handleVisibilityClient(VisibilityS2C payload, IPayloadContext context) {
        DorlaLixClientNetworking.handleVisibility(payload);
    }

    private static void handleViewersClient(ViewersS2C payload, IPayloadContext context) {
        DorlaLixClientNetworking.handleViewers(payload);
    }

    private static void handleLicenseStatusClient(LicenseStatusS2C payload, IPayloadContext context) {
        DorlaLixClientNetworking.handleLicenseStatus(payload);
    }

    private static void handleShareResponseClient(ShareResponseS2C payload, IPayloadContext context) {
        DorlaLixClientNetworking.handleShareResponse(payload);
    }

    /**
     * The payload type is VoiceConnectS2C, but it reaches
     * DorlaLixClientNetworking.handleVoiceConnectResponse; the method names differ from the type
     * name.
     */
    private static void handleVoiceConnectResponseClient(VoiceConnectS2C payload, IPayloadContext context) {
        DorlaLixClientNetworking.handleVoiceConnectResponse(payload);
    }

    /**
     * Entitlements, restream status, vanity claim result, extension result and trial status all
     * follow the same payload-only forwarding.
     */
    private static void handleEntitlementsClient(EntitlementsS2C payload, IPayloadContext context) {
        DorlaLixClientNetworking.handleEntitlements(payload);
    }

    private static void handleRestreamStatusClient(RestreamStatusS2C payload, IPayloadContext context) {
        DorlaLixClientNetworking.handleRestreamStatus(payload);
    }

    private static void handleVanityClaimResultClient(VanityClaimResultS2C payload, IPayloadContext context) {
        DorlaLixClientNetworking.handleVanityClaimResult(payload);
    }

    private static void handleExtensionRequestResultClient(ExtensionRequestResultS2C payload, IPayloadContext context) {
        DorlaLixClientNetworking.handleExtensionRequestResult(payload);
    }

    private static void handleTrialStatusClient(TrialStatusS2C payload, IPayloadContext context) {
        DorlaLixClientNetworking.handleTrialStatus(payload);
    }
}
