// Stand-in for NeoForge's IPayloadContext: what a payload handler knows about the payload's
// origin. The host calls handlers on the game thread (NeoForge's default), so enqueueWork runs
// the task at once.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

import java.util.concurrent.CompletableFuture;

@FunctionalInterface
public interface IPayloadContext {
    /** The sending player on the server; the local player on the client. */
    Player player();

    default CompletableFuture<Void> enqueueWork(Runnable task) {
        try {
            task.run();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
