package com.dorlalix.voice.common;

import java.security.SecureRandom;

/**
 * Key material for the voice relay. Each {@code VoiceConnectC2S} mints a fresh session secret on
 * the server, which travels to the client inside the (already encrypted) game connection and then
 * keys the AES-GCM framing of {@link VoiceWire}.
 */
public final class VoiceCrypto {

    /** 256-bit AES key: the whole secret is the key, no derivation step. */
    public static final int SECRET_BYTES = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    private VoiceCrypto() {}

    /** A new random session secret; never reused across sessions. */
    public static byte[] newSecret() {
        byte[] secret = new byte[SECRET_BYTES];
        RANDOM.nextBytes(secret);
        return secret;
    }
}
