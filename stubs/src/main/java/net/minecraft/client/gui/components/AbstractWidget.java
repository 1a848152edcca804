// Stand-in for the host (GUI widget base): position, size, message, focus/hover state, the click ->
// onClick/onRelease/onDrag bridge and the render entry point that calls extractWidgetRenderState.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    /** The click sound every widget plays on press. */
    public static final Identifier BUTTON_CLICK = Identifier.fromNamespaceAndPath("minecraft", "ui.button.click");

    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;
    private boolean focused;
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        isHovered = graphics.containsPointInScissor(mouseX, mouseY) && areCoordinatesInRectangle(mouseX, mouseY);
        extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
        if (tooltip != null && isHovered) {
            var font = Minecraft.getInstance().font;
            graphics.setTooltipForNextFrame(font, tooltip.toCharSequence(font), mouseX, mouseY);
        }
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    // ---- input ----------------------------------------------------------------------------------

    public void onClick(MouseButtonEvent event, boolean doubleClick) {}

    public void onRelease(MouseButtonEvent event) {}

    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {}

    protected boolean isValidClickButton(int button) {
        return button == 0;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isActive() || !isValidClickButton(event.button()) || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        playDownSound(Minecraft.getInstance().getSoundManager());
        onClick(event, doubleClick);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (isValidClickButton(event.button())) {
            onRelease(event);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (isValidClickButton(event.button())) {
            onDrag(event, dragX, dragY);
            return true;
        }
        return false;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return isActive() && areCoordinatesInRectangle(mouseX, mouseY);
    }

    private boolean areCoordinatesInRectangle(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public void playDownSound(SoundManager soundManager) {
        soundManager.play(SimpleSoundInstance.forUI(BUTTON_CLICK, 1.0F));
    }

    // ---- state ----------------------------------------------------------------------------------

    public boolean isHovered() {
        return isHovered;
    }

    public boolean isHoveredOrFocused() {
        return isHovered || focused;
    }

    @Override
    public boolean isActive() {
        return visible && active;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getRight() {
        return x + width;
    }

    public int getBottom() {
        return y + height;
    }

    // ---- narration ------------------------------------------------------------------------------

    @Override
    public final void updateNarration(NarrationElementOutput output) {
        updateWidgetNarration(output);
        if (tooltip != null) {
            output.add(NarratedElementType.HINT, tooltip.narration());
        }
    }

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    protected void defaultButtonNarrationText(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, createNarrationMessage());
        if (active) {
            output.add(NarratedElementType.USAGE, isFocused()
                    ? Component.translatable("narration.button.usage.focused")
                    : Component.translatable("narration.button.usage.hovered"));
        }
    }

    protected Component createNarrationMessage() {
        return Component.translatable("gui.narrate.button", getMessage());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + message.getString() + " @" + x + "," + y + " " + width + "x" + height + "]";
    }
}
