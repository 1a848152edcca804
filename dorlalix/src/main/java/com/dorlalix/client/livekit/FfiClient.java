package com.dorlalix.client.livekit;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.JavaCvNativeLoader;
import com.dorlalix.client.capture.NativeDownloadState;
import com.dorlalix.client.capture.NativeDownloader;
import com.sun.jna.Callback;
import com.sun.jna.IntegerType;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import livekit.proto.FfiProto;

/**
 * Process-wide binding to the LiveKit FFI native library ({@code livekit_ffi} from the mod's
 * native bundle).
 *
 * <p>The library speaks protobuf: {@link #request} sends a serialized {@code FfiRequest} and gets
 * the {@code FfiResponse} bytes back behind a handle, which is dropped once they are copied.
 * Everything asynchronous (connect results, publish results, room events, decoded frames) comes
 * back through one callback on a library thread as serialized {@code FfiEvent}s; they are parsed
 * into a queue that the client tick drains with {@link #pollEvents}, so all event handling runs
 * on the tick thread.
 *
 * <p>Thread-safe: the capture threads, the tick and the UI thread all send requests.
 */
public class FfiClient {

    /** The library's four C entry points. */
    interface LiveKitFfi extends Library {

        /** {@code void (*)(const uint8_t *data, size_t len)}: one serialized FfiEvent. */
        interface EventCallback extends Callback {
            void invoke(Pointer data, SizeT len);
        }

        void livekit_ffi_initialize(EventCallback callback, boolean captureLogs, String sdk, String sdkVersion);

        /** Returns the handle that owns the reply bytes written to resPtr/resLen. */
        long livekit_ffi_request(byte[] data, SizeT len, Pointer resPtr, Pointer resLen);

        /** C {@code bool}: one byte. */
        byte livekit_ffi_drop_handle(long handle);

        void livekit_ffi_dispose();
    }

    /** C {@code size_t}. */
    public static final class SizeT extends IntegerType {
        public SizeT() {
            this(0);
        }

        public SizeT(long value) {
            super(Native.SIZE_T_SIZE, value, true);
        }
    }

    /** The SDK name the library is told at initialization. */
    private static final String SDK_NAME = "dorlalix";

    /** Written under the class lock, read without it. */
    private static volatile FfiClient instance;

    private final LiveKitFfi library;
    /** Strong reference: JNA keeps only a weak one, and a collected callback crashes the library. */
    private final LiveKitFfi.EventCallback eventCallback = this::onEvent;
    private final LinkedBlockingQueue<FfiProto.FfiEvent> events = new LinkedBlockingQueue<>();
    /**
     * Requests and drops hold the read lock; dispose takes the write lock, so the library is
     * never torn down under a call in flight.
     */
    private final ReadWriteLock lifecycle = new ReentrantReadWriteLock();
    private boolean disposed;

    FfiClient(LiveKitFfi library) {
        this.library = library;
    }

    /**
     * Loads the library and registers the event callback. Safe to call again; a failed load is
     * tried again on the next call.
     *
     * @return true if the library is ready
     */
    public static synchronized boolean initialize() {
        if (instance != null) {
            return true;
        }
        try {
            prepareNativeBundle();
            LiveKitFfi library = Native.load("livekit_ffi", LiveKitFfi.class);
            FfiClient client = new FfiClient(library);
            // No log forwarding: the protocol carries no log events the mod would read.
            library.livekit_ffi_initialize(client.eventCallback, false, SDK_NAME, DorlaLixConstants.MOD_VERSION);
            instance = client;
            DorlaLixClient.LOGGER.info("LiveKit FFI library loaded");
            return true;
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("LiveKit FFI library not available: {}", t.toString());
            return false;
        }
    }

    /** @return the initialized client, or null before initialize() or after dispose() */
    public static FfiClient get() {
        return instance;
    }

    /** Shuts the library down; queued events and every handle it gave out are gone. */
    public static void dispose() {
        FfiClient client;
        synchronized (FfiClient.class) {
            client = instance;
            instance = null;
        }
        if (client != null) {
            client.shutdown();
        }
    }

