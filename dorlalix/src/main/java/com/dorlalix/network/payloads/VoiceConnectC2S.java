package com.dorlalix.network.payloads;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.UUID;

/**
 * Asks for voice relay credentials; answered with {@link VoiceConnectS2C}. The server uses the
 * connection's player, not the UUID sent here.
 */
public record VoiceConnectC2S(UUID playerUuid) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VoiceConnectC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "voice_connect_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceConnectC2S> CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, VoiceConnectC2S::playerUuid,
                    VoiceConnectC2S::new);

    @Override
    public CustomPacketPayload.Type<VoiceConnectC2S> type() {
        return TYPE;
    }
}
