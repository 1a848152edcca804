package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Answer to {@link HandshakeC2S}: the server's version, whether multi-party video is licensed,
 * an optional notice, the latest release (both may be null) and whether web sharing is allowed.
 */
public record HandshakeResponseS2C(
        String serverModVersion,
        int protocolVersion,
        boolean licenseValid,
        String message,
        String latestVersion,
        String releaseUrl,
        boolean allowWebSharing) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<HandshakeResponseS2C> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "handshake_response_s2c"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HandshakeResponseS2C> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, HandshakeResponseS2C::serverModVersion,
                    ByteBufCodecs.VAR_INT, HandshakeResponseS2C::protocolVersion,
                    ByteBufCodecs.BOOL, HandshakeResponseS2C::licenseValid,
                    PayloadCodecs.NULLABLE_STRING, HandshakeResponseS2C::message,
                    PayloadCodecs.NULLABLE_STRING, HandshakeResponseS2C::latestVersion,
                    PayloadCodecs.NULLABLE_STRING, HandshakeResponseS2C::releaseUrl,
                    ByteBufCodecs.BOOL, HandshakeResponseS2C::allowWebSharing,
                    HandshakeResponseS2C::new);

    @Override
    public CustomPacketPayload.Type<HandshakeResponseS2C> type() {
        return TYPE;
    }
}
