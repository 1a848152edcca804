// Stand-in for the host (accessibility narrator): prints what would be spoken.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class GameNarrator {
    public void saySystemNow(Component message) {
        saySystemNow(message.getString());
    }

    public void saySystemNow(String message) {
        if (!message.isEmpty()) {
            System.out.println("[narrator] " + message);
        }
    }
}
