package com.dorlalix.network.payloads;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.junit.jupiter.api.Named;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Every payload survives its CODEC, null components included, and leaves no bytes behind. */
class PayloadCodecTest {

    private static final UUID ID = UUID.fromString("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0");
    private static final BlockPos POS = new BlockPos(-12, 64, 300);
    private static final List<String> TRACKS = List.of("camera", "screen");

    static Stream<Arguments> payloads() {
        return Stream.of(
                // client to server
                of(new HandshakeC2S("0.21.2", 7), HandshakeC2S.CODEC),
                of(new RequestTokenC2S(ID, "view"), RequestTokenC2S.CODEC),
                of(new StreamUpdateC2S(true, TRACKS, "Linux", "6.8", "aarch64"), StreamUpdateC2S.CODEC),
                of(new SupportClickC2S(TRACKS, true), SupportClickC2S.CODEC),
                of(new SupportCloseC2S(42), SupportCloseC2S.CODEC),
                of(new DisplayAppearanceC2S(POS, 3), DisplayAppearanceC2S.CODEC),
                of(new DisplayStreamingC2S(POS, true, "camera-" + ID), DisplayStreamingC2S.CODEC),
                of(new DisplayStreamingC2S(POS, false, null), DisplayStreamingC2S.CODEC),
                of(new DisplaySettingsC2S(POS, 4, 3, 0.8f, 0.5f, 90, -15, 6, -2, 1, 7, -8, 9, "GLOBAL", true, false),
                        DisplaySettingsC2S.CODEC),
                of(new DisplayBezelC2S(POS, true), DisplayBezelC2S.CODEC),
                of(new DisplayGlowC2S(POS, true, 11), DisplayGlowC2S.CODEC),
                of(new DisplayAudioC2S(POS, 80, 24), DisplayAudioC2S.CODEC),
                of(new RequestShareC2S(ID, "Alex", List.of("WEBCAM", "SCREEN")), RequestShareC2S.CODEC),
                of(new RevokeShareC2S("ABC123"), RevokeShareC2S.CODEC),
                of(new TermsAcceptanceC2S(ID, "Alex", "1.3", "AGE_16_PLUS", "2025-01-02T03:04:05Z"),
                        TermsAcceptanceC2S.CODEC),
                of(new RestreamC2S(true, "rtmp://localhost/live", "key"), RestreamC2S.CODEC),
                of(new YoutubeInterestC2S(), YoutubeInterestC2S.CODEC),
                of(new VanityClaimC2S("alex"), VanityClaimC2S.CODEC),
                of(new VanityInterestC2S(), VanityInterestC2S.CODEC),
                of(new VoiceConnectC2S(ID), VoiceConnectC2S.CODEC),
                of(new ExtensionRequestC2S("more time, please"), ExtensionRequestC2S.CODEC),
                of(new ShaderEnvC2S("1.8.0", "Mesa", true), ShaderEnvC2S.CODEC),
                of(new ShaderTelemetryC2S("BSL", true, false, true, false), ShaderTelemetryC2S.CODEC),
                of(new GesturePoseC2S((byte) 15, (byte) 127, (byte) -127, (byte) 1, (byte) -1, (byte) 64, (byte) -64),
                        GesturePoseC2S.CODEC),
                // server to client
                of(new HandshakeResponseS2C("0.21.2", 7, true, "update", "0.22.0", "https://localhost/r", true),
                        HandshakeResponseS2C.CODEC),
                of(new HandshakeResponseS2C("0.21.2", 7, false, null, null, null, false), HandshakeResponseS2C.CODEC),
                of(new TokenResponseS2C("tok", "ws://localhost:7880", "room", 3600L, null), TokenResponseS2C.CODEC),
                of(new TokenResponseS2C(null, null, null, 0L, "refused"), TokenResponseS2C.CODEC),
                of(new VisibilityS2C(ID, "Alex", true, TRACKS), VisibilityS2C.CODEC),
                of(new ViewersS2C(List.of("Alex", "Sam")), ViewersS2C.CODEC),
                of(new LicenseStatusS2C(false, "ended"), LicenseStatusS2C.CODEC),
                of(new LicenseStatusS2C(true, null), LicenseStatusS2C.CODEC),
                of(new GesturePoseS2C(ID, (byte) 8, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6),
                        GesturePoseS2C.CODEC),
                of(new ShareResponseS2C("ABC123", "https://localhost/w/ABC123", 1_700_000_000_000L, null),
                        ShareResponseS2C.CODEC),
                of(new ShareResponseS2C(null, null, 0L, "refused"), ShareResponseS2C.CODEC),
                of(new EntitlementsS2C("supporter", List.of("RESTREAM", "VANITY_URL")), EntitlementsS2C.CODEC),
                of(new EntitlementsS2C(null, List.of()), EntitlementsS2C.CODEC),
                of(new RestreamStatusS2C("LIVE", null), RestreamStatusS2C.CODEC),
                of(new RestreamStatusS2C(null, "failed"), RestreamStatusS2C.CODEC),
                of(new VanityClaimResultS2C("CLAIMED", "alex", "https://localhost/alex", null),
                        VanityClaimResultS2C.CODEC),
                of(new VanityClaimResultS2C("ERROR", null, null, "down"), VanityClaimResultS2C.CODEC),
                of(new VoiceConnectS2C(new byte[] {1, 2, 3, -4}, "", 24455, 1200, 1000, 32, null),
                        VoiceConnectS2C.CODEC),
                of(new VoiceConnectS2C(null, null, 0, 0, 0, 0, "Voice is disabled on this server."),
                        VoiceConnectS2C.CODEC),
                of(new ExtensionRequestResultS2C("SENT", "ok"), ExtensionRequestResultS2C.CODEC),
                of(new ExtensionRequestResultS2C("ERROR", null), ExtensionRequestResultS2C.CODEC),
                of(new TrialStatusS2C(12.5, 60.0, true), TrialStatusS2C.CODEC));
    }

    private static <T extends CustomPacketPayload> Arguments of(T payload, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        return Arguments.of(Named.of(payload.toString(), payload), codec);
    }

    @ParameterizedTest
    @MethodSource("payloads")
    <T extends CustomPacketPayload> void roundTripsThroughCodec(T payload, StreamCodec<RegistryFriendlyByteBuf, T> codec)
            throws ReflectiveOperationException {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        codec.encode(buf, payload);
        T decoded = codec.decode(buf);

        assertEquals(0, buf.readableBytes(), "decoder left bytes unread");
        // Component by component, so that array components compare by content.
        for (RecordComponent component : payload.getClass().getRecordComponents()) {
            Object expected = component.getAccessor().invoke(payload);
            Object actual = component.getAccessor().invoke(decoded);
            assertTrue(Objects.deepEquals(expected, actual), component.getName() + ": " + expected + " != " + actual);
        }
    }
}
