// Stand-in for Minecraft's `BlockFaceUV` (host): only the members this mod calls.
package net.minecraft.client.renderer.block.model;

/** A face's texture box {u0, v0, u1, v1} in pixels (0..16) and its rotation in degrees. */
public class BlockFaceUV {
    public float[] f_111387_; // uvs
    public final int f_111388_; // rotation

    public BlockFaceUV(float[] uvs, int rotation) {
        this.f_111387_ = uvs;
        this.f_111388_ = rotation;
    }

    public float m_111392_(int corner) { // getU
        int i = (corner + f_111388_ / 90) % 4;
        return f_111387_[i != 0 && i != 1 ? 2 : 0];
    }

    public float m_111396_(int corner) { // getV
        int i = (corner + f_111388_ / 90) % 4;
        return f_111387_[i != 0 && i != 3 ? 3 : 1];
    }
}
