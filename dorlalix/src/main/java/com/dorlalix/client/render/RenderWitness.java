/*
 * A volatile flag for whether anything was drawn; markDrawn sets it and reset clears it.
 */
package com.dorlalix.client.render;

public final class RenderWitness {

    private static volatile boolean drawnThisSession = false;

    private RenderWitness() {}

    public static void markDrawn() { drawnThisSession = true; }

    public static boolean drawnThisSession() { return drawnThisSession; }

    public static void reset() { drawnThisSession = false; }
}
