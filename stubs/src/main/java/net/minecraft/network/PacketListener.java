// Stand-in for Minecraft's PacketListener: the side that packets are handled by.
package net.minecraft.network;

public interface PacketListener {
}
