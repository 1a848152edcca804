/*
 * Server-side handlers for the mod's client-to-server payloads, plus the senders for its
 * server-to-client replies, all as static methods over shared concurrent maps keyed by player
 * UUID. Handlers check license state, entitlements, operator config or per-player session state
 * where needed. They then either reply at once through DorlaLixLoaderAdapter or call an
 * asynchronous broker and send the reply from inside server.execute. Share codes, accepted age
 * bands and the extension and gesture timestamps persist across calls until a clear method, a
 * revoke or a re-mint removes them. handleTermsAcceptance must run before handleRequestShare for
 * the under-13 block to take effect, and display handlers check reach and block type before
 * touching a block entity.
 */
package com.dorlalix.network;

import com.dorlalix.DorlaLix;
import com.dorlalix.DorlaLixConstants;
import com.dorlalix.license.Feature;
import com.dorlalix.license.LicenseManager;
import com.dorlalix.loader.DorlaLixLoaderAdapter;
import com.dorlalix.network.payloads.DisplayAppearanceC2S;
import com.dorlalix.network.payloads.DisplayAudioC2S;
import com.dorlalix.network.payloads.DisplayBezelC2S;
import com.dorlalix.network.payloads.DisplayGlowC2S;
import com.dorlalix.network.payloads.DisplaySettingsC2S;
import com.dorlalix.network.payloads.DisplayStreamingC2S;
import com.dorlalix.network.payloads.EntitlementsS2C;
import com.dorlalix.network.payloads.ExtensionRequestC2S;
import com.dorlalix.network.payloads.ExtensionRequestResultS2C;
import com.dorlalix.network.payloads.HandshakeC2S;
import com.dorlalix.network.payloads.HandshakeResponseS2C;
import com.dorlalix.network.payloads.RequestShareC2S;
import com.dorlalix.network.payloads.RequestTokenC2S;
import com.dorlalix.network.payloads.RestreamC2S;
import com.dorlalix.network.payloads.RestreamStatusS2C;
import com.dorlalix.network.payloads.RevokeShareC2S;
import com.dorlalix.network.payloads.ShareResponseS2C;
import com.dorlalix.network.payloads.StreamUpdateC2S;
import com.dorlalix.network.payloads.TermsAcceptanceC2S;
import com.dorlalix.network.payloads.TokenResponseS2C;
import com.dorlalix.network.payloads.TrialStatusS2C;
import com.dorlalix.network.payloads.VanityClaimC2S;
import com.dorlalix.network.payloads.VanityClaimResultS2C;
import com.dorlalix.network.payloads.VoiceConnectC2S;
import com.dorlalix.network.payloads.VoiceConnectS2C;
import com.dorlalix.network.payloads.YoutubeInterestC2S;
import com.dorlalix.voice.common.VoiceProtocol;
import com.dorlalix.voice.server.VoiceRelay;
import com.dorlalix.voice.server.VoiceSession;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;

/**
 * Every member is static, so the maps and counters below are shared by all callers for the life of
 * the class, not per server instance.
 */
public class DorlaLixNetworking {

    /**
     * Holds at most one share code per player; minting a new share replaces the entry, and
     * handleRevokeShare removes it only when the client names the same code. It may be written
     * from a broker completion callback, which need not run on the server thread, hence the
     * concurrent map.
     */
    private static final Map<UUID, String> ACTIVE_SHARES = new ConcurrentHashMap<>();
    /**
     * Age band string from the player's most recent terms acceptance; a player with no entry has
     * not accepted terms since the entry was last cleared.
     */
    private static final Map<UUID, String> ACCEPTED_AGE_BANDS = new ConcurrentHashMap<>();

    /** True if the player's last terms acceptance this session was in the
     *  UNDER_13 age band. */
    public static boolean isUnder13Session(UUID playerUuid) {
        // The constant is on the left, so a missing entry (null) yields false instead of throwing;
        // a player who never sent a terms acceptance is therefore not treated as under 13.
        return "UNDER_13".equals(ACCEPTED_AGE_BANDS.get(playerUuid));
    }

    /** Forget the player's accepted age band. */
    public static void clearAcceptedAgeBand(UUID playerUuid) {
        ACCEPTED_AGE_BANDS.remove(playerUuid);
    }

    /** The player's last-minted active share code, or null. */
    public static String getActiveShareCode(UUID playerUuid) {
        return ACTIVE_SHARES.get(playerUuid);
    }

    /** Drop the tracked active-share code for the player. */
    public static void clearActiveShare(UUID playerUuid) {
        ACTIVE_SHARES.remove(playerUuid);
    }

    /** Record an active share code for the player. */
    public static void recordActiveShare(UUID playerUuid, String code) {
        // Overwrites any existing code without asking the share broker to revoke it, unlike the
        // re-mint path in handleRequestShare.
        ACTIVE_SHARES.put(playerUuid, code);
    }

