/*
 * Finds black letterbox or pillarbox bars in RGBA video frames and returns a smoothed content
 * rectangle for each track. The public update methods wrap a native pointer or a buffer and hand
 * off to smooth, which keeps per-track state in a concurrent map. detectRaw scans inward from each
 * edge using sampled luma, pairs opposite bars, and rejects results that are too shallow,
 * lopsided, too small or of an unlisted aspect. A committed crop is held while its bars stay dark
 * under looser thresholds. Any other change commits only after a candidate persists for 30 frames
 * (expand) or 45 frames (contract), and each commit notifies the transition listener.
 */
package com.dorlalix.client.render;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.system.MemoryUtil;

public final class LetterboxDetector {

    private LetterboxDetector() {}

    /**
     * Content area inside a frameW x frameH frame; isFull means no crop is applied.
     */
    public record ContentRect(int x, int y, int w, int h, int frameW, int frameH) {
        public boolean isFull() { return x == 0 && y == 0 && w == frameW && h == frameH; }
        /**
         * Falls back to 1.0 when the height is not positive, so there is never a division by zero.
         */
        public float aspect() { return h > 0 ? (float) w / h : 1.0f; }
        @Override public String toString() { return "(" + x + "," + y + " " + w + "x" + h + ")"; }
    }

    /** Notified whenever a track's committed crop changes. */
    @FunctionalInterface
    public interface TransitionListener {
        void onTransition(String trackId, String message, ByteBuffer buffer, int width, int height);
    }

    /**
     * A no-op default keeps transitionListener non-null, so smooth can call it without a check.
     */
    private static final TransitionListener NO_LISTENER = (trackId, message, buffer, width, height) -> {};
    private static volatile TransitionListener transitionListener = NO_LISTENER;

    public static void setTransitionListener(TransitionListener listener) {
        transitionListener = listener == null ? NO_LISTENER : listener;
    }

    /**
     * Hysteresis: a new bar line needs mean luma of at most 24, while an already committed bar is
     * kept up to 48.
     */
    private static final int BLACK_MEAN_ENTER = 24;

    private static final int BLACK_MEAN_STAY = 48;

    /**
     * Any sampled luma above 64 counts as bright. At most 1.5% of samples may be bright for a new
     * bar line, and 3% when holding a committed bar.
     */
    private static final int BAR_PIXEL_MAX = 64;
    private static final double MAX_BRIGHT_FRACTION = 0.015;
    private static final double MAX_BRIGHT_FRACTION_STAY = 0.03;

    /**
     * Paired bars thinner than 6 px are dropped with reject reason minDepth.
     */
    private static final int MIN_BAR_DEPTH = 6;

    /**
     * The shallower bar of a pair must be at least half as deep as the deeper one.
     */
    private static final double MIN_BAR_RATIO = 0.50;

    /**
     * Every 8th pixel along a line is sampled, and every 8th line within a band.
     */
    private static final int SAMPLE_STRIDE = 8;

    /**
     * Opposite bars may differ by at most 2.5% of the dimension, for example 27 px on a 1080 px
     * tall frame.
     */
    private static final double MAX_BAR_ASYMMETRY = 0.025;

    /**
     * The cropped area must keep at least 55% of the frame's area.
     */
    private static final double MIN_CONTENT_FRACTION = 0.55;

    /**
     * Accepted content aspect ratios, matched with a relative tolerance of ASPECT_TOL.
     */
    private static final double[] FILM_ASPECTS = {
            4.0 / 3.0,
            16.0 / 10.0,
            16.0 / 9.0,
            1.85,
            1.90,
            2.00,
            2.20,
            2.35,
            2.39,
            2.40
    };
    private static final double ASPECT_TOL = 0.03;

    /**
     * Rectangles whose x, y, w and h each differ by no more than 4 px are treated as the same.
     */
    private static final int NEAR_TOL = 4;

