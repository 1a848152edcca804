// Stand-in for the host: the outcome of an interaction (a right-click on a block). SUCCESS stops
// further handling, PASS lets the next handler run.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    FAIL,
    PASS;

    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
