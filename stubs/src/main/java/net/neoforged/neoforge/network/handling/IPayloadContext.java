// NeoForge stand-in: where a payload arrived. Handlers already run on the receiving side's main
// thread here, so queued work runs at once.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public record IPayloadContext(Player player) {
    public CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }
}
