// Stand-in for the host (mouse button + modifiers of an input event).
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
