package com.dorlalix.proximity;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * The players currently streaming on this server, with the track types they advertise
 * ({@code camera}, {@code screen}, and the {@code nobillboard} flag).
 *
 * <p>Written on the server thread; read there and by the voice relay thread
 * ({@link #isStreaming}), so the map is concurrent and every entry is immutable.</p>
 */
public class StreamerRegistry {

    /** One streamer. trackTypes is an immutable copy of what the client advertised. */
    public record StreamerEntry(UUID uuid, ServerPlayer player, String name, List<String> trackTypes) {}

    private final Map<UUID, StreamerEntry> streamers = new ConcurrentHashMap<>();

    public StreamerRegistry() {}

    /**
     * Records a stream update. streaming=false removes the player; streaming=true adds them or
     * replaces their entry, so a changed track list (for example a screen share added to a
     * camera) is seen by the next proximity tick.
     */
    public void update(ServerPlayer player, boolean streaming, List<String> trackTypes) {
        UUID uuid = player.getUUID();
        if (!streaming) {
            streamers.remove(uuid);
            return;
        }
        List<String> types = trackTypes != null
            ? trackTypes.stream().filter(Objects::nonNull).toList() : List.of();
        streamers.put(uuid, new StreamerEntry(uuid, player, player.getName().getString(), types));
    }

    public boolean isStreaming(UUID playerUuid) {
        return playerUuid != null && streamers.containsKey(playerUuid);
    }

    public int getActiveCount() {
        return streamers.size();
    }

    /** A snapshot: later updates do not change the returned collection. */
    public Collection<StreamerEntry> getActiveStreamers() {
        return List.copyOf(streamers.values());
    }

    public void remove(UUID playerUuid) {
        if (playerUuid != null) streamers.remove(playerUuid);
    }

    /** Drops every streamer, e.g. when multi-party video stops being licensed. */
    public void clearAll() {
        streamers.clear();
    }
}
