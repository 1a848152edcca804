// Stand-in for Minecraft's HoverEvent: what hovering a piece of chat text shows. Only a text
// tooltip is used.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
