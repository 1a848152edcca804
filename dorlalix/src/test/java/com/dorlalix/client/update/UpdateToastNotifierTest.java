package com.dorlalix.client.update;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** An outdated build shows the update toast once per session, however often it is asked. */
class UpdateToastNotifierTest {

    @TempDir
    Path gameDir;

    @Test
    void outdatedBuildShowsOneToast() {
        ToastManager toasts = new Minecraft(gameDir.toFile()).gui.toastManager();
        UpdateState.populate("0.22.0", "https://example.invalid/release", false);

        UpdateToastNotifier.fireIfOutdated();
        assertEquals(1, toasts.visibleToasts().size());
        toasts.clear();

        // The handshake reports the same state again later: no second toast.
        UpdateToastNotifier.fireIfOutdated();
        assertEquals(0, toasts.visibleToasts().size());
    }
}
