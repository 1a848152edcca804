package com.dorlalix.client.capture;

import com.sun.jna.Memory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Linux microphone capture through the native library's PipeWire/PulseAudio back-end, with device
 * selection. Chosen by {@link CaptureFactory} when the library reports a mic backend
 * ({@code mic_get_backend() != 0}).
 */
public class PipeWireMicCapture extends PumpedAudioCapture {

    public PipeWireMicCapture() {
        super("PipeWireMic", 1);
    }

    @Override boolean libraryAvailable() { return LinuxNativeLib.available(); }
    @Override String libraryError() { return LinuxNativeLib.loadError(); }
    @Override int nativeStart(String deviceId) { return LinuxNativeLib.get().dorlalix_mic_start(deviceId); }
    @Override void nativeStop() { LinuxNativeLib.get().dorlalix_mic_stop(); }
    @Override int nativeDrain(Memory buffer, int length) { return LinuxNativeLib.get().dorlalix_mic_drain(buffer, length); }
    @Override int nativeSampleRate() { return LinuxNativeLib.get().dorlalix_mic_get_sample_rate(); }
    @Override int nativeChannels() { return LinuxNativeLib.get().dorlalix_mic_get_channels(); }

    @Override
    public MicDevice[] enumerateMicDevices() {
        if (!LinuxNativeLib.available()) return new MicDevice[0];
        LinuxNativeLib lib = LinuxNativeLib.get();
        int count = lib.dorlalix_mic_get_device_count();
        if (count <= 0) return new MicDevice[0];
        byte[] name = new byte[256];
        byte[] id = new byte[256];
        List<MicDevice> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Arrays.fill(name, (byte) 0);
            Arrays.fill(id, (byte) 0);
            // On Linux the name buffer comes first (macOS puts the id first).
            if (lib.dorlalix_mic_get_device_info(i, name, name.length, id, id.length) != 0) continue;
            String devId = cstr(id);
            if (devId.isEmpty()) continue;
            String devName = cstr(name);
            out.add(new MicDevice(out.size(), devName.isEmpty() ? devId : devName, devId));
        }
        return out.toArray(new MicDevice[0]);
    }

    private static String cstr(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }
}
