package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Starts (with ingest URL and stream key) or stops the YouTube restream; a stop sends empty
 * strings. Answered with {@link RestreamStatusS2C}.
 */
public record RestreamC2S(
        boolean start,
        String ingestUrl,
        String streamKey) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RestreamC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "restream_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RestreamC2S> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, RestreamC2S::start,
                    ByteBufCodecs.STRING_UTF8, RestreamC2S::ingestUrl,
                    ByteBufCodecs.STRING_UTF8, RestreamC2S::streamKey,
                    RestreamC2S::new);

    @Override
    public CustomPacketPayload.Type<RestreamC2S> type() {
        return TYPE;
    }
}
