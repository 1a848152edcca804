package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.AudioCapture;
import com.dorlalix.client.capture.CaptureFactory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import livekit.proto.AudioFrameProto;
import livekit.proto.FfiProto;
import livekit.proto.TrackProto;

/**
 * Captures desktop audio and publishes it to LiveKit as a screenshare-audio track.
 * Each fresh publish creates a new AudioCapture, audio source and track.
 */
public final class AudioPublisher {
    private final FfiClient ffiClient;
    private final HandleRegistry handles;
    private final LiveKitClient liveKitClient;

    private AudioCapture audioCapture;
    private long audioSourceHandle = 0;
    /** SID of the published desktop audio track, used to unpublish it when capture stops. */
    private volatile String desktopAudioSid;
    /** Set while a publish request is in flight so publishDesktopAudio() doesn't
     *  start a second capture. Cleared by the publish callback, the error
     *  callback, a failed send, or unpublish. */
    private volatile boolean publishPending;

    // Enable flag kept separately from the capture lifecycle.
    private boolean desktopAudioEnabled = true;

    // Push count for diagnostics, plus wall-clock bookkeeping used to pad the source
    // with silence when capture delivers fewer samples than real time requires.
    private int audioPushCount = 0;
    // Persistent direct ByteBuffer reused across pushes to avoid per-chunk allocation
    // and to guarantee the memory address stays valid for the native call duration.
    private ByteBuffer int16Buffer;
    private int int16BufferCapacity = 0;
    private long sourceCreateNanos = 0L;
    private long totalSamplesPushed = 0L;
    private int sourceSampleRate = 0;
    private int sourceChannels = 0;
    private int silencePadCount = 0;

    // Reusable all-zeros direct buffer for silence padding.
    private ByteBuffer silenceBuffer;
    private int silenceBufferCapacity = 0;

    public AudioPublisher(FfiClient ffiClient, HandleRegistry handles, LiveKitClient liveKitClient) {
        this.ffiClient = ffiClient;
        this.handles = handles;
        this.liveKitClient = liveKitClient;
    }

