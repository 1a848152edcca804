/*
 * Builds two fixed palettes, standard and high contrast, once when the class loads, both derived
 * from ACCENT_SEED, and hands out one of them through current(). Each factory fills a private
 * Builder field by field. It calls status() for the shared status colors, may override some of
 * them, and then passes the Builder to the private constructor, which copies it into final fields.
 * current() reads the static mode on every call and, in AUTO, asks KitPlatform.highContrast()
 * again each time, so a change to the mode or the platform signal shows on the next read without
 * rebuilding anything. mix() and withAlpha() are the channel helpers used to derive the accent
 * colors.
 */
package com.dorlalix.client.ui.kit.theme;

import com.dorlalix.client.ui.kit.adapter.KitPlatform;

/**
 * The kit's visual model: surfaces, role colors, and density tokens that every
 * primitive reads. Two immutable palettes exist (standard and high contrast); the
 * one in effect is chosen by {@link #mode}.
 *
 * <p>All colors are ARGB.
 */
public final class Theme {
    /** Default accent seed color. */
    public static final int ACCENT_SEED = 0xFF9F75E1;

    /**
     * setMode() turns null into AUTO, so mode is never null; this matters because the switch in
     * current() would throw on a null mode.
     */
    public enum Mode {
        /** Follow the platform high-contrast probe (default). */
        AUTO,
        /** Always the standard palette. */
        STANDARD,
        /** High-contrast palette regardless of the platform signal. */
        HIGH_CONTRAST
    }

    // Surfaces, outlines, text, scrims.
    public final int ground;
    public final int panel;
    public final int control;
    public final int controlHover;
    public final int input;
    /** Default control border. */
    public final int outline;
    /** Field border. */
    public final int fieldBorder;
    /** Card border. */
    public final int cardBorder;
    public final int divider;
    public final int text;
    public final int textHi;
    /** Disabled label color. */
    public final int textDisabled;
    /** Disabled control fill. */
    public final int disabledFill;
    /**
     * The high-contrast palette sets this to fully transparent. Paint.surface() checks only the
     * alpha byte and skips the drop shadow when it is zero.
     */
    public final int shadow;
    public final int textShadow;
    public final int scrim;
    /** Tint laid over the world — distinct from {@link #scrim}. */
    public final int worldTint;
    public final int scrollTrack;
    public final int scrollThumb;

    // Accent roles.
    public final int accent;
    /** Tinted accent wash. */
    public final int accentSubtle;
    public final int accentHover;
    public final int onAccent;
    /** The seed accent in the standard palette; a fixed yellow in high contrast. */
    public final int focusRing;
    /** Focus ring width in px: 1 standard, 2 high contrast. */
    public final int focusWidth;
    public final int navSelectedFill;
    public final int navSelectedText;
    /** Selected nav bar color. */
    public final int navBar;
    public final int toggleOnFill;
    public final int toggleOnBorder;
    public final int knobOn;
    public final int knobOff;
    public final int primaryFill;
    public final int primaryBorder;
    public final int primaryText;

    // Status roles.
    public final int live;
    public final int liveFill;
    public final int ok;
    public final int warn;
    public final int warnText;
    public final int warnFill;
    public final int warnBorder;
    public final int err;
    public final int errText;
    public final int errFill;
    public final int errBorder;

    /**
     * True only for the HIGH instance; each factory sets it last.
     */
    public final boolean highContrast;

    /**
     * These are process-wide settings shared by every caller; nothing here stores them per screen.
     */
    private static Mode mode = Mode.AUTO;
    private static boolean reduceMotion;
    /**
     * Both palettes are built once from the default seed. current() only ever returns one of these
     * two instances, so building a theme from another seed with standard() or highContrast() does
     * not change what current() returns.
     */
    private static final Theme STANDARD = standard(ACCENT_SEED);
    private static final Theme HIGH = highContrast(ACCENT_SEED);

