/*
 * Looks up the sink class by name on first use, caches its four-argument accept method, and
 * forwards web-chat lines to it by reflection. deliver becomes a no-op when the class is absent or
 * cannot be bound, so callers need not check isAvailable first.
 */
package com.dorlalix.control;

import com.dorlalix.DorlaLix;

import java.lang.reflect.Method;

import net.minecraft.server.MinecraftServer;

/**
 * Soft, reflective bridge to SoulCraft's {@code com.soulcraft.bridge.WebChatSink}.
 *
 * <p>Forwards web-chat lines to SoulCraft when it is installed, without taking a
 * compile-time dependency on SoulCraft.
 */
public final class SoulCraftWebChatBridge {
    private static final String SINK_CLASS = "com.soulcraft.bridge.WebChatSink";

    private static volatile boolean resolved;
    private static volatile boolean available;
    private static volatile Method acceptMethod;

    private SoulCraftWebChatBridge() {}

    public static boolean isAvailable() {
        ensureResolved();
        return available;
    }

    /**
     * Double-checked lock: resolution runs once, and resolved is written last so a thread that
     * reads it as true also sees available and acceptMethod. A sink class loaded after the first
     * check is never picked up.
     */
    private static void ensureResolved() {
        if (resolved) return;
        synchronized (SoulCraftWebChatBridge.class) {
            if (resolved) return;
            try {
                Class<?> sink = Class.forName(SINK_CLASS);
                acceptMethod = sink.getMethod("accept",
                    MinecraftServer.class, String.class, String.class, String.class);
                available = true;
                DorlaLix.LOGGER.info("[ControlChat] SoulCraft WebChatSink found — web chat will reach bots");
            } catch (ClassNotFoundException e) {
                available = false;
            } catch (Throwable t) {
                available = false;
                DorlaLix.LOGGER.warn("[ControlChat] WebChatSink present but unbindable: {}", t.toString());
            }
            resolved = true;
        }
    }

    /** Forward one web-chat line to SoulCraft, if installed. */
    public static void deliver(MinecraftServer server, String displayName, String sourceId, String text) {
        ensureResolved();
        if (!available || acceptMethod == null) return;
        try {
            // The null receiver invokes accept as a static method.
            acceptMethod.invoke(null, server, displayName, sourceId, text);
        } catch (Throwable t) {
            DorlaLix.LOGGER.debug("[ControlChat] WebChatSink invoke failed: {}", t.toString());
        }
    }
}
