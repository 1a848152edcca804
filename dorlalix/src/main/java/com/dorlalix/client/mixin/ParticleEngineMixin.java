package com.dorlalix.client.mixin;

import com.dorlalix.client.render.GlowQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Flushes the deferred glow geometry at the very end of
 * {@code ParticleEngine.render}, into the client's main buffer source.
 */
@Mixin(ParticleEngine.class)
abstract class ParticleEngineMixin {

    /**
     * Runs after the engine's own particle drawing, so the queued glow is drawn over those
     * particles within the same frame.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void dorlalix$drawDeferredGlow(CallbackInfo ci) {
        // Re-arm first, then flush.
        GlowQueue.armDeferred();
        // Arming comes first, so submits that arrive later in the session are queued from here on
        // instead of falling back to the inline draw.
        GlowQueue.flush(Minecraft.getInstance().renderBuffers().bufferSource());
    }
}