    /**
     * Copies every Builder field. A new color must be declared in Theme, declared in Builder and
     * copied here; if it is left unset, it stays 0, which is fully transparent black.
     */
    private Theme(Builder builder) {
        this.ground = builder.ground;
        this.panel = builder.panel;
        this.control = builder.control;
        this.controlHover = builder.controlHover;
        this.input = builder.input;
        this.outline = builder.outline;
        this.fieldBorder = builder.fieldBorder;
        this.cardBorder = builder.cardBorder;
        this.divider = builder.divider;
        this.text = builder.text;
        this.textHi = builder.textHi;
        this.textDisabled = builder.textDisabled;
        this.disabledFill = builder.disabledFill;
        this.shadow = builder.shadow;
        this.textShadow = builder.textShadow;
        this.scrim = builder.scrim;
        this.worldTint = builder.worldTint;
        this.scrollTrack = builder.scrollTrack;
        this.scrollThumb = builder.scrollThumb;
        this.accent = builder.accent;
        this.accentSubtle = builder.accentSubtle;
        this.accentHover = builder.accentHover;
        this.onAccent = builder.onAccent;
        this.focusRing = builder.focusRing;
        this.focusWidth = builder.focusWidth;
        this.navSelectedFill = builder.navSelectedFill;
        this.navSelectedText = builder.navSelectedText;
        this.navBar = builder.navBar;
        this.toggleOnFill = builder.toggleOnFill;
        this.toggleOnBorder = builder.toggleOnBorder;
        this.knobOn = builder.knobOn;
        this.knobOff = builder.knobOff;
        this.primaryFill = builder.primaryFill;
        this.primaryBorder = builder.primaryBorder;
        this.primaryText = builder.primaryText;
        this.live = builder.live;
        this.liveFill = builder.liveFill;
        this.ok = builder.ok;
        this.warn = builder.warn;
        this.warnText = builder.warnText;
        this.warnFill = builder.warnFill;
        this.warnBorder = builder.warnBorder;
        this.err = builder.err;
        this.errText = builder.errText;
        this.errFill = builder.errFill;
        this.errBorder = builder.errBorder;
        this.highContrast = builder.highContrast;
    }

    /** The theme in effect per {@link #mode}; AUTO asks the platform probe. */
    public static Theme current() {
        // The switch covers all three modes. Only AUTO depends on outside state, and it asks the
        // platform on each call.
        return switch (mode) {
            case AUTO -> KitPlatform.highContrast() ? HIGH : STANDARD;
            case STANDARD -> STANDARD;
            case HIGH_CONTRAST -> HIGH;
        };
    }

    public static Mode mode() {
        return mode;
    }

    public static void setMode(Mode m) {
        // A null mode falls back to AUTO, which is also the default.
        mode = m == null ? Mode.AUTO : m;
    }

    /** Reduce-motion preference. */
    public static boolean reduceMotion() {
        return reduceMotion;
    }

    public static void setReduceMotion(boolean v) {
        reduceMotion = v;
    }

    /** Linear ARGB mix: {@code t=0} → {@code from}, {@code t=1} → {@code to}. */
    public static int mix(int from, int to, float t) {
        // Splits both colors into their four 8-bit channels. The alpha uses an unsigned shift, and
        // the & 0xFF mask keeps each channel within 0..255 whatever the sign of the input.
        int aa = from >>> 24 & 0xFF;
        int ar = from >> 16 & 0xFF;
        int ag = from >> 8 & 0xFF;
        int ab = from & 0xFF;
        int ba = to >>> 24 & 0xFF;
        int br = to >> 16 & 0xFF;
        int bg = to >> 8 & 0xFF;
        int bb = to & 0xFF;
        // Each channel moves a fraction t of the way toward the target and rounds half up. For
        // example, mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives round(127.5) = 128 per color channel,
        // which is 0xFF808080. The results are packed back without masking, so t should stay
        // within 0..1 to keep each channel in 0..255.
        int oa = Math.round(aa + (ba - aa) * t);
        int or = Math.round(ar + (br - ar) * t);
        int og = Math.round(ag + (bg - ag) * t);
        int ob = Math.round(ab + (bb - ab) * t);
        return oa << 24 | or << 16 | og << 8 | ob;
    }

