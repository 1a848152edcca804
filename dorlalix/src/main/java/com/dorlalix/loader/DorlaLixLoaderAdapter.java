/*
 * Declares the server-side platform services the shared code needs; INSTANCE resolves once, at
 * interface initialization, to the first provider visible to this interface's own class loader,
 * throwing IllegalStateException if none exists.
 */
package com.dorlalix.loader;

import java.nio.file.Path;
import java.util.ServiceLoader;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public interface DorlaLixLoaderAdapter {
    DorlaLixLoaderAdapter INSTANCE = ServiceLoader
        .load(DorlaLixLoaderAdapter.class, DorlaLixLoaderAdapter.class.getClassLoader())
        .findFirst()
        .orElseThrow(() -> new IllegalStateException("No DorlaLixLoaderAdapter found"));
    
    Path getConfigDir();
    
    String getMinecraftVersion();
    
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);
    
    boolean canSendToPlayer(ServerPlayer player, CustomPacketPayload.Type<?> type);

    String getLoaderName();
}
