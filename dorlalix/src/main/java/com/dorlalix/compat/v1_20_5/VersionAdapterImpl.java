/*
 * Adapts the display block entity to one game version by building identifiers and writing its
 * settings into a keyed tag. It also reads those settings back, applying defaults and range
 * limits. Save and load share the key names, so renaming a key on only one side drops that setting
 * on reload.
 */
package com.dorlalix.compat.v1_20_5;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2960;

public class VersionAdapterImpl implements DorlaLixVersionAdapter {
    @Override
    public class_2960 createId(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    @Override
    public void saveDisplayBlockData(DisplayBlockEntity be, Object output) {
        class_2487 tag = (class_2487) output;
        // BoundTrackId is written only when non-null, so load checks for the key before reading
        // it.
        if (be.getBoundTrackId() != null) tag.method_10582("BoundTrackId", be.getBoundTrackId());
        class_2338 master = be.getMasterPos();
        // The master position is split into three int keys, and load rebuilds it only when MasterX
        // exists.
        tag.method_10569("MasterX", master.method_10263());
        tag.method_10569("MasterY", master.method_10264());
        tag.method_10569("MasterZ", master.method_10260());
        tag.method_10569("DisplayWidth", be.getDisplayWidth());
        tag.method_10569("DisplayHeight", be.getDisplayHeight());
        tag.method_10548("Brightness", be.getBrightness());
        tag.method_10548("Opacity", be.getOpacity());
        // The mode is stored as the enum constant's name, which load parses back with valueOf.
        tag.method_10582("AudioMode", be.getAudioMode().name());
        tag.method_10556("AutoConnect", be.isAutoConnect());
        tag.method_10569("Rotation", be.getRotation());
        tag.method_10569("ProjectionDistance", be.getProjectionDistance());
        tag.method_10569("HorizontalOffset", be.getHorizontalOffset());
        tag.method_10569("Pitch", be.getPitch());
    }

    @Override
    public void loadDisplayBlockData(DisplayBlockEntity be, Object input) {
        class_2487 tag = (class_2487) input;
        if (tag.method_10545("BoundTrackId")) be.directSetBoundTrackId(tag.method_10558("BoundTrackId"));
        if (tag.method_10545("MasterX")) {
            be.directSetMasterPos(new class_2338(tag.method_10550("MasterX"), tag.method_10550("MasterY"), tag.method_10550("MasterZ")));
        }
        int w = tag.method_10550("DisplayWidth");
        int h = tag.method_10550("DisplayHeight");
        // Width and height are never below 1 after load, so a stored 0 or -3 becomes 1.
        if (w < 1) w = 1;
        if (h < 1) h = 1;
        be.directSetDisplayWidth(w);
        be.directSetDisplayHeight(h);
        float brightness = tag.method_10583("Brightness");
        // Brightness under 0.5 resets to 1.0 rather than to 0.5, so a stored 0.3 loads as 1.0.
        if (brightness < 0.5f) brightness = 1.0f;
        be.directSetBrightness(brightness);
        if (tag.method_10545("Opacity")) {
            float opacity = tag.method_10583("Opacity");
            // Only a zero or negative opacity resets to 1.0, and an absent key keeps the entity's
            // current opacity.
            if (opacity <= 0.0f) opacity = 1.0f;
            be.directSetOpacity(opacity);
        }
        if (tag.method_10545("AudioMode")) {
            try {
                be.directSetAudioMode(DisplayBlockEntity.AudioMode.valueOf(tag.method_10558("AudioMode")));
            } catch (IllegalArgumentException e) {
                be.directSetAudioMode(DisplayBlockEntity.AudioMode.POSITIONAL);
            }
        }
        be.directSetAutoConnect(tag.method_10577("AutoConnect"));
        if (tag.method_10545("Rotation")) be.directSetRotation(tag.method_10550("Rotation"));
        // Offsets are clamped to -16..16, so a stored 20 loads as 16; the rotation above is not
        // clamped.
        if (tag.method_10545("ProjectionDistance")) be.directSetProjectionDistance(Math.clamp(tag.method_10550("ProjectionDistance"), -16, 16));
        if (tag.method_10545("HorizontalOffset")) be.directSetHorizontalOffset(Math.clamp(tag.method_10550("HorizontalOffset"), -16, 16));
        // Pitch is clamped to -90..90, so a stored -120 loads as -90.
        if (tag.method_10545("Pitch")) be.directSetPitch(Math.clamp(tag.method_10550("Pitch"), -90, 90));
    }
}
