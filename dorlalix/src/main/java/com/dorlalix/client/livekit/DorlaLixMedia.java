package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.audio.MicStreamTap;
import com.dorlalix.client.capture.CaptureFactory;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.render.StreamTextureManager;
import com.dorlalix.client.voice.VoiceClientManager;

import livekit.proto.FfiProto;

/**
 * Main interface between DorlaLixClient and the LiveKit media layer.
 * Single point of contact for all media operations on the client side.
 */
public final class DorlaLixMedia {

    /**
     * Written only inside the synchronized initialize(), but read unsynchronized by the fast path
     * in ensureInitialized() and by tick(); it is set last there, after every component is built.
     */
    private static boolean initialized = false;

    /** Guards against concurrent connect() calls. */
    private static volatile boolean connecting = false;

    // Core components
    private static FfiClient ffiClient;
    /**
     * All component fields below are null until initialize() succeeds and are nulled again by
     * destroy(); callers that skip the initialized check test videoPublisher or audioPublisher for
     * null instead.
     */
    private static HandleRegistry handles;
    private static RoomEventDispatcher dispatcher;
    private static LiveKitClient liveKitClient;
    private static VideoStreamManager videoStreamManager;
    private static VideoPublisher videoPublisher;
    private static AudioPublisher audioPublisher;
    private static MicPublisher micPublisher;
    private static AudioStreamManager audioStreamManager;

    private DorlaLixMedia() {
        // Singleton
    }

    /**
     * Initializes the media layer if it isn't already and returns whether it
     * is available. A failed initialization is retried on the next call.
     */
    public static boolean ensureInitialized() {
        // Fast path without locking; initialize() re-checks under the class lock so two racing
        // callers build the components only once.
        if (initialized) {
            return true;
        }
        return initialize();
    }

    /**
     * Initializes the DorlaLix media layer.
     *
     * @return true if initialization succeeded
     */
    private static synchronized boolean initialize() {
        // Second check under the lock: a caller that lost the race sees the flag set by the winner
        // and returns without rebuilding.
        if (initialized) {
            return true;
        }

        // On failure nothing is assigned and initialized stays false, so the next
        // ensureInitialized() call tries the whole sequence again.
        if (!FfiClient.initialize()) {
            DorlaLixClient.LOGGER.warn("LiveKit FFI initialization failed");
            return false;
        }

        ffiClient = FfiClient.get(); // Cache reference for poll/dispatch
        handles = new HandleRegistry();
        dispatcher = new RoomEventDispatcher();
        // Construction order matters: the client needs the registry and dispatcher, and the
        // publishers need the client, so these must stay after it.
        liveKitClient = new LiveKitClient(ffiClient, handles, dispatcher);
        videoStreamManager = new VideoStreamManager(ffiClient, handles);
        videoPublisher = new VideoPublisher(ffiClient, handles, liveKitClient);
        audioPublisher = new AudioPublisher(ffiClient, handles, liveKitClient);
        micPublisher = new MicPublisher(ffiClient, handles, liveKitClient);
        audioStreamManager = new AudioStreamManager(ffiClient, handles);

        // Wire up listeners
        dispatcher.addListener(videoStreamManager);
        dispatcher.addListener(audioStreamManager);
        dispatcher.addListener(new WebViewerCounter());

        // Set only after listeners are wired, so tick() never dispatches to a dispatcher with no
        // stream managers attached.
        initialized = true;
        DorlaLixClient.LOGGER.info("DorlaLix media layer initialized (LiveKit FFI)");
        return true;
    }

    /**
     * Reset by destroy(), so devices are enumerated again after a re-initialization.
     */
    private static boolean devicesInitialized = false;

    /**
     * Initialize device enumeration for capture sources.
     * Does nothing until the media layer is initialized.
     */
    public static void ensureDevicesInitialized() {
        if (devicesInitialized) return;
        // A null publisher means the media layer is not initialized; the flag stays false so a
        // later call can still enumerate.
        if (videoPublisher == null) return;
        if (!CaptureFactory.isCaptureSupported()) return;
        videoPublisher.initializeDevices();
        // Set only after initializeDevices() returns; if it throws, the next call retries.
        devicesInitialized = true;
    }

