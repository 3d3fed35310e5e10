/*
 * Defines a pipe block whose six side flags are always recomputed from its surroundings, plus a
 * per-dimension change counter. Placement and neighbour updates both go through joins, which
 * checks this pipe's own flap, then the neighbour: another pipe joins only if its facing flap is
 * open, a coal generator only on its exhaust side, and any other block entity only if it takes
 * fume or can receive energy on that face. Placing, removing or a neighbour change on the server
 * bumps the counter, so other code can compare changedAt with a count it saw earlier. An
 * empty-hand click opens the pipe entity's screen.
 */
package com.teldavo.blacktech.content;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.network.NetworkHooks;

/**
 * The flue pipe: a thin core that joins only toward what it serves.
 *
 * <p>A side joins another flue pipe open toward it, a coal generator that exhausts that
 * way, a block entity that takes fume there, or one that takes energy there, unless the
 * pipe's own flap on that side is closed.</p>
 */
public class FluePipeBlock extends PipeBlock implements EntityBlock {
    /** The core's half-width: a quarter-block cross. */
    public static final float APOTHEM = 2.0F / 16.0F;

    /** Per dimension, how many times pipes were placed, broken or rejoined there, so caches
     *  can tell when to rebuild. */
    private static final Map<ResourceKey<Level>, Long> CHANGES = new HashMap<>();

    /** The machine grade this pipe is made to. */
    private final int grade;

    public FluePipeBlock(BlockBehaviour.Properties properties, int grade) {
        // The core size goes to the parent pipe shape, and the properties pass through
        // ImmortalBlocks.guarded with the grade before use.
        super(APOTHEM, ImmortalBlocks.guarded(properties, grade));
        // The stored grade is what MachineGrades.Rules.clamp returns for the grade count, so
        // grade() may differ from the argument.
        this.grade = MachineGrades.Rules.clamp(grade, MachineGrades.count());
        // Every side starts unjoined.
        BlockState none = f_49792_.m_61090_();
        for (BooleanProperty side : f_55154_.values()) none = none.m_61124_(side, false);
        // This default is only a starting point; placement replaces it with joinedState.
        m_49959_(none);
    }

    /** The grade this pipe is made to. */
    public int grade() {
        return grade;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Declares the six side properties; joinedState sets one per side, so every property
        // f_55154_ yields must be declared here.
        builder.m_61104_(f_55148_, f_55149_, f_55150_, f_55151_, f_55152_, f_55153_);
    }

    /** Record on the server that pipes in {@code level} changed. */
    public static void changed(LevelAccessor level) {
        // Null accessors, client-side levels and accessors that are not full levels are skipped,
        // so only server changes count.
        if (level == null || level.m_5776_() || !(level instanceof Level world)) return;
        // merge starts a dimension at 1 and adds 1 after that; the map is static, so one count per
        // dimension key is shared by all pipes of every grade.
        CHANGES.merge(world.m_46472_(), 1L, Long::sum);
    }

    /** How many times pipes changed in this dimension. */
    public static long changedAt(Level level) {
        // A dimension with no recorded change, or a null level, reads 0; callers compare with a
        // remembered value rather than expecting a reset.
        return level == null ? 0L : CHANGES.getOrDefault(level.m_46472_(), 0L);
    }

    /**
     * Does the pipe at {@code pos} join toward {@code side}? Shared by placement and
     * neighbour updates, so the state always shows the joins that actually exist.
     */
    public static boolean joins(BlockGetter level, BlockPos pos, Direction side) {
        // This pipe's own closed flap wins before the neighbour is even looked at.
        if (closedAt(level, pos, side)) return false;
        BlockPos other = pos.m_121945_(side);
        BlockState state = level.m_8055_(other);
        if (state.m_60734_() instanceof FluePipeBlock) {
            // A closed flap on either side breaks the join.
            return opensTo(level, other, side.m_122424_());
        }
        // Each neighbour check uses the opposite side, the face pointing back at this pipe.
        if (state.m_60734_() instanceof CoalGeneratorBlock) {
            // A generator joins only on the side it exhausts from.
            return GeneratorRules.exhausts(side.m_122424_(), FacingMachineBlock.front(state));
        }
        // Fume is tried first, then energy; with no block entity at the neighbour both checks are
        // false.
        if (takesFume(level.m_7702_(other), side.m_122424_())) return true;
        return takesEnergy(level.m_7702_(other), side.m_122424_());
    }