    /** Send the server's tier and entitlement set to a player whose client
     *  accepts the payload. */
    public static void sendEntitlements(ServerPlayer player) {
        DorlaLix instance = DorlaLix.getInstance();
        // With no mod instance there is no license state to report, so nothing is sent.
        if (instance == null) return;
        LicenseManager lm = instance.getLicenseManager();
        // Clients that have not registered this payload type are skipped, so older or unmodded
        // clients never receive an unknown packet.
        if (DorlaLixLoaderAdapter.INSTANCE.canSendToPlayer(player, EntitlementsS2C.TYPE)) {
            // List.copyOf builds an unmodifiable snapshot, so later changes to the manager's
            // entitlement collection do not alter the payload; it throws NullPointerException if
            // that collection holds a null element.
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(
                    player, new EntitlementsS2C(lm.getTier(), java.util.List.copyOf(lm.getEntitlementsForClient())));
        }
    }

    /** Trial countdown snapshot for a player; nothing is sent when no
     *  remaining-time estimate is available. */
    public static void sendTrialStatus(ServerPlayer player) {
        DorlaLix instance = DorlaLix.getInstance();
        if (instance == null) return;
        LicenseManager lm = instance.getLicenseManager();
        // Both values are boxed and may be null; only a null remaining time stops the send, while
        // a null total is sent as 0. For example remaining 12.5 with total null sends
        // TrialStatusS2C(12.5, 0, pending flag).
        Double remaining = lm.getEstimatedTrialMinutesRemaining();
        Double total = lm.getTrialMinutesTotal();
        if (remaining == null) return;
        if (DorlaLixLoaderAdapter.INSTANCE.canSendToPlayer(player, TrialStatusS2C.TYPE)) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(
                    player, new TrialStatusS2C(remaining, total != null ? total : 0,
                                               lm.isExtensionRequestPending()));
        }
    }

    /** Per-player debounce for extension requests (spam guard). */
    private static final Map<UUID, Long> EXTENSION_REQUEST_LAST = new ConcurrentHashMap<>();

    /** Player-initiated trial extension: debounce, validate the reason, then
     *  forward it with the server-derived player identity. The result is sent
     *  back via ExtensionRequestResultS2C; on SENT/PENDING the request is
     *  noted as pending. */
    public static void handleExtensionRequest(ExtensionRequestC2S payload, ServerPlayer player) {
        // Runs its checks in a fixed order: instance, 10-second debounce, reason text, license
        // key, then the asynchronous request, so each early exit leaves the later steps untouched.
        DorlaLix instance = DorlaLix.getInstance();
        if (instance == null) return;
        LicenseManager lm = instance.getLicenseManager();
        // Captured now so the completion callback can post the reply back onto the server thread.
        MinecraftServer server = player.level().getServer();

        long now = System.currentTimeMillis();
        Long last = EXTENSION_REQUEST_LAST.get(player.getUUID());
        // Ten-second window per player, measured from the last accepted attempt. A request at t=0
        // followed by one at t=4000 ms is dropped without any reply; one at t=10000 ms passes
        // because 10000 - 0 is not below 10000.
        if (last != null && now - last < 10_000) {
            return; // debounced — ignore
        }
        // The timestamp is stored before the reason is checked, so a rejected empty reason still
        // starts a new ten-second window.
        EXTENSION_REQUEST_LAST.put(player.getUUID(), now);

        // A null reason becomes empty and surrounding whitespace is removed, so a reason of only
        // spaces is rejected as empty; the 500 limit counts UTF-16 chars of the trimmed text.
        String reason = payload.reason() == null ? "" : payload.reason().trim();
        if (reason.isEmpty() || reason.length() > 500) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(
                    player, new ExtensionRequestResultS2C("ERROR", "Please include a short reason (up to 500 characters)."));
            return;
        }
        // Checked after the reason so the player gets the reason error first when both are wrong.
        String licenseKey = lm.getLicenseKey();
        if (licenseKey == null) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(
                    player, new ExtensionRequestResultS2C("ERROR", "No DorlaLix license is configured on this server."));
            return;
        }

        // The player identity sent upstream comes from the server-side player object, not from
        // anything in the payload.
        lm.getValidator().requestExtension(
                licenseKey, player.getUUID().toString(), player.getName().getString(), reason
        ).thenAccept(result -> {
            // Only SENT and PENDING mark the request as pending; that flag later reaches clients
            // as the third field of TrialStatusS2C. Any other status is just relayed back.
            if ("SENT".equals(result.status()) || "PENDING".equals(result.status())) {
                lm.notePendingExtensionRequest();
            }
            // Back to the server thread for the packet send.
            server.execute(() -> DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(
                    player, new ExtensionRequestResultS2C(result.status(), result.message())));
        });
    }

    /** Forget the extension-request debounce for a player. */
    public static void clearExtensionDebounce(UUID playerUuid) {
        EXTENSION_REQUEST_LAST.remove(playerUuid);
    }

    /** Start or stop a YouTube Live restream. Requires the RESTREAM
     *  entitlement; starting also requires the player to be streaming. */
    public static void handleRestream(RestreamC2S payload, ServerPlayer player) {
        // Entitlement is checked before streaming state, so an unlicensed player always sees the
        // licensing message even if not streaming.
        DorlaLix instance = DorlaLix.getInstance(); if (instance == null) return;
        LicenseManager lm = instance.getLicenseManager();
        MinecraftServer server = player.level().getServer();

        if (!lm.hasEntitlement(Feature.RESTREAM)) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(
                    player, new RestreamStatusS2C("FAILED", "Streaming to YouTube requires an active DorlaLix supporter license."));
            return;
        }
        // Starting a restream needs an active stream to relay.
        if (payload.start() && !instance.getStreamerRegistry().isStreaming(player.getUUID())) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(
                    player, new RestreamStatusS2C("FAILED", "Start streaming (camera or screen) first, then go live to YouTube."));
            return;
        }

        String licenseKey = lm.getLicenseKey();
        com.dorlalix.share.ShareBroker broker = instance.getShareBroker();
        // Start sends the client-supplied ingest URL and stream key with the license key, while
        // stop needs only the license key; both yield a future whose result carries a status and
        // an error text.
        var future = payload.start()
                ? broker.startRestream(licenseKey, payload.ingestUrl(), payload.streamKey())
                : broker.stopRestream(licenseKey);
        // The broker result is relayed unchanged, and the send is posted to the server thread
        // because the completion may arrive elsewhere.
        future.thenAccept(result -> server.execute(() ->
                DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(
                        player, new RestreamStatusS2C(result.status(), result.error()))));
    }

    /** Client asked for per-player voice credentials. Mint a session on the
     *  relay and reply with the connect info, or an error when voice isn't
     *  available (local mirror mode, or disabled). */
    public static void handleVoiceConnect(VoiceConnectC2S payload, ServerPlayer player) {
        DorlaLix instance = DorlaLix.getInstance();
        VoiceRelay relay = instance.getVoiceRelay();
        // Local mirror mode is tested before the relay, so in that mode the client gets the LAN
        // message even when the relay is also disabled.
        if (instance.isLocalMirrorMode()) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, new VoiceConnectS2C(
                    null, null, 0, 0, 0, 0, "Voice needs a shared world — open this world to LAN."));
            return;
        }
        if (relay == null || !relay.isEnabled()) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, new VoiceConnectS2C(
                    null, null, 0, 0, 0, 0, "Voice is disabled on this server."));
            return;
        }
        // A fresh relay session is created on every request; its secret is the per-player
        // credential handed to the client.
        VoiceSession session = relay.createSession(player.getUUID());
        // On success the client receives everything needed to reach the relay: secret, advertised
        // host, port, maximum packet size, keep-alive interval and proximity range, with no error
        // text.
        DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, new VoiceConnectS2C(
                session.secret(), relay.getAdvertisedHost(), relay.getPort(),
                VoiceProtocol.MAX_PACKET_BYTES, relay.getKeepAliveMs(), relay.getProximityRange(), null));
    }

    /**
     * Logs both sides' versions and rejects a protocol mismatch at once with multi-party disabled
     * and no release info. On a match it asks the license manager to validate and, when that
     * callback fires, sends the full license state from the server thread.
     */
    public static void handleHandshake(HandshakeC2S payload, ServerPlayer player) {
        DorlaLix instance = DorlaLix.getInstance();

        DorlaLix.LOGGER.info("[Handshake] Received from {} (UUID: {})",
            player.getName().getString(), player.getUUID());
        DorlaLix.LOGGER.info("[Handshake] Client version: {}, protocol: {}",
            payload.modVersion(), payload.protocolVersion());
        DorlaLix.LOGGER.info("[Handshake] Server version: {}, protocol: {}",
            "0.21.2", DorlaLixConstants.PROTOCOL_VERSION);

        // Only an exact protocol number match proceeds; any other value, higher or lower, gets the
        // rejection reply.
        if (payload.protocolVersion() != DorlaLixConstants.PROTOCOL_VERSION) {
            String mismatchMsg = "Protocol version mismatch. Server: 7, Client: " + payload.protocolVersion();
            DorlaLix.LOGGER.warn("[Handshake] Protocol mismatch — rejecting");
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player,
                new HandshakeResponseS2C(
                    "0.21.2",
                    DorlaLixConstants.PROTOCOL_VERSION,
                    false, mismatchMsg, null, null, false
                )
            );
            return;
        }

        // The validation callback may run off the server thread, so the reply is posted through
        // the server's executor before any packet is sent.
        instance.getLicenseManager().validateForHandshake(() ->
            player.level().getServer().execute(() ->
                sendLicenseHandshakeState(player)));
    }

    /** Reply to a handshake with the server's current license-derived state:
     *  multi-party permission, required-version message, latest release info,
     *  and web-sharing availability. Entitlements and trial status follow. */
    public static void sendLicenseHandshakeState(ServerPlayer player) {
        DorlaLix instance = DorlaLix.getInstance();
        if (instance == null) return;
        // Evaluated after validateForHandshake has called back, so the flag reflects the freshly
        // validated license.
        boolean multipartyAllowed = instance.getLicenseManager().isMultipartyVideoAllowed();
        String message = null;
        // The message stays null unless an update is required, and in that case it names the
        // minimum version reported by the license manager.
        if (instance.getLicenseManager().isUpdateRequired()) {
            message = "DorlaLix update required (v" + instance.getLicenseManager().getRequiredVersion() + "+)";
        }
        DorlaLix.LOGGER.info("[Handshake] Sending response to {}: multipartyAllowed={}, message={}",
            player.getName().getString(), multipartyAllowed, message);
        // Besides multi-party permission and the update message, the client learns the latest
        // release version and URL and whether the operator allows web sharing.
        DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player,
            new HandshakeResponseS2C("0.21.2",
                DorlaLixConstants.PROTOCOL_VERSION,
                multipartyAllowed, message,
                instance.getLicenseManager().getLatestVersion(),
                instance.getLicenseManager().getReleaseUrl(),
                instance.getConfig().isAllowWebSharing()));
        // Sent after the handshake response, so the client has its version and permission state
        // before entitlements and trial status arrive.
        sendEntitlements(player);
        sendTrialStatus(player);
    }

    /**
     * Checks run in a fixed order (multi-party license, under-13 session, operator config, active
     * broadcast) and the first failure sends a ShareResponseS2C carrying only an error, then
     * stops.
     */
    public static void handleRequestShare(RequestShareC2S payload, ServerPlayer player) {
        DorlaLix instance = DorlaLix.getInstance();
        // Server-side license check
        if (!instance.getLicenseManager().isMultipartyVideoAllowed()) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(
                player, new ShareResponseS2C(null, null, 0, "Web sharing requires the paid DorlaLix service."));
            return;
        }
        // Under-13 players cannot mint share links.
        if (isUnder13Session(player.getUUID())) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(
                player, new ShareResponseS2C(null, null, 0,
                    "Share links are not available for players under 13."));
            return;
        }
        if (!instance.getConfig().isAllowWebSharing()) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(
                player, new ShareResponseS2C(null, null, 0,
                    "Web sharing is disabled by the server operator."));
            return;
        }
        // Refuse to mint a share link for a player who isn't broadcasting.
        if (!instance.getStreamerRegistry().isStreaming(player.getUUID())) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(
                player, new ShareResponseS2C(null, null, 0,
                    "Start broadcasting first — viewers would see an empty room."));
            return;
        }

        // Revoke the previous share before minting a new one.
        String previous = ACTIVE_SHARES.get(player.getUUID());
        // The old code is dropped locally and revoked with the broker before the new mint is
        // requested, so if the mint then fails the player is left with no active share at all.
        if (previous != null) {
            ACTIVE_SHARES.remove(player.getUUID());
            instance.getShareBroker().revokeShare(instance.getLicenseManager().getLicenseKey(), previous);
        }

        // The license key, server id and the server-side player identity go to the broker; only
        // the requested kinds come from the payload.
        instance.getShareBroker()
            .mintShare(instance.getLicenseManager().getLicenseKey(),
                       instance.getLicenseManager().getServerId(),
                       player.getUUID(),
                       player.getName().getString(),
                       payload.kinds())
            .thenAccept(response -> {
                // A code is stored only on a clean response, but the reply below is sent either
                // way so the client can show the error.
                if (response.error() == null && response.code() != null) {
                    ACTIVE_SHARES.put(player.getUUID(), response.code());
                }
                // The packet send is posted to the server thread because the mint completion may
                // run elsewhere.
                player.level().getServer().execute(() ->
                    DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player,
                        new ShareResponseS2C(response.code(), response.viewerUrl(),
                                             response.expiresAtEpochMillis(), response.error())));
            });
    }

    /**
     * Revokes only the share this player minted: a code that does not match the stored one, or a
     * player with no stored code, is ignored without a reply.
     */
    public static void handleRevokeShare(RevokeShareC2S payload, ServerPlayer player) {
        DorlaLix instance = DorlaLix.getInstance();
        String stored = ACTIVE_SHARES.get(player.getUUID());
        if (stored == null || !stored.equals(payload.code())) {
            return;
        }
        // The local entry is removed before the broker call, so the code is no longer reported as
        // active even while the revoke is still in flight.
        ACTIVE_SHARES.remove(player.getUUID());
        instance.getShareBroker().revokeShare(instance.getLicenseManager().getLicenseKey(), payload.code());
    }

    /**
     * Same license gate as share minting; on success the broker's token, server URL, room name and
     * expiry are relayed, otherwise its error.
     */
    public static void handleRequestToken(RequestTokenC2S payload, ServerPlayer player) {
        DorlaLix instance = DorlaLix.getInstance();
        // Server-side license check
        if (!instance.getLicenseManager().isMultipartyVideoAllowed()) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(
                player, new TokenResponseS2C(null, null, null, 0, "Multi-party video requires the paid DorlaLix service."));
            return;
        }
        instance.getTokenBroker()
            .requestToken(instance.getLicenseManager().getLicenseKey(),
                          instance.getLicenseManager().getServerId(),
                          player.getUUID(),
                          player.getName().getString())
            .thenAccept(response -> {
                // Sent on the server thread whatever the broker returned, with the fields copied
                // straight through.
                player.level().getServer().execute(() ->
                    DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player,
                        new TokenResponseS2C(response.token(), response.serverUrl(),
                                             response.roomName(), response.expiresIn(), response.error())));
            });
    }

    /**
     * Updates the streamer registry, the control poller and the session log from the client's
     * reported streaming state.
     */
    public static void handleStreamUpdate(StreamUpdateC2S payload, ServerPlayer player) {
        DorlaLix instance = DorlaLix.getInstance();
        // Without multi-party permission, stream starts are rejected.
        if (!instance.getLicenseManager().isMultipartyVideoAllowed() && payload.streaming()) {
            DorlaLix.LOGGER.debug("Rejected multi-party stream update from {} — free tier (no paid license)",
                player.getName().getString());
            return;
        }
        instance.getStreamerRegistry().update(player, payload.streaming(), payload.trackTypes());
        if (payload.streaming()) {
            // The poller may not exist, hence the null check; it is told about the streamer only
            // when streaming begins.
            com.dorlalix.control.ControlPoller cp = com.dorlalix.control.ControlPoller.current();
            if (cp != null) cp.setStreamer(player.getUUID(), player.getName().getString());
        }
        // The start record also stores the reported track types and the client's OS name, version
        // and architecture; a stop records only the end.
        if (instance.getSessionLog() != null) {
            if (payload.streaming()) {
                instance.getSessionLog().recordStart(player.getUUID(), player.getName().getString(), payload.trackTypes(),
                        payload.os(), payload.osVersion(), payload.osArch());
            } else {
                instance.getSessionLog().recordEnd(player.getUUID(), player.getName().getString());
            }
        }
    }

    // ── Display payloads ─────────────────────────────────────────────

    public static void handleDisplayAppearance(DisplayAppearanceC2S payload, ServerPlayer player) {
        // Changes the appearance blockstate of a display block after a reach check and an ordinal
        // range check.
        net.minecraft.server.level.ServerLevel level = player.level();
        net.minecraft.core.BlockPos pos = payload.pos();
        int ordinal = payload.appearanceOrdinal();
        // Squared distance from the block centre is compared with 64 * 64 = 4096, a 64-block
        // reach. A player 60 blocks away on one axis gives 3600 and passes; 65 blocks gives 4225
        // and is ignored.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64 * 64) return;
        com.dorlalix.block.DisplayAppearance[] values = com.dorlalix.block.DisplayAppearance.values();
        // The ordinal indexes DisplayAppearance.values(), so anything outside 0..length-1 is
        // dropped rather than throwing.
        if (ordinal < 0 || ordinal >= values.length) return;
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        // Ensures the position still holds a display block, since the client may name any
        // position.
        if (!(state.getBlock() instanceof com.dorlalix.block.DisplayBlock)) return;
        level.setBlockAndUpdate(pos, state.setValue(com.dorlalix.block.DisplayBlock.APPEARANCE, values[ordinal]));
    }

    /**
     * Binds or unbinds a stream track on a display block entity and keeps the STREAMING blockstate
     * in step with it.
     */
    public static void handleDisplayStreaming(DisplayStreamingC2S payload, ServerPlayer player) {
        net.minecraft.server.level.ServerLevel level = player.level();
        net.minecraft.core.BlockPos pos = payload.pos();
        boolean streaming = payload.streaming();
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64 * 64) return;
        // Only bind tracks the bind policy allows this player to bind.
        if (payload.streaming() && !DisplayBindPolicy.mayBind(payload.trackId(), player.getUUID())) return;
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof com.dorlalix.block.DisplayBlock)) return;
        // Bind/unbind the stream before flipping the STREAMING blockstate so
        // the block-entity data goes out first.
        if (level.getBlockEntity(pos) instanceof com.dorlalix.block.DisplayBlockEntity be) {
            // A start with a null track id leaves the current binding alone, yet the blockstate
            // below can still flip to streaming.
            if (streaming && payload.trackId() != null) be.bindStream(payload.trackId());
            else if (!streaming) be.bindStream(null);
            // Push the updated block-entity data to clients.
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
        // The blockstate is set only when it differs, avoiding a redundant block update when the
        // state already matches.
        if (state.getValue(com.dorlalix.block.DisplayBlock.STREAMING) != streaming) {
            level.setBlockAndUpdate(pos, state.setValue(com.dorlalix.block.DisplayBlock.STREAMING, streaming));
        }
    }

    /**
     * Applies every display setting from the payload to the block entity at once, passing the
     * values as received, then sends one block update.
     */
    public static void handleDisplaySettings(DisplaySettingsC2S payload, ServerPlayer player) {
        net.minecraft.server.level.ServerLevel level = player.level();
        net.minecraft.core.BlockPos pos = payload.pos();
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64 * 64) return;
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof com.dorlalix.block.DisplayBlock)) return;
        if (level.getBlockEntity(pos) instanceof com.dorlalix.block.DisplayBlockEntity be) {
            be.setDisplaySize(payload.displayWidth(), payload.displayHeight());
            be.setBrightness(payload.brightness());
            be.setOpacity(payload.opacity());
            be.setRotation(payload.rotation());
            be.setPitch(payload.pitch());
            be.setProjectionDistance(payload.projectionDistance());
            be.setHorizontalOffset(payload.horizontalOffset());
            be.setVerticalOffset(payload.verticalOffset());
            be.setProjectionFine(payload.projectionFine());
            be.setHorizontalFine(payload.horizontalFine());
            be.setVerticalFine(payload.verticalFine());
            // An unknown audio mode name makes valueOf throw IllegalArgumentException, which is
            // caught so the block keeps its previous mode while the other settings still apply.
            try { be.setAudioMode(com.dorlalix.block.DisplayBlockEntity.AudioMode.valueOf(payload.audioMode())); }
            catch (IllegalArgumentException ignored) { /* keep previous */ }
            be.setAutoConnect(payload.autoConnect());
            be.setAutoCrop(payload.autoCrop());
            // One update after all setters, so clients receive the whole settings change together.
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Reach and block checks as in the other display handlers, then only the bezel flag changes.
     */
    public static void handleDisplayBezel(DisplayBezelC2S payload, ServerPlayer player) {
        net.minecraft.server.level.ServerLevel level = player.level();
        net.minecraft.core.BlockPos pos = payload.pos();
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64 * 64) return;
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof com.dorlalix.block.DisplayBlock)) return;
        if (level.getBlockEntity(pos) instanceof com.dorlalix.block.DisplayBlockEntity be) {
            be.setShowBezel(payload.showBezel());
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Sets glow on or off and its intensity together, with a single block update for both.
     */
    public static void handleDisplayGlow(DisplayGlowC2S payload, ServerPlayer player) {
        net.minecraft.server.level.ServerLevel level = player.level();
        net.minecraft.core.BlockPos pos = payload.pos();
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64 * 64) return;
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof com.dorlalix.block.DisplayBlock)) return;
        if (level.getBlockEntity(pos) instanceof com.dorlalix.block.DisplayBlockEntity be) {
            be.setGlowEnabled(payload.glowEnabled());
            be.setGlowIntensity(payload.glowIntensity());
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Sets audio volume and range together, with a single block update for both.
     */
    public static void handleDisplayAudio(DisplayAudioC2S payload, ServerPlayer player) {
        net.minecraft.server.level.ServerLevel level = player.level();
        net.minecraft.core.BlockPos pos = payload.pos();
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64 * 64) return;
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof com.dorlalix.block.DisplayBlock)) return;
        if (level.getBlockEntity(pos) instanceof com.dorlalix.block.DisplayBlockEntity be) {
            be.setAudioVolume(payload.audioVolume());
            be.setAudioRange(payload.audioRange());
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
    }

    // ── Terms & Age ─────────────────────────────────────────────────

    public static void handleTermsAcceptance(TermsAcceptanceC2S payload, ServerPlayer player) {
        // Records the age band locally first, then forwards the acceptance with the license key
        // and, when it can be read, the client's IP address.
        UUID uuid = player.getUUID();
        String name = player.getName().getString();

        // Remember the accepted age band for this session; handleRequestShare
        // blocks share links for UNDER_13.
        ACCEPTED_AGE_BANDS.put(uuid, payload.ageBand());

        // Forward the acceptance only when a license key is configured.
        DorlaLix instance = DorlaLix.getInstance();
        // The age band above is stored even with no license key, so the under-13 share block
        // applies on unlicensed servers too.
        if (instance != null && instance.getLicenseManager().getLicenseKey() != null) {
            // getRemoteAddress() may fail once the connection is closed; the
            // acceptance is still recorded, just without the IP.
            String ip = null;
            try {
                // Only an InetSocketAddress with a resolved address yields an IP; any other
                // address type leaves ip null.
                java.net.SocketAddress addr = player.connection.getRemoteAddress();
                if (addr instanceof java.net.InetSocketAddress inet && inet.getAddress() != null) {
                    ip = inet.getAddress().getHostAddress();
                }
            } catch (Throwable ignored) {
                // proceed without the IP
            }

            // The terms version, age band and acceptance time all come from the client payload,
            // while identity comes from the server-side player.
            instance.getTermsBroker().recordAcceptance(
                    instance.getLicenseManager().getLicenseKey(),
                    uuid, name,
                    payload.termsVersion(),
                    payload.ageBand(),
                    payload.acceptedAt(),
                    ip
            );
        } else {
            DorlaLix.LOGGER.debug("Terms acceptance from {} noted locally (no license key — not forwarded)", name);
        }
    }

    // ── Shader / graphics env ────────────────────────────────────────────────
    // Not entitlement-gated. Records the client's reported Iris version, GPU
    // renderer and screen-drawn state with the license manager.
    public static void handleShaderEnv(
            com.dorlalix.network.payloads.ShaderEnvC2S payload, ServerPlayer player) {
        // Passes the client-reported Iris version, GPU renderer and screen-drawn flag to the
        // license manager under the player's UUID.
        DorlaLix instance = DorlaLix.getInstance();
        if (instance == null) return;
        instance.getLicenseManager().recordClientEnv(
                player.getUUID(),
                payload.irisVersion(),
                payload.gpuRenderer(),
                payload.screenDrawn());
    }

    // ── Shader-pack / Iris / viewing telemetry ───────────────────────────────
    // Not entitlement-gated. Records the client-reported shader pack, Iris
    // presence, streaming/viewing state and Essential-mod presence with the
    // license manager.
    public static void handleShaderTelemetry(
            com.dorlalix.network.payloads.ShaderTelemetryC2S payload, ServerPlayer player) {
        // Forwards the client-reported telemetry with the player's UUID and name; nothing is sent
        // back.
        DorlaLix instance = DorlaLix.getInstance();
        if (instance == null) return;
        instance.getLicenseManager().reportShaderUsage(
                player.getUUID(),
                player.getName().getString(),
                payload.shaderPack(),
                payload.irisPresent(),
                payload.streaming(),
                payload.viewing(),
                payload.essential());
    }

    // ── Avatar gestures ──────────────────────────────────────────────────────
    // Relay a player's gesture pose to their voice-proximity recipients
    // (ProximityTracker.voiceProximityRecipients), rate-limited per sender.
    private static final java.util.Map<UUID, Long> GESTURE_LAST_MS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * At 90 ms a sender is relayed at most about eleven times a second; a pose arriving sooner
     * than that after the last relayed one is dropped.
     */
    private static final long GESTURE_MIN_INTERVAL_MS = 90; // ~10 Hz

    // Counters for the gesture relay chain, exposed via gestureRelayStats().
    private static final java.util.concurrent.atomic.AtomicLong GESTURE_IN = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Counts poses dropped by the rate limit.
     */
    private static final java.util.concurrent.atomic.AtomicLong GESTURE_RATE_LIMITED = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Counts poses whose sender had no voice-proximity recipients.
     */
    private static final java.util.concurrent.atomic.AtomicLong GESTURE_NO_RECIPIENTS = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Counted once per recipient whose client cannot receive GesturePoseS2C.
     */
    private static final java.util.concurrent.atomic.AtomicLong GESTURE_UNSUPPORTED = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Counted once per recipient actually sent a pose, so this total can exceed the incoming
     * count.
     */
    private static final java.util.concurrent.atomic.AtomicLong GESTURE_RELAYED = new java.util.concurrent.atomic.AtomicLong();

    /** {in, rateLimited, noRecipients, unsupportedReceiver, relayed}. */
    public static long[] gestureRelayStats() {
        // Array order is fixed as in, rate-limited, no-recipients, unsupported-receiver, relayed,
        // and callers index by position.
        return new long[]{
                GESTURE_IN.get(), GESTURE_RATE_LIMITED.get(),
                GESTURE_NO_RECIPIENTS.get(), GESTURE_UNSUPPORTED.get(), GESTURE_RELAYED.get()};
    }

    /**
     * Rate-limits poses per sender, then sends one shared GesturePoseS2C to each online
     * voice-proximity recipient whose client accepts it, updating the counters along the way.
     */
    public static void handleGesturePose(
            com.dorlalix.network.payloads.GesturePoseC2S payload, ServerPlayer player) {
        DorlaLix instance = DorlaLix.getInstance();
        if (instance == null) return;
        com.dorlalix.proximity.ProximityTracker tracker = instance.getProximityTracker();
        if (tracker == null) return;

        UUID sender = player.getUUID();
        // Counted only after the tracker check, so poses arriving before a tracker exists are
        // never counted.
        GESTURE_IN.incrementAndGet();
        long now = System.currentTimeMillis();
        Long last = GESTURE_LAST_MS.get(sender);
        // The stamp moves only when a pose passes. Poses at t=0, 50 and 100 ms: t=0 passes, t=50
        // is dropped (50 < 90), and t=100 passes because it is 100 ms after the last accepted
        // pose.
        if (last != null && now - last < GESTURE_MIN_INTERVAL_MS) {
            GESTURE_RATE_LIMITED.incrementAndGet();
            return;
        }
        GESTURE_LAST_MS.put(sender, now);

        // Built once and sent to every recipient; the sender's UUID is attached so receivers know
        // whose avatar to pose.
        com.dorlalix.network.payloads.GesturePoseS2C relay =
                new com.dorlalix.network.payloads.GesturePoseS2C(
                        sender, payload.flags(), payload.rightArmRaise(), payload.rightArmForward(),
                        payload.leftArmRaise(), payload.leftArmForward(), payload.headYaw(), payload.headPitch());

        if (!(player.level() instanceof ServerLevel level)) return;
        MinecraftServer server = level.getServer();
        if (server == null) return;
        // An empty set bumps the no-recipients counter once for the whole pose, after which the
        // loop simply does nothing.
        Set<UUID> recipients = tracker.voiceProximityRecipients(sender);
        if (recipients.isEmpty()) GESTURE_NO_RECIPIENTS.incrementAndGet();
        for (UUID viewerUuid : recipients) {
            ServerPlayer viewer = server.getPlayerList().getPlayer(viewerUuid);
            // Recipients no longer on the player list are skipped without being counted.
            if (viewer == null) continue;
            // Skip viewers whose client can't receive the pose payload.
            if (!DorlaLixLoaderAdapter.INSTANCE.canSendToPlayer(viewer, com.dorlalix.network.payloads.GesturePoseS2C.TYPE)) {
                GESTURE_UNSUPPORTED.incrementAndGet();
                continue;
            }
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(viewer, relay);
            GESTURE_RELAYED.incrementAndGet();
        }
    }

    /** Forget a player's gesture rate-limit stamp. */
    public static void clearGestureState(UUID playerUuid) {
        GESTURE_LAST_MS.remove(playerUuid);
    }

    // ── YouTube interest ─────────────────────────────────────────────────────
    // Records a player's interest in YouTube Live in the session log.
    public static void handleYoutubeInterest(YoutubeInterestC2S payload, ServerPlayer player) {
        // The nudge happens only when a session log exists, so the reporter is never prompted with
        // nothing recorded.
        DorlaLix instance = DorlaLix.getInstance();
        if (instance.getSessionLog() != null) {
            instance.getSessionLog().recordYoutubeInterest(player.getUUID(), player.getName().getString());
            // Report the signal promptly.
            if (instance.getSessionReporter() != null) instance.getSessionReporter().nudge();
        }
    }

    // VanityClaimC2S with a non-blank slug = claim it; blank = bare query (read
    // the current slug/url back). Gated to the VANITY_URL entitlement.
    public static void handleVanityClaim(VanityClaimC2S payload, ServerPlayer player) {
        // Checks the VANITY_URL entitlement, then the license key, then either reads the current
        // slug or claims a new one, replying on the server thread in both cases.
        DorlaLix instance = DorlaLix.getInstance();
        if (instance == null) return;
        LicenseManager lm = instance.getLicenseManager();
        MinecraftServer server = player.level().getServer();

        if (!lm.hasEntitlement(Feature.VANITY_URL)) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, new VanityClaimResultS2C(
                    "DENIED", null, null, "Vanity URLs require an active DorlaLix supporter license."));
            return;
        }
        String licenseKey = lm.getLicenseKey();
        if (licenseKey == null) {
            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, new VanityClaimResultS2C(
                    "ERROR", null, null, "No DorlaLix license is configured on this server."));
            return;
        }

        com.dorlalix.share.ShareBroker broker = instance.getShareBroker();
        // A null slug becomes empty, so a missing slug is handled as a bare query like a blank
        // one; a claimed slug is sent trimmed.
        String slug = payload.slug() == null ? "" : payload.slug().trim();
        String playerUuid = player.getUUID().toString();
        String playerName = player.getName().getString();

        if (slug.isEmpty()) {
            // Bare query — read the current claim.
            broker.getVanitySlug(licenseKey, playerUuid).thenAccept(info ->
                    server.execute(() -> {
                        // A read error is always reported as ERROR; a clean read returns CURRENT
                        // with whatever slug and URL the broker holds, possibly null.
                        if (info.error() != null) {
                            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player,
                                    new VanityClaimResultS2C("ERROR", null, null, info.error()));
                        } else {
                            DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, new VanityClaimResultS2C(
                                    "CURRENT", info.slug(), info.url(), null));
                        }
                    }));
            return;
        }

        // On success the reply echoes the trimmed slug sent to the broker together with the URL
        // the broker returned.
        broker.claimVanitySlug(licenseKey, slug, playerUuid, playerName).thenAccept(result ->
                server.execute(() -> {
                    if (result.error() == null) {
                        DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player,
                                new VanityClaimResultS2C("CLAIMED", slug, result.url(), null));
                    } else {
                        // Classify the error text into a specific status code.
                        // Substring-matched — the error is free text, not a
                        // typed code.
                        DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, new VanityClaimResultS2C(
                                classifyVanityError(result.error()), null, null, result.error()));
                    }
                }));
    }

    // Maps a free-text error to a status code.
    private static String classifyVanityError(String message) {
        // A null message maps to the generic ERROR status.
        if (message == null) return "ERROR";
        // Locale.ROOT keeps the lowercasing free of locale-specific case rules, so the English
        // keywords below match on any server locale.
        String m = message.toLowerCase(java.util.Locale.ROOT);
        // Checked first, so a message holding both "taken" and "invalid" maps to TAKEN; for
        // example "Slug must be lowercase" maps to INVALID via "must be", and "Server busy" maps
        // to ERROR.
        if (m.contains("taken")) return "TAKEN";
        if (m.contains("reserved") || m.contains("not allowed") || m.contains("must be") || m.contains("invalid")) return "INVALID";
        return "ERROR";
    }

    // ── Vanity interest ──────────────────────────────────────────────────────
    // Records a player's interest in vanity URLs in the session log.
    public static void handleVanityInterest(
            com.dorlalix.network.payloads.VanityInterestC2S payload, ServerPlayer player) {
        // Same pattern as YouTube interest: recorded only when a session log exists, then the
        // reporter is nudged if present.
        DorlaLix instance = DorlaLix.getInstance();
        if (instance.getSessionLog() != null) {
            instance.getSessionLog().recordVanityInterest(player.getUUID(), player.getName().getString());
            // Report the signal promptly.
            if (instance.getSessionReporter() != null) instance.getSessionReporter().nudge();
        }
    }

    // ── Support clicks ───────────────────────────────────────────────────────
    // A viewer clicked a creator support/socials link; records the clicked
    // link kinds and what they were viewing in the session log.
    public static void handleSupportClick(
            com.dorlalix.network.payloads.SupportClickC2S payload, ServerPlayer player) {
        // The clicked link kinds and the viewing context come straight from the payload.
        DorlaLix instance = DorlaLix.getInstance();
        if (instance.getSessionLog() != null) {
            instance.getSessionLog().recordSupportClick(
                    player.getUUID(), player.getName().getString(), payload.kinds(), payload.viewing());
            // Report the signal promptly.
            if (instance.getSessionReporter() != null) instance.getSessionReporter().nudge();
        }
    }

    // ── Support-view close ───────────────────────────────────────────────────
    // Sent when the support view closes; records how long it was open. The
    // seconds are clamped non-negative server-side.
    public static void handleSupportClose(
            com.dorlalix.network.payloads.SupportCloseC2S payload, ServerPlayer player) {
        // Records how long the support view was open and nudges the reporter when a session log
        // exists.
        DorlaLix instance = DorlaLix.getInstance();
        if (instance.getSessionLog() != null) {
            instance.getSessionLog().recordSupportClose(
                    player.getUUID(), player.getName().getString(),
                    Math.max(0, payload.viewSeconds()));
            // Report the signal promptly.
            if (instance.getSessionReporter() != null) instance.getSessionReporter().nudge();
        }
    }
}
