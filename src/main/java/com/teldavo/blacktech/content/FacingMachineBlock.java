/*
 * Adds a placement-set facing and a working flag to MachineBlock's state. Both are registered in
 * the state definition and given the defaults north and not working in the constructor. Rotation
 * and mirroring turn the facing with the block. The static light and front helpers read the two
 * properties defensively, so they also work on states that lack them.
 */
package com.teldavo.blacktech.content;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * A {@link MachineBlock} with a facing, set on placement so the machine faces
 * the player, and a flag for whether it is working.
 */
public class FacingMachineBlock extends MachineBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /** Whether the machine is working, shown as its light level. */
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    /** How brightly a working machine shines. */
    public static final int LIGHT = 7;

    public FacingMachineBlock(BlockBehaviour.Properties properties,
            BiFunction<BlockPos, BlockState, MachineBlockEntity> entity) {
        // The shorter form passes a power of 0 to the full constructor.
        this(properties, entity, 0);
    }

    public FacingMachineBlock(BlockBehaviour.Properties properties,
            BiFunction<BlockPos, BlockState, MachineBlockEntity> entity, int power) {
        super(properties, entity, power);
        // The default state can set FACING and LIT only because the state definition hook below
        // has already registered them during the superclass constructor.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH).m_61124_(LIT, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Every state of this block carries both properties. light and front still check for them
        // because they may be handed any block's state.
        builder.m_61104_(FACING, LIT);
    }

    /** Placed facing the player: the opposite of the way the player looks. */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The facing is the reverse of the direction the placement context reports for the player.
        // Example: a player looking north places a machine facing south, its front toward them.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotation only turns FACING; LIT is carried over unchanged.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation the mirror gives for the current facing, so only
        // FACING changes.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    /** The light a machine should show in this state - zero when the state has
     * no LIT property or is not lit. */
    public static int light(BlockState state) {
        // Checking the property first avoids reading LIT from a state that has no such property.
        return state.m_61138_(LIT) && state.m_61143_(LIT) ? LIGHT : 0;
    }

    /** The face the machine points at, or north when it has no facing. */
    public static Direction front(BlockState state) {
        // Like light, this tolerates foreign states, falling back to north instead of failing.
        return state.m_61138_(FACING) ? state.m_61143_(FACING) : Direction.NORTH;
    }

}
