package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The server's multi-party licence changed; {@code message} is an optional notice and may be
 * null.
 */
public record LicenseStatusS2C(
        boolean licenseValid,
        String message) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<LicenseStatusS2C> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "license_status_s2c"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LicenseStatusS2C> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, LicenseStatusS2C::licenseValid,
                    PayloadCodecs.NULLABLE_STRING, LicenseStatusS2C::message,
                    LicenseStatusS2C::new);

    @Override
    public CustomPacketPayload.Type<LicenseStatusS2C> type() {
        return TYPE;
    }
}
