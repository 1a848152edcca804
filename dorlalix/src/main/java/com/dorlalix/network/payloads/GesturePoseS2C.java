package com.dorlalix.network.payloads;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.UUID;

/**
 * Another player's pose, relayed from their {@link GesturePoseC2S} with the same bytes in the
 * same order.
 */
public record GesturePoseS2C(
        UUID playerUuid,
        byte flags,
        byte rightArmRaise,
        byte rightArmForward,
        byte leftArmRaise,
        byte leftArmForward,
        byte headYaw,
        byte headPitch) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<GesturePoseS2C> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "gesture_pose_s2c"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GesturePoseS2C> CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, GesturePoseS2C::playerUuid,
                    ByteBufCodecs.BYTE, GesturePoseS2C::flags,
                    ByteBufCodecs.BYTE, GesturePoseS2C::rightArmRaise,
                    ByteBufCodecs.BYTE, GesturePoseS2C::rightArmForward,
                    ByteBufCodecs.BYTE, GesturePoseS2C::leftArmRaise,
                    ByteBufCodecs.BYTE, GesturePoseS2C::leftArmForward,
                    ByteBufCodecs.BYTE, GesturePoseS2C::headYaw,
                    ByteBufCodecs.BYTE, GesturePoseS2C::headPitch,
                    GesturePoseS2C::new);

    @Override
    public CustomPacketPayload.Type<GesturePoseS2C> type() {
        return TYPE;
    }
}
