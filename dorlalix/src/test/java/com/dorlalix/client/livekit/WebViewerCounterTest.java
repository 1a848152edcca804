package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClientState;

import org.junit.jupiter.api.Test;

import livekit.proto.RoomProto;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WebViewerCounterTest {

    private static RoomProto.RoomEvent joined(String identity, RoomProto.ParticipantKind kind) {
        return RoomProto.RoomEvent.newBuilder()
            .setParticipantConnected(RoomProto.ParticipantConnected.newBuilder()
                .setInfo(RoomProto.OwnedParticipant.newBuilder()
                    .setInfo(RoomProto.ParticipantInfo.newBuilder().setIdentity(identity).setKind(kind))))
            .build();
    }

    private static RoomProto.RoomEvent left(String identity) {
        return RoomProto.RoomEvent.newBuilder()
            .setParticipantDisconnected(RoomProto.ParticipantDisconnected.newBuilder()
                .setParticipantIdentity(identity))
            .build();
    }

    @Test
    void countsWebViewersButNotPlayersOrEgress() {
        WebViewerCounter counter = new WebViewerCounter();
        RoomProto.ParticipantKind standard = RoomProto.ParticipantKind.PARTICIPANT_KIND_STANDARD;

        counter.onRoomEvent(joined("web-3f9a", standard));
        counter.onRoomEvent(joined("web-77c1", standard));
        counter.onRoomEvent(joined("web-77c1", standard));
        // A player joins under its UUID; a restream joins as egress.
        counter.onRoomEvent(joined("12345678-9abc-def0-1234-56789abcdef0", standard));
        counter.onRoomEvent(joined("restream", RoomProto.ParticipantKind.PARTICIPANT_KIND_EGRESS));
        assertEquals(2, DorlaLixClientState.getWebViewerCount());

        counter.onRoomEvent(left("web-3f9a"));
        assertEquals(1, DorlaLixClientState.getWebViewerCount());

        // Leaving the room clears the count.
        counter.onRoomEvent(RoomProto.RoomEvent.newBuilder()
            .setDisconnected(RoomProto.Disconnected.getDefaultInstance()).build());
        assertEquals(0, DorlaLixClientState.getWebViewerCount());
    }
}
