package com.dorlalix.client.render;

/**
 * Pure-math emissive-bleed geometry for the display block.
 *
 * <p>The glow ring around the screen is split into four concentric annular <em>bands</em>, and
 * each band's four <em>sides</em> sample the frame colour at their own point along the edge.
 * The sides are meshed as quad grids and the corners as quarter-circle strips joining adjacent
 * sides, so the colour forms a continuous gradient radiating from every edge. Colours fade
 * outward with {@link #falloff}.
 */
public final class BlockGlow {

    private BlockGlow() {}

    /** Glow ring thickness (outward extent, in block units) per intensity step. */
    public static final float[] EXTENT = { 0.35f, 0.70f, 1.10f };

    /** Glow brightness at the ring's inner edge, per intensity step. Outward falloff is {@code (1-t)^2}. */
    public static final float[] STRENGTH = { 0.45f, 0.75f, 1.0f };

    /** Depth offset of the glow geometry. */
    public static final float Z = 0.004f;

    /** Menu labels for the intensity steps, indexed by {@link #EXTENT}/{@link #STRENGTH}. */
    public static final String[] INTENSITY_LABELS = { "Low", "Medium", "High" };

    /**
     * Arc segments per corner. A band corner sweeps as an inner-radius-to-outer-radius quad
     * strip around the source corner point.
     */
    public static final int CORNER_SEGMENTS = 6;

    // Quads per band: four sides of four segments each, plus four corners of CORNER_SEGMENTS each.
    private static final int BASE_QUADS = 40;

    /** Count of concentric bands the outward extent is split into. */
    public static final int RING_COUNT = 4;

    /** Total emitted quads across all bands. */
    public static final int QUAD_COUNT = BASE_QUADS * RING_COUNT;

    /** Number of bands that write depth. */
    public static final int DEPTH_WRITE_BANDS = 2;

    /** Quads in the depth-writing bands. */
    public static final int NEAR_QUAD_COUNT = BASE_QUADS * DEPTH_WRITE_BANDS;

    /** position(2) + color(3) floats emitted per vertex by {@link #buildVertices}. */
    public static final int FLOATS_PER_VERTEX = 5;

    /** Floats per quad: 4 vertices × {@link #FLOATS_PER_VERTEX}. */
    public static final int FLOATS_PER_QUAD = 4 * FLOATS_PER_VERTEX;

    /** Quadratic outward falloff {@code (1 - t)^2}, with {@code t} clamped to [0, 1]. */
    public static float falloff(float t) {
        // t outside [0,1] is clamped, so falloff(0)=1 and falloff(1)=0; e.g. t=0.5 gives 0.25.
        float u = 1f - Math.max(0f, Math.min(t, 1f));
        return u * u;
    }

    // Rim-stroke geometry. A second emissive mesh traces the frame border over a far smaller
    // extent than the bleed ring. It reuses the perimeter and edge gradients of
    // {@link #buildVertices} but is a single flat ring, not banded; its alpha fades from the
    // frame edge outward.

    /** Rim stroke thickness per intensity step (Low/Medium/High), in block units. */
    public static final float[] RIM_EXTENT = { 0.060f, 0.100f, 0.160f };

    /** Rim brightness, the same at every intensity step. */
    public static final float RIM_STRENGTH = 1.0f;

    /** position(2) + color(3) + alpha(1) floats per rim vertex (see {@link #buildRim}). */
    public static final int RIM_FLOATS_PER_VERTEX = 6;

    /** Rim quads: 4 edges × 4 segments plus 4 corner fans × {@link #CORNER_SEGMENTS} wedges. */
    public static final int RIM_QUAD_COUNT = 4 * 4 + 4 * CORNER_SEGMENTS;

