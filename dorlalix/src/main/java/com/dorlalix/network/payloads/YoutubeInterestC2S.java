package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The player asked to be told when YouTube Live ships. Carries nothing.
 */
public record YoutubeInterestC2S() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<YoutubeInterestC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "youtube_interest_c2s"));

    /** No fields: every instance is equal, so decoding hands back one shared value. */
    public static final StreamCodec<RegistryFriendlyByteBuf, YoutubeInterestC2S> CODEC =
            StreamCodec.unit(new YoutubeInterestC2S());

    @Override
    public CustomPacketPayload.Type<YoutubeInterestC2S> type() {
        return TYPE;
    }
}
