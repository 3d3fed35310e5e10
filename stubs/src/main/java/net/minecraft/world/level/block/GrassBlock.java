// Stand-in for Minecraft's `GrassBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A vanilla block kind the mod tests for. */
public class GrassBlock extends Block {
    public GrassBlock(BlockBehaviour.Properties properties) { super(properties); }
}