    /**
     * The library ships in the mod's native bundle: it is unpacked to the cache and its
     * directory put on {@code jna.library.path} before loading, as for the capture library.
     * Without a bundle JNA still searches its usual path, so a library placed there (or named
     * by {@code jna.library.path} on the command line) is found too.
     */
    private static void prepareNativeBundle() {
        String version = NativeDownloadState.getBundleVersion();
        if (version == null) {
            version = DorlaLixConstants.MOD_VERSION;
        }
        try {
            NativeDownloader.extractToCache(version);
            JavaCvNativeLoader.primeJnaLibraryPath(version);
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("Native bundle {} not prepared for LiveKit: {}", version, t.toString());
        }
    }

    /**
     * Sends one request.
     *
     * @return the reply; an empty FfiResponse (no case set) when the library is gone, refused
     *         the request or answered with unreadable bytes, so callers only test {@code hasX()}
     */
    public FfiProto.FfiResponse request(FfiProto.FfiRequest request) {
        byte[] data = request.toByteArray();
        lifecycle.readLock().lock();
        try {
            if (disposed) {
                return FfiProto.FfiResponse.getDefaultInstance();
            }
            try (Memory resPtr = new Memory(Native.POINTER_SIZE);
                 Memory resLen = new Memory(Native.SIZE_T_SIZE)) {
                resPtr.setPointer(0, null);
                resLen.clear();
                long handle = library.livekit_ffi_request(data, new SizeT(data.length), resPtr, resLen);
                try {
                    Pointer reply = resPtr.getPointer(0);
                    long length = Native.SIZE_T_SIZE == 8 ? resLen.getLong(0) : resLen.getInt(0) & 0xFFFFFFFFL;
                    if (reply == null || length <= 0) {
                        return FfiProto.FfiResponse.getDefaultInstance();
                    }
                    return FfiProto.FfiResponse.parseFrom(reply.getByteArray(0, (int) length));
                } finally {
                    // The reply bytes live as long as their handle; they were copied above.
                    if (handle != 0) {
                        library.livekit_ffi_drop_handle(handle);
                    }
                }
            }
        } catch (Throwable e) {
            DorlaLixClient.LOGGER.debug("LiveKit FFI request {} failed: {}", request.getMessageCase(), e.toString());
            return FfiProto.FfiResponse.getDefaultInstance();
        } finally {
            lifecycle.readLock().unlock();
        }
    }

    /** Releases one handle the library gave out; 0 and calls after dispose are ignored. */
    public void dropHandle(long handle) {
        if (handle == 0) {
            return;
        }
        lifecycle.readLock().lock();
        try {
            if (!disposed && library.livekit_ffi_drop_handle(handle) == 0) {
                DorlaLixClient.LOGGER.debug("LiveKit FFI handle {} was not live", handle);
            }
        } finally {
            lifecycle.readLock().unlock();
        }
    }

    /** Takes every event queued since the last call, oldest first. */
    public List<FfiProto.FfiEvent> pollEvents() {
        List<FfiProto.FfiEvent> drained = new ArrayList<>(events.size());
        events.drainTo(drained);
        return drained;
    }

    /** Events waiting for the next poll (viewer telemetry). */
    public int getQueueDepth() {
        return events.size();
    }

    /**
     * Queues an event produced on the Java side, so it is handled on the tick thread in order
     * with the library's own events (LiveKitClient's timeouts use it).
     */
    void postEvent(FfiProto.FfiEvent event) {
        events.add(event);
    }

    /** Runs on a library thread: copy, parse, queue. Nothing may be thrown back into native code. */
    private void onEvent(Pointer data, SizeT len) {
        try {
            long length = len.longValue();
            byte[] bytes = length > 0 ? data.getByteArray(0, (int) length) : new byte[0];
            events.add(FfiProto.FfiEvent.parseFrom(bytes));
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("Unreadable LiveKit FFI event: {}", t.toString());
        }
    }

    private void shutdown() {
        lifecycle.writeLock().lock();
        try {
            if (disposed) {
                return;
            }
            disposed = true;
            library.livekit_ffi_dispose();
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("LiveKit FFI dispose failed: {}", t.toString());
        } finally {
            lifecycle.writeLock().unlock();
        }
        // Events still queued refer to handles that no longer exist.
        events.clear();
        DorlaLixClient.LOGGER.info("LiveKit FFI library disposed");
    }
}
