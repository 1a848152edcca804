/*
 * Applies server-to-client payloads to the static state in DorlaLixClientState and to the media,
 * gesture, voice, update and hub subsystems, and sometimes sends a reply. The handshake response
 * marks the handshake RECEIVED, stores license and version data, may show an update notice, then
 * sends consent acceptance and asks for a voice connection. A visibility payload asks for a
 * LiveKit token when none is held, and a flag stops duplicate requests. The token response clears
 * that flag, stores the credentials, connects, turns pending camera or screen starts into active
 * tracks and reports the new stream state. Chat messages go out only when a local player exists,
 * while state changes happen either way.
 */
package com.dorlalix.client.network;

import com.dorlalix.client.MultipartyGate;
import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.DorlaLixEntitlementState;
import com.dorlalix.client.capture.PlatformUtil;
import com.dorlalix.client.compat.UpdateUiCompat;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.consent.ConsentGate;
import com.dorlalix.client.gesture.GesturePose;
import com.dorlalix.client.gesture.GestureState;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.client.ui.hub.HubResults;
import com.dorlalix.client.update.UpdateState;
import com.dorlalix.client.update.UpdateToastNotifier;
import com.dorlalix.client.voice.VoiceClientManager;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.EntitlementsS2C;
import com.dorlalix.network.payloads.ExtensionRequestResultS2C;
import com.dorlalix.network.payloads.GesturePoseS2C;
import com.dorlalix.network.payloads.HandshakeResponseS2C;
import com.dorlalix.network.payloads.LicenseStatusS2C;
import com.dorlalix.network.payloads.RequestTokenC2S;
import com.dorlalix.network.payloads.RestreamStatusS2C;
import com.dorlalix.network.payloads.ShareResponseS2C;
import com.dorlalix.network.payloads.StreamUpdateC2S;
import com.dorlalix.network.payloads.TokenResponseS2C;
import com.dorlalix.network.payloads.TrialStatusS2C;
import com.dorlalix.network.payloads.VanityClaimResultS2C;
import com.dorlalix.network.payloads.ViewersS2C;
import com.dorlalix.network.payloads.VisibilityS2C;
import com.dorlalix.network.payloads.VoiceConnectS2C;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client-side handlers for DorlaLix {@code S2C} payloads, applying them to
 * {@link DorlaLixClientState} and the related client subsystems.
 */
public final class DorlaLixClientNetworking {

    /**
     * Every handler is static and the class is never instantiated.
     */
    private DorlaLixClientNetworking() {}

    public static void handleVoiceConnectResponse(VoiceConnectS2C payload) {
        VoiceClientManager.onGrant(payload);
    }

    /**
     * Rebuilds a full GesturePose from the quantized payload fields, then files it under the
     * sending player's UUID.
     */
    public static void handleGesturePose(GesturePoseS2C payload) {
        GesturePose pose = new GesturePose();
        // Keeps only the low eight bits, so a value of -1 becomes 255, not -1.
        pose.flags = payload.flags() & 0xFF;
        // Each of the six angles goes through the same GesturePose.dequantize call.
        pose.rightArmRaise   = GesturePose.dequantize(payload.rightArmRaise());
        pose.rightArmForward = GesturePose.dequantize(payload.rightArmForward());
        pose.leftArmRaise    = GesturePose.dequantize(payload.leftArmRaise());
        pose.leftArmForward  = GesturePose.dequantize(payload.leftArmForward());
        pose.headYaw         = GesturePose.dequantize(payload.headYaw());
        pose.headPitch       = GesturePose.dequantize(payload.headPitch());
        GestureState.put(payload.playerUuid(), pose);
        // The received counter goes up once per pose stored.
        GestureState.countRemoteReceived();
    }

    public static void handleEntitlements(EntitlementsS2C payload) {
        // Tier and entitlements are passed on as received, and each payload replaces the stored
        // values through this setter.
        DorlaLixEntitlementState.setEntitlements(payload.tier(), payload.entitlements());
        DorlaLixClient.LOGGER.info("[Entitlements] tier={}, entitlements={}", payload.tier(), payload.entitlements());
    }

    public static void handleRestreamStatus(RestreamStatusS2C payload) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();

