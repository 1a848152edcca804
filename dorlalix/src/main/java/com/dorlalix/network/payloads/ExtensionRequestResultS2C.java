package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Answer to {@link ExtensionRequestC2S}: SENT / PENDING / NOT_ELIGIBLE / ERROR and the backend's
 * message (may be null).
 */
public record ExtensionRequestResultS2C(
        String status,
        String message) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ExtensionRequestResultS2C> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "extension_request_result_s2c"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ExtensionRequestResultS2C> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ExtensionRequestResultS2C::status,
                    PayloadCodecs.NULLABLE_STRING, ExtensionRequestResultS2C::message,
                    ExtensionRequestResultS2C::new);

    @Override
    public CustomPacketPayload.Type<ExtensionRequestResultS2C> type() {
        return TYPE;
    }
}
