// Stand-in for Minecraft's `CropBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A crop growing through ages 0..7. */
public class CropBlock extends BushBlock {
    public static final IntegerProperty f_52244_ = BlockStateProperties.f_61409_; // AGE

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(m_7959_(), 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_52244_); }

    protected IntegerProperty m_7959_() { return f_52244_; } // getAgeProperty

    public int m_7419_() { return 7; } // getMaxAge

    protected int m_52305_(BlockState state) { return state.m_61143_(m_7959_()); } // getAge

    public BlockState m_52289_(int age) { return m_49966_().m_61124_(m_7959_(), age); } // getStateForAge

    public final boolean m_52307_(BlockState state) { return m_52305_(state) >= m_7419_(); } // isMaxAge

    /** getCloneItemStack: the seed item (the block's own item here). */
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) { return new ItemStack(this); }
}
