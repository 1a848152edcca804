/*
 * Builds the main menu screen: two side-by-side cards for camera and screen capture with device
 * pickers and toggles, plus footer rows for web sharing, restreaming, voice settings, support and
 * settings. init() first runs a chain of gates, and any one of them can swap in another screen and
 * return before layout is computed. Otherwise it prepares natives and media devices, stores the
 * geometry in fields, creates the widgets and decides which are active. tick() re-reads shared
 * client state to keep button labels current, and the two extract methods paint card backgrounds,
 * the banner, headers and a blocked overlay from the stored geometry. Toggle handlers update
 * DorlaLixClientState, drive DorlaLixMedia and notify the server.
 */
package com.dorlalix.client.screen;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.DorlaLixClientState.HandshakeState;
import com.dorlalix.client.DorlaLixEntitlementState;
import com.dorlalix.client.capture.CaptureFactory;
import com.dorlalix.client.capture.CaptureFailureReason;
import com.dorlalix.client.capture.JavaCvNativeLoader;
import com.dorlalix.client.capture.NativeBundleCache;
import com.dorlalix.client.capture.NativeDownloadState;
import com.dorlalix.client.capture.NativeDownloader;
import com.dorlalix.client.capture.PlatformUtil;
import com.dorlalix.client.capture.PublisherState;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.consent.ConsentGate;
import com.dorlalix.client.gesture.GestureController;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.RevokeShareC2S;
import com.dorlalix.network.payloads.StreamUpdateC2S;
import com.dorlalix.network.payloads.SupportClickC2S;

import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Widget references and layout values are written by each init() call and read afterwards by
 * tick() and the render callbacks.
 */
public class DorlaLixMenuScreen extends DorlaLixScreen {

    private static final int CARD_WIDTH = 184;
    private static final int CARD_GUTTER = 8;
    private static final int LAYOUT_WIDTH = CARD_WIDTH * 2 + CARD_GUTTER; // 376
    private static final int CARD_PAD = 6;
    private static final int INNER_WIDTH = CARD_WIDTH - 2 * CARD_PAD; // 172
    /**
     * Height of the inset box drawn by drawPreviewPlaceholder.
     */
    private static final int PREVIEW_HEIGHT = 36;
    private static final int PICKER_HEIGHT = 20;
    /**
     * Height of the capture start/stop button at the bottom of each card; it also enters both card
     * height sums in init().
     */
    private static final int PRIMARY_HEIGHT = 24;
    private static final int FOOTER_BUTTON_HEIGHT = 20;
    /**
     * Row above the cards that holds the status banner; together with a 4px gap it forms
     * dividerBand, so cardsTop sits BANNER_HEIGHT + 4 below contentTop.
     */
    private static final int BANNER_HEIGHT = 12;

    private static final int CARD_FILL = 0xFF555555;
    private static final int CARD_BEVEL_LIGHT = 0xFF8B8B8B;
    private static final int CARD_BEVEL_DARK = 0xFF373737;
    private static final int PREVIEW_FILL = 0xFF111111;
    private static final int PREVIEW_BORDER = 0xFF373737;
    private static final int HEADER_COLOR = 0xFFFFFFFF;
    private static final int PLACEHOLDER_COLOR = 0xFFAAAAAA;
    private static final int BANNER_IDLE_COLOR = 0xFFAAAAAA;
    private static final int BANNER_LIVE_COLOR = 0xFF55FF55;
    /**
     * Fill for the rectangle that drawBlockedOverlay paints over both cards.
     */
    private static final int OVERLAY_DIM = 0xC0000000;
    private static final int OVERLAY_TEXT = 0xFFFFFFFF;

    /**
     * init()'s gate redirects hand this parent, not this screen, to their replacement screen, and
     * onClose returns to it.
     */
    private final Screen parent;

    private Button cameraButton;
    private Button screenShareButton;
    /**
     * Null when the local-mirror mode hides the desktop-audio row.
     */
    private CycleButton<Boolean> desktopAudioButton;
    private CycleButton<Boolean> gestureButton;
    private CycleButton<Integer> monitorButton;
    private CycleButton<Integer> webcamButton;
    /**
     * shareWebButton and restreamButton are created only when web sharing is visible and otherwise
     * stay null, which tick() and the refresh methods check before use.
     */
    private Button shareWebButton;
    private Button restreamButton;
    /**
     * True only when media initialized and the handshake reached RECEIVED. It gates the capture
     * buttons, pickers, restream and web-share buttons, and whether the overlay is drawn.
     */
    private boolean canUseFeatures;
    /**
     * Reason text for the overlay. It is null when the handshake is RECEIVED and capture is
     * supported.
     */
    private Component blockedOverlayText;

    // Layout computed in init() and reused when drawing the cards.
    private int layoutLeft;
    /**
     * cardsTop and cardsBottom stay 0 if init() returns at a gate, and both render methods use
     * cardsBottom <= cardsTop to skip drawing in that case.
     */
    private int cardsTop;
    private int cardsBottom;
    private int leftCardLeft;
    private int rightCardLeft;
    private int previewTop;
    /**
     * Y of each card's primary button. The card background ends PRIMARY_HEIGHT + CARD_PAD below
     * it, so the two cards can differ in height.
     */
    private int cameraButtonY;
    private int screenButtonY;

    public DorlaLixMenuScreen(Screen parent) {
        super(Component.translatable("dorlalix.menu.title"));
        this.parent = parent;
    }

