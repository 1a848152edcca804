/*
 * Implements the adapter on the ValueInput/ValueOutput storage API, writing each display setting
 * of a DisplayBlockEntity under a fixed key and reading it back. The two methods must agree on key
 * names and value types. Loading supplies a default for a missing key and repairs or clamps
 * out-of-range values, so a saved value can come back different.
 */
package com.dorlalix.compat.v26_3;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class VersionAdapterImpl implements DorlaLixVersionAdapter {

    @Override
    public Identifier createId(String namespace, String path) {
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    @Override
    public void saveDisplayBlockData(DisplayBlockEntity be, Object valueOutput) {
        // The caller must pass a ValueOutput. Any other object fails here with a
        // ClassCastException before anything is written.
        ValueOutput out = (ValueOutput) valueOutput;
        // A null track id writes no key; loading reads a missing key as nothing bound.
        if (be.getBoundTrackId() != null) out.putString("BoundTrackId", be.getBoundTrackId());
        // The master position is split into three int keys, and the load method rebuilds it from
        // them.
        var master = be.getMasterPos();
        out.putInt("MasterX", master.getX());
        out.putInt("MasterY", master.getY());
        out.putInt("MasterZ", master.getZ());
        out.putInt("DisplayWidth", be.getDisplayWidth());
        out.putInt("DisplayHeight", be.getDisplayHeight());
        out.putFloat("Brightness", be.getBrightness());
        out.putFloat("Opacity", be.getOpacity());
        out.putString("AudioMode", be.getAudioMode().name());
        out.putBoolean("AutoConnect", be.isAutoConnect());
        out.putBoolean("AutoCrop", be.isAutoCrop());
        out.putBoolean("ShowBezel", be.isShowBezel());
        out.putBoolean("BlockGlow", be.isGlowEnabled());
        out.putInt("GlowIntensity", be.getGlowIntensity());
        out.putInt("AudioVolume", be.getAudioVolume());
        out.putInt("AudioRange", be.getAudioRange());
        out.putInt("Rotation", be.getRotation());
        out.putInt("ProjectionDistance", be.getProjectionDistance());
        out.putInt("HorizontalOffset", be.getHorizontalOffset());
        out.putInt("VerticalOffset", be.getVerticalOffset());
        out.putInt("ProjectionFine", be.getProjectionFine());
        out.putInt("HorizontalFine", be.getHorizontalFine());
        out.putInt("VerticalFine", be.getVerticalFine());
        out.putInt("Pitch", be.getPitch());
    }

    @Override
    public void loadDisplayBlockData(DisplayBlockEntity be, Object valueInput) {
        // The caller must pass a ValueInput, as in the save method.
        ValueInput in = (ValueInput) valueInput;
        // Setters named directSet are used throughout so loading restores fields without going
        // through the regular setters.
        // The update tag leaves the key out when nothing is bound (DisplayBlockEntity.getUpdateTag),
        // so a missing key clears a client's copy; keeping the old id would leave other clients
        // drawing a stream the server has unbound.
        be.directSetBoundTrackId(in.getString("BoundTrackId").orElse(null));

        // The master position is restored only when MasterX exists, and a missing MasterY or
        // MasterZ then becomes 0. Without MasterX the entity keeps its current master position.
        in.getInt("MasterX").ifPresent(mx -> {
            int my = in.getIntOr("MasterY", 0);
            int mz = in.getIntOr("MasterZ", 0);
            be.directSetMasterPos(new BlockPos(mx, my, mz));
        });

        // A missing size defaults to 5 by 3. A stored width of 0 or -2 is raised to 1, so the
        // display never has an empty dimension.
        int w = in.getIntOr("DisplayWidth", 5);
        int h = in.getIntOr("DisplayHeight", 3);
        if (w < 1) w = 1;
        if (h < 1) h = 1;
        be.directSetDisplayWidth(w);
        be.directSetDisplayHeight(h);

        float brightness = in.getFloatOr("Brightness", 1.0F);
        // Values below 0.5 are reset to full brightness rather than raised to 0.5. For example, a
        // stored 0.3 loads as 1.0.
        if (brightness < 0.5F) brightness = 1.0F;
        be.directSetBrightness(brightness);

        float opacity = in.getFloatOr("Opacity", 1.0F);
        // Zero or negative opacity would make the display invisible, so it loads as fully opaque
        // (1.0).
        if (opacity <= 0.0F) opacity = 1.0F;
        be.directSetOpacity(opacity);

        // An unknown mode name falls back to POSITIONAL. A missing key leaves the entity's current
        // mode unchanged.
        in.getString("AudioMode").ifPresent(mode -> {
            try {
                be.directSetAudioMode(DisplayBlockEntity.AudioMode.valueOf(mode));
            } catch (IllegalArgumentException e) {
                be.directSetAudioMode(DisplayBlockEntity.AudioMode.POSITIONAL);
            }
        });

        // These flags and the glow intensity, volume, range and rotation are taken as stored or
        // defaulted, with no range check.
        be.directSetAutoConnect(in.getBooleanOr("AutoConnect", true));
        be.directSetAutoCrop(in.getBooleanOr("AutoCrop", false));
        be.directSetShowBezel(in.getBooleanOr("ShowBezel", false));
        be.directSetGlowEnabled(in.getBooleanOr("BlockGlow", false));
        be.directSetGlowIntensity(in.getIntOr("GlowIntensity", 1));

        be.directSetAudioVolume(in.getIntOr("AudioVolume", 100));
        be.directSetAudioRange(in.getIntOr("AudioRange", 0));
        be.directSetRotation(in.getIntOr("Rotation", 0));

        // Offsets are clamped to -16..16 and fine adjustments to -15..15. For example, a stored
        // ProjectionDistance of 20 loads as 16, and a HorizontalFine of -40 loads as -15.
        be.directSetProjectionDistance(Math.clamp(in.getIntOr("ProjectionDistance", 1), -16, 16));
        be.directSetHorizontalOffset(Math.clamp(in.getIntOr("HorizontalOffset", 0), -16, 16));
        be.directSetVerticalOffset(Math.clamp(in.getIntOr("VerticalOffset", 0), -16, 16));
        be.directSetProjectionFine(Math.clamp(in.getIntOr("ProjectionFine", 0), -15, 15));
        be.directSetHorizontalFine(Math.clamp(in.getIntOr("HorizontalFine", 0), -15, 15));
        be.directSetVerticalFine(Math.clamp(in.getIntOr("VerticalFine", 0), -15, 15));
        // Pitch is limited to -90..90.
        be.directSetPitch(Math.clamp(in.getIntOr("Pitch", 0), -90, 90));
    }
}
