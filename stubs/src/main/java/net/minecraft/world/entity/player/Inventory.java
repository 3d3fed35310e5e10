// Stand-in for Minecraft's `Inventory` (host): only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 36 main slots (0-8 the hotbar), 4 armour slots and the offhand, as one container. */
public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_); // items
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_); // armor
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_); // offhand
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_; // selected
    public final Player f_35978_; // player

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public static int m_36059_() { return 9; } // getSelectionSize

    public ItemStack m_36056_() { // getSelected
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    public int m_36062_() { // getFreeSlot
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    public int m_36030_(ItemStack stack) { // findSlotMatchingItem
        for (int i = 0; i < f_35974_.size(); i++) {
            ItemStack here = f_35974_.get(i);
            if (!here.m_41619_() && ItemStack.m_150942_(stack, here)) return i;
        }
        return -1;
    }

    /** Adds the stack to matching stacks, then to free slots; shrinks it by what went in. */
    public boolean m_36054_(ItemStack stack) { // add
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            List<Integer> order = new java.util.ArrayList<>();
            if (pass == 0) order.add(f_35977_);
            for (int i = 0; i < f_35974_.size(); i++) order.add(i);
            order.add(-1); // offhand for merging
            for (int i : order) {
                if (stack.m_41619_()) break;
                ItemStack here = i < 0 ? f_35976_.get(0) : f_35974_.get(i);
                if (pass == 0) {
                    if (here.m_41619_() || !ItemStack.m_150942_(here, stack)) continue;
                    int room = Math.min(here.m_41741_(), m_6893_()) - here.m_41613_();
                    int moved = Math.min(room, stack.m_41613_());
                    if (moved > 0) {
                        here.m_41769_(moved);
                        stack.m_41774_(moved);
                    }
                } else if (i >= 0 && here.m_41619_()) {
                    f_35974_.set(i, stack.m_41620_(Math.min(stack.m_41613_(), Math.min(stack.m_41741_(), m_6893_()))));
                }
            }
        }
        return stack.m_41613_() < before;
    }

    /** Adds the stack; whatever does not fit is dropped at the player's feet. */
    public void m_150079_(ItemStack stack) { // placeItemBackInInventory
        m_36054_(stack);
        if (!stack.m_41619_()) f_35978_.m_36176_(stack, false);
    }

    public void m_36057_(ItemStack stack) { // removeItem(stack)
        for (NonNullList<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); i++)
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.f_41583_);
                    return;
                }
    }

    public boolean m_36063_(ItemStack stack) { // contains
        for (NonNullList<ItemStack> list : compartments)
            for (ItemStack here : list)
                if (!here.m_41619_() && ItemStack.m_150942_(here, stack)) return true;
        return false;
    }

    // ---- container: slots 0-35 main, 36-39 armour, 40 offhand ----

    private NonNullList<ItemStack> listOf(int slot) {
        if (slot < 36) return f_35974_;
        if (slot < 40) return f_35975_;
        return f_35976_;
    }

    private int indexIn(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    @Override public int m_6643_() { return 41; }

    @Override
    public boolean m_7983_() {
        for (NonNullList<ItemStack> list : compartments)
            for (ItemStack here : list) if (!here.m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        if (slot < 0 || slot >= 41) return ItemStack.f_41583_;
        return listOf(slot).get(indexIn(slot));
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        if (slot < 0 || slot >= 41) return ItemStack.f_41583_;
        ItemStack here = listOf(slot).get(indexIn(slot));
        if (here.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = here.m_41620_(amount);
        if (here.m_41619_()) listOf(slot).set(indexIn(slot), ItemStack.f_41583_);
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        if (slot < 0 || slot >= 41) return ItemStack.f_41583_;
        ItemStack here = listOf(slot).get(indexIn(slot));
        listOf(slot).set(indexIn(slot), ItemStack.f_41583_);
        return here;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < 0 || slot >= 41) return;
        listOf(slot).set(indexIn(slot), stack == null ? ItemStack.f_41583_ : stack);
    }

    /**
     * This does nothing here, unlike Minecraft, which counts each change of the inventory.
     */
    @Override public void m_6596_() {}

    /**
     * This stub accepts only the owning player while alive. Minecraft accepts any player within 8
     * blocks of the owner, as long as the owner is not removed.
     */
    @Override public boolean m_6542_(Player player) { return player == f_35978_ && f_35978_.m_6084_(); }

    @Override
    public void m_6211_() {
        for (NonNullList<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.f_41583_);
    }
}