    /**
     * Consecutive matching frames a candidate needs before it commits; shrinking the content waits
     * longer than growing it.
     */
    private static final int CONTRACT_STABLE_FRAMES = 45;
    private static final int EXPAND_STABLE_FRAMES = 30;

    /**
     * Mean and max luma of the sampled pixels, plus the fraction of samples above BAR_PIXEL_MAX.
     */
    record LineStats(int mean, int max, double brightFrac) {
        /** Whether this line reads as a dark bar under the given mean and bright-fraction bounds. */
        boolean isBar(int meanThresh, double brightMax) {
            return mean <= meanThresh && brightFrac <= brightMax;
        }

        /** Compact {@code mean/max/bright%} for the transition snapshot. */
        String fmt() {
            return mean + "/" + max + "/" + String.format("%.1f%%", brightFrac * 100.0);
        }
    }

    /**
     * Per-track state: the committed crop, a pending candidate and its run of consecutive matching
     * frames. The dbg fields only feed snapshot.
     */
    private static final class TrackState {
        ContentRect committed;
        ContentRect candidate;
        int candidateFrames;

        LineStats dbgTop;
        LineStats dbgBottom;
        LineStats dbgLeft;
        LineStats dbgRight;
        int dbgRawTop;
        int dbgRawBottom;
        int dbgRawLeft;
        int dbgRawRight;
        ContentRect dbgRawStrict;
        boolean dbgHeld;
        String dbgReject = "-";
    }

    /**
     * Entries are created on a track's first smooth call and remain until forget removes them.
     */
    private static final Map<String, TrackState> states = new ConcurrentHashMap<>();

    /**
     * A zero pointer or a non-positive size returns the full frame without creating or touching
     * any state. The memory is read as tightly packed 4-byte pixels.
     */
    public static ContentRect update(String trackId, long dataPtr, int width, int height) {
        if (dataPtr == 0 || width <= 0 || height <= 0) {
            return new ContentRect(0, 0, width, height, width, height);
        }
        // Computed in long and then cast to int; a 1920x1080 frame gives 8,294,400 bytes.
        long byteCount = (long) width * (long) height * 4L;
        ByteBuffer buf = MemoryUtil.memByteBuffer(dataPtr, (int) byteCount);
        return update(trackId, buf, width, height);
    }

    /**
     * A null buffer or non-positive size returns the full frame and leaves the track's state
     * unchanged.
     */
    public static ContentRect update(String trackId, ByteBuffer rgba, int width, int height) {
        ContentRect full = new ContentRect(0, 0, width, height, width, height);
        if (rgba == null || width <= 0 || height <= 0) {
            return full;
        }
        return smooth(trackId, rgba, width, height, full);
    }

    public static void forget(String trackId) {
        states.remove(trackId);
    }

    /**
     * Integer luma using weights 77/150/29, which sum to 256, followed by a shift of 8. White
     * gives (255*256)>>8 = 255. The fourth byte of each pixel is ignored.
     */
    private static int luma(ByteBuffer buf, int offset) {
        int r = buf.get(offset)     & 0xFF;
        int g = buf.get(offset + 1) & 0xFF;
        int b = buf.get(offset + 2) & 0xFF;
        return (r * 77 + g * 150 + b * 29) >> 8;
    }

    /**
     * When no samples were added, stats reports mean and max of 255 and a bright fraction of 1.0,
     * so an empty range never reads as a bar.
     */
    private static final class Acc {
        long sum; int max; int bright; int n;
        void add(int l) { sum += l; if (l > max) max = l; if (l > BAR_PIXEL_MAX) bright++; n++; }
        LineStats stats() {
            return n == 0 ? new LineStats(255, 255, 1.0)
                    : new LineStats((int) (sum / n), max, (double) bright / n);
        }
    }

