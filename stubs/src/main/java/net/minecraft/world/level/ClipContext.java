// Stand-in for Minecraft's `ClipContext` (host): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A ray from one point to another and which shapes stop it. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 m_45702_() { return from; } // getFrom
    public Vec3 m_45693_() { return to; } // getTo

    /** getBlockShape: the part of the block that stops the ray. */
    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        return switch (block) {
            case COLLIDER -> state.m_60742_(level, pos, CollisionContext.m_82749_());
            case OUTLINE, VISUAL -> state.m_60651_(level, pos, CollisionContext.m_82749_());
            default -> Shapes.m_83040_();
        };
    }

    /** Which block shape a ray meets. */
    public enum Block {
        COLLIDER, OUTLINE, VISUAL
    }

    /** Which fluids a ray meets (fluids never stop rays here). */
    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER
    }
}
