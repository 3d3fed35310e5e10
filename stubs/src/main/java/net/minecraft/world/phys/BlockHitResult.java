// Stand-in for Minecraft's `BlockHitResult` (host): only the members this mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** A ray ending on a block face (or missing). */
public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;
    private final boolean inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) { this(false, location, direction, pos, inside); }

    private BlockHitResult(boolean miss, Vec3 location, Direction direction, BlockPos pos, boolean inside) {
        super(location);
        this.miss = miss;
        this.direction = direction;
        this.blockPos = pos;
        this.inside = inside;
    }

    public static BlockHitResult m_82426_(Vec3 location, Direction direction, BlockPos pos) { // miss
        return new BlockHitResult(true, location, direction, pos, false);
    }

    public BlockPos m_82425_() { return blockPos; } // getBlockPos
    public Direction m_82434_() { return direction; } // getDirection
    public boolean m_82436_() { return inside; } // isInside

    @Override
    public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; } // getType
}
