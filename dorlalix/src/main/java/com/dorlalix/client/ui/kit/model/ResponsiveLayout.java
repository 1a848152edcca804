package com.dorlalix.client.ui.kit.model;

/**
 * The geometry of a windowed screen: a centred panel, computed from the view size instead of
 * hard-coded.
 *
 * <p>At or above the breakpoint the panel has a sidebar. Below it the sidebar has no size and
 * {@link #narrow} is set.
 *
 * <p>Everything is in logical (GUI-scaled) pixels.
 */
public final class ResponsiveLayout {
    /** Whether the view is narrower than the breakpoint; the sidebar is then empty. */
    public final boolean narrow;

    public final int panelX;
    public final int panelY;
    public final int panelW;
    public final int panelH;

    /** Close button, pinned top-right of the header. */
    public final int closeX;
    public final int closeY;
    public static final int CLOSE = 14;

    /** Sidebar region; zero size when {@link #narrow}. */
    public final int sideX;
    public final int sideY;
    public final int sideW;
    public final int sideH;

    /** Header strip above the body. */
    public final int headX;
    public final int headY;
    public final int headW;
    public final int headH;

    /** Body, and the fixed footer band below it. */
    public final int bodyX;
    public final int bodyY;
    public final int bodyW;
    public final int bodyH;
    public final int footX;
    public final int footY;
    public final int footW;
    public final int footH;

    /**
     * Index order: panel 0-3, close 4-5, side 6-9, head 10-13, body 14-17, foot 18-21.
     */
    private ResponsiveLayout(boolean narrow, int[] v) {
        this.narrow = narrow;
        panelX = v[0];
        panelY = v[1];
        panelW = v[2];
        panelH = v[3];
        closeX = v[4];
        closeY = v[5];
        sideX = v[6];
        sideY = v[7];
        sideW = v[8];
        sideH = v[9];
        headX = v[10];
        headY = v[11];
        headW = v[12];
        headH = v[13];
        bodyX = v[14];
        bodyY = v[15];
        bodyW = v[16];
        bodyH = v[17];
        footX = v[18];
        footY = v[19];
        footW = v[20];
        footH = v[21];
    }

    /**
     * @param viewW     view width in logical pixels
     * @param viewH     view height in logical pixels
     * @param breakpoint view width below which the layout is {@link #narrow}
     * @param sidebar   sidebar width when wide
     * @param header    header strip height
     * @param footer    footer band height (0 for none)
     * @param maxW      the widest the panel may grow
     * @param maxH      the tallest the panel may grow
     */
    public static ResponsiveLayout compute(int viewW, int viewH, int breakpoint, int sidebar,
            int header, int footer, int maxW, int maxH) {
        // The breakpoint itself counts as wide, for example 400 with a breakpoint of 400.
        boolean narrow = viewW < breakpoint;
        int frame = 2;

        int[] v = new int[22];
        if (narrow) {
            // The narrow layout keeps 4 pixels each side and 6 top and bottom. The wide one keeps
            // 8 all round.
            int pw = Math.min(maxW, viewW - 8);
            int ph = Math.min(maxH, viewH - 12);
            int px = (viewW - pw) / 2;
            int py = (viewH - ph) / 2;
            v[0] = px;
            v[1] = py;
            v[2] = pw;
            v[3] = ph;
            v[6] = px;
            v[7] = py;
            v[8] = 0;
            v[9] = 0;
            // With no sidebar, the header spans the panel inside a 2 pixel frame on each side.
            v[10] = px + frame;
            v[11] = py;
            v[12] = pw - 2 * frame;
            v[13] = header;
        } else {
            int pw = Math.min(maxW, viewW - 16);
            int ph = Math.min(maxH, viewH - 16);
            int px = (viewW - pw) / 2;
            int py = (viewH - ph) / 2;
            v[0] = px;
            v[1] = py;
            v[2] = pw;
            v[3] = ph;
            v[6] = px + frame;
            v[7] = py;
            v[8] = sidebar;
            v[9] = ph - frame;
            // Content begins after frame, sidebar, frame. Its width subtracts three frames: left,
            // divider and right. For pw 420 and sidebar 96 that gives cw 318.
            int cx = px + frame + sidebar + frame;
            int cw = pw - sidebar - 3 * frame;
            v[10] = cx;
            v[11] = py;
            v[12] = cw;
            v[13] = header;
        }

        // Centres the 14 pixel close button in the header height. For a header of 22 that gives an
        // inset of 4.
        int inset = (header - CLOSE) / 2;
        v[4] = v[10] + v[12] - inset - CLOSE;
        v[5] = v[11] + inset;

        int bodyTop = v[11] + header;
        int bodyBottom = v[1] + v[3] - frame - footer;
        v[14] = v[10];
        v[15] = bodyTop;
        v[16] = v[12];
        // Clamped so a very short view gives an empty body and not a negative height.
        v[17] = Math.max(0, bodyBottom - bodyTop);
        v[18] = v[10];
        v[19] = bodyBottom;
        v[20] = v[12];
        v[21] = footer;
        return new ResponsiveLayout(narrow, v);
    }
}
