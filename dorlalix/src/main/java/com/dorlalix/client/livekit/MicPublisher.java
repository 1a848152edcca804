package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.audio.MicStreamTap;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import livekit.proto.AudioFrameProto;
import livekit.proto.FfiProto;
import livekit.proto.TrackProto;

public final class MicPublisher {

    public static final String TRACK_NAME = "streamer_mic";

    private static final int MIC_SAMPLE_RATE = 48000;
    private static final int MIC_CHANNELS = 1;

    private final FfiClient ffiClient;
    private final HandleRegistry handles;
    private final LiveKitClient liveKitClient;

    private long audioSourceHandle = 0;
    private volatile String micSid;

    // Async publish + consecutive-failure backoff so repeated failures
    // are not retried on every call.
    private volatile boolean publishPending = false;
    private long nextRetryNanos = 0;
    private int consecutiveFailures = 0;
    private static final long RETRY_BACKOFF_NANOS = 10_000_000_000L;
    private static final long RETRY_BACKOFF_LONG_NANOS = 60_000_000_000L;

    private int micPushCount = 0;
    private ByteBuffer pcmBuffer;
    private int pcmBufferCapacity = 0;

    private long sourceCreateNanos = 0;
    private long totalSamplesPushed = 0;
    private int silencePadCount = 0;
    private ByteBuffer silenceBuffer;
    private int silenceBufferCapacity = 0;

    public MicPublisher(FfiClient ffiClient, HandleRegistry handles, LiveKitClient liveKitClient) {
        this.ffiClient = ffiClient;
        this.handles = handles;
        this.liveKitClient = liveKitClient;
    }

    public boolean isPublished() {
        return handles.get("mic-audio-publication") != 0;
    }

    public void publishMic() {
        // A call after a confirmed publish is a no-op, so this can be called freely.
        if (audioSourceHandle != 0 && isPublished()) return;
        // One publish at a time, and none while a previous attempt's backoff
        // is active.
        if (publishPending) return;
        if (System.nanoTime() < nextRetryNanos) return;

        // Source+track already exist (a previous publish attempt never
        // confirmed) — reissue publish on the existing track handle instead
        // of creating new ones.
        if (audioSourceHandle != 0) {
            // Reuses the handle registered during the earlier attempt. If track creation failed,
            // the handle is absent and this path cannot recover until unpublishMic clears the
            // source.
            long existingTrack = handles.get("mic-audio-track");
            if (existingTrack != 0) {
                DorlaLixClient.LOGGER.info("publishMic retry: source already created, re-publishing existing track");
                issuePublish(existingTrack);
            } else {
                DorlaLixClient.LOGGER.warn("publishMic retry skipped: source exists but no mic-track handle");
            }
            return;
        }

        AudioFrameProto.NewAudioSourceRequest sourceReq = AudioFrameProto.NewAudioSourceRequest.newBuilder()
            .setType(AudioFrameProto.AudioSourceType.AUDIO_SOURCE_NATIVE)
            .setSampleRate(MIC_SAMPLE_RATE)
            .setNumChannels(MIC_CHANNELS)
            .build();

        FfiProto.FfiResponse response = ffiClient.request(FfiProto.FfiRequest.newBuilder()
            .setNewAudioSource(sourceReq).build());

        if (!response.hasNewAudioSource()) {
            DorlaLixClient.LOGGER.error("Failed to create mic audio source");
            return;
        }

        // The source handle is kept even if track creation fails below, so the next call takes the
        // retry path above instead of creating a second source.
        audioSourceHandle = response.getNewAudioSource().getSource().getHandle().getId();
        handles.register("mic-audio-source", audioSourceHandle, HandleRegistry.HandleType.AUDIO_SOURCE);

        TrackProto.CreateAudioTrackRequest trackReq = TrackProto.CreateAudioTrackRequest.newBuilder()
            .setName(TRACK_NAME)
            .setSourceHandle(audioSourceHandle)
            .build();

        FfiProto.FfiResponse trackResponse = ffiClient.request(FfiProto.FfiRequest.newBuilder()
            .setCreateAudioTrack(trackReq).build());

        if (!trackResponse.hasCreateAudioTrack()) {
            DorlaLixClient.LOGGER.error("Failed to create mic audio track");
            return;
        }

        long trackHandle = trackResponse.getCreateAudioTrack().getTrack().getHandle().getId();
        handles.register("mic-audio-track", trackHandle, HandleRegistry.HandleType.TRACK);

        issuePublish(trackHandle);

        // Reset the silence-padding accumulators and activate the tap; the
        // sample counter is fed by every pushed sample, real and synthetic.
        sourceCreateNanos = System.nanoTime();
        totalSamplesPushed = 0;
        silencePadCount = 0;
        micPushCount = 0;
        MicStreamTap.activate();
        DorlaLixClient.LOGGER.info("Mic stream tap opened ({}Hz, {}ch)", MIC_SAMPLE_RATE, MIC_CHANNELS);
    }

