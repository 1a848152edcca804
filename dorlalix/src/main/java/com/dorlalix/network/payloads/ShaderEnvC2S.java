package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Shader environment telemetry: Iris version, GPU renderer string and whether the screen overlay
 * was drawn.
 */
public record ShaderEnvC2S(
        String irisVersion,
        String gpuRenderer,
        boolean screenDrawn) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ShaderEnvC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "shader_env_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShaderEnvC2S> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ShaderEnvC2S::irisVersion,
                    ByteBufCodecs.STRING_UTF8, ShaderEnvC2S::gpuRenderer,
                    ByteBufCodecs.BOOL, ShaderEnvC2S::screenDrawn,
                    ShaderEnvC2S::new);

    @Override
    public CustomPacketPayload.Type<ShaderEnvC2S> type() {
        return TYPE;
    }
}
