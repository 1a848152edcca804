package com.dorlalix.proximity;

import com.dorlalix.loader.DorlaLixLoaderAdapter;
import com.dorlalix.network.DorlaLixNetworking;
import com.dorlalix.network.payloads.ViewersS2C;
import com.dorlalix.network.payloads.VisibilityS2C;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tracks proximity between streamers and viewers each tick. Sends
 * {@link VisibilityS2C} when a viewer enters/leaves range of a streamer and
 * {@link ViewersS2C} when the list of viewers near a streamer changes.
 *
 * <p>The range is given in blocks; we square it here and compare against
 * {@code entity.distanceToSqr(other)} directly so the inner loop avoids a
 * per-pair {@code Math.sqrt}.</p>
 */
public class ProximityTracker {

    private final StreamerRegistry streamerRegistry;
    /**
     * Stored squared so it can be compared against distanceToSqr directly, e.g. a range of 32
     * blocks gives 1024. The int product overflows for ranges above 46340.
     */
    private final int rangeSq;

    /** Track which streamers each viewer is currently near (by streamer UUID). */
    private final Map<UUID, Set<UUID>> visibilityMap = new HashMap<>();

    /** Track which track types each viewer sees for each nearby streamer. */
    private final Map<UUID, Map<UUID, List<String>>> viewerTrackTypes = new HashMap<>();

    /** Last viewer list sent to each streamer (by streamer UUID). */
    private final Map<UUID, List<String>> previousViewerNames = new HashMap<>();

    /** Volatile counter updated during tick(), may be read from another thread. */
    private volatile int streamersWithViewers = 0;

    /**
     * Volatile voice-chat snapshots updated every tick so they can be read
     * from other threads without touching vanilla state directly. Both maps
     * are replaced (never mutated in place) so a reader sees a consistent
     * snapshot.
     */
    private volatile Map<UUID, Set<UUID>> proximitySnapshot = Map.of();
    /**
     * Each array is {x, y, z} as floats, narrowed from the player's double coordinates.
     */
    private volatile Map<UUID, float[]> positionSnapshot = Map.of();

    public ProximityTracker(StreamerRegistry streamerRegistry, int range) {
        this.streamerRegistry = streamerRegistry;
        // Squared once here rather than square-rooting each distance in the per-pair checks.
        this.rangeSq = range * range;
    }

