package com.dorlalix.client.voice.playback;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.audio.AudioSink;
import com.dorlalix.client.audio.AudioSinks;
import com.dorlalix.client.audio.JavaSoundAudioSink;
import com.dorlalix.client.capture.SpeakerDevices;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.voice.codec.OpusVoiceCodec;
import com.dorlalix.voice.common.VoiceProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.client.Minecraft;

/**
 * Client-side audio mixer for one voice session: jitter buffer + Opus decode +
 * distance-attenuated mix + a single continuously-running output sink.
 *
 * <p><b>Jitter buffer</b> — each sender's Opus frames land in a small seq-keyed
 * {@link ConcurrentSkipListMap}. The pump waits for a sender's first
 * {@link #JITTER_TARGET_FRAMES} frames (~40 ms), then consumes exactly one frame
 * per 20 ms tick. A missing frame is PLC-concealed while the buffer still holds
 * frames; if the buffer runs fully dry the sender re-primes. One frame in, one
 * out keeps every contributing stream time-aligned. The blocking sink write
 * paces the loop — no master clock needed.
 *
 * <p><b>Speaker choice</b> — the whole mix is written to the one selected output
 * (Settings “Speaker”, {@link DorlaLixClientConfig#getVoiceOutputDevice()}).
 * A missing or unsupported device falls back to the default line. The mixed
 * mono PCM also feeds the optional {@link ReverseSink}.
 *
 * <p><b>Master volume</b> — {@link DorlaLixClientConfig#getVoiceOutputVolume()}
 * scales the summed mix before the saturating clamp. The per-player slider
 * scales each stream.
 */
public final class VoiceMixer {

    /** Initial and minimum pre-roll (≈40 ms) of the adaptive jitter target. */
    private static final int JITTER_TARGET_FRAMES = 2;
    /** Hard ceiling the adaptive jitter target may grow to after repeated underruns. */
    private static final int MAX_TARGET_FRAMES = 10;
    /** Buffer depth cap per sender (~320 ms) — bounds jitter-wait latency while giving the
     *  adaptive target headroom above JITTER_TARGET. */
    private static final int MAX_BUFFER_FRAMES = 16;
    /** Consecutive clean frames after which an underrun-grown jitter target decays back down
     *  toward {@link #JITTER_TARGET_FRAMES} (~5 s). Without this the target only ever
     *  ratchets up, pinning every future talk-burst to the 200 ms ceiling.  */
    private static final int DECAY_FRAMES = 250;

    private final int proximityRange;
    private final ReverseSink reverseSink;
    private final Map<UUID, Sender> senders = new ConcurrentHashMap<>();
    private final AtomicLong plcConcealed = new AtomicLong();
    private final AtomicLong underruns = new AtomicLong();
    private final AtomicLong lateDrops = new AtomicLong();
    private final AtomicLong overflowDrops = new AtomicLong();

    public int activeSenderCount() { return senders.size(); }
    /** Total Opus frames currently buffered across all senders. */
    public int bufferedFrames() {
        int n = 0;
        for (Sender s : senders.values()) n += s.buffer.size();
        return n;
    }
    /** Highest adaptive jitter target across senders, in frames (each ≈ 20 ms). Rises after
     *  underruns; >{@value #JITTER_TARGET_FRAMES} means the mixer added latency to mask loss. */
    public int maxTargetFrames() {
        int t = 0;
        for (Sender s : senders.values()) t = Math.max(t, s.targetFrames);
        return t;
    }
    /** Cumulative PLC-concealed gap frames (network reorder / loss masked). */
    public long plcConcealed() { return plcConcealed.get(); }
    /** Cumulative times a sender's jitter buffer ran dry and re-primed. */
    public long underruns() { return underruns.get(); }
    /** Cumulative late frames dropped (arrived behind the play head). */
    public long lateDrops() { return lateDrops.get(); }
    /** Cumulative oldest-frame drops when a buffer exceeded {@value #MAX_BUFFER_FRAMES}. */
    public long overflowDrops() { return overflowDrops.get(); }

