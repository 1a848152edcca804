package com.dorlalix.testsupport;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A client joined to a world (as the hub needs for its gates and pages), which keeps the payloads
 * it sends to the server, and what its open screen offers the user: the widgets of the top layer
 * (the top modal's when one is open), named by their translation keys.
 */
public final class ClientInWorld {

    public final Minecraft mc;
    public final LocalPlayer player;
    private final List<CustomPacketPayload> sent = new ArrayList<>();

    public ClientInWorld(Path gameDir) {
        // A 960x540 GUI (1920x1080 at scale 2): the terms modal fits without scrolling.
        mc = new Minecraft(gameDir.toFile(), 1920, 1080, 2);
        ClientLevel level = new ClientLevel();
        ClientPacketListener connection = new ClientPacketListener(mc, null);
        connection.setOutbound(sent::add);
        player = new LocalPlayer(level, GameProfile.offline("Alice"), connection);
        mc.enterWorld(level, player, connection);
    }

    /** The payloads of this type sent so far. */
    public <T extends CustomPacketPayload> List<T> sent(Class<T> type) {
        return sent.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** Translation keys of the widgets the user can reach on the open screen. */
    public Set<String> keys() {
        return widgets().stream().map(ClientInWorld::key).collect(Collectors.toSet());
    }

    /** The reachable widget labelled with this translation key. */
    public AbstractWidget widget(String key) {
        return widgets().stream().filter(w -> key.equals(key(w))).findFirst()
                .orElseThrow(() -> new AssertionError("no widget " + key + " among " + keys()));
    }

    /** Clicks the middle of the widget labelled with this key, as the mouse would. */
    public void click(String key) {
        AbstractWidget w = widget(key);
        mc.mouseClick(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0);
    }

    private List<AbstractWidget> widgets() {
        Screen screen = mc.gui.screen();
        if (screen == null) return List.of();
        return screen.children().stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).toList();
    }

    private static String key(AbstractWidget widget) {
        return widget.getMessage().getContents() instanceof TranslatableContents t ? t.getKey() : "";
    }
}
