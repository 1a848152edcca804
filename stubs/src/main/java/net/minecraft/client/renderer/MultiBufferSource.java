// Stand-in for the host (the older immediate-mode buffer source): hands out a vertex buffer per
// render type and, on endBatch, records the batch (type and vertex count) instead of drawing it.
package net.minecraft.client.renderer;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {

    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        /** One flushed batch. */
        public record Batch(String renderType, int vertexCount) {}

        private final Map<RenderType, RecordingVertexConsumer> open = new LinkedHashMap<>();
        private final List<Batch> drawn = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return open.computeIfAbsent(renderType, t -> new RecordingVertexConsumer());
        }

        /** "Draws" the pending vertices of one type: records the batch and empties the buffer. */
        public void endBatch(RenderType renderType) {
            RecordingVertexConsumer buffer = open.remove(renderType);
            if (buffer != null && buffer.vertexCount() > 0) {
                drawn.add(new Batch(renderType.name(), buffer.vertexCount()));
            }
        }

        public void endBatch() {
            for (RenderType type : new ArrayList<>(open.keySet())) {
                endBatch(type);
            }
        }

        /** Host helper: the batches flushed since the last clear. */
        public List<Batch> drawnBatches() {
            return Collections.unmodifiableList(drawn);
        }

        public void clearDrawn() {
            drawn.clear();
        }

        public void print(PrintStream out) {
            for (Batch batch : drawn) {
                out.println("[render] batch " + batch.renderType() + " vertices=" + batch.vertexCount());
            }
        }
    }
}