    /** Callback that receives the final mixed PCM in half-frame chunks. */
    public interface ReverseSink {
        void accept(short[] mono48);
    }

    private volatile AudioSink sink;
    private volatile boolean running;
    private volatile Thread thread;

    public VoiceMixer(int proximityRange, ReverseSink reverseSink) throws Exception {
        // A non-positive range falls back to 32 blocks, so the falloff math below never divides by
        // zero.
        this.proximityRange = proximityRange > 0 ? proximityRange : 32;
        this.reverseSink = reverseSink;
        // Build the 48 kHz mono output on the Settings-selected speaker, or the
        // default line when that device is missing or unsupported.
        this.sink = AudioSinks.open(OpusVoiceCodec.SAMPLE_RATE, OpusVoiceCodec.CHANNELS, /*recoverable=*/true, () -> {
            try {
                AudioFormat fmt =
                        new AudioFormat(OpusVoiceCodec.SAMPLE_RATE, 16, OpusVoiceCodec.CHANNELS, true, false);
                DataLine.Info info = new DataLine.Info(
                        SourceDataLine.class, fmt);
                Mixer.Info mi =
                        SpeakerDevices.findMixerInfo(
                                DorlaLixClientConfig.getVoiceOutputDevice());
                SourceDataLine line;
                if (mi != null && AudioSystem.getMixer(mi).isLineSupported(info)) {
                    line = (SourceDataLine) AudioSystem.getMixer(mi).getLine(info);
                } else {
                    line = (SourceDataLine) AudioSystem.getLine(info);
                }
                // 15360-byte line buffer (~160 ms of 48 kHz mono 16-bit audio).
                line.open(fmt, 15_360);
                line.start();
                return new JavaSoundAudioSink(line);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        this.running = true;
        this.thread = new Thread(this::loop, "dorlalix-voice-mixer");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    /**
     * Queue a received Opus frame for a sender. Out-of-order frames are slotted by
     * sequence; a frame behind the play head (a late arrival) is dropped.
     */
    public void offer(UUID senderId, long seq, byte mode, float[] pos, byte[] body, int opusOffset, int opusLen) {
        Sender s = senders.get(senderId);
        if (s == null) {
            try {
                s = new Sender();
            } catch (Exception e) {
                return; // decoder unavailable — drop
            }
            s.id = senderId;
            senders.put(senderId, s);
        }
        s.mode = mode;
        s.x = pos[0];
        s.y = pos[1];
        s.z = pos[2];
        // Before priming there is no play head yet, so every frame is kept.
        if (s.primed && seq < s.playHead) { lateDrops.incrementAndGet(); return; } // late
        s.buffer.put(seq, Arrays.copyOfRange(body, opusOffset, opusOffset + opusLen));
        // The cap is checked after inserting the frame, so a burst is trimmed back down to exactly
        // 16 frames.
        if (s.buffer.size() > MAX_BUFFER_FRAMES) {
            // Bound latency: drop the oldest frames if a sender races ahead. Track the play head
            // so a once-playing stream keeps advancing instead of stalling forever — without this
            // a sustained overflow only ever pops, playHead goes stale, and every frame is then
            // dropped as "late", silencing the sender permanently.
            while (s.buffer.size() > MAX_BUFFER_FRAMES) { s.buffer.pollFirstEntry(); overflowDrops.incrementAndGet(); }
            if (s.primed) {
                Long first = s.buffer.firstKey();
                // The play head only moves forward here, so frames already played are never
                // replayed.
                if (first != null && first > s.playHead) s.playHead = first; // lag-guard
            }
        }
    }

    public void close() {
        running = false;
        Thread t = thread;
        // Give the mixer thread a bounded time to exit; the sink is closed either way.
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            // The thread is interrupted first so that a blocking sink write can return. The join
            // is bounded, so close never hangs the caller.
            try { t.join(CLOSE_JOIN_TIMEOUT_MS); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
            if (t.isAlive()) {
                DorlaLixClient.LOGGER.warn(
                        "[Voice] Mixer loop did not exit within {} ms; closing line anyway",
                        CLOSE_JOIN_TIMEOUT_MS);
            }
        }
        AudioSink s = sink;
        if (s != null) try { s.close(); } catch (Exception ignored) {}
        // Clearing the senders drops their decoders. A later offer() would create new ones, but
        // the loop has stopped by then.
        senders.clear();
    }

    /** Bounded wait for the mixer thread to exit before we close the output line. */
    private static final long CLOSE_JOIN_TIMEOUT_MS = 1000L;

    // ───────────────────────── mixer thread ─────────────────────────

    private void loop() {
        // Accumulate in float so summed loud speakers clip gracefully (saturate)
        // rather than wrap to a sign-inverted shriek.
        float[] acc = new float[OpusVoiceCodec.FRAME_SAMPLES];
        short[] mix = new short[OpusVoiceCodec.FRAME_SAMPLES];
        short[] frame = new short[OpusVoiceCodec.FRAME_SAMPLES];
        short[] half = new short[480]; // half-frame chunks for the reverse sink
        // Pre-sized 16-bit mono byte buffer (960 samples × 2 bytes), reused every
        // tick — no per-20 ms allocation. The sink blocks on a full internal
        // buffer, so write() itself is the clock.
        byte[] outBytes = new byte[OpusVoiceCodec.FRAME_SAMPLES * 2];
        while (running) {
            // acc is zeroed every tick, so a tick where no sender yields a frame writes silence.
            // The sink keeps running and the pacing continues.
            Arrays.fill(acc, 0f);
            for (Sender s : senders.values()) {
                if (!nextFrame(s, frame)) continue; // still priming / no frame / dropped-out
                float gain = gainFor(s);
                if (gain <= 0f) continue;
                // One frame is 960 samples, which is 20 ms at 48 kHz.
                for (int i = 0; i < OpusVoiceCodec.FRAME_SAMPLES; i++) acc[i] += frame[i] * gain;
            }
            float master = DorlaLixClientConfig.getVoiceOutputVolume();
            for (int i = 0; i < OpusVoiceCodec.FRAME_SAMPLES; i++) {
                // Master volume is applied to the sum before clamping, so lowering it can pull a
                // clipped mix back into range.
                float v = acc[i] * master;
                if (v > 32767f) v = 32767f; else if (v < -32768f) v = -32768f;
                mix[i] = (short) v;
            }
            // Write the mono frame as 16-bit little-endian PCM. A fixed-size
            // blocking write per tick paces the loop at ~20 ms.
            ByteBuffer bb = ByteBuffer.wrap(outBytes)
                    .order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < OpusVoiceCodec.FRAME_SAMPLES; i++) bb.putShort(mix[i]);
            sink.write(outBytes, 0, outBytes.length); // blocks when line buffer full (paces the loop)
            if (reverseSink != null) {
                System.arraycopy(mix, 0, half, 0, 480);
                // Each half is cloned because the half array is reused right away for the second
                // 480 samples.
                reverseSink.accept(half.clone());
                System.arraycopy(mix, 480, half, 0, 480);
                reverseSink.accept(half.clone());
            }
        }
    }

    /**
     * Pull this sender's next frame into {@code out}. Returns false when there is
     * no frame this tick (still priming a fresh burst, the buffer ran dry, or the
     * decoder produced no samples). A missing frame at the play head is concealed
     * by the decoder's PLC.
     */
    private boolean nextFrame(Sender s, short[] out) {
        if (!s.primed) {
            // targetFrames may have grown after underruns, so a fresh burst waits for more frames
            // before it starts playing.
            if (s.buffer.size() < s.targetFrames) return false; // pre-roll not met
            // Playback starts at the oldest buffered sequence number, not at whichever frame
            // arrived first.
            s.playHead = s.buffer.firstKey();
            s.primed = true;
        }
        if (s.buffer.isEmpty()) {
            // Network stall: drop out and re-prime on the next burst. Count it and grow
            // the jitter target so the NEXT burst buffers deeper before playing, up to the cap.
            underruns.incrementAndGet();
            s.targetFrames = Math.min(MAX_TARGET_FRAMES, s.targetFrames + 1);
            s.cleanFrames = 0;
            s.primed = false;
            return false;
        }
        Long first = s.buffer.firstKey();
        // If the gap is more than 16 frames, the missing run is skipped. Otherwise each missing
        // frame would be PLC-concealed in turn.
        if (first - s.playHead > MAX_BUFFER_FRAMES) s.playHead = first; // lag-guard: catch up after a stall
        // A missing sequence number at the play head returns null, and that gap is concealed. The
        // play head advances either way, so each tick uses exactly one slot.
        byte[] opus = s.buffer.remove((Long) s.playHead);
        s.playHead++;
        boolean concealed = opus == null;
        if (concealed) plcConcealed.incrementAndGet();
        int n = concealed
                ? s.codec.decodePlc(out)
                : s.codec.decode(opus, 0, opus.length, out);
        // Each frame played without an underrun counts toward relaxing the target one notch.
        if (s.targetFrames > JITTER_TARGET_FRAMES && ++s.cleanFrames >= DECAY_FRAMES) {
            s.targetFrames--;
            s.cleanFrames = 0;
        }
        return n > 0;
    }

    /**
     * Final linear gain: the per-player volume slider AND proximity distance
     * attenuation. A personally-muted player contributes nothing to the mix.
     */
    private float gainFor(Sender s) {
        float player = DorlaLixClientConfig.getVoicePlayerVolume(s.id);
        if (player <= 0.0f) return 0.0f;
        return baseGainFor(s) * player;
    }

    /**
     * Distance attenuation only — the per-player slider is kept separate. A
     * stream-bound sender, or any sender while there is no local player, carries
     * no spatial decay (gain 1.0); a proximity sender inside the full-volume
     * radius plays flat, then falls off along a smoothstep curve.
     */
    private float baseGainFor(Sender s) {
        // Mode 1 is stream-bound, which matches getRoutingMode's mapping.
        if (s.mode == VoiceProtocol.MODE_STREAM_BOUND) return 1.0f;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 1.0f;
        double dx = mc.player.getX() - s.x, dy = mc.player.getY() - s.y, dz = mc.player.getZ() - s.z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double full = proximityRange * 0.25; // full volume near the head
        if (dist <= full) return 1.0f;
        if (dist >= proximityRange) return 0.0f; // out of range — drop out
        // For example, with range 32 and full 8, a distance of 20 gives u = 12/24 = 0.5 and a gain
        // of 0.5. At distance 8, u = 1 and the gain is 1, so the curve joins the flat region with
        // no step.
        double u = (proximityRange - dist) / (proximityRange - full); // 1 near → 0 far
        return (float) (u * u * (3 - 2 * u)); // smoothstep falloff
    }

    /** Per-sender jitter buffer + its OWN decoder (each needs private state). */
    private static final class Sender {
        final OpusVoiceCodec codec;
        final ConcurrentSkipListMap<Long, byte[]> buffer = new ConcurrentSkipListMap<>();
        /**
         * playHead, primed, targetFrames and cleanFrames are plain fields because only the mixer
         * thread writes them in nextFrame. The exception is the overflow path in offer, which also
         * moves playHead.
         */
        long playHead = -1;
        boolean primed = false;
        int targetFrames = JITTER_TARGET_FRAMES; // adaptive — grown on underrun via nextFrame
        int cleanFrames = 0;                      // consecutive clean frames; decays targetFrames
        // Updated from every offered frame; read by the mixer thread.
        volatile UUID id;
        volatile byte mode;
        volatile float x, y, z;

        /**
         * Each sender needs its own decoder, because Opus decoding and PLC depend on that stream's
         * earlier frames.
         */
        Sender() throws Exception {
            this.codec = new OpusVoiceCodec();
        }
    }
}
