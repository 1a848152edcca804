package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * First packet after joining: the client's mod version and wire protocol version; the server
 * answers with {@link HandshakeResponseS2C}.
 */
public record HandshakeC2S(String modVersion, int protocolVersion) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<HandshakeC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "handshake_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HandshakeC2S> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, HandshakeC2S::modVersion,
                    ByteBufCodecs.VAR_INT, HandshakeC2S::protocolVersion,
                    HandshakeC2S::new);

    @Override
    public CustomPacketPayload.Type<HandshakeC2S> type() {
        return TYPE;
    }
}
