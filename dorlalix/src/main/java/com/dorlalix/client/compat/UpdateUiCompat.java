package com.dorlalix.client.compat;

import java.net.URI;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Update-notification UI builders.
 */
public final class UpdateUiCompat {

    private UpdateUiCompat() {}

    /** Adds a periodic-notification toast. */
    public static void addUpdateToast(Component title, Component message) {
        // The toast is filed under the periodic-notification id, so a second call while one is
        // still showing updates that toast in place rather than stacking another.
        SystemToast.addOrUpdate(
                Minecraft.getInstance().gui.toastManager(),
                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                title,
                message);
    }

    /**
     * Builds a styled update chat line: yellow label, white new-version,
     * aqua clickable download link. If the URL cannot be parsed, it is appended
     * as plain text instead.
     *
     * <p>Expected rendering: {@code [DorlaLix] Update available: <white>X.Y.Z</white> — <aqua>download</aqua>}.
     */
    public static Component buildUpdateChatMessage(String latestVersion, String url) {
        // A null version renders as an empty white segment, so the label still appears.
        MutableComponent msg = Component.literal("[DorlaLix] Update available: ")
                .withStyle(ChatFormatting.YELLOW)
                .append(Component.literal(latestVersion == null ? "" : latestVersion)
                        .withStyle(ChatFormatting.WHITE));
        // A null url leaves just the label and version. URI.create rejects malformed input with
        // IllegalArgumentException, and that case falls back to plain text with no click action.
        if (url != null) {
            try {
                URI uri = URI.create(url);
                msg = msg.append(Component.literal(" — "))
                        .append(Component.literal("download")
                                .withStyle(Style.EMPTY
                                        .withColor(ChatFormatting.AQUA)
                                        .withClickEvent(new ClickEvent.OpenUrl(uri))));
            } catch (IllegalArgumentException ignored) {
                msg = msg.append(Component.literal(" — " + url));
            }
        }
        return msg;
    }

}