    private void issuePublish(long trackHandle) {
        // This is set before sending so a re-entrant publishMic call during the request returns
        // early. Both callbacks clear it.
        publishPending = true;
        boolean sent = liveKitClient.publishTrack(trackHandle, TrackProto.TrackSource.SOURCE_MICROPHONE,
            (pubHandle, sid) -> {
                publishPending = false;
                consecutiveFailures = 0;
                nextRetryNanos = 0;
                handles.register("mic-audio-publication", pubHandle, HandleRegistry.HandleType.TRACK_PUBLICATION);
                micSid = sid;
                DorlaLixClient.LOGGER.info("Mic track published (sid={})", sid);
            },
            this::onPublishFailed);
        if (!sent) {
            // Request not sent: retry after the normal backoff.
            publishPending = false;
            nextRetryNanos = System.nanoTime() + RETRY_BACKOFF_NANOS;
        }
    }

    private void onPublishFailed(String error) {
        publishPending = false;
        consecutiveFailures++;
        // From the third consecutive failure on, the wait is 60 s instead of 10 s.
        long backoff = consecutiveFailures >= 3 ? RETRY_BACKOFF_LONG_NANOS : RETRY_BACKOFF_NANOS;
        nextRetryNanos = System.nanoTime() + backoff;
        // Add a hint for the two recognizable failure messages: a timeout
        // and an already-published track.
        String hint = error.contains("timed out")
            ? " — the server never answered; check the token's canPublishSources includes MICROPHONE"
            : error.contains("already published")
                ? " — engine already holds the track; retries cannot succeed until the next connect"
                : "";
        // Logs failures 1 to 3, then only every tenth one (10, 20, ...).
        if (consecutiveFailures <= 3 || consecutiveFailures % 10 == 0) {
            DorlaLixClient.LOGGER.warn("[Mic] publish failed ({} in a row): {}{} — next retry in {}s",
                consecutiveFailures, error, hint, backoff / 1_000_000_000L);
        }
    }

    public void unpublishMic() {
        // Clearing the retry state lets the next publishMic start a fresh attempt at once.
        publishPending = false;
        nextRetryNanos = 0;
        consecutiveFailures = 0;

        // Deactivate the tap before releasing the handles.
        MicStreamTap.deactivate();

        if (micSid != null) {
            liveKitClient.unpublishTrack(micSid);
            micSid = null;
        }
        handles.removeAndDrop("mic-audio-publication");
        handles.removeAndDrop("mic-audio-track");
        // Handles are dropped in reverse order of creation: publication, then track, then source.
        handles.removeAndDrop("mic-audio-source");

        audioSourceHandle = 0;
        micPushCount = 0;
        sourceCreateNanos = 0;
        totalSamplesPushed = 0;
        silencePadCount = 0;
        DorlaLixClient.LOGGER.info("Mic track unpublished");
    }

    /**
     * Called repeatedly; each call pads any wall-clock gap with silence, then sends everything the
     * tap has queued as one capture. It does nothing until publishMic has created a source.
     */
    public void pushMicFrames() {
        if (audioSourceHandle == 0) return;

        // Close gaps vs. elapsed wall time. Pad BEFORE pushing the frames we
        // hold this tick so padding never lands after audio that should
        // follow the gap.
        if (sourceCreateNanos > 0) {
            long elapsedNanos = System.nanoTime() - sourceCreateNanos;
            // Samples the source should have emitted by now, e.g. 2.5 s elapsed gives 2.5e9 *
            // 48000 / 1e9 = 120000. The multiply comes first so the integer division keeps
            // precision.
            long expectedSamples = elapsedNanos * MIC_SAMPLE_RATE / 1_000_000_000L;
            long deficit = expectedSamples - totalSamplesPushed;
            // 1920 samples at 48 kHz mono is 40 ms, so small jitter between calls is never padded.
            if (deficit > 1920) { // 40ms threshold, in mono samples
                pushSilenceSamples((int) deficit);
            }
        }

        // Drain all queued 48kHz frames from the tap.
        int frames = 0;
        short[] frame;
        while ((frame = MicStreamTap.poll()) != null) {
            appendFrame(frame, frames);
            frames++;
        }
        if (frames == 0) return;

        // Single capture covering every queued frame.
        int samples = frames * MicStreamTap.FRAME_SAMPLES;
        // Mono 16-bit PCM takes 2 bytes per sample, e.g. 3 frames = 2880 samples = 5760 bytes.
        pcmBuffer.limit(samples * 2);
        pcmBuffer.position(0);

        // The native side reads the buffer by raw address, so it must be a direct buffer. It is
        // filled in place again on the next call, so the capture request must be done with it
        // before then.
        long dataPtr = Pointer.nativeValue(Native.getDirectBufferPointer(pcmBuffer));

        AudioFrameProto.AudioFrameBufferInfo bufferInfo = AudioFrameProto.AudioFrameBufferInfo.newBuilder()
            .setDataPtr(dataPtr)
            .setNumChannels(MIC_CHANNELS)
            .setSampleRate(MIC_SAMPLE_RATE)
            .setSamplesPerChannel(samples)
            .build();

        AudioFrameProto.CaptureAudioFrameRequest captureReq = AudioFrameProto.CaptureAudioFrameRequest.newBuilder()
            .setSourceHandle(audioSourceHandle)
            .setBuffer(bufferInfo)
            .build();

        try {
            ffiClient.request(FfiProto.FfiRequest.newBuilder().setCaptureAudioFrame(captureReq).build());
            // Only successful captures advance the counter; a failed push leaves a deficit that a
            // later call pads with silence.
            totalSamplesPushed += samples;

            micPushCount++;
            // Logs the 1st, 251st, 501st, ... push.
            if (micPushCount % 250 == 1) {
                DorlaLixClient.LOGGER.info("Mic: {} pushes ({} frames this push, {} dropped)",
                    micPushCount, frames, MicStreamTap.droppedFrames());
            }
        } catch (Exception e) {
            DorlaLixClient.LOGGER.debug("Mic frame capture failed: {}", e.getMessage());
        }
    }

