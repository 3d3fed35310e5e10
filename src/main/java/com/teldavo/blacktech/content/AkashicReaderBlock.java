/*
 * Places a graded reader block that owns an AkashicReaderBlockEntity, gives it a per-tick ticker,
 * tells DigitalStore when a reader appears or goes away, drops the held drives when it is removed,
 * and opens the reader's menu on use. The grade passed in is clamped against
 * MachineGrades.count(), and the block entity reads it back to size its slots and its power rate.
 * To open the menu, the block writes the position and then the slot count into the buffer, the
 * order in which AkashicReaderMenu's buffer constructor reads them.
 */
package com.teldavo.blacktech.content;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * Akashic drive-reader block; its grade sets the reader's drive slots and power rate.
 */
public class AkashicReaderBlock extends Block implements EntityBlock {

    private final int grade;

    public AkashicReaderBlock(BlockBehaviour.Properties properties, int grade) {
        // ImmortalBlocks.guarded receives the grade as passed in, while the field below keeps the
        // clamped value.
        super(ImmortalBlocks.guarded(properties, grade));
        // The block entity's constructor reads this clamped value through grade() to size its slot
        // arrays, and rate() reads it on every call.
        this.grade = MachineGrades.Rules.clamp(grade, MachineGrades.count());
    }

    public int grade() {
        return grade;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new AkashicReaderBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // When level.m_5776_() holds, null is returned, so no ticker runs there.
        if (level.m_5776_()) return null;
        // Server-side only: the reader pushes its drives' charge to its neighbours each tick.
        return (lvl, pos, st, entity) -> {
            // The type check lets a ticker handed any other entity do nothing.
            if (entity instanceof AkashicReaderBlockEntity reader) reader.serverTick();
        };
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos,
                                  BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        // The network is told only when the old state's block differs from the new one, so a state
        // change of the same block is ignored.
        if (!old.m_60713_(state.m_60734_())) DigitalStore.changed(level);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos,
                                     BlockState now, boolean moving) {
        // This is the same block test as on placement: drives drop and the network is told only
        // when the block itself is replaced.
        if (!state.m_60713_(now.m_60734_())) {
            if (!level.m_5776_() && level.m_7702_(pos) instanceof AkashicReaderBlockEntity reader) {
                // takeAll flushes pending write-backs first, so each dropped copy carries its
                // drive's latest contents and charge.
                for (ItemStack drive : reader.takeAll()) {
                    Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(),
                            pos.m_123343_(), drive);
                }
            }
            // The network is told after the drives are taken, whatever level.m_5776_() returns.
            DigitalStore.changed(level);
        }
        // super runs last, after the block entity's drives have been read out.
        super.m_6810_(state, level, pos, now, moving);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                               Player player, InteractionHand hand,
                                               BlockHitResult hit) {
        // A block in the hand is placed, not used on the reader.
        ItemStack held = player.m_21120_(hand);
        if (held.m_41720_() instanceof BlockItem) return InteractionResult.PASS;
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        // Only the main hand opens the screen, but an off-hand use still returns CONSUME.
        if (hand == InteractionHand.MAIN_HAND
                && player instanceof ServerPlayer server
                && level.m_7702_(pos) instanceof AkashicReaderBlockEntity reader) {
            NetworkHooks.openScreen(server, reader, (Consumer<FriendlyByteBuf>) buffer -> {
                // The position goes first and the slot count second, because the client menu
                // constructor reads them in that order.
                buffer.m_130064_(pos);
                buffer.m_130130_(reader.driveSlots());
            });
        }
        return InteractionResult.CONSUME;
    }
}
