/*
 * Defines a thin adapter plate that sits on one face of a host block and has no ticker. FACING
 * points away from the host, so host() steps to the opposite neighbour. That same rule picks the
 * collision shape, gates placement, and turns the plate to air when the host side changes and the
 * host no longer passes the check. Placing the plate, and removing it for a different block, both
 * call Wires.changed for every current in WireRules.CURRENTS. PowerAdapterBlockEntity is created
 * for each placed plate.
 */
package com.teldavo.blacktech.content;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The power adapter — a thin plate fastened to the face of a host block.
 *
 * <p>It needs a solid host behind it and drops when the host goes. Placing or removing it tells
 * every wire current to re-measure its networks. {@link PowerAdapterBlockEntity} is its block
 * entity; the block has no ticker.
 */
public class PowerAdapterBlock extends Block implements EntityBlock {

    /**
     * The direction the plate faces, pointing away from its host.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    /** The plate, in sixteenths of the host's face. */
    public static final int PLATE_FROM = 2;
    public static final int PLATE_TO = 14;
    /**
     * Plate depth in sixteenths of a block, measured from the host's face.
     */
    public static final int THICKNESS = 2;

    /**
     * Built once for all instances, with one shape for each facing.
     */
    private static final Map<Direction, VoxelShape> SHAPES = shapes();
    private final int grade;

    /** A power adapter at {@code grade}, clamped to the known grades. */
    public PowerAdapterBlock(BlockBehaviour.Properties properties, int grade) {
        // The unclamped grade goes to ImmortalBlocks.guarded; only the stored field is clamped.
        super(ImmortalBlocks.guarded(properties, grade));
        // Clamped so that grade() always falls within MachineGrades' known grades.
        this.grade = MachineGrades.Rules.clamp(grade, MachineGrades.count());
        // NORTH is only the default; placement always sets FACING from the clicked face.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    public int grade() {
        return grade;
    }

    private static Map<Direction, VoxelShape> shapes() {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        // For example, the NORTH plate spans x and y from 2 to 14 and z from 14 to 16, against the
        // host to its south.
        int a = PLATE_FROM, b = PLATE_TO, t = THICKNESS;
        // Each plate lies against its host, on the side opposite its facing.
        out.put(Direction.NORTH, m_49796_(a, a, 16 - t, b, b, 16));
        out.put(Direction.SOUTH, m_49796_(a, a, 0, b, b, t));
        out.put(Direction.WEST, m_49796_(16 - t, a, a, 16, b, b));
        out.put(Direction.EAST, m_49796_(0, a, a, t, b, b));
        out.put(Direction.UP, m_49796_(a, 0, a, b, t, b));
        out.put(Direction.DOWN, m_49796_(a, 16 - t, a, b, 16, b));
        return out;
    }

    /** The block the plate at {@code pos} is against: the neighbour opposite its facing. */
    public static BlockPos host(BlockPos pos, BlockState state) {
        // For example, FACING NORTH puts the host one block south, the same side the NORTH shape
        // hugs.
        return pos.m_121945_(state.m_61143_(FACING).m_122424_());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING is the only state property, so each plate has six states.
        builder.m_61104_(FACING);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same shape is returned for every context, from the table built once.
        return SHAPES.get(state.m_61143_(FACING));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Facing the clicked face, so the host is the block clicked on.
        BlockState state = m_49966_().m_61124_(FACING, context.m_43719_());
        // A null result here means the plate is not placed when the clicked block fails the host
        // check.
        return m_7898_(state, context.m_43725_(), context.m_8083_()) ? state : null;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockState host = level.m_8055_(host(pos, state));
        // Both checks are made on the host block behind the plate; the plate's own position is
        // never tested.
        return !host.m_60795_() && !host.m_278721_();
    }

    /** A plate whose host is gone turns to air. */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change on the host's side can remove the plate; changes to other neighbours fall
        // through to the default.
        if (direction == state.m_61143_(FACING).m_122424_() && !m_7898_(state, level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighbor, level, pos, neighborPos);
    }

    /**
     * Rotation turns the facing, and therefore the host side, together.
     */
    @Override
    public BlockState m_6843_(BlockState state, net.minecraft.world.level.block.Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation that the mirror gives for the current facing.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        // The superclass placement logic runs before the networks are told to re-measure.
        super.m_6807_(state, level, pos, oldState, moving);
        // A new plate may join a host to a network, so every current is measured again.
        for (int current = 0; current < WireRules.CURRENTS.size(); current++) {
            Wires.changed(level, current);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        super.m_6810_(state, level, pos, newState, moving);
        // Skipped when the block stays the same and only its state changes, such as a facing
        // change, so the networks are not re-measured then.
        if (!newState.m_60713_(state.m_60734_())) {
            // The plate is gone, so every current is measured again.
            for (int current = 0; current < WireRules.CURRENTS.size(); current++) {
                Wires.changed(level, current);
            }
        }
    }

    // --- Block entity -----------------------------------------------------------------------

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each plate gets its own block entity.
        return new PowerAdapterBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The adapter never ticks; its block entity is only created.
        return null;
    }
}
