package com.dorlalix.client.capture;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio output devices of the JDK sound API: every mixer that offers a {@link SourceDataLine}.
 * A device's id is its mixer name, which stays the same across restarts while the device is
 * plugged in, so it can be saved in the config.
 */
public final class SpeakerDevices {

    private SpeakerDevices() {
    }

    /** The output devices, indexed from 0 in JDK order. */
    public static SpeakerDevice[] enumerate() {
        List<SpeakerDevice> out = new ArrayList<>();
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (hasOutput(info)) out.add(new SpeakerDevice(out.size(), info.getName(), info.getName()));
        }
        return out.toArray(new SpeakerDevice[0]);
    }

    /**
     * The output mixer saved as {@code mixerId}, or null for the default output: an empty or null
     * id, or a device that is no longer there.
     */
    public static Mixer.Info findMixerInfo(String mixerId) {
        if (mixerId == null || mixerId.isEmpty()) return null;
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (info.getName().equals(mixerId) && hasOutput(info)) return info;
        }
        return null;
    }

    private static boolean hasOutput(Mixer.Info info) {
        try {
            return AudioSystem.getMixer(info).isLineSupported(new DataLine.Info(SourceDataLine.class, null));
        } catch (RuntimeException e) {
            return false;
        }
    }
}
