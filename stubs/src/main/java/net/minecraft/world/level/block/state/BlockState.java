// Stand-in for Minecraft's `BlockState` (host): only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state of a block; questions go to the block's behaviour. */
public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { super(block, values); }

    public Block m_60734_() { return f_61112_; } // getBlock

    public boolean m_60713_(Block block) { return f_61112_ == block; } // is(block)

    public boolean m_204336_(TagKey<Block> tag) { return BuiltInRegistries.f_256975_.tagged(tag).contains(f_61112_); } // is(tag)

    public Stream<TagKey<Block>> m_204343_() { return BuiltInRegistries.f_256975_.tagsOf(f_61112_); } // getTags

    /** isAir: the air blocks. */
    public boolean m_60795_() {
        // The host reads an air flag set in each block's properties, while this stub compares the
        // owner with three fixed blocks, so any other block counts as not air here.
        return f_61112_ == net.minecraft.world.level.block.Blocks.f_50016_ || f_61112_ == net.minecraft.world.level.block.Blocks.f_50627_
                || f_61112_ == net.minecraft.world.level.block.Blocks.f_50626_;
    }

    public boolean m_155947_() { return f_61112_ instanceof EntityBlock; } // hasBlockEntity

    public float m_60800_(BlockGetter level, BlockPos pos) { return f_61112_.f_60439_.destroyTime; } // getDestroySpeed


    /**
     * The host answers from a liquid flag in the block's properties; this stub tests only whether
     * the owner is a LiquidBlock.
     */
    public boolean m_278721_() { return f_61112_ instanceof net.minecraft.world.level.block.LiquidBlock; } // liquid

    /** canBeReplaced: air and liquids give way to a placed block. */
    public boolean m_247087_() { return m_60795_() || m_278721_(); }

    /** canBeReplaced(context): whether a placed block may take this spot. */
    public boolean m_60629_(net.minecraft.world.item.context.BlockPlaceContext context) { return m_247087_(); }

    /** Forge: how slippery the block is (0.6 is ordinary). */
    public float getFriction(LevelReader level, BlockPos pos, net.minecraft.world.entity.Entity entity) {
        // Forge passes this to the block's own getFriction, which a block may override; this stub
        // reads the properties field directly and ignores level, pos and entity.
        return f_61112_.f_60439_.friction;
    }

    public boolean m_60710_(LevelReader level, BlockPos pos) { return f_61112_.m_7898_(this, level, pos); } // canSurvive

    public SoundType m_60827_() { return f_61112_.m_49962_(this); } // getSoundType

    public int m_60791_() { return f_61112_.f_60439_.lightEmission.applyAsInt(this); } // getLightEmission

    public MapColor m_284242_(BlockGetter level, BlockPos pos) { return f_61112_.f_60439_.mapColor; } // getMapColor


    public RenderShape m_60799_() { return f_61112_.m_7514_(this); } // getRenderShape

    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return m_60651_(level, pos, CollisionContext.m_82749_()); } // getShape
    public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) { return f_61112_.m_5940_(this, level, pos, context); } // getShape(ctx)
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return m_60742_(level, pos, CollisionContext.m_82749_()); } // getCollisionShape
    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) { return f_61112_.m_5939_(this, level, pos, context); } // getCollisionShape(ctx)

    /** isCollisionShapeFullBlock. */
    public boolean m_60838_(BlockGetter level, BlockPos pos) { return Block.m_49916_(m_60812_(level, pos)); }

    /** isFaceSturdy: whether the side is a full face (full collision cube here). */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction side) { return m_60838_(level, pos); }

    /** isRedstoneConductor. */
    public boolean m_60796_(BlockGetter level, BlockPos pos) { return f_61112_.f_60439_.isRedstoneConductor.m_61035_(this, level, pos); }

    public boolean m_60803_() { return f_61112_.m_7899_(this); } // isSignalSource
    public int m_60746_(BlockGetter level, BlockPos pos, Direction side) { return f_61112_.m_6378_(this, level, pos, side); } // getSignal
    public int m_60775_(BlockGetter level, BlockPos pos, Direction side) { return f_61112_.m_6376_(this, level, pos, side); } // getDirectSignal

    public FluidState m_60819_() { return f_61112_.m_5888_(this); } // getFluidState


    public BlockState m_60717_(Rotation rotation) { return f_61112_.m_6843_(this, rotation); } // rotate
}
