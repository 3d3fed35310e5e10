// Stand-in for Minecraft's `ChestBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** The vanilla chest: a facing and a single/left/right half. */
public class ChestBlock extends Block {
    public static final DirectionProperty f_51478_ = BlockStateProperties.f_61374_; // FACING
    public static final EnumProperty<ChestType> f_51479_ = BlockStateProperties.f_61394_; // TYPE

    public ChestBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_51478_, f_51479_); }

    /** getConnectedDirection: toward the other half (a left half's partner is to its clockwise side). */
    public static Direction m_51584_(BlockState state) {
        Direction facing = state.m_61143_(f_51478_);
        return state.m_61143_(f_51479_) == ChestType.LEFT ? facing.m_122427_() : facing.m_122428_();
    }
}
