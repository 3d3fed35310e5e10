// Stand-in for Minecraft's `BlockColors` (host): only the members this mod calls.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The tint colour each block gives its tinted faces (-1 for none). */
public class BlockColors {
    private final Map<Block, BlockColor> colors = new HashMap<>();

    /** Host (Forge's block colour event): sets the tint of the blocks. */
    public void m_92589_(BlockColor color, Block... blocks) { // register
        for (Block block : blocks) colors.put(block, color);
    }

    public int m_92577_(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) { // getColor
        BlockColor color = colors.get(state.m_60734_());
        return color == null ? -1 : color.m_92566_(state, level, pos, tintIndex);
    }

    /** One block's tint. */
    @FunctionalInterface
    public interface BlockColor {
        int m_92566_(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex); // getColor
    }
}
