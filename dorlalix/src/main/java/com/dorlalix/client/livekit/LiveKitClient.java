package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import livekit.proto.FfiProto;
import livekit.proto.RoomProto;
import livekit.proto.TrackProto;

/**
 * The room side of the media layer: joins and leaves the LiveKit room and publishes local tracks
 * on it.
 *
 * <p>The FFI answers connect, publish and stats requests at once with an {@code async_id}; the
 * result arrives later as an FfiEvent, which {@link DorlaLixMedia} hands to the
 * {@code handle*Callback} methods on the tick thread. The callbacks given with a request are kept
 * under its async id until then. When no result comes in time, a timeout result is queued into
 * the same event stream, so callers always hear back exactly once and always on the tick thread;
 * nobody has to tick this class for it.
 *
 * <p>It also listens to the room events itself (it adds itself to the dispatcher): a room lost
 * on the server side ends the connection, and the remote participants' handles, which the mod
 * never uses, are dropped. The participants already present at connect time are dispatched as
 * participant-connected events, so listeners see everyone, and leaving the room is dispatched as
 * a disconnected event.
 */
public final class LiveKitClient implements RoomEventDispatcher.RoomEventListener {

    public interface ConnectionCallback {
        void onConnected(long roomHandle, long localParticipantHandle);

        void onError(String error);
    }

    private static final long CONNECT_TIMEOUT_MS = 20_000L;
    private static final long PUBLISH_TIMEOUT_MS = 15_000L;

    private static final String ROOM_KEY = "room";
    private static final String LOCAL_PARTICIPANT_KEY = "local-participant";

    private record PendingPublish(TrackProto.TrackSource source, BiConsumer<Long, String> onOk,
                                  Consumer<String> onErr) {}

    private final FfiClient ffiClient;
    private final HandleRegistry handles;
    private final RoomEventDispatcher dispatcher;
    private final long connectTimeoutMs;
    private final long publishTimeoutMs;

    /**
     * Guards the pending maps. A request and the recording of its async id happen under it, so a
     * result handled on another thread cannot look for the id before it is recorded.
     */
    private final Object lock = new Object();
    private final Map<Long, ConnectionCallback> pendingConnects = new HashMap<>();
    private final Map<Long, PendingPublish> pendingPublishes = new HashMap<>();
    /** Async id of the stats request in flight; an older answer is ignored. */
    private volatile long pendingStatsId;
    private volatile boolean connected;

    public LiveKitClient(FfiClient ffiClient, HandleRegistry handles, RoomEventDispatcher dispatcher) {
        this(ffiClient, handles, dispatcher, CONNECT_TIMEOUT_MS, PUBLISH_TIMEOUT_MS);
    }

    LiveKitClient(FfiClient ffiClient, HandleRegistry handles, RoomEventDispatcher dispatcher,
                  long connectTimeoutMs, long publishTimeoutMs) {
        this.ffiClient = ffiClient;
        this.handles = handles;
        this.dispatcher = dispatcher;
        this.connectTimeoutMs = connectTimeoutMs;
        this.publishTimeoutMs = publishTimeoutMs;
        dispatcher.addListener(this);
    }

    // ---- Connection ----

    /**
     * Starts joining the room. The callback is called once: at once when the request cannot be
     * sent, otherwise later from the tick.
     */
    public void connect(String url, String token, ConnectionCallback callback) {
        if (url == null || url.isEmpty() || token == null || token.isEmpty()) {
            callback.onError("no LiveKit server URL or token");
            return;
        }
        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
            .setConnect(RoomProto.ConnectRequest.newBuilder()
                .setUrl(url)
                .setToken(token)
                // Remote tracks are wanted as soon as they are published: the stream managers
                // open their streams on TrackSubscribed.
                .setOptions(RoomProto.RoomOptions.newBuilder().setAutoSubscribe(true)))
            .build();
        FfiProto.FfiResponse response;
        synchronized (lock) {
            response = ffiClient.request(request);
            if (response.hasConnect()) {
                pendingConnects.put(response.getConnect().getAsyncId(), callback);
            }
        }
        if (!response.hasConnect()) {
            callback.onError("the LiveKit FFI refused the connect request");
            return;
        }
        DorlaLixClient.LOGGER.info("Connecting to LiveKit at {}", url);
        long id = response.getConnect().getAsyncId();
        afterTimeout(connectTimeoutMs, () -> {
            if (isPending(pendingConnects, id)) {
                ffiClient.postEvent(FfiProto.FfiEvent.newBuilder()
                    .setConnect(RoomProto.ConnectCallback.newBuilder()
                        .setAsyncId(id)
                        .setError("connect timed out after " + seconds(connectTimeoutMs) + " s"))
                    .build());
            }
        });
    }

