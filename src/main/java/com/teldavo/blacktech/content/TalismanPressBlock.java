/*
 * The talisman press block, one per grade: a facing machine whose entity is a
 * TalismanPressBlockEntity. Ticking, the screen, sneak-click feeding and lifting are the
 * machine's. The press learns its owner: the player who places it, and later whoever uses it, is
 * passed to learn(), which seals the first learner as owner and lets only the owner refresh the
 * qi ceiling and realm the press reads for its status and quality.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** 符箓压印机方块：放置者与使用者交给方块实体 learn()。 */
public class TalismanPressBlock extends FacingMachineBlock {

    public TalismanPressBlock(BlockBehaviour.Properties properties, int grade) {
        super(properties, TalismanPressBlockEntity::new, grade);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // The player who sets the press down is its first learner, and so its owner.
        if (!level.m_5776_() && placer instanceof Player player
                && level.m_7702_(pos) instanceof TalismanPressBlockEntity press) {
            press.learn(player);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Each use lets the owner's current qi ceiling and realm reach the press before the
        // machine handles the click; learn() ignores anyone else once the press has an owner.
        if (!level.m_5776_() && level.m_7702_(pos) instanceof TalismanPressBlockEntity press
                && !press.fried()) {
            press.learn(player);
        }
        return super.m_6227_(state, level, pos, player, hand, hit);
    }
}
