// Stand-in for Minecraft's `SimpleContainer` (host): only the members this mod calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A plain list of item slots. */
public class SimpleContainer implements Container {
    private final int size;
    public final NonNullList<ItemStack> f_19147_; // items
    private final List<ContainerListener> listeners = new ArrayList<>();

    public SimpleContainer(int size) {
        this.size = size;
        this.f_19147_ = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    public SimpleContainer(ItemStack... stacks) {
        this(stacks.length);
        for (int i = 0; i < stacks.length; i++) f_19147_.set(i, stacks[i]);
    }

    public void m_19164_(ContainerListener listener) { listeners.add(listener); } // addListener

    public void m_19181_(ContainerListener listener) { listeners.remove(listener); } // removeListener

    @Override public int m_6643_() { return size; }

    @Override
    public boolean m_7983_() {
        for (ItemStack s : f_19147_) if (!s.m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < size ? f_19147_.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        if (slot < 0 || slot >= size || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = f_19147_.get(slot).m_41620_(amount);
        if (!taken.m_41619_()) m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        // An out-of-range slot gives an empty stack here, while the game's SimpleContainer indexes
        // its list directly and throws.
        if (slot < 0 || slot >= size) return ItemStack.f_41583_;
        ItemStack old = f_19147_.get(slot);
        f_19147_.set(slot, ItemStack.f_41583_);
        return old;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // An out-of-range slot is silently ignored here, while the game's SimpleContainer throws
        // on it.
        if (slot < 0 || slot >= size) return;
        f_19147_.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }

    @Override
    public void m_6596_() { // setChanged
        for (ContainerListener l : new ArrayList<>(listeners)) l.m_5757_(this);
    }

    @Override
    public boolean m_6542_(Player player) { return true; }

    @Override
    public void m_6211_() { // clearContent
        for (int i = 0; i < size; i++) f_19147_.set(i, ItemStack.f_41583_);
        m_6596_();
    }

    /** Puts as much of the stack as fits; returns what is left. */
    public ItemStack m_19173_(ItemStack stack) { // addItem
        ItemStack left = stack.m_41777_();
        for (int i = 0; i < size && !left.m_41619_(); i++) {
            ItemStack here = f_19147_.get(i);
            if (!here.m_41619_() && ItemStack.m_150942_(here, left)) {
                int room = Math.min(m_6893_(), here.m_41741_()) - here.m_41613_();
                int moved = Math.min(room, left.m_41613_());
                if (moved > 0) {
                    here.m_41769_(moved);
                    left.m_41774_(moved);
                }
            }
        }
        for (int i = 0; i < size && !left.m_41619_(); i++) {
            if (f_19147_.get(i).m_41619_()) {
                int moved = Math.min(left.m_41613_(), Math.min(m_6893_(), left.m_41741_()));
                f_19147_.set(i, left.m_41620_(moved));
            }
        }
        if (left.m_41613_() != stack.m_41613_()) m_6596_();
        return left;
    }

    public boolean m_19183_(ItemStack stack) { // canAddItem
        for (ItemStack here : f_19147_) {
            if (here.m_41619_()) return true;
            if (ItemStack.m_150942_(here, stack) && here.m_41613_() < here.m_41741_()) return true;
        }
        return false;
    }
}
