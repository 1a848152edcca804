package com.dorlalix.client.ui.kit.container;

import com.dorlalix.client.ui.kit.adapter.KitWidget;
import com.dorlalix.client.ui.kit.adapter.UiCanvas;
import com.dorlalix.client.ui.kit.core.Deco;
import com.dorlalix.client.ui.kit.core.KitHost;
import com.dorlalix.client.ui.kit.model.ScrollModel;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Metrics;
import com.dorlalix.client.ui.kit.theme.Theme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

/**
 * A bounded container that owns a clip rect and a scroll offset, and composes
 * {@link ScrollModel}. Children are positioned in CONTENT coordinates; the pane clips them to
 * its bounds, shifts by its scroll offset, draws its own overlay scrollbar, routes wheel/drag
 * into the model and can scroll a given child into view.
 */
public class Pane {

    public final String id;

    int x, y, w, h;
    int padLeft = 8, padRight = 8, padTop = 6, padBottom = 6;
    boolean scrollable = true;
    int background; // 0 = transparent

    final ScrollModel scroll = new ScrollModel();
    final List<Entry> entries = new ArrayList<>();

    /** One child/decoration in content coordinates. */
    static final class Entry {
        final int ox, oy, ow, oh;
        final AbstractWidget widget; // null → deco only
        final Deco deco;

        Entry(int ox, int oy, int ow, int oh, AbstractWidget widget, Deco deco) {
            this.ox = ox;
            this.oy = oy;
            this.ow = ow;
            this.oh = oh;
            this.widget = widget;
            this.deco = deco;
        }
    }

    private final KitHost host;
    private int contentHeight;
    private boolean draggingThumb;
    private double dragAccum;

    public Pane(KitHost host, String id, int x, int y, int w, int h) {
        this.host = host;
        this.id = id;
        setBounds(x, y, w, h);
    }

