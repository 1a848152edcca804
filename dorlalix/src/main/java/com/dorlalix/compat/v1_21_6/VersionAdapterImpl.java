/*
 * Builds resource ids and clickable link text, and saves or loads a display block entity's
 * settings through the game's ValueOutput and ValueInput. Save writes every setting under a fixed
 * key. Load reads the same keys back, so a key renamed in one method must be renamed in the other.
 * Load also fills in defaults for missing keys and replaces or clamps values that are out of
 * range.
 */
package com.dorlalix.compat.v1_21_6;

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

public class VersionAdapterImpl implements DorlaLixVersionAdapter {

    @Override
    public ResourceLocation createId(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    @Override
    public Component createUrlComponent(String text, String url) {
        // The text is aqua and underlined. Clicking it opens the URL, and hovering shows "Open "
        // plus the URL. URI.create throws IllegalArgumentException when the URL is malformed.
        return Component.literal(text)
                .withStyle(Style.EMPTY
                        .withColor(ChatFormatting.AQUA)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal("Open " + url))));
    }

    @Override
    public void saveDisplayBlockData(DisplayBlockEntity be, Object output) {
        // The caller must pass a ValueOutput; any other type fails this cast with a
        // ClassCastException.
        var out = (ValueOutput) output;
        // The track id is written only when it is non-null, so load leaves the entity's current
        // value untouched when the key is absent.
        if (be.getBoundTrackId() != null) out.putString("BoundTrackId", be.getBoundTrackId());
        // The master position is stored as three separate ints. Load uses MasterX to decide
        // whether to restore it.
        BlockPos master = be.getMasterPos();
        out.putInt("MasterX", master.getX());
        out.putInt("MasterY", master.getY());
        out.putInt("MasterZ", master.getZ());
        out.putInt("DisplayWidth", be.getDisplayWidth());
        out.putInt("DisplayHeight", be.getDisplayHeight());
        out.putFloat("Brightness", be.getBrightness());
        out.putFloat("Opacity", be.getOpacity());
        // The enum is stored by its constant name, which load turns back into the enum with
        // valueOf.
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
        var in = (ValueInput) input;
        in.getString("BoundTrackId").ifPresent(be::directSetBoundTrackId);
        // The master position is restored only when MasterX exists; a missing Y or Z becomes 0.
        in.getInt("MasterX").ifPresent(mx -> {
            int my = in.getIntOr("MasterY", 0);
            int mz = in.getIntOr("MasterZ", 0);
            be.directSetMasterPos(new BlockPos(mx, my, mz));
        });
        // A missing size defaults to 5 by 3.
        int w = in.getIntOr("DisplayWidth", 5);
        int h = in.getIntOr("DisplayHeight", 3);
        // Guard against zero/negative sizes in saved data
        if (w < 1) w = 1;
        if (h < 1) h = 1;
        be.directSetDisplayWidth(w);
        be.directSetDisplayHeight(h);
        float brightness = in.getFloatOr("Brightness", 1.0f);
        // Any brightness below 0.5 is reset to full. For example, 0.3 becomes 1.0, while 0.5 is
        // kept.
        if (brightness < 0.5f) brightness = 1.0f;
        be.directSetBrightness(brightness);
        float opacity = in.getFloatOr("Opacity", 1.0f);
        // Opacity of zero or less is reset to 1.0, so a display never loads invisible.
        if (opacity <= 0.0f) opacity = 1.0f;
        be.directSetOpacity(opacity);
        in.getString("AudioMode").ifPresent(mode -> {
            // An unknown saved name makes valueOf throw, and the mode then falls back to
            // POSITIONAL.
            try { be.directSetAudioMode(DisplayBlockEntity.AudioMode.valueOf(mode)); }
            catch (IllegalArgumentException e) { be.directSetAudioMode(DisplayBlockEntity.AudioMode.POSITIONAL); }
        });
        // Defaults for missing keys: auto-connect on, auto-crop, bezel and glow off, glow
        // intensity 1, and volume 100.
        be.directSetAutoConnect(in.getBooleanOr("AutoConnect", true));
        be.directSetAutoCrop(in.getBooleanOr("AutoCrop", false));
        be.directSetShowBezel(in.getBooleanOr("ShowBezel", false));
        be.directSetGlowEnabled(in.getBooleanOr("BlockGlow", false));
        be.directSetGlowIntensity(in.getIntOr("GlowIntensity", 1));
        be.directSetAudioVolume(in.getIntOr("AudioVolume", 100));
        be.directSetAudioRange(in.getIntOr("AudioRange", 0));
        be.directSetRotation(in.getIntOr("Rotation", 0));
        // Coarse offsets are clamped to -16..16. For example, a saved 20 loads as 16.
        be.directSetProjectionDistance(Math.clamp(in.getIntOr("ProjectionDistance", 1), -16, 16));
        be.directSetHorizontalOffset(Math.clamp(in.getIntOr("HorizontalOffset", 0), -16, 16));
        be.directSetVerticalOffset(Math.clamp(in.getIntOr("VerticalOffset", 0), -16, 16));
        // Fine offsets use the narrower range -15..15.
        be.directSetProjectionFine(Math.clamp(in.getIntOr("ProjectionFine", 0), -15, 15));
        be.directSetHorizontalFine(Math.clamp(in.getIntOr("HorizontalFine", 0), -15, 15));
        be.directSetVerticalFine(Math.clamp(in.getIntOr("VerticalFine", 0), -15, 15));
        // Pitch is clamped to -90..90 degrees.
        be.directSetPitch(Math.clamp(in.getIntOr("Pitch", 0), -90, 90));
    }
}