    /** Write one 960-sample frame at byte offset {@code index} * 960 * 2 of the batched buffer. */
    private void appendFrame(short[] frame, int index) {
        // Each frame is assumed to be exactly 960 samples (20 ms at 48 kHz); both the offset and
        // the later limit rely on this.
        int needed = (index + 1) * MicStreamTap.FRAME_SAMPLES * 2;
        if (pcmBuffer == null || pcmBufferCapacity < needed) {
            // 15360 bytes = 8 frames * 960 samples * 2 bytes, so a normal tick does not
            // reallocate.
            int newCapacity = Math.max(needed, 15360); // >= 8 frames
            ByteBuffer grown = ByteBuffer.allocateDirect(newCapacity);
            grown.order(ByteOrder.LITTLE_ENDIAN);
            // Frames already written this tick are copied into the grown buffer so the batch stays
            // contiguous.
            if (pcmBuffer != null && index > 0) {
                pcmBuffer.position(0);
                pcmBuffer.limit(index * MicStreamTap.FRAME_SAMPLES * 2);
                grown.put(pcmBuffer);
            }
            pcmBuffer = grown;
            pcmBufferCapacity = newCapacity;
        }
        // A previous capture left the limit at the batch size; it is reset so the write position
        // cannot exceed it.
        pcmBuffer.limit(pcmBufferCapacity);
        pcmBuffer.position(index * MicStreamTap.FRAME_SAMPLES * 2);
        for (short s : frame) {
            pcmBuffer.putShort(s);
        }
    }

    /**
     * Sends a run of zero samples to close a timing gap. allocateDirect zero-fills, and nothing
     * writes to this buffer, so any prefix of it is silence.
     */
    private void pushSilenceSamples(int samples) {
        if (samples <= 0) return;
        int bufSize = samples * 2;
        if (silenceBuffer == null || silenceBufferCapacity < bufSize) {
            // The buffer is only ever grown, never shrunk; a smaller pad reuses the larger buffer.
            silenceBuffer = ByteBuffer.allocateDirect(bufSize);
            silenceBuffer.order(ByteOrder.LITTLE_ENDIAN);
            silenceBufferCapacity = bufSize;
        }
        long dataPtr = Pointer.nativeValue(Native.getDirectBufferPointer(silenceBuffer));
        AudioFrameProto.AudioFrameBufferInfo bufferInfo = AudioFrameProto.AudioFrameBufferInfo.newBuilder()
            .setDataPtr(dataPtr)
            .setNumChannels(MIC_CHANNELS)
            .setSampleRate(MIC_SAMPLE_RATE)
            .setSamplesPerChannel(samples)
            .build();
        AudioFrameProto.CaptureAudioFrameRequest captureReq = AudioFrameProto.CaptureAudioFrameRequest.newBuilder()
            .setSourceHandle(audioSourceHandle)
            .setBuffer(bufferInfo)
            .build();
        try {
            ffiClient.request(FfiProto.FfiRequest.newBuilder().setCaptureAudioFrame(captureReq).build());
            totalSamplesPushed += samples;
            silencePadCount++;
            // Logs the first pad and every tenth one after that.
            if (silencePadCount == 1 || silencePadCount % 10 == 0) {
                DorlaLixClient.LOGGER.info("Mic: padded {} samples ({}ms) of silence to align with wall-clock — total pads: {}",
                    samples, (samples * 1000L / MIC_SAMPLE_RATE), silencePadCount);
            }
        } catch (Exception e) {
            DorlaLixClient.LOGGER.debug("Mic silence pad failed: {}", e.getMessage());
        }
    }

    public void cleanup() {
        unpublishMic();
    }
}