    public static int withAlpha(int argb, int alpha) {
        // Keeps the low 24 RGB bits and puts alpha, expected in 0..255, in the top byte. For
        // example, withAlpha(0xFF9F75E1, 0x80) gives 0x809F75E1.
        return alpha << 24 | argb & 0xFFFFFF;
    }

    /** Standard palette; the accent family derives from {@code seed}. */
    static Theme standard(int seed) {
        Builder builder = new Builder();
        // Surfaces / outlines / text / scrims.
        builder.ground = 0xFF181818;
        builder.panel = 0xFF232323;
        builder.control = 0xFF323232;
        builder.controlHover = 0xFF474747;
        builder.input = 0xFF1C1C1C;
        builder.outline = 0xFF474747;
        builder.fieldBorder = 0xFF3F3F3F;
        builder.cardBorder = 0xFF303030;
        builder.divider = 0xFF474747;
        builder.text = 0xFFBFBFBF;
        builder.textHi = 0xFFE5E5E5;
        builder.textDisabled = 0xFF858585;
        builder.disabledFill = 0xFF2A2A2A;
        builder.shadow = 0xFF0A0A0A;
        builder.textShadow = 0xFF181818;
        builder.scrim = 0xD9121212;
        builder.worldTint = 0xC0101010;
        builder.scrollTrack = 0xFF232323;
        builder.scrollThumb = 0xFF474747;
        // Accent family — derived from the seed.
        builder.accent = seed;
        // Moves the seed 68% of the way toward the panel gray. With the default seed, red is 159 +
        // (35 - 159) * 0.68 = 74.68, which rounds to 75; green rounds to 61 and blue to 96, giving
        // 0xFF4B3D60.
        builder.accentSubtle = mix(seed, 0xFF232323, 0.68f);
        // Reads accentSubtle, so it must come after the line above. It moves a quarter of the way
        // back toward the seed: red is 75 + 84 * 0.25 = 96, giving 0xFF604B80 for the default
        // seed.
        builder.accentHover = mix(builder.accentSubtle, seed, 0.25f);
        builder.onAccent = 0xFFFFFFFF;
        builder.focusRing = seed;
        builder.focusWidth = 1;
        builder.navSelectedFill = 0xFF232323;
        builder.navSelectedText = seed;
        builder.navBar = seed;
        builder.toggleOnFill = seed;
        builder.toggleOnBorder = seed;
        builder.knobOn = 0xFFFFFFFF;
        builder.knobOff = 0xFF858585;
        // Reuses the washed accent computed above, so this line must also come after that
        // assignment.
        builder.primaryFill = builder.accentSubtle;
        builder.primaryBorder = seed;
        builder.primaryText = 0xFFFFFFFF;
        // The standard palette keeps all the status colors from status() unchanged.
        status(builder);
        builder.highContrast = false;
        return new Theme(builder);
    }

