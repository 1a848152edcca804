package com.dorlalix.network.payloads;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.List;
import java.util.UUID;

/**
 * Asks for a web share link for the tracks in {@code kinds} ("WEBCAM", "SCREEN"); answered with
 * {@link ShareResponseS2C}.
 */
public record RequestShareC2S(
        UUID playerUuid,
        String playerName,
        List<String> kinds) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestShareC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "request_share_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestShareC2S> CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, RequestShareC2S::playerUuid,
                    ByteBufCodecs.STRING_UTF8, RequestShareC2S::playerName,
                    PayloadCodecs.STRING_LIST, RequestShareC2S::kinds,
                    RequestShareC2S::new);

    @Override
    public CustomPacketPayload.Type<RequestShareC2S> type() {
        return TYPE;
    }
}
