/*
 * Wires up the mod's server-side services and drives them from loader lifecycle events. init
 * builds every service once and sets the static instance. onServerStarted then picks local mirror
 * mode for non-dedicated servers, or starts licensing otherwise, and installs license callbacks
 * that broadcast chat lines and payloads to online players. onServerTick runs periodic work on
 * multiples of the tick counter and promotes a local world to licensed, backend-backed mode once
 * it is published or hosts more than one real player. onPlayerDisconnect clears per-player state
 * across the networking, share, session, proximity and voice services.
 */
package com.dorlalix;

import com.mojang.brigadier.CommandDispatcher;
import com.dorlalix.block.DisplayBlockRegistration;
import com.dorlalix.command.DorlaLixCommand;
import com.dorlalix.config.LicenseStore;
import com.dorlalix.config.DorlaLixConfig;
import com.dorlalix.control.ControlPoller;
import com.dorlalix.license.LicenseManager;
import com.dorlalix.license.LicenseValidator;
import com.dorlalix.network.DorlaLixNetworking;
import com.dorlalix.proximity.ProximityTracker;
import com.dorlalix.proximity.StreamerRegistry;
import com.dorlalix.session.SessionLog;
import com.dorlalix.session.SessionLogStore;
import com.dorlalix.session.SessionReporter;
import com.dorlalix.share.ShareBroker;
import com.dorlalix.terms.TermsBroker;
import com.dorlalix.token.TokenBroker;
import com.dorlalix.voice.server.VoiceRelay;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common server-side entry point for all loaders.
 * Manages lifecycle of all services and coordinates events.
 */
public class DorlaLix {

    public static final Logger LOGGER = LoggerFactory.getLogger("dorlalix");
    /**
     * Assigned in init; getInstance returns null until init has run.
     */
    private static DorlaLix instance;

    private DorlaLixConfig config;
    private LicenseManager licenseManager;
    private TokenBroker tokenBroker;
    private ShareBroker shareBroker;
    private TermsBroker termsBroker;
    private StreamerRegistry streamerRegistry;
    private ProximityTracker proximityTracker;
    private SessionLog sessionLog;
    private SessionReporter sessionReporter;
    private VoiceRelay voiceRelay;
    private ControlPoller controlPoller;

    /**
     * Incremented once per server tick; periodic work fires when it is a multiple of TICK_INTERVAL
     * (20), 200 or 1200.
     */
    private int tickCounter = 0;

    /** Whether we're in single-player (local mirror mode) */
    private boolean localMirrorMode = false;

    /** True after the world becomes shared until the handshake state is pushed to players. */
    private boolean lanHandshakeRefreshPending = false;

    /**
     * Construction order follows dependencies: one validator is shared by the license manager and
     * session reporter, and one session store by the log and the reporter. Services are started
     * later, in onServerStarted and startBackendServices.
     */
    public void init() {
        instance = this;
        LOGGER.info("Initializing DorlaLix...");

        config = DorlaLixConfig.load();

        LicenseStore store = new LicenseStore();
        LicenseValidator validator = new LicenseValidator(config.getApiUrl());
        licenseManager = new LicenseManager(store, validator);

        tokenBroker = new TokenBroker(config.getApiUrl());
        shareBroker = new ShareBroker(config.getApiUrl());
        termsBroker = new TermsBroker(config.getApiUrl());
        streamerRegistry = new StreamerRegistry();
        proximityTracker = new ProximityTracker(streamerRegistry, config.getProximityRange());
        SessionLogStore sessionStore = new SessionLogStore();
        sessionLog = new SessionLog(sessionStore);
        sessionReporter = new SessionReporter(sessionStore, validator, licenseManager);
        voiceRelay = new VoiceRelay(config);
        controlPoller = new ControlPoller(config, licenseManager);

        DisplayBlockRegistration.initialize();

        LOGGER.info("DorlaLix initialized");
    }