    /** High-contrast palette: opaque black/white surfaces, heavier focus, lightened accent. */
    static Theme highContrast(int seed) {
        Builder builder = new Builder();
        // Panel/input/control share the opaque black ground; shadows are dropped.
        builder.ground = 0xFF000000;
        builder.panel = 0xFF000000;
        builder.control = 0xFF000000;
        builder.controlHover = 0xFF303030;
        builder.input = 0xFF000000;
        builder.outline = 0xFFFFFFFF;
        builder.fieldBorder = 0xFFFFFFFF;
        builder.cardBorder = 0xFFFFFFFF;
        builder.divider = 0xFFFFFFFF;
        builder.text = 0xFFFFFFFF;
        builder.textHi = 0xFFFFFFFF;
        builder.textDisabled = 0xFFA0A0A0;
        builder.disabledFill = 0xFF000000;
        // A zero alpha drops both the panel drop shadow and the text shadow in this palette.
        builder.shadow = 0x00000000;
        builder.textShadow = 0x00000000;
        builder.scrim = 0xF0000000;
        builder.worldTint = 0xE6000000;
        builder.scrollTrack = 0xFF000000;
        builder.scrollThumb = 0xFFFFFFFF;
        // Lightens the seed 25% toward white. For the default seed, green is 117 + 138 * 0.25 =
        // 151.5, which rounds to 152, so the result is 0xFFB798E9.
        int hcAccent = mix(seed, 0xFFFFFFFF, 0.25f);
        builder.accent = hcAccent;
        builder.accentSubtle = hcAccent;
        builder.accentHover = mix(hcAccent, 0xFFFFFFFF, 0.25f);
        builder.onAccent = 0xFF000000;
        builder.focusRing = 0xFFFFE44D;
        builder.focusWidth = 2;
        builder.navSelectedFill = 0xFFFFFFFF;
        builder.navSelectedText = 0xFF000000;
        builder.navBar = 0xFF000000;
        builder.toggleOnFill = 0xFFFFFFFF;
        builder.toggleOnBorder = 0xFFFFFFFF;
        builder.knobOn = 0xFF000000;
        builder.knobOff = 0xFFFFFFFF;
        builder.primaryFill = hcAccent;
        builder.primaryBorder = 0xFFFFFFFF;
        builder.primaryText = 0xFF000000;
        // status() must run before the overrides below, or it would overwrite them with the
        // standard status colors.
        status(builder);
        builder.live = 0xFFFF6B6B;
        // Status fills use the black ground; borders and error text are brightened.
        builder.liveFill = 0xFF000000;
        builder.warnFill = 0xFF000000;
        builder.errFill = 0xFF000000;
        // Copies the warn color just set by status(), so the warning border matches the warning
        // color.
        builder.warnBorder = builder.warn;
        builder.errBorder = 0xFFFF6B6B;
        builder.errText = 0xFFFF9C9C;
        builder.highContrast = true;
        return new Theme(builder);
    }

    /** Status role colors shared by both palettes; the high-contrast palette overrides some afterwards. */
    private static void status(Builder builder) {
        builder.live = 0xFFEF4444;
        builder.liveFill = 0xFF3B1616;
        builder.ok = 0xFF3FB950;
        builder.warn = 0xFFE3A008;
        builder.warnText = 0xFFE8C46A;
        builder.warnFill = 0xFF2A2415;
        builder.warnBorder = 0xFF6B5410;
        builder.err = 0xFFD64545;
        builder.errText = 0xFFF08A8A;
        builder.errFill = 0xFF2E1818;
        builder.errBorder = 0xFF8A2E2E;
    }

    /**
     * A mutable holder used only by the two factories. Fields left unset keep the int default of
     * 0.
     */
    private static final class Builder {
        int ground;
        int panel;
        int control;
        int controlHover;
        int input;
        int outline;
        int fieldBorder;
        int cardBorder;
        int divider;
        int text;
        int textHi;
        int textDisabled;
        int disabledFill;
        int shadow;
        int textShadow;
        int scrim;
        int worldTint;
        int scrollTrack;
        int scrollThumb;
        int accent;
        int accentSubtle;
        int accentHover;
        int onAccent;
        int focusRing;
        int focusWidth;
        int navSelectedFill;
        int navSelectedText;
        int navBar;
        int toggleOnFill;
        int toggleOnBorder;
        int knobOn;
        int knobOff;
        int primaryFill;
        int primaryBorder;
        int primaryText;
        int live;
        int liveFill;
        int ok;
        int warn;
        int warnText;
        int warnFill;
        int warnBorder;
        int err;
        int errText;
        int errFill;
        int errBorder;
        boolean highContrast;
    }
}
