package com.dorlalix.client.mixin;

import com.dorlalix.client.gesture.GestureController;
import com.dorlalix.client.livekit.DorlaLixMedia;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects into {@link Minecraft#tick()} to run DorlaLix's per-tick
 * media and gesture work on the Minecraft client thread.
 */
@Mixin(Minecraft.class)
abstract class MinecraftClientMixin {

    /**
     * At the end of every Minecraft tick, process pending media
     * operations and poll gesture state.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void dorlalix$processTextureUploads(CallbackInfo ci) {
        // Injected at TAIL, so both calls see the state left by the vanilla tick body, and the
        // media step always runs before the gesture poll in each tick.
        DorlaLixMedia.tick();
        // Poll gesture state on the main thread
        GestureController.tick();
    }
}
