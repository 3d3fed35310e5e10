// Stand-in for Minecraft's `VoxelShape` (host): only the members this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

/** A block-local shape kept as a union of boxes (coordinates 0..1 across a block). */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean m_83281_() { return boxes.isEmpty(); } // isEmpty

    public List<AABB> m_83299_() { return boxes; } // toAabbs

    /** bounds: the box around every part; fails on an empty shape like the host. */
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.get(0);
        for (AABB box : boxes) out = out.m_82367_(box);
        return out;
    }

    @Override
    public String toString() { return "VoxelShape" + boxes; }
}
