package com.dorlalix.client.livekit;

import com.dorlalix.client.ScreenShareControl;
import com.dorlalix.client.SessionTracker;
import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.CaptureFactory;
import com.dorlalix.client.capture.CaptureFailureReason;
import com.dorlalix.client.capture.CaptureSource;
import com.dorlalix.client.capture.CaptureStartResult;
import com.dorlalix.client.capture.DuplicateFramePacer;
import com.dorlalix.client.capture.FrameGeometry;
import com.dorlalix.client.capture.LinuxScreenCapture;
import com.dorlalix.client.capture.MonitorInfo;
import com.dorlalix.client.capture.PublisherState;
import com.dorlalix.client.capture.ScreenCapture;
import com.dorlalix.client.capture.SelfExclusionPolicy;
import com.dorlalix.client.capture.WebcamCapture;
import com.dorlalix.client.capture.WebcamDevice;
import com.dorlalix.client.capture.WindowInfo;
import com.dorlalix.client.capture.WindowLossTracker;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

import livekit.proto.FfiProto;
import livekit.proto.TrackProto;
import livekit.proto.VideoFrameProto;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class VideoPublisher {

    private static final int MAX_CAPTURE_WIDTH = 1920;
    private static final int MAX_CAPTURE_HEIGHT = 1080;
    private static final int CAPTURE_INTERVAL_MS = 33; // ~30fps

    private final FfiClient ffiClient;
    private final HandleRegistry handles;
    private final LiveKitClient liveKitClient;

    // Screen capture state
    private MonitorInfo[] monitors;
    private int selectedScreenIndex = 0;
    private ScheduledExecutorService screenCaptureExecutor;
    private final AtomicBoolean screenCapturing = new AtomicBoolean(false);
    // Static-screen dedup. Keyed on pixels AS CAPTURED, before any downscale and
    // before the BGRA swizzle.
    private final DuplicateFramePacer framePacer = new DuplicateFramePacer();
    /** Set by publishScreen() and the source selectors; consumed by the capture loop to re-arm the pacer's warmup. */
    private volatile boolean warmupRequested;
    // Size of the last frame pushed to the FFI (not the discovered monitor size);
    // a change re-arms the pacer's warmup.
    private int lastPushedFrameW, lastPushedFrameH;
    private int lastMismatchLoggedBytes = -1;
    // Latched so the source-ended notice fires once per share. See `onScreenSourceEnded`.
    private boolean screenSourceEndHandled;

    // Throttled re-enumeration of the monitor list, so monitors that are plugged in,
    // removed or resized mid-stream are picked up. Re-walked every 2 s rather than
    // every frame.
    private long lastMonitorEnumNanos = 0L;
    private static final long MONITOR_ENUM_INTERVAL_NS = 2_000_000_000L;

    // Screen egress counters, read by the throttled throughput log below.
    private int screenFrameCount = 0;
    private long screenSourceHandle = 0;

    // Publication sid of the screen-share track, used to unpublish it.
    private volatile String screenSid;
    // Set while a screen-share track is being published via
    // liveKitClient.publishTrack(), so attachScreenPublish does not start a
    // second publish while one is in flight.
    private volatile boolean screenPublishPending;
    // Screen capture backend, created lazily.
    private ScreenCapture screenCapture;

    // Window sharing. A non-null selectedWindow means the capture loop captures that
    // window; null falls back to the selected monitor. windows caches the last
    // enumeration for the picker.
    private volatile WindowInfo selectedWindow;
    private volatile WindowInfo[] windows = new WindowInfo[0];
    // Decides when repeated missed window captures mean the shared window is lost.
    private final WindowLossTracker windowLoss = new WindowLossTracker();
    // A source re-pick closes the capture at the next frame boundary — the capture
    // loop is its only consumer.
    private volatile boolean sourceRepickRequested;
    // Self-exclusion state last pushed into the capture backend. Null forces the
    // next apply.
    private Boolean appliedSelfExclusion;

    // Webcam capture lease: CAMERA and GESTURE can each hold it, and the device
    // stays open while at least one holder remains.
    public enum CaptureHolder { CAMERA, GESTURE }

    private final EnumSet<CaptureHolder> webcamHolders = EnumSet.noneOf(CaptureHolder.class);
    private WebcamDevice[] webcamDevices;
    private int selectedWebcamIndex = 0;
    // Webcam backend, created when the first lease opens the device.
    private WebcamCapture webcamCapture;
    private long lastWebcamFrameCounter = -1;
    private int webcamFrameCount = 0;
    private long webcamSourceHandle = 0;

    // ── Egress diagnostics ───────────────────
    // Throughput counters let the frame paths log a one-line
    // "pushed X fps" summary on a 5-second cadence.
    private static final long EGRESS_LOG_INTERVAL_NANOS = 5_000_000_000L;
    private long lastScreenEgressNanos = 0;
    private int lastScreenEgressCount = 0;
    private int screenDedupSkips = 0;           // total dedup skips
    private int lastScreenEgressSkips = 0;
    private int lastScreenEgressRestarts = 0;   // capture restart total at the last log
    private long lastWebcamEgressNanos = 0;
    private int lastWebcamEgressCount = 0;

    // Webcam publish lifecycle tracking. The publication may be absent while
    // capture is alive; a later attach republishes without reopening the device.
    private volatile String webcamSid;
    private volatile PublisherState webcamState = PublisherState.IDLE;
    private volatile CaptureFailureReason webcamFailureReason;
    private volatile String webcamFailureDetails;
    private volatile CaptureFailureReason screenFailureReason;

    // Mid-stream capture-stall watchdog: if the active capture produces no
    // *new* frame for this long, the backend is declared dead and torn down
    // as FAILED.
    private static final long WEBCAM_STALL_TIMEOUT_NANOS = 3_000_000_000L;
    private volatile long lastFrameAdvanceNanos;

    // Reusable direct ByteBuffers for the pixel conversions
    private ByteBuffer screenRgbaBuffer;
    private int screenRgbaBufferCapacity = 0;
    private ByteBuffer screenDownscaledBuffer;
    private int screenDownscaledBufferCapacity = 0;
    private ByteBuffer webcamRgbaBuffer;
    private int webcamRgbaBufferCapacity = 0;
    // RGBA loopback frames for the local preview — written from captureAndPushScreenFrame/pushWebcamFrame,
    // taken by consumeLoopbackFrame/consumeWebcamLoopbackFrame.
    private volatile ByteBuffer loopbackFrame;
    private volatile int loopbackWidth;
    private volatile int loopbackHeight;

    private volatile ByteBuffer webcamLoopbackFrame;
    private volatile int webcamLoopbackWidth;
    private volatile int webcamLoopbackHeight;

    // Singleton accessor, assigned in the constructor below.
    private static volatile VideoPublisher instance;

    public static VideoPublisher getInstance() { return instance; }

    public VideoPublisher(FfiClient ffiClient, HandleRegistry handles,
                          LiveKitClient liveKitClient) {
        this.ffiClient = ffiClient;
        this.handles = handles;
        this.liveKitClient = liveKitClient;
        instance = this;
    }

    // ===== Device Initialization =====

    public void initializeDevices() {
        if (!CaptureFactory.isCaptureSupported()) {
            DorlaLixClient.LOGGER.info("Capture not supported on this platform yet — devices unavailable");
            monitors = new MonitorInfo[0];
            webcamDevices = new WebcamDevice[0];
            return;
        }

        try {
            if (screenCapture == null) {
                screenCapture = CaptureFactory.createScreenCapture();
            }
            monitors = screenCapture.enumerateMonitors();
            for (MonitorInfo m : monitors) {
                DorlaLixClient.LOGGER.info("Monitor {}: {} ({}x{} at {},{})",
                        m.index(), m.name(), m.width(), m.height(), m.x(), m.y());
            }
        } catch (Throwable e) {
            DorlaLixClient.LOGGER.error("Failed to enumerate monitors", e);
            monitors = new MonitorInfo[0];
        }

        try {
            WebcamCapture enumProbe = CaptureFactory.createWebcamCapture();
            webcamDevices = enumProbe.enumerateDevices();
            for (WebcamDevice d : webcamDevices) {
                DorlaLixClient.LOGGER.info("Webcam {}: {} ({})",
                        d.index(), d.name(), d.description());
            }
        } catch (Throwable e) {
            DorlaLixClient.LOGGER.error("Failed to enumerate webcam devices", e);
            webcamDevices = new WebcamDevice[0];
        }
    }

    // ===== Screen Publish/Unpublish =====

    /** Start screen capture and publish screen track. */
    public CaptureStartResult publishScreen(int width, int height) {
        return publishScreen(width, height, true);
    }

    /**
     * Capture lifecycle + optional LiveKit publish. With
     * {@code attachPublish = false} only the capture starts;
     * {@link #attachScreenPublish} can publish it later.
     */
    public CaptureStartResult publishScreen(int width, int height, boolean attachPublish) {
        if (screenCapturing.get()) {
            // Capture already running — ensure LiveKit publish also exists.
            if (attachPublish) attachScreenPublish(width, height);
            return CaptureStartResult.ok();
        }

        screenFailureReason = null;
        if (screenCapture == null) {
            screenCapture = CaptureFactory.createScreenCapture();
        }

        // The warmup probe runs only on macOS. Other platforms start with the caller's width and
        // height.
        if (CaptureFactory.getPlatform() == CaptureFactory.Platform.MACOS) {
            // Warmup: one capture up front, bounded to 3 s, discovers the real frame
            // size, which replaces the placeholder dims when it differs.
            int initialW = width, initialH = height;
            WindowInfo warmWindow = selectedWindow;
            MonitorInfo warmMonitor = getSelectedMonitor();
            // The probe runs on a pool thread so get(3 s) can bound it. After a timeout the probe
            // may still be running when the capture loop starts.
            CompletableFuture<MonitorInfo> probe = CompletableFuture.supplyAsync(() -> {
                try {
                    if (warmWindow != null) screenCapture.captureWindow(warmWindow);
                    else if (warmMonitor != null) screenCapture.captureRegion(warmMonitor.x(), warmMonitor.y(), warmMonitor.width(), warmMonitor.height());
                    else screenCapture.captureRegion(0, 0, initialW, initialH); // no monitor known; probe with the placeholder size
                    return screenCapture.getDiscoveredMonitor();
                } catch (Throwable t) {
                    DorlaLixClient.LOGGER.warn("Screen warmup capture failed: {}", t.getMessage());
                    return null;
                }
            });
            try {
                // Discovered dims replace the placeholder only when both are positive and at least
                // one differs.
                MonitorInfo discovered = probe.get(3, TimeUnit.SECONDS);
                if (discovered != null && discovered.width() > 0 && discovered.height() > 0
                        && (discovered.width() != width || discovered.height() != height)) {
                    DorlaLixClient.LOGGER.info("Screen dims discovered: {}x{} (placeholder was {}x{})",
                            discovered.width(), discovered.height(), width, height);
                    width = discovered.width();
                    height = discovered.height();
                }
            } catch (TimeoutException te) {
                DorlaLixClient.LOGGER.warn("Screen warmup timed out — using placeholder {}x{}", width, height);
            } catch (Throwable e) {
                DorlaLixClient.LOGGER.warn("Screen warmup error — using placeholder {}x{}: {}", width, height, e.getMessage());
            }

            // A capture the system refused ends the start here.
            if (screenCapture.startFailure() == CaptureFailureReason.PERMISSION_DENIED) {
                // Close the capture context we just opened.
                screenCapture.close();
                screenFailureReason = CaptureFailureReason.PERMISSION_DENIED;
                DorlaLixClient.LOGGER.warn("Screen share not started: the system refused screen capture (Screen Recording permission)");
                return CaptureStartResult.fail(CaptureFailureReason.PERMISSION_DENIED, "screen capture refused by the system");
            }
        }

        // Publishing happens before the capture loop starts, so the source is sized from the
        // discovered dims on macOS.
        if (attachPublish) attachScreenPublish(width, height);

        screenCaptureExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DorlaLix-ScreenCapture");
            t.setDaemon(true);
            return t;
        });
        // The running flag and the per-share state reset come before scheduling. The first tick
        // must see clean pacer, latch and self-exclusion state.
        screenCapturing.set(true);
        screenFrameCount = 0;
        framePacer.reset();
        warmupRequested = true;
        lastPushedFrameW = lastPushedFrameH = 0;
        lastMismatchLoggedBytes = -1;
        screenSourceEndHandled = false;
        lastMonitorEnumNanos = 0;
        windowLoss.reset();
        sourceRepickRequested = false;
        // Null forces reconcileSelfExclusion to push the policy on the first frame of the new
        // share.
        appliedSelfExclusion = null;

        // Fixed-rate ticks of 33 ms, about 30 per second. The single thread keeps
        // captureAndPushScreenFrame from overlapping itself.
        screenCaptureExecutor.scheduleAtFixedRate(
                this::captureAndPushScreenFrame,
                0, CAPTURE_INTERVAL_MS, TimeUnit.MILLISECONDS
        );

        DorlaLixClient.LOGGER.info("Screen capture started ({}x{} @ ~{}fps, source: {})",
                width, height, 30, getSourceLabel());
        return CaptureStartResult.ok();
    }

    /**
     * Wire a LiveKit video source + publication onto the screen capture.
     * Returns early when a publication exists or one is pending
     * ({@link #screenPublishPending}).
     *
     * When the video track still exists (the publication alone was torn
     * down), it is re-published without creating a new source.
     */
    public void attachScreenPublish(int width, int height) {
        // A registered publication or a publish in flight both mean there is nothing to do. This
        // keeps repeated calls from publishing twice.
        if (handles.get("screen-publication") != 0) return;
        if (screenPublishPending) return;

        long existingTrack = handles.get("screen-video-track");
        if (existingTrack != 0) {
            // Capture is running and the track exists — just re-publish.
            DorlaLixClient.LOGGER.info("attachScreenPublish: capture running, re-publishing existing track");
            screenPublishPending = true;
            // The pending flag is set before the call and cleared in both callbacks. It is also
            // cleared when the request was never sent, so a later attach can retry.
            boolean sent = liveKitClient.publishTrack(existingTrack, TrackProto.TrackSource.SOURCE_SCREENSHARE, (pubHandle, sid) -> {
                screenPublishPending = false;
                handles.register("screen-publication", pubHandle, HandleRegistry.HandleType.TRACK_PUBLICATION);
                screenSid = sid;
                DorlaLixClient.LOGGER.info("Screen share track published (sid={})", sid);
            }, err -> screenPublishPending = false);
            if (!sent) screenPublishPending = false;
            return;
        }

        VideoFrameProto.NewVideoSourceRequest sourceReq =
                VideoFrameProto.NewVideoSourceRequest.newBuilder()
                        .setType(VideoFrameProto.VideoSourceType.VIDEO_SOURCE_NATIVE)
                        .setResolution(VideoFrameProto.VideoSourceResolution.newBuilder()
                                .setWidth(Math.min(width, MAX_CAPTURE_WIDTH))
                                .setHeight(Math.min(height, MAX_CAPTURE_HEIGHT))
                                .build())
                        .build();

        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setNewVideoSource(sourceReq)
                .build();

        FfiProto.FfiResponse response = ffiClient.request(request);
        if (!response.hasNewVideoSource()) {
            DorlaLixClient.LOGGER.error("Failed to create screen video source");
            // Returns with no handles registered, so a later attach can retry from scratch.
            return;
        }

        screenSourceHandle = response.getNewVideoSource().getSource()
                .getHandle().getId();
        handles.register("screen-video-source", screenSourceHandle, HandleRegistry.HandleType.VIDEO_SOURCE);

        TrackProto.CreateVideoTrackRequest trackReq = TrackProto.CreateVideoTrackRequest.newBuilder()
                .setName("screen_share")
                .setSourceHandle(screenSourceHandle)
                .build();

        FfiProto.FfiRequest trackRequest = FfiProto.FfiRequest.newBuilder()
                .setCreateVideoTrack(trackReq)
                .build();

        FfiProto.FfiResponse trackResponse = ffiClient.request(trackRequest);
        if (!trackResponse.hasCreateVideoTrack()) {
            DorlaLixClient.LOGGER.error("Failed to create screen video track");
            // The source handle registered above stays in place on this path. unpublishScreen or
            // detachScreenPublish drops it.
            return;
        }

        long trackHandle = trackResponse.getCreateVideoTrack().getTrack()
                .getHandle().getId();
        handles.register("screen-video-track", trackHandle, HandleRegistry.HandleType.TRACK);

        screenPublishPending = true;
        boolean sent = liveKitClient.publishTrack(trackHandle, TrackProto.TrackSource.SOURCE_SCREENSHARE, (pubHandle, sid) -> {
            screenPublishPending = false;
            handles.register("screen-publication", pubHandle, HandleRegistry.HandleType.TRACK_PUBLICATION);
            screenSid = sid;
            DorlaLixClient.LOGGER.info("Screen share track published (sid={})", sid);
            SessionTracker.onStreamStart();
        }, err -> {
            // Drop the publish handles so a later attach starts clean; the capture keeps running.
            DorlaLixClient.LOGGER.error("Screen publish failed — rolling back so a later attach can retry: {}", err);
            // detachScreenPublish also clears screenPublishPending, which reopens attach for a
            // retry.
            detachScreenPublish();
        });
        if (!sent) screenPublishPending = false;
    }

    public void unpublishScreen() {
        // The running flag is cleared first so an in-flight tick skips the source-ended handling.
        // shutdownNow then interrupts the loop before its capture is closed.
        screenCapturing.set(false);
        if (screenCaptureExecutor != null) {
            screenCaptureExecutor.shutdownNow();
            screenCaptureExecutor = null;
        }
        // Close the capture source.
        if (screenCapture != null) {
            screenCapture.close();
            screenCapture = null;
        }
        appliedSelfExclusion = null;

        // The track is unpublished by sid before the local handles are dropped.
        if (screenSid != null) {
            liveKitClient.unpublishTrack(screenSid);
            screenSid = null;
        }
        // Full tear-down: drop publication AND track AND source handles
        handles.removeAndDrop("screen-publication");
        handles.removeAndDrop("screen-video-track");
        handles.removeAndDrop("screen-video-source");
        screenSourceHandle = 0;
        screenPublishPending = false;
        screenFrameCount = 0;
        framePacer.reset();
        // Left false, not true. publishScreen sets it again on the next start.
        warmupRequested = false;
        lastMonitorEnumNanos = 0;
        windowLoss.reset();
        sourceRepickRequested = false;
        loopbackFrame = null; // clear the screen preview

        DorlaLixClient.LOGGER.info("Screen share stopped");
        SessionTracker.onStreamEnd();
    }

    // Unpublish the screen track and drop its publication, track and source
    // handles. The local capture and self-view keep running, so a later attach
    // can publish again.
    public void detachScreenPublish() {
        if (screenSid != null) {
            liveKitClient.unpublishTrack(screenSid);
            screenSid = null;
        }
        handles.removeAndDrop("screen-publication");
        handles.removeAndDrop("screen-video-track");
        handles.removeAndDrop("screen-video-source");
        screenSourceHandle = 0;
        screenPublishPending = false;
        DorlaLixClient.LOGGER.info("Screen multi-party publish detached — capture + self-view continue");
    }

    // Camera counterpart: the capture keeps running so the user still sees
    // themselves while the track/publication are gone.
    public void detachWebcamPublish() {
        if (webcamSid != null) {
            liveKitClient.unpublishTrack(webcamSid);
            webcamSid = null;
        }
        handles.removeAndDrop("webcam-publication");
        handles.removeAndDrop("webcam-video-track");
        handles.removeAndDrop("webcam-video-source");
        webcamSourceHandle = 0;
        DorlaLixClient.LOGGER.info("Webcam multi-party publish detached — capture + self-view continue");
    }

    /** Takes the latest screen loopback RGBA frame (null if none since the last call). */
    public ByteBuffer consumeLoopbackFrame() {
        ByteBuffer frame = loopbackFrame;
        loopbackFrame = null;
        return frame;
    }

    /** Last known loop-back frame width. */
    public int getLoopbackWidth() { return loopbackWidth; }

    /** Last known loop-back frame height. */
    public int getLoopbackHeight() { return loopbackHeight; }

    // ===== Webcam Loopback =====

    /** Takes the latest webcam loopback RGBA frame (null if none since the last call). */
    public ByteBuffer consumeWebcamLoopbackFrame() {
        ByteBuffer frame = webcamLoopbackFrame;
        webcamLoopbackFrame = null;
        return frame;
    }

    /** Last known webcam loopback frame width. */
    public int getWebcamLoopbackWidth() { return webcamLoopbackWidth; }

    /** Last known webcam loopback frame height. */
    public int getWebcamLoopbackHeight() { return webcamLoopbackHeight; }

    // ===== Screen Capture =====

    private void captureAndPushScreenFrame() {
        // With no monitors known, nothing is captured, even in window mode.
        if (monitors == null || monitors.length == 0) return;

        // Re-enumerate the monitor list every 2 s so monitor changes propagate
        // mid-stream. Geometry per frame reads the cached list; this just keeps
        // the cache fresh.
        long nowNanos = System.nanoTime();
        // With lastMonitorEnumNanos at 0, the first tick after a start always re-enumerates.
        if (nowNanos - lastMonitorEnumNanos > MONITOR_ENUM_INTERVAL_NS && screenCapture != null) {
            lastMonitorEnumNanos = nowNanos;
            try {
                MonitorInfo[] fresh = screenCapture.enumerateMonitors();
                if (!monitorsEquivalent(monitors, fresh)) {
                    DorlaLixClient.LOGGER.info("Monitor configuration changed mid-stream — refreshing cache");
                    monitors = fresh;
                    // A shrunk monitor list would leave the index out of range for
                    // monitors[selectedScreenIndex] below. It falls back to monitor 0 instead.
                    if (selectedScreenIndex >= monitors.length) selectedScreenIndex = 0;
                }
            } catch (Throwable t) {
                // Keep the cached list and try again next cycle.
                DorlaLixClient.LOGGER.warn("Monitor re-enumeration failed: {}", t.getMessage());
            }
        }

        try {
            if (screenCapture == null) screenCapture = CaptureFactory.createScreenCapture();

            // A source re-pick deferred its close to here, so the next capture call
            // re-opens the capture.
            if (sourceRepickRequested) {
                sourceRepickRequested = false;
                screenCapture.close();
            }

            // Reconcile the self-exclusion policy first; it depends on whether a
            // window is being shared.
            WindowInfo win = selectedWindow;
            // Runs on every frame but only calls the backend when the desired state changes.
            reconcileSelfExclusion(screenCapture, win != null);

            // Window mode takes its size from the discovered monitor (or the window
            // itself); monitor mode from the monitor rect, which BGR frames then
            // validate against the buffer length before anything is pushed.
            int srcW, srcH;
            byte[] pixels;
            if (win != null) {
                pixels = screenCapture.captureWindow(win);
                // Below the loss threshold a missed capture is dropped quietly;
                // crossing it reverts the share.
                if (windowLoss.onFrame(pixels != null)) {
                    onWindowLost(win);
                    return;
                }
                if (pixels == null) return;
                MonitorInfo d = screenCapture.getDiscoveredMonitor();
                // A window's pixel size comes from the backend's discovered monitor when it has
                // one. The window's own bounds are the fallback.
                srcW = d != null ? d.width() : win.width();
                srcH = d != null ? d.height() : win.height();
            } else {
                MonitorInfo monitor = monitors[selectedScreenIndex];
                srcW = monitor.width();
                srcH = monitor.height();
                pixels = screenCapture.captureRegion(monitor.x(), monitor.y(), srcW, srcH);
                if (pixels == null) {
                    // No frame: a start refused before any frame (e.g. the Linux portal picker
                    // was cancelled) ends the share with its reason for the Live page's notice;
                    // if the shared source itself ended, stop the share; otherwise just skip
                    // this frame.
                    if (screenCapturing.get() && screenFrameCount == 0 && screenCapture.startFailure() != null) {
                        screenFailureReason = screenCapture.startFailure();
                        Minecraft.getInstance().execute(ScreenShareControl::stopScreenShare);
                    } else if (screenCapturing.get() && screenCapture.sourceEnded()) onScreenSourceEnded();
                    return;
                }
                // resolveBgr picks the monitor or reported size that fits the bytes.
                if (screenCapture.getPixelFormat() != ScreenCapture.PIXEL_FORMAT_BGRA) {
                    int[] size = FrameGeometry.resolveBgr(
                            pixels.length, srcW, srcH, screenCapture.getDiscoveredMonitor());
                    if (size == null) {
                        logFrameSizeMismatch(pixels.length, srcW, srcH);
                        return;
                    }
                    srcW = size[0];
                    srcH = size[1];
                }
            }

            long frameNanos = System.nanoTime();
            // Warmup is re-armed here, on the capture thread, and not in the selectors. Only this
            // thread touches framePacer after the share starts.
            if (warmupRequested) {
                warmupRequested = false;
                framePacer.restartWarmup(frameNanos);
            }
            // Dedup BEFORE the expensive conversion/downscale work — a static screen skips
            // all of it, and a skipped frame keeps the RGBA loopback intact.
            if (!framePacer.shouldPush(sampleHash(pixels), frameNanos)) {
                screenDedupSkips++;
                return;
            }

            int pushedW = srcW;
            int pushedH = srcH;
            // Pixel format 1 is 4-byte BGRA; anything else is 3-byte BGR.
            boolean isBgra = screenCapture.getPixelFormat() == ScreenCapture.PIXEL_FORMAT_BGRA;
            if (isBgra) {
                MonitorInfo discovered = screenCapture.getDiscoveredMonitor();
                int frameW = discovered != null ? discovered.width() : srcW;
                int frameH = discovered != null ? discovered.height() : srcH;
                // BGRA frames are sized from the discovered monitor when there is one. A buffer
                // whose length does not fit width*height*4 is dropped before any bytes reach the
                // FFI.
                if (!FrameGeometry.fitsBgra(pixels.length, frameW, frameH)) {
                    logFrameSizeMismatch(pixels.length, frameW, frameH);
                    return;
                }
                // BGRA goes to the FFI as is — a direct copy, no swizzle.
                ByteBuffer bgraDirect = ensureScreenDirectBuffer(pixels.length);
                bgraDirect.clear();
                bgraDirect.put(pixels);
                bgraDirect.flip();
                captureVideoFrame(screenSourceHandle, bgraDirect, frameW, frameH, VideoFrameProto.VideoBufferType.BGRA);
                pushedW = frameW;
                pushedH = frameH;

                // Full-size RGBA copy for the loopback.
                ByteBuffer rgbaCopy = ByteBuffer.allocateDirect(pixels.length);
                bgraToRgba(pixels, rgbaCopy);
                rgbaCopy.flip();
                loopbackFrame = rgbaCopy;
                loopbackWidth = frameW;
                loopbackHeight = frameH;
            } else {
                ByteBuffer rgba = bgrToRgba(pixels, srcW, srcH, true);
                rgba.rewind();
                // Frames larger than 1920x1080 are downscaled before the push.
                boolean needsDownscale = srcW > MAX_CAPTURE_WIDTH || srcH > MAX_CAPTURE_HEIGHT;
                // The loopback holds the native-size frame in its own direct buffer.
                ByteBuffer copy = ByteBuffer.allocateDirect(rgba.remaining());
                copy.put(rgba);
                copy.flip();
                loopbackFrame = copy;
                loopbackWidth = srcW;
                loopbackHeight = srcH;
                if (needsDownscale) {
                    // Keeps the aspect ratio by taking the tighter of the two limits. For
                    // 3840x2160 both ratios are 0.5, giving 1920x1080. For 2560x1600 the height
                    // ratio 0.675 wins, giving 1728x1080.
                    double scale = Math.min((double) MAX_CAPTURE_WIDTH / srcW, (double) MAX_CAPTURE_HEIGHT / srcH);
                    int outW = (int) (srcW * scale);
                    int outH = (int) (srcH * scale);
                    // Four bytes per output pixel because the downscaled frame is RGBA.
                    int downscaledSize = outW * outH * 4;
                    // The buffer only grows and is never shrunk. A smaller later frame reuses the
                    // larger buffer, and clear/flip bound what gets read.
                    if (screenDownscaledBuffer == null || screenDownscaledBufferCapacity < downscaledSize) {
                        screenDownscaledBuffer = ByteBuffer.allocateDirect(downscaledSize);
                        screenDownscaledBufferCapacity = downscaledSize;
                    }
                    screenDownscaledBuffer.clear();
                    // Reads the original BGR pixels rather than the converted RGBA buffer, so
                    // conversion and downscale happen in one pass.
                    fillRgbaDownscaled(screenDownscaledBuffer, pixels, srcW, srcH, outW, outH);
                    screenDownscaledBuffer.flip();
                    captureVideoFrame(screenSourceHandle, screenDownscaledBuffer, outW, outH);
                    pushedW = outW; pushedH = outH;
                } else {
                    // Rewound again because copying into the loopback consumed the buffer's
                    // remaining bytes.
                    rgba.rewind();
                    captureVideoFrame(screenSourceHandle, rgba, srcW, srcH);
                }
            }
            screenFrameCount++;
            // A change in the pushed frame size re-arms the pacer's warmup. The
            // comparison is against the last pushed size, never the discovered
            // monitor size.
            if (pushedW != lastPushedFrameW || pushedH != lastPushedFrameH) {
                lastPushedFrameW = pushedW;
                lastPushedFrameH = pushedH;
                framePacer.restartWarmup(frameNanos);
            }
            // Throttled once-per-5s egress log: pushed fps, dedup skips and
            // capture restarts since the last log.
            long screenNow = System.nanoTime();
            if (lastScreenEgressNanos == 0) {
                lastScreenEgressNanos = screenNow;
                lastScreenEgressCount = screenFrameCount;
                lastScreenEgressSkips = screenDedupSkips;
            } else if ((screenNow - lastScreenEgressNanos) >= EGRESS_LOG_INTERVAL_NANOS) {
                double secs = (screenNow - lastScreenEgressNanos) / 1_000_000_000.0;
                double fps = (screenFrameCount - lastScreenEgressCount) / secs;
                int skips = screenDedupSkips - lastScreenEgressSkips;
                int restartTotal = screenCapture.getCaptureRestarts();
                int restarts = restartTotal - lastScreenEgressRestarts;
                DorlaLixClient.LOGGER.info("[Egress screen] {} fps pushed ({}x{}, src {}x{}, source \"{}\", format={}, dedupSkips=+{}, captureRestarts=+{})",
                        String.format("%.1f", fps), pushedW, pushedH, srcW, srcH, getSourceLabel(), isBgra ? "BGRA" : "BGR", skips, restarts);
                lastScreenEgressNanos = screenNow;
                lastScreenEgressCount = screenFrameCount;
                lastScreenEgressSkips = screenDedupSkips;
                lastScreenEgressRestarts = restartTotal;
            }

        } catch (Throwable e) {
            DorlaLixClient.LOGGER.error("Screen capture failed", e);
        }
    }

    /** Get or grow the pre-allocated screen direct buffer. */
    private ByteBuffer ensureScreenDirectBuffer(int bytes) {
        if (screenRgbaBuffer == null || screenRgbaBufferCapacity < bytes) {
            screenRgbaBuffer = ByteBuffer.allocateDirect(bytes);
            screenRgbaBufferCapacity = bytes;
        }
        return screenRgbaBuffer;
    }

    // ===== Camera Publish/Unpublish =====

    public CaptureStartResult publishCamera(int width, int height) {
        return publishCamera(width, height, true);
    }

    /**
     * Capture lifecycle + optional LiveKit publish — the camera twin of
     * {@link #publishScreen(int, int, boolean)}.
     */
    public CaptureStartResult publishCamera(int width, int height, boolean attachPublish) {
        // Acquire a CAMERA lease (reusing a running capture), then attach the
        // publish only when the caller asked for it.
        CaptureStartResult captureResult = acquireWebcamCapture(CaptureHolder.CAMERA);
        if (!captureResult.success()) return captureResult;
        if (attachPublish) attachWebcamPublish(width, height);
        return captureResult;
    }

    /** Build the FFI source + track for an already-running camera capture. */
    public void attachWebcamPublish(int width, int height) {
        // A non-zero source handle means a publish chain exists or is being built. Rollback paths
        // reset it to 0 so attach can run again.
        if (webcamSourceHandle != 0) {
            return; // already published
        }
        if (webcamCapture == null) {
            DorlaLixClient.LOGGER.warn("attachWebcamPublish: no running webcam capture — skipping");
            return;
        }

        // Create the video source
        VideoFrameProto.NewVideoSourceRequest sourceReq =
                VideoFrameProto.NewVideoSourceRequest.newBuilder()
                        .setType(VideoFrameProto.VideoSourceType.VIDEO_SOURCE_NATIVE)
                        .setResolution(VideoFrameProto.VideoSourceResolution.newBuilder()
                                .setWidth(width)
                                .setHeight(height)
                                .build())
                        .build();

        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setNewVideoSource(sourceReq)
                .build();

        FfiProto.FfiResponse response = ffiClient.request(request);
        if (!response.hasNewVideoSource()) {
            DorlaLixClient.LOGGER.error("Failed to create webcam video source — capture continues (self-view only)");
            return;
        }

        webcamSourceHandle = response.getNewVideoSource().getSource()
                .getHandle().getId();
        handles.register("webcam-video-source", webcamSourceHandle, HandleRegistry.HandleType.VIDEO_SOURCE);

        // Create the video track
        TrackProto.CreateVideoTrackRequest trackReq = TrackProto.CreateVideoTrackRequest.newBuilder()
                .setName("camera")
                .setSourceHandle(webcamSourceHandle)
                .build();

        FfiProto.FfiRequest trackRequest = FfiProto.FfiRequest.newBuilder()
                .setCreateVideoTrack(trackReq)
                .build();

        FfiProto.FfiResponse trackResponse = ffiClient.request(trackRequest);
        if (!trackResponse.hasCreateVideoTrack()) {
            DorlaLixClient.LOGGER.error("Failed to create webcam video track — capture continues (self-view only)");
            // Only the source exists at this point, so it alone is dropped before returning.
            handles.removeAndDrop("webcam-video-source");
            webcamSourceHandle = 0;
            return;
        }

        long trackHandle = trackResponse.getCreateVideoTrack().getTrack()
                .getHandle().getId();
        handles.register("webcam-video-track", trackHandle, HandleRegistry.HandleType.TRACK);

        boolean sent = liveKitClient.publishTrack(trackHandle, TrackProto.TrackSource.SOURCE_CAMERA, (pubHandle, sid) -> {
            handles.register("webcam-publication", pubHandle, HandleRegistry.HandleType.TRACK_PUBLICATION);
            webcamSid = sid;
            DorlaLixClient.LOGGER.info("Webcam track published (sid={})", sid);
            SessionTracker.onStreamStart();
        }, err -> {
            // Same rollback as the screen path: drop the publish handles, keep the capture.
            DorlaLixClient.LOGGER.error("Webcam publish failed — rolling back so a later attach can retry: {}", err);
            detachWebcamPublish();
        });
        // A publish that was never sent gets no callback, so the handles are rolled back here.
        if (!sent) {
            // The publish was never sent: drop the handles created above so a later
            // attachWebcamPublish cleanly rebuilds the chain.
            DorlaLixClient.LOGGER.warn("Webcam publish not sent — rolling back so a later attach can retry");
            detachWebcamPublish();
        }
    }

    /**
     * Release the CAMERA lease: drop the publication, and stop the capture
     * only if no other holder remains. {@link #stopWebcamCaptureForced()}
     * stops it regardless.
     */
    public void unpublishCamera() {
        // IDLE means no capture and no publication to drop. A FAILED webcam still goes through the
        // release path.
        if (webcamState == PublisherState.IDLE) return;

        // Drop the publication regardless of lease.
        detachWebcamPublish();
        // The capture stops only if no other holder, such as GESTURE, remains.
        releaseWebcamCapture(CaptureHolder.CAMERA);
        SessionTracker.onStreamEnd();
    }

    /**
     * Tear down the publish and the capture both, clearing every holder, so a
     * later capture request starts from scratch.
     */
    public void stopWebcamCaptureForced() {
        detachWebcamPublish();
        stopWebcamCaptureNow();
    }

    /**
     * Stops regardless of who holds the lease, and clears every holder.
     */
    private void stopWebcamCaptureNow() {
        if (webcamState == PublisherState.IDLE) return;
        // FAILED is sticky: a stop must not wipe the failure record
        // (webcamFailureReason/webcamFailureDetails). STOPPING and IDLE
        // would, so both are skipped for a FAILED capture.
        boolean wasFailed = webcamState == PublisherState.FAILED;
        // FAILED skips STOPPING and IDLE, so webcamFailureReason and webcamFailureDetails survive.
        // transitionWebcamState clears them when entering IDLE.
        if (!wasFailed) transitionWebcamState(PublisherState.STOPPING, null, null);
        // Clear ALL holders.
        webcamHolders.clear();
        if (webcamCapture != null) {
            webcamCapture.stop();
            webcamCapture = null;
        }
        webcamFrameCount = 0;
        webcamLoopbackFrame = null; // clear the camera preview
        if (!wasFailed) transitionWebcamState(PublisherState.IDLE, null, null);
        DorlaLixClient.LOGGER.info("Webcam stopped");
    }

    // ===== Shared Webcam Consumer API =====

    /**
     * Acquire a webcam capture lease. First holder opens the device under a
     * newly created capture; later holders reuse the running one. On failure
     * (no/busy camera) the state machine lands FAILED and nothing is held.
     */
    public CaptureStartResult acquireWebcamCapture(CaptureHolder holder) {
        // Only IDLE or FAILED opens the device. A STARTING, ACTIVE or STOPPING state just adds the
        // holder to the current capture.
        if (webcamState == PublisherState.IDLE || webcamState == PublisherState.FAILED) {
            transitionWebcamState(PublisherState.STARTING, null, null);
            if (!CaptureFactory.isCaptureSupported()) {
                return failWebcam(CaptureFailureReason.UNKNOWN, "capture not supported on this platform");
            }
            // The webcam list comes from initializeDevices. If that was never run, this fails with
            // DEVICE_NOT_FOUND.
            if (webcamDevices == null || webcamDevices.length == 0) {
                return failWebcam(CaptureFailureReason.DEVICE_NOT_FOUND, "no webcam devices enumerated");
            }
            if (webcamCapture != null) webcamCapture.stop();
            webcamCapture = CaptureFactory.createWebcamCapture();
            CaptureStartResult captureResult = webcamCapture.start(
                    webcamDevices[selectedWebcamIndex].index(), CAPTURE_INTERVAL_MS);
            if (!captureResult.success()) {
                // A capture that failed to start is discarded, so later checks see no running
                // capture.
                webcamCapture = null;
                return failWebcam(captureResult.reason(), captureResult.details());
            }
            lastWebcamFrameCounter = -1;
            webcamFrameCount = 0;
            // Starts the stall watchdog from now. Otherwise a stale timestamp would declare the
            // new capture stalled on its first idle tick.
            lastFrameAdvanceNanos = System.nanoTime();
            // The holder is added only after a successful start, so a failure leaves nothing held.
            webcamHolders.add(holder);
            transitionWebcamState(PublisherState.ACTIVE, null, null);
            DorlaLixClient.LOGGER.info("Webcam capture started (device {}, {}x{}, holders={})",
                    selectedWebcamIndex, webcamCapture.getFrameWidth(), webcamCapture.getFrameHeight(), webcamHolders);
            return CaptureStartResult.ok();
        }
        // Adding the same holder twice is a no-op in the EnumSet. A single release then frees it.
        webcamHolders.add(holder);
        return CaptureStartResult.ok();
    }

    /**
     * Release a webcam lease: once no holder remains the capture stops.
     * A holder that holds no lease is a no-op.
     */
    public void releaseWebcamCapture(CaptureHolder holder) {
        // remove returns false for a holder with no lease, so the call does nothing.
        if (!webcamHolders.remove(holder)) return;
        if (!webcamHolders.isEmpty()) {
            DorlaLixClient.LOGGER.info("[Publisher] webcam lease released by {} — capture retained by {}",
                    holder, webcamHolders);
            return;
        }
        stopWebcamCaptureNow();
    }

    /** Does this role currently hold the webcam capture? */
    public boolean holdsWebcamCapture(CaptureHolder holder) {
        return webcamHolders.contains(holder);
    }

    /**
     * Latest captured frame for a pull consumer, plus the geometry and format
     * it needs. Side-effect free: does NOT advance the frame counter
     * {@link #pushWebcamFrame()} tracks, so the two coexist.
     */
    public record WebcamFrame(byte[] pixels, int width, int height, int pixelFormat, long counter) {}

    public WebcamFrame peekWebcamFrame() {
        // Returns the backend's latest frame without touching lastWebcamFrameCounter. Pull
        // consumers can tell new frames apart by counter.
        if (webcamState != PublisherState.ACTIVE) return null;
        WebcamCapture capture = webcamCapture;
        if (capture == null) return null;
        byte[] pixels = capture.getLatestFrame();
        if (pixels == null) return null;
        return new WebcamFrame(pixels, capture.getFrameWidth(), capture.getFrameHeight(),
                capture.getPixelFormat(), capture.getFrameCounter());
    }

    public PublisherState getWebcamState() { return webcamState; }
    public CaptureFailureReason getWebcamFailureReason() { return webcamFailureReason; }
    public String getWebcamFailureDetails() { return webcamFailureDetails; }
    public CaptureFailureReason getScreenFailureReason() { return screenFailureReason; }

    /** Mark the webcam FAILED with the given reason and return the matching failed result. */
    private CaptureStartResult failWebcam(CaptureFailureReason reason, String details) {
        transitionWebcamState(PublisherState.FAILED, reason, details);
        return CaptureStartResult.fail(reason, details);
    }

    /** Single chokepoint for webcam state transitions — one state log per edge. */
    private void transitionWebcamState(PublisherState newState, CaptureFailureReason reason, String details) {
        PublisherState prev = webcamState;
        webcamState = newState;
        if (newState == PublisherState.FAILED) {
            webcamFailureReason = reason;
            webcamFailureDetails = details;
            DorlaLixClient.LOGGER.warn("[Publisher] webcam state: {} → {} ({}: {})", prev, newState, reason, details);
        } else {
            // STARTING and IDLE clear the failure record. ACTIVE and STOPPING leave it untouched.
            if (newState == PublisherState.IDLE || newState == PublisherState.STARTING) {
                webcamFailureReason = null;
                webcamFailureDetails = null;
            }
            DorlaLixClient.LOGGER.info("[Publisher] webcam state: {} → {}", prev, newState);
        }
    }

    /** Push the latest webcam frame to the video source and the loopback. */
    public void pushWebcamFrame() {
        if (webcamState != PublisherState.ACTIVE) return;
        if (webcamCapture == null) return;

        long counter = webcamCapture.getFrameCounter();
        if (counter == lastWebcamFrameCounter) {
            // No new frame this tick — watchdog the backend: a producer that has
            // stopped advancing for too long is dead, so tear the capture down and
            // surface FAILED instead of riding a silent zombie.
            if (System.nanoTime() - lastFrameAdvanceNanos > WEBCAM_STALL_TIMEOUT_NANOS) {
                DorlaLixClient.LOGGER.warn("[Publisher] webcam capture stalled (no new frames for ~{} ms) — tearing down", WEBCAM_STALL_TIMEOUT_NANOS / 1_000_000);
                // FAILED is set before unpublishCamera. stopWebcamCaptureNow then keeps the
                // failure record and does not overwrite it with IDLE.
                transitionWebcamState(PublisherState.FAILED, CaptureFailureReason.UNKNOWN,
                        "capture stalled mid-stream (no new frames)");
                // unpublishCamera releases only the CAMERA lease. While GESTURE still holds it the
                // device stays open, and the FAILED state then stops further pushes.
                unpublishCamera();
            }
            return;
        }
        lastWebcamFrameCounter = counter;
        lastFrameAdvanceNanos = System.nanoTime();

        byte[] pixels = webcamCapture.getLatestFrame();
        if (pixels == null) return;

        int w = webcamCapture.getFrameWidth();
        int h = webcamCapture.getFrameHeight();

        try {
            // Pixel format 1 is 4-byte BGRA; anything else is 3-byte BGR.
            boolean isBgra = webcamCapture.getPixelFormat() == WebcamCapture.PIXEL_FORMAT_BGRA;
            if (isBgra) {
                ByteBuffer bgraDirect = ensureWebcamDirectBuffer(pixels.length);
                bgraDirect.clear();
                bgraDirect.put(pixels);
                bgraDirect.flip();
                captureVideoFrame(webcamSourceHandle, bgraDirect, w, h, VideoFrameProto.VideoBufferType.BGRA);
                // Full-size RGBA copy for the loopback.
                ByteBuffer rgbaCopy = ByteBuffer.allocateDirect(pixels.length);
                bgraToRgba(pixels, rgbaCopy);
                rgbaCopy.flip();
                webcamLoopbackFrame = rgbaCopy;
            } else {
                // Uses the webcam conversion buffer, which is separate from the screen one because
                // the two paths run on different threads.
                ByteBuffer rgba = bgrToRgba(pixels, w, h, false);
                captureVideoFrame(webcamSourceHandle, rgba, w, h);
                // Copy for the loopback: the conversion buffer is reused next frame.
                rgba.rewind();
                ByteBuffer copy = ByteBuffer.allocateDirect(rgba.remaining());
                copy.put(rgba);
                copy.flip();
                webcamLoopbackFrame = copy;
            }
            webcamLoopbackWidth = w;
            webcamLoopbackHeight = h;
            webcamFrameCount++;

            long webcamNow = System.nanoTime();
            if (lastWebcamEgressNanos == 0) {
                lastWebcamEgressNanos = webcamNow;
                lastWebcamEgressCount = webcamFrameCount;
            } else if ((webcamNow - lastWebcamEgressNanos) >= EGRESS_LOG_INTERVAL_NANOS) {
                double secs = (webcamNow - lastWebcamEgressNanos) / 1_000_000_000.0;
                double fps = (webcamFrameCount - lastWebcamEgressCount) / secs;
                DorlaLixClient.LOGGER.info("[Egress webcam] {} fps pushed ({}x{}, format={})",
                        String.format("%.1f", fps), w, h, isBgra ? "BGRA" : "BGR");
                lastWebcamEgressNanos = webcamNow;
                lastWebcamEgressCount = webcamFrameCount;
            }

        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("Webcam frame push failed", e);
        }
    }

    /** Get or grow the pre-allocated webcam direct buffer. */
    private ByteBuffer ensureWebcamDirectBuffer(int bytes) {
        if (webcamRgbaBuffer == null || webcamRgbaBufferCapacity < bytes) {
            webcamRgbaBuffer = ByteBuffer.allocateDirect(bytes);
            webcamRgbaBufferCapacity = bytes;
        }
        return webcamRgbaBuffer;
    }

    /** BGRA→RGBA channel swap from a raw byte array into a direct ByteBuffer. */
    private static void bgraToRgba(byte[] bgra, ByteBuffer dest) {
        int n = bgra.length;
        // Assumes the length is a multiple of 4. dest must have room for all bgra.length bytes.
        for (int i = 0; i < n; i += 4) {
            dest.put(bgra[i + 2]); // R
            dest.put(bgra[i + 1]); // G
            dest.put(bgra[i]);     // B
            dest.put(bgra[i + 3]); // A
        }
    }

    // ===== Shared Frame Capture =====

    private void captureVideoFrame(long sourceHandle, ByteBuffer pixelData, int width, int height) {
        captureVideoFrame(sourceHandle, pixelData, width, height, VideoFrameProto.VideoBufferType.RGBA);
    }

    /**
     * Hand a direct pixel buffer (4 bytes per pixel, of the given type) to the
     * FFI video source.
     */
    private void captureVideoFrame(long sourceHandle, ByteBuffer pixelData, int width, int height, VideoFrameProto.VideoBufferType type) {
        // A capture without a publish has a handle of 0. Frames then feed only the loopback.
        if (sourceHandle == 0) return; // No source yet (capture without a publish)

        // The FFI reads straight from native memory, so pixelData must be a direct buffer. Its
        // bytes must stay unchanged for the whole synchronous request.
        long dataPtr = Pointer.nativeValue(Native.getDirectBufferPointer(pixelData));

        VideoFrameProto.VideoBufferInfo bufferInfo = VideoFrameProto.VideoBufferInfo.newBuilder()
                .setType(type)
                .setWidth(width)
                .setHeight(height)
                .setDataPtr(dataPtr)
                .setStride(width * 4)
                .build();

        VideoFrameProto.CaptureVideoFrameRequest captureReq = VideoFrameProto.CaptureVideoFrameRequest.newBuilder()
                .setSourceHandle(sourceHandle)
                .setBuffer(bufferInfo)
                .setTimestampUs(System.nanoTime() / 1000L)
                .setRotation(VideoFrameProto.VideoRotation.VIDEO_ROTATION_0)
                .build();

        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
                .setCaptureVideoFrame(captureReq)
                .build();

        try {
            ffiClient.request(request);
        } catch (Exception e) {
            DorlaLixClient.LOGGER.debug("Frame capture request failed: {}", e.getMessage());
        }
    }

    // ===== Pixel format conversion =====

    /**
     * Convert BGR byte array to RGBA direct ByteBuffer.
     * Uses pre-allocated buffers when available to avoid per-frame allocation.
     * Buffer is flipped before return — caller can use it immediately.
     */
    private ByteBuffer bgrToRgba(byte[] bgr, int width, int height, boolean useScreenBuffer) {
        // Overflows int once width*height*4 exceeds Integer.MAX_VALUE, which is about 536 million
        // pixels.
        int pixelCount = width * height;
        int requiredCapacity = pixelCount * 4;

        if (useScreenBuffer) {
            if (screenRgbaBuffer == null || screenRgbaBufferCapacity < requiredCapacity) {
                screenRgbaBuffer = ByteBuffer.allocateDirect(requiredCapacity);
                screenRgbaBufferCapacity = requiredCapacity;
            }
            screenRgbaBuffer.clear();
            fillRgba(screenRgbaBuffer, bgr, pixelCount);
            screenRgbaBuffer.flip();
            return screenRgbaBuffer;
        } else {
            if (webcamRgbaBuffer == null || webcamRgbaBufferCapacity < requiredCapacity) {
                webcamRgbaBuffer = ByteBuffer.allocateDirect(requiredCapacity);
                webcamRgbaBufferCapacity = requiredCapacity;
            }
            webcamRgbaBuffer.clear();
            fillRgba(webcamRgbaBuffer, bgr, pixelCount);
            webcamRgbaBuffer.flip();
            return webcamRgbaBuffer;
        }
    }

    private static void fillRgba(ByteBuffer dest, byte[] bgr, int pixelCount) {
        for (int i = 0; i < pixelCount; i++) {
            int srcIdx = i * 3;
            dest.put(bgr[srcIdx + 2]); // R
            dest.put(bgr[srcIdx + 1]); // G
            dest.put(bgr[srcIdx]);     // B
            dest.put((byte) 0xFF);     // A
        }
    }

    /**
     * Nearest-neighbor downscale + BGR→RGBA in one pass.
     * Writes directly into destination buffer without intermediate allocation.
     */
    private static void fillRgbaDownscaled(ByteBuffer dest, byte[] bgr,
                                            int srcW, int srcH, int outW, int outH) {
        for (int y = 0; y < outH; y++) {
            // Integer mapping of output row to source row. With srcH 2160 and outH 1080 each
            // output row reads every second source row. srcY stays below srcH because y < outH.
            int srcY = y * srcH / outH;
            int srcRowOffset = srcY * srcW * 3;
            for (int x = 0; x < outW; x++) {
                // Same nearest-neighbor mapping along x. srcX is always below srcW, so srcIdx
                // never leaves the source row.
                int srcX = x * srcW / outW;
                int srcIdx = srcRowOffset + srcX * 3;
                dest.put(bgr[srcIdx + 2]); // R
                dest.put(bgr[srcIdx + 1]); // G
                dest.put(bgr[srcIdx]);     // B
                dest.put((byte) 0xFF);     // A
            }
        }
    }

    // ===== Static-frame dedup sampler =====

    /**
     * CRC32 over about 1024 evenly spaced bytes of the frame — a cheap stride
     * sample instead of a full-buffer CRC on the per-frame path. Changes that
     * fall only between sampled bytes are not seen.
     */
    private static long sampleHash(byte[] pixels) {
        CRC32 crc = new CRC32();
        // Samples about 1024 bytes whatever the frame size: a 1920x1080 BGR frame is 6,220,800
        // bytes, so step is 6075. Frames under 1024 bytes get step 1 and every byte is hashed.
        int step = Math.max(pixels.length / 1024, 1);
        for (int i = 0; i < pixels.length; i += step) {
            crc.update(pixels[i]);
        }
        return crc.getValue();
    }

    // ===== Window sharing =====

    /**
     * True when both monitor lists are non-null, equally long, and match in
     * x, y, width and height at each position. Names are not compared.
     */
    private static boolean monitorsEquivalent(MonitorInfo[] a, MonitorInfo[] b) {
        // A null on either side counts as different, so the first real enumeration always replaces
        // a null cache.
        if (a == null || b == null) return false;
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            MonitorInfo x = a[i];
            MonitorInfo y = b[i];
            // Only geometry is compared, so a renamed monitor with the same rect keeps the old
            // cached entry.
            if (x.x() != y.x() || x.y() != y.y()
                    || x.width() != y.width() || x.height() != y.height()) {
                return false;
            }
        }
        return true;
    }

    /** Same as {@link #selectMonitor}. */
    public void selectScreen(int index) { selectMonitor(index); }

    /** Select a monitor — clears any window selection, back to the monitor-share default. */
    public void selectMonitor(int index) {
        // An out-of-range index is ignored and the current selection stays as it is.
        if (monitors == null || index < 0 || index >= monitors.length) return;
        selectedScreenIndex = index;
        selectedWindow = null;
        windowLoss.reset();
        warmupRequested = true;
        DorlaLixClient.LOGGER.info("Selected monitor {}: {}", index, monitors[index].name());
    }

    /** Select a window to share; ignored unless the window is shareable. */
    public void selectWindow(WindowInfo window) {
        // A non-shareable window is refused, so the capture loop only ever gets windows that
        // enumeration would list.
        if (window == null || !window.isShareable()) return;
        selectedWindow = window;
        windowLoss.reset();
        warmupRequested = true;
        DorlaLixClient.LOGGER.info("Selected window \"{}\" ({}, {}x{})",
                window.title(), window.app(), window.width(), window.height());
    }

    /**
     * Hand the source choice back to the system's own dialog: clear the window
     * selection and, on Linux, the saved restore token. While sharing, the
     * capture is closed at the next frame so it re-opens with a fresh pick.
     */
    public void selectSystemDialog() {
        selectedWindow = null;
        windowLoss.reset();
        warmupRequested = true;
        if (CaptureFactory.getPlatform() == CaptureFactory.Platform.LINUX) {
            LinuxScreenCapture.clearRestoreToken();
        }

        // When not sharing, clearing the selection is enough because the next publishScreen opens
        // a fresh capture.
        if (!screenCapturing.get()) return;
        // Defer the close (and with it the re-open) to the capture loop: it is the
        // only consumer.
        sourceRepickRequested = true;
    }

    /** Re-enumerate shareable windows. */
    public WindowInfo[] refreshWindows() {
        try {
            ScreenCapture capture = screenCapture != null ? screenCapture : (screenCapture = CaptureFactory.createScreenCapture());
            WindowInfo[] fresh = capture.enumerateWindows();
            List<WindowInfo> keep = new ArrayList<>(fresh.length);
            for (WindowInfo w : fresh) {
                if (w != null && w.isShareable()) keep.add(w);
            }
            windows = keep.toArray(new WindowInfo[0]);
        } catch (Throwable t) {
            // Enumeration is best-effort — it must never throw.
            DorlaLixClient.LOGGER.warn("Window enumeration failed: {}", t.getMessage());
            // On failure the cache is emptied, not left stale, so the picker never offers windows
            // from an older list.
            windows = new WindowInfo[0];
        }
        return windows;
    }

    /** Last enumeration result. Call {@link #refreshWindows} first to populate. */
    public WindowInfo[] getWindows() { return windows; }

    /** True if the capture backend can capture a single window; false if it can't be created. */
    public boolean isWindowCaptureSupported() {
        try {
            ScreenCapture capture = screenCapture != null ? screenCapture : (screenCapture = CaptureFactory.createScreenCapture());
            return capture.supportsWindowCapture();
        } catch (Throwable t) {
            return false;
        }
    }

    /** The selected capture source, or {@code null} while no monitor is known. */
    public CaptureSource getSelectedSource() {
        WindowInfo w = selectedWindow;
        if (w != null) return CaptureSource.window(w);
        MonitorInfo m = getSelectedMonitor();
        return m != null ? CaptureSource.monitor(m) : null;
    }

    /** Display label of the selected source; "Primary monitor" when none is known. */
    public String getSourceLabel() {
        CaptureSource s = getSelectedSource();
        return s != null ? s.label() : "Primary monitor";
    }

    /** Width/height of the selected window or monitor; 1920x1080 when none is known. */
    public int getSelectedSourceWidth() {
        WindowInfo w = selectedWindow;
        if (w != null) return w.width();
        MonitorInfo m = getSelectedMonitor();
        return m != null ? m.width() : 1920;
    }

    public int getSelectedSourceHeight() {
        WindowInfo w = selectedWindow;
        if (w != null) return w.height();
        MonitorInfo m = getSelectedMonitor();
        return m != null ? m.height() : 1080;
    }

    /**
     * Push the desired self-window-exclusion state into the capture when it changes.
     * Desired = the {@link DorlaLixClientConfig#isHideOwnWindowOnShare()}
     * setting combined with window mode by {@link SelfExclusionPolicy}.
     * Applied from the capture loop, so a config change takes effect on the
     * next frame.
     */
    private void reconcileSelfExclusion(ScreenCapture capture, boolean windowMode) {
        boolean desired = SelfExclusionPolicy.desired(
                DorlaLixClientConfig.isHideOwnWindowOnShare(), windowMode);
        // Skips the backend call when nothing changed. The null left by a new share or an
        // unpublish always gets through.
        if (appliedSelfExclusion != null && appliedSelfExclusion == desired) return;
        try {
            if (!capture.supportsSelfExclusion()) {
                // Recorded as FALSE so the check stops after the first probe. A desired true then
                // applies again on every frame.
                appliedSelfExclusion = Boolean.FALSE; // unsupported — stop probing
                return;
            }
            capture.setSelfExclusion(desired);
            appliedSelfExclusion = desired;
        } catch (Throwable t) {
            // Record it as off so the failing call is not retried every frame.
            DorlaLixClient.LOGGER.warn("Self-window exclusion failed: {}", t.getMessage());
            appliedSelfExclusion = Boolean.FALSE;
        }
    }

    /** True if the capture backend can exclude the game's own window; false if it can't be created. */
    public boolean isSelfExclusionSupported() {
        try {
            ScreenCapture capture = screenCapture != null ? screenCapture : (screenCapture = CaptureFactory.createScreenCapture());
            return capture.supportsSelfExclusion();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Flip the hide-own-window-on-share setting. Pushed to the capture on the next frame. */
    public void setSelfExclusionEnabled(boolean enabled) {
        DorlaLixClientConfig.setHideOwnWindowOnShare(enabled);
        DorlaLixClient.LOGGER.info("Hide own window on screen share: {}", enabled);
    }

    /** The largest window of our own process in the current list (refreshed when empty), or null. */
    public WindowInfo findOwnWindow() {
        WindowInfo[] list = windows;
        if (list == null || list.length == 0) list = refreshWindows();
        WindowInfo best = null;
        for (WindowInfo w : list) {
            if (w != null && w.isOwnProcess()
                    && (best == null || (long) w.width() * w.height() > (long) best.width() * best.height())) {
                best = w;
            }
        }
        return best;
    }

    /** One WARN per distinct bogus frame size — the condition outlives the frames. */
    private void logFrameSizeMismatch(int bytes, int w, int h) {
        // Only the byte count is latched. A repeat of the same bad size stays silent even if the
        // width and height differ.
        if (bytes == lastMismatchLoggedBytes) return;
        lastMismatchLoggedBytes = bytes;
        DorlaLixClient.LOGGER.warn(
                "[Egress screen] dropping frames: {} bytes fits neither {}x{} nor the capture's reported size", bytes, w, h);
    }

    /** Latched so a vanished screen reaches the player once per share, not per frame. */
    private void onScreenSourceEnded() {
        // Checks the running flag as well as the latch, so a notice that races with a normal stop
        // is dropped.
        if (!screenCapturing.get() || screenSourceEndHandled) return;
        screenSourceEndHandled = true;
        DorlaLixClient.LOGGER.warn("[Egress screen] the shared screen or window ended — stopping the share");
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        // Stopping the share is deferred to the client thread. Calling it from the capture thread
        // would shut down its own executor mid-tick.
        mc.execute(() -> {
            ScreenShareControl.stopScreenShare();
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.translatable("dorlalix.share_source.source_ended"));
            }
        });
    }

    /**
     * The window we were sharing is no longer capturable — revert to the primary
     * monitor and tell the player.
     */
    private void onWindowLost(WindowInfo window) {
        // The message tells a minimized window apart from a closed one.
        boolean minimized = stillOpenButMinimized(window);
        DorlaLixClient.LOGGER.warn("Shared window \"{}\" is {} — reverting to the primary monitor",
                window.title(), minimized ? "minimized" : "gone");
        selectedWindow = null;
        // Falls back to monitor 0. The monitor cache always has at least one entry here, because
        // the loop returns early when it is empty.
        selectedScreenIndex = 0;
        windowLoss.reset();

        final String key = minimized
                ? "dorlalix.share_source.window_minimized"
                : "dorlalix.share_source.window_lost";
        // Hop to the render thread for the chat send — we're on the capture thread.
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        mc.execute(() -> {
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.translatable(key));
            }
        });
    }

    /**
     * True when a fresh enumeration still lists the lost window and reports it
     * minimized; false when it is gone or enumeration fails.
     */
    private boolean stillOpenButMinimized(WindowInfo window) {
        ScreenCapture capture = screenCapture;
        if (capture == null) return false;
        try {
            for (WindowInfo w : capture.enumerateWindows()) {
                // Matches by id, not by title, since the title may have changed while the window
                // was minimized.
                if (w != null && w.id() == window.id()) return w.isMinimized();
            }
            return false;
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.debug("Window re-enumeration after a loss failed: {}", t.getMessage());
            return false;
        }
    }

    // ===== Monitor Selection =====

    /** Return the number of detected monitors. */
    public int getScreenCount() {
        return monitors != null ? monitors.length : 0;
    }

    /** Return the currently selected monitor index. */
    public int getSelectedScreenIndex() {
        return selectedScreenIndex;
    }

    /** Return a human-readable name for a monitor index, with its resolution, or "Unknown". */
    public String getScreenName(int index) {
        if (monitors == null || index < 0 || index >= monitors.length) return "Unknown";
        MonitorInfo m = monitors[index];
        return m.name() + " (" + m.width() + "x" + m.height() + ")";
    }

    public MonitorInfo getSelectedMonitor() {
        if (monitors == null || monitors.length == 0) return null;
        return monitors[selectedScreenIndex];
    }

    // ===== Webcam Selection =====

    public void selectWebcam(int index) {
        if (webcamDevices == null || index < 0 || index >= webcamDevices.length) return;
        selectedWebcamIndex = index;
        DorlaLixClient.LOGGER.info("Selected webcam {}: {}", index, webcamDevices[index].name());

        // If capturing, restart the capture on the new device.
        if (CaptureFactory.isCaptureSupported() && webcamCapture != null && webcamCapture.isRunning()) {
            webcamCapture.stop();
            webcamCapture = CaptureFactory.createWebcamCapture();
            webcamCapture.start(
                    webcamDevices[selectedWebcamIndex].index(),
                    CAPTURE_INTERVAL_MS
            );
            lastWebcamFrameCounter = -1;
        }
    }

    public int getWebcamCount() {
        return webcamDevices != null ? webcamDevices.length : 0;
    }

    public int getSelectedWebcamIndex() {
        return selectedWebcamIndex;
    }

    public String getWebcamName(int index) {
        if (webcamDevices == null || index < 0 || index >= webcamDevices.length) return "Unknown";
        return webcamDevices[index].name();
    }

    // ===== Cleanup =====

    public void cleanup() {
        // getAndSet makes the screen teardown run once even if cleanup is called again.
        if (screenCapturing.getAndSet(false)) {
            unpublishScreen();
        }
        if (webcamCapture != null) {
            // Releases only the CAMERA lease. A capture still held by GESTURE stays open.
            unpublishCamera();
        }
    }
}
