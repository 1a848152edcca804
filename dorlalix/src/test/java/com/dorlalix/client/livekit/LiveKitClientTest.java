package com.dorlalix.client.livekit;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import livekit.proto.FfiProto;
import livekit.proto.HandleProto;
import livekit.proto.RoomProto;
import livekit.proto.TrackProto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LiveKitClientTest {

    private static final long ROOM = 100;
    private static final long LOCAL = 101;

    /** Answers every async request with the next async id, as the library does; no native code. */
    private static final class FakeFfi extends FfiClient {
        final AtomicLong nextAsyncId = new AtomicLong(1);
        final List<Long> dropped = new ArrayList<>();

        FakeFfi() {
            super(null);
        }

        @Override
        public FfiProto.FfiResponse request(FfiProto.FfiRequest request) {
            FfiProto.FfiResponse.Builder response = FfiProto.FfiResponse.newBuilder();
            long id = nextAsyncId.getAndIncrement();
            switch (request.getMessageCase()) {
                case CONNECT -> response.setConnect(RoomProto.ConnectResponse.newBuilder().setAsyncId(id));
                case PUBLISH_TRACK -> response.setPublishTrack(RoomProto.PublishTrackResponse.newBuilder().setAsyncId(id));
                case UNPUBLISH_TRACK -> response.setUnpublishTrack(RoomProto.UnpublishTrackResponse.newBuilder().setAsyncId(id));
                case DISCONNECT -> response.setDisconnect(RoomProto.DisconnectResponse.newBuilder().setAsyncId(id));
                default -> { }
            }
            return response.build();
        }

        @Override
        public void dropHandle(long handle) {
            dropped.add(handle);
        }
    }

    /** Records what the connection callback heard. */
    private static final class Recorder implements LiveKitClient.ConnectionCallback {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onConnected(long roomHandle, long localParticipantHandle) {
            calls.add("connected " + roomHandle + "/" + localParticipantHandle);
        }

        @Override
        public void onError(String error) {
            calls.add("error " + error);
        }
    }

    private static HandleProto.FfiOwnedHandle handle(long id) {
        return HandleProto.FfiOwnedHandle.newBuilder().setId(id).build();
    }

    private static RoomProto.ConnectCallback joined(long asyncId) {
        return RoomProto.ConnectCallback.newBuilder()
            .setAsyncId(asyncId)
            .setResult(RoomProto.ConnectCallback.Result.newBuilder()
                .setRoom(RoomProto.OwnedRoom.newBuilder().setHandle(handle(ROOM)))
                .setLocalParticipant(RoomProto.OwnedParticipant.newBuilder().setHandle(handle(LOCAL))))
            .build();
    }

    private static LiveKitClient connectedClient(FakeFfi ffi, long publishTimeoutMs) {
        LiveKitClient client = new LiveKitClient(ffi, new HandleRegistry(ffi::dropHandle),
            new RoomEventDispatcher(), 60_000, publishTimeoutMs);
        client.connect("ws://localhost:7880", "token", new Recorder());
        client.handleConnectCallback(joined(1));
        return client;
    }

    @Test
    void connectCallbacksAreMatchedByAsyncId() {
        FakeFfi ffi = new FakeFfi();
        LiveKitClient client = new LiveKitClient(ffi, new HandleRegistry(ffi::dropHandle),
            new RoomEventDispatcher(), 60_000, 60_000);
        Recorder first = new Recorder();
        client.connect("ws://localhost:7880", "token", first);           // async id 1
        client.handleConnectCallback(RoomProto.ConnectCallback.newBuilder()
            .setAsyncId(1).setError("no media server is reachable").build());
        assertEquals(List.of("error no media server is reachable"), first.calls);
        assertFalse(client.isConnected());

        Recorder second = new Recorder();
        client.connect("ws://localhost:7880", "token", second);          // async id 2
        // An answer for another request reaches nobody.
        client.handleConnectCallback(RoomProto.ConnectCallback.newBuilder()
            .setAsyncId(99).setError("unrelated").build());
        assertEquals(List.of(), second.calls);
        client.handleConnectCallback(joined(2));
        assertEquals(List.of("connected " + ROOM + "/" + LOCAL), second.calls);
        assertTrue(client.isConnected());
    }

    @Test
    void publishCallbacksAreMatchedByAsyncId() {
        FakeFfi ffi = new FakeFfi();
        LiveKitClient client = connectedClient(ffi, 60_000);
        List<String> heard = new ArrayList<>();

        assertTrue(client.publishTrack(7, TrackProto.TrackSource.SOURCE_CAMERA,
            (pub, sid) -> heard.add("camera ok " + pub + " " + sid), err -> heard.add("camera err " + err)));   // async id 2
        assertTrue(client.publishTrack(8, TrackProto.TrackSource.SOURCE_MICROPHONE,
            (pub, sid) -> heard.add("mic ok " + pub + " " + sid), err -> heard.add("mic err " + err)));         // async id 3

        client.handlePublishTrackCallback(RoomProto.PublishTrackCallback.newBuilder()
            .setAsyncId(3).setError("track already published").build());
        client.handlePublishTrackCallback(RoomProto.PublishTrackCallback.newBuilder()
            .setAsyncId(2)
            .setPublication(TrackProto.OwnedTrackPublication.newBuilder()
                .setHandle(handle(50))
                .setInfo(TrackProto.TrackPublicationInfo.newBuilder().setSid("TR_cam")))
            .build());
        // A repeated answer is not delivered twice.
        client.handlePublishTrackCallback(RoomProto.PublishTrackCallback.newBuilder()
            .setAsyncId(3).setError("again").build());

        assertEquals(List.of("mic err track already published", "camera ok 50 TR_cam"), heard);
    }

    @Test
    void publishIsNotSentOutsideARoom() {
        FakeFfi ffi = new FakeFfi();
        LiveKitClient client = new LiveKitClient(ffi, new HandleRegistry(ffi::dropHandle), new RoomEventDispatcher());
        assertFalse(client.publishTrack(7, TrackProto.TrackSource.SOURCE_CAMERA,
            (pub, sid) -> { }, err -> { }));
    }

    @Test
    void unansweredPublishTimesOutOnceThroughTheEventQueue() throws InterruptedException {
        FakeFfi ffi = new FakeFfi();
        LiveKitClient client = connectedClient(ffi, 50);
        List<String> heard = new ArrayList<>();
        assertTrue(client.publishTrack(8, TrackProto.TrackSource.SOURCE_MICROPHONE,
            (pub, sid) -> heard.add("ok " + sid), heard::add));                                                // async id 2

        long deadline = System.nanoTime() + 5_000_000_000L;
        while (ffi.getQueueDepth() == 0 && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        // The tick hands queued events over as DorlaLixMedia.processEvent does.
        for (FfiProto.FfiEvent event : ffi.pollEvents()) {
            client.handlePublishTrackCallback(event.getPublishTrack());
        }
        assertEquals(1, heard.size());
        assertTrue(heard.getFirst().contains("timed out"), heard.getFirst());

        // The library's late success is not delivered; the orphan publication is dropped.
        client.handlePublishTrackCallback(RoomProto.PublishTrackCallback.newBuilder()
            .setAsyncId(2)
            .setPublication(TrackProto.OwnedTrackPublication.newBuilder()
                .setHandle(handle(60))
                .setInfo(TrackProto.TrackPublicationInfo.newBuilder().setSid("TR_late")))
            .build());
        assertEquals(1, heard.size());
        assertTrue(ffi.dropped.contains(60L));
    }
}
