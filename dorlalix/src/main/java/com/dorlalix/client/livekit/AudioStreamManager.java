package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.audio.AudioSink;
import com.dorlalix.client.audio.AudioSinks;
import com.dorlalix.client.audio.JavaSoundAudioSink;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.sun.jna.Pointer;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import livekit.proto.AudioFrameProto;
import livekit.proto.FfiProto;
import livekit.proto.RoomProto;
import livekit.proto.TrackProto;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Manages per-participant audio stream subscriptions from the room.
 *
 * <p>Tracks named {@code streamer_mic} are ignored; proximity voice takes the
 * in-game path. Every other subscribed audio track gets an FFI audio stream
 * whose PCM frames are written to a per-stream {@link AudioSink} opened via
 * {@link AudioSinks}, scaled by a smoothed spatial gain.
 */
public final class AudioStreamManager implements RoomEventDispatcher.RoomEventListener {
    /** Playback format for decoded audio streams. */
    private static final int PLAYBACK_SAMPLE_RATE = 48000;
    private static final int PLAYBACK_CHANNELS = 2;

    /** Smoothing factor for volume changes (0.0-1.0, lower = smoother). */
    private static final float GAIN_SMOOTH = 0.08f;

    private final FfiClient ffiClient;
    private final HandleRegistry handles;

    /** Active per-participant audio playback. */
    private static final class AudioPlayback {
        final AudioSink sink;
        final long streamHandle;
        volatile float targetGain;
        float currentGain;

        AudioPlayback(AudioSink sink, long streamHandle) {
            this.sink = sink;
            this.streamHandle = streamHandle;
        }
    }

    /** stream handle -> playback */
    private final Map<Long, AudioPlayback> activePlaybacks = new ConcurrentHashMap<>();

    /** stream handle -> participant identity */
    private final Map<Long, String> streamToParticipant = new ConcurrentHashMap<>();

    /** track sid -> participant identity (for unsubscribe uniqueness) */
    private final Map<String, String> sidToParticipant = new ConcurrentHashMap<>();

    /** Stall counter: incremented when we skip a frame because the sink is full. */
    private final AtomicLong audioStallCount = new AtomicLong();

    public AudioStreamManager(FfiClient ffiClient, HandleRegistry handles) {
        this.ffiClient = ffiClient;
        this.handles = handles;
    }

    /**
     * Called when a remote audio track is subscribed. Mic tracks are skipped;
     * any other audio track is opened as an FFI audio stream for playback.
     */
    public void onTrackSubscribed(String participantIdentity, TrackProto.OwnedTrack track) {
        TrackProto.TrackInfo info = track.getInfo();
        if (info.getKind() != TrackProto.TrackKind.KIND_AUDIO) {
            return;
        }

        String trackName = info.getName();
        if ("streamer_mic".equals(trackName)) {
            // Proximity voice is not played through this path.
            DorlaLixClient.LOGGER.debug(
                    "Ignoring mic track from {} — proximity voice is the in-game path",
                    participantIdentity);
            return;
        }

        String sid = info.getSid();
        DorlaLixClient.LOGGER.info("Subscribing to audio stream from: {} (sid={})",
                participantIdentity, sid);

        // Clean up any existing subscription for this sid
        long existingStream = handles.get("audio-stream-" + sid);
        if (existingStream != 0) {
            DorlaLixClient.LOGGER.info("Replacing existing audio subscription for sid={}", sid);
            AudioPlayback old = activePlaybacks.remove(existingStream);
            if (old != null) {
                try { old.sink.close(); } catch (Exception ignored) {}
            }
            streamToParticipant.remove(existingStream);
            // Unlike the unsubscribe path, this lets the registry drop the native handle itself.
            handles.removeAndDrop("audio-stream-" + sid);
        }

        // Recorded before the FFI request, so an unsubscribe that arrives even after a failed
        // request still finds the sid and clears it.
        sidToParticipant.put(sid, participantIdentity);

        // Create audio stream subscription
        AudioFrameProto.NewAudioStreamRequest streamReq =
                AudioFrameProto.NewAudioStreamRequest.newBuilder()
                        .setTrackHandle(track.getHandle().getId())
                        .setType(AudioFrameProto.AudioStreamType.AUDIO_STREAM_NATIVE)
                        .setSampleRate(PLAYBACK_SAMPLE_RATE)
                        .setNumChannels(PLAYBACK_CHANNELS)
                        .build();

        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setNewAudioStream(streamReq)
                .build();

        try {
            FfiProto.FfiResponse response = ffiClient.request(request);
            if (response.hasNewAudioStream()) {

                long streamHandle = response.getNewAudioStream().getStream().getHandle().getId();
                // The handle is registered before the sink opens. If AudioSinks.open throws, the
                // stream stays registered with no playback, and its frames are ignored until
                // unsubscribe or replacement.
                handles.register("audio-stream-" + sid, streamHandle,
                        HandleRegistry.HandleType.AUDIO_STREAM);
                streamToParticipant.put(streamHandle, participantIdentity);

                AudioSink sink = AudioSinks.open(PLAYBACK_SAMPLE_RATE,
                        PLAYBACK_CHANNELS, false,
                        () -> {
                            try {
                                return JavaSoundAudioSink.openDefault(PLAYBACK_SAMPLE_RATE,
                                        PLAYBACK_CHANNELS, 19200);
                            } catch (Exception e) {
                                // The fallback supplier cannot throw checked exceptions, so they
                                // are wrapped. They then reach the catch below as a failed
                                // subscription.
                                throw new RuntimeException(e);
                            }
                        });

                AudioPlayback playback = new AudioPlayback(sink, streamHandle);
                // The playback is published last, so onAudioStreamEvent sees either no entry or a
                // fully built one.
                activePlaybacks.put(streamHandle, playback);

                DorlaLixClient.LOGGER.info("Audio playback started for {} (stream_handle={})",
                        participantIdentity, streamHandle);
            }
        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("Failed to create audio stream for {}", participantIdentity, e);
        }
    }

