package com.dorlalix.client.ui.kit.model;

/**
 * Where a popover list appears and how many rows it holds. The side is chosen from the room
 * that exists above and below the anchor, and the list is sized to fit it.
 */
public final class PopoverPlacement {
    public final int x;
    public final int y;
    public final int width;
    /** Rows shown; at least one. */
    public final int visibleRows;
    public final boolean above;

    private PopoverPlacement(int x, int y, int width, int visibleRows, boolean above) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.visibleRows = visibleRows;
        this.above = above;
    }

    /**
     * @param anchorX  left edge of the field
     * @param anchorY  top edge of the field
     * @param anchorW  width of the field
     * @param anchorH  height of the field
     * @param rows     entries wanted
     * @param rowHeight height of one row
     * @param maxRows  the most rows ever shown
     * @param minWidth the narrowest list ever wanted
     * @param viewW    screen width
     * @param viewH    screen height
     * @param margin   the nearest the list may come to any edge
     */
    public static PopoverPlacement place(int anchorX, int anchorY, int anchorW, int anchorH,
            int rows, int rowHeight, int maxRows, int minWidth, int viewW, int viewH, int margin) {
        int border = 2;
        int want = Math.max(1, Math.min(rows, maxRows));

        // The 1 pixel gap between field and list is counted on each side.
        int spaceBelow = viewH - margin - (anchorY + anchorH + 1);
        int spaceAbove = anchorY - 1 - margin;
        // The 2 pixel border is taken out before counting rows. A side with no room gives 0, not a
        // negative count.
        int fitBelow = Math.max(0, (spaceBelow - border) / rowHeight);
        int fitAbove = Math.max(0, (spaceAbove - border) / rowHeight);

        boolean above;
        int visible;
        // Below is preferred; above is used only when below cannot hold every wanted row.
        if (fitBelow >= want) {
            above = false;
            visible = want;
        } else if (fitAbove >= want) {
            above = true;
            visible = want;
        } else if (fitAbove > fitBelow) {
            // Neither side holds everything; take whichever shows more, never zero.
            above = true;
            // When neither side fits every row, the list goes where more rows fit; a tie goes
            // below. At least one row is shown even if it overflows the margin.
            visible = Math.max(1, Math.min(want, fitAbove));
        } else {
            above = false;
            visible = Math.max(1, Math.min(want, fitBelow));
        }

        int height = visible * rowHeight + border;
        int y = above ? anchorY - 1 - height : anchorY + anchorH + 1;

        int width = Math.max(anchorW, minWidth);
        // Never wider than the view minus both margins, and at least 1 pixel.
        width = Math.min(width, Math.max(1, viewW - 2 * margin));
        // Slides left so the right edge keeps the margin, then the left margin wins if the list is
        // still too wide.
        int x = Math.max(margin, Math.min(anchorX, viewW - margin - width));
        return new PopoverPlacement(x, y, width, visible, above);
    }

    /** Total height including the border. */
    public int height(int rowHeight) {
        // Must match the height worked out in place: rows times rowHeight plus the 2 pixel border.
        return visibleRows * rowHeight + 2;
    }
}
