package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Trial countdown: minutes remaining and total, and whether an extension request is pending.
 */
public record TrialStatusS2C(
        double minutesRemaining,
        double minutesTotal,
        boolean requestPending) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TrialStatusS2C> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "trial_status_s2c"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TrialStatusS2C> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.DOUBLE, TrialStatusS2C::minutesRemaining,
                    ByteBufCodecs.DOUBLE, TrialStatusS2C::minutesTotal,
                    ByteBufCodecs.BOOL, TrialStatusS2C::requestPending,
                    TrialStatusS2C::new);

    @Override
    public CustomPacketPayload.Type<TrialStatusS2C> type() {
        return TYPE;
    }
}
