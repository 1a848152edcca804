// Stand-in for the host (frame timing handed to GUI layers).
package net.minecraft.client;

public interface DeltaTracker {
    /** A tracker at the start of a tick (partial tick 0), as the headless frame uses. */
    DeltaTracker ZERO = of(0.0F);
    DeltaTracker ONE = of(1.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    static DeltaTracker of(float partialTick) {
        return new DeltaTracker() {
            @Override
            public float getGameTimeDeltaTicks() {
                return 1.0F;
            }

            @Override
            public float getGameTimeDeltaPartialTick(boolean runsNormally) {
                return partialTick;
            }

            @Override
            public float getRealtimeDeltaTicks() {
                return 1.0F;
            }
        };
    }
}
