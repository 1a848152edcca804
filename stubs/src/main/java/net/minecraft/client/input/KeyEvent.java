// Stand-in for the host (key input event). key is the SDL3 scancode (41 Esc, 40 Enter, 43 Tab, 52
// apostrophe, 16 M, ...), keycode the SDL3 keycode, modifiers SDL KMOD bits (Shift 3, Ctrl 192,
// Alt 768).
package net.minecraft.client.input;

public record KeyEvent(int key, int keycode, int modifiers) {
    public static final int KEY_ESCAPE = 41;
    public static final int KEY_ENTER = 40;
    public static final int KEY_TAB = 43;
    public static final int KEY_BACKSPACE = 42;
    public static final int KEY_DELETE = 76;
    public static final int KEY_RIGHT = 79;
    public static final int KEY_LEFT = 80;
    public static final int KEY_DOWN = 81;
    public static final int KEY_UP = 82;
    public static final int KEY_HOME = 74;
    public static final int KEY_END = 77;
    public static final int KEY_PAD_ENTER = 88;
    public static final int MOD_SHIFT = 3;
    public static final int MOD_CONTROL = 192;
    public static final int MOD_ALT = 768;

    /** An event for a scancode, the keycode derived as SDL does (letters and digits map to their character). */
    public static KeyEvent of(int scancode, int modifiers) {
        return new KeyEvent(scancode, keycodeOf(scancode), modifiers);
    }

    /** SDL's rule: printable keys give their character, others the scancode with bit 30 set. */
    public static int keycodeOf(int scancode) {
        if (scancode >= 4 && scancode <= 29) {
            return 'a' + (scancode - 4);
        }
        if (scancode >= 30 && scancode <= 38) {
            return '1' + (scancode - 30);
        }
        return switch (scancode) {
            case 39 -> '0';
            case 40 -> '\r';
            case 41 -> 0x1B;
            case 42 -> '\b';
            case 43 -> '\t';
            case 44 -> ' ';
            case 45 -> '-';
            case 46 -> '=';
            case 52 -> '\'';
            default -> scancode | (1 << 30);
        };
    }

    public boolean isEscape() {
        return key == KEY_ESCAPE;
    }

    public boolean isConfirmation() {
        return key == KEY_ENTER || key == KEY_PAD_ENTER || key == 44;
    }

    public boolean hasShiftDown() {
        return (modifiers & MOD_SHIFT) != 0;
    }

    public boolean hasControlDown() {
        return (modifiers & MOD_CONTROL) != 0;
    }

    public boolean hasAltDown() {
        return (modifiers & MOD_ALT) != 0;
    }
}
