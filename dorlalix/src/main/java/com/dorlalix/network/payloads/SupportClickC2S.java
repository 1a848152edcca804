package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.List;

/**
 * The player opened the support page; carries what they were streaming and whether they were
 * watching someone.
 */
public record SupportClickC2S(List<String> kinds, boolean viewing) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SupportClickC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "support_click_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SupportClickC2S> CODEC =
            StreamCodec.composite(
                    PayloadCodecs.STRING_LIST, SupportClickC2S::kinds,
                    ByteBufCodecs.BOOL, SupportClickC2S::viewing,
                    SupportClickC2S::new);

    @Override
    public CustomPacketPayload.Type<SupportClickC2S> type() {
        return TYPE;
    }
}
