// Stand-in for Minecraft's `StructureTemplate` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/** A saved box of blocks that can be placed into a level, turned. */
public class StructureTemplate {
    private final Vec3i size;
    private final Map<BlockPos, BlockState> blocks;

    /** Host side: a template of that size holding the blocks at positions relative to its corner. */
    public StructureTemplate(Vec3i size, Map<BlockPos, BlockState> blocks) {
        this.size = size;
        this.blocks = new LinkedHashMap<>(blocks);
    }

    public Vec3i m_163801_() { return size; } // getSize

    /** placeInWorld: sets every block at pos plus its turned offset; true when anything was placed. */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
                             RandomSource random, int flags) {
        boolean any = false;
        Rotation rotation = settings.m_74404_();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos rel = e.getKey();
            int x = rel.m_123341_(), z = rel.m_123343_();
            int tx, tz;
            switch (rotation) {
                case CLOCKWISE_90 -> { tx = -z; tz = x; }
                case CLOCKWISE_180 -> { tx = -x; tz = -z; }
                case COUNTERCLOCKWISE_90 -> { tx = z; tz = -x; }
                default -> { tx = x; tz = z; }
            }
            BlockPos at = pos.m_7918_(tx, rel.m_123342_(), tz);
            any |= level.m_7731_(at, e.getValue().m_60717_(rotation), flags);
        }
        return any;
    }
}