    public void handleConnectCallback(RoomProto.ConnectCallback callback) {
        ConnectionCallback pending;
        synchronized (lock) {
            pending = pendingConnects.remove(callback.getAsyncId());
        }
        if (pending == null) {
            // Given up on (timed out or disconnect() called meanwhile). If the room was joined
            // anyway, nobody would ever leave it: leave it now.
            if (callback.hasResult()) {
                DorlaLixClient.LOGGER.info("Leaving a room joined after its connect was abandoned");
                leaveAbandonedRoom(callback.getResult());
            }
            return;
        }
        if (!callback.hasResult()) {
            pending.onError(callback.hasError() ? callback.getError() : "connect answered without a room");
            return;
        }
        RoomProto.ConnectCallback.Result result = callback.getResult();
        long room = result.getRoom().getHandle().getId();
        long localParticipant = result.getLocalParticipant().getHandle().getId();
        handles.register(ROOM_KEY, room, HandleRegistry.HandleType.ROOM);
        handles.register(LOCAL_PARTICIPANT_KEY, localParticipant, HandleRegistry.HandleType.PARTICIPANT);
        connected = true;
        DorlaLixClient.LOGGER.info("LiveKit room joined ({} other participants)", result.getParticipantsCount());
        for (RoomProto.OwnedParticipant participant : result.getParticipantsList()) {
            dispatcher.dispatch(RoomProto.RoomEvent.newBuilder()
                .setRoomHandle(room)
                .setParticipantConnected(RoomProto.ParticipantConnected.newBuilder().setInfo(participant))
                .build());
        }
        pending.onConnected(room, localParticipant);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Leaves the room (or abandons a connect in flight). Callbacks still pending are dropped
     * without a call: the media layer tears its publishers down before leaving.
     */
    public void disconnect() {
        boolean wasConnected = connected;
        connected = false;
        synchronized (lock) {
            pendingConnects.clear();
            pendingPublishes.clear();
        }
        pendingStatsId = 0;
        long room = handles.get(ROOM_KEY);
        if (room != 0) {
            // The FFI's answer to the leave is not awaited; nothing depends on it.
            FfiProto.FfiResponse response = ffiClient.request(FfiProto.FfiRequest.newBuilder()
                .setDisconnect(RoomProto.DisconnectRequest.newBuilder().setRoomHandle(room))
                .build());
            if (!response.hasDisconnect()) {
                DorlaLixClient.LOGGER.warn("The LiveKit FFI refused the disconnect request");
            }
        }
        handles.removeAndDrop(LOCAL_PARTICIPANT_KEY);
        handles.removeAndDrop(ROOM_KEY);
        if (wasConnected || room != 0) {
            dispatcher.dispatch(RoomProto.RoomEvent.newBuilder()
                .setRoomHandle(room)
                .setDisconnected(RoomProto.Disconnected.newBuilder().setReason("left the room"))
                .build());
            DorlaLixClient.LOGGER.info("Left the LiveKit room");
        }
    }

    @Override
    public void onRoomEvent(RoomProto.RoomEvent event) {
        if (event.hasParticipantConnected()) {
            // Listeners read the participant's info from the event; the handle is not needed.
            ffiClient.dropHandle(event.getParticipantConnected().getInfo().getHandle().getId());
        } else if (event.hasDisconnected()) {
            long room = handles.get(ROOM_KEY);
            // Our own leave has already cleared the room; this is the server ending it.
            if (room != 0 && event.getRoomHandle() == room) {
                connected = false;
                pendingStatsId = 0;
                handles.removeAndDrop(LOCAL_PARTICIPANT_KEY);
                handles.removeAndDrop(ROOM_KEY);
                DorlaLixClient.LOGGER.warn("LiveKit room lost: {}", event.getDisconnected().getReason());
            }
        }
    }

    // ---- Publishing ----

    /**
     * Publishes a local track in the room. Exactly one of onOk(publicationHandle, sid) and
     * onErr(message) is called later, from the tick; the message contains "timed out" when the
     * FFI never answered.
     *
     * @return false if the request was not sent (not in a room, or refused); then neither
     *         callback is called
     */
    public boolean publishTrack(long trackHandle, TrackProto.TrackSource source,
                                BiConsumer<Long, String> onOk, Consumer<String> onErr) {
        long localParticipant = handles.get(LOCAL_PARTICIPANT_KEY);
        if (!connected || localParticipant == 0) {
            DorlaLixClient.LOGGER.debug("Publish of {} not sent: not in a room", source);
            return false;
        }
        FfiProto.FfiRequest request = FfiProto.FfiRequest.newBuilder()
            .setPublishTrack(RoomProto.PublishTrackRequest.newBuilder()
                .setLocalParticipantHandle(localParticipant)
                .setTrackHandle(trackHandle)
                .setOptions(RoomProto.TrackPublishOptions.newBuilder().setSource(source)))
            .build();
        long asyncId;
        synchronized (lock) {
            FfiProto.FfiResponse response = ffiClient.request(request);
            if (!response.hasPublishTrack()) {
                DorlaLixClient.LOGGER.warn("The LiveKit FFI refused the publish of {}", source);
                return false;
            }
            asyncId = response.getPublishTrack().getAsyncId();
            pendingPublishes.put(asyncId, new PendingPublish(source, onOk, onErr));
        }
        afterTimeout(publishTimeoutMs, () -> {
            if (isPending(pendingPublishes, asyncId)) {
                ffiClient.postEvent(FfiProto.FfiEvent.newBuilder()
                    .setPublishTrack(RoomProto.PublishTrackCallback.newBuilder()
                        .setAsyncId(asyncId)
                        .setError("publish of " + source + " timed out after "
                            + seconds(publishTimeoutMs) + " s without an answer"))
                    .build());
            }
        });
        return true;
    }

    public void handlePublishTrackCallback(RoomProto.PublishTrackCallback callback) {
        PendingPublish pending;
        synchronized (lock) {
            pending = pendingPublishes.remove(callback.getAsyncId());
        }
        if (pending == null) {
            // Its requester gave up (timeout or leave). A publication that came anyway would stay
            // in the room with nobody feeding it, so it is taken down again.
            if (callback.hasPublication()) {
                TrackProto.OwnedTrackPublication publication = callback.getPublication();
                DorlaLixClient.LOGGER.info("Unpublishing {} (published after its request was given up)",
                    publication.getInfo().getSid());
                unpublishTrack(publication.getInfo().getSid());
                ffiClient.dropHandle(publication.getHandle().getId());
            }
            return;
        }
        if (callback.hasPublication()) {
            TrackProto.OwnedTrackPublication publication = callback.getPublication();
            pending.onOk().accept(publication.getHandle().getId(), publication.getInfo().getSid());
        } else {
            String error = callback.hasError() ? callback.getError() : "publish answered without a publication";
            // The publishers log failures themselves, some throttled; this stays at debug.
            DorlaLixClient.LOGGER.debug("Publish of {} failed: {}", pending.source(), error);
            pending.onErr().accept(error);
        }
    }

    /** Takes a local publication out of the room; its answer is not awaited. */
    public void unpublishTrack(String sid) {
        long localParticipant = handles.get(LOCAL_PARTICIPANT_KEY);
        if (localParticipant == 0 || sid == null || sid.isEmpty()) {
            // Not in a room: nothing of ours is published.
            return;
        }
        FfiProto.FfiResponse response = ffiClient.request(FfiProto.FfiRequest.newBuilder()
            .setUnpublishTrack(RoomProto.UnpublishTrackRequest.newBuilder()
                .setLocalParticipantHandle(localParticipant)
                .setTrackSid(sid)
                // The publishers drop the track right after; it need not keep running.
                .setStopOnUnpublish(true))
            .build());
        if (!response.hasUnpublishTrack()) {
            DorlaLixClient.LOGGER.warn("The LiveKit FFI refused to unpublish {}", sid);
        }
    }

    /** Subscribes to or unsubscribes from a remote publication. */
    public void setSubscribed(long publicationHandle, boolean subscribe) {
        FfiProto.FfiResponse response = ffiClient.request(FfiProto.FfiRequest.newBuilder()
            .setSetSubscribed(TrackProto.SetSubscribedRequest.newBuilder()
                .setSubscribe(subscribe)
                .setPublicationHandle(publicationHandle))
            .build());
        if (!response.hasSetSubscribed()) {
            DorlaLixClient.LOGGER.warn("The LiveKit FFI refused setSubscribed({}) for {}", subscribe, publicationHandle);
        }
    }

    // ---- Session statistics ----

    /** Asks for the transport statistics; the answer is logged (debug). */
    public void requestSessionStats() {
        long room = handles.get(ROOM_KEY);
        if (!connected || room == 0) {
            return;
        }
        FfiProto.FfiResponse response = ffiClient.request(FfiProto.FfiRequest.newBuilder()
            .setGetSessionStats(RoomProto.GetSessionStatsRequest.newBuilder().setRoomHandle(room))
            .build());
        if (response.hasGetSessionStats()) {
            pendingStatsId = response.getGetSessionStats().getAsyncId();
        }
    }

    public void handleGetSessionStatsCallback(RoomProto.GetSessionStatsCallback callback) {
        if (callback.getAsyncId() != pendingStatsId) {
            return;
        }
        pendingStatsId = 0;
        if (!callback.hasResult()) {
            DorlaLixClient.LOGGER.debug("[LiveKit] session stats unavailable: {}", callback.getError());
            return;
        }
        RoomProto.GetSessionStatsCallback.Result result = callback.getResult();
        long sent = 0;
        for (RoomProto.RtcStats stats : result.getPublisherStatsList()) {
            sent += stats.getBytesSent();
        }
        long received = 0;
        for (RoomProto.RtcStats stats : result.getSubscriberStatsList()) {
            received += stats.getBytesReceived();
        }
        DorlaLixClient.LOGGER.debug("[LiveKit] session stats: publisher {} entries, {} bytes sent; subscriber {} entries, {} bytes received",
            result.getPublisherStatsCount(), sent, result.getSubscriberStatsCount(), received);
    }

    // ---- Helpers ----

    private boolean isPending(Map<Long, ?> pending, long asyncId) {
        synchronized (lock) {
            return pending.containsKey(asyncId);
        }
    }

    /** Leaves a room whose connect had been given up, and drops its handles. */
    private void leaveAbandonedRoom(RoomProto.ConnectCallback.Result result) {
        long room = result.getRoom().getHandle().getId();
        ffiClient.request(FfiProto.FfiRequest.newBuilder()
            .setDisconnect(RoomProto.DisconnectRequest.newBuilder().setRoomHandle(room))
            .build());
        for (RoomProto.OwnedParticipant participant : result.getParticipantsList()) {
            ffiClient.dropHandle(participant.getHandle().getId());
        }
        ffiClient.dropHandle(result.getLocalParticipant().getHandle().getId());
        ffiClient.dropHandle(room);
    }

    private static void afterTimeout(long millis, Runnable task) {
        CompletableFuture.delayedExecutor(millis, TimeUnit.MILLISECONDS).execute(task);
    }

    private static String seconds(long millis) {
        return millis % 1000 == 0 ? Long.toString(millis / 1000) : Double.toString(millis / 1000.0);
    }
}
