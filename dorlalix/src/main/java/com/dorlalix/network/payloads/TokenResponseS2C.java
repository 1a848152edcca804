package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Answer to {@link RequestTokenC2S}: the room token, server URL and room, or only {@code error}
 * on a refusal.
 */
public record TokenResponseS2C(
        String token,
        String serverUrl,
        String roomName,
        long expiresIn,
        String error) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TokenResponseS2C> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "token_response_s2c"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TokenResponseS2C> CODEC =
            StreamCodec.composite(
                    PayloadCodecs.NULLABLE_STRING, TokenResponseS2C::token,
                    PayloadCodecs.NULLABLE_STRING, TokenResponseS2C::serverUrl,
                    PayloadCodecs.NULLABLE_STRING, TokenResponseS2C::roomName,
                    ByteBufCodecs.VAR_LONG, TokenResponseS2C::expiresIn,
                    PayloadCodecs.NULLABLE_STRING, TokenResponseS2C::error,
                    TokenResponseS2C::new);

    @Override
    public CustomPacketPayload.Type<TokenResponseS2C> type() {
        return TYPE;
    }
}
