package com.dorlalix.client.ui.hub;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.capture.NativeBundleCache;
import com.dorlalix.client.capture.NativeDownloadState;
import com.dorlalix.client.capture.NativeDownloader;
import com.dorlalix.client.capture.PlatformUtil;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.ui.hub.modal.NativeSetupModal;
import com.dorlalix.client.ui.hub.modal.PostSessionModal;
import com.dorlalix.client.ui.hub.modal.VersionMismatchModal;
import com.dorlalix.client.ui.hub.modal.WrongPlatformModal;
import com.dorlalix.client.ui.kit.adapter.KitPlatform;

/**
 * Opens the hub's gate modals in fixed priority order, the first that applies
 * winning:
 *
 * <ol>
 *   <li>{@link WrongPlatformModal} - the jar's platform does not match the
 *       runtime platform</li>
 *   <li>{@link VersionMismatchModal} - the server's protocol version does not
 *       match</li>
 *   <li>{@link NativeSetupModal} - native setup still needed (never on Windows
 *       or Android)</li>
 *   <li>{@link PostSessionModal} - a post-session card is pending</li>
 * </ol>
 */
public final class GateResolver {

    private GateResolver() {}

    /** Pushes whichever gate modal applies; does nothing outside a world. */
    public static void resolve(HubScreen hub) {
        // Gates need live world state such as the handshake and server version, so outside a world
        // no modal is pushed and nothing is cleared or recorded.
        if (!KitPlatform.inWorld()) return;
        if (DorlaLixClientState.isPlatformMismatched()) {
            hub.pushModal(new WrongPlatformModal(
                    DorlaLixClientState.getJarPlatform(),
                    DorlaLixClientState.getRuntimePlatform()));
            // Each gate returns after pushing, so at most one modal opens per resolve and lower
            // gates wait for a later call.
            return;
        }
        if (DorlaLixClientState.isProtocolMismatch()) {
            hub.pushModal(new VersionMismatchModal(
                    DorlaLixClientState.getServerModVersion(),
                    DorlaLixClientState.getServerProtocolVersion()));
            return;
        }
        // Natives are prepared before the check so a bundle claimed or extracted here can mark
        // setup complete and skip the setup modal.
        prepareNatives();
        if (nativeSetupNeeded()) {
            hub.pushModal(new NativeSetupModal(hub::relayout));
            return;
        }
        if (DorlaLixClientConfig.isPostSessionPending()) {
            long duration = DorlaLixClientConfig.getPostSessionPendingDurationMs();
            // The pending flag is cleared and the show time recorded before the modal opens, so a
            // later resolve cannot show the same card twice.
            DorlaLixClientConfig.clearPostSessionPending();
            DorlaLixClientConfig.recordPostSessionCardShown(System.currentTimeMillis());
            hub.pushModal(new PostSessionModal(hub, duration));
        }
    }

    /**
     * Whether the native-setup gate applies: not Windows or Android, the
     * server handshake has been received, and this session's native setup is
     * not yet complete.
     */
    public static boolean nativeSetupNeeded() {
        return !PlatformUtil.isWindows() && !PlatformUtil.isAndroid()
                && DorlaLixClientState.getHandshakeState() == DorlaLixClientState.HandshakeState.RECEIVED
                && !NativeDownloadState.isSessionSetupComplete();
    }

    /**
     * Native handling before the gate decision: off Windows, an already
     * installed cached bundle for this platform is claimed, and on native-only
     * platforms the natives are extracted to the cache.
     */
    static void prepareNatives() {
        // Windows never claims a cached bundle, and a session whose setup is already complete
        // skips the lookup.
        if (!PlatformUtil.isWindows() && !NativeDownloadState.isSessionSetupComplete()) {
            // Claim a cached bundle already installed for this platform.
            String host = NativeDownloader.currentPlatform();
            NativeBundleCache.findInstalledBundle(host)
                    .ifPresent(v -> NativeDownloadState.markPreInstalled(host, v));
        }
        // This runs after the claim above, so a bundle claimed there that completes setup skips
        // extraction.
        if (nativeOnlyPlatform() && !NativeDownloadState.isSessionSetupComplete()) {
            NativeDownloader.extractToCache("0.21.2");
        }
    }

    /**
     * Whether natives are extracted to the cache on this host: macOS 13+, or any
     * platform other than Windows and macOS; never Android.
     */
    static boolean nativeOnlyPlatform() {
        // Android is checked first, so it never extracts even though it is neither Windows nor
        // macOS.
        if (PlatformUtil.isAndroid()) return false;
        // macOS below 13 falls through to the last line, which returns false for any macOS.
        if (PlatformUtil.isMacOS() && PlatformUtil.getMacOSMajorVersion() >= 13) return true;
        return !PlatformUtil.isWindows() && !PlatformUtil.isMacOS();
    }
}
