// Stand-in for the host (render pipelines): the pipeline handles GUI blits name.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("gui_textured");
    public static final RenderPipeline GUI = new RenderPipeline("gui");

    private RenderPipelines() {}
}