    /** Is this face's flap closed? Only our own pipe entity can close one. */
    public static boolean closedAt(BlockGetter level, BlockPos pos, Direction side) {
        // The pattern match makes a missing or different block entity read as open.
        return level.m_7702_(pos) instanceof FluePipeBlockEntity pipe && pipe.closed(side);
    }

    /** Would the pipe at {@code pos} open toward {@code face}? True only for our own pipe
     *  whose flap on that face is open. */
    public static boolean opensTo(BlockGetter level, BlockPos pipe, Direction face) {
        // The block is checked first, so a pipe entity under some other block never counts.
        return level.m_8055_(pipe).m_60734_() instanceof FluePipeBlock
                && !closedAt(level, pipe, face);
    }

    public static boolean takesFume(BlockEntity entity, Direction face) {
        // A null entity or one that is not a FumeTaker fails the instanceof and returns false.
        return entity instanceof FumeTaker taker && taker.takesFume(face);
    }

    /** Whether the entity takes energy on this face. */
    public static boolean takesEnergy(BlockEntity entity, Direction face) {
        if (entity == null) return false;
        // Asks for the energy capability on that face; an absent capability becomes null and
        // counts as not taking energy, as does a storage that refuses to receive.
        IEnergyStorage storage = entity.getCapability(ForgeCapabilities.ENERGY, face).orElse(null);
        return storage != null && storage.canReceive();
    }

    /** Is this side joined in the state? */
    public static boolean joined(BlockState state, Direction side) {
        BooleanProperty property = f_55154_.get(side);
        return state.m_61138_(property) && state.m_61143_(property);
    }

    /** The joined state at {@code pos}, every side re-derived. */
    public BlockState joinedState(BlockGetter level, BlockPos pos) {
        BlockState state = m_49966_();
        for (Direction side : Direction.values()) {
            // Starts from the default state and overwrites all six sides, so nothing from an
            // earlier state carries over.
            state = state.m_61124_(f_55154_.get(side), joins(level, pos, side));
        }
        return state;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Placement derives every join at once from the world around the placed position.
        return joinedState(context.m_43725_(), context.m_8083_());
    }

    /**
     * Starting from the given state keeps the other five flags as they were.
     */
    @Override
    public BlockState m_7417_(BlockState state, Direction side, BlockState neighbour,
                              LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only the side that changed is re-derived here.
        return state.m_61124_(f_55154_.get(side), joins(level, pos, side));
    }

    /**
     * Receives a changed block and its position; after the super call, the server recomputes all
     * six sides and writes the state back only when it differs, since block states are shared
     * instances and != sees any changed flag.
     */
    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos,
                        Block block, BlockPos from, boolean moving) {
        super.m_6861_(state, level, pos, block, from, moving);
        if (level.m_5776_()) return;
        BlockState joined = joinedState(level, pos);
        if (joined != state) level.m_7731_(pos, joined, 3);
        // The counter is bumped on every such update, even when no join changed.
        changed(level);
    }

    /** A pipe placed or removed bumps the change counter. */
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        // Runs on both sides; changed ignores the client.
        super.m_6807_(state, level, pos, old, moving);
        changed(level);
    }

    /**
     * Removal bumps the counter too, so anything built over the old pipe network sees a newer
     * count.
     */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState now, boolean moving) {
        super.m_6810_(state, level, pos, now, moving);
        changed(level);
    }

    /**
     * Right-clicking the pipe with an empty hand opens its panel; with an item in hand the
     * click passes.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Any held item passes the click on, so item use is not swallowed by the pipe.
        if (!player.m_21120_(hand).m_41619_()) return InteractionResult.PASS;
        // The client reports success without opening anything; the server does the opening.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer server
                && level.m_7702_(pos) instanceof FluePipeBlockEntity pipe) {
            // Opens the pipe entity's menu for that player and sends the position along for the
            // client side.
            NetworkHooks.openScreen(server, pipe, pos);
        }
        // Consume is returned on the server even when no pipe entity is found.
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Every pipe gets its own entity, which holds the flaps that closedAt reads.
        return new FluePipeBlockEntity(pos, state);
    }

    /** How many sides this state joins. */
    public static int joinedSides(BlockState state) {
        // Counts set flags from the state alone, 0 to 6, without reading the world.
        int joined = 0;
        for (Direction side : Direction.values()) {
            if (joined(state, side)) joined++;
        }
        return joined;
    }
}
