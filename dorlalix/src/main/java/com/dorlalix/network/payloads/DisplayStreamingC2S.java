package com.dorlalix.network.payloads;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Binds a display block to a track ({@code camera-<uuid>} / {@code screen-<uuid>}) or unbinds
 * it; {@code trackId} is null when unbinding.
 */
public record DisplayStreamingC2S(
        BlockPos pos,
        boolean streaming,
        String trackId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DisplayStreamingC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "display_streaming_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DisplayStreamingC2S> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, DisplayStreamingC2S::pos,
                    ByteBufCodecs.BOOL, DisplayStreamingC2S::streaming,
                    PayloadCodecs.NULLABLE_STRING, DisplayStreamingC2S::trackId,
                    DisplayStreamingC2S::new);

    @Override
    public CustomPacketPayload.Type<DisplayStreamingC2S> type() {
        return TYPE;
    }
}
