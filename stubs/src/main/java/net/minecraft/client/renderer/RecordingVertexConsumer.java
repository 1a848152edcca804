// Stand-in for the host (vertex buffer): keeps every vertex written to it, so the stand-in can
// report what a renderer submitted (count, positions, colours) instead of drawing it.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;

public final class RecordingVertexConsumer implements VertexConsumer {

    /** One vertex as written; attributes not set stay at their defaults. */
    public static final class Vertex {
        public final float x, y, z;
        public int argb = 0xFFFFFFFF;
        public float u, v;
        public int overlay;
        public int light;
        public float nx, ny, nz;

        Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    private final List<Vertex> vertices = new ArrayList<>();

    private Vertex current() {
        if (vertices.isEmpty()) {
            throw new IllegalStateException("Not building a vertex");
        }
        return vertices.get(vertices.size() - 1);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices.add(new Vertex(x, y, z));
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        current().argb = ((alpha & 0xFF) << 24) | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        Vertex vertex = current();
        vertex.u = u;
        vertex.v = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        current().overlay = (u & 0xFFFF) | (v << 16);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        current().light = (u & 0xFFFF) | (v << 16);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        Vertex vertex = current();
        vertex.nx = x;
        vertex.ny = y;
        vertex.nz = z;
        return this;
    }

    public int vertexCount() {
        return vertices.size();
    }

    public List<Vertex> vertices() {
        return Collections.unmodifiableList(vertices);
    }

    public void clear() {
        vertices.clear();
    }
}