    /**
     * @return Whether the media layer is initialized
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Per-tick update: polls FFI events, pushes local frames, uploads local
     * loopbacks and flushes remote frames.
     */
    public static void tick() {
        // Both checks matter: tick() may run before initialization or after destroy() nulled the
        // client.
        if (!initialized || ffiClient == null) return;

        // 1. Poll and process FFI events
        for (FfiProto.FfiEvent event : ffiClient.pollEvents()) {
            // Events are drained before frames are pushed or flushed, so connect and publish
            // callbacks of this poll already affect the steps below.
            processEvent(event);
        }

        // 2. Push local captured webcam frames.
        if (DorlaLixClientState.isCameraOn()) {
            videoPublisher.pushWebcamFrame();
        }

        // 2b. Push desktop audio frames (only while sharing + desktop
        //     audio enabled). Mic publishes independently below.
        if (DorlaLixClientState.isScreenSharing() && audioPublisher.isDesktopAudioEnabled()) {
            audioPublisher.pushAudioFrames();
        }

        // 2c. Mic-on-stream: reconcile the mic publication every tick, then push frames.
        syncMicPublication();
        // Runs every tick regardless of share state; pushMicFrames is called even when
        // syncMicPublication just unpublished.
        micPublisher.pushMicFrames();

        // 3. Upload the publisher's own screen capture from the loopback readback.
        if (DorlaLixClientState.isScreenSharing()) {
            // Consuming returns each readback once; null means no new frame since the last tick,
            // so nothing is uploaded.
            java.nio.ByteBuffer loopback = videoPublisher.consumeLoopbackFrame();
            if (loopback != null) {
                int w = videoPublisher.getLoopbackWidth();
                int h = videoPublisher.getLoopbackHeight();
                // The local player is null outside a world; the frame is then consumed and
                // discarded.
                net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
                if (player != null) {
                    // Same id format as remote tracks, e.g. "screen-" plus the player UUID, so the
                    // self-view shares the texture slot a remote viewer would use.
                    String trackId = com.dorlalix.client.livekit.TrackIds.of(
                        com.dorlalix.client.livekit.TrackIds.SCREEN, player.getUUID());
                    // Letterbox detection happens client-side from the readback.
                    StreamTextureManager.setContentRect(trackId,
                        com.dorlalix.client.render.LetterboxDetector.update(trackId, loopback, w, h));
                    StreamTextureManager.uploadFrame(trackId, loopback, w, h);
                }
            }
        }

        // 3b. Upload the webcam loopback readback. Independent of screen
        //     share state.
        if (DorlaLixClientState.isCameraOn()) {
            java.nio.ByteBuffer camLoopback = videoPublisher.consumeWebcamLoopbackFrame();
            if (camLoopback != null) {
                int w = videoPublisher.getWebcamLoopbackWidth();
                int h = videoPublisher.getWebcamLoopbackHeight();
                net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
                if (player != null) {
                    String trackId = com.dorlalix.client.livekit.TrackIds.of(
                        com.dorlalix.client.livekit.TrackIds.CAMERA, player.getUUID());
                    StreamTextureManager.uploadFrame(trackId, camLoopback, w, h);
                }
            }
        }

        // 3c. Drop the local loopback textures once screen share / camera is off.
        if (!DorlaLixClientState.isScreenSharing() || !DorlaLixClientState.isCameraOn()) {
            net.minecraft.client.player.LocalPlayer localPlayer = net.minecraft.client.Minecraft.getInstance().player;
            if (localPlayer != null) {
                String uuid = localPlayer.getUUID().toString();
                if (!DorlaLixClientState.isScreenSharing()) {
                    // Literal prefix must stay equal to TrackIds.SCREEN plus "-", or the texture
                    // built in step 3 is never dropped.
                    dropLocalTrack("screen-" + uuid);
                }
                if (!DorlaLixClientState.isCameraOn()) {
                    dropLocalTrack("camera-" + uuid);
                }
            }
        }

        // 4. Flush remote frame buffers (copy queued frames to textures)
        videoStreamManager.flushFrames();

        // 4b. Update spatial audio gain
        audioStreamManager.updateSpatialGain();

        // 5. Request session stats every 100 ticks while connected.
        if (liveKitClient != null && liveKitClient.isConnected()) {
            // At 100 ticks per request; with the usual 20 ticks per second that is one stats call
            // every five seconds.
            if (++statsTickCounter >= 100) {
                statsTickCounter = 0;
                liveKitClient.requestSessionStats();
            }
        } else {
            // Reset while disconnected so the first request after a connect waits a full 100
            // ticks.
            statsTickCounter = 0;
        }
    }

