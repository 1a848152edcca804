package com.dorlalix.client;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Client-side looping playback of the "supporter" audio.
 * <p>
 * The sound {@code dorlalix:support_theme} is played locally as a looping
 * {@link SimpleSoundInstance}; game music is silenced while it is active.
 */
public final class SupportAudio {

    /**
     * The last instance started by play, or null after stop. It is used to detect whether playback
     * is already running and to stop exactly that sound.
     */
    private static SoundInstance activeInstance = null;
    private static Identifier cachedId = null;

    private SupportAudio() {}

    /**
     * Start looping the supporter audio. Idempotent: calling it while the
     * instance is already playing is a no-op.
     */
    public static void play() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;

        // If the instance ended, for example after the sound engine reset, a new one is created
        // instead of returning early.
        if (activeInstance != null && mc.getSoundManager().isActive(activeInstance)) {
            return; // already playing
        }
        if (cachedId == null) {
            cachedId = DorlaLixVersionAdapter.INSTANCE
                    .createId("dorlalix", "support_theme");
        }

        // MASTER source, so the music volume slider does not mute it.
        SimpleSoundInstance instance = new SimpleSoundInstance(
                cachedId,
                SoundSource.MASTER,
                0.6f,  // volume
                1.0f,  // pitch
                RandomSource.create(),
                true,  // looping
                0,     // tick delay
                SoundInstance.Attenuation.NONE, // play at full volume regardless of distance
                0.0,   // x
                0.0,   // y
                0.0,   // z
                true   // relative
        );
        // Music is stopped before playback begins, and tick keeps stopping it because the game may
        // start new music tracks later.
        silenceGameMusic(mc);
        mc.getSoundManager().play(instance);
        activeInstance = instance;
    }

    /**
     * Called from the client tick loop; keeps game music silenced while the
     * supporter audio is active.
     */
    public static void tick() {
        if (activeInstance == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            silenceGameMusic(mc);
        }
    }

    /**
     * Stops any in-flight {@link SoundSource#MUSIC} so the supporter instance is
     * not mixed with background music.
     */
    private static void silenceGameMusic(Minecraft mc) {
        // A null sound id stops every sound in the MUSIC category.
        mc.getSoundManager().stop(null, SoundSource.MUSIC);
    }

    /**
     * Stop the supporter audio loop. Safe to call when nothing is playing.
     */
    public static void stop() {
        if (activeInstance == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            mc.getSoundManager().stop(activeInstance);
        }
        // Cleared even without a Minecraft instance, so tick stops silencing music.
        activeInstance = null;
    }
}
