// Stand-in for the host (toast manager): keeps the shown toasts until their time runs out and draws
// them in the top right corner of the frame.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class ToastManager {
    private static final int WIDTH = 160;

    /** A toast on screen. */
    public static final class Entry {
        final SystemToast.SystemToastId id;
        Component title;
        Component message;
        long shownAtMs;

        Entry(SystemToast.SystemToastId id, Component title, Component message, long shownAtMs) {
            this.id = id;
            this.title = title;
            this.message = message;
            this.shownAtMs = shownAtMs;
        }

        public SystemToast.SystemToastId id() {
            return id;
        }

        public Component title() {
            return title;
        }

        public Component message() {
            return message;
        }
    }

    private final List<Entry> visible = new ArrayList<>();

    /** Shows the toast, or refreshes the one with the same id (text and timer). */
    synchronized void addOrUpdate(SystemToast.SystemToastId id, Component title, Component message) {
        long now = System.currentTimeMillis();
        for (Entry entry : visible) {
            if (entry.id == id) {
                entry.title = title;
                entry.message = message;
                entry.shownAtMs = now;
                return;
            }
        }
        visible.add(new Entry(id, title, message, now));
    }

    public synchronized List<Entry> visibleToasts() {
        dropExpired();
        return List.copyOf(visible);
    }

    public synchronized void clear() {
        visible.clear();
    }

    private void dropExpired() {
        long now = System.currentTimeMillis();
        visible.removeIf(entry -> now - entry.shownAtMs > entry.id.displayTimeMs());
    }

    /** Draws the visible toasts stacked from the top right. */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        int y = 0;
        for (Entry entry : visibleToasts()) {
            int x = graphics.guiWidth() - WIDTH;
            int lines = entry.message == null ? 0 : font.split(entry.message, WIDTH - 12).size();
            int height = 14 + lines * font.lineHeight + 4;
            graphics.fill(x, y, x + WIDTH, y + height, 0xE0202030);
            graphics.renderOutline(x, y, WIDTH, height, 0xFF8080A0);
            graphics.text(font, entry.title, x + 6, y + 5, 0xFFFFFF00, false);
            if (entry.message != null) {
                int ly = y + 16;
                for (var line : font.split(entry.message, WIDTH - 12)) {
                    graphics.text(font, line, x + 6, ly, 0xFFFFFFFF, false);
                    ly += font.lineHeight;
                }
            }
            y += height + 2;
        }
    }
}
