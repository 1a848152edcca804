package com.dorlalix.network.payloads;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A display block's audio volume and range.
 */
public record DisplayAudioC2S(
        BlockPos pos,
        int audioVolume,
        int audioRange) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DisplayAudioC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "display_audio_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DisplayAudioC2S> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, DisplayAudioC2S::pos,
                    ByteBufCodecs.VAR_INT, DisplayAudioC2S::audioVolume,
                    ByteBufCodecs.VAR_INT, DisplayAudioC2S::audioRange,
                    DisplayAudioC2S::new);

    @Override
    public CustomPacketPayload.Type<DisplayAudioC2S> type() {
        return TYPE;
    }
}
