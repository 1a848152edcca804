package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Answer to {@link VoiceConnectC2S}: the session secret and relay address with the relay's
 * limits and timings, or only {@code error} on a refusal. A blank or null host means the client
 * dials the server it is connected to.
 */
public record VoiceConnectS2C(
        byte[] secret,
        String relayHost,
        int relayPort,
        int maxPacketBytes,
        int keepAliveMs,
        int proximityRange,
        String error) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VoiceConnectS2C> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "voice_connect_s2c"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceConnectS2C> CODEC =
            StreamCodec.composite(
                    PayloadCodecs.NULLABLE_BYTE_ARRAY, VoiceConnectS2C::secret,
                    PayloadCodecs.NULLABLE_STRING, VoiceConnectS2C::relayHost,
                    ByteBufCodecs.VAR_INT, VoiceConnectS2C::relayPort,
                    ByteBufCodecs.VAR_INT, VoiceConnectS2C::maxPacketBytes,
                    ByteBufCodecs.VAR_INT, VoiceConnectS2C::keepAliveMs,
                    ByteBufCodecs.VAR_INT, VoiceConnectS2C::proximityRange,
                    PayloadCodecs.NULLABLE_STRING, VoiceConnectS2C::error,
                    VoiceConnectS2C::new);

    @Override
    public CustomPacketPayload.Type<VoiceConnectS2C> type() {
        return TYPE;
    }
}
