package com.dorlalix.client.ui.kit.model;

/**
 * Vertical scroll state for a viewport onto taller content: offset, content and viewport
 * heights, clamping, and the transform between a wheel delta and a new offset.
 *
 * <p>Pure: callers read {@link #offset()} and apply it to whatever they render.
 */
public final class ScrollModel {
    /** Pixels scrolled per wheel click. */
    public static final int WHEEL_STEP = 12;

    private int contentHeight;
    private int viewportHeight;
    private int offset;

    public void setSizes(int contentHeight, int viewportHeight) {
        this.contentHeight = Math.max(0, contentHeight);
        this.viewportHeight = Math.max(0, viewportHeight);
        // Re-clamps the current offset, since new sizes can shrink the maximum.
        setOffset(offset);
    }

    public int offset() {
        return offset;
    }

    public int contentHeight() {
        return contentHeight;
    }

    public int viewportHeight() {
        return viewportHeight;
    }

    public int maxOffset() {
        return Math.max(0, contentHeight - viewportHeight);
    }

    public boolean scrollable() {
        return contentHeight > viewportHeight;
    }

    /** @return whether the offset changed */
    public boolean setOffset(int value) {
        int clamped = Math.max(0, Math.min(maxOffset(), value));
        boolean changed = clamped != offset;
        offset = clamped;
        return changed;
    }

    /**
     * Scrolls by {@code amount} wheel clicks (positive = up). Returns whether anything moved.
     */
    public boolean wheel(double amount) {
        // A positive amount scrolls up, so it lowers the offset. For example, 1.5 clicks is 18
        // pixels.
        return setOffset(offset - (int) Math.round(amount * WHEEL_STEP));
    }

    /** Scrolls a page. Positive pages down. */
    public boolean page(int direction) {
        // A page is the viewport less one step, to keep a strip of context. It is never less than
        // one step, even for a tiny viewport.
        return setOffset(offset + direction * Math.max(WHEEL_STEP, viewportHeight - WHEEL_STEP));
    }

    /** Scrolls just enough to bring a region into view, with {@code margin} pixels of slack. */
    public boolean ensureVisible(int top, int height, int margin) {
        // The top is checked first, so a region taller than the viewport lines its top up.
        if (top - margin < offset) return setOffset(top - margin);
        int bottom = top + height + margin;
        if (bottom > offset + viewportHeight) return setOffset(bottom - viewportHeight);
        return false;
    }

    /**
     * Length of the scrollbar thumb within a track of {@code trackLength}, with a floor so it
     * stays grabbable on a very long list.
     */
    public int thumbLength(int trackLength, int minLength) {
        if (!scrollable() || contentHeight == 0) return trackLength;
        // Long arithmetic keeps the product from overflowing. For a track of 100, a viewport of 50
        // and content of 200, the length is 25.
        int len = (int) ((long) trackLength * viewportHeight / contentHeight);
        // The floor is capped at the track length so a tiny track cannot get a thumb longer than
        // itself.
        return Math.max(Math.min(minLength, trackLength), Math.min(trackLength, len));
    }

    /** Position of the thumb's top edge within the track. */
    public int thumbOffset(int trackLength, int minLength) {
        int max = maxOffset();
        if (max == 0) return 0;
        int travel = trackLength - thumbLength(trackLength, minLength);
        // Maps the offset proportionally onto the free travel of the track.
        return (int) ((long) travel * offset / max);
    }

    /**
     * Maps a drag of {@code pixels} along the thumb's travel to a change in scroll offset.
     * @return whether the offset changed
     */
    public boolean dragThumb(int pixels, int trackLength, int minLength) {
        int travel = trackLength - thumbLength(trackLength, minLength);
        // With no free travel, as when the thumb fills the track, a drag cannot move anything.
        if (travel <= 0) return false;
        // Scales pixels of thumb travel up to content offset. For a travel of 75 and a maximum
        // offset of 150, 1 pixel moves 2.
        return setOffset(offset + (int) Math.round((double) pixels * maxOffset() / travel));
    }
}
