package com.dorlalix.client.ui.kit.widget;

import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Theme;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * The kit's field style: a borderless {@code EditBox}, for painting inside another
 * control's frame. The optional hint renders in disabled ink.
 */
public final class KitField {
    private KitField() {
    }

    /**
     * The inner text box height.
     */
    public static final int INNER_H = 8;

    /**
     * The field's left text inset.
     */
    public static final int INSET_X = 4;

    /**
     * The field's top text inset.
     */
    public static final int INSET_Y = 4;

    /**
     * The borderless canvas: paints no frame of its own (that is the cell's job) and
     * carries the hint in disabled ink.
     */
    public static EditBox create(Component name, int width, Component hint, int maxLength,
                                 String value, Consumer<String> responder) {
        // The text box is 8 narrower than the requested width, but never below 8.
        EditBox box = new EditBox(Paint.font(), 0, 0, Math.max(8, width - 8),
                INNER_H, name);
        // Borderless because the enclosing cell paints the frame and fills.
        box.setBordered(false);
        box.setMaxLength(maxLength);
        // A null value becomes an empty string so the box always starts with valid text.
        box.setValue(value == null ? "" : value);
        // Ink explicitly: content ink when editable, disabled ink otherwise.
        box.setTextColor(Theme.current().textHi);
        box.setTextColorUneditable(Theme.current().textDisabled);
        if (hint != null) {
            // The alpha byte is masked off because a text color takes RGB only.
            box.setHint(hint.copy().withStyle(s -> s.withColor(Theme.current().textDisabled & 0xFFFFFF)));
        }
        box.setResponder(responder);
        return box;
    }
}