    /**
     * Expands the frame rectangle outward into a four-band bleed and returns its vertex array
     * (5 floats per vertex, 4 vertices per quad).
     *
     * <p>Plane-local units: {@code (x0,y0)} bottom-left to {@code (x1,y1)} top-right, with
     * {@code x0<x1} and {@code y0<y1}. Each emitted quad splits into triangles {@code (0,1,2)}
     * and {@code (0,2,3)}.
     *
     * @param intensity    index into {@link #EXTENT}/{@link #STRENGTH}, clamped
     * @param brightnessMul block brightness 0..1 that scales every ring colour
     * @param zones        16 packed {@code 0xRRGGBB} colours, four per side in the order top,
     *                     bottom, left, right. A null/short array draws nothing.
     * @return the vertex array (length {@code QUAD_COUNT * FLOATS_PER_QUAD}), or {@code null}
     *         to draw nothing (invalid input or zero effective brightness)
     */
    public static float[] buildVertices(float x0, float y0, float x1, float y1,
                                        int intensity, float brightnessMul, int[] zones) {
        // Fewer zones than ZONE_COUNT would index past the array in stops().
        if (zones == null || zones.length < GlowSampler.ZONE_COUNT) return null;
        // An out-of-range intensity is clamped to Low or High rather than failing.
        int level = Math.max(0, Math.min(intensity, EXTENT.length - 1));
        float e = EXTENT[level];
        float s = STRENGTH[level] * Math.max(0f, Math.min(brightnessMul, 1f));
        // Zero or negative brightness returns null instead of an all-black mesh.
        if (s <= 0f) return null;

        // Edge colour by position along each side: top/bottom run left→right, left/right top→bottom.
        float[][] top = stops(zones, 0, s);
        float[][] bottom = stops(zones, 4, s);
        float[][] left = stops(zones, 8, s);
        float[][] right = stops(zones, 12, s);

        // Every quad writes exactly FLOATS_PER_QUAD floats, so the array is filled exactly; w[0]
        // is the shared write cursor.
        float[] out = new float[QUAD_COUNT * FLOATS_PER_QUAD];
        int[] w = {0};
        // Radial stops 0..RING_COUNT: stop b sits at radius e * b / RING_COUNT and carries the
        // edge colours scaled by falloff(b / RING_COUNT). Each band interpolates between its
        // inner and outer stop, giving a continuous radial gradient.
        float[] off = new float[RING_COUNT + 1];
        float[][][] topR = new float[RING_COUNT + 1][][];
        float[][][] bottomR = new float[RING_COUNT + 1][][];
        float[][][] leftR = new float[RING_COUNT + 1][][];
        float[][][] rightR = new float[RING_COUNT + 1][][];
        // With High (e=1.10) stops sit at radii 0, 0.275, 0.55, 0.825, 1.10 with falloff 1,
        // 0.5625, 0.25, 0.0625, 0.
        for (int b = 0; b <= RING_COUNT; b++) {
            float t = b / (float) RING_COUNT;
            off[b] = e * t;
            float f = falloff(t);
            topR[b] = scaleStops(top, f);
            bottomR[b] = scaleStops(bottom, f);
            leftR[b] = scaleStops(left, f);
            rightR[b] = scaleStops(right, f);
        }
        // Bands are emitted from the innermost outward.
        for (int b = 0; b < RING_COUNT; b++) {
            // Band b spans inner radius r0 (stop b) to outer radius r1 (stop b+1).
            float r0 = off[b], r1 = off[b + 1];
            float[][] t0 = topR[b], t1 = topR[b + 1];
            float[][] bo0 = bottomR[b], bo1 = bottomR[b + 1];
            float[][] l0 = leftR[b], l1 = leftR[b + 1];
            float[][] ri0 = rightR[b], ri1 = rightR[b + 1];

            for (int i = 0; i < 4; i++) { // top: y+r0 inner (stop b) .. y+r1 outer (stop b+1)
                float ax = lerp(x0, x1, i / 4f), bx = lerp(x0, x1, (i + 1) / 4f);
                // Vertex order runs counter-clockwise inner-left, inner-right, outer-right,
                // outer-left so both triangles face the same way.
                quad(out, w, ax, y1 + r0, t0[i], bx, y1 + r0, t0[i + 1],
                        bx, y1 + r1, t1[i + 1], ax, y1 + r1, t1[i]);
            }
            for (int i = 0; i < 4; i++) { // bottom: y-r0 inner .. y-r1 outer
                float ax = lerp(x0, x1, i / 4f), bx = lerp(x0, x1, (i + 1) / 4f);
                // Bottom lists the outer edge first so winding stays the same as the top band.
                quad(out, w, ax, y0 - r1, bo1[i], bx, y0 - r1, bo1[i + 1],
                        bx, y0 - r0, bo0[i + 1], ax, y0 - r0, bo0[i]);
            }
            for (int i = 0; i < 4; i++) { // left: x-r0 inner .. x-r1 outer
                // Left and right walk top to bottom, matching the top-to-bottom order of their
                // zone colours.
                float ay = lerp(y1, y0, i / 4f), by = lerp(y1, y0, (i + 1) / 4f);
                quad(out, w, x0 - r1, by, l1[i + 1], x0 - r0, by, l0[i + 1],
                        x0 - r0, ay, l0[i], x0 - r1, ay, l1[i]);
            }
            for (int i = 0; i < 4; i++) { // right: x+r0 inner .. x+r1 outer
                float ay = lerp(y1, y0, i / 4f), by = lerp(y1, y0, (i + 1) / 4f);
                quad(out, w, x1 + r0, by, ri0[i + 1], x1 + r1, by, ri1[i + 1],
                        x1 + r1, ay, ri1[i], x1 + r0, ay, ri0[i]);
            }
            // Rounded quarter-arc annular quad strips for each corner (CORNER_SEGMENTS quads each).
            cornerBand(out, w, x1, y1, right[0], top[4],     0, r0, r1, b); // TR: right -> top
            cornerBand(out, w, x0, y1, top[0], left[0],      1, r0, r1, b); // TL: top -> left
            cornerBand(out, w, x0, y0, left[4], bottom[0],   2, r0, r1, b); // BL: left -> bottom
            cornerBand(out, w, x1, y0, bottom[4], right[4],  3, r0, r1, b); // BR: bottom -> right
        }
        return out;
    }

