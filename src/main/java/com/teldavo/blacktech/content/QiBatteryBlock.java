/*
 * A graded, facing battery block whose PART state, from 0 to 32, records its place in a
 * multi-block battery that GrandQiBattery forms and unforms. On placement it passes itself to
 * level.m_186460_. Its m_213897_ and m_6227_ both call GrandQiBattery.form, but only while PART is
 * 0. Removing a block with a nonzero PART calls GrandQiBattery.unform with that number.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The qi battery block.
 */
public class QiBatteryBlock extends FacingMachineBlock {

    /**
     * The Part.
     */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 32);

    private final int grade;

    /**
     * Instantiates a new Qi battery block.
     *
     * @param properties the properties
     * @param grade      the grade
     */
    public QiBatteryBlock(BlockBehaviour.Properties properties, int grade) {
        super(ImmortalBlocks.guarded(properties, grade), QiBatteryBlockEntity::new);
        this.grade = grade;
        // The default state has PART 0, the only value at which form is attempted.
        m_49959_(this.m_49966_().m_61124_(PART, 0));
    }

    @Override
    public int grade() {
        return grade;
    }

    /**
     * Part int.
     *
     * @param state the state
     * @return the int
     */
    public static int part(BlockState state) {
        // Falls back to 0 for a state without PART, so any state may be passed in.
        return state.m_61138_(PART) ? state.m_61143_(PART) : 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(PART);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.m_6807_(state, level, pos, old, moved);
        // Runs only when level.m_5776_() is false and old fails m_60713_ against this state's
        // block.
        if (!level.m_5776_() && !old.m_60713_(state.m_60734_())) {
            level.m_186460_(pos, this, 1);
        }
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (part(state) == 0) {
            GrandQiBattery.form(level, pos);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (!level.m_5776_() && part(state) == 0) {
            GrandQiBattery.form(level, pos);
        }
        // Passes the state that level.m_8055_ returns for pos instead of the incoming state, so
        // the parent sees any change form made at pos.
        return super.m_6227_(level.m_8055_(pos), level, pos, player, hand, hit);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // unform runs before the parent's handling, using the part number read from the old state;
        // a block with PART 0 never calls it.
        if (!level.m_5776_() && !state.m_60713_(newState.m_60734_()) && part(state) != 0) {
            GrandQiBattery.unform(level, pos, part(state));
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        BlockState turned = super.m_6843_(state, rotation);
        // A turned or mirrored block loses its part number and drops to 0, where form may run
        // again; Rotation.NONE keeps the parent's result untouched.
        return rotation == Rotation.NONE ? turned : turned.m_61124_(PART, 0);
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        BlockState turned = super.m_6943_(state, mirror);
        return mirror == Mirror.NONE ? turned : turned.m_61124_(PART, 0);
    }
}
