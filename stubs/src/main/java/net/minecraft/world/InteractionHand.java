// Stand-in for the host: which hand a player uses for an interaction.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
