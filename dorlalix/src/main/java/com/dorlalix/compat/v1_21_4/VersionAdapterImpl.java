/*
 * Adapts the mod to Minecraft 1.21.4 APIs: it builds resource ids and clickable link text, and
 * copies a display block entity's settings to and from an NBT CompoundTag. Save and load use the
 * same key names, so a tag written by saveDisplayBlockData can be read back by
 * loadDisplayBlockData. Load fills in defaults for absent keys and clamps some ranges. Both data
 * methods cast their Object argument to CompoundTag, so any other type throws ClassCastException.
 */
package com.dorlalix.compat.v1_21_4;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/**
 * Implementation for Minecraft 1.21.4
 */
public class VersionAdapterImpl implements DorlaLixVersionAdapter {
    
    @Override
    public ResourceLocation createId(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }
    
    @Override
    public Component createUrlComponent(String text, String url) {
        // The text is aqua and underlined. Clicking it opens the url, and hovering shows "Open "
        // followed by the same url.
        return Component.literal(text)
            .withStyle(Style.EMPTY
                .withColor(ChatFormatting.AQUA)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Open " + url))));
    }
    
    @Override
    public void saveDisplayBlockData(DisplayBlockEntity be, Object output) {
        CompoundTag tag = (CompoundTag) output;
        
        // Track binding
        if (be.getBoundTrackId() != null) {
            // The key is omitted when no track is bound. Load then leaves the entity's current id
            // unchanged, since it only sets the id when the key is present.
            tag.putString("BoundTrackId", be.getBoundTrackId());
        }
        
        // Master position
        BlockPos master = be.getMasterPos();
        // getMasterPos must not return null here. Load checks only MasterX and then reads all
        // three coordinates, so the three keys are expected together.
        tag.putInt("MasterX", master.getX());
        tag.putInt("MasterY", master.getY());
        tag.putInt("MasterZ", master.getZ());
        
        // Size
        tag.putInt("DisplayWidth", be.getDisplayWidth());
        tag.putInt("DisplayHeight", be.getDisplayHeight());
        
        // Settings
        tag.putFloat("Brightness", be.getBrightness());
        tag.putFloat("Opacity", be.getOpacity());
        // The mode is stored by its enum constant name. Load maps it back with valueOf, so a
        // renamed constant makes older saves fall back to POSITIONAL.
        tag.putString("AudioMode", be.getAudioMode().name());
        tag.putBoolean("AutoConnect", be.isAutoConnect());
        tag.putBoolean("AutoCrop", be.isAutoCrop());
        tag.putBoolean("ShowBezel", be.isShowBezel());
        tag.putBoolean("BlockGlow", be.isGlowEnabled());
        tag.putInt("GlowIntensity", be.getGlowIntensity());
        tag.putInt("AudioVolume", be.getAudioVolume());
        tag.putInt("AudioRange", be.getAudioRange());
        
        // Projection adjustments
        tag.putInt("Rotation", be.getRotation());
        tag.putInt("ProjectionDistance", be.getProjectionDistance());
        tag.putInt("HorizontalOffset", be.getHorizontalOffset());
        tag.putInt("VerticalOffset", be.getVerticalOffset());
        tag.putInt("ProjectionFine", be.getProjectionFine());
        tag.putInt("HorizontalFine", be.getHorizontalFine());
        tag.putInt("VerticalFine", be.getVerticalFine());
        tag.putInt("Pitch", be.getPitch());
    }
    
    @Override
    public void loadDisplayBlockData(DisplayBlockEntity be, Object input) {
        CompoundTag tag = (CompoundTag) input;
        
        if (tag.contains("BoundTrackId")) {
            be.directSetBoundTrackId(tag.getString("BoundTrackId"));
        }
        if (tag.contains("MasterX")) {
            be.directSetMasterPos(new BlockPos(
                tag.getInt("MasterX"),
                tag.getInt("MasterY"),
                tag.getInt("MasterZ")));
        }
        
        // These keys have no presence check. A missing key reads as 0 and is raised to 1, so a tag
        // without a size loads as a 1x1 display.
        int w = tag.getInt("DisplayWidth");
        int h = tag.getInt("DisplayHeight");
        if (w < 1) w = 1;
        if (h < 1) h = 1;
        be.directSetDisplayWidth(w);
        be.directSetDisplayHeight(h);
        
        float brightness = tag.getFloat("Brightness");
        // A missing brightness reads as 0.0 and becomes 1.0. Any stored value below 0.5, such as
        // 0.3, is also replaced by 1.0 rather than raised to 0.5.
        if (brightness < 0.5f) brightness = 1.0f;
        be.directSetBrightness(brightness);
        
        if (tag.contains("Opacity")) {
            float opacity = tag.getFloat("Opacity");
            // A zero or negative opacity loads as fully opaque. Without the key, the entity keeps
            // its current opacity.
            if (opacity <= 0.0f) opacity = 1.0f;
            be.directSetOpacity(opacity);
        }
        
        if (tag.contains("AudioMode")) {
            // An unknown name throws IllegalArgumentException, which is caught here so the mode
            // falls back to POSITIONAL.
            try {
                be.directSetAudioMode(DisplayBlockEntity.AudioMode.valueOf(tag.getString("AudioMode")));
            } catch (IllegalArgumentException e) {
                be.directSetAudioMode(DisplayBlockEntity.AudioMode.POSITIONAL);
            }
        }
        
        // AutoConnect has no contains check, so a missing key loads as false. The flags below
        // check for the key explicitly and also end up false when it is absent.
        be.directSetAutoConnect(tag.getBoolean("AutoConnect"));
        be.directSetAutoCrop(tag.contains("AutoCrop") && tag.getBoolean("AutoCrop"));
        be.directSetShowBezel(tag.contains("ShowBezel") && tag.getBoolean("ShowBezel"));
        be.directSetGlowEnabled(tag.contains("BlockGlow") && tag.getBoolean("BlockGlow"));
        // Defaults for missing keys are intensity 1, volume 100 and range 0. None of these values
        // is clamped.
        be.directSetGlowIntensity(tag.contains("GlowIntensity") ? tag.getInt("GlowIntensity") : 1);
        be.directSetAudioVolume(tag.contains("AudioVolume") ? tag.getInt("AudioVolume") : 100);
        
        be.directSetAudioRange(tag.contains("AudioRange") ? tag.getInt("AudioRange") : 0);
        // Rotation is loaded without clamping, unlike the adjustments that follow. Every field in
        // this block keeps its current value when its key is missing.
        if (tag.contains("Rotation")) be.directSetRotation(tag.getInt("Rotation"));
        // Coarse offsets are limited to -16..16 and fine offsets to -15..15. For example, a stored
        // ProjectionDistance of 20 loads as 16.
        if (tag.contains("ProjectionDistance")) be.directSetProjectionDistance(Math.clamp(tag.getInt("ProjectionDistance"), -16, 16));
        if (tag.contains("HorizontalOffset")) be.directSetHorizontalOffset(Math.clamp(tag.getInt("HorizontalOffset"), -16, 16));
        if (tag.contains("VerticalOffset")) be.directSetVerticalOffset(Math.clamp(tag.getInt("VerticalOffset"), -16, 16));
        if (tag.contains("ProjectionFine")) be.directSetProjectionFine(Math.clamp(tag.getInt("ProjectionFine"), -15, 15));
        if (tag.contains("HorizontalFine")) be.directSetHorizontalFine(Math.clamp(tag.getInt("HorizontalFine"), -15, 15));
        if (tag.contains("VerticalFine")) be.directSetVerticalFine(Math.clamp(tag.getInt("VerticalFine"), -15, 15));
        // Pitch is limited to -90..90, so a stored 120 loads as 90.
        if (tag.contains("Pitch")) be.directSetPitch(Math.clamp(tag.getInt("Pitch"), -90, 90));
    }
}
