package com.dorlalix.client.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * {@link AudioSink} on a JDK {@link SourceDataLine}. Writes block while the line's buffer is full,
 * which paces a producer at the playback rate; {@link #available()} is the free space of that
 * buffer, for producers that must not block.
 */
public final class JavaSoundAudioSink implements AudioSink {

    private final SourceDataLine line;
    private volatile boolean closed;

    /** Wraps a line that the caller has opened and started. */
    public JavaSoundAudioSink(SourceDataLine line) {
        this.line = line;
    }

    /**
     * Opens and starts the default output for signed 16-bit little-endian PCM.
     *
     * @param bufferBytes the line buffer, which bounds the latency a non-blocking producer adds
     */
    public static JavaSoundAudioSink openDefault(int rate, int channels, int bufferBytes) throws Exception {
        AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
        SourceDataLine line = AudioSystem.getSourceDataLine(format);
        line.open(format, bufferBytes);
        line.start();
        return new JavaSoundAudioSink(line);
    }

    @Override
    public int available() {
        return closed ? 0 : line.available();
    }

    @Override
    public void write(byte[] pcm, int off, int len) {
        if (closed || len <= 0) return;
        line.write(pcm, off, len);
    }

    @Override
    public void flush() {
        line.flush();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        line.stop();
        line.close();
    }
}