    /**
     * Tick counter for the periodic session-stats poll. Reset while not
     * connected so a re-connect doesn't immediately fire the next stats call.
     */
    private static int statsTickCounter = 0;

    /**
     * Reconciles the mic-on-stream publication against current state. Publishes
     * while connected and live (screen share or camera), mic-on-stream is
     * enabled, and the voice mic is not off. Unpublishes otherwise.
     * Idempotent; safe to call every tick.
     */
    private static void syncMicPublication() {
        // All four conditions must hold; losing the connection, stopping both shares, turning the
        // config off or muting the voice mic each unpublishes on the next tick.
        boolean desired = liveKitClient != null && liveKitClient.isConnected()
            && (DorlaLixClientState.isScreenSharing() || DorlaLixClientState.isCameraOn())
            && DorlaLixClientConfig.isMicOnStream()
            && VoiceClientManager.getMicState() != VoiceClientManager.MicState.OFF;
        if (desired) {
            // Publishes only on the transition, so calling every tick does not republish an
            // existing track.
            if (!micPublisher.isPublished()) {
                micPublisher.publishMic();
            }
        } else if (micPublisher.isPublished() || MicStreamTap.isActive()) {
            // Also tear down while the mic tap is still active so no capture lingers.
            micPublisher.unpublishMic();
        }
    }

    /**
     * Processes a single event polled from the LiveKit FFI.
     */
    private static void processEvent(FfiProto.FfiEvent event) {
        // Branches are exclusive; an event kind not listed here is dropped silently.
        if (event.hasRoomEvent()) {
            // Room-level events
            dispatcher.dispatch(event.getRoomEvent());
        } else if (event.hasVideoStreamEvent()) {
            videoStreamManager.onVideoStreamEvent(event.getVideoStreamEvent());
        } else if (event.hasAudioStreamEvent()) {
            audioStreamManager.onAudioStreamEvent(event.getAudioStreamEvent());
        } else if (event.hasConnect()) {
            liveKitClient.handleConnectCallback(event.getConnect());
        } else if (event.hasPublishTrack()) {
            liveKitClient.handlePublishTrackCallback(event.getPublishTrack());
        } else if (event.hasGetSessionStats()) {
            liveKitClient.handleGetSessionStatsCallback(event.getGetSessionStats());
        } else if (event.hasPanic()) {
            // Only logged; the media layer stays initialized and polling continues.
            DorlaLixClient.LOGGER.error("LiveKit FFI PANIC: {}", event.getPanic().getMessage());
        }
    }

    /**
     * Per-tick max-duration counter for the debug HUD.
     */
    public static long drainMaxTickMs() {
        // Tick duration is not tracked; always 0.
        return 0L;
    }

    /**
     * Get the FFI client for frame access.
     */
    public static FfiClient getFfiClient() {
        return ffiClient;
    }

    /**
     * One-shot "drain pending FFI events + flush video frames" outside the
     * regular tick cadence.
     */
    public static void pollAndFlushVideo() {
        if (!initialized || ffiClient == null) return;
        for (FfiProto.FfiEvent event : ffiClient.pollEvents()) {
            processEvent(event);
        }
        videoStreamManager.flushFrames();
    }

    /**
     * Get the audio stream manager for spatial gain updates.
     */
    public static AudioStreamManager getAudioStreamManager() {
        return audioStreamManager;
    }

    // ---- Media control API ----

    /**
     * Connects to the DorlaLix LiveKit room.
     *
     * Calls made while a connect is in flight or already connected are
     * ignored; after a failed connect, a retry proceeds normally.
     *
     * @param serverUrl LiveKit server URL
     * @param token JWT authentication token
     */
    public static void connect(String serverUrl, String token) {
        if (!initialized) {
            DorlaLixClient.LOGGER.warn("Cannot connect — media layer not initialized");
            return;
        }
        // connecting is volatile but the check-then-set is not atomic; two simultaneous callers
        // from different threads can both pass.
        if (connecting || isConnected()) {
            DorlaLixClient.LOGGER.debug("connect() ignored — already {}",
                connecting ? "connecting" : "connected");
            return;
        }
        connecting = true;
        liveKitClient.connect(serverUrl, token, new LiveKitClient.ConnectionCallback() {
            @Override
            public void onConnected(long roomHandle, long localParticipantHandle) {
                // Cleared in both callbacks so a failed attempt does not block later connect()
                // calls.
                connecting = false;
                DorlaLixClient.LOGGER.info("LiveKit room connected — ready to publish/subscribe");
                // Publish any active local capture onto the joined room.
                attachMultipartyPublish();
            }

            @Override
            public void onError(String error) {
                connecting = false;
                DorlaLixClient.LOGGER.error("LiveKit connection failed: {}", error);
            }
        });
    }