    // --- configuration ------------------------------------------------------

    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        // Uses the stored content height, so before finish() the scroll model sees only the
        // padding as content.
        scroll.setSizes(contentHeight + padTop + padBottom, h);
    }

    public Pane padding(int left, int top, int right, int bottom) {
        this.padLeft = left;
        this.padTop = top;
        this.padRight = right;
        this.padBottom = bottom;
        return this;
    }

    public Pane scrollable(boolean v) {
        this.scrollable = v;
        return this;
    }

    public Pane background(int argb) {
        this.background = argb;
        return this;
    }

    /** Left edge (viewport coordinates). */
    public int x() {
        return x;
    }

    /** Top edge (viewport coordinates). */
    public int y() {
        return y;
    }

    public int width() {
        return w;
    }

    public int height() {
        return h;
    }

    /** Inner content width — the column a {@link Column} lays out within. */
    public int innerWidth() {
        return w - padLeft - padRight;
    }

    public int contentHeight() {
        return contentHeight;
    }

    /** Content height plus vertical padding. */
    public int naturalHeight() {
        return contentHeight + padTop + padBottom;
    }

    public ScrollModel scroll() {
        return scroll;
    }

    // --- content ------------------------------------------------------------

    /**
     * Adds a widget at content coordinates and sizes it to the {@code ow×oh} slot (plain
     * widgets only take the width), then registers it with the host.
     */
    public <T extends AbstractWidget> T addWidget(T widget, int ox, int oy, int ow, int oh) {
        if (widget instanceof EditBox box) {
            // Draw the themed field chrome across the slot and host the box on an inset rect
            // vertically centred in it.
            final int hostH = 8;
            entries.add(new Entry(ox, oy, ow, oh, null, (c, x, y, w, h, mx, my) -> {
                Theme t = Theme.current();
                int border = !box.isActive() ? t.fieldBorder
                        : (box.isFocused() ? t.accent : t.fieldBorder);
                Paint.box(c, x, y, w, h,
                        box.isActive() ? t.input : t.disabledFill, border);
            }));
            // Insets 4 px on each side; a slot narrower than 16 px still gets an 8 px box that
            // spills past the chrome.
            int iw = Math.max(8, ow - 8);
            // A 20 px slot centres the 8 px box at oy + 6.
            entries.add(new Entry(ox + 4, oy + (oh - hostH) / 2, iw, hostH, box, null));
            box.setWidth(iw);
        } else {
            entries.add(new Entry(ox, oy, ow, oh, widget, null));
            if (widget instanceof KitWidget kit) {
                kit.setBounds(0, 0, ow, oh);
            } else {
                widget.setWidth(ow);
            }
        }
        // Registers the original widget for EditBox too, the same object stored in the hosted
        // entry.
        host.registerWidget(widget);
        return widget;
    }

    /** The drawn width {@link #addWidget} gives a widget at its base size (EditBox chrome). */
    public static int outerWidth(AbstractWidget widget) {
        // Adds back the 8 px of horizontal inset that addWidget removes from an EditBox.
        return widget instanceof EditBox ? widget.getWidth() + 8 : widget.getWidth();
    }

    /** The drawn height {@link #addWidget} gives a widget once placed — the fixed control
     *  height for an EditBox. */
    public static int outerHeight(AbstractWidget widget) {
        return widget instanceof EditBox ? Metrics.control() : widget.getHeight();
    }

    /** Non-interactive decoration drawn at content coordinates. */
    public void addDeco(Deco deco, int ox, int oy, int ow, int oh) {
        entries.add(new Entry(ox, oy, ow, oh, null, deco));
    }

    /** Called after all children are added, with the measured total content height. */
    public void finish(int contentHeight) {
        this.contentHeight = Math.max(0, contentHeight);
        // A non-scrollable pane reports zero content, so the model never offers a scroll range.
        scroll.setSizes(scrollable ? naturalHeight() : 0, h);
        layout();
    }

    /** Repositions children for the current scroll offset. */
    public void layout() {
        // Only widgets move; decorations are offset at draw time instead, since they hold no
        // position.
        int off = scrollable ? scroll.offset() : 0;
        for (Entry e : entries) {
            if (e.widget == null) continue;
            e.widget.setX(x + padLeft + e.ox);
            // Scrolling subtracts the offset, so with off = 30 a child at oy = 40 lands 16 px
            // below the top with default padding.
            e.widget.setY(y + padTop + e.oy - off);
        }
    }

    public boolean contains(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Whether this pane owns the given widget (pane-first hit routing). */
    public boolean owns(AbstractWidget widget) {
        for (Entry e : entries) {
            if (e.widget == widget) return true;
        }
        return false;
    }

    // --- draw & scrollbar ---------------------------------------------------

    /**
     * Draws the pane: background, then its children clipped to the bounds at the current
     * scroll offset, then the overlay scrollbar.
     */
    public void draw(UiCanvas c, int mouseX, int mouseY, float partialTick) {
        if (background != 0) c.rect(x, y, w, h, background);
        // Outside the pane the children see the cursor as far away, so they show no hover.
        boolean inView = contains(mouseX, mouseY);
        // A far-off sentinel point makes every child's hover test fail while the cursor is outside
        // the pane.
        int cmx = inView ? mouseX : -10000;
        int cmy = inView ? mouseY : -10000;
        int off = scrollable ? scroll.offset() : 0;

        c.pushClip(x, y, x + w, y + h);
        for (Entry e : entries) {
            int sy = y + padTop + e.oy - off;
            // Entries that touch the edge are still drawn; the clip trims the partial part.
            if (sy + e.oh < y || sy > y + h) continue; // fully off-pane: skip the work
            if (e.deco != null) {
                e.deco.draw(c, x + padLeft + e.ox, sy, e.ow, e.oh, cmx, cmy);
            } else {
                // Drawn here so the child follows the pane's clip and scroll offset.
                c.drawChild(e.widget, cmx, cmy, partialTick);
            }
        }
        c.popClip();

        // The scrollbar is drawn after popClip so the thumb is not clipped away with the content.
        if (scrollable && scroll.scrollable()) drawScrollbar(c);
    }

    /** The scrollbar is an overlay at the right edge — content keeps full width. */
    private int trackTop() {
        return y + 2;
    }

    private int trackLength() {
        return h - 4;
    }

    private int trackX() {
        // Sits 2 px in from the right edge with a 2 px width.
        return x + w - 2 - 2;
    }

    private void drawScrollbar(UiCanvas c) {
        Theme t = Theme.current();
        int len = trackLength();
        c.rect(trackX(), trackTop(), Metrics.SCROLLBAR, len, t.scrollTrack);
        // 12 is the minimum thumb length passed to the scroll model, kept the same in
        // beginThumbDrag and dragThumb.
        int thumb = scroll.thumbLength(len, 12);
        int top = scroll.thumbOffset(len, 12);
        c.rect(trackX(), trackTop() + top, Metrics.SCROLLBAR, thumb,
                draggingThumb ? t.textHi : t.scrollThumb);
    }

    /** Hit-test the overlay scrollbar (with the bar width generously widened for targeting). */
    public boolean hitScrollbar(double mx, double my) {
        if (!scrollable || !scroll.scrollable()) return false;
        // The hit area is 8 px wide against a 2 px drawn bar.
        int hitLeft = x + w - Metrics.SCROLLBAR_HIT;
        return mx >= hitLeft && mx < x + w && my >= trackTop()
                && my < trackTop() + trackLength();
    }

    /** Begins a thumb drag; a click on the track jumps the thumb there first (click-to-position). */
    public void beginThumbDrag(double my) {
        draggingThumb = true;
        dragAccum = 0;
        int len = trackLength();
        int thumb = scroll.thumbLength(len, 12);
        int top = trackTop() + scroll.thumbOffset(len, 12);
        if (my < top || my >= top + thumb) {
            // Moves the thumb centre to the click point: a 10 px thumb at 50 clicked at 80 shifts
            // by 80 − 55 = 25.
            scroll.dragThumb((int) Math.round(my - (top + thumb / 2.0)), len, 12);
            layout();
        }
    }

    public void dragThumb(double dy) {
        // Fractional mouse deltas are summed so slow drags still move once a whole pixel builds
        // up.
        dragAccum += dy;
        int whole = (int) dragAccum;
        if (whole != 0) {
            // Keeps the fractional remainder with its sign, so drag direction changes cancel
            // cleanly.
            dragAccum -= whole;
            if (scroll.dragThumb(whole, trackLength(), 12)) layout();
        }
    }

    public void endThumbDrag() {
        draggingThumb = false;
    }

    public boolean isDraggingThumb() {
        return draggingThumb;
    }

    // --- scroll routing -----------------------------------------------------

    /** Whether the wheel has anywhere to go here. */
    public boolean canScroll() {
        return scrollable && scroll.scrollable();
    }

    public boolean wheel(double amount) {
        if (!scrollable || !scroll.wheel(amount)) return false;
        layout();
        return true;
    }

    public boolean page(int direction) {
        if (!scrollable || !scroll.page(direction)) return false;
        layout();
        return true;
    }

    /** Scrolls the minimum needed to bring the widget's row into view. */
    public boolean ensureVisible(AbstractWidget widget) {
        if (!scrollable) return false;
        for (Entry e : entries) {
            if (e.widget == widget) {
                // Padding is added because scroll space includes padTop; 4 px of extra margin is
                // kept around the row.
                if (scroll.ensureVisible(e.oy + padTop, e.oh, 4)) {
                    layout();
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Whether a click at {@code (mx,my)} lands on one of this pane's visible children while
     * lying outside the pane's clip rect. Mirrors {@link #owns}: both walk {@code entries},
     * one asks ownership, the other geometry. {@code false} once the clicked point is inside the
     * clip bounds, so an in-bounds control is never reported.
     */
    public boolean clipsChildAt(double mx, double my) {
        // Only points outside the pane bounds can hit a child that the clip hides.
        if (contains(mx, my)) return false;
        for (Entry e : entries) {
            if (e.widget != null && e.widget.visible && e.widget.isMouseOver(mx, my)) return true;
        }
        return false;
    }

    /**
     * Hides (appending to {@code hidden}) every child that {@link #clipsChildAt} reports, so an
     * out-of-clip widget cannot receive the click dispatched next; the caller restores them.
     */
    public void hideClippedAt(double mx, double my, java.util.List<AbstractWidget> hidden) {
        // Uses the same test as clipsChildAt, so exactly the reported widgets are hidden.
        if (contains(mx, my)) return;
        for (Entry e : entries) {
            if (e.widget != null && e.widget.visible && e.widget.isMouseOver(mx, my)) {
                e.widget.visible = false;
                hidden.add(e.widget);
            }
        }
    }

    int scrollOffset() {
        return scroll.offset();
    }

    void restoreScroll(int offset) {
        scroll.setOffset(offset);
        // Children are repositioned at once so hit-testing matches the restored offset.
        layout();
    }
}
