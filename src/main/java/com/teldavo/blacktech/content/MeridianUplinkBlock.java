/*
 * Is the block form of the meridian uplink. It keeps a grade limited to 0 to 4, and its shell
 * comes from ImmortalBlocks.guarded. When a player places it, that player's UUID is recorded as
 * the owner of the new block entity. Using it with an empty hand sends that player an action-bar
 * line of two figures read from the entity; any held item lets the item handle the click instead.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The meridian uplink block, in grades 0 to 4 ({@link ImmortalBlocks#guarded} makes the shell).
 * The player who places it becomes its owner.
 */
public class MeridianUplinkBlock extends Block implements EntityBlock {

    private final int grade;

    public MeridianUplinkBlock(BlockBehaviour.Properties properties, int grade) {
        super(ImmortalBlocks.guarded(properties, grade));
        // Grades outside 0 to 4 are clamped to the nearest end. The unclamped value is still what
        // the shell got.
        this.grade = Math.max(0, Math.min(4, grade));
    }

    public int grade() {
        return grade;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MeridianUplinkBlockEntity(pos, state);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                        @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only players become owners. Any other placer leaves the uplink unowned.
        if (placer instanceof Player p
                && level.m_7702_(pos) instanceof MeridianUplinkBlockEntity be) {
            be.own(p.m_20148_());
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                    Player player, InteractionHand hand,
                                    BlockHitResult hit) {
        // Only an empty hand reads the uplink; anything held is left to the item.
        if (!player.m_21120_(hand).m_41619_()) return InteractionResult.PASS;
        // The client reports success without reading anything. The message comes from the server's
        // block entity.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (level.m_7702_(pos) instanceof MeridianUplinkBlockEntity be) {
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_black_tech.meridian_uplink.heard",
                    MachineMenu.figure(be.storesHeard()),
                    MachineMenu.figure(be.hearing())), true);
        }
        // CONSUME is also returned when no uplink entity is found, so the click is never passed
        // on.
        return InteractionResult.CONSUME;
    }
}
