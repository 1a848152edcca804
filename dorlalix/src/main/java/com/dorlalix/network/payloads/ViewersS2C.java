package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.List;

/**
 * The sorted names of the players currently watching this streamer.
 */
public record ViewersS2C(List<String> viewerNames) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ViewersS2C> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "viewers_s2c"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ViewersS2C> CODEC =
            StreamCodec.composite(
                    PayloadCodecs.STRING_LIST, ViewersS2C::viewerNames,
                    ViewersS2C::new);

    @Override
    public CustomPacketPayload.Type<ViewersS2C> type() {
        return TYPE;
    }
}
