package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The local player's tracked pose, angles quantized to bytes ({@code GesturePose.quantize});
 * flag bits 1 right arm, 2 left arm, 4 head, 8 tracking. Relayed as {@link GesturePoseS2C}.
 */
public record GesturePoseC2S(
        byte flags,
        byte rightArmRaise,
        byte rightArmForward,
        byte leftArmRaise,
        byte leftArmForward,
        byte headYaw,
        byte headPitch) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<GesturePoseC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "gesture_pose_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GesturePoseC2S> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BYTE, GesturePoseC2S::flags,
                    ByteBufCodecs.BYTE, GesturePoseC2S::rightArmRaise,
                    ByteBufCodecs.BYTE, GesturePoseC2S::rightArmForward,
                    ByteBufCodecs.BYTE, GesturePoseC2S::leftArmRaise,
                    ByteBufCodecs.BYTE, GesturePoseC2S::leftArmForward,
                    ByteBufCodecs.BYTE, GesturePoseC2S::headYaw,
                    ByteBufCodecs.BYTE, GesturePoseC2S::headPitch,
                    GesturePoseC2S::new);

    @Override
    public CustomPacketPayload.Type<GesturePoseC2S> type() {
        return TYPE;
    }
}