    /**
     * Called every server tick. Compares viewer positions to streamer positions
     * and sends visibility/viewers packets for any state changes.
     */
    public void tick(MinecraftServer server) {
        // Refresh voice-chat proximity + position snapshots BEFORE the early
        // return, so voice keeps working for non-streamer pairs even when no
        // one is currently streaming.
        updateVoiceSnapshots(server);

        // The streamers collection is scanned linearly by findStreamer for every lookup, so cost
        // grows with streamers times players.
        Collection<StreamerRegistry.StreamerEntry> streamers = streamerRegistry.getActiveStreamers();

        // With no active streamers, every remembered visibility is torn down in one pass. The
        // three maps are cleared only if visibilityMap held something.
        if (streamers.isEmpty()) {
            // Send "not visible" to anyone who was previously near a streamer
            if (!visibilityMap.isEmpty()) {
                for (var entry : visibilityMap.entrySet()) {
                    ServerPlayer viewer = server.getPlayerList().getPlayer(entry.getKey());
                    // A viewer who has logged out gets no packet, but their entry is still dropped
                    // by the clear below.
                    if (viewer == null) continue;
                    for (UUID streamerUuid : entry.getValue()) {
                        // The name is "Unknown" and the track list is empty because no streamer
                        // entry is left to look them up from.
                        DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(viewer, new VisibilityS2C(streamerUuid, "Unknown", false, List.of()));
                    }
                }
                visibilityMap.clear();
                viewerTrackTypes.clear();
                previousViewerNames.clear();
            }
            streamersWithViewers = 0;
            return;
        }

        // Build a map of streamer UUID -> list of viewer names near them
        Map<UUID, List<String>> viewerMap = new HashMap<>();
        for (StreamerRegistry.StreamerEntry streamer : streamers) {
            // Every active streamer gets a list, even an empty one. An empty list is how a
            // streamer whose last viewer left gets an empty ViewersS2C.
            viewerMap.put(streamer.uuid(), new ArrayList<>());
        }

        // Check each player against each streamer
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            Set<UUID> nowVisible = new HashSet<>();

            for (StreamerRegistry.StreamerEntry streamer : streamers) {
                // Don't track self-visibility
                if (streamer.uuid().equals(viewer.getUUID())) continue;

                // Same dimension and within range
                if (streamer.player().level() != viewer.level()) continue;
                double distSq = streamer.player().distanceToSqr(viewer);

                // The range check is inclusive, so a viewer exactly at range counts as visible.
                if (distSq <= rangeSq) {
                    nowVisible.add(streamer.uuid());
                    // Viewers near a streamer are added to the viewer list
                    List<String> viewers = viewerMap.get(streamer.uuid());
                    if (viewers != null) {
                        viewers.add(viewer.getName().getString());
                    }
                }
            }

            Set<UUID> prev = visibilityMap.getOrDefault(viewer.getUUID(), Set.of());
            Map<UUID, List<String>> prevTypes = viewerTrackTypes.getOrDefault(viewer.getUUID(), Map.of());
            Map<UUID, List<String>> nowTypes = new HashMap<>();

            // Send visible packets for newly visible streamers or track type changes
            for (UUID streamerUuid : nowVisible) {
                StreamerRegistry.StreamerEntry entry = findStreamer(streamers, streamerUuid);
                if (entry == null) continue;
                nowTypes.put(streamerUuid, entry.trackTypes());
                // A visible packet is sent on entering range and again when the streamer's track
                // types change. It is not repeated on every tick.
                if (!prev.contains(streamerUuid)) {
                    DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(viewer, new VisibilityS2C(
                            streamerUuid, entry.name(), true, entry.trackTypes()));
                } else if (!entry.trackTypes().equals(prevTypes.get(streamerUuid))) {
                    DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(viewer, new VisibilityS2C(
                            streamerUuid, entry.name(), true, entry.trackTypes()));
                }
            }

            // Send not-visible packets for streamers no longer in range
            for (UUID streamerUuid : prev) {
                if (!nowVisible.contains(streamerUuid)) {
                    StreamerRegistry.StreamerEntry entry = findStreamer(streamers, streamerUuid);
                    // The streamer may have stopped streaming while still in the viewer's previous
                    // set. In that case the not-visible packet falls back to "Unknown" and an
                    // empty list.
                    String name = entry != null ? entry.name() : "Unknown";
                    List<String> types = entry != null ? entry.trackTypes() : List.of();
                    DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(viewer, new VisibilityS2C(
                            streamerUuid, name, false, types));
                }
            }

            // Replaced every tick for each online player, so an empty set means the player is near
            // no streamer.
            visibilityMap.put(viewer.getUUID(), nowVisible);
            viewerTrackTypes.put(viewer.getUUID(), nowTypes);
        }

        // Send viewers packet to streamers if their viewer list changed
        for (var entry : viewerMap.entrySet()) {
            UUID streamerUuid = entry.getKey();
            List<String> currentViewers = entry.getValue();
            // Sorted so that comparing with the previous list ignores the player iteration order.
            Collections.sort(currentViewers);

            List<String> prevViewers = previousViewerNames.getOrDefault(streamerUuid, List.of());
            if (!currentViewers.equals(prevViewers)) {
                StreamerRegistry.StreamerEntry streamer = findStreamer(streamers, streamerUuid);
                if (streamer != null) {
                    DorlaLixLoaderAdapter.INSTANCE.sendToPlayer(streamer.player(), new ViewersS2C(List.copyOf(currentViewers)));
                }
                // The list stored here is the same one just compared, so the next tick compares
                // against a sorted list.
                previousViewerNames.put(streamerUuid, currentViewers);
            }
        }

