// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape (host class; not the real source).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

import java.util.List;

/** A shape as a union of boxes (block-local coordinates for block shapes). */
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean m_83281_() { return boxes.isEmpty(); }
    public boolean isEmpty() { return m_83281_(); }
    /** toAabbs. */
    public List<AABB> m_83299_() { return boxes; }
    /** optimize: the same boxes (kept as a plain union). */
    public VoxelShape m_83296_() { return this; }
    /** forAllBoxes. */
    public void m_83286_(Shapes.DoubleLineConsumer c) {
        for (AABB b : boxes) c.m_83161_(b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_);
    }
    /** bounds: the box around all boxes. */
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.m_82367_(o);
        return b;
    }
    public AABB bounds() { return m_83215_(); }
    /** move: the same boxes shifted. */
    public VoxelShape m_83216_(double x, double y, double z) {
        return new VoxelShape(boxes.stream().map(b -> b.m_82386_(x, y, z)).toList());
    }

    @Override public String toString() { return "VoxelShape" + boxes; }
}
