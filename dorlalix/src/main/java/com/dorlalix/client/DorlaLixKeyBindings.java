package com.dorlalix.client;

import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.ui.hub.HubScreen;
import com.dorlalix.client.ui.kit.dev.KitGalleryScreen;
import com.dorlalix.client.voice.VoiceClientManager;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class DorlaLixKeyBindings {

    public static final KeyMapping.Category DORLALIX_CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("dorlalix", "main"));

    /**
     * The integer is the default key code and players can rebind it.
     */
    public static final KeyMapping OPEN_MENU_KEY = new KeyMapping(
            "key.dorlalix.open_menu",
            52,
            DORLALIX_CATEGORY
    );

    public static final KeyMapping TOGGLE_MIC_KEY = new KeyMapping(
            "key.dorlalix.toggle_mic",
            16,
            DORLALIX_CATEGORY
    );

    /** Whether the last tick ran push-to-talk, which leaves the transport muted on key-up. */
    private static boolean wasPushToTalk;

    private DorlaLixKeyBindings() {}

    public static void handleTick(Minecraft client) {
        // Drains every queued press, so several presses within one tick can each open a screen.
        while (OPEN_MENU_KEY.consumeClick()) {
            // Does nothing when the current screen refuses to be replaced.
            if (client.canInterruptScreen()) {
                client.gui.setScreen(KitGalleryScreen.enabled()
                        ? new KitGalleryScreen(null)
                        : new HubScreen(null, HubScreen.PageId.LIVE));
            }
        }

        // Push-to-talk (key held) vs push-to-mute (key tap toggles).
        // Push-to-talk follows isDown() every tick.
        if (DorlaLixClientConfig.isVoicePushToTalk()) {
            wasPushToTalk = true;
            // Mic state mirrors whether the key is held on every tick, with no edge detection.
            VoiceClientManager.setPushToTalkActive(TOGGLE_MIC_KEY.isDown());
            // Drain any stray PRESS edges so the toggle path doesn't see stale state.
            while (TOGGLE_MIC_KEY.consumeClick()) {}
        } else {
            // Back from push-to-talk the mic state (LIVE / MUTED) decides again; otherwise the
            // transport stays muted from the last key-up while the state reads LIVE.
            if (wasPushToTalk) {
                wasPushToTalk = false;
                VoiceClientManager.setMicState(VoiceClientManager.getMicState());
            }
            while (TOGGLE_MIC_KEY.consumeClick()) {
                // One toggle per queued click, so two quick taps in one tick cancel out.
                VoiceClientManager.toggleMute();
            }
        }
    }
}
