/*
 * Converts a display block entity's settings to and from a keyed tag, and builds ids from a
 * namespace and path, for the version-neutral adapter interface. Save writes every setting under a
 * fixed key. Load reads the same keys back, falls back to defaults for absent or out-of-range
 * values, and stores them through the entity's direct setters. Both data methods cast their Object
 * argument to class_2487, so any other type throws ClassCastException.
 */
package com.dorlalix.compat.v1_21_1;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2960;

/**
 * Minecraft 1.21.1 compat adapter. Holds the MC 1.21.1-specific mapped-class
 * references isolated from the rest of the mod.
 */
public class VersionAdapterImpl implements DorlaLixVersionAdapter {

    @Override
    public class_2960 createId(String namespace, String path) {
        return class_2960.method_60655(namespace, path);
    }

    @Override
    public void saveDisplayBlockData(DisplayBlockEntity be, Object output) {
        class_2487 tag = (class_2487) output;
        // The track id is written only when present, so on load the entity's current value is left
        // unchanged when none was saved.
        if (be.getBoundTrackId() != null)
            tag.method_10582("BoundTrackId", be.getBoundTrackId());
        // The master position is split into three int keys that load rebuilds together, so all
        // three must stay written side by side.
        class_2338 master = be.getMasterPos();
        tag.method_10569("MasterX", master.method_10263());
        tag.method_10569("MasterY", master.method_10264());
        tag.method_10569("MasterZ", master.method_10260());
        tag.method_10569("DisplayWidth", be.getDisplayWidth());
        tag.method_10569("DisplayHeight", be.getDisplayHeight());
        tag.method_10548("Brightness", be.getBrightness());
        tag.method_10548("Opacity", be.getOpacity());
        // The audio mode is stored by its enum constant name, so renaming a constant makes older
        // saves fall back to POSITIONAL on load.
        tag.method_10582("AudioMode", be.getAudioMode().name());
        tag.method_10556("AutoConnect", be.isAutoConnect());
        tag.method_10556("AutoCrop", be.isAutoCrop());
        tag.method_10569("Rotation", be.getRotation());
        tag.method_10569("ProjectionDistance", be.getProjectionDistance());
        tag.method_10569("HorizontalOffset", be.getHorizontalOffset());
        tag.method_10569("VerticalOffset", be.getVerticalOffset());
        tag.method_10569("ProjectionFine", be.getProjectionFine());
        tag.method_10569("HorizontalFine", be.getHorizontalFine());
        tag.method_10569("VerticalFine", be.getVerticalFine());
        tag.method_10569("Pitch", be.getPitch());
    }

    @Override
    public void loadDisplayBlockData(DisplayBlockEntity be, Object input) {
        class_2487 tag = (class_2487) input;
        if (tag.method_10545("BoundTrackId"))
            be.directSetBoundTrackId(tag.method_10558("BoundTrackId"));
        // Only MasterX is checked; the Y and Z keys are read on the assumption that save wrote all
        // three.
        if (tag.method_10545("MasterX")) {
            be.directSetMasterPos(new class_2338(
                    tag.method_10550("MasterX"),
                    tag.method_10550("MasterY"),
                    tag.method_10550("MasterZ")));
        }
        int w = tag.method_10550("DisplayWidth");
        int h = tag.method_10550("DisplayHeight");
        // Width and height are kept at least 1.
        if (w < 1) w = 1;
        if (h < 1) h = 1;
        be.directSetDisplayWidth(w);
        be.directSetDisplayHeight(h);
        float brightness = tag.method_10583("Brightness");
        // Low brightness resets to full rather than to the threshold: a saved 0.3 loads as 1.0,
        // while 0.6 stays 0.6.
        if (brightness < 0.5f) brightness = 1.0f;
        be.directSetBrightness(brightness);
        if (tag.method_10545("Opacity")) {
            float opacity = tag.method_10583("Opacity");
            // An opacity of zero or below becomes 1.0, so a fully transparent value never survives
            // a reload.
            be.directSetOpacity(opacity <= 0.0f ? 1.0f : opacity);
        }
        if (tag.method_10545("AudioMode")) {
            // valueOf throws IllegalArgumentException for a name that matches no constant, which
            // falls back to POSITIONAL.
            try {
                be.directSetAudioMode(DisplayBlockEntity.AudioMode.valueOf(tag.method_10558("AudioMode")));
            } catch (IllegalArgumentException ignored) {
                be.directSetAudioMode(DisplayBlockEntity.AudioMode.POSITIONAL);
            }
        }
        be.directSetAutoConnect(tag.method_10577("AutoConnect"));
        // AutoCrop defaults to true when its key is absent, unlike AutoConnect, which is read
        // without a presence check.
        be.directSetAutoCrop(!tag.method_10545("AutoCrop") || tag.method_10577("AutoCrop"));
        if (tag.method_10545("Rotation"))
            be.directSetRotation(tag.method_10550("Rotation"));
        if (tag.method_10545("ProjectionDistance"))
            be.directSetProjectionDistance(Math.clamp(tag.method_10550("ProjectionDistance"), -16, 16));
        if (tag.method_10545("HorizontalOffset"))
            be.directSetHorizontalOffset(Math.clamp(tag.method_10550("HorizontalOffset"), -16, 16));
        if (tag.method_10545("VerticalOffset"))
            be.directSetVerticalOffset(Math.clamp(tag.method_10550("VerticalOffset"), -16, 16));
        if (tag.method_10545("ProjectionFine"))
            be.directSetProjectionFine(Math.clamp(tag.method_10550("ProjectionFine"), -15, 15));
        if (tag.method_10545("HorizontalFine"))
            be.directSetHorizontalFine(Math.clamp(tag.method_10550("HorizontalFine"), -15, 15));
        if (tag.method_10545("VerticalFine"))
            be.directSetVerticalFine(Math.clamp(tag.method_10550("VerticalFine"), -15, 15));
        if (tag.method_10545("Pitch"))
            be.directSetPitch(Math.clamp(tag.method_10550("Pitch"), -90, 90));
    }
}
