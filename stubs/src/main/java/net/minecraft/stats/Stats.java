// Stand-in for Minecraft's `Stats` (host): only the members this mod calls.
package net.minecraft.stats;

import net.minecraft.world.level.block.Block;

/** The vanilla statistics the mod awards. */
public class Stats {
    public static final StatType<Block> f_12949_ = new StatType<>(); // BLOCK_MINED
}
