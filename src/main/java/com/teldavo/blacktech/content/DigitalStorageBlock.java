/*
 * Places the storage block in the world and routes player use into its store. A plain click with a
 * stack inserts that stack, an empty main hand opens the menu, and sneaking with a stack in the
 * main hand sweeps every matching inventory stack in. Placing or removing the block calls
 * DigitalStore.changed, and breaking a non-empty block in creative drops an item that carries its
 * data. Both use paths turn down storage and reader items so those get placed instead, and both
 * report the amount moved on the action bar.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.network.NetworkHooks;

public class DigitalStorageBlock extends Block implements EntityBlock {

    private final int grade;

    public DigitalStorageBlock(BlockBehaviour.Properties properties, int grade) {
        super(ImmortalBlocks.guarded(properties, grade));
        // The grade is clamped against MachineGrades.count(), while the properties passed to the
        // parent get the raw value.
        this.grade = MachineGrades.Rules.clamp(grade, MachineGrades.count());
    }

    /** The grade this block stands at. */
    public int grade() {
        return grade;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The entity reads the grade from this block's state when it is built, to size its share.
        return new DigitalStorageBlockEntity(pos, state);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.m_6807_(state, level, pos, oldState, moving);
        // Only a change of block type counts here, so a state change of the same block does not
        // call DigitalStore.changed.
        if (!oldState.m_60713_(state.m_60734_())) DigitalStore.changed(level);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        super.m_6810_(state, level, pos, newState, moving);
        if (!newState.m_60713_(state.m_60734_())) DigitalStore.changed(level);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Creative breaking drops nothing by default. So on the server, when the store holds
        // anything or the filter is set, an item carrying the entity's saved data is dropped
        // first. An empty block drops nothing extra.
        if (!level.m_5776_() && player.m_7500_()
                && level.m_7702_(pos) instanceof DigitalStorageBlockEntity block
                && (block.share().used() > 0 || !block.filter().getStackInSlot(0).m_41619_())) {
            ItemStack whole = new ItemStack(this);
            BlockItem.m_186338_(whole, block.m_58903_(), block.m_187482_());
            Block.m_49840_(level, pos, whole);
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        ItemStack held = player.m_21120_(hand);
        // Storage and reader items pass, so they are placed rather than inserted.
        if (setDown(held)) return InteractionResult.PASS;
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (!(level.m_7702_(pos) instanceof DigitalStorageBlockEntity block)) return InteractionResult.PASS;
        if (held.m_41619_()) {
            if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer server) {
                // The position written here is what the client-side DigitalStorageMenu constructor
                // reads back.
                NetworkHooks.openScreen(server, block, buffer -> buffer.m_130064_(pos));
            }
            // An empty off hand consumes the click without opening the screen, so the screen opens
            // once per click.
            return InteractionResult.CONSUME;
        }
        ItemStack left = block.store().insert(held, false);
        // The store returns what it could not take: holding 64 with 10 left over gives 54 moved,
        // and the hand keeps the 10.
        int moved = held.m_41613_() - left.m_41613_();
        player.m_21008_(hand, left);
        told(player, moved, held);
        return InteractionResult.CONSUME;
    }

    /**
     * Sneaking with a stack in the main hand on the block stores every
     * matching stack of the player's inventory, until the store is full.
     */
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        if (!player.m_6144_() || event.getHand() != InteractionHand.MAIN_HAND) return;
        ItemStack held = player.m_21205_();
        if (held.m_41619_() || setDown(held)) return;
        if (!(level.m_8055_(event.getPos()).m_60734_() instanceof DigitalStorageBlock)) return;
        // Canceled on both sides so the normal block use, which would insert only the held stack,
        // does not also run.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (level.m_5776_()) return;
        if (!(level.m_7702_(event.getPos()) instanceof DigitalStorageBlockEntity block)) return;
        // A one-item copy serves as the template, because the held stack itself may be emptied
        // when its slot is stored.
        ItemStack kind = held.m_255036_(1);
        DigitalStore store = block.store();
        Inventory inventory = player.m_150109_();
        int moved = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack there = inventory.m_8020_(slot);
            if (there.m_41619_() || !ItemStack.m_150942_(there, kind)) continue;
            ItemStack left = store.insert(there, false);
            moved += there.m_41613_() - left.m_41613_();
            inventory.m_6836_(slot, left);
            // Any leftover means the store took no more, so later slots are left alone.
            if (!left.m_41619_()) break;
        }
        told(player, moved, kind);
    }

    /** Items that are placed rather than stored when used on the block. */
    static boolean setDown(ItemStack held) {
        return held.m_41720_() instanceof DigitalStorageItem
                || held.m_41720_() instanceof AkashicReaderItem;
    }

    private static void told(Player player, int moved, ItemStack kind) {
        String ns = "teldavo_black_tech";
        // Zero moved, whether from a full store or a refused kind, shows the refusal line instead
        // of a count.
        Component line = moved > 0
                ? Component.m_237110_("message." + ns + ".digital_storage.stored",
                new Object[]{MachineMenu.figure(moved), kind.m_41786_()})
                : Component.m_237110_("message." + ns + ".digital_storage.refused", new Object[]{kind.m_41786_()});
        player.m_5661_(line, true);
    }

}