        // Count streamers with nearby viewers or an active share session
        int withViewers = 0;
        for (var e : viewerMap.entrySet()) {
            // A streamer with no nearby viewers still counts if a share code is active for them.
            if (e.getValue().isEmpty()
                    && DorlaLixNetworking.getActiveShareCode(e.getKey()) == null) {
                continue;
            }
            withViewers++;
        }
        this.streamersWithViewers = withViewers;
    }

    public int getStreamersWithViewersCount() {
        return streamersWithViewers;
    }

    /** Clean up a disconnected player from all tracking state. */
    public void removePlayer(UUID playerUuid) {
        visibilityMap.remove(playerUuid);
        viewerTrackTypes.remove(playerUuid);
        // The player's UUID is also removed as a streamer key, in case they were one.
        previousViewerNames.remove(playerUuid);
    }

    // ── Voice proximity API ──────────────────────────────────────────────────
    // Answered from a snapshot rebuilt each tick rather than touching Minecraft
    // entities off the server thread. The snapshot sets/arrays are immutable
    // once published, so callers never see a half-updated tick.

    /**
     * Rebuilds the proximity + position snapshots from the current distances.
     * <p><b>MUST be called from the server tick thread</b> (from
     * {@link #tick(MinecraftServer)}) because it reads {@code ServerPlayer}
     * fields ({@code distanceToSqr}, {@code getX/Y/Z}, {@code level()}).
     */
    private void updateVoiceSnapshots(MinecraftServer server) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        Map<UUID, float[]> pos = new HashMap<>();
        Map<UUID, Set<UUID>> near = new HashMap<>();

        for (ServerPlayer p : players) {
            pos.put(p.getUUID(), new float[] {(float) p.getX(), (float) p.getY(), (float) p.getZ()});
            near.put(p.getUUID(), new HashSet<>());
        }
        // Each unordered pair is checked once, and both directions are recorded, so the proximity
        // relation is symmetric.
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer a = players.get(i);
            for (int j = i + 1; j < players.size(); j++) {
                ServerPlayer b = players.get(j);
                if (a.level() != b.level()) continue;
                if (a.distanceToSqr(b) <= rangeSq) {
                    near.get(a.getUUID()).add(b.getUUID());
                    near.get(b.getUUID()).add(a.getUUID());
                }
            }
        }

        Map<UUID, Set<UUID>> immutableNear = new HashMap<>();
        // The sets are copied into immutable ones before publishing, so readers on other threads
        // never see them change.
        near.forEach((k, v) -> immutableNear.put(k, Set.copyOf(v)));
        this.proximitySnapshot = Map.copyOf(immutableNear);
        this.positionSnapshot = Map.copyOf(pos);
    }

    /** Players within DorlaLix proximity range of {@code sender}. Thread-safe. */
    public Set<UUID> voiceProximityRecipients(UUID sender) {
        return proximitySnapshot.getOrDefault(sender, Set.of());
    }

    /**
     * Players within proximity range of {@code sender}, or an empty set if
     * {@code sender} is not currently streaming. Thread-safe.
     */
    public Set<UUID> voiceStreamBoundRecipients(UUID sender) {
        // The check uses the registry's live streaming state but the proximity from the last
        // tick's snapshot.
        if (!streamerRegistry.isStreaming(sender)) return Set.of();
        return proximitySnapshot.getOrDefault(sender, Set.of());
    }

    /** {@code {x, y, z}} for {@code playerUuid}, or {@code null} if unknown. Thread-safe. */
    public float[] voicePosition(UUID playerUuid) {
        // Returns null for players who were not online at the last snapshot.
        return positionSnapshot.get(playerUuid);
    }

    private StreamerRegistry.StreamerEntry findStreamer(
            Collection<StreamerRegistry.StreamerEntry> streamers, UUID uuid) {
        for (StreamerRegistry.StreamerEntry entry : streamers) {
            // Linear scan. Returns null when the UUID is no longer among the active streamers.
            if (entry.uuid().equals(uuid)) return entry;
        }
        return null;
    }
}