    /**
     * Disconnects from the LiveKit room (leaves channel).
     */
    public static void disconnect() {
        if (!initialized) return;

        // Cleared first so a connect() after disconnect is not refused while an abandoned attempt
        // never calls back.
        connecting = false;
        // Publishers and stream managers are cleaned before the room is left; the order below
        // mirrors detachMultipartyPublish.
        videoPublisher.cleanup();
        audioPublisher.cleanup();
        micPublisher.cleanup();
        videoStreamManager.cleanup();
        audioStreamManager.cleanup();
        StreamAudioSpatializer.reset();

        if (liveKitClient != null) {
            liveKitClient.disconnect();
        }

        DorlaLixClient.LOGGER.info("DorlaLix media disconnected");
    }

    /** Publishes the local webcam as a LiveKit video track. */
    public static com.dorlalix.client.capture.CaptureStartResult publishCamera() {
        if (!initialized) return com.dorlalix.client.capture.CaptureStartResult.fail(com.dorlalix.client.capture.CaptureFailureReason.UNKNOWN, "DorlaLixMedia not initialized");
        // Fixed 640 by 480; attachMultipartyPublish uses the same size, so both paths request
        // identical webcam dimensions.
        return videoPublisher.publishCamera(640, 480);
    }

    /** Unpublishes the local webcam video track. */
    public static void unpublishCamera() {
        if (!initialized) return;
        videoPublisher.unpublishCamera();
    }

    /**
     * Returns the webcam publisher's current lifecycle state.
     *
     * @return the state, or {@link com.dorlalix.client.capture.PublisherState#IDLE} if the
     *         media layer wasn't initialised
     */
    public static com.dorlalix.client.capture.PublisherState getWebcamState() {
        return initialized ? videoPublisher.getWebcamState() : com.dorlalix.client.capture.PublisherState.IDLE;
    }

    /**
     * Returns the structured reason the last webcam publish failed.
     *
     * @return failure reason, or null
     */
    public static com.dorlalix.client.capture.CaptureFailureReason getWebcamFailureReason() {
        return initialized ? videoPublisher.getWebcamFailureReason() : null;
    }

    /**
     * Returns the raw capture-backend error message for the most recent webcam failure, if any.
     *
     * @return raw backend message, or null
     */
    public static String getWebcamFailureDetails() {
        return initialized ? videoPublisher.getWebcamFailureDetails() : null;
    }

    /**
     * Returns whether a video stream for trackId has produced at least one frame.
     * False if uninitialized.
     *
     * @param trackId the webcam or screen track id
     * @return true once a frame has been received for this track
     */
    public static boolean hasReceivedFrame(String trackId) {
        return initialized && videoStreamManager.hasReceivedFrame(trackId);
    }

    /** Publishes the local display capture. */
    public static void publishScreen() {
        if (!initialized) return;
        // Use the selected source's resolution.
        int w = videoPublisher.getSelectedSourceWidth();
        int h = videoPublisher.getSelectedSourceHeight();
        com.dorlalix.client.capture.CaptureStartResult result = videoPublisher.publishScreen(w, h);
        // Desktop audio starts only when the screen publish itself succeeded and the flag is on.
        if (result.success() && audioPublisher.isDesktopAudioEnabled()) {
            startAudioCapture();
        }
    }

    /** Unpublishes the local display video track AND stops desktop audio. */
    public static void unpublishScreen() {
        if (!initialized) return;
        // Audio is unpublished before video so no desktop audio keeps publishing without its
        // screen track.
        audioPublisher.unpublishDesktopAudio();
        videoPublisher.unpublishScreen();
    }

