package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Shader pack telemetry with the streaming, viewing and Essential states at the time.
 */
public record ShaderTelemetryC2S(
        String shaderPack,
        boolean irisPresent,
        boolean streaming,
        boolean viewing,
        boolean essential) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ShaderTelemetryC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "shader_telemetry_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShaderTelemetryC2S> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ShaderTelemetryC2S::shaderPack,
                    ByteBufCodecs.BOOL, ShaderTelemetryC2S::irisPresent,
                    ByteBufCodecs.BOOL, ShaderTelemetryC2S::streaming,
                    ByteBufCodecs.BOOL, ShaderTelemetryC2S::viewing,
                    ByteBufCodecs.BOOL, ShaderTelemetryC2S::essential,
                    ShaderTelemetryC2S::new);

    @Override
    public CustomPacketPayload.Type<ShaderTelemetryC2S> type() {
        return TYPE;
    }
}
