// Stand-in for Minecraft's `NetherWartBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A vanilla block kind the mod tests for. */
public class NetherWartBlock extends BushBlock {
    public NetherWartBlock(BlockBehaviour.Properties properties) { super(properties); }
}