    /**
     * Runs each time the screen is initialized. The gates run in a fixed order (platform,
     * protocol, native download, post-session card), and the first one that matches replaces this
     * screen and returns before any layout or widget is built.
     */
    @Override
    protected void init() {
        // Gate: platform mismatch, checked first.
        if (DorlaLixClientState.isPlatformMismatched()) {
            minecraft.gui.setScreen(new WrongPlatformScreen(
                parent,
                DorlaLixClientState.getJarPlatform(),
                DorlaLixClientState.getRuntimePlatform()));
            return;
        }

        // Gate: protocol-version mismatch. If it applies, replace this screen
        // with the mismatch screen and bail.
        if (DorlaLixClientState.isProtocolMismatch()) {
            minecraft.gui.setScreen(new VersionMismatchScreen(
                parent,
                DorlaLixClientState.getServerModVersion(),
                DorlaLixClientState.getServerProtocolVersion()));
            return;
        }

        // If a complete native bundle for this platform is already on disk,
        // treat it as installed so session setup doesn't run again.
        if (!PlatformUtil.isWindows() && !NativeDownloadState.isSessionSetupComplete()) {
            // Runs only off Windows while session setup is incomplete; the cache lookup is keyed
            // by the current platform string.
            String plat = NativeDownloader.currentPlatform();
            java.util.Optional<String> installedBundle =
                NativeBundleCache.findInstalledBundle(plat);
            // markPreInstalled runs before the isSessionSetupComplete checks below, so those
            // checks read whatever state it records.
            installedBundle.ifPresent(version ->
                NativeDownloadState.markPreInstalled(plat, version));
        }

        // macOS 13+ and Linux: unpack the bundled natives into the cache.
        boolean isNativeOnlyPlatform = (PlatformUtil.isMacOS() && PlatformUtil.getMacOSMajorVersion() >= 13)
            || (!PlatformUtil.isWindows() && !PlatformUtil.isMacOS());
        // isNativeOnlyPlatform is true for macOS 13 or later and for any OS that is neither
        // Windows nor macOS, so older macOS and Windows skip extraction.
        if (isNativeOnlyPlatform && !NativeDownloadState.isSessionSetupComplete()) {
            // Extraction uses a fixed bundle version string and repeats on every init() until
            // session setup is reported complete.
            NativeDownloader.extractToCache("0.19.22");
        }

        // Gate: on non-Windows platforms, show the native download progress
        // screen once the handshake is received and session setup is not done.
        if (!PlatformUtil.isWindows()
                && DorlaLixClientState.getHandshakeState() == HandshakeState.RECEIVED
                && !NativeDownloadState.isSessionSetupComplete()) {
            // Windows never reaches this screen. Elsewhere it appears only once the handshake is
            // RECEIVED, so a client that is still connecting falls through to the menu and its
            // blocked overlay.
            minecraft.gui.setScreen(new NativeDownloadScreen(parent));
            return;
        }

        // Gate: pending post-session card from the prior session. Shown once per
        // pending marker before allowing entry to the menu.
        if (DorlaLixClientConfig.isPostSessionPending()
                && !DorlaLixClientState.isPlatformMismatched()) {
            // The duration is read, the marker cleared and the shown time recorded before
            // switching screens, so the next init() finds nothing pending and the card appears
            // once per marker.
            long durationMs = DorlaLixClientConfig.getPostSessionPendingDurationMs();
            DorlaLixClientConfig.clearPostSessionPending();
            DorlaLixClientConfig.recordPostSessionCardShown(System.currentTimeMillis());
            minecraft.gui.setScreen(new PostSessionCardScreen(parent, durationMs));
            return;
        }

        // The result later feeds canUseFeatures and the initializing overlay; the menu is still
        // built when it is false.
        boolean initSuccess = DorlaLixMedia.ensureInitialized();

        // Load natives for the downloaded bundle version, if one is known.
        if (NativeDownloadState.getBundleVersion() != null) {
            // Same platform split as the extraction step: macOS 13+ and non-Windows, non-macOS
            // systems only prime the JNA library path, older macOS loads the natives outright, and
            // Windows does neither.
            boolean isModernMac = PlatformUtil.isMacOS()
                && PlatformUtil.getMacOSMajorVersion() >= 13;
            boolean isLinux = !PlatformUtil.isWindows() && !PlatformUtil.isMacOS();
            if (isModernMac || isLinux) {
                JavaCvNativeLoader.primeJnaLibraryPath(NativeDownloadState.getBundleVersion());
            } else if (!PlatformUtil.isWindows()) {
                JavaCvNativeLoader.ensureLoaded(NativeDownloadState.getBundleVersion());
            }
        }
        // Device counts and names used by the pickers below are read after this call.
        DorlaLixMedia.ensureDevicesInitialized();

        // ---- Layout geometry ----
        boolean shareWebVisible = DorlaLixClientState.isServerAllowsWebSharing()
            && !DorlaLixClientState.isLocalMirror();
        // The voice row is hidden only in pure singleplayer; web sharing is hidden in local mirror
        // or when the server disallows it.
        boolean voiceVisible = !DorlaLixClientState.isPureSingleplayer();
        boolean showDesktopAudio = !DorlaLixClientState.isLocalMirror();
        // The desktop-audio row adds a 6px gap plus one picker height (26 in total), or nothing in
        // local mirror.
        int audioRowHeight = showDesktopAudio ? 6 + PICKER_HEIGHT : 0;

        // Camera card: header + camera picker + gesture row + capture button.
        // Screen card: header + screen picker + desktop-audio row + capture button.
        int dividerBand = BANNER_HEIGHT + 4;
        // Worked heights: pickerBand = 6 + 10 + 4 + 20 + 6 = 46 and gestureRowHeight = 26, so
        // cameraCardHeight = 46 + 26 + 24 + 6 = 102. screenCardHeight is also 102 with the audio
        // row and 76 without it.
        int pickerBand = CARD_PAD + 10 + 4 + PICKER_HEIGHT + 6;
        int gestureRowHeight = 6 + PICKER_HEIGHT;
        int cameraCardHeight = pickerBand + gestureRowHeight + PRIMARY_HEIGHT + CARD_PAD;
        int screenCardHeight = pickerBand + audioRowHeight + PRIMARY_HEIGHT + CARD_PAD;
        // The audio row is either 26 or 0 and never exceeds the gesture row, so the shared height
        // is always the camera card's 102.
        int cardsHeight = Math.max(cameraCardHeight, screenCardHeight);

        // With both optional rows the footer is 6 + 24 + 24 + 20 = 74; with neither it is 26.
        int footerHeight = 6
            + (shareWebVisible ? FOOTER_BUTTON_HEIGHT + 4 : 0)
            + (voiceVisible ? FOOTER_BUTTON_HEIGHT + 4 : 0)
            + FOOTER_BUTTON_HEIGHT;

        int totalHeight = dividerBand + cardsHeight + footerHeight;
        // Centers the whole block vertically: on a 240-high screen with both rows, totalHeight =
        // 16 + 102 + 74 = 192, so contentTop = 24 and cardsTop = 40. A screen shorter than
        // totalHeight gives a negative top.
        int contentTop = (this.height - totalHeight) / 2;

        // On a 427-wide screen, layoutLeft = (427 - 376) / 2 = 25 and the right card starts at 25
        // + 184 + 8 = 217.
        layoutLeft = (this.width - LAYOUT_WIDTH) / 2;
        cardsTop = contentTop + BANNER_HEIGHT + 4;
        // cardsBottom uses the shared height, so the blocked overlay spans the taller card's
        // extent even when the right card is drawn shorter.
        cardsBottom = cardsTop + cardsHeight;
        leftCardLeft = layoutLeft;
        rightCardLeft = layoutLeft + CARD_WIDTH + CARD_GUTTER;

        int leftContentX = leftCardLeft + CARD_PAD;
        int leftCycleY = cardsTop + CARD_PAD + 10 + 4; // 10 for in-card title, 4 for gap
        int gestureRowY = leftCycleY + PICKER_HEIGHT + 6;
        // With cardsTop = 40: leftCycleY = 60, gestureRowY = 86 and cameraButtonY = 112, and the
        // camera card ends at 112 + 24 + 6 = 142, which equals cardsBottom.
        cameraButtonY = gestureRowY + gestureRowHeight;

        int rightContentX = rightCardLeft + CARD_PAD;
        int rightCycleY = leftCycleY;
        int desktopRowY = rightCycleY + PICKER_HEIGHT + 6;
        // Without the audio row, screenButtonY equals desktopRowY, so the screen button moves up
        // into that slot.
        screenButtonY = desktopRowY + audioRowHeight;

        // Camera picker (left card)
        int webcamCount = Math.max(1, DorlaLixMedia.getWebcamCount());
        // The count is floored at 1 so the value list is never empty, and the saved index is
        // clamped to the last entry: selected index 3 with 2 cameras becomes 1.
        int initialCamIdx = Math.min(DorlaLixMedia.getSelectedWebcamIndex(), webcamCount - 1);
        // The label function checks the live count, so with no webcam the single placeholder entry
        // 0 gets a none-detected text. Selecting a value calls DorlaLixMedia.selectWebcam.
        webcamButton = addRenderableWidget(CycleButton.<Integer>builder(idx -> Component.literal(DorlaLixMedia.getWebcamCount() == 0 ? "Webcam: None detected" : DorlaLixMedia.getWebcamName(idx)), initialCamIdx)
            .withValues(IntStream.range(0, webcamCount).boxed().toList())
            .displayOnlyValue()
            .create(leftContentX, leftCycleY, INNER_WIDTH, PICKER_HEIGHT,
                Component.translatable("dorlalix.menu.section.camera"),
                (btn, value) -> DorlaLixMedia.selectWebcam(value)));

        // The initial value comes from GestureController; changes go through toggleGesture, which
        // may force the toggle back off.
        gestureButton = addRenderableWidget(CycleButton.onOffBuilder(GestureController.isEnabled())
            .create(leftContentX, gestureRowY, INNER_WIDTH, PICKER_HEIGHT,
                Component.translatable("dorlalix.menu.gesture.label"),
                (btn, value) -> toggleGesture(value)));

        // The label comes from getCameraButtonText and is rewritten by tick() every tick.
        cameraButton = addRenderableWidget(Button.builder(
            getCameraButtonText(),
            btn -> toggleCamera())
            .bounds(leftContentX, cameraButtonY, INNER_WIDTH, PRIMARY_HEIGHT)
            .build());

        // Monitor picker (right card)
        int screenCount = Math.max(1, DorlaLixMedia.getScreenCount());
        // Same floor-and-clamp as the webcam picker; with no screens, the lone entry is labelled
        // as the primary monitor.
        int initialScrIdx = Math.min(DorlaLixMedia.getSelectedScreenIndex(), screenCount - 1);
        monitorButton = addRenderableWidget(CycleButton.<Integer>builder(idx -> Component.literal(DorlaLixMedia.getScreenCount() == 0 ? "Monitor: Primary" : DorlaLixMedia.getScreenName(idx)), initialScrIdx)
            .withValues(IntStream.range(0, screenCount).boxed().toList())
            .displayOnlyValue()
            .create(rightContentX, rightCycleY, INNER_WIDTH, PICKER_HEIGHT,
                Component.translatable("dorlalix.menu.section.screen"),
                (btn, value) -> DorlaLixMedia.selectScreen(value)));

        // Built only when the audio row is part of the layout; otherwise the field stays null.
        desktopAudioButton = showDesktopAudio
            ? addRenderableWidget(CycleButton.onOffBuilder(DorlaLixMedia.isDesktopAudioEnabled())
            .create(rightContentX, desktopRowY, INNER_WIDTH, PICKER_HEIGHT,
                Component.translatable("dorlalix.menu.desktop_audio.label"),
                (btn, value) -> DorlaLixMedia.setDesktopAudioEnabled(value)))
            : null;

        screenShareButton = addRenderableWidget(Button.builder(
            getScreenShareButtonText(),
            btn -> toggleScreenShare())
            .bounds(rightContentX, screenButtonY, INNER_WIDTH, PRIMARY_HEIGHT)
            .build());

        // Share-to-web + YouTube restream (full-width row below the cards)
        int y = cardsBottom + 6;
        if (shareWebVisible) {
            int shareGap = 4;
            // Two equal halves: (376 - 4) / 2 = 186 each. The right width is computed as the
            // remainder, so an odd total still fills the row.
            int shareHalf = (LAYOUT_WIDTH - shareGap) / 2;
            shareWebButton = addRenderableWidget(Button.builder(
                getShareWebButtonText(),
                btn -> toggleShareWeb())
                .bounds(layoutLeft, y, shareHalf, FOOTER_BUTTON_HEIGHT)
                .build());
            restreamButton = addRenderableWidget(Button.builder(
                getRestreamButtonText(),
                btn -> onRestreamClicked())
                .bounds(layoutLeft + shareHalf + shareGap, y,
                    LAYOUT_WIDTH - shareHalf - shareGap, FOOTER_BUTTON_HEIGHT)
                .build());
            // y advances by one row plus a 4px gap for each optional row, matching the
            // footerHeight sum used for centering.
            y += FOOTER_BUTTON_HEIGHT + 4;
        }
        if (voiceVisible) {
            // Voice row: "Voice Chat Settings" opens the config screen; "Player
            // Volumes" opens the per-player volume screen.
            int voiceGap = 4;
            int voiceHalf = (LAYOUT_WIDTH - voiceGap) / 2;
            addRenderableWidget(Button.builder(
                Component.literal("Voice Chat Settings"),
                btn -> minecraft.gui.setScreen(new VoiceChatSettingsScreen(this)))
                .bounds(layoutLeft, y, voiceHalf, FOOTER_BUTTON_HEIGHT)
                .build());
            addRenderableWidget(Button.builder(
                Component.literal("Player Volumes"),
                btn -> minecraft.gui.setScreen(new VoicePlayerVolumeScreen(this)))
                .bounds(layoutLeft + voiceHalf + voiceGap, y,
                    LAYOUT_WIDTH - voiceHalf - voiceGap, FOOTER_BUTTON_HEIGHT)
                .build());
            y += FOOTER_BUTTON_HEIGHT + 4;
        }

        // Footer row: [How It Works] [♥] [Settings] centered as a unit.
        int footerBtnW = 168;
        int supportBtnW = 28;
        int settingsBtnW = 168;
        int supportGap = 4;
        // 168 + 28 + 168 + 8 = 372, so footerStartX sits (376 - 372) / 2 = 2px in from layoutLeft,
        // centering the row.
        int footerTotalW = footerBtnW + supportBtnW + settingsBtnW + supportGap * 2;
        int footerStartX = layoutLeft + (LAYOUT_WIDTH - footerTotalW) / 2;
        // Extension-request button takes the "How It Works" slot during the
        // final 2 hours of the trial:
        //   - autoMin > 2h or negative → normal "How It Works" button.
        //   - autoMin <= 2h, no request: "Request Extension" button.
        //   - autoMin <= 2h, pending: disabled "Request Pending Approval".
        double autoMin = DorlaLixClientState.getTrialMinutesRemaining();
        // The window is 0 to 120 minutes inclusive. For example, 90 picks one of the extension
        // branches, while 150 or a negative value shows How It Works.
        boolean inTailWindow = autoMin >= 0 && autoMin <= 120.0;
        boolean alreadyPending = DorlaLixClientState.isExtensionRequestPending();
        if (inTailWindow && alreadyPending) {
            Button pendingBtn = Button.builder(
                Component.translatable("dorlalix.extension.button_pending"),
                btn -> { /* no-op, button is disabled */ })
                .bounds(footerStartX, y, footerBtnW, FOOTER_BUTTON_HEIGHT)
                .build();
            // The button is disabled, so its empty click handler is never reached.
            pendingBtn.active = false;
            pendingBtn.setTooltip(Tooltip.create(
                Component.translatable("dorlalix.extension.button_pending_tooltip")));
            addRenderableWidget(pendingBtn);
        } else if (inTailWindow) {
            Button requestBtn = Button.builder(
                Component.translatable("dorlalix.extension.button"),
                btn -> minecraft.gui.setScreen(new ExtensionRequestScreen(this)))
                .bounds(footerStartX, y, footerBtnW, FOOTER_BUTTON_HEIGHT)
                .build();
            // The tooltip carries the remaining minutes formatted by
            // ExtensionRequestScreen.formatMinutes.
            requestBtn.setTooltip(Tooltip.create(
                Component.translatable("dorlalix.extension.button_tooltip",
                    ExtensionRequestScreen.formatMinutes(autoMin))));
            addRenderableWidget(requestBtn);
        } else {
            addRenderableWidget(Button.builder(
                Component.translatable("dorlalix.menu.footer.howitworks"),
                btn -> minecraft.gui.setScreen(new HowItWorksScreen(this, null)))
                .bounds(footerStartX, y, footerBtnW, FOOTER_BUTTON_HEIGHT)
                .build());
        }
        // The heart button sits right after the first wide button, offset by one gap.
        Button supportBtn = Button.builder(
            Component.literal("♥").withStyle(s -> s.withColor(0xFFF09595)),
            btn -> onSupportClicked())
            .bounds(footerStartX + footerBtnW + supportGap, y, supportBtnW, FOOTER_BUTTON_HEIGHT)
            .build();
        supportBtn.setTooltip(Tooltip.create(
            Component.translatable("dorlalix.menu.footer.support_tooltip")));
        addRenderableWidget(supportBtn);
        // Settings starts after both preceding widths and two gaps: footerStartX + 168 + 28 + 8.
        addRenderableWidget(Button.builder(
            Component.translatable("dorlalix.menu.settings"),
            btn -> minecraft.gui.setScreen(new SettingsScreen(this)))
            .bounds(footerStartX + footerBtnW + supportBtnW + supportGap * 2, y,
                settingsBtnW, FOOTER_BUTTON_HEIGHT)
            .build());

        HandshakeState state = DorlaLixClientState.getHandshakeState();
        // PENDING, TIMEOUT or NOT_SENT all leave canUseFeatures false, as does a failed media
        // init.
        canUseFeatures = initSuccess && state == HandshakeState.RECEIVED;
        boolean captureSupported = CaptureFactory.isCaptureSupported();
        cameraButton.active = canUseFeatures && captureSupported;
        screenShareButton.active = canUseFeatures && captureSupported;
        if (desktopAudioButton != null) desktopAudioButton.active = canUseFeatures && captureSupported;
        // Pickers are also disabled with one device or fewer, since there is nothing to cycle to.
        monitorButton.active = canUseFeatures && captureSupported && DorlaLixMedia.getScreenCount() > 1;
        webcamButton.active = canUseFeatures && captureSupported && DorlaLixMedia.getWebcamCount() > 1;
        // The gesture toggle ignores canUseFeatures; it depends only on capture support and
        // GestureController availability.
        gestureButton.active = captureSupported && !com.dorlalix.client.gesture.GestureController.isUnavailable();
        if (com.dorlalix.client.gesture.GestureController.isUnavailable()) {
            gestureButton.setTooltip(Tooltip.create(Component.literal(
                "Gesture detection unavailable on this system: " +
                com.dorlalix.client.gesture.GestureController.unavailableReason())));
        }
        // Sets the share-web and restream active state now that canUseFeatures is known. Both
        // methods return early when their buttons were not built.
        refreshShareWebButton();
        refreshRestreamButton();

        // Under-13 lockout: disable transmit-bearing buttons.
        if (ConsentGate.isUnder13()) {
            // This block runs after the refresh calls above, so the disabled states and tooltips
            // it sets override what those calls set.
            Tooltip under13 = Tooltip.create(
                Component.translatable("dorlalix.consent.under13_tooltip"));
            cameraButton.active = false;
            cameraButton.setTooltip(under13);
            screenShareButton.active = false;
            screenShareButton.setTooltip(under13);
            if (shareWebButton != null) {
                shareWebButton.active = false;
                shareWebButton.setTooltip(under13);
            }
        }

        // Overlay text explaining why the cards are blocked, if they are.
        if (!initSuccess) {
            // Takes precedence over the handshake state whenever media init failed.
            blockedOverlayText = Component.literal("Initializing DorlaLix...");
        } else {
            // The switch expression has no default and is exhaustive over HandshakeState. RECEIVED
            // yields null when capture is supported, meaning no overlay text.
            blockedOverlayText = switch (state) {
                case NOT_SENT -> Component.translatable("dorlalix.status.not_connected");
                case PENDING -> Component.translatable("dorlalix.status.connecting");
                case TIMEOUT -> Component.translatable("dorlalix.status.timeout");
                case RECEIVED -> captureSupported
                    ? null
                    : Component.translatable("dorlalix.error.platform_unsupported");
            };
        }
    }

