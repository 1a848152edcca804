package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio capture through the JDK sound API ({@link TargetDataLine}), the fallback where no native
 * audio back-end is present: on Linux for both desktop audio and the mic, on Windows for the mic
 * ({@link WindowsMicCapture}). It records an input device (the JDK has no loopback, so "desktop
 * audio" through it is whatever input the system routes, e.g. a monitor source), reads signed
 * 16-bit little-endian PCM and hands it on as interleaved float32 little-endian, the format
 * {@link AudioCapture#drainPcmBuffer()} promises.
 *
 * <p>Device ids are JDK mixer names; {@link #start(String)} with an unknown or empty id records
 * from the system default input.
 */
public class JavaSoundAudioCapture implements AudioCapture {

    private static final int MAX_BUFFER_CHUNKS = 50;
    /** Formats tried in order: the voice path's 48 kHz first, then the common fallbacks. */
    private static final float[] RATES = {48_000f, 44_100f};
    private static final int[] CHANNELS = {2, 1};

    private volatile boolean running;
    private Thread pumpThread;
    private TargetDataLine line;
    private final PcmChunkRing ring = new PcmChunkRing(MAX_BUFFER_CHUNKS);
    private volatile int sampleRate = 48_000;
    private volatile int channels = 2;
    private volatile String targetDeviceId = "";

    @Override
    public void start(String deviceId) {
        targetDeviceId = deviceId == null ? "" : deviceId;
        start();
    }

    @Override
    public void start() {
        if (running) stop();
        Mixer.Info mixer = findInputMixer(targetDeviceId);
        TargetDataLine opened = null;
        AudioFormat format = null;
        for (float rate : RATES) {
            for (int ch : CHANNELS) {
                AudioFormat f = new AudioFormat(rate, 16, ch, true, false);
                try {
                    TargetDataLine l = mixer != null
                            ? (TargetDataLine) AudioSystem.getMixer(mixer).getLine(new DataLine.Info(TargetDataLine.class, f))
                            : AudioSystem.getTargetDataLine(f);
                    // About 100 ms of buffer keeps latency low without overruns between reads.
                    l.open(f, (int) (rate / 10) * ch * 2);
                    opened = l;
                    format = f;
                    break;
                } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
                    DorlaLixClient.LOGGER.debug("[JavaSoundCapture] {} unavailable: {}", f, e.getMessage());
                }
            }
            if (opened != null) break;
        }
        if (opened == null) {
            DorlaLixClient.LOGGER.warn("[JavaSoundCapture] no input line could be opened (device '{}')", targetDeviceId);
            return;
        }
        line = opened;
        sampleRate = (int) format.getSampleRate();
        channels = format.getChannels();
        line.start();
        running = true;
        pumpThread = PumpThreads.start(this::pumpLoop, "DorlaLix-JavaSoundCapture");
        DorlaLixClient.LOGGER.info("[JavaSoundCapture] capture started ({} Hz, {} ch, device '{}')",
                sampleRate, channels, mixer != null ? mixer.getName() : "default");
    }

    /** The input mixer named {@code id}, or null for the default input. */
    private static Mixer.Info findInputMixer(String id) {
        if (id == null || id.isEmpty()) return null;
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (info.getName().equals(id) && hasInput(info)) return info;
        }
        DorlaLixClient.LOGGER.warn("[JavaSoundCapture] device '{}' not found, using the default input", id);
        return null;
    }

    private static boolean hasInput(Mixer.Info info) {
        try {
            return AudioSystem.getMixer(info).isLineSupported(new DataLine.Info(TargetDataLine.class, null));
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public MicDevice[] enumerateMicDevices() {
        List<MicDevice> out = new ArrayList<>();
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (hasInput(info)) out.add(new MicDevice(out.size(), info.getName(), info.getName()));
        }
        return out.toArray(new MicDevice[0]);
    }

    private void pumpLoop() {
        TargetDataLine l = line;
        int frameBytes = channels * 2;
        // 20 ms per read, in whole frames.
        byte[] buf = new byte[Math.max(frameBytes, sampleRate / 50 * frameBytes)];
        while (running) {
            int n = l.read(buf, 0, buf.length);
            if (n <= 0) {
                if (!l.isOpen()) break;
                continue;
            }
            ring.add(s16ToFloat32(buf, n - n % 2));
        }
    }

    /** Signed 16-bit LE to float32 LE in [-1, 1). */
    static byte[] s16ToFloat32(byte[] s16, int length) {
        int samples = length / 2;
        ByteBuffer in = ByteBuffer.wrap(s16, 0, samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.allocate(samples * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) out.putFloat(in.getShort() / 32768f);
        return out.array();
    }

    @Override
    public void stop() {
        boolean wasRunning = running;
        running = false;
        TargetDataLine l = line;
        if (l != null) {
            // Stopping and closing the line releases a read blocked in the pump.
            l.stop();
            l.close();
            line = null;
        }
        PumpThreads.join(pumpThread, 2000);
        pumpThread = null;
        ring.clear();
        if (wasRunning) DorlaLixClient.LOGGER.info("[JavaSoundCapture] capture stopped");
    }

    @Override
    public byte[] drainPcmBuffer() {
        return ring.drain();
    }

    @Override public int getSampleRate() { return sampleRate; }
    @Override public int getChannels() { return channels; }
    @Override public boolean isRunning() { return running; }
}
