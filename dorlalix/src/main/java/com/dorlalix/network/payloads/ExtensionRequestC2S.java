package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Asks for a trial extension with a short reason; answered with {@link
 * ExtensionRequestResultS2C}.
 */
public record ExtensionRequestC2S(String reason) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ExtensionRequestC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "extension_request_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ExtensionRequestC2S> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ExtensionRequestC2S::reason,
                    ExtensionRequestC2S::new);

    @Override
    public CustomPacketPayload.Type<ExtensionRequestC2S> type() {
        return TYPE;
    }
}
