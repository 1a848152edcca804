package com.dorlalix.client.livekit;

import com.dorlalix.client.DorlaLixClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;

/**
 * Named FFI handles of the media layer, e.g. {@code screen-video-source}, {@code mic-audio-track},
 * {@code audio-stream-<sid>} or {@code video-stream-<trackId>}.
 *
 * <p>Every handle the FFI hands out must be dropped exactly once, or the native object behind it
 * leaks. The registry keeps the rules in one place:
 * <ul>
 *   <li>{@link #get} answers 0 for an absent key; 0 is never a live handle, so it is never
 *       stored.</li>
 *   <li>{@link #register} over a key that holds a different handle drops the replaced one:
 *       nothing else refers to it once the name points elsewhere.</li>
 *   <li>{@link #remove} hands the handle back without dropping it (the caller drops it, or gives
 *       it on); {@link #removeAndDrop} drops it through the FFI.</li>
 * </ul>
 * Thread-safe: the capture thread, the tick and the UI threads all use it.
 */
public final class HandleRegistry {

    /** What a handle refers to; kept for the log lines. */
    public enum HandleType {
        VIDEO_SOURCE,
        AUDIO_SOURCE,
        TRACK,
        TRACK_PUBLICATION,
        VIDEO_STREAM,
        AUDIO_STREAM,
        ROOM,
        PARTICIPANT
    }

    private record Entry(long handle, HandleType type) {}

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /** Drops one handle in the FFI. */
    private final LongConsumer dropper;

    public HandleRegistry() {
        // Looked up on every drop: after FfiClient.dispose() there is no library left to tell,
        // and the handles died with it.
        this(handle -> {
            FfiClient client = FfiClient.get();
            if (client != null) {
                client.dropHandle(handle);
            }
        });
    }

    HandleRegistry(LongConsumer dropper) {
        this.dropper = dropper;
    }

    public void register(String key, long handle, HandleType type) {
        if (handle == 0) {
            DorlaLixClient.LOGGER.warn("Ignoring null {} handle for {}", type, key);
            return;
        }
        Entry old = entries.put(key, new Entry(handle, type));
        if (old != null && old.handle() != handle) {
            DorlaLixClient.LOGGER.debug("{} now holds {} — dropping the replaced {} {}",
                key, handle, old.type(), old.handle());
            dropper.accept(old.handle());
        }
    }

    /** @return the handle registered under key, or 0 if none is */
    public long get(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.handle() : 0L;
    }

    /**
     * Forgets the handle without dropping it.
     *
     * @return the handle, or 0 if none was registered
     */
    public long remove(String key) {
        Entry entry = entries.remove(key);
        return entry != null ? entry.handle() : 0L;
    }

    /** Forgets the handle and drops it in the FFI; does nothing for an absent key. */
    public void removeAndDrop(String key) {
        Entry entry = entries.remove(key);
        if (entry != null) {
            dropper.accept(entry.handle());
        }
    }
}
