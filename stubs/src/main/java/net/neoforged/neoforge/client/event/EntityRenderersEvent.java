// Stand-in for NeoForge's entity renderer events (mod bus): renderer registration for block entities,
// and adding layers to the player renderers.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {}

    public static class RegisterRenderers extends EntityRenderersEvent {
        public RegisterRenderers() {}

        public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
                BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
            BlockEntityRenderers.register(type, provider);
        }
    }

    public static class AddLayers extends EntityRenderersEvent {
        private final Map<PlayerModelType, ? extends AvatarRenderer<?>> playerRenderers;

        public AddLayers(Map<PlayerModelType, ? extends AvatarRenderer<?>> playerRenderers) {
            this.playerRenderers = playerRenderers;
        }

        /** With the player renderers of the client instance. */
        public AddLayers() {
            this(Minecraft.getInstance().getPlayerRenderers());
        }

        public Set<PlayerModelType> getSkins() {
            return playerRenderers.keySet();
        }

        public AvatarRenderer<?> getPlayerRenderer(PlayerModelType skin) {
            return playerRenderers.get(skin);
        }
    }
}
