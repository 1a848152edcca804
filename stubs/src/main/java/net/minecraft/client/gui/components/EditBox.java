// Stand-in for the host (single-line text field): typing, Backspace/Delete, Left/Right/Home/End,
// Ctrl+A/C/V/X with the client clipboard, a max length, a hint when empty and a responder called on
// every change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_A = 4;
    private static final int KEY_C = 6;
    private static final int KEY_V = 25;
    private static final int KEY_X = 27;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private Component hint;
    private Consumer<String> responder;
    private int cursor;
    private int selectionEnd;
    private int displayPos;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd();
        onValueChange();
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange();
        }
        cursor = Math.min(cursor, value.length());
        selectionEnd = Math.min(selectionEnd, value.length());
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public int getCursorPosition() {
        return cursor;
    }

    public void setCursorPosition(int position) {
        cursor = Math.clamp(position, 0, value.length());
        selectionEnd = cursor;
    }

    public void moveCursorToEnd() {
        setCursorPosition(value.length());
    }

    public void moveCursorToStart() {
        setCursorPosition(0);
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursor, selectionEnd), Math.max(cursor, selectionEnd));
    }

    /** Replaces the selection (or inserts at the cursor) with text, cut to the max length. */
    public void insertText(String text) {
        int start = Math.min(cursor, selectionEnd);
        int end = Math.max(cursor, selectionEnd);
        int room = maxLength - value.length() + (end - start);
        String filtered = text.replaceAll("[\\p{Cntrl}\u00a7]", "");
        if (filtered.length() > room) {
            filtered = filtered.substring(0, Math.max(0, room));
        }
        value = value.substring(0, start) + filtered + value.substring(end);
        setCursorPosition(start + filtered.length());
        onValueChange();
    }

    private void deleteChars(int direction) {
        if (!getHighlighted().isEmpty()) {
            insertText("");
            return;
        }
        int from = direction < 0 ? Math.max(0, cursor - 1) : cursor;
        int to = direction < 0 ? cursor : Math.min(value.length(), cursor + 1);
        if (from == to) {
            return;
        }
        value = value.substring(0, from) + value.substring(to);
        setCursorPosition(from);
        onValueChange();
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) {
            return false;
        }
        if (event.hasControlDown()) {
            switch (event.key()) {
                case KEY_A -> {
                    cursor = value.length();
                    selectionEnd = 0;
                    return true;
                }
                case KEY_C -> {
                    Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
                    return true;
                }
                case KEY_V -> {
                    if (editable) {
                        insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
                    }
                    return true;
                }
                case KEY_X -> {
                    Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
                    if (editable) {
                        insertText("");
                    }
                    return true;
                }
                default -> {
                }
            }
        }
        switch (event.key()) {
            case KeyEvent.KEY_BACKSPACE -> {
                if (editable) {
                    deleteChars(-1);
                }
                return true;
            }
            case KeyEvent.KEY_DELETE -> {
                if (editable) {
                    deleteChars(1);
                }
                return true;
            }
            case KeyEvent.KEY_LEFT -> {
                setCursorPosition(cursor - 1);
                return true;
            }
            case KeyEvent.KEY_RIGHT -> {
                setCursorPosition(cursor + 1);
                return true;
            }
            case KeyEvent.KEY_HOME -> {
                moveCursorToStart();
                return true;
            }
            case KeyEvent.KEY_END -> {
                moveCursorToEnd();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isActive() || !isFocused() || !editable) {
            return false;
        }
        int cp = event.codepoint();
        if (Character.isISOControl(cp) || cp == '\u00a7') {
            return false;
        }
        insertText(new String(Character.toChars(cp)));
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int inner = bordered ? getX() + 4 : getX();
        String visible = value.substring(Math.min(displayPos, value.length()));
        int fit = font.plainSubstrByWidth(visible, (int) event.x() - inner).length();
        setCursorPosition(displayPos + fit);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= getX() && mouseY >= getY() && mouseX < getX() + width && mouseY < getY() + height;
    }

    @Override
    public void playDownSound(net.minecraft.client.sounds.SoundManager soundManager) {
        // A text field gives no click sound.
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        if (bordered) {
            graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        }
        int innerX = bordered ? x + 4 : x;
        int innerY = bordered ? y + (height - 8) / 2 : y;
        int innerWidth = bordered ? width - 8 : width;
        // Keep the cursor in view: scroll the shown part of the text.
        if (cursor < displayPos) {
            displayPos = cursor;
        }
        while (displayPos < cursor && font.width(value.substring(displayPos, cursor)) > innerWidth) {
            displayPos++;
        }
        displayPos = Math.min(displayPos, value.length());
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth);
        int color = editable ? textColor : textColorUneditable;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, innerX, innerY, 0xFF808080, true);
        } else {
            graphics.text(font, shown, innerX, innerY, color, true);
        }
        if (isFocused() && editable) {
            int cursorX = innerX + font.width(value.substring(displayPos, Math.min(cursor, displayPos + shown.length())));
            graphics.fill(cursorX, innerY - 1, cursorX + 1, innerY + 9, 0xFFD0D0D0);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", getMessage()));
    }
}