    public void publishDesktopAudio(int sampleRate, int channels) {
        if (!CaptureFactory.isCaptureSupported()) {
            return;
        }
        // Already healthy: both capture and publication are registered → no-op.
        if (audioCapture != null && audioCapture.isRunning()
                && handles.get("desktop-audio-publication") != 0) {
            return;
        }
        // Publish is already in-flight — don't spawn a parallel capture.
        if (publishPending) {
            return;
        }

        // Capture is running but the track isn't published: reuse the existing
        // source, track and capture and just retry the publish.
        if (audioCapture != null && audioCapture.isRunning()) {
            long existingTrack = handles.get("desktop-audio-track");
            if (existingTrack != 0) {
                DorlaLixClient.LOGGER.info("publishDesktopAudio retry: capture already running, re-publishing existing track");
                issuePublish(existingTrack);
            } else {
                DorlaLixClient.LOGGER.warn("publishDesktopAudio retry skipped: capture running but no audio-track handle");
            }
            return;
        }

        // Always create a fresh AudioCapture.
        audioCapture = CaptureFactory.createAudioCapture();

        long captureStartNanos = System.nanoTime();
        audioCapture.start();

        // Give up if capture didn't start; otherwise wait up to 250ms for the
        // first PCM chunk and log how long startup took.
        if (!audioCapture.isRunning()) {
            DorlaLixClient.LOGGER.warn("Desktop audio disabled \u2014 capture failed to start; screen video continues without audio");
            audioCapture = null;
            return;
        }
        long warmupStartNanos = System.nanoTime();
        boolean gotFirstFrames = false;
        int warmupAttempts = 0;

        // The chunk taken during warmup is dropped; this loop only measures how fast capture
        // starts and publishing goes ahead even if no chunk arrives.
        while (System.nanoTime() - warmupStartNanos < 250_000_000L) {
            byte[] chunk = audioCapture.drainPcmBuffer();
            if (chunk != null && chunk.length > 0) {
                gotFirstFrames = true;
                break;
            }
            warmupAttempts++;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        long warmupWaitMs = (System.nanoTime() - warmupStartNanos) / 1_000_000L;
        long startToReadyMs = (System.nanoTime() - captureStartNanos) / 1_000_000L;

        DorlaLixClient.LOGGER.info("Audio capture warmed: first chunk after {}ms (start\u2192ready {}ms, attempts={}, gotFirstFrames={})",
            warmupWaitMs, startToReadyMs, warmupAttempts, gotFirstFrames);

        // The source is created with the capture's real format, falling back to the requested
        // values only when the capture reports zero or less.
        int actualSampleRate = audioCapture.getSampleRate();
        int actualChannels = audioCapture.getChannels();
        if (actualSampleRate <= 0) {
            actualSampleRate = sampleRate;
        }
        if (actualChannels <= 0) {
            actualChannels = channels;
        }

        long sourceCreateNanos = System.nanoTime();
        AudioFrameProto.NewAudioSourceRequest sourceReq = AudioFrameProto.NewAudioSourceRequest.newBuilder()
            .setType(AudioFrameProto.AudioSourceType.AUDIO_SOURCE_NATIVE)
            .setSampleRate(actualSampleRate)
            .setNumChannels(actualChannels)
            .build();
        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
            .setNewAudioSource(sourceReq).build();
        FfiProto.FfiResponse response = ffiClient.request(request);
        if (!response.hasNewAudioSource()) {
            DorlaLixClient.LOGGER.error("Failed to create audio source");
            audioCapture.stop();
            audioCapture = null;
            return;
        }
        audioSourceHandle = response.getNewAudioSource().getSource().getHandle().getId();
        handles.register("desktop-audio-source", audioSourceHandle, HandleRegistry.HandleType.AUDIO_SOURCE);

        // Create AudioTrack wrapping the source (required by LiveKit publishTrack)
        TrackProto.CreateAudioTrackRequest trackReq = TrackProto.CreateAudioTrackRequest.newBuilder()
            .setName("desktop_audio")
            .setSourceHandle(audioSourceHandle)
            .build();
        FfiProto.FfiRequest trackRequest = FfiProto.FfiRequest.newBuilder()
            .setCreateAudioTrack(trackReq).build();
        FfiProto.FfiResponse trackResponse = ffiClient.request(trackRequest);
        if (!trackResponse.hasCreateAudioTrack()) {
            DorlaLixClient.LOGGER.error("Failed to create audio track");
            // The source handle stays registered and the capture keeps running on this path; a
            // later call then takes the retry branch, which skips because no track handle exists.
            return;
        }
        long trackHandle = trackResponse.getCreateAudioTrack().getTrack().getHandle().getId();
        handles.register("desktop-audio-track", trackHandle, HandleRegistry.HandleType.TRACK);

        issuePublish(trackHandle);

        long sourceToPublishMs = (System.nanoTime() - sourceCreateNanos) / 1_000_000L;

        // The wall-clock bookkeeping is reset after the publish call, so the first push measures
        // elapsed time from the moment the source was created.
        audioPushCount = 0;
        this.sourceCreateNanos = sourceCreateNanos;
        sourceSampleRate = actualSampleRate;
        sourceChannels = actualChannels;
        totalSamplesPushed = 0L;
        silencePadCount = 0;
        DorlaLixClient.LOGGER.info("Desktop audio capture started ({}Hz, {}ch) \u2014 source\u2192publish call {}ms",
            actualSampleRate, actualChannels, sourceToPublishMs);
    }

    /** Shared by the reuse-existing path and the fresh-publish path so both use
     *  identical callback wiring. Sets {@code publishPending} until the publish
     *  completes, fails, or can't be sent. */
    private void issuePublish(long trackHandle) {
        publishPending = true;
        boolean sent = liveKitClient.publishTrack(trackHandle, TrackProto.TrackSource.SOURCE_SCREENSHARE_AUDIO,
            (pubHandle, sid) -> {
                publishPending = false;
                handles.register("desktop-audio-publication", pubHandle, HandleRegistry.HandleType.TRACK_PUBLICATION);
                desktopAudioSid = sid;
                DorlaLixClient.LOGGER.info("Desktop audio track published (sid={})", sid);
            },
            err -> {
                publishPending = false;
            });
        // publishTrack reports false when nothing was sent, and then no callback will clear the
        // flag.
        if (!sent) {
            publishPending = false;
        }
    }

    public void unpublishDesktopAudio() {
        // The flag is cleared first so that a publish callback arriving late cannot block the next
        // publishDesktopAudio.
        publishPending = false;
        if (audioCapture != null) {
            audioCapture.stop();
            audioCapture = null;
        }
        // Unpublish the desktop audio track from the room before dropping its handles.
        if (desktopAudioSid != null) {
            // The track is removed from the room by its sid before its native handles are dropped.
            liveKitClient.unpublishTrack(desktopAudioSid);
            desktopAudioSid = null;
        }
        handles.removeAndDrop("desktop-audio-publication");
        handles.removeAndDrop("desktop-audio-track");
        handles.removeAndDrop("desktop-audio-source");
        audioSourceHandle = 0;
        audioPushCount = 0;
        sourceCreateNanos = 0L;
        totalSamplesPushed = 0L;
        silencePadCount = 0;
        DorlaLixClient.LOGGER.info("Desktop audio stopped");
    }

    /** Drains captured PCM and pushes it into the LiveKit audio source. */
    public void pushAudioFrames() {
        if (audioCapture == null || !audioCapture.isRunning()) return;
        if (audioSourceHandle == 0) return;

        // Pad the source buffer with silence so the pushed sample count keeps up
        // with wall-clock time since the source was created.
        if (sourceSampleRate > 0 && sourceCreateNanos > 0) {
            long elapsedNanos = System.nanoTime() - sourceCreateNanos;
            // For example, 2 s at 48000 Hz gives 96000 expected frames; totalSamplesPushed counts
            // frames per channel, not interleaved samples.
            long expectedSamples = elapsedNanos * sourceSampleRate / 1_000_000_000L;
            long deficit = expectedSamples - totalSamplesPushed;
            // sourceSampleRate / 100 equals 10 ms worth of frames, which is 480 at 48 kHz.
            if (deficit > sourceSampleRate / 100) { // ignore tiny <10ms transient gaps
                // Silence goes in before the real chunk so the padding fills the gap in the
                // timeline ahead of the new audio.
                pushSilenceSamples((int) deficit);
            }
        }

        byte[] float32Pcm = audioCapture.drainPcmBuffer();
        if (float32Pcm == null || float32Pcm.length == 0) return;

        int sampleRate = audioCapture.getSampleRate();
        int channels = audioCapture.getChannels();
        if (channels <= 0) {
            channels = sourceChannels;
        }
        // Convert FLOAT32LE to INT16LE (LiveKit FFI CaptureAudioFrame expects int16)
        int sampleCount = float32Pcm.length / 4;
        int int16Size = sampleCount * 2;
        if (int16Buffer == null || int16BufferCapacity < int16Size) {
            // The buffer only ever grows; a smaller chunk reuses the larger buffer, and flip
            // limits the data to what was written.
            int16Buffer = ByteBuffer.allocateDirect(int16Size);
            int16Buffer.order(ByteOrder.LITTLE_ENDIAN);
            int16BufferCapacity = int16Size;
        }
        int16Buffer.clear();
        ByteBuffer float32Buf = ByteBuffer.wrap(float32Pcm).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < sampleCount; i++) {
            float sample = float32Buf.getFloat();
            // Samples are clamped to [-1, 1] first so that scaling by 32767 cannot overflow the
            // short range.
            sample = Math.max(-1.0f, Math.min(1.0f, sample));
            short int16Sample = (short) (sample * 32767.0f);
            int16Buffer.putShort(int16Sample);
        }
        int16Buffer.flip();
        long dataPtr = Pointer.nativeValue(Native.getDirectBufferPointer(int16Buffer));
        // The chunk holds interleaved samples, so dividing by the channel count gives frames per
        // channel; for example, 1920 stereo samples make 960 frames.
        int numFrames = sampleCount / channels;
        AudioFrameProto.AudioFrameBufferInfo bufferInfo = AudioFrameProto.AudioFrameBufferInfo.newBuilder()
            .setDataPtr(dataPtr)
            .setNumChannels(channels)
            .setSampleRate(sampleRate)
            .setSamplesPerChannel(numFrames)
            .build();
        AudioFrameProto.CaptureAudioFrameRequest captureReq = AudioFrameProto.CaptureAudioFrameRequest.newBuilder()
            .setSourceHandle(audioSourceHandle)
            .setBuffer(bufferInfo)
            .build();
        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
            .setCaptureAudioFrame(captureReq).build();
        try {
            ffiClient.request(request);
            // Only pushes that succeed move the counter forward, so a failed push leaves a deficit
            // that the next call fills with silence.
            totalSamplesPushed += numFrames;
            audioPushCount++;
            if (audioPushCount % 100 == 1) {
                DorlaLixClient.LOGGER.info("Audio: {} chunks pushed ({}KB)", audioPushCount, float32Pcm.length / 1024);
            }
        } catch (Exception e) {
            DorlaLixClient.LOGGER.debug("Audio frame capture failed: {}", e.getMessage());
        }
    }

