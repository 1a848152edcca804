package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.ReceiverState;
import com.dorlalix.client.render.AutoCropDiagnostics;
import com.dorlalix.client.render.LetterboxDetector;
import com.dorlalix.client.render.StreamTextureManager;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import livekit.proto.FfiProto;
import livekit.proto.RoomProto;
import livekit.proto.TrackProto;
import livekit.proto.VideoFrameProto;

/**
 * Manages decoded video frames from LiveKit video tracks.
 *
 * <h3>Receive pipeline:</h3>
 * <ol>
 *   <li>Inbound decoded video frames are delivered via
 *       {@link #onVideoStreamEvent}.</li>
 *   <li>Each event is stored as a {@code pendingFrame} record.</li>
 *   <li>In {@link #flushFrames}, the latest frame per track is uploaded
 *       directly from the decoded buffer's {@code data_ptr}.</li>
 * </ol>
 */
public final class VideoStreamManager implements RoomEventDispatcher.RoomEventListener {

    private final FfiClient ffiClient;
    private final HandleRegistry handles;

    /** Pending frames awaiting upload. Each has a data_ptr into the owned buffer. */
    private record PendingFrame(long dataPtr, int width, int height,
                                long bufferHandleId) {}

    /** Map from video stream handle to our trackId for looking up in stream events. */
    private final Map<Long, String> streamToTrackId = new ConcurrentHashMap<>();

    /** Map from publish-side trackSid to our trackId for unsubscribe lookup. */
    private final Map<String, String> sidToTrackId = new ConcurrentHashMap<>();

    /** Participant identity -> its remote video publications (sid -> publication handle). */
    private final Map<String, Map<String, Long>> videoPublications = new ConcurrentHashMap<>();

    /** trackId -> latest pending frame (one buffer per track at any time). */
    private final Map<String, PendingFrame> pendingFrames = new ConcurrentHashMap<>();

    // ---- Receive-path state machine -----------------------------------------

    /** Per-track lifecycle state for viewer-side receive telemetry. */
    private final Map<String, ReceiverState> trackStates = new ConcurrentHashMap<>();

    /** Last {@link System#nanoTime} a frame was received per track (for stall detection). */
    private final Map<String, Long> lastFrameNanos = new ConcurrentHashMap<>();

    /** {@code RECEIVING → STALLED} once no frame has arrived for this long. */
    private static final long RECV_STALL_TIMEOUT_NANOS = 3_000_000_000L; // ~3 seconds

    // ---- Receive telemetry --------------------------------------------------

    private long telemetryStart = System.nanoTime();
    private int framesReceived = 0;
    private int framesDropped = 0;
    private int framesFlushed = 0;
    /** Accumulated upload samples in nanoseconds for this telemetry window. */
    private long uploadNanos = 0;

    static {
        // Runs once per class load, before any instance exists.
        AutoCropDiagnostics.install();
    }

    public VideoStreamManager(FfiClient ffiClient, HandleRegistry handles) {
        this.ffiClient = ffiClient;
        this.handles = handles;
    }

    // ---- Track lifecycle via room events ------------------------------------

    public void onTrackSubscribed(String participantIdentity, TrackProto.OwnedTrack track) {
        TrackProto.TrackInfo trackInfo = track.getInfo();
        if (trackInfo.getKind() != TrackProto.TrackKind.KIND_VIDEO) return;

        String trackId = buildTrackId(participantIdentity, trackInfo.getName());
        long trackHandle = track.getHandle().getId();

        DorlaLixClient.LOGGER.info("Subscribing to video stream: {} (handle={}, sid={})",
            trackId, trackHandle, trackInfo.getSid());

        // Clean up any existing subscription for this track (re-subscription safety).
        long existingStream = handles.get("video-stream-" + trackId);
        if (existingStream != 0) {
            DorlaLixClient.LOGGER.info("Replacing existing subscription for {}", trackId);
            streamToTrackId.remove(existingStream);
            handles.removeAndDrop("video-stream-" + trackId);
            dropPendingFrame(trackId);
        }

        sidToTrackId.put(trackInfo.getSid(), trackId);

        // RGBA output with normalized stride lets the upload and the letterbox detector treat the
        // buffer as tightly packed width*height RGBA pixels.
        VideoFrameProto.NewVideoStreamRequest streamReq = VideoFrameProto.NewVideoStreamRequest.newBuilder()
            .setTrackHandle(trackHandle)
            .setType(VideoFrameProto.VideoStreamType.VIDEO_STREAM_NATIVE)
            .setFormat(VideoFrameProto.VideoBufferType.RGBA)
            .setNormalizeStride(true)
            .build();

        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
            .setNewVideoStream(streamReq)
            .build();

        try {
            FfiProto.FfiResponse response = ffiClient.request(request);
            if (response.hasNewVideoStream()) {
                long streamHandle = response.getNewVideoStream().getStream().getHandle().getId();
                handles.register("video-stream-" + trackId, streamHandle, HandleRegistry.HandleType.VIDEO_STREAM);
                streamToTrackId.put(streamHandle, trackId);
                trackStates.put(trackId, ReceiverState.SUBSCRIBED);
                DorlaLixClient.LOGGER.info("[Receiver] {} state: SUBSCRIBED (stream_handle={})",
                    trackId, streamHandle);
            }
        } catch (Exception e) {
            // When stream creation fails, the sid mapping set above remains, but no state or
            // stream handle is recorded for the track.
            DorlaLixClient.LOGGER.error("Failed to create video stream for {}", trackId, e);
        }
    }

