package com.dorlalix.client.capture;

import java.util.ArrayDeque;

/**
 * The bounded queue of PCM chunks between an audio back-end's pump thread and the reader of
 * {@link AudioCapture#drainPcmBuffer()}. Beyond the bound the oldest chunk is dropped, so a slow
 * reader loses the oldest audio rather than letting the queue grow. Safe between the two threads.
 */
final class PcmChunkRing {

    private final int maxChunks;
    private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();

    PcmChunkRing(int maxChunks) {
        this.maxChunks = maxChunks;
    }

    void add(byte[] chunk) {
        synchronized (chunks) {
            if (chunks.size() >= maxChunks) chunks.pollFirst();
            chunks.addLast(chunk);
        }
    }

    /** Every queued chunk joined in arrival order, then cleared; null when none is queued. */
    byte[] drain() {
        synchronized (chunks) {
            if (chunks.isEmpty()) return null;
            int total = 0;
            for (byte[] chunk : chunks) total += chunk.length;
            byte[] out = new byte[total];
            int off = 0;
            for (byte[] chunk : chunks) {
                System.arraycopy(chunk, 0, out, off, chunk.length);
                off += chunk.length;
            }
            chunks.clear();
            return out;
        }
    }

    void clear() {
        synchronized (chunks) {
            chunks.clear();
        }
    }
}
