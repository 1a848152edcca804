package com.dorlalix.client;

import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.RequestShareC2S;
import com.dorlalix.network.payloads.RequestTokenC2S;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client-side lazy gate for the streamer's multiparty publish lane.
 *
 * The lane stays detached until a recipient needs it — an in-world viewer
 * or an active web share. When the last recipient goes away, detaching is
 * delayed by DETACH_GRACE_MS so a short blip doesn't drop the lane.
 */
public final class MultipartyGate {

	/**
	 * Grace period before detaching the lane; any new recipient in that window cancels it by
	 * zeroing detachAt.
	 */
	private static final long DETACH_GRACE_MS = 20_000;

	/** How long a requested web share may wait for a LiveKit token
	 *  before the request is aborted. */
	private static final long MINT_TOKEN_WAIT_MS = 15_000;

	/**
	 * Zero means no detach is scheduled; any other value is a wall-clock deadline in milliseconds.
	 * Volatile because the callbacks may run on a different thread than tick().
	 */
	private static volatile long detachAt = 0;
	/** A share request arrived while no token was available; the token
	 *  arriving (or the deadline passing) triggers the mint in tick(). */
	private static volatile boolean shareMintPending = false;
	private static volatile long shareMintDeadline = 0;

	private MultipartyGate() {}

	// ── Edge sources ────────────────────────────────────────────────────

	private static boolean isMultipartyStreamer() {
		// Only a licensed, non-mirror session that is sending camera or screen uses the multiparty
		// lane.
		return (DorlaLixClientState.isCameraOn()
			|| DorlaLixClientState.isScreenSharing())
			&& DorlaLixClientState.isLicenseValid()
			&& !DorlaLixClientState.isLocalMirror();
	}

	/** True when someone — an in-world viewer or a web viewer — is
	 *  actually watching, i.e. the lane must stay (or get) attached. */
	private static boolean hasRecipient() {
		return DorlaLixClientState.getViewerCount() > 0
			|| DorlaLixClientState.isWebSharingActive();
	}

	/** Visible-viewer count changed. */
	public static void onViewersChanged(int before, int after) {
		if (after > 0) {
			detachAt = 0;
			// Any viewer cancels a pending detach even when the lane is not used, so a stale
			// deadline cannot fire later.
			if (isMultipartyStreamer()) ensureAttached();
		} else if (before > 0 && isMultipartyStreamer()
				&& !DorlaLixClientState.isWebSharingActive()) {
			// Last in-world viewer gone — grace before detaching, in case it's a blip.
			// Not if a web share is still using the lane.
			detachAt = System.currentTimeMillis() + DETACH_GRACE_MS;
		}
	}

	/** Web-share session started or stopped. A web recipient pins the lane
	 *  attached the same way an in-world viewer does; on stop, the lane only
	 *  detaches (after the grace period) once the in-world viewer count is
	 *  also zero. */
	public static void onWebShareChanged(boolean active) {
		// A stopped share must not leave a stale mint pending.
		if (!active) {
			// Clearing the pending mint first means a share that stopped while waiting for a token
			// never sends a mint afterwards.
			shareMintPending = false;
			shareMintDeadline = 0;
		}

		if (active) {
			detachAt = 0;
			if (isMultipartyStreamer()) ensureAttached();
		} else if (DorlaLixClientState.getViewerCount() == 0
				&& isMultipartyStreamer()) {
			detachAt = System.currentTimeMillis() + DETACH_GRACE_MS;
		}
	}

