// Stand-in for Minecraft's `BufferBuilder` (host): only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** A vertex buffer that draws nothing: it only counts the vertices ended into it. */
public class BufferBuilder implements VertexConsumer {
    private final int capacity;
    private int vertices;

    public BufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    /** How many vertices were ended into this buffer. */
    public int vertices() {
        return vertices;
    }

    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_5752_() { vertices++; }
    @Override public void m_7404_(int red, int green, int blue, int alpha) { }
    @Override public void m_141991_() { }
}
