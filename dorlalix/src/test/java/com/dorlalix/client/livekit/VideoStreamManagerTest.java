package com.dorlalix.client.livekit;

import com.dorlalix.client.render.StreamTextureManager;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import livekit.proto.FfiProto;
import livekit.proto.HandleProto;
import livekit.proto.RoomProto;
import livekit.proto.TrackProto;
import livekit.proto.VideoFrameProto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoStreamManagerTest {

    private static final long STREAM = 77;

    /** Opens every requested video stream under STREAM; no native code. */
    private static final class FakeFfi extends FfiClient {
        final List<Long> dropped = new ArrayList<>();

        FakeFfi() {
            super(null);
        }

        @Override
        public FfiProto.FfiResponse request(FfiProto.FfiRequest request) {
            if (!request.hasNewVideoStream()) {
                return FfiProto.FfiResponse.getDefaultInstance();
            }
            return FfiProto.FfiResponse.newBuilder()
                .setNewVideoStream(VideoFrameProto.NewVideoStreamResponse.newBuilder()
                    .setStream(VideoFrameProto.OwnedVideoStream.newBuilder()
                        .setHandle(HandleProto.FfiOwnedHandle.newBuilder().setId(STREAM))))
                .build();
        }

        @Override
        public void dropHandle(long handle) {
            dropped.add(handle);
        }
    }

    @Test
    void receivedFrameIsUploadedToTheTrackTextureAtTheNextFlush() {
        FakeFfi ffi = new FakeFfi();
        VideoStreamManager manager = new VideoStreamManager(ffi, new HandleRegistry(ffi::dropHandle));
        String identity = "12345678-9abc-def0-1234-56789abcdef0";
        String trackId = "screen-" + identity;

        manager.onRoomEvent(RoomProto.RoomEvent.newBuilder()
            .setTrackSubscribed(RoomProto.TrackSubscribed.newBuilder()
                .setParticipantIdentity(identity)
                .setTrack(TrackProto.OwnedTrack.newBuilder()
                    .setHandle(HandleProto.FfiOwnedHandle.newBuilder().setId(5))
                    .setInfo(TrackProto.TrackInfo.newBuilder()
                        .setKind(TrackProto.TrackKind.KIND_VIDEO).setName("screen_share").setSid("TR_1"))))
            .build());

        // The decoded frame lives in library memory until its buffer handle is dropped.
        int width = 64;
        int height = 36;
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        while (pixels.hasRemaining()) {
            pixels.put((byte) 0x80);
        }
        manager.onVideoStreamEvent(VideoFrameProto.VideoStreamEvent.newBuilder()
            .setStreamHandle(STREAM)
            .setFrameReceived(VideoFrameProto.VideoFrameReceived.newBuilder()
                .setBuffer(VideoFrameProto.OwnedVideoBuffer.newBuilder()
                    .setHandle(HandleProto.FfiOwnedHandle.newBuilder().setId(300))
                    .setInfo(VideoFrameProto.VideoBufferInfo.newBuilder()
                        .setWidth(width).setHeight(height)
                        .setDataPtr(Pointer.nativeValue(Native.getDirectBufferPointer(pixels))))))
            .build());
        assertTrue(manager.hasReceivedFrame(trackId));
        // Nothing is uploaded, and the buffer is kept, until the tick flushes.
        assertEquals(-1, StreamTextureManager.getTexture(trackId));
        assertEquals(List.of(), ffi.dropped);

        manager.flushFrames();
        assertEquals(1, StreamTextureManager.getTexture(trackId));
        assertEquals(width, StreamTextureManager.getTextureWidth(trackId));
        assertEquals(List.of(300L), ffi.dropped);
        StreamTextureManager.removeTrack(trackId);
    }
}
