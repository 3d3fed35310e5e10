/*
 * Declares the callback a block receives when a switch turns it on or off.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** 能被气开关切换的方块。 */
public interface QiSwitchable {
    void qiSwitch(Level level, BlockPos pos, BlockState state, boolean on);
}