    /** Per-stream local capture start — camera only (no publish). */
    public static com.dorlalix.client.capture.CaptureStartResult startLocalCameraCapture() {
        if (!initialized) return com.dorlalix.client.capture.CaptureStartResult.fail(com.dorlalix.client.capture.CaptureFailureReason.UNKNOWN, "DorlaLixMedia not initialized");
        // Pass publish=false — local capture + frame loopback only, no LiveKit publish.
        return videoPublisher.publishCamera(640, 480, false);
    }

    /** Per-stream local capture start — screen only (no publish, no desktop audio). */
    public static com.dorlalix.client.capture.CaptureStartResult startLocalScreenCapture() {
        if (!initialized) return com.dorlalix.client.capture.CaptureStartResult.fail(com.dorlalix.client.capture.CaptureFailureReason.UNKNOWN, "DorlaLixMedia not initialized");
        int w = videoPublisher.getSelectedSourceWidth();
        int h = videoPublisher.getSelectedSourceHeight();
        // Local-only capture.
        return videoPublisher.publishScreen(w, h, false);
    }

    /**
     * Returns the structured reason the last screen publish failed.
     *
     * @return failure reason, or null
     */
    public static com.dorlalix.client.capture.CaptureFailureReason getScreenFailureReason() {
        return initialized ? videoPublisher.getScreenFailureReason() : null;
    }

    /**
     * Re-attaches active camera/screen captures to publications in the joined
     * room, and restarts desktop audio if enabled. Does nothing for capture
     * kinds that aren't active.
     */
    public static void attachMultipartyPublish() {
        if (!initialized) return;
        if (DorlaLixClientState.isCameraOn()) {
            // Called from onConnected, so captures started locally before the room joined get
            // published once it is.
            videoPublisher.attachWebcamPublish(640, 480);
        }
        if (DorlaLixClientState.isScreenSharing()) {
            int w = videoPublisher.getSelectedSourceWidth();
            int h = videoPublisher.getSelectedSourceHeight();
            videoPublisher.attachScreenPublish(w, h);
            if (audioPublisher.isDesktopAudioEnabled()) startAudioCapture();
        }
    }

    /**
     * Detaches all outbound publications, cleans up remote streams and leaves
     * the room while local capture and self-view continue.
     */
    public static void detachMultipartyPublish() {
        if (!initialized) return;
        // Unlike disconnect(), capture cleanup is skipped, so tick() keeps feeding the loopback
        // self-view.
        videoPublisher.detachScreenPublish();
        videoPublisher.detachWebcamPublish();
        audioPublisher.unpublishDesktopAudio();
        micPublisher.unpublishMic();
        videoStreamManager.cleanup();
        audioStreamManager.cleanup();
        StreamAudioSpatializer.reset();
        if (liveKitClient != null) liveKitClient.disconnect();
        DorlaLixClient.LOGGER.info("Multi-party layer detached — local capture + self-view continue");
    }

    /**
     * Tear down outbound publish WITHOUT dropping local capture or
     * the self-view loopbacks.
     *
     * Also disconnects from LiveKit when no streamers are visible.
     */
    public static void detachMyPublish() {
        if (!initialized) return;
        videoPublisher.detachScreenPublish();
        videoPublisher.detachWebcamPublish();
        audioPublisher.unpublishDesktopAudio();
        micPublisher.unpublishMic();
        // Stays connected while other streamers are visible so their incoming streams keep
        // playing.
        if (DorlaLixClientState.getVisibleStreamerCount() == 0 && liveKitClient != null) {
            liveKitClient.disconnect();
        }
        DorlaLixClient.LOGGER.info("Outbound publish detached (no viewers) — local capture continues");
    }

    /** Starts the desktop audio publish. */
    public static void startAudioCapture() {
        if (!initialized) return;
        com.dorlalix.client.capture.AudioCapture ac = audioPublisher.getAudioCapture();
        // Falls back to 48000 Hz stereo when no capturer exists yet.
        int sr = ac != null ? ac.getSampleRate() : 48000;
        int nc = ac != null ? ac.getChannels() : 2;
        audioPublisher.publishDesktopAudio(sr, nc);
    }

    /** Stops the desktop audio publish. */
    public static void stopAudioCapture() {
        if (!initialized) return;
        audioPublisher.unpublishDesktopAudio();
    }

    /**
     * @return true if the local mic is also routed into the SC media stream.
     */
    public static boolean isMicOnStreamEnabled() {
        return DorlaLixClientConfig.isMicOnStream();
    }