    /**
     * base is the byte offset of row y; every 8th pixel of the row is added.
     */
    private static void accRow(Acc a, ByteBuffer buf, int y, int width) {
        int base = y * width * 4;
        for (int x = 0; x < width; x += SAMPLE_STRIDE) a.add(luma(buf, base + x * 4));
    }

    private static void accCol(Acc a, ByteBuffer buf, int x, int width, int height) {
        for (int y = 0; y < height; y += SAMPLE_STRIDE) a.add(luma(buf, (y * width + x) * 4));
    }

    private static LineStats rowStats(ByteBuffer buf, int y, int width) {
        Acc a = new Acc();
        accRow(a, buf, y, width);
        return a.stats();
    }

    private static LineStats colStats(ByteBuffer buf, int x, int width, int height) {
        Acc a = new Acc();
        accCol(a, buf, x, width, height);
        return a.stats();
    }

    /**
     * Covers rows from y0 inclusive to y1 exclusive, sampling every 8th row.
     */
    private static LineStats bandStatsRows(ByteBuffer buf, int width, int y0, int y1) {
        Acc a = new Acc();
        for (int y = y0; y < y1; y += SAMPLE_STRIDE) accRow(a, buf, y, width);
        return a.stats();
    }

    private static LineStats bandStatsCols(ByteBuffer buf, int width, int height, int x0, int x1) {
        Acc a = new Acc();
        for (int x = x0; x < x1; x += SAMPLE_STRIDE) accCol(a, buf, x, width, height);
        return a.stats();
    }

    /**
     * Edge scans always use the strict bright fraction; only barsStillDark uses the looser one.
     */
    private static boolean rowBar(ByteBuffer buf, int y, int width, int thresh) {
        return rowStats(buf, y, width).isBar(thresh, MAX_BRIGHT_FRACTION);
    }

    private static boolean colBar(ByteBuffer buf, int x, int width, int height, int thresh) {
        return colStats(buf, x, width, height).isBar(thresh, MAX_BRIGHT_FRACTION);
    }

    /**
     * Checks whole bands outside the committed crop. A positive c.y() means top and bottom bands
     * exist, and both must pass; the same applies to left and right when c.x() is positive.
     */
    private static boolean barsStillDark(ByteBuffer buf, int width, int height, ContentRect c, int thresh) {
        if (c.y() > 0) {
            if (!bandStatsRows(buf, width, 0, c.y()).isBar(thresh, MAX_BRIGHT_FRACTION_STAY)) return false;
            if (!bandStatsRows(buf, width, c.y() + c.h(), height).isBar(thresh, MAX_BRIGHT_FRACTION_STAY)) return false;
        }
        if (c.x() > 0) {
            if (!bandStatsCols(buf, width, height, 0, c.x()).isBar(thresh, MAX_BRIGHT_FRACTION_STAY)) return false;
            if (!bandStatsCols(buf, width, height, c.x() + c.w(), width).isBar(thresh, MAX_BRIGHT_FRACTION_STAY)) return false;
        }
        return true;
    }

    /**
     * The tolerance is relative; for 1.85 it is about 0.056, so aspects from roughly 1.79 to 1.91
     * match.
     */
    private static boolean isRecognizedAspect(double a) {
        for (double t : FILM_ASPECTS) {
            if (Math.abs(a - t) / t <= ASPECT_TOL) return true;
        }
        return false;
    }

    /**
     * Returns the shallower depth when both sides have a bar that passes the asymmetry and ratio
     * checks, otherwise 0. Example on a 1080 px tall frame: 140 and 138 give 138, while 140 and 0
     * give 0.
     */
    private static int pairedBar(int a, int b, int dim) {
        int lo = Math.min(a, b);
        int hi = Math.max(a, b);
        if (lo == 0) return 0;
        if (hi - lo > dim * MAX_BAR_ASYMMETRY) return 0;
        if (lo < hi * MIN_BAR_RATIO) return 0;
        return lo;
    }

