package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import livekit.proto.RoomProto;

/**
 * Hands each room event to every listener, in the order they were added. The tick dispatches the
 * FFI's room events; {@link LiveKitClient} also dispatches the participants found at connect time
 * and the local leave, possibly from another thread, hence the copy-on-write list.
 */
public final class RoomEventDispatcher {

    public interface RoomEventListener {
        void onRoomEvent(RoomProto.RoomEvent event);
    }

    private final List<RoomEventListener> listeners = new CopyOnWriteArrayList<>();

    public RoomEventDispatcher() {
    }

    public void addListener(RoomEventListener listener) {
        listeners.add(listener);
    }

    public void dispatch(RoomProto.RoomEvent event) {
        for (RoomEventListener listener : listeners) {
            // One failing listener must not keep the event from the others (a video fault must
            // not stop audio subscriptions, for instance).
            try {
                listener.onRoomEvent(event);
            } catch (RuntimeException e) {
                DorlaLixClient.LOGGER.error("Room event listener {} failed on {}",
                    listener.getClass().getSimpleName(), event.getMessageCase(), e);
            }
        }
    }

    public void clearListeners() {
        listeners.clear();
    }
}
