// Stand-in for NeoForge's key mapping registration event (mod bus): the mapping joins the options'
// key list, and its default key becomes active.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> registered = new ArrayList<>();

    public RegisterKeyMappingsEvent() {}

    public void register(KeyMapping mapping) {
        registered.add(mapping);
        System.out.println("[client] key mapping " + mapping.getName() + " -> scancode " + mapping.getKey());
    }

    public List<KeyMapping> registered() {
        return List.copyOf(registered);
    }
}
