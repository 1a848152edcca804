package com.dorlalix.voice.common;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Each accessor reads back what its builder wrote, on the body as decryption returns it. */
class VoicePacketsTest {

    /** The decrypted body: the type byte, then the payload a builder produced. */
    private static byte[] body(byte type, byte[] payload) {
        byte[] body = new byte[1 + payload.length];
        body[0] = type;
        System.arraycopy(payload, 0, body, 1, payload.length);
        return body;
    }

    @Test
    void micLayout() {
        byte[] opus = {10, 20, 30, 40, 50};
        byte[] body = body(VoiceProtocol.TYPE_MIC,
                VoicePackets.micPayload(VoiceProtocol.MODE_STREAM_BOUND, 0x0102030405060708L, opus, 4));

        assertEquals(VoiceProtocol.MODE_STREAM_BOUND, VoicePackets.micMode(body));
        assertEquals(0x0102030405060708L, VoicePackets.micSeq(body));
        assertArrayEquals(new byte[] {10, 20, 30, 40},
                Arrays.copyOfRange(body, VoicePackets.micOpusOffset(), body.length));
    }

    @Test
    void voiceLayoutCarriesTheRelayedOpusSlice() {
        UUID sender = UUID.fromString("aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee");
        // The relay copies the Opus frame straight out of the MIC body it received.
        byte[] mic = body(VoiceProtocol.TYPE_MIC, VoicePackets.micPayload((byte) 0, 77L, new byte[] {1, 2, 3}, 3));
        int opusLen = mic.length - VoicePackets.micOpusOffset();
        byte[] body = body(VoiceProtocol.TYPE_VOICE, VoicePackets.voicePayload(
                sender, 77L, (byte) 0, 1.5f, -64f, 1e6f, mic, VoicePackets.micOpusOffset(), opusLen));

        assertEquals(sender, VoicePackets.voiceSender(body));
        assertEquals(77L, VoicePackets.voiceSeq(body));
        assertEquals(0, VoicePackets.voiceMode(body));
        assertArrayEquals(new float[] {1.5f, -64f, 1e6f}, VoicePackets.voicePos(body));
        assertArrayEquals(new byte[] {1, 2, 3},
                Arrays.copyOfRange(body, VoicePackets.voiceOpusOffset(), body.length));
    }
}