    /**
     * Rebuilds labels every tick so they follow state changed elsewhere, such as a pending start
     * resolving or web sharing ending. Web-share active state is re-evaluated as well.
     */
    @Override
    public void tick() {
        super.tick();

        if (cameraButton != null)
            cameraButton.setMessage(getCameraButtonText());
        if (screenShareButton != null)
            screenShareButton.setMessage(getScreenShareButtonText());
        if (shareWebButton != null) {
            shareWebButton.setMessage(getShareWebButtonText());
            refreshShareWebButton();
        }
        if (restreamButton != null) {
            // refreshRestreamButton also resets the label, so no separate setMessage call is
            // needed here.
            refreshRestreamButton();
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractBackground(graphics, mouseX, mouseY, delta);
        // Skips card drawing when init() returned at a gate and the geometry was never set.
        if (cardsBottom <= cardsTop) return;

        // The last argument is an absolute y: the camera card ends at cameraButtonY + 24 + 6, and
        // the screen card's end depends on whether the audio row exists.
        drawCard(graphics, leftCardLeft, cardsTop, CARD_WIDTH, cameraButtonY + PRIMARY_HEIGHT + CARD_PAD);
        drawCard(graphics, rightCardLeft, cardsTop, CARD_WIDTH, screenButtonY + PRIMARY_HEIGHT + CARD_PAD);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The banner, headers and overlay are drawn after the super call, so they land on top of
        // what it produced.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (cardsBottom <= cardsTop) return;

        drawStatusBanner(graphics);
        drawCardHeaders(graphics);

        // The overlay needs both blocked features and a non-null reason.
        if (!canUseFeatures && blockedOverlayText != null) {
            drawBlockedOverlay(graphics);
        }
    }

    /** Card body, 1px bevel highlight on top/left, 1px shadow on bottom/right. */
    private void drawCard(GuiGraphicsExtractor graphics, int x, int y, int w, int bottom) {
        // bottom is an absolute y and is turned into a height here. The light top and left edges
        // are drawn first, then the dark bottom and right edges overwrite the shared corner
        // pixels.
        int h = bottom - y;
        graphics.fill(x, y, x + w, y + h, CARD_FILL);
        graphics.fill(x, y, x + w, y + 1, CARD_BEVEL_LIGHT);
        graphics.fill(x, y, x + 1, y + h, CARD_BEVEL_LIGHT);
        graphics.fill(x, y + h - 1, x + w, y + h, CARD_BEVEL_DARK);
        graphics.fill(x + w - 1, y, x + w, y + h, CARD_BEVEL_DARK);
    }

    /** Inset placeholder rect with a centered, truncated caption line. */
    private void drawPreviewPlaceholder(GuiGraphicsExtractor graphics, int x, int y, String caption) {
        graphics.fill(x, y, x + INNER_WIDTH, y + PREVIEW_HEIGHT, PREVIEW_FILL);
        graphics.fill(x, y, x + INNER_WIDTH, y + 1, PREVIEW_BORDER);
        graphics.fill(x, y, x + 1, y + PREVIEW_HEIGHT, PREVIEW_BORDER);
        graphics.fill(x, y + PREVIEW_HEIGHT - 1, x + INNER_WIDTH, y + PREVIEW_HEIGHT, PREVIEW_BORDER);
        graphics.fill(x + INNER_WIDTH - 1, y, x + INNER_WIDTH, y + PREVIEW_HEIGHT, PREVIEW_BORDER);
        // The caption gets a 4px margin on each side (INNER_WIDTH - 8 = 164) and is placed 4px
        // above the box's midline.
        graphics.centeredText(font, Component.literal(truncateToWidth(caption, INNER_WIDTH - 8)),
            x + INNER_WIDTH / 2, y + PREVIEW_HEIGHT / 2 - 4, PLACEHOLDER_COLOR);
    }

    private String truncateToWidth(String s, int maxWidth) {
        // Returns the text unchanged when it already fits.
        if (font.width(s) <= maxWidth) return s;
        String ellipsis = "…";
        // Trims one character at a time until the text plus the ellipsis fits maxWidth. If even
        // the ellipsis alone is too wide, the loop empties the string and only the ellipsis is
        // returned.
        while (s.length() > 0 && font.width(s + ellipsis) > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + ellipsis;
    }

    private void drawCardHeaders(GuiGraphicsExtractor graphics) {
        int leftContentX = leftCardLeft + CARD_PAD;
        // Headers are drawn at cardsTop + CARD_PAD, inside the 10px title band reserved by the 10
        // + 4 in leftCycleY.
        int headerY = cardsTop + CARD_PAD;
        graphics.text(font, Component.translatable("dorlalix.menu.section.camera"),
            leftContentX, headerY, HEADER_COLOR, false);

        int rightContentX = rightCardLeft + CARD_PAD;
        graphics.text(font, Component.translatable("dorlalix.menu.section.screen"),
            rightContentX, headerY, HEADER_COLOR, false);
    }

    /**
     * Picks one banner line in priority order: local mirror with camera or screen active, then not
     * streaming (mic LIVE, MUTED, or otherwise idle), then live with viewer counts.
     */
    private void drawStatusBanner(GuiGraphicsExtractor graphics) {
        Component msg;
        int color;
        if (DorlaLixClientState.isLocalMirror() && (DorlaLixClientState.isCameraOn() || DorlaLixClientState.isScreenSharing())) {
            msg = Component.translatable("dorlalix.menu.status.local_mirror");
            color = BANNER_LIVE_COLOR;
        } else {
            if (!DorlaLixClientState.isStreaming()) {
                // Not streaming: show the voice mic state instead.
                com.dorlalix.client.voice.VoiceClientManager.MicState micState = com.dorlalix.client.voice.VoiceClientManager.getMicState();
                if (micState == com.dorlalix.client.voice.VoiceClientManager.MicState.LIVE) {
                    msg = Component.translatable("dorlalix.menu.status.mic_on");
                    color = BANNER_LIVE_COLOR;
                } else if (micState == com.dorlalix.client.voice.VoiceClientManager.MicState.MUTED) {
                    msg = Component.translatable("dorlalix.menu.status.mic_muted");
                    color = BANNER_IDLE_COLOR;
                } else {
                    msg = Component.translatable("dorlalix.menu.status.idle");
                    color = BANNER_IDLE_COLOR;
                }
            } else {
                if (DorlaLixClientState.isWebSharingActive()) {
                    // Passes the web viewer count as a second argument only while web sharing is
                    // active.
                    msg = Component.translatable("dorlalix.menu.status.live_with_web",
                        DorlaLixClientState.getViewerCount(),
                        DorlaLixClientState.getWebViewerCount());
                } else {
                    msg = Component.translatable("dorlalix.menu.status.live",
                        DorlaLixClientState.getViewerCount());
                }
                color = BANNER_LIVE_COLOR;
            }
        }
        // Drawn at cardsTop - 12, inside the band reserved above the cards, centered on the full
        // screen width.
        graphics.centeredText(font, msg, this.width / 2, cardsTop - BANNER_HEIGHT, color);
    }

    private void drawBlockedOverlay(GuiGraphicsExtractor graphics) {
        // Covers both cards and the gutter between them, down to the shared cardsBottom.
        graphics.fill(leftCardLeft, cardsTop, rightCardLeft + CARD_WIDTH, cardsBottom, OVERLAY_DIM);
        graphics.centeredText(font, blockedOverlayText,
            this.width / 2, (cardsTop + cardsBottom) / 2 - 4, OVERLAY_TEXT);
    }

    private String webcamPlaceholderText() {
        int count = DorlaLixMedia.getWebcamCount();
        // With no webcam the caption is fixed text; otherwise it names the selected device.
        if (count == 0) return "No webcam detected";
        return DorlaLixMedia.getWebcamName(DorlaLixMedia.getSelectedWebcamIndex());
    }

    private String screenPlaceholderText() {
        int count = DorlaLixMedia.getScreenCount();
        // With no screens the caption is a primary-monitor text instead of a name lookup.
        if (count == 0) return "Primary monitor";
        return DorlaLixMedia.getScreenName(DorlaLixMedia.getSelectedScreenIndex());
    }

    /**
     * Priority: a pending start request, then a FAILED webcam publisher with its mapped reason,
     * then an on/off key chosen by the current camera state.
     */
    private Component getCameraButtonText() {
        if (DorlaLixClientState.isPendingCameraStart()) {
            return Component.literal("Camera: requesting…");
        }
        if (DorlaLixMedia.getWebcamState() == PublisherState.FAILED) {
            CaptureFailureReason reason = DorlaLixMedia.getWebcamFailureReason();
            return Component.literal("Camera failed: " + friendlyFailureReason(reason) + " (click to retry)");
        }
        // While the camera is on, the label uses the off key, naming the action a click will take.
        return Component.translatable(
            DorlaLixClientState.isCameraOn()
                ? "dorlalix.menu.camera_off" : "dorlalix.menu.camera_on");
    }

    /** Gesture toggle. Calls {@link GestureController#setEnabled(boolean)};
     *  on failure the toggle reverts and a tooltip surfaces the reason. */
    private void toggleGesture(boolean newValue) {
        com.dorlalix.client.capture.CaptureStartResult result =
            com.dorlalix.client.gesture.GestureController.setEnabled(newValue);
        // On failure the toggle is set back to false and the tooltip shows the mapped reason. On
        // success the tooltip is cleared, including one set in init().
        if (!result.success()) {
            gestureButton.setValue(false);
            gestureButton.setTooltip(Tooltip.create(
                Component.literal("Gesture unavailable: " +
                    friendlyFailureReason(result.reason()))));
        } else {
            gestureButton.setTooltip(null);
        }
    }

    /**
     * Maps each capture failure to a short message, and null gives Unknown. The switch has no
     * default, so any enum constant left unmapped here stops it compiling.
     */
    private static String friendlyFailureReason(CaptureFailureReason reason) {
        if (reason == null) return "Unknown";
        return switch (reason) {
            case PERMISSION_DENIED -> "Windows blocked camera access";
            case DEVICE_BUSY -> "Camera in use by another app";
            case DEVICE_NOT_FOUND -> "No camera detected";
            case FORMAT_UNAVAILABLE -> "Camera format not supported";
            case DECODER_MISSING -> "Install Windows Media Feature Pack";
            case UNKNOWN -> "See latest.log for details";
        };
    }

    /**
     * A pending start wins over the sharing flag; otherwise the key names the action a click will
     * take.
     */
    private Component getScreenShareButtonText() {
        if (DorlaLixClientState.isPendingScreenStart()) {
            return Component.literal("Screen share: requesting…");
        }
        return Component.translatable(
            DorlaLixClientState.isScreenSharing()
                ? "dorlalix.menu.stop_sharing" : "dorlalix.menu.screen_share");
    }

    /**
     * Only turning the camera on passes through ConsentGate.requireTransmit, which receives
     * doToggleCamera as its callback; turning it off runs at once.
     */
    private void toggleCamera() {
        if (!DorlaLixClientState.isCameraOn()) {
            // First transmit goes through the consent gate.
            ConsentGate.requireTransmit(this, this::doToggleCamera);
            return;
        }
        doToggleCamera();
    }

    private void doToggleCamera() {
        if (!DorlaLixClientState.isCameraOn()) {
            // In local mirror or without a valid license, starting captures locally and returns
            // early, skipping the StreamUpdateC2S and the MultipartyGate notice.
            if (DorlaLixClientState.isLocalMirror() || !DorlaLixClientState.isLicenseValid()) {
                com.dorlalix.client.capture.CaptureStartResult camResult =
                    DorlaLixMedia.startLocalCameraCapture();
                if (camResult.success()) {
                    DorlaLixClientState.setCameraOn(true);
                    // The track id is camera- followed by the local player's UUID.
                    DorlaLixClientState.setLocalCameraTrackId("camera-" +
                        net.minecraft.client.Minecraft.getInstance().player.getUUID());
                }
                cameraButton.setMessage(getCameraButtonText());
                return;
            }
            com.dorlalix.client.capture.CaptureStartResult camResult =
                DorlaLixMedia.startLocalCameraCapture();
            // A failed licensed start leaves cameraOn false and sends nothing; the label refresh
            // then shows the failure text if the publisher reports FAILED.
            if (!camResult.success()) {
                cameraButton.setMessage(getCameraButtonText());
                return;
            }
            DorlaLixClientState.setCameraOn(true);
            DorlaLixClientState.setLocalCameraTrackId("camera-" +
                net.minecraft.client.Minecraft.getInstance().player.getUUID());
        } else {
            DorlaLixMedia.unpublishCamera();
            DorlaLixClientState.setCameraOn(false);
            DorlaLixClientState.setLocalCameraTrackId(null);
        }
        // Reports the streaming flag, the active track types and the OS family, version and
        // architecture after each licensed start and after every stop.
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
            new StreamUpdateC2S(DorlaLixClientState.isStreaming(),
                DorlaLixClientState.getActiveTrackTypes(),
                PlatformUtil.getOsFamily(), PlatformUtil.getOsVersion(),
                PlatformUtil.getOsArch()));
        // Runs after the server update. The label and web-share availability are refreshed next
        // because web share depends on isStreaming.
        com.dorlalix.client.MultipartyGate.onLocalStreamChanged();
        cameraButton.setMessage(getCameraButtonText());
        refreshShareWebButton();
    }

    /**
     * Static, so the debounce spans every instance of this screen. Starting at 0 means the first
     * click always sends.
     */
    private static long lastSupportClickSent = 0L;
    private static final long SUPPORT_CLICK_DEBOUNCE_MS = 10_000L; // 10 seconds

    private void onSupportClicked() {
        // Report the click to the server, then open the support screen.
        // Debounced so accidental double-clicks don't spam the server.
        long now = System.currentTimeMillis();
        boolean sentToServer = false;
        // For clicks at 0 s, 4 s and 10 s, the first and third send and the middle one opens the
        // support screen with sentToServer false. The stamp is set before sending, so a throwing
        // send still starts the 10 s window.
        if ((now - lastSupportClickSent) >= SUPPORT_CLICK_DEBOUNCE_MS) {
            lastSupportClickSent = now;
            try {
                // Track types are copied into a new list before going into the payload.
                DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new SupportClickC2S(
                    new java.util.ArrayList<>(DorlaLixClientState.getActiveTrackTypes()),
                    DorlaLixClientState.getVisibleStreamerCount() > 0));
                sentToServer = true;
            } catch (Throwable t) {
                // Non-fatal; the support screen still opens.
            }
        }
        // Always opens the support screen, passing whether this click reached sendToServer without
        // throwing.
        minecraft.gui.setScreen(new SupportScreen(this, sentToServer));
    }

