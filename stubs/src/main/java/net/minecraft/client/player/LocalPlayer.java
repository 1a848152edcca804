// Stand-in for the host (the client's own player): its movement input and its chat. A system
// message is printed, since the headless client has no chat window; chat and commands go out
// through the connection.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public ClientInput input = new ClientInput();
    private final ClientPacketListener connection;
    private final List<String> chatLog = new ArrayList<>();
    private boolean wasShiftKeyDown;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    @Override
    public void sendSystemMessage(Component message) {
        String text = message.getString();
        synchronized (chatLog) {
            chatLog.add(text);
        }
        System.out.println("[chat] " + text);
    }

    /** Host helper: the system messages received, oldest first. */
    public List<String> chatLog() {
        synchronized (chatLog) {
            return List.copyOf(chatLog);
        }
    }

    /** Sends a chat line, or a command when it starts with '/'. */
    public void chat(String line) {
        if (connection == null) {
            System.out.println("[client] not connected; dropped: " + line);
        } else if (line.startsWith("/")) {
            connection.sendCommand(line.substring(1));
        } else {
            connection.sendChat(line);
        }
    }

    public ClientPacketListener connection() {
        return connection;
    }

    public boolean isShiftKeyDown() {
        return input.keyPresses.shift();
    }

    public boolean isCrouching() {
        return isShiftKeyDown();
    }

    /**
     * One client tick of the player. As in the game, the input of the last tick (including anything
     * set on it after that tick, such as a forced sneak) is "sent" first, here reported when sneaking
     * starts or stops; then the input is rebuilt from the keys held now.
     */
    public void tick(ClientInput.KeyPresses held) {
        boolean shift = isShiftKeyDown();
        if (shift != wasShiftKeyDown) {
            wasShiftKeyDown = shift;
            System.out.println("[player] " + (shift ? "sneaking" : "standing"));
        }
        input.tick(held);
    }
}
