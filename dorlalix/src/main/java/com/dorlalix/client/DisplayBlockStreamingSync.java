package com.dorlalix.client;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.client.render.StreamTextureManager;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.DisplayStreamingC2S;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Tracks which display blocks are receiving a stream on this client.
 * Periodically checks if the bound track still exists and updates the server.
 * The client sends isStreaming=false to clear stale server entries.
 */
public final class DisplayBlockStreamingSync {

	/**
	 * Positions this client is actively rendering a stream for. They are stored immutable because
	 * a mutable BlockPos would change its hash after insertion.
	 */
	private static final Set<BlockPos> streamingPositions = new HashSet<>();
	/**
	 * Positions whose track vanished but which may rebind; disjoint from streamingPositions, since
	 * each move removes from one set before adding to the other.
	 */
	private static final java.util.Map<BlockPos, PendingRebind> pendingRebind = new java.util.HashMap<>();
	private static int tickCounter = 0;
	// Check every 40 ticks (2 seconds)
	private static final int CHECK_INTERVAL = 40;
	// 60 seconds at 20 TPS
	private static final int REBIND_TIMEOUT_TICKS = 1200;

	/**
	 * startTick is in globalTick units, which count every tick with a level loaded, not only check
	 * ticks.
	 */
	private record PendingRebind(String trackId, int startTick) {}
	private static int globalTick = 0;

	private DisplayBlockStreamingSync() {}

	public static void markStreaming(BlockPos pos) {
		streamingPositions.add(pos.immutable());
		// A block that starts streaming again must stop waiting for a rebind, or a later timeout
		// would send a spurious stop.
		pendingRebind.remove(pos);
	}

	public static void markNotStreaming(BlockPos pos) {
		streamingPositions.remove(pos);
		pendingRebind.remove(pos);
	}

	/**
	 * Called each client tick. Every CHECK_INTERVAL ticks, verify each
	 * tracked position: if the block entity no longer exists or the bound
	 * track is gone, tell the server we're not streaming there anymore.
	 * Also checks pending rebinds: if a previously-lost track comes back,
	 * re-activate streaming for that block.
	 */
	public static void tick(Minecraft client) {
		// Without a level there is nothing to check and the counters are not advanced.
		if (client.level == null) return;

		globalTick++;
		tickCounter++;
		// The full checks run once every CHECK_INTERVAL ticks. For example, with an interval of
		// 40, ticks 1 to 39 only count and tick 40 runs the checks.
		if (tickCounter < CHECK_INTERVAL) return;
		tickCounter = 0;

		// Check active streaming positions
		Iterator<BlockPos> it = streamingPositions.iterator();
		while (it.hasNext()) {
			BlockPos pos = it.next();
			if (!(client.level.getBlockEntity(pos) instanceof DisplayBlockEntity be)) {
				// Block entity removed — stop tracking, don't mark pending (block is gone)
				it.remove();
				DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
					new DisplayStreamingC2S(pos, false, null));
				continue;
			}

			String trackId = be.getBoundTrackId();
			// A texture id of -1 means no texture is loaded for the track, which is treated the
			// same as having no track bound.
			if (trackId == null || StreamTextureManager.getTexture(trackId) == -1) {
				// Track lost — if autoConnect is on, keep polling for it to come back
				if (trackId != null && be.isAutoConnect()) {
					// Move to pending rebind so we continue to poll
					it.remove();
					// No stop is sent here, so the server entry is kept while polling continues;
					// it is cleared only on timeout or overwritten on rebind.
					pendingRebind.put(pos.immutable(), new PendingRebind(trackId, globalTick));
				} else {
					it.remove();
					DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
						new DisplayStreamingC2S(pos, false, null));
				}
			}
		}

		// Check pending rebind — re-activate if the track comes back
		Iterator<java.util.Map.Entry<BlockPos, PendingRebind>> rebindIt = pendingRebind.entrySet().iterator();
		while (rebindIt.hasNext()) {
			var entry = rebindIt.next();
			BlockPos pos = entry.getKey();
			PendingRebind pending = entry.getValue();

			// Give up after timeout
			if (globalTick - pending.startTick > REBIND_TIMEOUT_TICKS) {
				rebindIt.remove();
				// Tell server to clean up the stale pending entry
				DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
					new DisplayStreamingC2S(pos, false, null));
				continue;
			}

			if (StreamTextureManager.getTexture(pending.trackId) != -1) {
				rebindIt.remove();
				// A rebound block goes back to normal tracking and is re-announced as streaming
				// with the track it lost.
				streamingPositions.add(pos.immutable());
				DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
					new DisplayStreamingC2S(pos, true, pending.trackId));
			}
		}
	}

	/**
	 * Clears all state so a new session never times out or rebinds against positions from the old
	 * world.
	 */
	public static void reset() {
		streamingPositions.clear();
		pendingRebind.clear();
		tickCounter = 0;
		globalTick = 0;
	}
}