    private static ContentRect detectRaw(ByteBuffer buf, int width, int height, ContentRect full, int thresh, TrackState st) {
        // Scan toward the center from each edge while the line still reads as a dark bar.
        int top = 0;
        while (top < height && rowBar(buf, top, width, thresh)) top++;
        // The bottom scan stops at top. On an all-dark frame, top reaches height and barBottom
        // stays 0, so pairedBar returns 0.
        int bottom = height - 1;
        while (bottom > top && rowBar(buf, bottom, width, thresh)) bottom--;
        int left = 0;
        while (left < width && colBar(buf, left, width, height, thresh)) left++;
        int right = width - 1;
        while (right > left && colBar(buf, right, width, height, thresh)) right--;

        // Bar depths are measured in pixels from each edge.
        int barTop = top;
        int barBottom = (height - 1) - bottom;
        int barLeft = left;
        int barRight = (width - 1) - right;
        if (st != null) {
            st.dbgRawTop = barTop;
            st.dbgRawBottom = barBottom;
            st.dbgRawLeft = barLeft;
            st.dbgRawRight = barRight;
        }

        // anyBar only serves to label a rejection as asym when some bar was found but none was
        // paired.
        boolean anyBar = barTop > 0 || barBottom > 0 || barLeft > 0 || barRight > 0;

        int vBar = pairedBar(barTop, barBottom, height);
        int hBar = pairedBar(barLeft, barRight, width);
        String reject = "-";
        if (vBar > 0 && vBar < MIN_BAR_DEPTH) { vBar = 0; reject = "minDepth"; }
        if (hBar > 0 && hBar < MIN_BAR_DEPTH) { hBar = 0; reject = "minDepth"; }

        if (vBar == 0 && hBar == 0) {
            if (st != null) st.dbgReject = anyBar && reject.equals("-") ? "asym" : reject;
            return full;
        }

        // The crop is symmetric around the paired depth. Example: 1920x1080 with 138 px bars gives
        // 1920x804, an aspect of about 2.388, which matches 2.39 and yields (0,138 1920x804).
        int cw = width - 2 * hBar;
        int ch = height - 2 * vBar;
        // Reached when the bars cover the whole dimension.
        if (cw <= 0 || ch <= 0) {
            if (st != null) st.dbgReject = "empty";
            return full;
        }
        // Example: 804 of 1080 rows is about 0.744 of the area, which passes the 0.55 minimum.
        if ((double) cw * ch / ((double) width * height) < MIN_CONTENT_FRACTION) {
            if (st != null) st.dbgReject = "fraction";
            return full;
        }
        if (!isRecognizedAspect((double) cw / ch)) {
            if (st != null) st.dbgReject = "aspect";
            return full;
        }
        if (st != null) st.dbgReject = "-";
        return new ContentRect(hBar, vBar, cw, ch, width, height);
    }

    /**
     * False when either rectangle is null or the frame sizes differ.
     */
    private static boolean near(ContentRect a, ContentRect b) {
        return a != null && b != null
                && a.frameW() == b.frameW() && a.frameH() == b.frameH()
                && Math.abs(a.x() - b.x()) <= NEAR_TOL
                && Math.abs(a.y() - b.y()) <= NEAR_TOL
                && Math.abs(a.w() - b.w()) <= NEAR_TOL
                && Math.abs(a.h() - b.h()) <= NEAR_TOL;
    }

    /**
     * True when raw contains base; a full-frame raw contains any base.
     */
    private static boolean expands(ContentRect raw, ContentRect base) {
        return raw.x() <= base.x() && raw.y() <= base.y()
                && raw.x() + raw.w() >= base.x() + base.w()
                && raw.y() + raw.h() >= base.y() + base.h();
    }

