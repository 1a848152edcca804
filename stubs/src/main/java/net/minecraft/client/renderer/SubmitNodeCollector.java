// Stand-in for the host (26.x submit collector): renderers submit geometry here; the stand-in runs
// each submission's vertex callback into a recording buffer and keeps what was submitted (render
// type, texture, vertex count) so it can be printed or checked.
package net.minecraft.client.renderer;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public class SubmitNodeCollector {

    /** Writes the vertices of one custom geometry submission. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    /** One recorded submission. */
    public record Submission(RenderType renderType, Identifier texture, int vertexCount,
                             List<RecordingVertexConsumer.Vertex> vertices) {
        @Override
        public String toString() {
            return renderType.name() + " texture=" + (texture == null ? "-" : texture) + " vertices=" + vertexCount;
        }
    }

    private final List<Submission> submissions = new ArrayList<>();

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        // The pose is copied as the real collector does, so later pushes do not change it.
        PoseStack.Pose pose = poseStack.last().copy();
        RecordingVertexConsumer buffer = new RecordingVertexConsumer();
        renderer.render(pose, buffer);
        submissions.add(new Submission(renderType, renderType.texture(), buffer.vertexCount(), buffer.vertices()));
    }

    public List<Submission> submissions() {
        return Collections.unmodifiableList(submissions);
    }

    public void clear() {
        submissions.clear();
    }

    public void print(PrintStream out) {
        if (submissions.isEmpty()) {
            out.println("[render] nothing submitted");
        }
        for (Submission submission : submissions) {
            out.println("[render] " + submission);
        }
    }
}