    /**
     * One rounded corner band: a CORNER_SEGMENTS quad strip sweeping the quarter arc at inner
     * radius {@code r0} → outer radius {@code r1} around corner point {@code (cx,cy)}. Each arc
     * position's colour lerps from {@code startColor} (at arc position 0) to {@code endColor}
     * (at position 1), and fades outward with {@code falloff} like the straight bands.
     *
     * <p>Quadrant angle convention (y up): Q0 TR arc 0–90° → point
     * {@code (cx + r·cosθ, cy + r·sinθ)}; Q1 TL 90–180°; Q2 BL 180–270°; Q3 BR 270–360°.
     */
    private static void cornerBand(float[] out, int[] w, float cx, float cy,
                                   float[] startColor, float[] endColor, int quadrant,
                                   float r0, float r1, int band) {
        // Uses the same falloff stops as the straight bands so corner and side edges match at
        // every radius.
        float f0 = falloff(band / (float) RING_COUNT);
        float f1 = falloff((band + 1) / (float) RING_COUNT);
        for (int i = 0; i < CORNER_SEGMENTS; i++) {
            // Angles are computed in double and each quadrant starts at 90° × quadrant, so
            // consecutive corners share no overlapping arc.
            double a0 = Math.toRadians(90.0 * quadrant + 90.0 * i / CORNER_SEGMENTS);
            double a1 = Math.toRadians(90.0 * quadrant + 90.0 * (i + 1) / CORNER_SEGMENTS);
            float ca0 = (float) Math.cos(a0), sa0 = (float) Math.sin(a0);
            float ca1 = (float) Math.cos(a1), sa1 = (float) Math.sin(a1);
            // Colour at each end = lerp(startColor, endColor, arc position), then faded per band.
            float[] c0 = lerpColor(startColor, endColor, i / (float) CORNER_SEGMENTS);
            float[] c1 = lerpColor(startColor, endColor, (i + 1) / (float) CORNER_SEGMENTS);
            quad(out, w,
                    cx + ca0 * r0, cy + sa0 * r0, scale(c0, f0),   // inner, arc0
                    cx + ca0 * r1, cy + sa0 * r1, scale(c0, f1),   // outer, arc0
                    cx + ca1 * r1, cy + sa1 * r1, scale(c1, f1),   // outer, arc1
                    cx + ca1 * r0, cy + sa1 * r0, scale(c1, f0));  // inner, arc1
        }
    }

    private static float[] lerpColor(float[] a, float[] b, float t) {
        // Endpoints return the input arrays themselves, so callers must not mutate the result.
        if (t <= 0f) return a;
        if (t >= 1f) return b;
        return new float[] { a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t };
    }

    /** Scales every colour of a stop set by {@code f}. */
    private static float[][] scaleStops(float[][] stops, float f) {
        float[][] out = new float[stops.length][];
        for (int i = 0; i < stops.length; i++) out[i] = scale(stops[i], f);
        return out;
    }

    private static float[] scale(float[] c, float f) {
        // Returns the same array when f ≥ 1 and the shared BLACK when f ≤ 0; neither may be
        // written to.
        if (f >= 1f) return c;
        if (f <= 0f) return BLACK;
        return new float[] { c[0] * f, c[1] * f, c[2] * f };
    }

