// Stand-in for Minecraft's Packet: a vanilla packet that a listener of type T handles.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T listener);
}
