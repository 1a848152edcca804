// Stand-in for the host (sound manager): no audio device, so it keeps the playing instances and
// prints each play and stop. A non-looping sound counts as playing for a short while (its "length"),
// then ends on a later tick; a looping one plays until stopped.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    /** Ticks a non-looping sound stays active (about two seconds). */
    static final int ONE_SHOT_TICKS = 40;

    private final Map<SoundInstance, Integer> playing = new LinkedHashMap<>();
    private boolean quietUi;

    public synchronized void play(SoundInstance sound) {
        playing.put(sound, sound.isLooping() ? -1 : ONE_SHOT_TICKS + sound.getDelay());
        if (!(quietUi && isUiClick(sound))) {
            System.out.println("[sound] play " + sound.getIdentifier() + " source=" + sourceName(sound.getSource())
                    + " volume=" + sound.getVolume() + " pitch=" + sound.getPitch()
                    + (sound.isLooping() ? " looping" : ""));
        }
    }

    public synchronized void stop(SoundInstance sound) {
        if (playing.remove(sound) != null) {
            System.out.println("[sound] stop " + sound.getIdentifier());
        }
    }

    /** Stops every playing sound matching the id (null: any) on the channel (null: any). */
    public synchronized void stop(Identifier id, SoundSource source) {
        for (SoundInstance sound : new ArrayList<>(playing.keySet())) {
            boolean idMatches = id == null || id.equals(sound.getIdentifier());
            boolean sourceMatches = source == null || source == sound.getSource();
            if (idMatches && sourceMatches) {
                stop(sound);
            }
        }
    }

    public synchronized void stop() {
        stop(null, null);
    }

    public synchronized boolean isActive(SoundInstance sound) {
        return playing.containsKey(sound);
    }

    public synchronized List<SoundInstance> playingSounds() {
        return List.copyOf(playing.keySet());
    }

    /** Counts one-shot sounds down; called by the client tick. */
    public synchronized void tick() {
        for (SoundInstance sound : new ArrayList<>(playing.keySet())) {
            int left = playing.get(sound);
            if (left < 0) {
                continue;
            }
            if (left <= 1) {
                playing.remove(sound);
            } else {
                playing.put(sound, left - 1);
            }
        }
    }

    /** Host option: do not print the UI click sound (a launcher flag for quieter logs). */
    public synchronized void setQuietUi(boolean quietUi) {
        this.quietUi = quietUi;
    }

    private static boolean isUiClick(SoundInstance sound) {
        return "ui.button.click".equals(sound.getIdentifier().getPath());
    }

    private static String sourceName(SoundSource source) {
        return source == null ? "-" : source.name().toLowerCase(java.util.Locale.ROOT);
    }
}