    public void onTrackUnsubscribed(String participantIdentity, String trackSid) {
        // The sid-to-trackId entry is removed first, so a duplicate unsubscribe for the same sid
        // finds nothing and returns early.
        String trackId = sidToTrackId.remove(trackSid);
        if (trackId == null) {
            DorlaLixClient.LOGGER.debug("No trackId found for unsubscribed sid: {}", trackSid);
            return;
        }
        DorlaLixClient.LOGGER.info("Unsubscribing from video stream: {}", trackId);
        // remove() returns 0 when no stream was registered, so the native drop is skipped for a
        // subscription that failed to create a stream.
        long streamHandle = handles.remove("video-stream-" + trackId);
        if (streamHandle != 0) {
            streamToTrackId.remove(streamHandle);
            ffiClient.dropHandle(streamHandle);
        }
        dropPendingFrame(trackId);
        trackStates.remove(trackId);
        lastFrameNanos.remove(trackId);
        // Texture and letterbox state are cleared only on unsubscribe. EOS keeps them, so the last
        // image stays available for the track.
        StreamTextureManager.removeTrack(trackId);
        // Forget the letterbox state so a re-subscribed track re-probes cleanly.
        LetterboxDetector.forget(trackId);
    }

    /**
     * Event-driven receive path: called for each {@code VideoStreamEvent}.
     * Grabs {@code data_ptr} from each frame buffer and holds it until
     * {@link #flushFrames} uploads native pixels directly.
     */
    public void onVideoStreamEvent(VideoFrameProto.VideoStreamEvent event) {
        long streamHandle = event.getStreamHandle();
        String trackId = streamToTrackId.get(streamHandle);
        // Events from streams this manager did not create, or that have already been replaced or
        // removed, are ignored.
        if (trackId == null) return;

        if (event.hasFrameReceived()) {
            VideoFrameProto.VideoFrameReceived frameReceived = event.getFrameReceived();
            VideoFrameProto.OwnedVideoBuffer buffer = frameReceived.getBuffer();

            VideoFrameProto.VideoBufferInfo bufferInfo = buffer.getInfo();
            int width = bufferInfo.getWidth();
            int height = bufferInfo.getHeight();
            long dataPtr = bufferInfo.getDataPtr();

            // A frame with zero width, zero height or a null data pointer is never queued, but its
            // buffer handle is still released in the else branch so the native buffer is not
            // leaked.
            if (width > 0 && height > 0 && dataPtr != 0L) {
                // Run the auto-crop detector on this frame and publish the
                // resulting UV content rect for the track's texture.
                StreamTextureManager.setContentRect(
                    trackId, LetterboxDetector.update(trackId, dataPtr, width, height));

                // [AutoCrop] diagnostic — every 150 received frames.
                if (framesReceived % 150 == 0) {
                    // The gate uses the count before this frame is added, so it also fires on the
                    // first frame after every telemetry reset, when the counter is back at 0.
                    String dbg = LetterboxDetector.debugSnapshot(trackId);
                    if (dbg != null) {
                        // Keeps only the last 8 characters of the id to shorten the log line.
                        // Shorter ids are logged whole.
                        String shortId = trackId.length() > 8
                            ? trackId.substring(trackId.length() - 8)
                            : trackId;
                        DorlaLixClient.LOGGER.info("[AutoCrop] …{} {}", shortId, dbg);
                    }
                }

                // -1 marks a buffer that came without a handle. Every drop site checks for a value
                // of at least 0, so such frames are uploaded but never released.
                long bufferHandleId = buffer.hasHandle()
                    ? buffer.getHandle().getId() : -1;
                // Only the newest frame per track is kept. Replacing an undrained frame releases
                // its buffer handle here, because nothing else would reference that handle once
                // the map entry is overwritten.
                PendingFrame old = pendingFrames.put(trackId, new PendingFrame(
                    dataPtr, width, height, bufferHandleId));
                if (old != null) {
                    // Previous frame wasn't drained before a new one arrived.
                    // Count as dropped and drop its buffer handle to avoid leaking.
                    framesDropped++;
                    if (old.bufferHandleId() >= 0) {
                        ffiClient.dropHandle(old.bufferHandleId());
                    }
                }
                framesReceived++;

                // First decoded frame for this track → RECEIVING (or recovery from STALLED).
                ReceiverState prev = trackStates.get(trackId);
                // Any earlier state, including null for a track never seen, SUBSCRIBED, STALLED or
                // ENDED, moves to RECEIVING on the first valid frame. The transition is logged
                // only once per change.
                if (prev != ReceiverState.RECEIVING) {
                    trackStates.put(trackId, ReceiverState.RECEIVING);
                    DorlaLixClient.LOGGER.info("[Receiver] {} state: {} → RECEIVING",
                        trackId, prev);
                }
                lastFrameNanos.put(trackId, System.nanoTime());
            } else if (buffer.hasHandle()) {
                ffiClient.dropHandle(buffer.getHandle().getId());
            }
        } else if (event.hasEos()) {
            DorlaLixClient.LOGGER.info("Video stream EOS: {}", trackId);
            // EOS drops any undrained frame and stops stall tracking. The track stays in
            // trackStates as ENDED until it is unsubscribed.
            dropPendingFrame(trackId);
            trackStates.put(trackId, ReceiverState.ENDED);
            lastFrameNanos.remove(trackId);
        }
    }

