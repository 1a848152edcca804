// Stand-in for the host (Blaze3D platform helpers): the headless client has no desktop, so opening a
// link only prints it.
package com.mojang.blaze3d;

import java.net.URI;

public final class Blaze3D {
    private Blaze3D() {}

    /** Prints the link the mod asked to open; a headless host has no browser to hand it to. */
    public static void openUri(URI uri) {
        System.out.println("[browser] open " + uri);
    }
}
