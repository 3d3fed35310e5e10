/*
 * Defines the vessel block. Six boolean state properties record, per face, whether the
 * neighbouring block is also a vessel. They are computed in full from the placement context and
 * refreshed one face at a time by m_7417_. m_6402_, m_6807_ and m_6810_ bump MatterStore's
 * per-level change counter so cached store walks are redone. Using the block opens the vessel
 * entity's screen on the server, and rotation and mirroring carry the horizontal flags along with
 * the block.
 */
package com.teldavo.blacktech.content;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * A matter vessel: stores matter and spiritual energy, and shows on each face whether it touches
 * another vessel.
 */
public class MatterVesselBlock extends Block implements EntityBlock {
    /** The state property telling, per face, whether another vessel is beside it. */
    public static final Map<Direction, BooleanProperty> JOINED = Map.of(
            Direction.NORTH, BlockStateProperties.f_61368_,
            Direction.EAST, BlockStateProperties.f_61369_,
            Direction.SOUTH, BlockStateProperties.f_61370_,
            Direction.WEST, BlockStateProperties.f_61371_,
            Direction.UP, BlockStateProperties.f_61366_,
            Direction.DOWN, BlockStateProperties.f_61367_);

    private final int grade;

    public MatterVesselBlock(BlockBehaviour.Properties properties, int grade) {
        super(ImmortalBlocks.guarded(properties, grade));
        // The stored grade is clamped to the known grade count, while the unclamped grade goes to
        // ImmortalBlocks.guarded.
        this.grade = MachineGrades.Rules.clamp(grade, MachineGrades.count());
        BlockState state = f_49792_.m_61090_();
        // The default state starts with every face unjoined.
        for (BooleanProperty property : JOINED.values()) state = state.m_61124_(property, false);
        m_49959_(state);
    }

    /** The machine grade of this vessel, clamped to the known grades. */
    public int grade() {
        return grade;
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(BlockStateProperties.f_61368_, BlockStateProperties.f_61369_,
                BlockStateProperties.f_61370_, BlockStateProperties.f_61371_,
                BlockStateProperties.f_61366_, BlockStateProperties.f_61367_);
    }

    /** Which of this block's faces currently touch another vessel. */
    private static BlockState joined(BlockState state, BlockGetter level, BlockPos at) {
        for (Map.Entry<Direction, BooleanProperty> face : JOINED.entrySet()) {
            // Only vessels count as joined here. Ports join the matter wiring in MatterStore but
            // never set these flags.
            boolean near = level.m_8055_(at.m_121945_(face.getKey())).m_60734_() instanceof MatterVesselBlock;
            state = state.m_61124_(face.getValue(), near);
        }
        return state;
    }

    @Override public BlockState m_5573_(BlockPlaceContext context) {
        // Reading the real neighbours at placement shows a vessel's joins at once when it is
        // placed into a cluster.
        return joined(m_49966_(), context.m_43725_(), context.m_8083_());
    }

    @Override public void m_6402_(Level level, BlockPos at, BlockState state, LivingEntity by, ItemStack stack) {
        super.m_6402_(level, at, state, by, stack);
        // This and m_6807_ may both bump the counter for one placement, which is harmless because
        // Kept only checks for inequality.
        if (!level.m_5776_()) MatterStore.changed(level);
    }

    @Override public BlockState m_7417_(BlockState state, Direction face, BlockState near, LevelAccessor level, BlockPos at, BlockPos nearAt) {
        // Only the face the update names is rewritten, from the block of the neighbour state
        // passed in.
        return state.m_61124_(JOINED.get(face), near.m_60734_() instanceof MatterVesselBlock);
    }

    @Override public void m_6807_(BlockState state, Level level, BlockPos at, BlockState was, boolean moving) {
        super.m_6807_(state, level, at, was, moving);
        // The counter moves only when was.m_60713_ rejects this block, so flag-only state changes
        // do not force a rewalk.
        if (!was.m_60713_(state.m_60734_())) MatterStore.changed(level);
    }

    @Override public void m_6810_(BlockState state, Level level, BlockPos at, BlockState now, boolean moving) {
        super.m_6810_(state, level, at, now, moving);
        if (!now.m_60713_(state.m_60734_())) MatterStore.changed(level);
    }

    /** Opens the vessel's screen, unless the player holds a vessel item. */
    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos at, Player player, InteractionHand hand, BlockHitResult hit) {
        // Holding a vessel item returns PASS, so the click is not taken by the screen.
        if (player.m_21120_(hand).m_41720_() instanceof MatterVesselItem) return InteractionResult.PASS;
        // The client returns SUCCESS at once; the screen is opened only in the server branch
        // below.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer server
                && level.m_7702_(at) instanceof MatterVesselBlockEntity vessel) {
            NetworkHooks.openScreen(server, vessel, at);
        }
        return InteractionResult.CONSUME;
    }

    @Override public BlockEntity m_142194_(BlockPos at, BlockState state) {
        return new MatterVesselBlockEntity(at, state);
    }

    @Override public BlockState m_6843_(BlockState state, Rotation rotation) {
        BlockState result = state;
        // Each horizontal flag is copied from the original state to the face it rotates to.
        // Reading from state rather than result keeps earlier writes from being read back. The up
        // and down flags are untouched.
        for (Direction horizontal : Direction.Plane.HORIZONTAL) {
            result = result.m_61124_(JOINED.get(rotation.m_55954_(horizontal)),
                    state.m_61143_(JOINED.get(horizontal)));
        }
        return result;
    }

    @Override public BlockState m_6943_(BlockState state, Mirror mirror) {
        BlockState result = state;
        // Uses the same scheme as rotation, and faces the mirror maps to themselves keep their
        // value.
        for (Direction horizontal : Direction.Plane.HORIZONTAL) {
            result = result.m_61124_(JOINED.get(mirror.m_54848_(horizontal)),
                    state.m_61143_(JOINED.get(horizontal)));
        }
        return result;
    }
}
