// Stand-in for the host (camera): first person (attached) or third person (detached).
package net.minecraft.client;

public class Camera {
    private volatile boolean detached;

    public boolean isDetached() {
        return detached;
    }

    /** Host-side toggle (F5 in the game; a launcher command here). */
    public void setDetached(boolean detached) {
        this.detached = detached;
    }
}
