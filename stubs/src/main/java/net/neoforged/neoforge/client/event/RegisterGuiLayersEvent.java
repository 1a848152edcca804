// Stand-in for NeoForge's GUI layer registration event (mod bus): layers go into the client's Gui in
// draw order, where every frame draws them.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.Gui;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final Gui gui;

    public RegisterGuiLayersEvent(Gui gui) {
        this.gui = gui;
    }

    public void registerBelowAll(Identifier id, GuiLayer layer) {
        gui.registerBelowAll(id, layer);
    }

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        gui.registerAboveAll(id, layer);
    }

    public void registerBelow(Identifier other, Identifier id, GuiLayer layer) {
        gui.registerBelow(other, id, layer);
    }

    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        gui.registerAbove(other, id, layer);
    }
}