    /**
     * Toggles the mic-on-stream flag. The mic publication is reconciled
     * against it on the next tick.
     */
    public static void setMicOnStreamEnabled(boolean enabled) {
        DorlaLixClientConfig.setMicOnStream(enabled);
    }

    /**
     * @return true if desktop audio should be captured alongside screen video.
     */
    public static boolean isDesktopAudioEnabled() {
        return audioPublisher != null && audioPublisher.isDesktopAudioEnabled();
    }

    /**
     * Toggles desktop audio capture and publish. Does nothing before
     * {@link #initialize()} — otherwise {@link AudioPublisher} is null.
     *
     * <p>Applies the change live: if a screen share is currently active and
     * the flag flipped ON it starts capture + publishes; if OFF it stops
     * both. Subsequent {@code publishScreen} calls read this same flag.
     */
    public static void setDesktopAudioEnabled(boolean enabled) {
        // Before initialization the flag cannot be stored at all; the change is lost.
        if (audioPublisher == null) return;
        audioPublisher.setDesktopAudioEnabled(enabled);
        if (DorlaLixClientState.isScreenSharing()) {
            // isCapturing guard prevents starting a second capture when the flag is set on again.
            if (enabled && !audioPublisher.isCapturing()) {
                startAudioCapture();
            } else if (!enabled) {
                stopAudioCapture();
            }
        }
    }

    /** @return the underlying desktop-audio capturer, or null before init. */
    public static com.dorlalix.client.capture.AudioCapture getAudioCapture() {
        return audioPublisher != null ? audioPublisher.getAudioCapture() : null;
    }

    /**
     * @return true if the media layer is initialized AND the underlying
     *         LiveKit FFI is currently connected to a room.
     */
    public static boolean isConnected() {
        return initialized && liveKitClient != null && liveKitClient.isConnected();
    }

    // ---- Webcam capture (legacy passthrough) ----

    /**
     * Legacy alias — new code should call {@link #publishCamera()} directly.
     */
    public static void startWebcamCapture() {
        // Intentionally a no-op for callers that still call startWebcamCapture.
    }

    /** Legacy alias — new code should call {@link #unpublishCamera()}. */
    public static void stopWebcamCapture() {
        if (videoPublisher != null) {
            videoPublisher.unpublishCamera();
        }
    }

    /**
     * Switches the active webcam device.
     *
     * @param index  the device index to select
     */
    public static void selectWebcam(int index) {
        if (videoPublisher != null) {
            videoPublisher.selectWebcam(index);
        }
    }

    /**
     * Gets the number of available webcam devices.
     *
     * @return device count
     */
    public static int getWebcamCount() {
        return videoPublisher != null ? videoPublisher.getWebcamCount() : 0;
    }

    /**
     * Gets the index of the currently selected webcam device.
     *
     * @return selected device index
     */
    public static int getSelectedWebcamIndex() {
        return videoPublisher != null ? videoPublisher.getSelectedWebcamIndex() : 0;
    }

    /**
     * Gets the human-readable name of a webcam device.
     *
     * @param index device index
     * @return device name
     */
    public static String getWebcamName(int index) {
        return videoPublisher != null ? videoPublisher.getWebcamName(index) : "Unknown";
    }

    // ---- Multi-source capture: selection / refresh ----

    /** Legacy alias for selectShareMonitor. Kept for call-site stability. */
    public static void selectScreen(int index) {
        if (videoPublisher != null) {
            videoPublisher.selectScreen(index);
        }
    }

    /** Legacy alias — @return the number of available monitors. */
    public static int getScreenCount() {
        return videoPublisher != null ? videoPublisher.getScreenCount() : 0;
    }

    /** Legacy alias — @return the currently-selected Monitor index. */
    public static int getSelectedScreenIndex() {
        return videoPublisher != null ? videoPublisher.getSelectedScreenIndex() : 0;
    }

    /** Legacy alias — @return human-readable monitor name. */
    public static String getScreenName(int index) {
        return videoPublisher != null ? videoPublisher.getScreenName(index) : "Unknown";
    }

    /**
     * Refreshes and returns the list of capturable windows for the
     * share-source picker.
     *
     * @return the windows, or an empty array before init
     */
    public static com.dorlalix.client.capture.WindowInfo[] refreshShareWindows() {
        return videoPublisher != null ? videoPublisher.refreshWindows() : new com.dorlalix.client.capture.WindowInfo[0];
    }

