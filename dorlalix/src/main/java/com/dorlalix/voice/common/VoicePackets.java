package com.dorlalix.voice.common;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Body layouts of the two audio packets. Builders return the payload that follows the type byte
 * (what {@link VoiceWire#encode} takes); accessors read the decrypted body, type byte included.
 *
 * <pre>
 * MIC   (client to relay): [type][mode:1][seq:8][opus...]
 * VOICE (relay to client): [type][sender UUID:16][seq:8][mode:1][x:f32][y:f32][z:f32][opus...]
 * </pre>
 * All numbers are big-endian. The Opus frame runs to the end of the body, so its length is
 * {@code body.length - offset}.
 */
public final class VoicePackets {

    private static final int MIC_MODE = 1;
    private static final int MIC_SEQ = MIC_MODE + 1;
    private static final int MIC_OPUS = MIC_SEQ + 8;

    private static final int VOICE_SENDER = 1;
    private static final int VOICE_SEQ = VOICE_SENDER + VoiceProtocol.UUID_BYTES;
    private static final int VOICE_MODE = VOICE_SEQ + 8;
    private static final int VOICE_POS = VOICE_MODE + 1;
    private static final int VOICE_OPUS = VOICE_POS + 3 * 4;

    private VoicePackets() {}

    // ── MIC ─────────────────────────────────────────────────────────────────

    /** Payload of a MIC packet: routing mode, sequence number and the first {@code len} Opus bytes. */
    public static byte[] micPayload(byte mode, long seq, byte[] opus, int len) {
        ByteBuffer buf = ByteBuffer.allocate(MIC_OPUS - 1 + len);
        buf.put(mode).putLong(seq).put(opus, 0, len);
        return buf.array();
    }

    public static byte micMode(byte[] body) {
        return body[MIC_MODE];
    }

    public static long micSeq(byte[] body) {
        return ByteBuffer.wrap(body).getLong(MIC_SEQ);
    }

    /** Where the Opus frame starts in a MIC body. */
    public static int micOpusOffset() {
        return MIC_OPUS;
    }

    // ── VOICE ───────────────────────────────────────────────────────────────

    /**
     * Payload of a VOICE packet: the speaker, the speaker's sequence number and mode, the
     * speaker's position, and {@code len} Opus bytes copied from {@code src} at {@code off}.
     */
    public static byte[] voicePayload(UUID sender, long seq, byte mode, float x, float y, float z,
                                      byte[] src, int off, int len) {
        ByteBuffer buf = ByteBuffer.allocate(VOICE_OPUS - 1 + len);
        buf.putLong(sender.getMostSignificantBits()).putLong(sender.getLeastSignificantBits());
        buf.putLong(seq).put(mode);
        buf.putFloat(x).putFloat(y).putFloat(z);
        buf.put(src, off, len);
        return buf.array();
    }

    public static UUID voiceSender(byte[] body) {
        ByteBuffer buf = ByteBuffer.wrap(body);
        return new UUID(buf.getLong(VOICE_SENDER), buf.getLong(VOICE_SENDER + 8));
    }

    public static long voiceSeq(byte[] body) {
        return ByteBuffer.wrap(body).getLong(VOICE_SEQ);
    }

    public static byte voiceMode(byte[] body) {
        return body[VOICE_MODE];
    }

    /** The speaker's position as {x, y, z}. */
    public static float[] voicePos(byte[] body) {
        ByteBuffer buf = ByteBuffer.wrap(body);
        return new float[] {buf.getFloat(VOICE_POS), buf.getFloat(VOICE_POS + 4), buf.getFloat(VOICE_POS + 8)};
    }

    /** Where the Opus frame starts in a VOICE body. */
    public static int voiceOpusOffset() {
        return VOICE_OPUS;
    }
}
