// Stand-in for Minecraft's ClickEvent: what clicking a piece of chat text does. Only opening a
// link is used.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {
    }
}
