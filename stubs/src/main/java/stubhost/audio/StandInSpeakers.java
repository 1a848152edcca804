// Stand-in host: the machine's audio output devices as the JDK sound API lists them. This headless
// machine has none, so a speaker picker (the Voice page's output device) had nothing to offer.
// Two output devices, each with a SourceDataLine that plays nothing: it takes the bytes at the
// format's rate (a write waits as a full device buffer would) and prints when it opens and closes.
package stubhost.audio;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class StandInSpeakers extends MixerProvider {
    private static final Device[] DEVICES = {new Device("Stand-in Speakers"), new Device("Stand-in USB Headset")};

    @Override
    public Mixer.Info[] getMixerInfo() {
        return Arrays.stream(DEVICES).map(Device::getMixerInfo).toArray(Mixer.Info[]::new);
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        for (Device device : DEVICES) {
            if (device.getMixerInfo().equals(info)) return device;
        }
        throw new IllegalArgumentException("not a stand-in device: " + info);
    }

    private static final class DeviceInfo extends Mixer.Info {
        DeviceInfo(String name) {
            super(name, "stubhost", "Stand-in output device (plays nothing)", "1");
        }
    }

    /** One output device: any number of source lines, no target lines, no controls. */
    private static final class Device implements Mixer {
        private static final Line.Info SOURCE = new DataLine.Info(SourceDataLine.class, null);
        private final Mixer.Info info;

        Device(String name) {
            this.info = new DeviceInfo(name);
        }

        @Override public Mixer.Info getMixerInfo() { return this.info; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {SOURCE}; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        @Override public boolean isLineSupported(Line.Info info) { return SOURCE.matches(info); }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("not supported by " + this.info.getName() + ": " + info);
            return new Output(this.info.getName());
        }

        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() { }
        @Override public void close() { }
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }

    /** A line that takes bytes at the format's rate and drops them. */
    private static final class Output implements SourceDataLine {
        private final String device;
        private AudioFormat format;
        private int bufferSize;
        private boolean open;
        private boolean running;
        private long framesWritten;
        /** When the device would have played everything written so far (System.nanoTime). */
        private long playedUntilNanos;

        Output(String device) {
            this.device = device;
        }

        @Override
        public synchronized void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : (int) (format.getFrameRate() * format.getFrameSize() / 2);
            this.open = true;
            this.playedUntilNanos = System.nanoTime();
            System.out.println("[audio stand-in] " + this.device + ": opened (" + format + ")");
        }

        @Override public void open(AudioFormat format) { open(format, AudioSystem.NOT_SPECIFIED); }
        @Override public void open() { open(new AudioFormat(48_000f, 16, 1, true, false)); }

        @Override
        public synchronized void close() {
            if (!this.open) return;
            this.open = false;
            this.running = false;
            System.out.println("[audio stand-in] " + this.device + ": closed after " + this.framesWritten + " frames");
        }

        @Override
        public int write(byte[] b, int off, int len) {
            int frameSize = this.format.getFrameSize();
            int whole = len - len % frameSize;
            long nanos = (long) (whole / frameSize * 1_000_000_000L / this.format.getFrameRate());
            long wait;
            synchronized (this) {
                long now = System.nanoTime();
                this.playedUntilNanos = Math.max(this.playedUntilNanos, now) + nanos;
                this.framesWritten += whole / frameSize;
                // A write returns once what is queued fits the buffer again.
                wait = this.playedUntilNanos - now - bufferNanos();
            }
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return whole;
        }

        private long bufferNanos() {
            return (long) (this.bufferSize / this.format.getFrameSize() * 1_000_000_000L / this.format.getFrameRate());
        }

        @Override
        public synchronized int available() {
            long queued = Math.max(0, this.playedUntilNanos - System.nanoTime());
            long queuedBytes = (long) (queued * this.format.getFrameRate() / 1_000_000_000L) * this.format.getFrameSize();
            return (int) Math.max(0, this.bufferSize - queuedBytes);
        }

        @Override public synchronized void drain() { }
        @Override public synchronized void flush() { this.playedUntilNanos = System.nanoTime(); }
        @Override public synchronized void start() { this.running = true; }
        @Override public synchronized void stop() { this.running = false; }
        @Override public synchronized boolean isRunning() { return this.running; }
        @Override public synchronized boolean isActive() { return this.running; }
        @Override public AudioFormat getFormat() { return this.format; }
        @Override public int getBufferSize() { return this.bufferSize; }
        @Override public int getFramePosition() { return (int) this.framesWritten; }
        @Override public long getLongFramePosition() { return this.framesWritten; }
        @Override public long getMicrosecondPosition() { return this.format == null ? 0 : (long) (this.framesWritten * 1_000_000L / this.format.getFrameRate()); }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, this.format); }
        @Override public synchronized boolean isOpen() { return this.open; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }
}
