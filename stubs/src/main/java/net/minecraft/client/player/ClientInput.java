// Stand-in for the host (the local player's movement input): the key presses of this tick, rebuilt
// from the held movement keys at the start of every client tick.
package net.minecraft.client.player;

public class ClientInput {

    /** The movement keys held this tick. */
    public record KeyPresses(boolean forward, boolean backward, boolean left, boolean right,
                             boolean jump, boolean shift, boolean sprint) {
        public static final KeyPresses EMPTY = new KeyPresses(false, false, false, false, false, false, false);
    }

    public KeyPresses keyPresses = KeyPresses.EMPTY;

    /** Rebuilds the presses from the held keys. */
    public void tick(KeyPresses held) {
        keyPresses = held;
    }
}