        // A non-null error wins: the status is recorded as "FAILED" and payload.status() is never
        // read.
        if (payload.error() != null) {
            DorlaLixEntitlementState.setRestreamStatus("FAILED");
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.literal("§cYouTube: " + payload.error()));
            }
            return;
        }

        // The status is stored before the chat check, so it is recorded even when no player is
        // present.
        DorlaLixEntitlementState.setRestreamStatus(payload.status());

        if (mc.player != null) {
            String msg;
            // STARTING and LIVE share one message. Any other status is echoed after a "YouTube: "
            // prefix, for example "PAUSED" gives "§7YouTube: PAUSED".
            switch (payload.status()) {
                case "STARTING", "LIVE" -> msg = "§aYouTube stream is going live…";
                case "STOPPED" -> msg = "§7YouTube stream stopped.";
                default -> msg = "§7YouTube: " + payload.status();
            }
            mc.player.sendSystemMessage(Component.literal(msg));
        }
    }

    public static void handleVanityClaimResult(VanityClaimResultS2C payload) {
        // Passes the four fields through to the hub results without checking them.
        HubResults.deliverVanity(payload.status(), payload.slug(), payload.url(), payload.message());
    }

    public static void handleTrialStatus(TrialStatusS2C payload) {
        // Both trial values and the pending flag come from the server, so this payload can also
        // clear a pending extension request.
        DorlaLixClientState.setTrialMinutes(payload.minutesRemaining(), payload.minutesTotal());
        DorlaLixClientState.setExtensionRequestPending(payload.requestPending());
    }

    public static void handleExtensionRequestResult(ExtensionRequestResultS2C payload) {
        // Only SENT or PENDING sets the pending flag. Other statuses leave the flag as it was, but
        // every status still goes to the hub.
        if ("SENT".equals(payload.status()) || "PENDING".equals(payload.status())) {
            DorlaLixClientState.setExtensionRequestPending(true);
        }
        HubResults.deliverExtension(payload.status(), payload.message());
    }

    public static void handleHandshakeResponse(HandshakeResponseS2C payload) {
        DorlaLixClient.LOGGER.info("[Handshake] Response received from server!");
        DorlaLixClient.LOGGER.info("[Handshake] Server version: {}, protocol: {}",
                payload.serverModVersion(), payload.protocolVersion());
        DorlaLixClient.LOGGER.info("[Handshake] License valid: {}", payload.licenseValid());

        if (payload.message() != null) {
            DorlaLixClient.LOGGER.info("[Handshake] Server message: {}", payload.message());
        }

        // Update handshake state to prevent timeout, then populate license + update info
        DorlaLixClientState.setHandshakeState(DorlaLixClientState.HandshakeState.RECEIVED);
        // License, server version and protocol are stored after the state becomes RECEIVED, in the
        // same call, so by the time this handler returns all of them reflect this response.
        DorlaLixClientState.setLicenseValid(payload.licenseValid());
        DorlaLixClientState.setServerModVersion(payload.serverModVersion());
        DorlaLixClientState.setServerProtocolVersion(payload.protocolVersion());
        // Cache whether the server allows web sharing
        DorlaLixClientState.setServerAllowsWebSharing(payload.allowWebSharing());

        // The warning fires only when the license is invalid and the server also sent a message.
        if (payload.message() != null && !payload.licenseValid()) {
            DorlaLixClient.LOGGER.warn("[Handshake] Features disabled: {}", payload.message());
        }

        // UpdateState must be filled first, because fireIfOutdated and the isOutdated check below
        // both read it.
        UpdateState.populate(payload.latestVersion(), payload.releaseUrl(), false);
        UpdateToastNotifier.fireIfOutdated();

        // If this join reveals that we're on an outdated version, print an
        // inline chat message, at most once per join.
        if (UpdateState.isOutdated()
                && !UpdateState.isChatShownForCurrentJoin()
                && DorlaLixClientConfig.isNotifyOnJoin()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.sendSystemMessage(UpdateUiCompat.buildUpdateChatMessage(
                        UpdateState.getLatestVersion(), UpdateState.getReleaseUrl()));
            }
            // Marked as shown even when no player exists, so no chat notice appears later in the
            // same join. The join handler resets this through UpdateState.resetForNewJoin.
            UpdateState.markChatShown();
        }

        DorlaLixClient.LOGGER.info("[Handshake] State updated \u2014 handshake: RECEIVED, license: {}, latest: {}",
                payload.licenseValid(), payload.latestVersion());

        // Automatically respond to server with consent acceptance
        ConsentGate.sendAcceptanceToServer();

        // Request a voice connection from the server
        VoiceClientManager.requestConnect();
    }

    /**
     * Answers the token request sent from handleVisibility or from elsewhere. It handles both the
     * error reply and the success reply.
     */
    public static void handleTokenResponse(TokenResponseS2C payload) {
        Minecraft mc = Minecraft.getInstance();

        // Clear dedup flag so future toggles can request tokens again
        DorlaLixClientState.setTokenRequestInFlight(false);

        // On error no credentials are stored, so a later visibility payload with a null token will
        // request a token again.
        if (payload.error() != null) {
            DorlaLixClient.LOGGER.error("Token request failed: {}", payload.error());
            // Clear pending-start flags and tell the user if a start was pending
            boolean wasCameraPending = DorlaLixClientState.isPendingCameraStart();
            boolean wasScreenPending = DorlaLixClientState.isPendingScreenStart();
            DorlaLixClientState.setPendingCameraStart(false);
            DorlaLixClientState.setPendingScreenStart(false);
            if ((wasCameraPending || wasScreenPending) && mc.player != null) {
                mc.player.sendSystemMessage(Component.literal(
                        "\u00a7cDorlaLix: couldn't start stream \u2014 " + payload.error()));
            }
            return;
        }

        // Credentials are stored before connecting, so handleVisibility can reuse them to rejoin
        // when media is initialized but not connected.
        DorlaLixClientState.setLiveKitToken(payload.token());
        DorlaLixClientState.setLiveKitServerUrl(payload.serverUrl());
        DorlaLixClientState.setLiveKitRoomName(payload.roomName());

        // Connect to LiveKit room
        DorlaLixMedia.ensureInitialized();
        // If initialization fails, connect is skipped and the stored token stays in place.
        if (DorlaLixMedia.isInitialized()) {
            DorlaLixMedia.connect(payload.serverUrl(), payload.token());
        }

        // Turn pending camera/screen starts into active tracks, and publish
        // right away if the room is already connected
        boolean pendingCamera = DorlaLixClientState.isPendingCameraStart();
        boolean pendingScreen = DorlaLixClientState.isPendingScreenStart();
        // Track ids combine the kind and the player UUID, for example "camera-" followed by the
        // UUID string. With no player, the track is switched on but no id is set.
        if (pendingCamera) {
            DorlaLixClientState.setCameraOn(true);
            if (mc.player != null) {
                DorlaLixClientState.setLocalCameraTrackId("camera-" + mc.player.getUUID());
            }
            DorlaLixClientState.setPendingCameraStart(false);
        }
        if (pendingScreen) {
            DorlaLixClientState.setScreenSharing(true);
            if (mc.player != null) {
                DorlaLixClientState.setLocalScreenTrackId("screen-" + mc.player.getUUID());
            }
            DorlaLixClientState.setPendingScreenStart(false);
        }
        // Publishing is attached here only when the room is already connected. A connect that has
        // not finished skips this step.
        if ((pendingCamera || pendingScreen) && DorlaLixMedia.isConnected()) {
            DorlaLixMedia.attachMultipartyPublish();
        }

        // Tell the server our updated stream state
        if (pendingCamera || pendingScreen) {
            // A stream update is sent only when a pending start was turned into an active track.
            // It carries the current streaming flag, the active track types and the OS family,
            // version and architecture.
            DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                    new StreamUpdateC2S(
                            DorlaLixClientState.isStreaming(),
                            DorlaLixClientState.getActiveTrackTypes(),
                            PlatformUtil.getOsFamily(),
                            PlatformUtil.getOsVersion(),
                            PlatformUtil.getOsArch()
                    ));
        }

        DorlaLixClient.LOGGER.info("LiveKit token received — room: {}, expires in {}s",
                payload.roomName(), payload.expiresIn());
    }

    /**
     * The count is read before and after the name list is replaced, so MultipartyGate sees the
     * change, for example 2 before and 3 after.
     */
    public static void handleViewers(ViewersS2C payload) {
        // Notify MultipartyGate of the viewer-count change
        int before = DorlaLixClientState.getViewerCount();
        DorlaLixClientState.setViewerNames(payload.viewerNames());
        int after = DorlaLixClientState.getViewerCount();
        com.dorlalix.client.MultipartyGate.onViewersChanged(before, after);
    }

    public static void handleVisibility(VisibilityS2C payload) {
        // A visible streamer is added with its name and track types. A hidden one is only removed
        // by UUID.
        if (payload.visible()) {
            DorlaLixClientState.addVisibleStreamer(
                    payload.streamerUuid(), payload.streamerName(), payload.trackTypes());
            DorlaLixClient.LOGGER.info("Streamer visible: {} ({})",
                    payload.streamerName(), payload.trackTypes());

            // Auto-subscribe: initialize LiveKit if needed, then request token.
            // The server will respond with a TokenResponse, and
            // handleTokenResponse will connect to the room.
            DorlaLixMedia.ensureInitialized();

            // With no token, one is requested. With a token but no room connection, the stored URL
            // and token are used to join. With a token and a connection, only the streamer list
            // changes.
            if (DorlaLixClientState.getLiveKitToken() == null) {
                // No token yet — request one to join the room and start receiving
                Minecraft client = Minecraft.getInstance();
                // The request needs the player's UUID. The in-flight flag stops a second request
                // while one is outstanding, and handleTokenResponse clears it on both success and
                // error.
                if (client.player != null && !DorlaLixClientState.isTokenRequestInFlight()) {
                    DorlaLixClientState.setTokenRequestInFlight(true);
                    DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                            new RequestTokenC2S(client.player.getUUID(), "view"));
                }
            } else if (DorlaLixMedia.isInitialized() && !DorlaLixMedia.isConnected()) {
                // We have a token but aren't in the room — join
                DorlaLixMedia.connect(
                        DorlaLixClientState.getLiveKitServerUrl(),
                        DorlaLixClientState.getLiveKitToken());
            }
        } else {
            DorlaLixClientState.removeVisibleStreamer(payload.streamerUuid());
            DorlaLixClient.LOGGER.debug("Streamer left range: {}", payload.streamerName());
        }
    }

    public static void handleShareResponse(ShareResponseS2C payload) {
        Minecraft mc = Minecraft.getInstance();

        // On rejection the active share is cleared and MultipartyGate is told web sharing is off,
        // the same way a success tells it sharing is on.
        if (payload.error() != null) {
            DorlaLixClient.LOGGER.warn("Share request rejected: {}", payload.error());
            DorlaLixClientState.clearActiveShare();
            com.dorlalix.client.MultipartyGate.onWebShareChanged(false);
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.literal("§cShare to web: " + payload.error()));
            }
            return;
        }

        // The code, viewer URL and expiry in epoch milliseconds are stored before web sharing is
        // marked active.
        DorlaLixClientState.setActiveShareCode(payload.code());
        DorlaLixClientState.setActiveShareUrl(payload.viewerUrl());
        DorlaLixClientState.setActiveShareExpiresAt(payload.expiresAtEpochMillis());
        DorlaLixClientState.setWebSharingActive(true);

        DorlaLixClient.LOGGER.info("Share minted: code={} url={}", payload.code(), payload.viewerUrl());
        com.dorlalix.client.MultipartyGate.onWebShareChanged(true);

        // Copy to clipboard and chat-confirm.
        mc.keyboardHandler.setClipboard(payload.viewerUrl());
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal("§aShare URL copied to clipboard: §f" + payload.viewerUrl()));
        }
    }

    public static void handleLicenseStatus(LicenseStatusS2C payload) {
        DorlaLixClient.LOGGER.info("[License] Server license status update: valid={}",
                payload.licenseValid());

        // A valid status only sets the flag and announces it. It does not restart any capture or
        // publishing.
        if (payload.licenseValid()) {
            DorlaLixClientState.setLicenseValid(true);

            // Show activation message
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.sendSystemMessage(
                        Component.literal("§aDorlaLix license activated! Press ' to open the menu."));
            }

            DorlaLixClient.LOGGER.info("[License] License activated — features enabled");
        } else {
            // Client-side: detach multiparty video publishing without tearing
            // down the whole LiveKit room. Voice chat and solo capture keep
            // flowing.
            if (DorlaLixMedia.isInitialized()) {
                // Only multiparty publishing is detached. The LiveKit connection, voice and solo
                // capture are left running.
                DorlaLixMedia.detachMultipartyPublish();
            }

            // Tell the server we are no longer streaming
            if (DorlaLixClientState.isStreaming()) {
                // isStreaming is checked before revokeStreaming runs, so the server is told about
                // a stream that was live at revocation. The update carries false and an empty
                // track list.
                DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new StreamUpdateC2S(
                    false, java.util.List.of(),
                    PlatformUtil.getOsFamily(),
                    PlatformUtil.getOsVersion(),
                    PlatformUtil.getOsArch()
                ));
            }

            // Revocation happens whether or not anything was streaming.
            DorlaLixClientState.revokeStreaming();

            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.sendSystemMessage(
                        Component.translatable("dorlalix.license.revoked"));
            }

            DorlaLixClient.LOGGER.warn(
                    "[License] Multi-party video detached — voice + solo capture continue");
        }
    }
}
