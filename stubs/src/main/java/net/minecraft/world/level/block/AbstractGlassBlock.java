// Stand-in for Minecraft's `AbstractGlassBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A vanilla block kind the mod tests for. */
public class AbstractGlassBlock extends Block {
    public AbstractGlassBlock(BlockBehaviour.Properties properties) { super(properties); }
}
