package com.dorlalix.network;

import com.dorlalix.block.DisplayAppearance;
import com.dorlalix.block.DisplayBlock;
import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.network.payloads.DisplayAppearanceC2S;
import com.dorlalix.network.payloads.DisplaySettingsC2S;
import com.dorlalix.testsupport.DisplayHost;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.TagValueInput;
import stubhost.HostPlayers;
import stubhost.net.MemoryPayloadSink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Display payloads from a client through the mod's registered server handlers
 * (DorlaLixNetworking): what they clamp, what they refuse, and what the other players receive.
 */
class DisplayPayloadHandlerTest {

    private static final BlockPos POS = new BlockPos(0, 64, 3);

    private ServerLevel level;
    private ServerPlayer alice;
    private MemoryPayloadSink bobSink;

    @BeforeEach
    void setUp() {
        MinecraftServer server = DisplayHost.server();
        level = server.overworld();
        level.setBlockAndUpdate(POS, DisplayHost.displayState());
        alice = HostPlayers.join(server, "Alice", new MemoryPayloadSink());
        bobSink = new MemoryPayloadSink();
        HostPlayers.join(server, "Bob", bobSink);
    }

    private DisplayBlockEntity display() {
        return (DisplayBlockEntity) level.getBlockEntity(POS);
    }

    private static DisplaySettingsC2S settings(int width, int height, float brightness, int pitch, String audioMode) {
        return new DisplaySettingsC2S(POS, width, height, brightness, 1.5f, -100, pitch,
            40, -3, 2, 20, -20, 7, audioMode, false, true);
    }

    @Test
    void settingsAreClampedStoredAndSentToTheOtherPlayers() {
        alice.connection.handleCustomPayload(settings(80, 0, 0.2f, 52, "GLOBAL"));

        DisplayBlockEntity be = display();
        assertEquals(List.of(50, 1), List.of(be.getDisplayWidth(), be.getDisplayHeight()));
        assertEquals(0.5f, be.getBrightness());
        assertEquals(1.0f, be.getOpacity());
        assertEquals(270, be.getRotation(), "-100 degrees rounds to the quarter turn -90");
        assertEquals(45, be.getPitch(), "snapped to 15-degree steps");
        assertEquals(List.of(16, -3, 2), List.of(be.getProjectionDistance(), be.getHorizontalOffset(), be.getVerticalOffset()));
        assertEquals(List.of(15, -15, 7), List.of(be.getProjectionFine(), be.getHorizontalFine(), be.getVerticalFine()));
        assertEquals(DisplayBlockEntity.AudioMode.GLOBAL, be.getAudioMode());
        assertFalse(be.isAutoConnect());
        assertTrue(be.isAutoCrop());

        // Bob's client loads the block entity data it received into its own copy.
        List<ClientboundBlockEntityDataPacket> updates = bobSink.packets(ClientboundBlockEntityDataPacket.class);
        ClientboundBlockEntityDataPacket last = updates.getLast();
        assertEquals(POS, last.getPos());
        DisplayBlockEntity bobsCopy = new DisplayBlockEntity(POS, DisplayHost.displayState());
        bobsCopy.loadCustomOnly(TagValueInput.create(last.getTag()));
        assertEquals(50, bobsCopy.getDisplayWidth());
        assertEquals(DisplayBlockEntity.AudioMode.GLOBAL, bobsCopy.getAudioMode());
    }

    @Test
    void unknownAudioModeKeepsTheCurrentOne() {
        alice.connection.handleCustomPayload(settings(4, 2, 1.0f, 0, "LOUD"));

        assertEquals(DisplayBlockEntity.AudioMode.POSITIONAL, display().getAudioMode());
        assertEquals(4, display().getDisplayWidth(), "the other fields still apply");
    }

    @Test
    void playerFartherThan64BlocksIsRefused() {
        alice.setPos(0.5, 64, 68);
        int changes = display().getChangeCount();
        bobSink.clear();

        alice.connection.handleCustomPayload(settings(10, 10, 1.0f, 0, "MUTED"));
        alice.connection.handleCustomPayload(new DisplayAppearanceC2S(POS, DisplayAppearance.BRICKS.ordinal()));

        assertEquals(changes, display().getChangeCount());
        assertEquals(5, display().getDisplayWidth());
        assertEquals(DisplayAppearance.OAK_PLANKS, level.getBlockState(POS).getValue(DisplayBlock.APPEARANCE));
        assertTrue(bobSink.packets().isEmpty());
    }

    @Test
    void appearanceOrdinalOutsideTheEnumIsRefused() {
        alice.connection.handleCustomPayload(new DisplayAppearanceC2S(POS, DisplayAppearance.values().length));
        assertEquals(DisplayAppearance.OAK_PLANKS, level.getBlockState(POS).getValue(DisplayBlock.APPEARANCE));

        alice.connection.handleCustomPayload(new DisplayAppearanceC2S(POS, DisplayAppearance.FLOWER_POT.ordinal()));
        assertEquals(DisplayAppearance.FLOWER_POT, level.getBlockState(POS).getValue(DisplayBlock.APPEARANCE));
        assertEquals(DisplayAppearance.FLOWER_POT, bobSink.blockStates().getLast().getValue().getValue(DisplayBlock.APPEARANCE));
    }
}
