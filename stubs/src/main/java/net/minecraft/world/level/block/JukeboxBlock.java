// Stand-in for Minecraft's `JukeboxBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** The vanilla jukebox. */
public class JukeboxBlock extends Block {
    /**
     * Unlike Minecraft's jukebox, this stub has no block entity to hold a record.
     */
    public static final BooleanProperty f_54254_ = BlockStateProperties.f_61439_; // HAS_RECORD

    public JukeboxBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_54254_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_54254_); }
}
