// Stand-in for Minecraft's StringRepresentable: a value with a stable lower-case name (used for
// block state property values).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
