// Stand-in for the host (keyboard handler): only the clipboard, kept in memory and printed, since a
// headless client has no system clipboard.
package net.minecraft.client;

public class KeyboardHandler {
    private volatile String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
        System.out.println("[clipboard] " + clipboard);
    }

    public String getClipboard() {
        return clipboard;
    }
}
