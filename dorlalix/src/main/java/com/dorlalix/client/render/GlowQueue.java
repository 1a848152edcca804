package com.dorlalix.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects emissive glow quads and draws them together in one batch when
 * {@link #flush} is called at the end of particle rendering.
 *
 * <p>Contract: the caller hands its glow vertices to {@link #submit}. If it
 * returns {@code true}, the caller draws nothing more; the queued entry is
 * drawn later with its own {@link Matrix4f} copy. If it returns
 * {@code false}, the caller falls back to its own inline draw.
 *
 * <p>If too many submits happen without a flush, or the queue fills up,
 * deferral is switched off for the rest of the session and every later
 * submit returns {@code false}.
 */
public final class GlowQueue {

    private static final Logger LOGGER = LoggerFactory.getLogger("DorlaLix");

    /** Maximum number of queued entries before deferral is switched off. */
    private static final int MAX_PENDING = 256;
    /**
     * Consecutive {@link #submit} calls allowed between flushes before
     * the flush hook is considered broken.
     */
    private static final int UNDRAINED_LIMIT = 64;

    /** One queued glow batch: its own {@link Matrix4f} copy plus the vertex
     *  floats (x, y, r, g, b per vertex). */
    private record Entry(Matrix4f pose, float[] verts) {}

    private static final List<Entry> PENDING = new ArrayList<>();

    /**
     * Set once the flush hook has armed the queue. {@link #undrained} counts
     * submits since the last flush, and crossing {@link #UNDRAINED_LIMIT}
     * latches {@link #brokenDeferral} permanently -- one log line per
     * session, inline glow from then on.
     */
    private static boolean deferred;
    private static boolean brokenDeferral;
    private static int undrained;
    private static boolean loggedLive;

    private GlowQueue() {}

    /** Opens the submit gate -- called by the tail mixin just before the
     *  flush. */
    public static void armDeferred() {
        deferred = true;
    }

    /**
     * Queues the given glow vertices if deferral is armed and has not been
     * switched off.
     *
     * @return {@code true} if the caller must NOT draw inline (entry queued,
     *     or empty glow that contributes nothing); {@code false} if the caller
     *     must fall back to its inline draw.
     */
    public static boolean submit(Matrix4f pose, float[] verts) {
        if (!deferred || brokenDeferral) {
            return false;
        }
        // An empty or null glow draws nothing, so the caller is told to skip its draw without
        // using a queue slot.
        if (verts == null || verts.length == 0) {
            return true;
        }
        // Example: the 65th submit with no flush since the last one, or a submit that finds 256
        // entries already queued, latches the fallback for the rest of the session.
        if (++undrained > UNDRAINED_LIMIT || PENDING.size() >= MAX_PENDING) {
            brokenDeferral = true;
            // Once latched, nothing is ever flushed again, so the entries still queued would only
            // be dropped anyway.
            PENDING.clear();
            LOGGER.warn("[BlockGlow] deferred glow flush never fired after {} "
                    + "submits — falling back to the inline draw for this session",
                    undrained);
            return false;
        }
        // The pose is copied because the caller's matrix may change again before flush draws this
        // entry.
        PENDING.add(new Entry(new Matrix4f(pose), verts));
        return true;
    }

    /**
     * Draws every pending glow quad through the given buffer source and
     * clears the queue.
     */
    public static void flush(MultiBufferSource.BufferSource bufferSource) {
        // The hook fired -- reset the count of submits since the last flush.
        undrained = 0;
        if (PENDING.isEmpty()) {
            return;
        }
        if (!loggedLive) {
            loggedLive = true;
            LOGGER.info("[BlockGlow] deferred glow flush is live");
        }
        try {
            // Optional near set at the start of each entry, drawn vertex by
            // vertex into the lightning() batch.
            int nearFloats = ShaderCompat.glowWantsDepthWrite() ? 1600 : 0;
            if (nearFloats > 0) {
                VertexConsumer near = bufferSource.getBuffer(RenderType.lightning());
                for (Entry e : PENDING) {
                    float[] v = e.verts();
                    Matrix4f m = e.pose();
                    for (int i = 0, end = Math.min(nearFloats, v.length); i < end; i += BlockGlow.FLOATS_PER_VERTEX) {
                        vertex(near, m, v, i);
                    }
                }
                // This batch is ended before the dragonRays buffer is fetched, so the near set
                // goes out as its own draw before the quads.
                bufferSource.endBatch(RenderType.lightning());
            }
            // The remaining floats are quads of four vertices, each expanded
            // into two triangles.
            VertexConsumer far = bufferSource.getBuffer(RenderType.dragonRays());
            int s = BlockGlow.FLOATS_PER_VERTEX;
            for (Entry e : PENDING) {
                float[] v = e.verts();
                Matrix4f m = e.pose();
                // Quads start after the near floats, in steps of 20 floats (four vertices).
                // Example: 1640 floats with the near set gives two quads, and a trailing partial
                // quad is skipped.
                for (int q = nearFloats; q + 4 * s <= v.length; q += 4 * s) {
                    vertex(far, m, v, q);
                    vertex(far, m, v, q + s);
                    vertex(far, m, v, q + 2 * s);
                    // Vertices 0,1,2 and 0,2,3 split each quad into two triangles along its 0–2
                    // diagonal.
                    vertex(far, m, v, q);
                    vertex(far, m, v, q + 2 * s);
                    vertex(far, m, v, q + 3 * s);
                }
            }
            bufferSource.endBatch(RenderType.dragonRays());
        } finally {
            // The queue is emptied even when drawing throws, so a failed frame cannot leave
            // entries behind.
            PENDING.clear();
        }
    }

    private static void vertex(VertexConsumer glow, Matrix4f m, float[] v, int i) {
        // Every vertex sits at z BlockGlow.Z in its entry's pose, with alpha fixed at 1.
        glow.addVertex(m, v[i], v[i + 1], BlockGlow.Z)
                .setColor(v[i + 2], v[i + 3], v[i + 4], 1f);
    }

    /** Drops any pending entries without drawing. */
    public static void clear() {
        PENDING.clear();
    }

    /** Test-only: drops all session state AND the latched fallback, since
     *  static fields persist across unit tests in one JVM. */
    static void resetForTesting() {
        PENDING.clear();
        deferred = false;
        brokenDeferral = false;
        undrained = 0;
        loggedLive = false;
    }

    /** Test-only probe for the latched fallback. */
    static boolean isDeferralBroken() {
        return brokenDeferral;
    }
}
