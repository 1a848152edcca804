package com.dorlalix.client;

import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.client.render.EssentialCompat;
import com.dorlalix.client.render.GpuInfo;
import com.dorlalix.client.render.RenderWitness;
import com.dorlalix.client.render.ShaderCompat;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.ShaderEnvC2S;
import com.dorlalix.network.payloads.ShaderTelemetryC2S;

import net.minecraft.client.Minecraft;

/**
 * Publishes when the local render state changes (shader pack swap,
 * streaming toggle, viewer join/leave).
 *
 * Invoked from DorlaLixClient.onClientTick. Throttled to one sample
 * every 3 seconds.
 */
public final class ShaderTelemetryClient {

	private static final long SAMPLE_INTERVAL_MS = 3_000L;

	private static long lastSampleMs = 0L;
	// Memoised key so we only send when something changed —
	// shader pack name, streaming, viewer, Essential and screen-drawn flags.
	private static volatile String lastSentKey = null;

	private ShaderTelemetryClient() {}

	public static void tick() {
		long now = System.currentTimeMillis();
		// Throttle by wall clock; the first call always samples because lastSampleMs starts at 0.
		if (now - lastSampleMs < SAMPLE_INTERVAL_MS) return;
		lastSampleMs = now;

		// Don't publish before the player is connected.
		if (Minecraft.getInstance().getConnection() == null) {
			// Each early return clears the key so that the next sample that is allowed to publish
			// always sends, even if nothing changed.
			lastSentKey = null;
			return;
		}

		// Skip local mirror sessions.
		if (DorlaLixClientState.isLocalMirror()) {
			lastSentKey = null;
			return;
		}

		// Only sample while a session is live (outgoing stream, visible streamers, or a media connection).
		boolean streaming = DorlaLixClientState.isStreaming();
		boolean viewerPresent = DorlaLixClientState.getVisibleStreamerCount() > 0;
		boolean sessionActive = streaming || viewerPresent || DorlaLixMedia.isConnected();
		if (!sessionActive) {
			// Force resend the next time the session opens.
			lastSentKey = null;
			return;
		}

		String pack = ShaderCompat.shaderPackName();
		boolean irisPresent = ShaderCompat.irisPresent();
		boolean essentialPresent = EssentialCompat.isPresent();

		// Render witness for this session; part of the key so a change is reported.
		boolean screenDrawn = RenderWitness.drawnThisSession();

		// Memoise the tuple as a single string key; on change, push.
		String key = (pack != null ? pack : "none")
			+ "|" + streaming + "|" + viewerPresent + "|" + essentialPresent
			+ "|" + screenDrawn;
		if (key.equals(lastSentKey)) return;

		// Throwable is caught so that telemetry can never break the client tick. If the second
		// send fails the key is not stored, and both payloads are sent again next time.
		try {
			String irisVer = ShaderCompat.irisVersion();
			String gpu     = GpuInfo.renderer();
			DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new ShaderEnvC2S(
				irisVer != null ? irisVer : "",
				gpu     != null ? gpu     : "",
				screenDrawn));

			DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new ShaderTelemetryC2S(
				pack != null ? pack : "",
				irisPresent,
				streaming,
				viewerPresent,
				essentialPresent));
			// The key is recorded only after both sends succeed.
			lastSentKey = key;
		} catch (Throwable ignored) {
			// Don't tear the tick loop on telemetry send failure —
			// next interval will retry.
		}
	}

	public static void reset() {
		lastSentKey = null;
		lastSampleMs = 0L;
		// Resetting lastSampleMs to 0 lets the first tick of the next session sample at once.
		RenderWitness.reset(); // a fresh session gets a clean slate
	}
}