    /**
     * Called when a track is unsubscribed.
     */
    public void onTrackUnsubscribed(String participantIdentity, String trackSid) {
        String storedParticipant = sidToParticipant.remove(trackSid);
        // Mic tracks and non-audio tracks were never recorded here, so their unsubscribes end at
        // this point.
        if (storedParticipant == null) return; // we never subscribed to this track

        DorlaLixClient.LOGGER.info("Unsubscribing from audio stream: {} (sid={})",
                storedParticipant, trackSid);

        // The handle is removed from the registry without being dropped, and dropHandle below
        // releases it explicitly.
        long streamHandle = handles.remove("audio-stream-" + trackSid);
        if (streamHandle != 0) {
            AudioPlayback playback = activePlaybacks.remove(streamHandle);
            if (playback != null) {
                playback.sink.close();
            }
            streamToParticipant.remove(streamHandle);
            ffiClient.dropHandle(streamHandle);
        }
    }

    /**
     * Process audio stream events (received audio frames).
     */
    public void onAudioStreamEvent(AudioFrameProto.AudioStreamEvent event) {
        long streamHandle = event.getStreamHandle();
        AudioPlayback playback = activePlaybacks.get(streamHandle);
        if (playback == null) {
            if (event.hasFrameReceived() && event.getFrameReceived().getFrame().hasHandle()) {
                ffiClient.dropHandle(event.getFrameReceived().getFrame().getHandle().getId());
            }
            return;
        }

        if (event.hasFrameReceived()) {
            AudioFrameProto.AudioFrameReceived frameReceived = event.getFrameReceived();
            AudioFrameProto.OwnedAudioFrameBuffer frame = frameReceived.getFrame();
            AudioFrameProto.AudioFrameBufferInfo info = frame.getInfo();

            long dataPtr = info.getDataPtr();
            int samplesPerChannel = info.getSamplesPerChannel();
            int numChannels = info.getNumChannels();
            // s16 interleaved: one sample per channel per frame position
            int totalSamples = samplesPerChannel * numChannels;
            // The 2-byte size assumes s16 samples. For example, 480 samples per channel in stereo
            // is 960 samples, or 1920 bytes.
            int dataSize = totalSamples * 2; // 2 bytes per s16 sample

            if (dataPtr != 0 && dataSize > 0) {
                // Only writes when the whole frame fits, so the write never blocks the event
                // thread. A frame that does not fit is dropped and counted as a stall.
                if (playback.sink.available() >= dataSize) {
                    Pointer nativePtr = new Pointer(dataPtr);
                    // Copies the native PCM into the Java heap before the frame handle is dropped
                    // further down, so the gain can be applied to memory the JVM owns.
                    byte[] pcmData = nativePtr.getByteArray(0, dataSize);

                    applyGain(playback, pcmData);
                    playback.sink.write(pcmData, 0, pcmData.length);
                } else {
                    // Sink lagging — skip frame rather than block
                    audioStallCount.incrementAndGet();
                }
            }

            // Drop the received frame handle
            if (frame.hasHandle()) {
                // The frame handle is dropped even when the frame was skipped or empty, so each
                // received frame releases its native buffer exactly once.
                ffiClient.dropHandle(frame.getHandle().getId());
            }
        } else if (event.hasEos()) {
            String participant = streamToParticipant.get(streamHandle);
            DorlaLixClient.LOGGER.info("Audio stream EOS: {}", participant);
        }
    }

