// Stand-in for the host (mouse button input event): position in GUI coordinates plus the button.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {

    public MouseButtonEvent(double x, double y, int button, int modifiers) {
        this(x, y, new MouseButtonInfo(button, modifiers));
    }

    public int button() {
        return buttonInfo.button();
    }

    public int modifiers() {
        return buttonInfo.modifiers();
    }
}
