// Stand-in for the host (the client's GUI state): the open screen, the HUD flag, the toasts and the
// GUI layers registered through RegisterGuiLayersEvent, in draw order.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.gui.GuiLayer;

public final class Gui {
    /** One registered HUD layer. */
    public record Layer(Identifier id, GuiLayer layer) {}

    /** Id of the host's own HUD layer, between the below-all and above-all layers. */
    public static final Identifier VANILLA_HUD = Identifier.fromNamespaceAndPath("minecraft", "hud");

    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();
    private final List<Layer> layers = new ArrayList<>(List.of(new Layer(VANILLA_HUD, (graphics, delta) -> {})));
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    /**
     * Replaces the open screen: the old one gets removed(), the new one is sized to the window,
     * initialised and gets added(); null closes screens.
     */
    public void setScreen(Screen newScreen) {
        Screen old = screen;
        if (old != null && old != newScreen) {
            old.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            // Keys held when a screen opens would otherwise stay down behind it.
            KeyMapping.releaseAll();
            var window = minecraft.getWindow();
            newScreen.added();
            newScreen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
        System.out.println("[client] screen " + (newScreen == null ? "closed" : newScreen.getClass().getName()));
    }

    // ---- layers ---------------------------------------------------------------------------------

    public synchronized void registerBelowAll(Identifier id, GuiLayer layer) {
        checkNew(id);
        layers.add(0, new Layer(id, layer));
    }

    public synchronized void registerAboveAll(Identifier id, GuiLayer layer) {
        checkNew(id);
        layers.add(new Layer(id, layer));
    }

    public synchronized void registerBelow(Identifier other, Identifier id, GuiLayer layer) {
        checkNew(id);
        layers.add(indexOf(other), new Layer(id, layer));
    }

    public synchronized void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        checkNew(id);
        layers.add(indexOf(other) + 1, new Layer(id, layer));
    }

    public synchronized List<Layer> layers() {
        return List.copyOf(layers);
    }

    private void checkNew(Identifier id) {
        for (Layer existing : layers) {
            if (existing.id().equals(id)) {
                throw new IllegalArgumentException("GUI layer already registered: " + id);
            }
        }
    }

    private int indexOf(Identifier id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).id().equals(id)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No GUI layer " + id);
    }

    /** Draws every layer in order, each in its own stratum, unless the HUD is hidden. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (hud.isHidden()) {
            return;
        }
        for (Layer layer : layers()) {
            layer.layer().render(graphics, deltaTracker);
            graphics.nextStratum();
        }
    }
}