    private static ContentRect smooth(String trackId, ByteBuffer buf, int width, int height, ContentRect full) {
        // A new track starts with the full frame committed.
        TrackState st = states.computeIfAbsent(trackId, k -> {
            TrackState s = new TrackState(); s.committed = full; return s;
        });
        // A change in frame size discards the old crop and candidate, since their coordinates no
        // longer apply.
        if (st.committed.frameW() != width || st.committed.frameH() != height) {
            st.committed = full; st.candidate = null; st.candidateFrames = 0;
        }

        ContentRect rawStrict = detectRaw(buf, width, height, full, BLACK_MEAN_ENTER, st);
        ContentRect raw = rawStrict;
        boolean held = false;
        // If strict detection sees as much content or more than the committed crop, but the
        // committed bars still pass the looser STAY thresholds, the committed crop is kept. This
        // stops the crop from widening just because the bars failed the strict test.
        if (!st.committed.isFull()
                && expands(rawStrict, st.committed)
                && barsStillDark(buf, width, height, st.committed, BLACK_MEAN_STAY)) {
            raw = st.committed;
            held = true;
        }
        // Recorded on every frame before the decision, so a transition message describes the frame
        // that triggered it.
        recordDebug(st, buf, width, height, rawStrict, held);

        // A frame that matches the committed crop clears any pending candidate, so candidate runs
        // must be unbroken.
        if (near(raw, st.committed)) {
            st.candidate = null; st.candidateFrames = 0;
            return st.committed;
        }

        boolean expanding = expands(raw, st.committed);
        int needed = expanding ? EXPAND_STABLE_FRAMES : CONTRACT_STABLE_FRAMES;

        // near returns false for a null candidate, so the first differing frame starts a new run
        // at 1.
        if (near(raw, st.candidate)) {
            st.candidateFrames++;
        } else {
            st.candidate = raw; st.candidateFrames = 1;
        }

        // The latest raw rectangle is committed, not the one that started the run.
        if (st.candidateFrames >= needed) {
            ContentRect old = st.committed;
            int frames = st.candidateFrames;
            st.committed = raw;
            st.candidate = null; st.candidateFrames = 0;
            // The listener is called synchronously with the frame buffer that caused the commit.
            transitionListener.onTransition(trackId,
                    "crop " + old + " -> " + raw + " (" + (expanding ? "expand" : "contract") + " after " + frames + " frames) " + snapshot(st),
                    buf, width, height);
        }
        return st.committed;
    }

    private static void recordDebug(TrackState st, ByteBuffer buf, int width, int height,
                                    ContentRect rawStrict, boolean held) {
        // Stats of the outermost row and column on each side, kept for the snapshot only.
        st.dbgTop    = rowStats(buf, 0, width);
        st.dbgBottom = rowStats(buf, height - 1, width);
        st.dbgLeft   = colStats(buf, 0, width, height);
        st.dbgRight  = colStats(buf, width - 1, width, height);
        st.dbgRawStrict = rawStrict;
        st.dbgHeld = held;
    }

    private static String snapshot(TrackState st) {
        return "edge[T " + fmt(st.dbgTop) + " B " + fmt(st.dbgBottom)
                + " L " + fmt(st.dbgLeft) + " R " + fmt(st.dbgRight) + "]"
                + " depth[T" + st.dbgRawTop + " B" + st.dbgRawBottom
                + " L" + st.dbgRawLeft + " R" + st.dbgRawRight + "]"
                + " rawStrict=" + (st.dbgRawStrict == null ? "-" : st.dbgRawStrict.toString())
                + " committed=" + st.committed
                + " cand=" + (st.candidate == null ? "-" : st.candidate.toString()) + "x" + st.candidateFrames
                + " held=" + st.dbgHeld
                + " reject=" + st.dbgReject;
    }

    private static String fmt(LineStats s) { return s == null ? "-" : s.fmt(); }

    /**
     * Returns null for a track that has no state.
     */
    public static String debugSnapshot(String trackId) {
        TrackState st = states.get(trackId);
        return st == null ? null : snapshot(st);
    }
}
