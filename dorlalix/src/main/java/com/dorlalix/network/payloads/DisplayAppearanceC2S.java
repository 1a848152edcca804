package com.dorlalix.network.payloads;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Sets a display block's appearance by {@code DisplayAppearance} ordinal.
 */
public record DisplayAppearanceC2S(
        BlockPos pos,
        int appearanceOrdinal) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DisplayAppearanceC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "display_appearance_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DisplayAppearanceC2S> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, DisplayAppearanceC2S::pos,
                    ByteBufCodecs.VAR_INT, DisplayAppearanceC2S::appearanceOrdinal,
                    DisplayAppearanceC2S::new);

    @Override
    public CustomPacketPayload.Type<DisplayAppearanceC2S> type() {
        return TYPE;
    }
}