    /**
     * Traces the frame border as a thin rim stroke: the same four-edge perimeter as
     * {@link #buildVertices} but a flat single ring of {@link #RIM_EXTENT} depth, with each
     * vertex's RGB taken from the edge gradient scaled by {@link #RIM_STRENGTH}, and alpha
     * 1 at the frame edge fading to 0 at the outer edge.
     *
     * <p>{@link #RIM_FLOATS_PER_VERTEX} ({@code x,y,r,g,b,alpha}) floats per vertex, 4 vertices
     * per quad; triangles {@code (0,1,2)} and {@code (0,2,3)}.
     *
     * @param intensity index into {@link #RIM_EXTENT}, clamped
     * @param zones     16 packed {@code 0xRRGGBB} colours, four per side; a null/short array draws nothing
     * @return the vertex array (length {@code RIM_QUAD_COUNT * 4 * RIM_FLOATS_PER_VERTEX}),
     *         or {@code null} to draw nothing
     */
    public static float[] buildRim(float x0, float y0, float x1, float y1,
                                   int intensity, float brightnessMul, int[] zones) {
        if (zones == null || zones.length < GlowSampler.ZONE_COUNT) return null;
        int level = Math.max(0, Math.min(intensity, RIM_EXTENT.length - 1));
        float e = RIM_EXTENT[level];
        // Brightness is clamped to 0..1 like the bleed, but the intensity only changes the rim
        // width.
        float s = RIM_STRENGTH * Math.max(0f, Math.min(brightnessMul, 1f));
        if (s <= 0f) return null;

        float[][] top = stops(zones, 0, s);
        float[][] bottom = stops(zones, 4, s);
        float[][] left = stops(zones, 8, s);
        float[][] right = stops(zones, 12, s);

        // Sized for 40 quads: 16 edge quads plus 4 × 6 corner wedges, 6 floats per vertex.
        float[] out = new float[RIM_QUAD_COUNT * 4 * RIM_FLOATS_PER_VERTEX];
        int[] w = {0};
        // Each edge carries its gradient along its length; alpha is 1 at the frame edge and 0 outside.
        for (int i = 0; i < 4; i++) { // top: inner -> outer
            float ax = lerp(x0, x1, i / 4f), bx = lerp(x0, x1, (i + 1) / 4f);
            // Inner vertices at the frame edge get alpha 1 and outer ones alpha 0, producing the
            // fade.
            rimQuad(out, w, ax, y1, top[i], 1f, bx, y1, top[i + 1], 1f,
                    bx, y1 + e, top[i + 1], 0f, ax, y1 + e, top[i], 0f);
        }
        for (int i = 0; i < 4; i++) { // bottom
            float ax = lerp(x0, x1, i / 4f), bx = lerp(x0, x1, (i + 1) / 4f);
            rimQuad(out, w, ax, y0 - e, bottom[i], 0f, bx, y0 - e, bottom[i + 1], 0f,
                    bx, y0, bottom[i + 1], 1f, ax, y0, bottom[i], 1f);
        }
        for (int i = 0; i < 4; i++) { // left
            float ay = lerp(y1, y0, i / 4f), by = lerp(y1, y0, (i + 1) / 4f);
            rimQuad(out, w, x0 - e, by, left[i + 1], 0f, x0, by, left[i + 1], 1f,
                    x0, ay, left[i], 1f, x0 - e, ay, left[i], 0f);
        }
        for (int i = 0; i < 4; i++) { // right
            float ay = lerp(y1, y0, i / 4f), by = lerp(y1, y0, (i + 1) / 4f);
            rimQuad(out, w, x1, by, right[i + 1], 1f, x1 + e, by, right[i + 1], 0f,
                    x1 + e, ay, right[i], 0f, x1, ay, right[i], 1f);
        }
        // Rounded corners: a quarter-arc fan of CORNER_SEGMENTS wedges around each corner point,
        // between the two adjacent edge ends, so the rim is closed at every corner.
        rimCornerFan(out, w, x1, y1, right[0], top[4],    0, e); // TR: right -> top
        rimCornerFan(out, w, x0, y1, top[0], left[0],     1, e); // TL: top -> left
        rimCornerFan(out, w, x0, y0, left[4], bottom[0],  2, e); // BL: left -> bottom
        rimCornerFan(out, w, x1, y0, bottom[4], right[4], 3, e); // BR: bottom -> right
        return out;
    }

