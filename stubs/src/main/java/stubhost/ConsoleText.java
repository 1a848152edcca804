// Stand-in host: turns chat components into plain console text (the mod writes "§" formatting
// codes into its literal messages; the console shows them without the codes).
package stubhost;

import net.minecraft.network.chat.Component;

public final class ConsoleText {
    private ConsoleText() {
    }

    public static String plain(Component component) {
        return plain(component.getString());
    }

    public static String plain(String text) {
        return text.replaceAll("§.", "");
    }
}
