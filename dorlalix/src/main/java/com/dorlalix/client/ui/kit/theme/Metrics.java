package com.dorlalix.client.ui.kit.theme;

/**
 * Global size and layout metrics. Row, control and button heights grow in touch
 * mode; {@link #modalWidth} clamps panel widths to the viewport.
 */
public final class Metrics {
    /**
     * One global flag for every caller. Each height below reads it on every call, so switching
     * takes effect on the next layout.
     */
    private static boolean touch;

    private Metrics() {
    }

    public static void setTouch(boolean value) {
        touch = value;
    }

    public static boolean touch() {
        return touch;
    }

    /** Standard row height (list rows, field rows). */
    public static int row() {
        return touch ? 24 : 20;
    }

    /** Standard single-line control height (inputs, checkboxes). */
    public static int control() {
        return touch ? 20 : 16;
    }

    /** Standard button height. */
    public static int button() {
        return touch ? 24 : 20;
    }

    /** Modal width: {@code preferred}, kept 12px clear of each viewport edge but never below 160. */
    public static int modalWidth(int preferred, int viewportWidth) {
        // The 160 floor wins over the viewport, so on a viewport under 184px the modal is wider
        // than the space. preferred=300 and viewport=250 gives 226, and viewport=100 gives 160.
        return Math.max(160, Math.min(preferred, viewportWidth - 24));
    }

    // ---------------------------------------------------------------------
    // Spacing & structure
    // ---------------------------------------------------------------------

    /** The unit of layout spacing. */
    public static final int GAP = 4;

    /** Container inset: the universal padding. */
    public static final int PAD = 8;

    /** Modal content inset from its frame. */
    public static final int MODAL_PAD = 10;

    /** Compact button height (smaller than {@link #button}). */
    public static final int COMPACT_BUTTON = 14;

    /** Square icon-button edge. */
    public static final int ICON_BUTTON = 14;

    /** Modal header band height. */
    public static final int HEADER = 22;

    /** Modal action footer band height. */
    public static final int FOOTER = 26;

    /** Navigation sidebar width on the wide layout. */
    public static final int SIDEBAR = 96;

    /** Single sidebar nav item height. */
    public static final int NAV_ITEM = 16;

    // ---------------------------------------------------------------------
    // Controls
    // ---------------------------------------------------------------------

    /** Toggle width. */
    public static final int TOGGLE_W = 22;
    /** Toggle height. */
    public static final int TOGGLE_H = 12;

    /** Checkbox size. */
    public static final int CHECKBOX = 11;

    /** Stepper +/- button edge. */
    public static final int STEPPER_BUTTON = 13;

    /** Slider track band height. */
    public static final int SLIDER_H = 12;

    /** Thin custom scrollbar stroke. */
    public static final int SCROLLBAR = 2;
    /** Scrollbar hit/grip band width. */
    public static final int SCROLLBAR_HIT = 8;

    /** Popover row pitch. */
    public static final int POPOVER_ROW = 14;
    /** Maximum visible popover rows before it scrolls. */
    public static final int POPOVER_MAX_ROWS = 8;

    // ---------------------------------------------------------------------
    // Shared chrome (rhythm + docked layout)
    // ---------------------------------------------------------------------

    /** The section band height shared by section headers and status bands. */
    public static final int SECTION = 11;

    /** The sub-line height, equal to {@link #SECTION}. */
    public static final int LINE = SECTION;

    /** Default docked panel width on the wide layout. */
    public static final int DOCKED_PANEL = 178;

    /** Responsive collapse threshold width. */
    public static final int NARROW_BREAKPOINT = 400;
}
