// Stand-in for Minecraft's `MushroomBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A vanilla block kind the mod tests for. */
public class MushroomBlock extends BushBlock {
    public MushroomBlock(BlockBehaviour.Properties properties) { super(properties); }
}
