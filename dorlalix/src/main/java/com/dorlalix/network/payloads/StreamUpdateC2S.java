package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.List;

/**
 * The client's streaming state and track types ("camera", "screen", flags), with its OS for the
 * session log.
 */
public record StreamUpdateC2S(
        boolean streaming,
        List<String> trackTypes,
        String os,
        String osVersion,
        String osArch) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StreamUpdateC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "stream_update_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StreamUpdateC2S> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, StreamUpdateC2S::streaming,
                    PayloadCodecs.STRING_LIST, StreamUpdateC2S::trackTypes,
                    ByteBufCodecs.STRING_UTF8, StreamUpdateC2S::os,
                    ByteBufCodecs.STRING_UTF8, StreamUpdateC2S::osVersion,
                    ByteBufCodecs.STRING_UTF8, StreamUpdateC2S::osArch,
                    StreamUpdateC2S::new);

    @Override
    public CustomPacketPayload.Type<StreamUpdateC2S> type() {
        return TYPE;
    }
}
