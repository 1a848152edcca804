package com.dorlalix.network.payloads;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The full settings set of a display block, sent when its config screen closes or when a new
 * display takes the player's defaults; the server copies every field onto the block entity.
 * {@code audioMode} is an {@code AudioMode} name (POSITIONAL / GLOBAL / MUTED).
 */
public record DisplaySettingsC2S(
        BlockPos pos,
        int displayWidth,
        int displayHeight,
        float brightness,
        float opacity,
        int rotation,
        int pitch,
        int projectionDistance,
        int horizontalOffset,
        int verticalOffset,
        int projectionFine,
        int horizontalFine,
        int verticalFine,
        String audioMode,
        boolean autoConnect,
        boolean autoCrop) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DisplaySettingsC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "display_settings_c2s"));

    /** Sixteen fields are more than {@code StreamCodec.composite} takes, so the codec is written out. */
    public static final StreamCodec<RegistryFriendlyByteBuf, DisplaySettingsC2S> CODEC =
            StreamCodec.ofMember(DisplaySettingsC2S::write, DisplaySettingsC2S::new);

    /** Reads the fields in the order {@link #write} puts them (argument evaluation is left to right). */
    private DisplaySettingsC2S(RegistryFriendlyByteBuf buf) {
        this(buf.readBlockPos(),
                buf.readVarInt(), buf.readVarInt(),
                buf.readFloat(), buf.readFloat(),
                buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readUtf(),
                buf.readBoolean(), buf.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeVarInt(displayWidth);
        buf.writeVarInt(displayHeight);
        buf.writeFloat(brightness);
        buf.writeFloat(opacity);
        buf.writeVarInt(rotation);
        buf.writeVarInt(pitch);
        buf.writeVarInt(projectionDistance);
        buf.writeVarInt(horizontalOffset);
        buf.writeVarInt(verticalOffset);
        buf.writeVarInt(projectionFine);
        buf.writeVarInt(horizontalFine);
        buf.writeVarInt(verticalFine);
        buf.writeUtf(audioMode);
        buf.writeBoolean(autoConnect);
        buf.writeBoolean(autoCrop);
    }

    @Override
    public CustomPacketPayload.Type<DisplaySettingsC2S> type() {
        return TYPE;
    }
}
