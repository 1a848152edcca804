/*
 * Adapts a display block's stored settings, and two helpers for resource ids and clickable chat
 * links, to the 1.21.9 Minecraft API. The save method writes the entity's fields under fixed keys
 * into a ValueOutput. The load method reads the same keys back from a ValueInput, substitutes
 * defaults for absent keys, and clamps or replaces out-of-range values before passing them to the
 * entity's direct setters. Both methods take Object, so the argument must be the matching
 * ValueOutput or ValueInput, or the cast throws ClassCastException.
 */
package com.dorlalix.compat.v1_21_9;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.net.URI;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * MC 1.21.9 adapter: stores display block data through ValueOutput/ValueInput
 * and restores it with the direct-setter DisplayBlockEntity methods.
 */
public class VersionAdapterImpl implements DorlaLixVersionAdapter {

    @Override
    public ResourceLocation createId(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    @Override
    public Component createUrlComponent(String text, String url) {
        return Component.literal(text)
                .withStyle(Style.EMPTY
                        .withColor(ChatFormatting.AQUA)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal("Open " + url))));
    }

    @Override
    public void saveDisplayBlockData(DisplayBlockEntity be, Object output) {
        ValueOutput out = (ValueOutput) output;
        // The key is written only when a track is bound, so on load an absent key leaves the
        // entity's current track id untouched.
        if (be.getBoundTrackId() != null) {
            out.putString("BoundTrackId", be.getBoundTrackId());
        }
        BlockPos master = be.getMasterPos();
        out.putInt("MasterX", master.getX());
        out.putInt("MasterY", master.getY());
        out.putInt("MasterZ", master.getZ());
        out.putInt("DisplayWidth", be.getDisplayWidth());
        out.putInt("DisplayHeight", be.getDisplayHeight());
        out.putFloat("Brightness", be.getBrightness());
        out.putFloat("Opacity", be.getOpacity());
        // The constant's name is stored, so renaming an AudioMode constant makes previously saved
        // blocks fall back to POSITIONAL when loaded.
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
    public void loadDisplayBlockData(DisplayBlockEntity be, Object input) {
        ValueInput in = (ValueInput) input;

        in.getString("BoundTrackId").ifPresent(be::directSetBoundTrackId);

        // The master position is restored only when MasterX is present, and a missing Y or Z
        // becomes 0. For example, a saved X of 4 with no other coordinates yields (4, 0, 0).
        in.getInt("MasterX").ifPresent(mx -> {
            int my = in.getIntOr("MasterY", 0);
            int mz = in.getIntOr("MasterZ", 0);
            be.directSetMasterPos(new BlockPos(mx, my, mz));
        });

        int w = in.getIntOr("DisplayWidth", 5);
        int h = in.getIntOr("DisplayHeight", 3);
        // Dimensions below 1 are raised to 1, so a saved width of 0 loads as 1. Absent keys give a
        // 5 by 3 display.
        if (w < 1) w = 1;
        if (h < 1) h = 1;
        be.directSetDisplayWidth(w);
        be.directSetDisplayHeight(h);

        float brightness = in.getFloatOr("Brightness", 1.0f);
        // Brightness below 0.5 is reset to 1.0 rather than raised to 0.5, so a stored 0.4 loads as
        // full brightness.
        if (brightness < 0.5f) brightness = 1.0f;
        be.directSetBrightness(brightness);

        float opacity = in.getFloatOr("Opacity", 1.0f);
        // Zero or negative opacity loads as fully opaque 1.0, so a saved display can never come
        // back invisible.
        if (opacity <= 0.0f) opacity = 1.0f;
        be.directSetOpacity(opacity);

        in.getString("AudioMode").ifPresent(mode -> {
            try {
                be.directSetAudioMode(DisplayBlockEntity.AudioMode.valueOf(mode));
            } catch (IllegalArgumentException e) {
                be.directSetAudioMode(DisplayBlockEntity.AudioMode.POSITIONAL);
            }
        });

        be.directSetAutoConnect(in.getBooleanOr("AutoConnect", true));
        be.directSetAutoCrop(in.getBooleanOr("AutoCrop", false));
        be.directSetShowBezel(in.getBooleanOr("ShowBezel", false));
        be.directSetGlowEnabled(in.getBooleanOr("BlockGlow", false));
        // Glow intensity, volume and range are passed through without range checks, unlike the
        // projection values below.
        be.directSetGlowIntensity(in.getIntOr("GlowIntensity", 1));
        be.directSetAudioVolume(in.getIntOr("AudioVolume", 100));
        be.directSetAudioRange(in.getIntOr("AudioRange", 0));

        {
            be.directSetRotation(in.getIntOr("Rotation", 0));
            // Distance and offsets are clamped to -16..16, fine adjustments to -15..15, and pitch
            // to -90..90. For example, a stored ProjectionDistance of 20 loads as 16.
            be.directSetProjectionDistance(Math.clamp(in.getIntOr("ProjectionDistance", 1), -16, 16));
            be.directSetHorizontalOffset(Math.clamp(in.getIntOr("HorizontalOffset", 0), -16, 16));
            be.directSetVerticalOffset(Math.clamp(in.getIntOr("VerticalOffset", 0), -16, 16));
            be.directSetProjectionFine(Math.clamp(in.getIntOr("ProjectionFine", 0), -15, 15));
            be.directSetHorizontalFine(Math.clamp(in.getIntOr("HorizontalFine", 0), -15, 15));
            be.directSetVerticalFine(Math.clamp(in.getIntOr("VerticalFine", 0), -15, 15));
            be.directSetPitch(Math.clamp(in.getIntOr("Pitch", 0), -90, 90));
        }
    }
}
