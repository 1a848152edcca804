package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Revokes the player's active web share code.
 */
public record RevokeShareC2S(String code) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RevokeShareC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "revoke_share_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RevokeShareC2S> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, RevokeShareC2S::code,
                    RevokeShareC2S::new);

    @Override
    public CustomPacketPayload.Type<RevokeShareC2S> type() {
        return TYPE;
    }
}