    /**
     * Update target gains for every active stream from the spatializer's gain
     * for the participant's screen, scaled by the configured stream volume.
     */
    public void updateSpatialGain() {
        if (activePlaybacks.isEmpty()) return;

        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;

        // Refreshes the spatializer once per update, so every gainFor call in the loop reads the
        // same listener position.
        StreamAudioSpatializer.refresh(player);
        float streamVol = DorlaLixClientConfig.getStreamAudioVolume();

        for (Map.Entry<Long, AudioPlayback> entry : activePlaybacks.entrySet()) {
            AudioPlayback playback = entry.getValue();
            String identity = streamToParticipant.get(entry.getKey());
            // A stream with no participant mapping is muted rather than removed. Its gain then
            // reaches zero through smoothing on later frames.
            playback.targetGain = identity == null ? 0f
                    : StreamAudioSpatializer.gainFor("screen-" + identity) * streamVol;
        }
    }

    /** Linear sample scaling with smoothed gain transitions. */
    private static void applyGain(AudioPlayback playback, byte[] pcm) {
        // One-pole smoothing: each frame closes 8% of the remaining gap to the target. Moving from
        // 0 to 1 gives 0.08 after one frame and about 0.57 after ten.
        playback.currentGain += (playback.targetGain - playback.currentGain) * GAIN_SMOOTH;
        scalePcm(pcm, playback.currentGain);
    }

    /** Scale interleaved s16 LE samples by gain in place. */
    static void scalePcm(byte[] pcm, float g) {
        // Gains within 0.001 of unity leave the buffer as it is, so no rounding pass is made at
        // full volume.
        if (Math.abs(g - 1.0f) < 0.001f) return;
        // Any gain at or below 0.001, including negative ones, silences the frame instead of
        // scaling it.
        if (g <= 0.001f) {
            Arrays.fill(pcm, (byte) 0);
            return;
        }
        // The i + 1 bound skips a trailing odd byte, so a buffer of odd length leaves its last
        // byte untouched.
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // Assembles a little-endian s16 sample: the low byte is masked to stay unsigned, and
            // the (short) cast restores the sign, so bytes 0x00,0x80 give -32768.
            int sample = (short)((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            sample = Math.round(sample * g);
            // Gains above 1.0 can push a sample past the s16 range; clamping keeps it from
            // wrapping to the opposite sign. For example, 30000 * 1.5 = 45000 is stored as 32767.
            if (sample > Short.MAX_VALUE) sample = Short.MAX_VALUE;
            else if (sample < Short.MIN_VALUE) sample = Short.MIN_VALUE;
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
    }

    /**
     * Handle room events (from RoomEventDispatcher).
     */
    @Override
    public void onRoomEvent(RoomProto.RoomEvent event) {
        if (event.hasTrackSubscribed()) {
            RoomProto.TrackSubscribed sub = event.getTrackSubscribed();
            onTrackSubscribed(sub.getParticipantIdentity(), sub.getTrack());
        } else if (event.hasTrackUnsubscribed()) {
            RoomProto.TrackUnsubscribed unsub = event.getTrackUnsubscribed();
            onTrackUnsubscribed(unsub.getParticipantIdentity(), unsub.getTrackSid());
        } else if (event.hasTrackPublished()) {
            RoomProto.TrackPublished pub = event.getTrackPublished();
            TrackProto.TrackPublicationInfo info = pub.getPublication().getInfo();
            if (info.getKind() == TrackProto.TrackKind.KIND_AUDIO) {
                DorlaLixClient.LOGGER.info("Audio track published by {}: {} (sid={})",
                        pub.getParticipantIdentity(), info.getName(), info.getSid());
            }
        } else if (event.hasTrackUnpublished()) {
            RoomProto.TrackUnpublished unpub = event.getTrackUnpublished();
            DorlaLixClient.LOGGER.debug("Track unpublished by {}: sid={}",
                    unpub.getParticipantIdentity(), unpub.getPublicationSid());
        }
    }

    /** Current active playback count (for HUD diagnostics). */
    public int getActiveLineCount() {
        return activePlaybacks.size();
    }

    /** Stalled frames since last call (for HUD, resets counter). */
    public long drainStallCount() {
        // Reads the count and resets it in one atomic step, so stalls counted during the read are
        // not lost.
        return audioStallCount.getAndSet(0);
    }

    /**
     * Clean up all audio streams on disconnect.
     */
    public void cleanup() {
        for (AudioPlayback playback : activePlaybacks.values()) {
            try {
                playback.sink.close();
            } catch (Exception e) {
                DorlaLixClient.LOGGER.debug("Error closing audio sink: {}", e.getMessage());
            }
        }
        // Only sinks are closed here. Stream handles stay in the registry, and their native
        // release is left to its owner.
        activePlaybacks.clear();
        streamToParticipant.clear();
        sidToParticipant.clear();
    }
}
