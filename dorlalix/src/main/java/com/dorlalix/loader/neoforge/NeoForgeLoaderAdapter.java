package com.dorlalix.loader.neoforge;

import com.dorlalix.loader.DorlaLixLoaderAdapter;

import java.nio.file.Path;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * NeoForge provider for DorlaLixLoaderAdapter, found through ServiceLoader
 * (META-INF/services/com.dorlalix.loader.DorlaLixLoaderAdapter).
 *
 * <p>Both dists load it (the client reads its config dir and the game version through it), so it
 * has no static state and touches server classes only inside the methods that take a
 * ServerPlayer.</p>
 */
public final class NeoForgeLoaderAdapter implements DorlaLixLoaderAdapter {

    @Override
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public String getMinecraftVersion() {
        return FMLLoader.versionInfo().mcVersion();
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * True when the player's client registered this payload's channel. A player without a
     * connection (not yet joined, or a fake player) can receive nothing.
     */
    @Override
    public boolean canSendToPlayer(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player != null && player.connection != null && player.connection.hasChannel(type);
    }

    @Override
    public String getLoaderName() {
        return "NeoForge";
    }
}
