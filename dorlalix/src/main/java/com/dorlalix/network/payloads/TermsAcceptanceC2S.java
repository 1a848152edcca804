package com.dorlalix.network.payloads;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.UUID;

/**
 * Records the player's acceptance of the terms: version, self-declared age band and the ISO-8601
 * acceptance time.
 */
public record TermsAcceptanceC2S(
        UUID playerUuid,
        String playerName,
        String termsVersion,
        String ageBand,
        String acceptedAt) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TermsAcceptanceC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "terms_acceptance_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TermsAcceptanceC2S> CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, TermsAcceptanceC2S::playerUuid,
                    ByteBufCodecs.STRING_UTF8, TermsAcceptanceC2S::playerName,
                    ByteBufCodecs.STRING_UTF8, TermsAcceptanceC2S::termsVersion,
                    ByteBufCodecs.STRING_UTF8, TermsAcceptanceC2S::ageBand,
                    ByteBufCodecs.STRING_UTF8, TermsAcceptanceC2S::acceptedAt,
                    TermsAcceptanceC2S::new);

    @Override
    public CustomPacketPayload.Type<TermsAcceptanceC2S> type() {
        return TYPE;
    }
}
