// Stand-in for the host (typed character event).
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {}