    public boolean hasReceivedFrame(String trackId) {
        // Returns true only while frames are actively arriving. STALLED and ENDED both give false.
        return trackStates.get(trackId) == ReceiverState.RECEIVING;
    }

    /** Returns the current receive state for a track (or ENDED for unknown tracks). */
    public ReceiverState getReceiverState(String trackId) {
        // An unknown trackId reports ENDED, so callers never receive null.
        return trackStates.getOrDefault(trackId, ReceiverState.ENDED);
    }

    /**
     * Uploads all pending frames using direct native pixel uploads,
     * drops their buffer handles, then transitions any track with no frame
     * for {@link #RECV_STALL_TIMEOUT_NANOS} to {@code STALLED}.  Emits a
     * per-track {@code [Receiver]} state-change line and a periodic
     * {@code [DorlaLix Viewer]} stats line.
     */
    public void flushFrames() {
        for (String trackId : pendingFrames.keySet()) {
            // Each frame is removed before its upload, so a frame arriving meanwhile stays queued.
            PendingFrame frame = pendingFrames.remove(trackId);
            if (frame == null) continue;

            long startNanos = System.nanoTime();
            // The upload reads native memory through dataPtr, so the buffer handle may only be
            // dropped after this call returns.
            StreamTextureManager.uploadFrameDirect(
                trackId, frame.dataPtr(), frame.width(), frame.height());
            uploadNanos += System.nanoTime() - startNanos;
            framesFlushed++;

            // Drop the buffer handle — data_ptr is no longer needed after upload.
            if (frame.bufferHandleId() >= 0) {
                ffiClient.dropHandle(frame.bufferHandleId());
            }
        }

        // Stall detection: no frame for this track within the timeout window
        // → RECEIVING → STALLED.  Recovery (STALLED → RECEIVING) happens in
        // {@link #onVideoStreamEvent} when the next frame arrives.
        long stallCheckNanos = System.nanoTime();
        // Writing back into trackStates while iterating it is allowed because ConcurrentHashMap
        // iterators are weakly consistent and never throw ConcurrentModificationException.
        for (Map.Entry<String, ReceiverState> entry : trackStates.entrySet()) {
            if (entry.getValue() != ReceiverState.RECEIVING) continue;
            Long last = lastFrameNanos.get(entry.getKey());
            // A RECEIVING track with no timestamp is never marked stalled. With a 3 s timeout, a
            // frame last seen at t=10.0 s is stalled at the first flush after t=13.0 s.
            if (last != null && (stallCheckNanos - last) > RECV_STALL_TIMEOUT_NANOS) {
                trackStates.put(entry.getKey(), ReceiverState.STALLED);
                DorlaLixClient.LOGGER.info(
                    "[Receiver] {} state: RECEIVING → STALLED (no frames for ~{} ms)",
                    entry.getKey(), (stallCheckNanos - last) / 1_000_000);
            }
        }

        // Receive-path telemetry (~5 s interval).
        long now = System.nanoTime();
        long elapsed = now - telemetryStart;
        // Counters cover the whole window since the last report. For example, 150 frames received
        // in 5.0 s is reported as recv=30.0fps.
        if (elapsed >= 5_000_000_000L) {
            double secs = (double) elapsed / 1e9;
            double recvFps = (double) framesReceived / secs;
            double flushFps = (double) framesFlushed / secs;
            // Average upload time is uploadNanos divided by 1e6 and then by the number of frames
            // flushed. For example, 10,000,000 ns over 4 frames gives 2.50 ms. With no frames
            // flushed it reports 0.0 instead of dividing by zero.
            double avgUploadMs = framesFlushed > 0
                ? (uploadNanos / 1e6 / framesFlushed) : 0.0;
            // Audio mixer + FFI queue telemetry.
            AudioStreamManager audioManager = DorlaLixMedia.getAudioStreamManager();
            // The audio manager and FFI client may be absent, and each missing value is reported
            // as 0.
            int audioLines = audioManager != null ? audioManager.getActiveLineCount() : 0;
            long audioStalls = audioManager != null ? audioManager.drainStallCount() : 0;
            long maxTickMs = DorlaLixMedia.drainMaxTickMs();
            FfiClient client = DorlaLixMedia.getFfiClient();
            int ffiQueue = client != null ? client.getQueueDepth() : 0;
            // Consolidated viewer stats line: recv / flush / dropped / upload /
            // audio mixer lines / audio stall count / max tick / FFI queue.
            DorlaLixClient.LOGGER.info(
                "[DorlaLix Viewer] recv={}fps flush={}fps dropped={} avgUpload={}ms audioLines={} audioStalls={} maxTickMs={} ffiQueue={}",
                String.format("%.1f", recvFps),
                String.format("%.1f", flushFps),
                framesDropped,
                String.format("%.2f", avgUploadMs),
                audioLines,
                audioStalls,
                maxTickMs,
                ffiQueue);
            // All window counters are reset together, so the next report again covers only its own
            // interval.
            telemetryStart = now;
            framesReceived = 0;
            framesFlushed = 0;
            framesDropped = 0;
            uploadNanos = 0;
        }
    }