	/** Share button: attach the lane if needed, then ask the server to
	 *  mint the share token. */
	public static void onWebShareRequested() {
		detachAt = 0;
		// Without the multiparty lane there is nothing to attach, so the mint request goes
		// straight out; sendShareMint still aborts if nothing is being captured.
		if (!isMultipartyStreamer()) {
			sendShareMint();
			return;
		}

		ensureAttached();
		// The token is checked after ensureAttached, which sends a token request itself when none
		// is cached; the wait below then relies on that reply.
		if (DorlaLixClientState.getLiveKitToken() != null) {
			sendShareMint();
		} else {
			// Lane reattach needs a token round-trip — wait for it;
			// tick() forwards the mint once the token lands (or the
			// deadline passes).
			shareMintPending = true;
			shareMintDeadline = System.currentTimeMillis() + MINT_TOKEN_WAIT_MS;
		}
	}

	/** Cancel the pending share, turn web sharing back off and tell the
	 *  streamer why. Reached when there is no media to share, or when the
	 *  token wait times out. */
	private static void abortPendingMint(String message) {
		shareMintPending = false;
		shareMintDeadline = 0;

		// Purely a client cleanup — nothing is sent to the server.
		DorlaLixClientState.clearActiveShare();
		// Routed through onWebShareChanged(false) so the detach grace is scheduled just as for a
		// normal stop.
		onWebShareChanged(false);

		Minecraft mc = Minecraft.getInstance();
		if (mc.player != null) {
			mc.player.sendSystemMessage(Component.literal("§c" + message));
		}
	}

	private static void sendShareMint() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) return;

		// What the streamer is actually sending.
		List<String> kinds = new ArrayList<>();
		if (DorlaLixClientState.isCameraOn()) kinds.add("WEBCAM");
		if (DorlaLixClientState.isScreenSharing()) kinds.add("SCREEN");

		// Nothing to share.
		if (kinds.isEmpty()) {
			abortPendingMint("Share to web: start your camera or screen first.");
			return;
		}

		DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
				new RequestShareC2S(mc.player.getUUID(),
						mc.player.getName().getString(), kinds));
	}

	/** Local capture flipped — if anyone is already watching, bring the
	 *  lane up for it. */
	public static void onLocalStreamChanged() {
		if (hasRecipient() && isMultipartyStreamer()) ensureAttached();
	}

	// ── Attach plumbing ─────────────────────────────────────────────────

	private static void ensureAttached() {
		DorlaLixMedia.ensureInitialized();

		String token = DorlaLixClientState.getLiveKitToken();
		// With no token the lane cannot connect yet. The in-flight flag keeps repeated calls from
		// sending more token requests while one is unanswered.
		if (token == null) {
			// One-shot token request. Don't hammer while one is outstanding.
			Minecraft mc = Minecraft.getInstance();
			if (mc.player != null
					&& !DorlaLixClientState.isTokenRequestInFlight()) {
				DorlaLixClientState.setTokenRequestInFlight(true);
				DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
						new RequestTokenC2S(mc.player.getUUID(),
								DorlaLixClientState.isCameraOn()
									? "camera" : "screen"));
			}
		} else if (!DorlaLixMedia.isConnected()) {
			DorlaLixMedia.connect(
					DorlaLixClientState.getLiveKitServerUrl(), token);
		} else {
			DorlaLixMedia.attachMultipartyPublish();
		}
	}

	// ── Tick ────────────────────────────────────────────────────────────

	public static void tick() {
		// detachAt is read once so a concurrent reset between the check and the compare cannot be
		// missed.
		long at = detachAt;
		if (at != 0 && System.currentTimeMillis() >= at) {
			detachAt = 0;
			// Recipients are checked again at fire time; one that appeared without going through
			// the callbacks still keeps the lane attached.
			if (!hasRecipient()) DorlaLixMedia.detachMyPublish();
		}

		if (shareMintPending) {
			if (DorlaLixClientState.getLiveKitToken() != null) {
				shareMintPending = false;
				shareMintDeadline = 0;
				sendShareMint();
			} else if (System.currentTimeMillis() >= shareMintDeadline) {
				abortPendingMint("Share to web: could not reach the streaming service — try again.");
			}
		}
	}

	public static void reset() {
		detachAt = 0;
		shareMintPending = false;
		shareMintDeadline = 0;
	}
}
