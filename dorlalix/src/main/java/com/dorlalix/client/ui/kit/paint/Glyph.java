package com.dorlalix.client.ui.kit.paint;

import com.dorlalix.client.ui.kit.adapter.UiCanvas;

/**
 * Tiny pixel icons defined as rows of {@code X} (on) and {@code .} (off), drawn as one
 * fill per horizontal "on" run so the monochrome marks stay crisp and can be recolored
 * freely.
 *
 * <p>This is the shared icon set for the kit's surfaces; add a glyph here rather than
 * inventing a one-off in a widget.
 */
public enum Glyph {
    CHEVRON_LEFT("..XX", ".XX.", "XX..", ".XX.", "..XX"),
    CARET_DOWN("XXXXX", ".XXX.", "..X.."),
    CARET_UP("..X..", ".XXX.", "XXXXX"),
    SEARCH(".XXX...", "X...X..", "X...X..", "X...X..", ".XXX...", ".....X.", "......X"),
    CHECK("......X", ".....X.", "X...X..", ".X.X...", "..X...."),
    // Status dots: small filled dot, larger filled disc and hollow ring.
    DOT(".XXX.", "XXXXX", "XXXXX", "XXXXX", ".XXX."),
    DISC("..XXX..", ".XXXXX.", "XXXXXXX", "XXXXXXX", "XXXXXXX", ".XXXXX.", "..XXX.."),
    RING("..XXX..", ".X...X.", "X.....X", "X.....X", "X.....X", ".X...X.", "..XXX.."),
    // Muted: diagonal slash across a square frame.
    MUTED("XXXXXXX", "X....XX", "X...X.X", "X..X..X", "X.X...X", "XX....X", "XXXXXXX"),
    // Filled diamond.
    DIAMOND("...X...", "..XXX..", ".XXXXX.", "XXXXXXX", ".XXXXX.", "..XXX..", "...X..."),
    // Hollow diamond (outline of DIAMOND).
    DIAMOND_OPEN("...X...", "..X.X..", ".X...X.", "X.....X", ".X...X.", "..X.X..", "...X..."),
    // Level ticks of increasing height.
    BARS("....X", "....X", "..X.X", "..X.X", "X.X.X", "X.X.X", "X.X.X"),
    // Scope markers: a monitor on a stand and a window with a title bar.
    MONITOR("XXXXXXXXX", "X.......X", "X.......X", "X.......X", "XXXXXXXXX", "....X....",
            "..XXXXX.."),
    WINDOW("XXXXXXXXX", "XXXXXXXXX", "X.......X", "X.......X", "X.......X", "X.......X",
            "XXXXXXXXX"),
    // Solid stop square.
    STOP("XXXXX", "XXXXX", "XXXXX", "XXXXX", "XXXXX"),
    // Heart, warning triangle and info badge.
    HEART(".XX.XX.", "XXXXXXX", "XXXXXXX", ".XXXXX.", "..XXX..", "...X..."),
    WARN("..X..", ".XXX.", ".X.X.", "XXXXX"),
    INFO(".XXX.", "XX.XX", "XXXXX", "XX.XX", ".XXX."),
    // Expand / collapse.
    PLUS("..X..", "..X..", "XXXXX", "..X..", "..X.."),
    MINUS(".....", ".....", "XXXXX", ".....", "....."),
    // Card actions.
    EXTERNAL("..XXX", "...XX", "..X.X", ".X...", "X...."),
    COPY("XXXX.", "X..XX", "X..XX", "XXXXX", ".XXXX"),
    CROSS("X....X", ".X..X.", "..XX..", "..XX..", ".X..X.", "X....X"),
    // Small bullet and a person silhouette.
    BULLET("XX", "XX"),
    PERSON("...XXX...", "..XXXXX..", "..XXXXX..", "...XXX...", ".........", ".XXXXXXX.",
            "XXXXXXXXX", "XXXXXXXXX");

    public final int width;
    public final int height;
    // Flattened (x, y, w) triples of the "on" runs.
    private final int[] runs;

    Glyph(String... rows) {
        this.height = rows.length;
        // Width comes from the first row only; every row is assumed to be that long, and an empty
        // row list throws here when the constant is created.
        this.width = rows[0].length();
        int count = 0;
        // First pass sizes the packed run buffer.
        for (String row : rows) {
            for (int x = 0; x < row.length(); x++) {
                // A run starts at an 'X' whose left neighbour is not 'X', so this counts runs, not
                // pixels. For "X.X.X" that is 3 runs.
                if (row.charAt(x) == 'X' && (x == 0 || row.charAt(x - 1) != 'X')) {
                    count++;
                }
            }
        }
        // Three ints per run (x, y, length); the second pass must find exactly the runs counted
        // above or it overflows or leaves zeros.
        this.runs = new int[count * 3];
        int index = 0;
        for (int y = 0; y < rows.length; y++) {
            String row = rows[y];
            int x = 0;
            while (x < row.length()) {
                if (row.charAt(x) == 'X') {
                    int start = x;
                    // Consumes the whole run, so x ends one past its last 'X'. For "..XXX.." start
                    // is 2, x ends at 5 and the length is 3.
                    while (x < row.length() && row.charAt(x) == 'X') {
                        x++;
                    }
                    this.runs[index++] = start;
                    this.runs[index++] = y;
                    this.runs[index++] = x - start;
                } else {
                    x++;
                }
            }
        }
    }

    /** Rasterizes the glyph with its top-left at {@code (x, y)}. */
    public void draw(UiCanvas canvas, int x, int y, int argb) {
        for (int i = 0; i < runs.length; i += 3) {
            // One fill per run, one pixel tall, with the right and bottom edges exclusive. A run
            // (2, 1, 3) drawn at (10, 20) fills from (12, 21) to (15, 22).
            canvas.fill(x + runs[i], y + runs[i + 1], x + runs[i] + runs[i + 2], y + runs[i + 1] + 1, argb);
        }
    }
}