    // ---- Helpers ------------------------------------------------------------

    private static String buildTrackId(String participantIdentity, String trackName) {
        return TrackIds.fromPublishedName(participantIdentity, trackName);
    }

    /**
     * Safe to call when no frame is queued. A frame without a handle is simply removed from the
     * map.
     */
    private void dropPendingFrame(String trackId) {
        PendingFrame frame = pendingFrames.remove(trackId);
        if (frame != null && frame.bufferHandleId() >= 0) {
            ffiClient.dropHandle(frame.bufferHandleId());
        }
    }

    @Override
    public void onRoomEvent(RoomProto.RoomEvent event) {
        if (event.hasTrackSubscribed()) {
            RoomProto.TrackSubscribed sub = event.getTrackSubscribed();
            onTrackSubscribed(sub.getParticipantIdentity(), sub.getTrack());
        } else if (event.hasTrackUnsubscribed()) {
            RoomProto.TrackUnsubscribed unsub = event.getTrackUnsubscribed();
            onTrackUnsubscribed(unsub.getParticipantIdentity(), unsub.getTrackSid());
        } else if (event.hasTrackPublished()) {
            RoomProto.TrackPublished pub = event.getTrackPublished();
            TrackProto.TrackPublicationInfo info = pub.getPublication().getInfo();
            DorlaLixClient.LOGGER.info("Track published by {}: {} (sid={}, source={})",
                pub.getParticipantIdentity(), info.getName(), info.getSid(), info.getSource());
            if (info.getKind() == TrackProto.TrackKind.KIND_VIDEO) {
                videoPublications.computeIfAbsent(pub.getParticipantIdentity(), k -> new ConcurrentHashMap<>())
                    .put(info.getSid(), pub.getPublication().getHandle().getId());
            }
        } else if (event.hasTrackUnpublished()) {
            RoomProto.TrackUnpublished unpub = event.getTrackUnpublished();
            DorlaLixClient.LOGGER.info("Track unpublished by {}: sid={}",
                unpub.getParticipantIdentity(), unpub.getPublicationSid());
            Map<String, Long> published = videoPublications.get(unpub.getParticipantIdentity());
            if (published != null) {
                published.remove(unpub.getPublicationSid());
            }
        }
    }

    /** The publication handles of a participant's remote video tracks. */
    public Collection<Long> videoPublicationHandles(String participantIdentity) {
        return videoPublications.getOrDefault(participantIdentity, Map.of()).values();
    }

    public void cleanup() {
        // Each queued frame is removed and its buffer handle dropped, so a frame arriving meanwhile
        // is never cleared unreleased. Stream handles in the registry are not dropped by this method.
        for (String trackId : pendingFrames.keySet()) {
            dropPendingFrame(trackId);
        }
        streamToTrackId.clear();
        sidToTrackId.clear();
        trackStates.clear();
        lastFrameNanos.clear();
        videoPublications.clear();
    }
}
