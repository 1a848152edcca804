// Stand-in for NeoForge's client tick events, posted on NeoForge.EVENT_BUS by Minecraft.tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {}

    /** At the start of the client tick. */
    public static class Pre extends ClientTickEvent {
        public Pre() {}
    }

    /** At the end of the client tick. */
    public static class Post extends ClientTickEvent {
        public Post() {}
    }
}
