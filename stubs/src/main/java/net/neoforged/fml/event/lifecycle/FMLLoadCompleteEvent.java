// Stand-in for FML's FMLLoadCompleteEvent: posted on each mod bus once loading (registration
// included) is done.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLLoadCompleteEvent extends Event implements IModBusEvent {
    public FMLLoadCompleteEvent() {
    }
}