    /**
     * Label only; active state is handled by refreshShareWebButton.
     */
    private Component getShareWebButtonText() {
        return Component.literal("Share to web: " +
            (DorlaLixClientState.isWebSharingActive() ? "ON" : "OFF"));
    }

    private Component getRestreamButtonText() {
        // Priority: an active restream, then a status equal to FAILED, then the default prompt.
        if (DorlaLixEntitlementState.isRestreamActive())
            return Component.literal("YouTube: LIVE");
        if ("FAILED".equals(DorlaLixEntitlementState.getRestreamStatus()))
            return Component.literal("YouTube: failed");
        return Component.literal("Stream to YouTube");
    }

    private void refreshRestreamButton() {
        if (restreamButton == null) return;
        boolean entitled = DorlaLixEntitlementState.hasEntitlement(
            com.dorlalix.license.Feature.RESTREAM.name());
        // Entitlement does not affect active state. A non-entitled player can still click and is
        // routed to the upgrade prompt by onRestreamClicked, with the tooltip set here.
        restreamButton.active = canUseFeatures && DorlaLixClientState.isStreaming();
        restreamButton.setTooltip(entitled ? null : Tooltip.create(Component.literal(
            "Available to DorlaLix supporters — subscribe on Patreon")));
        restreamButton.setMessage(getRestreamButtonText());
    }

