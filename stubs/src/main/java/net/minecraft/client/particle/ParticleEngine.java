// Stand-in for the host (particle engine): the headless client has no particles; render is still run
// once per frame in a level, so code hooked to its end (the mod's glow flush) runs as in the game.
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;

public class ParticleEngine {
    private long frames;

    public void render(Camera camera, float partialTick, MultiBufferSource.BufferSource bufferSource) {
        frames++;
        bufferSource.endBatch();
    }

    public long renderedFrames() {
        return frames;
    }
}
