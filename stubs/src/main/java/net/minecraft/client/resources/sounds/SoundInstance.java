// Stand-in for the host (a sound to play): which sound, on which channel, how loud, looping or not.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {

    enum Attenuation {
        NONE,
        LINEAR
    }

    Identifier getIdentifier();

    SoundSource getSource();

    boolean isLooping();

    boolean isRelative();

    int getDelay();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    Attenuation getAttenuation();
}
