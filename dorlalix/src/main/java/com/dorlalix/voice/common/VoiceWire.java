package com.dorlalix.voice.common;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

/**
 * Datagram framing and authenticated encryption for the voice relay.
 *
 * <p>Layout: a clear header of {@link VoiceProtocol#HEADER_BYTES} bytes, magic
 * {@link VoiceProtocol#MAGIC}, the client's UUID as two big-endian longs and a 12-byte nonce,
 * followed by the body sealed with AES-GCM under the session secret. The header is the
 * associated data, so a datagram whose UUID or nonce was altered fails authentication like a
 * tampered body. The UUID is in the clear because the receiver needs it to pick the key; it is
 * always the client's (the sender's on the way up, the recipient's on the way down).
 *
 * <p>The decrypted body starts with the packet type byte (see {@link VoiceProtocol}).
 */
public final class VoiceWire {

    private static final int NONCE_OFFSET = 1 + VoiceProtocol.UUID_BYTES;
    private static final int NONCE_BYTES = VoiceProtocol.HEADER_BYTES - NONCE_OFFSET;
    private static final int TAG_BITS = 128;
    private static final int TAG_BYTES = TAG_BITS / 8;
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * Nonces are random: with a fresh secret per session, 96 random bits keep the chance of a
     * repeat under one key negligible at voice packet rates.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private VoiceWire() {}

    /**
     * The clear part of a received datagram. {@code length} is the datagram's length, because the
     * receive buffer is larger than the datagram and {@link #decryptBody} gets only the buffer.
     */
    public record Header(UUID senderUuid, byte[] nonce, int length) {}

    /**
     * Reads the header of a received datagram, or returns null when it cannot be ours: shorter
     * than a header, a type byte and a tag, or with another magic byte.
     */
    public static Header parseHeader(byte[] data, int len) {
        if (data == null || len < VoiceProtocol.HEADER_BYTES + 1 + TAG_BYTES || len > data.length) return null;
        if (data[0] != VoiceProtocol.MAGIC) return null;
        ByteBuffer buf = ByteBuffer.wrap(data, 1, VoiceProtocol.UUID_BYTES);
        UUID uuid = new UUID(buf.getLong(), buf.getLong());
        byte[] nonce = Arrays.copyOfRange(data, NONCE_OFFSET, NONCE_OFFSET + NONCE_BYTES);
        return new Header(uuid, nonce, len);
    }

    /**
     * Authenticates and decrypts the body of a datagram whose header was parsed from the same
     * buffer. Returns the body, type byte first.
     *
     * @throws GeneralSecurityException when the secret does not match or any byte of the datagram
     *                                  (header included) was changed
     */
    public static byte[] decryptBody(byte[] secret, Header header, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"),
                new GCMParameterSpec(TAG_BITS, header.nonce()));
        cipher.updateAAD(data, 0, VoiceProtocol.HEADER_BYTES);
        byte[] body = cipher.doFinal(data, VoiceProtocol.HEADER_BYTES, header.length() - VoiceProtocol.HEADER_BYTES);
        // An authentic but empty body has no type byte; nothing legitimate sends one.
        if (body.length == 0) throw new GeneralSecurityException("empty voice body");
        return body;
    }

    /** The packet type: the first byte of a decrypted body. */
    public static byte bodyType(byte[] body) {
        return body[0];
    }

    /**
     * Builds a datagram: header for {@code headerUuid}, then {@code type} and {@code payload}
     * (null for an empty payload) sealed under {@code secret}.
     */
    public static byte[] encode(UUID headerUuid, byte[] secret, byte type, byte[] payload) throws GeneralSecurityException {
        int payloadLen = payload == null ? 0 : payload.length;
        byte[] nonce = new byte[NONCE_BYTES];
        RANDOM.nextBytes(nonce);

        byte[] out = new byte[VoiceProtocol.HEADER_BYTES + 1 + payloadLen + TAG_BYTES];
        ByteBuffer header = ByteBuffer.wrap(out);
        header.put(VoiceProtocol.MAGIC);
        header.putLong(headerUuid.getMostSignificantBits());
        header.putLong(headerUuid.getLeastSignificantBits());
        header.put(nonce);

        byte[] body = new byte[1 + payloadLen];
        body[0] = type;
        if (payloadLen > 0) System.arraycopy(payload, 0, body, 1, payloadLen);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        cipher.updateAAD(out, 0, VoiceProtocol.HEADER_BYTES);
        cipher.doFinal(body, 0, body.length, out, VoiceProtocol.HEADER_BYTES);
        return out;
    }
}
