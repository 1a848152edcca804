package com.dorlalix.client.render;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.system.MemoryUtil;

/**
 * Averages the live video frame down to a tiny set of edge colors that drive
 * the glow border. Only the outer {@value #EDGE_BAND_FRACTION} band of the
 * *content* area is read, never the whole frame, and only every
 * {@value #SAMPLE_STRIDE}th pixel within it.
 *
 * Colors are temporally smoothed per track (exponential moving average)
 * so the glow fades in/out over a few frames instead of flickering
 * frame-to-frame.
 */
public final class GlowSampler {
    /** Zones along each edge; edges are ordered top, bottom, left, right. */
    public static final int ZONES_PER_EDGE = 4;
    /**
     * Zones 0-3 are top, 4-7 bottom, 8-11 left and 12-15 right, each running left to right or top
     * to bottom.
     */
    public static final int ZONE_COUNT = 4 * ZONES_PER_EDGE;

    /** Pixel stride inside the band — coarse on purpose; color averaging tolerates it. */
    private static final int SAMPLE_STRIDE = 8;
    /** Band thickness as a fraction of the content dimension. */
    private static final float EDGE_BAND_FRACTION = 0.02f;
    /** EMA blend factor per frame (higher = snappier, lower = smoother). */
    private static final float EMA_ALPHA = 0.30f;
    /** Cap on the per-frame EMA step, so a sudden scene cut sweeps at a
     *  bounded RGB rate instead of jumping. */
    private static final float MAX_STEP = 48f;
    /** Saturation/value boost so dim backgrounds still produce a visible glow. */
    private static final float SAT_GAIN = 1.8f;
    private static final float VALUE_GAIN = 1.3f;

    private GlowSampler() {}

    private static final class TrackState {
        /** Per-zone smoothed RGB, interleaved r,g,b. */
        final float[] ema = new float[ZONE_COUNT * 3];
        boolean seeded;
    }

    /**
     * Keyed by track id and kept until forget is called. Concurrent because updates may come from
     * outside the render thread.
     */
    private static final Map<String, TrackState> states = new ConcurrentHashMap<>();

    /**
     * Sample {@code rgba} (width×height, RGBA8) and update the
     * smoothed edge colors for {@code trackId}.
     *
     * @param rect content rectangle in frame pixels, or null/full for the
     *             whole frame.
     * @return the packed ARGB per zone for this frame (boosted), or null when
     *         there was nothing to sample.
     */
    public static int[] update(String trackId, ByteBuffer rgba, int width, int height,
                               LetterboxDetector.ContentRect rect) {
        if (rgba == null || width <= 0 || height <= 0) return null;

        int rx = 0, ry = 0, rw = width, rh = height;
        // The rect is used only when it was measured on a frame of this exact size. Otherwise its
        // coordinates could point outside the buffer.
        if (rect != null && !rect.isFull()
                && rect.frameW() == width && rect.frameH() == height
                && rect.w() > 0 && rect.h() > 0) {
            rx = rect.x();
            ry = rect.y();
            rw = rect.w();
            rh = rect.h();
        }

        // At least one pixel thick. For example, a 1080-pixel-high content area gives a band of
        // round(21.6) = 22 rows.
        int bandH = Math.max(1, Math.round(rh * EDGE_BAND_FRACTION));
        int bandW = Math.max(1, Math.round(rw * EDGE_BAND_FRACTION));

        // Per-zone RGB sums + counts, indexed [zone*4 + ch] with ch 0..3 = r,g,b,n.
        long[] acc = new long[ZONE_COUNT * 4];

        // Top and bottom bands: zone by x position.
        accumulateRows(rgba, width, rx, rw, ry, ry + bandH, 0, acc);
        accumulateRows(rgba, width, rx, rw, ry + rh - bandH, ry + rh, ZONES_PER_EDGE, acc);
        // Left and right bands: zone by y position (offset past the h zones).
        accumulateCols(rgba, width, ry, rh, rx, rx + bandW, 2 * ZONES_PER_EDGE, acc);
        accumulateCols(rgba, width, ry, rh, rx + rw - bandW, rx + rw, 3 * ZONES_PER_EDGE, acc);

        // On the first frame the EMA is seeded with the raw averages, so the glow does not fade up
        // from black.
        TrackState st = states.computeIfAbsent(trackId, k -> new TrackState());
        int[] packed = new int[ZONE_COUNT];
        for (int z = 0; z < ZONE_COUNT; z++) {
            long n = acc[z * 4 + 3];
            // A zone with no samples reads as black rather than dividing by zero.
            float r = n > 0 ? (float) acc[z * 4] / n : 0f;
            float g = n > 0 ? (float) acc[z * 4 + 1] / n : 0f;
            float b = n > 0 ? (float) acc[z * 4 + 2] / n : 0f;

            int i = z * 3;
            if (!st.seeded) {
                st.ema[i] = r;
                st.ema[i + 1] = g;
                st.ema[i + 2] = b;
            } else {
                st.ema[i] += step(r - st.ema[i]);
                st.ema[i + 1] += step(g - st.ema[i + 1]);
                st.ema[i + 2] += step(b - st.ema[i + 2]);
            }
            packed[z] = boost(st.ema[i], st.ema[i + 1], st.ema[i + 2]);
        }
        // Set only after every zone has been written, so all zones are seeded on the same frame.
        st.seeded = true;
        return packed;
    }

