// Stand-in for Minecraft's `GlassBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A vanilla block kind the mod tests for. */
public class GlassBlock extends AbstractGlassBlock {
    public GlassBlock(BlockBehaviour.Properties properties) { super(properties); }
}
