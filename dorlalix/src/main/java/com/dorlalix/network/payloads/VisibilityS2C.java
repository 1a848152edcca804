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
 * A streamer came into or left the viewer's range; carries the streamer's track types.
 */
public record VisibilityS2C(
        UUID streamerUuid,
        String streamerName,
        boolean visible,
        List<String> trackTypes) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VisibilityS2C> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "visibility_s2c"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VisibilityS2C> CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, VisibilityS2C::streamerUuid,
                    ByteBufCodecs.STRING_UTF8, VisibilityS2C::streamerName,
                    ByteBufCodecs.BOOL, VisibilityS2C::visible,
                    PayloadCodecs.STRING_LIST, VisibilityS2C::trackTypes,
                    VisibilityS2C::new);

    @Override
    public CustomPacketPayload.Type<VisibilityS2C> type() {
        return TYPE;
    }
}
