/*
 * A TURNED block state flag is added on top of the parent panel light. It is registered next to
 * the parent's properties and defaults to false. At placement it is chosen from the clicked face,
 * the player's horizontal direction and sneaking. Together with FACING it then picks one of two
 * prebuilt shape arrays.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A strip light that can be placed straight or turned across. Its shape follows the facing and the
 * turned flag.
 */
public class StripLightBlock extends PanelLightBlock {

    public static final BooleanProperty TURNED = BooleanProperty.m_61465_("turned");

    /**
     * Both arrays are built once from the two HallRules boxes. m_5940_ indexes them by a number
     * taken from FACING, so each array needs an entry for every value that number can take.
     */
    private static final VoxelShape[] STRAIGHT = shapes(HallRules.STRIP_BOX);
    private static final VoxelShape[] ACROSS = shapes(HallRules.STRIP_TURNED_BOX);

    public StripLightBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(m_49966_().m_61124_(TURNED, Boolean.FALSE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent's properties go in first so FACING stays available, and TURNED must be added
        // here or the default state and placement could not set it.
        super.m_7926_(builder);
        builder.m_61104_(TURNED);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape[] all = state.m_61143_(TURNED) ? ACROSS : STRAIGHT;
        return all[state.m_61143_(FACING).m_122411_()];
    }

    /** Sets the turned flag from the clicked face, the player's horizontal direction and sneaking. */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState state = super.m_5573_(context);
        // A null from the parent means placement is refused, and that is passed on unchanged.
        if (state == null) {
            return null;
        }
        boolean wall = context.m_43719_().m_122434_().m_122479_();
        boolean alongX = context.m_8125_().m_122434_() == Direction.Axis.X;
        // Placement with no player counts as not sneaking.
        boolean sneaking = context.m_43723_() != null && context.m_43723_().m_6144_();
        return state.m_61124_(TURNED, HallRules.stripTurned(wall, alongX, sneaking));
    }
}