    private void onRestreamClicked() {
        Minecraft client = Minecraft.getInstance();
        // Does nothing without a player.
        if (client.player == null) return;
        if (!DorlaLixEntitlementState.hasEntitlement(
                com.dorlalix.license.Feature.RESTREAM.name())) {
            // A non-entitled click sends an interest notice to the server and opens the upgrade
            // prompt.
            DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                new com.dorlalix.network.payloads.YoutubeInterestC2S());
            client.gui.setScreen(new com.dorlalix.client.screen.UpgradePromptScreen(
                this,
                "Stream to YouTube",
                "Go live to YouTube straight from Minecraft — no OBS."));
            return;
        }
        if (DorlaLixEntitlementState.isRestreamActive()) {
            // Stopping sends a disabled request with empty strings and marks the status STOPPED
            // locally before refreshing the button.
            DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                new com.dorlalix.network.payloads.RestreamC2S(
                    false, "", ""));
            DorlaLixEntitlementState.setRestreamStatus("STOPPED");
            refreshRestreamButton();
            return;
        }
        // When entitled and not active, setup continues in RestreamConfigScreen with this screen
        // as its parent.
        client.gui.setScreen(new RestreamConfigScreen(this));
    }

    private void refreshShareWebButton() {
        if (shareWebButton == null) return;
        // Web share needs usable features, a valid license and an active stream.
        shareWebButton.active = canUseFeatures
            && DorlaLixClientState.isLicenseValid()
            && DorlaLixClientState.isStreaming();
        shareWebButton.setMessage(getShareWebButtonText());
    }

    private void toggleShareWeb() {
        // Only enabling passes through the consent gate; disabling runs directly.
        if (!DorlaLixClientState.isWebSharingActive()) {
            // First transmit goes through the consent gate.
            ConsentGate.requireTransmit(this, this::doToggleShareWeb);
            return;
        }
        doToggleShareWeb();
    }

    private void doToggleShareWeb() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;
        if (!DorlaLixClientState.isWebSharingActive()) {
            java.util.List<String> kinds = new java.util.ArrayList<>();
            if (DorlaLixClientState.isCameraOn())    kinds.add("WEBCAM");
            if (DorlaLixClientState.isScreenSharing()) kinds.add("SCREEN");
            // Enabling requires the camera or the screen share to be active; with neither, nothing
            // changes.
            if (kinds.isEmpty()) return;
            // Enabling only sets the local flag and notifies MultipartyGate; no payload is sent
            // from this method.
            DorlaLixClientState.setWebSharingActive(true);
            com.dorlalix.client.MultipartyGate.onWebShareRequested();
        } else {
            // Disabling revokes the active share code on the server when one exists, then clears
            // the share state locally either way.
            String code = DorlaLixClientState.getActiveShareCode();
            if (code != null) {
                DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                    new RevokeShareC2S(code));
            }
            DorlaLixClientState.clearActiveShare();
            com.dorlalix.client.MultipartyGate.onWebShareChanged(false);
        }
        shareWebButton.setMessage(getShareWebButtonText());
    }

    private void toggleScreenShare() {
        // Same consent pattern as the camera toggle: only starting goes through ConsentGate.
        if (!DorlaLixClientState.isScreenSharing()) {
            // First transmit goes through the consent gate.
            ConsentGate.requireTransmit(this, this::doToggleScreenShare);
            return;
        }
        doToggleScreenShare();
    }

    /**
     * Mirrors doToggleCamera: starts in local mirror or without a license return early without
     * notifying the server, while licensed starts and every stop send StreamUpdateC2S.
     */
    private void doToggleScreenShare() {
        if (!DorlaLixClientState.isScreenSharing()) {
            if (DorlaLixClientState.isLocalMirror() || !DorlaLixClientState.isLicenseValid()) {
                DorlaLixMedia.startLocalScreenCapture();
                DorlaLixClientState.setScreenSharing(true);
                // The track id is screen- followed by the local player's UUID.
                DorlaLixClientState.setLocalScreenTrackId("screen-" +
                    net.minecraft.client.Minecraft.getInstance().player.getUUID());
                screenShareButton.setMessage(getScreenShareButtonText());
                refreshShareWebButton();
                return;
            }
            DorlaLixMedia.startLocalScreenCapture();
            DorlaLixClientState.setScreenSharing(true);
            DorlaLixClientState.setLocalScreenTrackId("screen-" +
                net.minecraft.client.Minecraft.getInstance().player.getUUID());
        } else {
            DorlaLixMedia.unpublishScreen();
            DorlaLixClientState.setScreenSharing(false);
            DorlaLixClientState.setLocalScreenTrackId(null);
        }
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
            new StreamUpdateC2S(DorlaLixClientState.isStreaming(),
                DorlaLixClientState.getActiveTrackTypes(),
                PlatformUtil.getOsFamily(), PlatformUtil.getOsVersion(),
                PlatformUtil.getOsArch()));
        com.dorlalix.client.MultipartyGate.onLocalStreamChanged();
        screenShareButton.setMessage(getScreenShareButtonText());
        // Web share is refreshed here because isStreaming may have changed.
        refreshShareWebButton();
    }

    @Override
    public void onClose() {
        // Returns to the screen passed to the constructor.
        minecraft.gui.setScreen(parent);
    }
}
