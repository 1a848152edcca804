// Stand-in for Minecraft's RegistryFriendlyByteBuf: the buffer play-phase payload codecs get,
// a FriendlyByteBuf that also carries the registry access (unused by the stand-in's codecs).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess != null ? registryAccess : RegistryAccess.EMPTY;
    }

    public RegistryFriendlyByteBuf(ByteBuf source) {
        this(source, RegistryAccess.EMPTY);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
