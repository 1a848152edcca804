package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.List;

/**
 * The server's licence tier (may be null) and its entitlement names.
 */
public record EntitlementsS2C(
        String tier,
        List<String> entitlements) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<EntitlementsS2C> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "entitlements_s2c"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EntitlementsS2C> CODEC =
            StreamCodec.composite(
                    PayloadCodecs.NULLABLE_STRING, EntitlementsS2C::tier,
                    PayloadCodecs.STRING_LIST, EntitlementsS2C::entitlements,
                    EntitlementsS2C::new);

    @Override
    public CustomPacketPayload.Type<EntitlementsS2C> type() {
        return TYPE;
    }
}