    /** Pushes `frames` samples per channel of silence into the audio source, using
     *  the source's configured `sourceSampleRate`/`sourceChannels`. */
    private void pushSilenceSamples(int frames) {
        if (frames <= 0 || sourceChannels <= 0) return;
        // For example, 480 stereo frames make 960 samples, which take 1920 bytes.
        int sampleCount = frames * sourceChannels;
        int bufSize = sampleCount * 2;
        if (silenceBuffer == null || silenceBufferCapacity < bufSize) {
            silenceBuffer = ByteBuffer.allocateDirect(bufSize);
            silenceBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Default zero — DirectByteBuffer allocations are zero-filled by the JVM.
            silenceBufferCapacity = bufSize;
        }
        // The buffer is never written to, so it stays all zeros, which is silence in INT16.
        long dataPtr = Pointer.nativeValue(Native.getDirectBufferPointer(silenceBuffer));
        AudioFrameProto.AudioFrameBufferInfo bufferInfo = AudioFrameProto.AudioFrameBufferInfo.newBuilder()
            .setDataPtr(dataPtr)
            .setNumChannels(sourceChannels)
            .setSampleRate(sourceSampleRate)
            .setSamplesPerChannel(frames)
            .build();
        AudioFrameProto.CaptureAudioFrameRequest captureReq = AudioFrameProto.CaptureAudioFrameRequest.newBuilder()
            .setSourceHandle(audioSourceHandle)
            .setBuffer(bufferInfo)
            .build();
        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
            .setCaptureAudioFrame(captureReq).build();
        try {
            ffiClient.request(request);
            totalSamplesPushed += frames;
            silencePadCount++;
            if (silencePadCount == 1 || silencePadCount % 10 == 0) {
                long padMs = frames * 1000L / sourceSampleRate;
                DorlaLixClient.LOGGER.info("Audio: padded {} samples ({}ms) of silence to align with wall-clock \u2014 total pads: {}",
                    frames, padMs, silencePadCount);
            }
        } catch (Exception e) {
            DorlaLixClient.LOGGER.debug("Silence pad failed: {}", e.getMessage());
        }
    }

    public boolean isDesktopAudioEnabled() { return desktopAudioEnabled; }
    public void setDesktopAudioEnabled(boolean enabled) { this.desktopAudioEnabled = enabled; }
    public AudioCapture getAudioCapture() { return audioCapture; }
    public boolean isCapturing() { return audioCapture != null && audioCapture.isRunning(); }

    public void cleanup() {
        // Cleanup is just a full unpublish, which stops capture and drops all three handles.
        unpublishDesktopAudio();
    }
}