    /** @return true if window capture is supported. */
    public static boolean isWindowShareSupported() {
        return videoPublisher != null && videoPublisher.isWindowCaptureSupported();
    }

    /** Selects a monitor as the share source. */
    public static void selectShareMonitor(int index) {
        if (videoPublisher != null) videoPublisher.selectMonitor(index);
    }

    /** Selects a window as the share source. */
    public static void selectShareWindow(com.dorlalix.client.capture.WindowInfo window) {
        if (videoPublisher != null) videoPublisher.selectWindow(window);
    }

    /**
     * Selects the OS native source picker as the share source.
     */
    public static void requestSystemSourcePicker() {
        if (videoPublisher != null) videoPublisher.selectSystemDialog();
    }

    /**
     * Returns the currently-selected capture source, or null if none
     * has been chosen yet.
     *
     * @return the source, or null
     */
    public static com.dorlalix.client.capture.CaptureSource getSelectedShareSource() {
        return videoPublisher != null ? videoPublisher.getSelectedSource() : null;
    }

    /** @return short human-readable label of the currently-selected share source. */
    public static String getShareSourceLabel() {
        return videoPublisher != null ? videoPublisher.getSourceLabel() : "Primary monitor";
    }

    // ---- Settings-screen passthroughs ----

    /** @return true if the active backend supports self-exclusion from capture. */
    public static boolean isSelfExclusionSupported() {
        return videoPublisher != null && videoPublisher.isSelfExclusionSupported();
    }

    /** @return whether the user wants JVM windows excluded from share captures. */
    public static boolean isSelfExclusionEnabled() {
        return com.dorlalix.client.config.DorlaLixClientConfig.isHideOwnWindowOnShare();
    }

    /** Toggles JVM window exclusion for captures. */
    public static void setSelfExclusionEnabled(boolean enabled) {
        if (videoPublisher != null) {
            videoPublisher.setSelfExclusionEnabled(enabled);
        } else {
            com.dorlalix.client.config.DorlaLixClientConfig.setHideOwnWindowOnShare(enabled);
        }
    }

    /** @return the JVM's own window, or null. */
    public static com.dorlalix.client.capture.WindowInfo getOwnWindow() {
        return videoPublisher != null ? videoPublisher.findOwnWindow() : null;
    }

    // ---- Multi-stream: per-participant subscription ----

    /**
     * Controls whether a participant's video streams are subscribed upstream.
     *
     * @param participantId stable per-participant id
     * @param subscribe true to subscribe, false to unsubscribe
     */
    public static void setSubscription(String participantId, boolean subscribe) {
        if (liveKitClient != null) {
            for (long publicationHandle : videoStreamManager.videoPublicationHandles(participantId)) {
                liveKitClient.setSubscribed(publicationHandle, subscribe);
            }
        }
    }

    /**
     * Destroys the media layer completely.
     */
    public static void destroy() {
        if (!initialized) return;

        // Disconnect runs while components still exist; they are nulled only afterwards.
        disconnect();
        dispatcher.clearListeners();
        // After dispose the FFI client must not be used, hence the fields are cleared right after.
        FfiClient.dispose();

        ffiClient = null;
        handles = null;
        dispatcher = null;
        liveKitClient = null;
        videoStreamManager = null;
        videoPublisher = null;
        audioPublisher = null;
        micPublisher = null;
        audioStreamManager = null;

        // Cleared so ensureInitialized() builds a fresh layer next time.
        initialized = false;
        devicesInitialized = false;

        DorlaLixClient.LOGGER.info("DorlaLix media layer destroyed");
    }

    /**
     * Drops a local loopback texture when its capture has stopped.
     * Local tracks have no remote publisher to emit {@code TrackUnpublished},
     * so this transition is detected directly in {@link #tick()}.
     */
    private static void dropLocalTrack(String trackId) {
        // -1 means no texture exists for the id, so repeated calls every tick do nothing and log
        // nothing.
        if (StreamTextureManager.getTexture(trackId) != -1) {
            StreamTextureManager.removeTrack(trackId);
            com.dorlalix.client.render.LetterboxDetector.forget(trackId);
            DorlaLixClient.LOGGER.info("Dropped local loopback texture {}", trackId);
        }
    }
}
