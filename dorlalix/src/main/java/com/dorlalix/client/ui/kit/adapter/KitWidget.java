package com.dorlalix.client.ui.kit.adapter;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * Base class bridging the vanilla widget to the kit. The rest of the kit paints into a
 * {@link UiCanvas}, not a {@code GuiGraphicsExtractor}, and handles input through the plain
 * handlers below.
 *
 * <p>{@link #extractWidgetRenderState} is final and dispatches the single abstract {@link #draw}.
 */
public abstract class KitWidget extends AbstractWidget {

    /** Input-event key codes + modifier bits for the input handlers, named so call sites don't carry raw numbers. */
    public static final int KEY_ESCAPE = 41, KEY_ENTER = 40,
            KEY_TAB = 43, KEY_PAD_ENTER = 88,
            KEY_RIGHT = 79, KEY_LEFT = 80,
            KEY_DOWN = 81, KEY_UP = 82,
            KEY_PAGE_UP = 75, KEY_PAGE_DOWN = 78,
            KEY_HOME = 74, KEY_END = 77,
            KEY_SPACE = 44, KEY_MINUS = 45,
            KEY_EQUAL = 46, KEY_KP_ADD = 87,
            KEY_KP_SUB = 86;
    /**
     * These bits are OR-combined by KitPlatform.modifiers and arrive in the modifiers argument of
     * onPress, onKey and onChar.
     */
    public static final int MOD_SHIFT = 3,
            MOD_CONTROL = 192, MOD_ALT = 768;

    protected KitWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** Set this widget's position and size. */
    public final void setBounds(int x, int y, int width, int height) {
        // Position goes through the setters, while size is written straight to the fields.
        setX(x);
        setY(y);
        this.width = width;
        this.height = height;
    }

    /** The widget contents. */
    protected abstract void draw(UiCanvas canvas, int mouseX, int mouseY, float partialTick);

    /** Pointer-down on the widget. Default no-op. */
    protected void onPress(double mouseX, double mouseY, int modifiers) {}

    /** Pointer-up over the widget. Default no-op. */
    protected void onReleased(double mouseX, double mouseY) {}

    /** Dragging with the button held (e.g. the scrollbar thumb). Default no-op. */
    protected void onDragged(double mouseX, double mouseY, double dragX, double dragY) {}

    /** Key-down while focused. Return true to consume. Default no-op. */
    protected boolean onKey(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** A typed character while focused (text inputs). Return true to consume. Default no-op. */
    protected boolean onChar(int codePoint, int modifiers) {
        return false;
    }

    /** Mouse-wheel while the pointer is over the widget. Return true to consume. */
    public boolean onScroll(double mouseX, double mouseY, double amount) {
        return false;
    }

    /** Whether a press plays the default click sound. */
    protected boolean clickSound() {
        return true;
    }

    /** Speak this widget's state to the narrator. */
    protected abstract void narrate(NarrationElementOutput output);

    @Override
    protected final void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Every paint goes through the shared canvas, rebound to this frame's extractor.
        // Subclasses can only supply draw, because this override is final.
        draw(UiCanvas.shared(graphics), mouseX, mouseY, partialTick);
    }

    /** Click handlers bridge the input records here; a double-click still routes to the single handler. */
    @Override
    public final void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The doubleClick flag is dropped, so the second click of a double-click arrives as a
        // plain onPress.
        onPress(event.x(), event.y(), event.modifiers());
    }

    @Override
    public final void onRelease(MouseButtonEvent event) {
        onReleased(event.x(), event.y());
    }

    @Override
    protected final void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        onDragged(event.x(), event.y(), dragX, dragY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // key() is passed as keyCode and keycode() as scanCode, in that order.
        return onKey(event.key(), event.keycode(), event.modifiers());
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // The modifiers come from the live key state rather than from the character event.
        return onChar(event.codepoint(), KitPlatform.modifiers());
    }

    /** Play the default click sound only when {@link #clickSound()} allows it. */
    @Override
    public void playDownSound(SoundManager soundManager) {
        // Returning false from clickSound silences the press without changing how the click is
        // handled.
        if (clickSound()) {
            super.playDownSound(soundManager);
        }
    }

    @Override
    protected final void updateWidgetNarration(NarrationElementOutput output) {
        // This is final, so narration always goes through the subclass narrate.
        narrate(output);
    }
}
