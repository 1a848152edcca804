package com.dorlalix.client.ui.hub;

/**
 * Completion notices delivered to the hub pages through a single registered
 * listener per result kind.
 */
public final class HubResults {
    private HubResults() {}

    /** Receives the vanity flow's outcome. */
    public interface VanityListener {
        void onVanityResult(String status, String slug, String url, String message);
    }

    /** Receives the extension request's outcome. */
    public interface ExtensionListener {
        void onExtensionResult(String status, String message);
    }

    private static VanityListener vanity;
    private static ExtensionListener extension;

    /** Registers the vanity listener, replacing any previous one. */
    public static void setVanityListener(VanityListener listener) {
        // Only one listener per kind is kept; a second page registering replaces the first
        // silently.
        vanity = listener;
    }

    /** Registers the extension listener, replacing any previous one. */
    public static void setExtensionListener(ExtensionListener listener) {
        extension = listener;
    }

    /**
     * Deregisters only if {@code listener} is still current, so an old
     * listener cannot clear its successor.
     */
    public static void clearVanityListener(VanityListener listener) {
        // Compared by identity, so only the exact registered instance can clear itself.
        if (vanity == listener) vanity = null;
    }

    /** The extension counterpart of {@link #clearVanityListener}. */
    public static void clearExtensionListener(ExtensionListener listener) {
        if (extension == listener) extension = null;
    }

    /** Passes a vanity result to the registered listener, if any. */
    public static void deliverVanity(String status, String slug, String url, String message) {
        // The field is read once into a local, so a listener cleared during delivery does not
        // cause a null call.
        VanityListener l = vanity;
        if (l != null) l.onVanityResult(status, slug, url, message);
    }

    /** Passes an extension result to the registered listener, if any. */
    public static void deliverExtension(String status, String message) {
        ExtensionListener l = extension;
        if (l != null) l.onExtensionResult(status, message);
    }
}