    /** Convenience overload for the native direct-buffer path. */
    public static int[] update(String trackId, long dataPtr, int width, int height,
                               LetterboxDetector.ContentRect rect) {
        if (dataPtr == 0 || width <= 0 || height <= 0) return null;
        // Assumes a tightly packed RGBA8 buffer of width*height*4 bytes at dataPtr. The int
        // product overflows once width*height exceeds about 536 million pixels.
        ByteBuffer buf = MemoryUtil.memByteBuffer(dataPtr, width * height * 4);
        return update(trackId, buf, width, height, rect);
    }

    public static void forget(String trackId) {
        states.remove(trackId);
    }

    private static float step(float delta) {
        // For example, a jump of 200 gives 60, which is capped at 48, so a cut from black to white
        // takes several frames.
        float s = delta * EMA_ALPHA;
        if (s > MAX_STEP) return MAX_STEP;
        if (s < -MAX_STEP) return -MAX_STEP;
        return s;
    }

    private static int clamp255(float v) {
        int i = Math.round(v);
        return i < 0 ? 0 : Math.min(i, 255);
    }

    /** Boost saturation and value, return opaque ARGB. */
    private static int boost(float r, float g, float b) {
        float max = Math.max(r, Math.max(g, b));
        // Black has no hue, and its early return avoids dividing by max when computing saturation.
        if (max <= 0f) return 0xFF000000;
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float h = 0f;
        if (d > 0f) {
            // Adding 6 before the modulo keeps the red-sector hue non-negative.
            if (max == r) h = ((g - b) / d + 6f) % 6f;
            else if (max == g) h = (b - r) / d + 2f;
            else h = (r - g) / d + 4f;
        }
        float s = Math.min(1f, (d / max) * SAT_GAIN);
        float v = Math.min(255f, max * VALUE_GAIN);
        // HSV -> RGB with the boosted s/v.
        float c = v * s;
        float x = c * (1f - Math.abs((h % 2f) - 1f));
        float m = v - c;
        float rr, gg, bb;
        // h lies in [0,6), so (int) h picks one of six 60-degree sectors, and 5 falls to default.
        switch ((int) h) {
            case 0 -> { rr = c; gg = x; bb = 0; }
            case 1 -> { rr = x; gg = c; bb = 0; }
            case 2 -> { rr = 0; gg = c; bb = x; }
            case 3 -> { rr = 0; gg = x; bb = c; }
            case 4 -> { rr = x; gg = 0; bb = c; }
            default -> { rr = c; gg = 0; bb = x; }
        }
        int ri = clamp255(rr + m);
        int gi = clamp255(gg + m);
        int bi = clamp255(bb + m);
        return 0xFF000000 | (ri << 16) | (gi << 8) | bi;
    }

    private static void accumulateRows(ByteBuffer buf, int frameW, int rx, int rw,
                                       int y0, int y1, int zoneBase, long[] acc) {
        for (int y = y0; y < y1; y += SAMPLE_STRIDE) {
            int rowBase = y * frameW * 4;
            for (int x = rx; x < rx + rw; x += SAMPLE_STRIDE) {
                // The min keeps the last zone from overflowing if the rounding reaches
                // ZONES_PER_EDGE.
                int zone = zoneBase + Math.min(((x - rx) * ZONES_PER_EDGE) / rw, ZONES_PER_EDGE - 1);
                addSample(buf, rowBase + x * 4, zone, acc);
            }
        }
    }

    private static void accumulateCols(ByteBuffer buf, int frameW, int ry, int rh,
                                       int x0, int x1, int zoneBase, long[] acc) {
        for (int y = ry; y < ry + rh; y += SAMPLE_STRIDE) {
            int rowBase = y * frameW * 4;
            int zone = zoneBase + Math.min(((y - ry) * ZONES_PER_EDGE) / rh, ZONES_PER_EDGE - 1);
            for (int x = x0; x < x1; x += SAMPLE_STRIDE) {
                addSample(buf, rowBase + x * 4, zone, acc);
            }
        }
    }

    private static void addSample(ByteBuffer buf, int offset, int zone, long[] acc) {
        // & 0xFF reads the signed byte as 0..255. The alpha byte is skipped.
        acc[zone * 4] += buf.get(offset) & 0xFF;
        acc[zone * 4 + 1] += buf.get(offset + 1) & 0xFF;
        acc[zone * 4 + 2] += buf.get(offset + 2) & 0xFF;
        acc[zone * 4 + 3] += 1;
    }
}
