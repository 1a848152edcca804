package com.dorlalix.client;

import com.dorlalix.client.capture.PlatformUtil;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.StreamUpdateC2S;

/**
 * Client-side screen-share teardown: the LiveKit unpublish plus the
 * client-state flip that has to accompany it.
 */
public final class ScreenShareControl {

	/**
	 * Static-only holder; never instantiated.
	 */
	private ScreenShareControl() {}

	/**
	 * Stop the local screen share: LiveKit unpublish, client-state flip,
	 * and a stream update to the server.
	 */
	public static void stopScreenShare() {
		// Returning early when screen sharing is off makes repeated stops harmless: nothing is
		// unpublished and no update is sent.
		if (!DorlaLixClientState.isScreenSharing()) {
			return;
		}

		DorlaLixMedia.unpublishScreen();

		// State is switched off before the update is built, so getActiveTrackTypes no longer lists
		// the screen track.
		DorlaLixClientState.setScreenSharing(false);
		DorlaLixClientState.setLocalScreenTrackId(null);

		DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new StreamUpdateC2S(
			DorlaLixClientState.isStreaming(),
			DorlaLixClientState.getActiveTrackTypes(),
			PlatformUtil.getOsFamily(),
			PlatformUtil.getOsVersion(),
			PlatformUtil.getOsArch()));

		// Let the multiparty gate re-evaluate the publish lane.
		MultipartyGate.onLocalStreamChanged();
	}
}