    public void onServerStarted(MinecraftServer server) {
        // Integrated single-player servers are not dedicated, so they begin in mirror mode; a
        // dedicated server goes straight to licensing with its bound IP, or "localhost" when none
        // is set.
        localMirrorMode = !server.isDedicatedServer();

        if (localMirrorMode) {
            LOGGER.info("[DorlaLix] Single-player world — local mirror mode (no licensing, no backend)");
            licenseManager.enterLocalMode();
        } else {
            String ip = server.getLocalIp() != null ? server.getLocalIp() : "localhost";
            int port = server.getPort();
            licenseManager.initialize(ip, port);
        }

        // Every license callback below wraps its work in server.execute, so the player list is
        // read and packets are sent on the server thread.
        licenseManager.setOnEntitlementsChanged(() ->
            server.execute(() -> {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    DorlaLixNetworking.sendEntitlements(player);
                }
            })
        );

        licenseManager.setOnTrialThresholdCrossed(thresholdMinutes -> server.execute(() -> {
            // Example: 90 gives "1h 30m", 120 gives "2 hours", 60 gives "1 hour", 30 gives "30
            // minutes".
            int hours = thresholdMinutes / 60;
            int mins = thresholdMinutes % 60;
            String span = hours > 0
                ? (mins > 0 ? hours + "h " + mins + "m" : hours + " hour" + (hours == 1 ? "" : "s"))
                : mins + " minutes";
            String line = "§e[DorlaLix] Trial: about " + span + " of streaming time remaining."
                + (thresholdMinutes <= 120 ? " §7Need more? Open the menu (') and choose §fRequest more hours§7." : "");
            LOGGER.warn("[DorlaLix] Trial balance crossed {} minutes remaining", thresholdMinutes);

            // One payload is built per crossing and shared by all players; a null estimate or
            // total is sent as 0.0.
            com.dorlalix.network.payloads.TrialStatusS2C payload =
                new com.dorlalix.network.payloads.TrialStatusS2C(
                    licenseManager.getEstimatedTrialMinutesRemaining() != null
                        ? licenseManager.getEstimatedTrialMinutesRemaining() : 0.0,
                    licenseManager.getTrialMinutesTotal() != null
                        ? licenseManager.getTrialMinutesTotal() : 0.0,
                    licenseManager.isExtensionRequestPending()
                );
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal(line));
                // Only clients able to receive TrialStatusS2C get the payload; every player still
                // gets the chat line.
                if (com.dorlalix.loader.DorlaLixLoaderAdapter.INSTANCE
                        .canSendToPlayer(player, com.dorlalix.network.payloads.TrialStatusS2C.TYPE)) {
                    com.dorlalix.loader.DorlaLixLoaderAdapter.INSTANCE
                        .sendToPlayer(player, payload);
                }
            }
        }));

        licenseManager.setOnExtensionResolved(resolutions -> server.execute(() -> {
            // Read once before the loop, so every resolution in the batch reports the same
            // remaining balance.
            Double remaining = licenseManager.getEstimatedTrialMinutesRemaining();
            for (com.dorlalix.license.LicenseValidator.ExtensionResolution resolution : resolutions) {
                String line;
                // Any status other than exactly "granted" takes the not-approved branch.
                if ("granted".equals(resolution.status())) {
                    String granted = formatMinutesSpan(
                        resolution.grantedMinutes() != null ? resolution.grantedMinutes() : 0.0);
                    String left = remaining != null ? formatMinutesSpan(remaining) : null;
                    line = "§a[DorlaLix] Trial extension approved: +" + granted
                        + (left != null ? " — " + left + " of streaming time left." : ".");
                    LOGGER.info("[DorlaLix] Extension granted: +{} min", resolution.grantedMinutes());
                } else {
                    line = "§7[DorlaLix] The trial extension request was not approved this time.";
                    LOGGER.info("[DorlaLix] Extension request denied");
                }

                String messageLine = null;
                // The provider message is relayed only when non-blank, attributed to the
                // resolver's name or to a generic provider label when the name is blank.
                if (resolution.providerMessage() != null && !resolution.providerMessage().isBlank()) {
                    String from = resolution.resolverName() != null && !resolution.resolverName().isBlank()
                        ? resolution.resolverName() : "the DorlaLix provider";
                    messageLine = "§7Msg from §f" + from + "§7: §f" + resolution.providerMessage();
                }

                com.dorlalix.network.payloads.TrialStatusS2C trialPayload =
                    new com.dorlalix.network.payloads.TrialStatusS2C(
                        remaining != null ? remaining : 0.0,
                        licenseManager.getTrialMinutesTotal() != null
                            ? licenseManager.getTrialMinutesTotal() : 0.0,
                        licenseManager.isExtensionRequestPending()
                    );
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    player.sendSystemMessage(net.minecraft.network.chat.Component.literal(line));
                    if (messageLine != null) {
                        player.sendSystemMessage(net.minecraft.network.chat.Component.literal(messageLine));
                    }
                    if (com.dorlalix.loader.DorlaLixLoaderAdapter.INSTANCE
                            .canSendToPlayer(player, com.dorlalix.network.payloads.TrialStatusS2C.TYPE)) {
                        com.dorlalix.loader.DorlaLixLoaderAdapter.INSTANCE
                            .sendToPlayer(player, trialPayload);
                    }
                }
            }
        }));

        // On lapse every registered streamer is dropped, clients that can receive LicenseStatusS2C
        // are told, and entitlements are re-sent to all players.
        licenseManager.setOnLicenseInvalidated(() -> server.execute(() -> {
            LOGGER.warn("Paid license lapsed — pausing multi-party video (voice + solo capture stay free)");
            streamerRegistry.clearAll();
            com.dorlalix.network.payloads.LicenseStatusS2C payload =
                new com.dorlalix.network.payloads.LicenseStatusS2C(false,
                    "Multi-party video has ended on this server — voice and solo capture continue.");
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (com.dorlalix.loader.DorlaLixLoaderAdapter.INSTANCE
                        .canSendToPlayer(player, com.dorlalix.network.payloads.LicenseStatusS2C.TYPE)) {
                    com.dorlalix.loader.DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(player, payload);
                }
                DorlaLixNetworking.sendEntitlements(player);
            }
        }));

        // Backend services start only outside mirror mode; the voice relay starts in both modes.
        if (!localMirrorMode) {
            startBackendServices(server);
        }

        if (voiceRelay != null) {
            voiceRelay.start();
        }

        LOGGER.info("DorlaLix ready — license state: {}", licenseManager.getState());
    }

    private void startBackendServices(MinecraftServer server) {
        // The update check runs asynchronously; exceptionally turns any failure into null, so a
        // failed check only skips the outdated warning.
        licenseManager.getValidator()
            .checkForUpdates(DorlaLixConstants.MOD_VERSION, DorlaLixConstants.MINECRAFT_VERSION)
            .thenAccept(response -> {
                // The warning fires only when the reported version compares strictly newer than
                // MOD_VERSION under isNewerVersion.
                if (response.latestVersion() != null
                        && isNewerVersion(response.latestVersion(), DorlaLixConstants.MOD_VERSION)) {
                    LOGGER.warn("[DorlaLix] DorlaLix {} is outdated; {} is available.",
                        DorlaLixConstants.MOD_VERSION, response.latestVersion());
                    if (response.releaseUrl() != null) {
                        LOGGER.warn("[DorlaLix] Update via your mod store, or see {}",
                            response.releaseUrl());
                    }
                }
            }).exceptionally(e -> null);

        // Reached from onServerStarted on a dedicated server, or from onWorldShared, which runs at
        // most once per mirror-mode session because it clears localMirrorMode.
        sessionReporter.start();
        if (controlPoller != null) {
            controlPoller.start(server);
        }
    }

    /**
     * True when the world is published (e.g. Open to LAN) or more than one
     * real player is connected.
     */
    private boolean isWorldShared(MinecraftServer server) {
        // isPublished is true once the world has been opened to LAN.
        if (server.isPublished()) return true;
        // Count only exact ServerPlayer instances; subclasses (e.g. fake players) are ignored.
        int realPlayers = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // The exact class check means a subclass instance never counts toward the two-player
            // threshold.
            if (player.getClass() == ServerPlayer.class) realPlayers++;
        }
        return realPlayers > 1;
    }

    /** Transition from the free local mirror to the shared, backend-backed mode. */
    private void onWorldShared(MinecraftServer server) {
        // Cleared first so the tick-time promotion check cannot trigger this method a second time.
        localMirrorMode = false;
        LOGGER.info("[DorlaLix] World shared (LAN or hosted session) — leaving local mirror mode, initializing licensing");
        String ip = server.getLocalIp() != null ? server.getLocalIp() : "localhost";
        // The host UUID is set before initialize so licensing starts with it; on reflection
        // failure it is null.
        licenseManager.setHostUuid(hostProfileUuid(server.getSingleplayerProfile()));
        licenseManager.initialize(ip, server.getPort());
        startBackendServices(server);
        // Re-push the license handshake state to clients once licensing has initialized.
        lanHandshakeRefreshPending = true;
    }

    /** Reads the host's profile UUID from a singleplayer GameProfile, reflectively
     *  so it works with either accessor name (getId() or id()). */
    private static String hostProfileUuid(com.mojang.authlib.GameProfile profile) {
        if (profile == null) return null;
        // getId is tried before id; the first accessor that exists and returns non-null wins,
        // otherwise the result is null.
        for (String method : new String[] {"getId", "id"}) {
            try {
                Object id = com.mojang.authlib.GameProfile.class.getMethod(method).invoke(profile);
                if (id != null) return id.toString();
            } catch (ReflectiveOperationException ignored) {
                // try the next accessor name
            }
        }
        return null;
    }

    public void onServerStopping(MinecraftServer server) {
        // Each service is null-checked, so stopping is harmless if init never ran.
        if (sessionReporter != null) sessionReporter.stop();
        if (voiceRelay != null) voiceRelay.stop();
        if (controlPoller != null) controlPoller.stop();
    }

    public void onServerTick(MinecraftServer server) {
        tickCounter++;

        // With TICK_INTERVAL at 20, proximity and voice timeouts are swept once per second at the
        // standard 20 ticks per second.
        if (tickCounter % DorlaLixConstants.TICK_INTERVAL == 0) {
            proximityTracker.tick(server);
            if (voiceRelay != null) voiceRelay.sweepTimeouts();
        }

        // Local-mirror world became shareable (Open to LAN, or a hosted session):
        // promote to the licensed, backend-backed mode.
        if (tickCounter % DorlaLixConstants.TICK_INTERVAL == 0 && localMirrorMode && isWorldShared(server)) {
            // Promotion is checked on the same 20-tick boundary after the proximity pass.
            onWorldShared(server);
        }

        // Re-push license state once the license manager has left UNINITIALIZED.
        if (lanHandshakeRefreshPending && !localMirrorMode && tickCounter % DorlaLixConstants.TICK_INTERVAL == 0
                && licenseManager.getState() != com.dorlalix.license.LicenseState.UNINITIALIZED) {
            // Cleared before the push so the handshake is re-sent once, on the first 20-tick
            // boundary after the state leaves UNINITIALIZED.
            lanHandshakeRefreshPending = false;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                DorlaLixNetworking.sendLicenseHandshakeState(player);
            }
        }

        if (!localMirrorMode) {
            // Every 1200 ticks (one minute at 20 ticks per second), the trial estimate is advanced
            // using the count of streamers who have viewers.
            if (tickCounter % 1200 == 0) {
                licenseManager.tickTrialEstimate(proximityTracker.getStreamersWithViewersCount(), 1.0);
            }
            if (tickCounter % 200 == 0) {
                // Every 200 ticks (ten seconds), the license manager gets the current
                // active-streamer and player counts.
                int players = server.getPlayerList().getPlayerCount();
                licenseManager.periodicValidation(streamerRegistry.getActiveCount(), players);
            }
        }
    }

    public void onPlayerDisconnect(ServerPlayer player) {
        // An open share is unregistered locally first, then revoked through the broker under the
        // current license key.
        String code = DorlaLixNetworking.getActiveShareCode(player.getUUID());
        if (code != null) {
            DorlaLixNetworking.clearActiveShare(player.getUUID());
            shareBroker.revokeShare(licenseManager.getLicenseKey(), code);
        }
        if (sessionLog != null) {
            sessionLog.recordDisconnect(player.getUUID(), player.getName().getString());
        }
        // Per-player entries are dropped from every service, so a rejoining player starts with
        // fresh proximity, gesture, voice, age-band and debounce state.
        streamerRegistry.remove(player.getUUID());
        DorlaLixNetworking.clearGestureState(player.getUUID());
        proximityTracker.removePlayer(player.getUUID());
        if (voiceRelay != null) voiceRelay.onPlayerDisconnect(player.getUUID());
        DorlaLixNetworking.clearAcceptedAgeBand(player.getUUID());
        DorlaLixNetworking.clearExtensionDebounce(player.getUUID());
    }

    public void onRegisterCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        DorlaLixCommand.register(dispatcher);
    }

    public static DorlaLix getInstance() { return instance; }

    private static String formatMinutesSpan(double minutes) {
        // Negative input clamps to zero. Example: 89.6 rounds to 90 and gives "1h 30m", 120 gives
        // "2h", 45 gives "45m".
        int total = (int) Math.max(0, Math.round(minutes));
        int h = total / 60;
        int m = total % 60;
        if (h == 0) return m + "m";
        if (m == 0) return h + "h";
        return h + "h " + m + "m";
    }

    private static boolean isNewerVersion(String candidate, String current) {
        // Compares numeric dot-separated parts left to right, treating missing parts as 0.
        // Example: "0.22.0" vs "0.21.2" returns true at the second part, and "1.0" vs "1.0.0"
        // returns false.
        String[] candidateParts = candidate.split("\\.");
        String[] currentParts = current.split("\\.");
        int len = Math.max(candidateParts.length, currentParts.length);
        for (int i = 0; i < len; i++) {
            int va = i < candidateParts.length ? parseOrZero(candidateParts[i]) : 0;
            int vb = i < currentParts.length ? parseOrZero(currentParts[i]) : 0;
            if (va != vb) return va > vb;
        }
        return false;
    }

    private static int parseOrZero(String s) {
        // Drops everything from the first non-digit on, so "3-beta" parses as 3; a part left
        // empty, such as "beta", throws and yields 0.
        try { return Integer.parseInt(s.replaceAll("\\D.*$", "")); }
        catch (NumberFormatException e) { return 0; }
    }

    public DorlaLixConfig getConfig() { return config; }
    public LicenseManager getLicenseManager() { return licenseManager; }
    public boolean isLocalMirrorMode() { return localMirrorMode; }
    public TokenBroker getTokenBroker() { return tokenBroker; }
    public ShareBroker getShareBroker() { return shareBroker; }
    public TermsBroker getTermsBroker() { return termsBroker; }
    public StreamerRegistry getStreamerRegistry() { return streamerRegistry; }
    public ProximityTracker getProximityTracker() { return proximityTracker; }
    public SessionLog getSessionLog() { return sessionLog; }
    public SessionReporter getSessionReporter() { return sessionReporter; }
    public VoiceRelay getVoiceRelay() { return voiceRelay; }
}