    /**
     * Rounded corner of the rim stroke: a quarter fan of {@link #CORNER_SEGMENTS} wedges from the
     * corner point {@code (cx,cy)} out to the arc at distance {@code e}. Wedge colours lerp from
     * {@code startColor} to {@code endColor} along the arc (the same scheme as the bleed's corner
     * bands); alpha is 1 at the apex and 0 on the arc. All wedges share the apex {@code (cx,cy)}.
     */
    private static void rimCornerFan(float[] out, int[] w, float cx, float cy,
                                     float[] startColor, float[] endColor, int quadrant, float e) {
        for (int i = 0; i < CORNER_SEGMENTS; i++) {
            double a0 = Math.toRadians(90.0 * quadrant + 90.0 * i / CORNER_SEGMENTS);
            double a1 = Math.toRadians(90.0 * quadrant + 90.0 * (i + 1) / CORNER_SEGMENTS);
            float[] c0 = lerpColor(startColor, endColor, i / (float) CORNER_SEGMENTS);
            float[] c1 = lerpColor(startColor, endColor, (i + 1) / (float) CORNER_SEGMENTS);
            rimQuad(out, w,
                    cx, cy, c0, 1f,
                    cx + (float) (Math.cos(a0) * e), cy + (float) (Math.sin(a0) * e), c0, 0f,
                    cx + (float) (Math.cos(a1) * e), cy + (float) (Math.sin(a1) * e), c1, 0f,
                    cx, cy, c1, 1f);
        }
    }

    /** Emits one rim quad (4 vertices × 6 floats). */
    private static void rimQuad(float[] out, int[] w,
                                float x0, float y0, float[] c0, float a0,
                                float x1, float y1, float[] c1, float a1,
                                float x2, float y2, float[] c2, float a2,
                                float x3, float y3, float[] c3, float a3) {
        rimVert(out, w, x0, y0, c0, a0);
        rimVert(out, w, x1, y1, c1, a1);
        rimVert(out, w, x2, y2, c2, a2);
        rimVert(out, w, x3, y3, c3, a3);
    }

    private static void rimVert(float[] out, int[] w, float x, float y, float[] c, float a) {
        int i = w[0];
        out[i] = x;
        out[i + 1] = y;
        out[i + 2] = c[0];
        out[i + 3] = c[1];
        out[i + 4] = c[2];
        out[i + 5] = a;
        // Advances by 6 floats; vert() advances by 5, so rim and bleed arrays cannot share
        // writers.
        w[0] = i + RIM_FLOATS_PER_VERTEX;
    }

    /** Black, used for fully faded colours. */
    private static final float[] BLACK = { 0f, 0f, 0f };

    /**
     * One side's gradient as five colour stops: the first and last zone colours at the ends, and
     * in between the averages of neighbouring zone colours.
     */
    private static float[][] stops(int[] zones, int base, float s) {
        float[][] c = new float[5][];
        // End stops use the outer zones unblended so the corner colours equal the edge zones
        // exactly.
        c[0] = rgb(zones[base], s);
        c[4] = rgb(zones[base + 3], s);
        for (int i = 1; i < 4; i++) {
            // Interior stop i is the average of zones i-1 and i; e.g. 0xFF0000 and 0x0000FF give
            // (0.5, 0, 0.5) at s=1.
            c[i] = mix(rgb(zones[base + i - 1], s), rgb(zones[base + i], s));
        }
        return c;
    }

    /** Unpacks a {@code 0xRRGGBB} sample to a float triple scaled by brightness {@code s}. */
    private static float[] rgb(int packed, float s) {
        // Bits above 23 are masked off, so any alpha byte in the packed int is ignored.
        return new float[] {
            ((packed >> 16) & 0xFF) / 255f * s,
            ((packed >> 8) & 0xFF) / 255f * s,
            (packed & 0xFF) / 255f * s
        };
    }

    private static float[] mix(float[] a, float[] b) {
        return new float[] { (a[0] + b[0]) / 2f, (a[1] + b[1]) / 2f, (a[2] + b[2]) / 2f };
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Emits one gradient quad (4 vertices × 5 floats). */
    private static void quad(float[] out, int[] w,
                             float x0, float y0, float[] c0,
                             float x1, float y1, float[] c1,
                             float x2, float y2, float[] c2,
                             float x3, float y3, float[] c3) {
        vert(out, w, x0, y0, c0);
        vert(out, w, x1, y1, c1);
        vert(out, w, x2, y2, c2);
        vert(out, w, x3, y3, c3);
    }

    private static void vert(float[] out, int[] w, float x, float y, float[] c) {
        int i = w[0];
        out[i] = x;
        out[i + 1] = y;
        out[i + 2] = c[0];
        out[i + 3] = c[1];
        out[i + 4] = c[2];
        w[0] = i + FLOATS_PER_VERTEX;
    }
}
