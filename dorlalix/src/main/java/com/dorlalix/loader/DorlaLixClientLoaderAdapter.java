/*
 * Declares the client hook for sending payloads to the server; INSTANCE takes the first
 * ServiceLoader provider via the thread context class loader, or throws IllegalStateException.
 */
package com.dorlalix.loader;

import java.util.ServiceLoader;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface DorlaLixClientLoaderAdapter {
    DorlaLixClientLoaderAdapter INSTANCE = ServiceLoader
        .load(DorlaLixClientLoaderAdapter.class)
        .findFirst()
        .orElseThrow(() -> new IllegalStateException("No DorlaLixClientLoaderAdapter found"));
    
    void sendToServer(CustomPacketPayload payload);
}
