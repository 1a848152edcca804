package com.dorlalix.client.ui.kit.adapter;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The screen half of the kit adapter ({@link KitWidget} is the widget half). It turns the vanilla
 * screen callbacks into the plain kit hooks, so the kit above it paints into a {@link UiCanvas}
 * and reads input as plain coordinates, buttons and key codes.
 *
 * <p>Each hook runs before the vanilla dispatch. A hook that consumes the event stops it there,
 * which lets an open popover swallow clicks and keys before any widget sees them. Otherwise the
 * vanilla dispatch follows, so focus, Tab navigation and Escape keep working.
 *
 * <p>{@code init}, {@code onClose}, {@code removed}, {@code children} and {@code isPauseScreen}
 * are left to the subclasses.
 */
public abstract class KitScreenBase extends Screen {

    protected KitScreenBase(Component title) {
        super(title);
    }

    /** Paints the whole screen: backdrop, layers and widgets. */
    protected void kitRender(UiCanvas canvas, int mouseX, int mouseY, float partialTick) {
    }

    /** A press; return true to stop the vanilla dispatch. */
    protected boolean kitMouseDown(double mouseX, double mouseY, int button) {
        return false;
    }

    /** A drag with a button held; return true to stop the vanilla dispatch. */
    protected boolean kitMouseDrag(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    /** A release; the vanilla dispatch runs after it either way. */
    protected boolean kitMouseUp(double mouseX, double mouseY, int button) {
        return false;
    }

    /** A wheel step, vertical amount only. */
    protected boolean kitScroll(double mouseX, double mouseY, double amount) {
        return false;
    }

    /** A key press; return true to stop the vanilla dispatch. */
    protected boolean kitKey(int key, int scancode, int modifiers) {
        return false;
    }

    /** A typed character; return true to stop the vanilla dispatch. */
    protected boolean kitChar(int codepoint, int modifiers) {
        return false;
    }

    /** Once per client tick while the screen is open. */
    protected void kitTick() {
    }

    /**
     * The kit paints its own backdrop in {@link #kitRender} (or none at all, so the world shows
     * through), so the vanilla background (blur, menu texture) is left out.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * The kit draws its widgets itself, layer by layer; they are registered with
     * {@code addWidget}, not as renderables, so nothing is drawn twice.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        kitRender(UiCanvas.shared(graphics), mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Kit first: a popover or a scrollbar thumb takes the press. When the kit lets it pass, it
        // has hidden the widgets clipped at the press point, so the vanilla dispatch skips them.
        if (kitMouseDown(event.x(), event.y(), event.button())) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (kitMouseDrag(event.x(), event.y(), event.button(), dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Both run: the kit restores the widgets hidden on press and ends a thumb drag, and the
        // vanilla side clears its own dragging state and tells the focused widget.
        boolean kit = kitMouseUp(event.x(), event.y(), event.button());
        boolean vanilla = super.mouseReleased(event);
        return kit || vanilla;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The kit's wheel dispatch is complete (it knows which widgets are clipped by their pane),
        // so the vanilla one, which would reach clipped widgets, is not used.
        return kitScroll(mouseX, mouseY, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // key() as the key and keycode() as the scancode, as KitWidget passes them.
        if (kitKey(event.key(), event.keycode(), event.modifiers())) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // The modifiers come from the live key state, as in KitWidget.
        if (kitChar(event.codepoint(), KitPlatform.modifiers())) {
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public void tick() {
        super.tick();
        kitTick();
    }
}
