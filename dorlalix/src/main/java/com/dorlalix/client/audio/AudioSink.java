package com.dorlalix.client.audio;

/**
 * An output for signed 16-bit little-endian PCM, interleaved, at the rate and channel count it was
 * opened with (see {@link AudioSinks#open}).
 */
public interface AudioSink {

    /**
     * Bytes that can be written now without blocking; {@link Integer#MAX_VALUE} when the sink
     * never blocks.
     */
    int available();

    /** Writes {@code len} bytes from {@code pcm[off]}; a paced sink may block until there is room. */
    void write(byte[] pcm, int off, int len);

    /** Drops or re-anchors what is queued, as the sink allows. */
    void flush();

    void close();
}
