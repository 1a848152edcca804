package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Answer to {@link VanityClaimC2S}: CURRENT / CLAIMED / TAKEN / INVALID / DENIED / ERROR with
 * the slug, URL and message where known.
 */
public record VanityClaimResultS2C(
        String status,
        String slug,
        String url,
        String message) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VanityClaimResultS2C> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "vanity_claim_result_s2c"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VanityClaimResultS2C> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, VanityClaimResultS2C::status,
                    PayloadCodecs.NULLABLE_STRING, VanityClaimResultS2C::slug,
                    PayloadCodecs.NULLABLE_STRING, VanityClaimResultS2C::url,
                    PayloadCodecs.NULLABLE_STRING, VanityClaimResultS2C::message,
                    VanityClaimResultS2C::new);

    @Override
    public CustomPacketPayload.Type<VanityClaimResultS2C> type() {
        return TYPE;
    }
}
