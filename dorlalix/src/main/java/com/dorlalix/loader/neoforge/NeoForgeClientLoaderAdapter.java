/*
 * Implements the client adapter for NeoForge by passing each payload straight to
 * ClientPacketDistributor.sendToServer, so DorlaLixClientLoaderAdapter.INSTANCE sends through
 * NeoForge when this provider is chosen.
 */
package com.dorlalix.loader.neoforge;

import com.dorlalix.loader.DorlaLixClientLoaderAdapter;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * NeoForge provider for DorlaLixClientLoaderAdapter, found through ServiceLoader.
 */
public final class NeoForgeClientLoaderAdapter implements DorlaLixClientLoaderAdapter {
    @Override
    public void sendToServer(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }
}
