// Stand-in for the host (HUD visibility, F1): whether the in-game overlay layers are drawn.
package net.minecraft.client.gui;

public final class Hud {
    private volatile boolean hidden;

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
