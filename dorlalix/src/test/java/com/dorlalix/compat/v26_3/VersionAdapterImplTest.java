package com.dorlalix.compat.v26_3;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.testsupport.DisplayHost;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.TagValueInput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The 26.3 adapter's load rules for display data, read through the block entity's loadAdditional. */
class VersionAdapterImplTest {

    private static final BlockPos POS = new BlockPos(4, 70, -2);

    private DisplayBlockEntity be;

    @BeforeEach
    void setUp() {
        be = new DisplayBlockEntity(POS, DisplayHost.displayState());
    }

    private void load(CompoundTag tag) {
        be.loadCustomOnly(TagValueInput.create(tag));
    }

    @Test
    void missingKeysLoadDefaultsExceptAudioModeAndMasterWhichStay() {
        BlockPos otherMaster = new BlockPos(3, 70, -2);
        be.bindStream("camera-owner");
        be.setMasterPos(otherMaster);
        be.setAudioMode(DisplayBlockEntity.AudioMode.GLOBAL);
        be.setDisplaySize(9, 9);
        be.setBrightness(0.7f);
        be.setAutoConnect(false);
        be.setProjectionDistance(5);
        be.setAudioVolume(30);

        load(new CompoundTag());

        assertNull(be.getBoundTrackId(), "no key means nothing bound (the update tag after an unbind)");
        assertEquals(otherMaster, be.getMasterPos());
        assertEquals(DisplayBlockEntity.AudioMode.GLOBAL, be.getAudioMode());
        assertEquals(List.of(5, 3), List.of(be.getDisplayWidth(), be.getDisplayHeight()));
        assertEquals(1.0f, be.getBrightness());
        assertTrue(be.isAutoConnect());
        assertEquals(1, be.getProjectionDistance());
        assertEquals(100, be.getAudioVolume());
    }

    @Test
    void storedValuesOutOfRangeAreClampedOrReset() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("MasterX", 7);
        tag.putInt("DisplayWidth", 0);
        tag.putInt("DisplayHeight", -4);
        tag.putFloat("Brightness", 0.3f);
        tag.putFloat("Opacity", 0.0f);
        tag.putString("AudioMode", "LOUD");
        tag.putInt("GlowIntensity", 5);
        tag.putInt("AudioVolume", 150);
        tag.putInt("AudioRange", 2);
        tag.putInt("ProjectionDistance", 40);
        tag.putInt("HorizontalFine", -20);
        tag.putInt("Pitch", 200);

        load(tag);

        assertEquals(new BlockPos(7, 0, 0), be.getMasterPos(), "missing MasterY/MasterZ read as 0");
        assertEquals(List.of(1, 1), List.of(be.getDisplayWidth(), be.getDisplayHeight()));
        assertEquals(1.0f, be.getBrightness(), "below 0.5 resets to full, not to 0.5");
        assertEquals(1.0f, be.getOpacity());
        assertEquals(DisplayBlockEntity.AudioMode.POSITIONAL, be.getAudioMode());
        assertEquals(2, be.getGlowIntensity());
        assertEquals(100, be.getAudioVolume());
        assertEquals(4, be.getAudioRange());
        assertEquals(16, be.getProjectionDistance());
        assertEquals(-15, be.getHorizontalFine());
        assertEquals(90, be.getPitch());
    }
}
