package com.dorlalix.network;

import com.dorlalix.DorlaLix;
import com.dorlalix.proximity.StreamerRegistry;

import java.util.List;
import java.util.UUID;

/**
 * Which stream tracks a player may bind to a display block. Track ids are
 * {@code <type>-<streamer uuid>} with type {@code camera} or {@code screen}.
 *
 * <p>A player may always bind their own tracks: showing your own camera or screen on a display is
 * solo capture, which is free. Another player's track may be bound only while that player is a
 * registered streamer advertising that track type; the registry accepts streamers only while
 * multi-party video is licensed, so this rule also keeps that check in force.</p>
 */
public final class DisplayBindPolicy {

    private static final String CAMERA = "camera";
    private static final String SCREEN = "screen";

    private DisplayBindPolicy() {}

    /** True when {@code player} may bind {@code trackId}; a null or malformed id is refused. */
    public static boolean mayBind(String trackId, UUID player) {
        if (trackId == null || player == null) return false;
        int dash = trackId.indexOf('-');
        if (dash <= 0) return false;
        String type = trackId.substring(0, dash);
        if (!CAMERA.equals(type) && !SCREEN.equals(type)) return false;
        UUID owner;
        try {
            owner = UUID.fromString(trackId.substring(dash + 1));
        } catch (IllegalArgumentException e) {
            return false;
        }
        // UUID.fromString accepts short forms such as "1-2-3-4-5"; requiring the canonical text
        // keeps each track id spelled one way only.
        if (!owner.toString().equals(trackId.substring(dash + 1))) return false;

        if (owner.equals(player)) return true;

        DorlaLix instance = DorlaLix.getInstance();
        if (instance == null) return false;
        StreamerRegistry registry = instance.getStreamerRegistry();
        if (registry == null) return false;
        for (StreamerRegistry.StreamerEntry entry : registry.getActiveStreamers()) {
            if (entry.uuid().equals(owner)) {
                List<String> types = entry.trackTypes();
                return types != null && types.contains(type);
            }
        }
        return false;
    }
}
