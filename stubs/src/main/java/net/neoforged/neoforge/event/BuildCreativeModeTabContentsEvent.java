// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: posted on the mod bus once per
// creative tab so mods add their items to it; the host reads back what was added.
package net.neoforged.neoforge.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.List;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemLike> accepted = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public void accept(ItemLike item) {
        accepted.add(item);
    }

    /** What the listeners added to this tab, in order. */
    public List<ItemLike> getAccepted() {
        return List.copyOf(accepted);
    }
}
