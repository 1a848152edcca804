package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClientState;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import livekit.proto.RoomProto;

/**
 * Counts the web viewers in the LiveKit room and publishes the number through
 * {@link DorlaLixClientState#setWebViewerCount(int)} for the live status line.
 *
 * <p>In-game participants join under their player UUID (track ids and spatial audio key on it);
 * a web viewer joins from the watch page under any other identity. Server-side participants
 * (egress, e.g. a restream) are not viewers. Leaving the room clears the count.
 */
public final class WebViewerCounter implements RoomEventDispatcher.RoomEventListener {

    /** The canonical 8-4-4-4-12 form in which player UUIDs are written. */
    private static final Pattern PLAYER_UUID = Pattern.compile(
        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /** Identities of the web viewers present; a set, so a repeated join counts once. */
    private final Set<String> webViewers = new HashSet<>();

    public WebViewerCounter() {
    }

    @Override
    public synchronized void onRoomEvent(RoomProto.RoomEvent event) {
        if (event.hasParticipantConnected()) {
            RoomProto.ParticipantInfo info = event.getParticipantConnected().getInfo().getInfo();
            if (!isWebViewer(info) || !webViewers.add(info.getIdentity())) return;
        } else if (event.hasParticipantDisconnected()) {
            if (!webViewers.remove(event.getParticipantDisconnected().getParticipantIdentity())) return;
        } else if (event.hasDisconnected()) {
            webViewers.clear();
        } else {
            return;
        }
        DorlaLixClientState.setWebViewerCount(webViewers.size());
    }

    private static boolean isWebViewer(RoomProto.ParticipantInfo info) {
        String identity = info.getIdentity();
        return info.getKind() == RoomProto.ParticipantKind.PARTICIPANT_KIND_STANDARD
            && !identity.isEmpty()
            && !PLAYER_UUID.matcher(identity).matches();
    }
}
