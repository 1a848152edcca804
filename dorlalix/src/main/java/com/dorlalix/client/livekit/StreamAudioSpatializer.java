package com.dorlalix.client.livekit;

import com.dorlalix.block.DisplayBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side positional audio for screen streams: a gain per bound track,
 * computed from the listener's distance to each nearby display.
 */
public final class StreamAudioSpatializer {
    private StreamAudioSpatializer() {}

    /** Upper bound for the cutoff distance, in blocks. */
    private static final int MAX_RANGE = 80;
    /** Scan radius in chunks around the listener. */
    private static final int SCAN_CHUNK_RADIUS = 6;

    /** Auto-size fade curve: full volume within {@code FULL_BASE +
     *  FULL_PER_SIZE * size} blocks, silent at the size-scaled cutoff. */
    private static final double FULL_BASE = 3.0;
    private static final double FULL_PER_SIZE = 0.5;
    private static final double CUTOFF_BASE = 20.0;
    private static final double CUTOFF_PER_SIZE = 2.2;

    /** Manual-range curve: full volume within FULL_FRACTION of the range, at least FULL_MIN blocks. */
    private static final double FULL_FRACTION = 0.18;
    private static final double FULL_MIN = 1.5;

    private static final Map<String, Float> gains = new HashMap<>();

    /**
     * Rescan master display blocks in the chunks around the listener and
     * rebuild the per-track gain map.
     */
    public static void refresh(Player listener) {
        // The map is rebuilt from scratch on each call, so a track whose screens are out of range
        // or unbound reads as 0.
        gains.clear();
        Level level = listener.level();
        Vec3 ear = listener.getEyePosition();
        // Floor before the shift so negative coordinates map to the correct chunk index (>> 4
        // divides by 16).
        int baseX = (int) Math.floor(listener.getX()) >> 4;
        int baseZ = (int) Math.floor(listener.getZ()) >> 4;

        for (int dx = -SCAN_CHUNK_RADIUS; dx <= SCAN_CHUNK_RADIUS; dx++) {
            for (int dz = -SCAN_CHUNK_RADIUS; dz <= SCAN_CHUNK_RADIUS; dz++) {
                // This covers a 13x13 chunk area, about 96 blocks each way, which exceeds the
                // 80-block MAX_RANGE.
                LevelChunk chunk = level.getChunk(baseX + dx, baseZ + dz);
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof DisplayBlockEntity screen) || !screen.isMaster()) continue;
                    String trackId = screen.getBoundTrackId();
                    if (trackId == null) continue;
                    // Several screens may share a track: the loudest wins.
                    gains.merge(trackId, contribution(screen, ear), Math::max);
                }
            }
        }
    }

    /**
     * Gain for a screen's track; 0 when no scanned screen is bound to it.
     */
    public static float gainFor(String screenTrackId) {
        Float g = gains.get(screenTrackId);
        return g == null ? 0.0f : g;
    }

    private static float contribution(DisplayBlockEntity be, Vec3 listenerEyePos) {
        // The volume is stored as a percentage, e.g. 75 becomes 0.75.
        float vol = be.getAudioVolume() / 100.0f;
        return switch (be.getAudioMode()) {
            case MUTED -> 0.0f;
            case GLOBAL -> vol;
            case POSITIONAL -> {
                int range = be.getAudioRange();
                double cutoffR;
                double fullR;
                if (range > 0) { // manual range wins over the size-scaled default
                    // A manual range of 200 clamps to 80, giving fullR = max(1.5, 0.18 * 80) =
                    // 14.4.
                    cutoffR = Math.min(range, MAX_RANGE);
                    fullR = Math.max(FULL_MIN, FULL_FRACTION * cutoffR);
                } else {
                    int s = Math.max(be.getDisplayWidth(), be.getDisplayHeight());
                    // For a size-4 screen: fullR = 3 + 0.5 * 4 = 5, and cutoffR = 20 + 2.2 * 4 =
                    // 28.8.
                    fullR = FULL_BASE + FULL_PER_SIZE * s;
                    cutoffR = autoCutoff(s);
                }
                double d = Vec3.atCenterOf(be.getBlockPos()).distanceTo(listenerEyePos);
                yield positionalGain(d, fullR, cutoffR) * vol;
            }
        };
    }

    /** Auto cutoff distance (blocks) for a display of the given size. */
    public static int autoRange(int displayWidth, int displayHeight) {
        return (int) Math.round(autoCutoff(Math.max(displayWidth, displayHeight)));
    }

    private static double autoCutoff(int largerDimension) {
        // The cap is reached at size 28 (20 + 2.2 * 28 = 81.6, clamped to 80). Past about size
        // 154, fullR exceeds 80 and the curve degenerates to a hard cutoff.
        return Math.min(CUTOFF_BASE + CUTOFF_PER_SIZE * largerDimension, MAX_RANGE);
    }

    /**
     * Gain [0, 1] at {@code distance}: full inside {@code fullR}, silent at
     * {@code cutoffR}, smoothstep between. Degenerate curves
     * ({@code cutoffR <= fullR}, e.g. a very large screen) collapse to a hard
     * cutoff at the cutoff radius.
     */
    static float positionalGain(double distance, double fullR, double cutoffR) {
        if (cutoffR <= fullR) return distance <= cutoffR ? 1.0f : 0.0f;
        // u is 1 at fullR and 0 at cutoffR. For example, d = 16.9 with fullR = 5 and cutoffR =
        // 28.8 gives u = 0.5, so the gain is 0.5.
        double u = Math.max(0.0, Math.min(1.0, (cutoffR - distance) / (cutoffR - fullR)));
        return (float) (u * u * (3.0 - 2.0 * u));
    }

    public static void reset() {
        gains.clear();
    }
}
