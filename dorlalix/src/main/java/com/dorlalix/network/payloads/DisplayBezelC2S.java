package com.dorlalix.network.payloads;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Shows or hides a display block's bezel.
 */
public record DisplayBezelC2S(BlockPos pos, boolean showBezel) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DisplayBezelC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "display_bezel_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DisplayBezelC2S> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, DisplayBezelC2S::pos,
                    ByteBufCodecs.BOOL, DisplayBezelC2S::showBezel,
                    DisplayBezelC2S::new);

    @Override
    public CustomPacketPayload.Type<DisplayBezelC2S> type() {
        return TYPE;
    }
}
