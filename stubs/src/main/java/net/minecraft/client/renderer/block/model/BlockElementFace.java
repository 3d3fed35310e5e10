// Stand-in for Minecraft's `BlockElementFace` (host): only the members this mod calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

/** One face of a model element: the side it is culled with, tint index, texture name and uv. */
public class BlockElementFace {
    public final Direction f_111354_; // cullForDirection
    public final int f_111355_; // tintIndex
    public final String f_111356_; // texture
    public final BlockFaceUV f_111357_; // uv

    public BlockElementFace(Direction cull, int tintIndex, String texture, BlockFaceUV uv) {
        this.f_111354_ = cull;
        this.f_111355_ = tintIndex;
        this.f_111356_ = texture;
        this.f_111357_ = uv;
    }
}
