package com.dorlalix.voice.common;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class VoiceWireTest {

    private static final UUID PLAYER = UUID.fromString("12345678-9abc-def0-1234-56789abcdef0");

    @Test
    void datagramRoundTripsThroughAReceiveBuffer() throws Exception {
        byte[] secret = VoiceCrypto.newSecret();
        byte[] datagram = VoiceWire.encode(PLAYER, secret, VoiceProtocol.TYPE_PING, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        // Both ends receive into a 2048-byte buffer that is longer than the datagram.
        byte[] buffer = Arrays.copyOf(datagram, 2048);

        VoiceWire.Header header = VoiceWire.parseHeader(buffer, datagram.length);
        assertNotNull(header);
        assertEquals(PLAYER, header.senderUuid());
        byte[] body = VoiceWire.decryptBody(secret, header, buffer);
        assertEquals(VoiceProtocol.TYPE_PING, VoiceWire.bodyType(body));
        assertArrayEquals(new byte[] {VoiceProtocol.TYPE_PING, 1, 2, 3, 4, 5, 6, 7, 8}, body);

        // A payload-less packet (AUTH, KEEPALIVE) is the type byte alone.
        byte[] auth = VoiceWire.encode(PLAYER, secret, VoiceProtocol.TYPE_AUTH, null);
        assertArrayEquals(new byte[] {VoiceProtocol.TYPE_AUTH},
                VoiceWire.decryptBody(secret, VoiceWire.parseHeader(auth, auth.length), auth));
    }

    @Test
    void tamperedDatagramOrWrongSecretFailsAuthentication() throws Exception {
        byte[] secret = VoiceCrypto.newSecret();
        byte[] datagram = VoiceWire.encode(PLAYER, secret, VoiceProtocol.TYPE_MIC, new byte[] {9, 9, 9});

        byte[] body = datagram.clone();
        body[VoiceProtocol.HEADER_BYTES + 1] ^= 1;
        assertThrows(Exception.class, () -> VoiceWire.decryptBody(secret, VoiceWire.parseHeader(body, body.length), body));

        // The header is authenticated too: a redirected UUID does not decrypt.
        byte[] header = datagram.clone();
        header[5] ^= 1;
        assertThrows(Exception.class, () -> VoiceWire.decryptBody(secret, VoiceWire.parseHeader(header, header.length), header));

        assertThrows(Exception.class, () -> VoiceWire.decryptBody(VoiceCrypto.newSecret(),
                VoiceWire.parseHeader(datagram, datagram.length), datagram));
    }

    @Test
    void foreignDatagramsHaveNoHeader() throws Exception {
        byte[] datagram = VoiceWire.encode(PLAYER, VoiceCrypto.newSecret(), VoiceProtocol.TYPE_KEEPALIVE, null);

        byte[] otherMagic = datagram.clone();
        otherMagic[0] = 0x17;
        assertNull(VoiceWire.parseHeader(otherMagic, otherMagic.length));
        assertNull(VoiceWire.parseHeader(datagram, VoiceProtocol.HEADER_BYTES));
        assertNull(VoiceWire.parseHeader(new byte[0], 0));
    }
}
