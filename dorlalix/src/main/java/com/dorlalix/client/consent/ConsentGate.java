package com.dorlalix.client.consent;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.ui.hub.modal.TermsModal;
import com.dorlalix.client.ui.kit.core.KitModals;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.TermsAcceptanceC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Gate for actions that require current terms consent and an allowed age band. */
public final class ConsentGate {

    private ConsentGate() {}

    public static boolean hasCurrentConsent() {
        // Consent counts only for terms version "1.3" exactly, together with a chosen age band.
        // Any other stored version means the terms must be accepted again.
        return "1.3".equals(DorlaLixClientConfig.getAcceptedTermsVersion())
                && DorlaLixClientConfig.getAgeBand() != DorlaLixClientConfig.AgeBand.UNSET;
    }

    /** Transmission-class actions require both consent and a non-under-13 age band. */
    public static boolean isTransmittingAllowed() {
        return hasCurrentConsent()
                && DorlaLixClientConfig.getAgeBand() != DorlaLixClientConfig.AgeBand.UNDER_13;
    }

    /** True when the under-13 block should be surfaced to the player. */
    public static boolean isUnder13() {
        return hasCurrentConsent()
                && DorlaLixClientConfig.getAgeBand() == DorlaLixClientConfig.AgeBand.UNDER_13;
    }

    /**
     * Wraps a transmission-class action in the consent gate. Runs {@code onAllowed}
     * immediately in pure singleplayer or when transmitting is already allowed; notifies
     * the player when blocked as under-13; otherwise shows {@link TermsModal}.
     */
    public static void requireTransmit(Screen parent, Runnable onAllowed) {
        // Pure singleplayer skips every check, under-13 included, and runs the action at once.
        if (DorlaLixClientState.isPureSingleplayer()) {
            onAllowed.run();
            return;
        }
        if (isTransmittingAllowed()) {
            onAllowed.run();
            return;
        }
        // This branch is reached only with current consent and an under-13 band, so the player
        // gets a notice instead of the terms modal.
        if (isUnder13()) {
            notifyBlocked();
            return;
        }
        // The action is handed to the modal, which decides whether it runs after acceptance.
        KitModals.show(new TermsModal(onAllowed));
    }

    /** Chat notice for an under-13 block on a transmission-class action. */
    public static void notifyBlocked() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.translatable("dorlalix.consent.under13_blocked"));
        }
    }

    /**
     * Sends a {@link TermsAcceptanceC2S} relay to the server. Silently no-ops when consent
     * is absent, the player is not yet in a world, no handshake has been received, or the
     * server's mod version does not support the terms payload.
     */
    public static void sendAcceptanceToServer() {
        if (!hasCurrentConsent()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // The payload needs a completed handshake, because the server version checked next is only
        // known after it.
        if (DorlaLixClientState.getHandshakeState() != DorlaLixClientState.HandshakeState.RECEIVED) return;
        if (!serverSupportsTermsPayload(DorlaLixClientState.getServerModVersion())) return;

        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new TermsAcceptanceC2S(
                mc.player.getUUID(),
                mc.player.getName().getString(),
                DorlaLixClientConfig.getAcceptedTermsVersion(),
                DorlaLixClientConfig.getAgeBand().name(),
                DorlaLixClientConfig.getAcceptedTermsAt()));
    }

    /**
     * Returns true when {@code serverModVersion} indicates the server supports the terms
     * payload (major >= 1, or minor >= 12). Null or unparsable versions return false.
     */
    static boolean serverSupportsTermsPayload(String serverModVersion) {
        if (serverModVersion == null) return false;
        try {
            // Any run of non-digits acts as a separator. For example, "0.12.3" gives major 0 and
            // minor 12, which is true, and "0.11" gives false. A leading non-digit yields an empty
            // first part, so major becomes 0 and the next part is read as minor.
            String[] parts = serverModVersion.split("[^0-9]+");
            int major = parts.length > 0 && !parts[0].isEmpty() ? Integer.parseInt(parts[0]) : 0;
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return major > 0 || minor >= 12;
        } catch (NumberFormatException ex) {
            // A digit run too large for an int lands here and counts as unsupported.
            return false;
        }
    }
}
