package com.dorlalix.client;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.client.capture.NativeDownloader;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.gesture.GestureController;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.client.render.SelfViewOverlay;
import com.dorlalix.client.render.StreamGlTexture;
import com.dorlalix.client.render.StreamIndicatorOverlay;
import com.dorlalix.client.render.StreamTextureManager;
import com.dorlalix.client.update.UpdateState;
import com.dorlalix.client.update.UpdateToastNotifier;
import com.dorlalix.client.voice.VoiceClientManager;
import com.dorlalix.config.DorlaLixConfig;
import com.dorlalix.license.LicenseValidator;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DorlaLixClient {

	public static final Logger LOGGER = LoggerFactory.getLogger("DorlaLix Client");

	/**
	 * Client-side initialization.
	 */
	public static void clientInit() {
		LOGGER.info("DorlaLix Client initializing...");

		// Validate JAR platform matches runtime platform
		checkPlatformMismatch();

		// Load client config (display block defaults, etc.)
		DorlaLixClientConfig.load();

		// Update check: populates UpdateState so UpdateToastNotifier has data to read.
		triggerUpdateCheck();

		// Register block entity renderer for display blocks
		DisplayBlockSetup.registerRenderers();

		LOGGER.info("DorlaLix Client initialized.");
	}

	/**
	 * Per-tick client work: key bindings, media tick, display block sync,
	 * shader telemetry, the multiparty gate and the handshake timeout check.
	 */
	public static void onClientTick(Minecraft client) {
		// Order matters: media ticks before the streaming sync and gate, so they read the
		// connection state from this tick.
		DorlaLixKeyBindings.handleTick(client);

		DorlaLixMedia.tick();

		// Sync display block streaming state with server — clears stale
		// entries that the server missed
		DisplayBlockStreamingSync.tick(client);

		// Render-telemetry: sample shader-pack + viewer-presence state
		// every few seconds and publish to the server when it changes.
		ShaderTelemetryClient.tick();

		// Multiparty lazy gate — lane detach grace + deferred
		// share request mint.
		MultipartyGate.tick();

		// Handshake timeout: if the server never replies (mod not
		// installed), log a warning.
		if (client.level != null) {
			long currentTick = client.level.getGameTime();
			if (DorlaLixClientState.checkHandshakeTimeout(currentTick)) {
				// The logged 5 seconds is a fixed number in the message; the real timeout comes
				// from checkHandshakeTimeout.
				LOGGER.warn("[Handshake] Timed out waiting for server response ({}s)", 5);
				LOGGER.warn("[Handshake] Server may not have DorlaLix mod installed");
			}
		}
	}

	/**
	 * Client disconnect cleanup.
	 * Disconnects media and clears cached client state so a reconnect
	 * starts clean. Also frees per-track textures on the render thread.
	 */
	public static void onClientDisconnect() {
		LOGGER.info("Disconnected from server — cleaning up DorlaLix");

		// Media is disconnected before client state is reset, so teardown still sees the old
		// session.
		DorlaLixMedia.disconnect();

		VoiceClientManager.reset();
		DorlaLixClientState.reset();

		DisplayBlockStreamingSync.reset();
		ShaderTelemetryClient.reset();
		MultipartyGate.reset();

		// Texture and GL cache cleanup is sent to the main thread because GL resources must be
		// freed on the render thread.
		Minecraft.getInstance().execute(() -> {
			StreamTextureManager.cleanup();
			StreamGlTexture.clearCache();
		});
	}

	/**
	 * Per-frame video layer: polls and flushes incoming video frames.
	 */
	public static void pollVideoLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		DorlaLixMedia.pollAndFlushVideo();
	}

	/**
	 * Per-frame overlay layer: draws the stream indicator and self-view
	 * overlays while streaming, viewing, the mic is active or gestures
	 * are enabled.
	 */
	public static void renderOverlaysLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		boolean micActive = VoiceClientManager.getMicState()
				!= VoiceClientManager.MicState.OFF;
		boolean gestureActive = GestureController.isEnabled();
		// Overlays are skipped only when none of streaming, viewing, mic or gestures is active.
		if (!DorlaLixClientState.isStreaming()
				&& DorlaLixClientState.getVisibleStreamerCount() == 0
				&& !micActive
				&& !gestureActive) {
			return;
		}

		StreamIndicatorOverlay.render(graphics);
		SelfViewOverlay.render(graphics);
	}

	/**
	 * Populates {@link UpdateState} at startup so the
	 * {@link UpdateToastNotifier} has data before any server handshake.
	 * Uses the cached result if the last check is less than 24 hours old,
	 * otherwise issues a background update check.
	 */
	private static void triggerUpdateCheck() {
		Long lastCheck = DorlaLixClientConfig.getLastUpdateCheckAt();
		long now = System.currentTimeMillis();
		// Cache lifetime: 24 * 60 * 60 * 1000 = 86,400,000 ms. Inside that window no network call
		// is made, even if nothing is cached.
		if (lastCheck != null && now - lastCheck < 24L * 60L * 60L * 1000L) {
			String cachedLatest = DorlaLixClientConfig.getCachedLatestVersion();
			String cachedUrl = DorlaLixClientConfig.getCachedReleaseUrl();
			if (cachedLatest != null) {
				// Cached data never marks the update as required, because the third argument is
				// always false.
				UpdateState.populate(cachedLatest, cachedUrl, false);
				LOGGER.info("[update] Using cached latest={} (TTL not expired)", cachedLatest);
				// Show the update toast on the main thread if outdated.
				Minecraft mc = Minecraft.getInstance();
				if (mc != null) {
					mc.execute(UpdateToastNotifier::fireIfOutdated);
				}
			}
			return;
		}

		try {
			String apiUrl = DorlaLixConfig.resolveApiUrlForClient();
			LicenseValidator probe =
				new LicenseValidator(apiUrl);
			String minecraftVersion = DorlaLixConstants.MINECRAFT_VERSION;
			// The check runs asynchronously; failures are logged only at debug level so startup is
			// never blocked or interrupted.
			probe.checkForUpdates("0.21.2", minecraftVersion)
				.thenAccept(response -> {
					UpdateState.populate(
						response.latestVersion(),
						response.releaseUrl(),
						response.updateRequired());
					DorlaLixClientConfig.recordUpdateCheck(
						response.latestVersion(), response.releaseUrl());
					LOGGER.info("[update] Bootstrap check OK — latest={}, releaseUrl={}",
						response.latestVersion(), response.releaseUrl());
					// Fire the toast on the main thread now that data is available.
					Minecraft client = Minecraft.getInstance();
					if (client != null) {
						client.execute(UpdateToastNotifier::fireIfOutdated);
					}
				})
				.exceptionally(e -> {
					LOGGER.debug("[update] Bootstrap check failed (silent): {}", e.getMessage());
					return null;
				});
		} catch (Exception e) {
			LOGGER.debug("[update] Bootstrap check setup failed: {}", e.getMessage());
		}
	}

	/**
	 * Detects when the installed JAR's platform variant doesn't match the
	 * platform this client is actually running on. On mismatch, logs an
	 * error and records the mismatch in {@link DorlaLixClientState}.
	 */
	private static void checkPlatformMismatch() {
		String runtimePlatform = NativeDownloader.currentPlatform();
		String jarPlatform = readJarPlatform();

		// A JAR without the marker resource is treated as platform-neutral and is not checked.
		if (jarPlatform == null) {
			// No marker — skip the check.
			return;
		}

		if (!jarPlatform.equals(runtimePlatform)) {
			LOGGER.error("DorlaLix platform mismatch: JAR is built for {} but runtime is {}. "
					+ "Capture features disabled. Install the {} variant instead.",
					jarPlatform, runtimePlatform, runtimePlatform);
			DorlaLixClientState.markPlatformMismatch(jarPlatform, runtimePlatform);
		} else {
			LOGGER.info("DorlaLix platform check: OK ({})", runtimePlatform);
		}
	}

	private static String readJarPlatform() {
		try (InputStream in = DorlaLixClient.class.getResourceAsStream("/META-INF/dorlalix-platform.txt")) {
			if (in == null) return null;
			// The marker is trimmed so a trailing newline does not cause a false mismatch.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			LOGGER.warn("Could not read dorlalix-platform marker: {}", e.getMessage());
			return null;
		}
	}

}
