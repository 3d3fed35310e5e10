// Stand-in for Minecraft's `ChestBlockEntity` (host): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A single chest's 27 slots, saved under "Items", opened as a three-row chest menu. */
public class ChestBlockEntity extends BaseContainerBlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(27, ItemStack.f_41583_);

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.f_58918_, pos, state); }

    @Override
    public int m_6643_() { return 27; } // getContainerSize

    @Override
    public boolean m_7983_() { // isEmpty
        for (ItemStack stack : items) if (!stack.m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < 27 ? items.get(slot) : ItemStack.f_41583_; } // getItem

    @Override
    public ItemStack m_7407_(int slot, int amount) { // removeItem
        if (slot < 0 || slot >= 27 || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = items.get(slot).m_41620_(amount);
        if (!taken.m_41619_()) m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) { // removeItemNoUpdate
        if (slot < 0 || slot >= 27) return ItemStack.f_41583_;
        ItemStack old = items.get(slot);
        items.set(slot, ItemStack.f_41583_);
        return old;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) { // setItem
        if (slot < 0 || slot >= 27) return;
        items.set(slot, stack);
        if (stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }

    @Override
    public void m_6211_() { // clearContent
        for (int i = 0; i < 27; i++) items.set(i, ItemStack.f_41583_);
    }

    @Override
    public void m_142466_(CompoundTag tag) { // load
        super.m_142466_(tag);
        // Any LootTable key in the tag is ignored here, unlike Minecraft's chest, which reads the
        // loot table and then skips loading the items.
        for (int i = 0; i < 27; i++) items.set(i, ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag, items);
    }

    @Override
    protected void m_183515_(CompoundTag tag) { // saveAdditional
        super.m_183515_(tag);
        ContainerHelper.m_18973_(tag, items);
    }

    @Override
    protected Component m_6820_() { return Component.m_237115_("container.chest"); } // getDefaultName

    @Override
    protected AbstractContainerMenu m_6555_(int id, Inventory inventory) { return ChestMenu.m_39237_(id, inventory, this); } // createMenu
}
