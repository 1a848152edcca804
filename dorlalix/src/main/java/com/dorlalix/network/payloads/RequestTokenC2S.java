package com.dorlalix.network.payloads;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.UUID;

/**
 * Asks the server to mint a media room token; {@code purpose} is "camera", "screen" or "view".
 * Answered with {@link TokenResponseS2C}.
 */
public record RequestTokenC2S(UUID playerUuid, String purpose) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestTokenC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "request_token_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestTokenC2S> CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, RequestTokenC2S::playerUuid,
                    ByteBufCodecs.STRING_UTF8, RequestTokenC2S::purpose,
                    RequestTokenC2S::new);

    @Override
    public CustomPacketPayload.Type<RequestTokenC2S> type() {
        return TYPE;
    }
}
