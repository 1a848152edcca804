/*
 * Draws a select control's closed face and opens a Popover panel for choosing among its values. A
 * DropdownModel holds the values and the selection, and a labeler turns each value into a
 * Component. A click, Enter, keypad Enter, Space or Down calls openPopover, which hands a new
 * Popover built on this widget to the current KitHost. The popover then calls back through the
 * Popover.Source methods: it reads the model, option labels and anchor bounds, reports a commit
 * through onCommitted, and reports that it closed through onClosed.
 */
package com.dorlalix.client.ui.kit.widget;

import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.client.ui.kit.adapter.KitWidget;
import com.dorlalix.client.ui.kit.adapter.UiCanvas;
import com.dorlalix.client.ui.kit.container.Popover;
import com.dorlalix.client.ui.kit.core.KitHost;
import com.dorlalix.client.ui.kit.model.DropdownModel;
import com.dorlalix.client.ui.kit.paint.Glyph;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Metrics;
import com.dorlalix.client.ui.kit.theme.Theme;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The kit's select list: a field-styled closed face plus a {@link Popover} panel carrying its
 * options, reached by click, Enter, Space, or Down.
 */
public class KitDropdown<T> extends KitWidget implements Popover.Source {
    /**
     * The popover also reaches this model through model() to move and commit the selection.
     */
    private final DropdownModel<T> model;
    private final Function<T, Component> labeler;
    private final Consumer<T> onChange;
    private Glyph icon;
    /**
     * Set when a popover is handed to the host and cleared only by onClosed. While set, draw uses
     * the accent border and the up caret and drops the hover tint.
     */
    private boolean open;

    /**
     * The model owns the selection; this adapter only reads input, paints, and narrates.
     * {@code labeler} renders each option; {@code onChange} fires once a selection commits.
     */
    public KitDropdown(Component name, int width, List<T> values, T initial,
                       Function<T, Component> labeler, Consumer<T> onChange) {
        super(0, 0, width, Metrics.control(), name);
        this.model = new DropdownModel<>(values, initial);
        this.labeler = labeler;
        this.onChange = onChange;
    }

    /** Leading glyph. */
    public KitDropdown<T> icon(Glyph glyph) {
        this.icon = glyph;
        return this;
    }

    /** The current selection. */
    public T value() { return model.selected(); }

    /**
     * Goes straight to the model without calling onChange, which fires only from onCommitted.
     */
    public void setValue(T value) { model.select(value); }

    @Override
    protected void draw(UiCanvas c, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        if (!active) {
            Paint.box(c, x, y, w, h, t.disabledFill, t.fieldBorder);
        }
        else {
            int fill = isHovered() && !open ? t.controlHover : t.control;
            Paint.surface(c, x, y, w, h, fill, open ? t.accent : t.outline, true);
        }
        int ink = active ? t.textHi : t.textDisabled;
        int tx = x + 5;
        if (icon != null) {
            icon.draw(c, tx, y + (h - icon.height) / 2, active ? t.text : t.textDisabled);
            tx += icon.width + 4;
        }
        T v = model.selected();
        // With no selection the face shows a dash, while narration speaks an empty value instead.
        Component label = v == null ? Component.literal("—") : labeler.apply(v);
        // Clip the label so it never runs under the caret.
        Paint.labelClipped(c, label, tx, y, h, x + w - 5 - 5 - 4 - tx, ink);
        // The caret sits 5 px in from the right edge, and the label room above stops 14 px short
        // of that edge. For example, x=0, w=100 and no icon gives tx=5 and 81 px for the label.
        Glyph caret = open ? Glyph.CARET_UP : Glyph.CARET_DOWN;
        caret.draw(c, x + w - 5 - caret.width, y + (h - caret.height) / 2,
                active ? t.text : t.textDisabled);
        if (isFocused() && KitPlatform.keyboardNavigation()) Paint.focusRing(c, x, y, w, h);
    }

    private void openPopover() {
        // Returns early when the widget is inactive, the model has no values, or no host is
        // current. In each of those cases open stays false, so the face never shows the up caret
        // without a panel.
        if (!active || model.isEmpty()) return;
        KitHost host = KitHost.current();
        if (host == null) return;
        open = true;
        host.openPopover(new Popover(this));
    }

    @Override
    protected void onPress(double mouseX, double mouseY, int modifiers) {
        openPopover();
    }

    @Override
    protected boolean onKey(int key, int scancode, int modifiers) {
        if (!active) return false;
        if (key != KEY_ENTER && key != KEY_PAD_ENTER
                && key != KEY_SPACE && key != KEY_DOWN) return false;
        playDownSound(Minecraft.getInstance().getSoundManager());
        openPopover();
        // Any of the four keys is consumed and plays the sound even when openPopover declines to
        // open.
        return true;
    }

    @Override
    protected void narrate(NarrationElementOutput out) {
        T v = model.selected();
        out.add(NarratedElementType.TITLE, CommonComponents.optionNameValue(getMessage(),
                v == null ? Component.empty() : labeler.apply(v)));
        if (active && isFocused()) {
            out.add(NarratedElementType.USAGE, Component.translatable("sckit.dropdown.usage"));
        }
    }

    // -- Popover.Source -----------------------------------------------------

    @Override
    public DropdownModel<?> model() { return model; }

    @Override
    public Component optionLabel(int index) { return labeler.apply(model.values().get(index)); }

    @Override
    public void onCommitted() {
        // The popover calls this after it commits. onChange receives the model's new selection,
        // and the name and new value are narrated at once.
        onChange.accept(model.selected());
        KitPlatform.narrateNow(CommonComponents.optionNameValue(getMessage(), labeler.apply(model.selected())));
    }

    @Override
    public void onClosed() {
        // Without this reset, the face would keep its accent border and up caret after the panel
        // is gone.
        open = false;
    }

    /**
     * Bounds are read from the widget each time they are asked for, so they reflect wherever
     * layout has placed it.
     */
    @Override public int anchorX() { return getX(); }
    @Override public int anchorY() { return getY(); }
    @Override public int anchorWidth() { return getWidth(); }
    @Override public int anchorHeight() { return getHeight(); }
}
