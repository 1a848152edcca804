package com.dorlalix.network.payloads;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A display block's glow switch and intensity.
 */
public record DisplayGlowC2S(
        BlockPos pos,
        boolean glowEnabled,
        int glowIntensity) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DisplayGlowC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "display_glow_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DisplayGlowC2S> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, DisplayGlowC2S::pos,
                    ByteBufCodecs.BOOL, DisplayGlowC2S::glowEnabled,
                    ByteBufCodecs.VAR_INT, DisplayGlowC2S::glowIntensity,
                    DisplayGlowC2S::new);

    @Override
    public CustomPacketPayload.Type<DisplayGlowC2S> type() {
        return TYPE;
    }
}
