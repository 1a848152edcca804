// Stand-in for Minecraft's Unit: the one value of a "nothing" result.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
