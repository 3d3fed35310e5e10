// Stand-in for Minecraft's `AbstractContainerMenu` (host): only the members this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * A menu: slots over containers, int data slots, the stack on the cursor, clicks and shift-moves.
 * Changes go to a synchronizer (the player's screen) on {@link #m_38946_()}.
 */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_(); // slots
    private final NonNullList<ItemStack> lastSlots = NonNullList.m_122779_();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<Integer> remoteData = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int f_38840_; // containerId
    private ItemStack carried = ItemStack.f_41583_;
    private ItemStack remoteCarried = ItemStack.f_41583_;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public MenuType<?> m_6772_() { // getType
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) { // stillValid
        return access.m_39299_((level, pos) -> level.m_8055_(pos).m_60713_(block)
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0, true);
    }

    protected static void m_38869_(Container container, int size) { // checkContainerSize
        if (container.m_6643_() < size) throw new IllegalArgumentException("Container size " + container.m_6643_() + " is smaller than expected " + size);
    }

    protected static void m_38886_(ContainerData data, int count) { // checkContainerDataCount
        if (data.m_6499_() < count) throw new IllegalArgumentException("Container data count " + data.m_6499_() + " is smaller than expected " + count);
    }

    protected Slot m_38897_(Slot slot) { // addSlot
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        return slot;
    }

    protected DataSlot m_38895_(DataSlot data) { // addDataSlot
        dataSlots.add(data);
        remoteData.add(0);
        return data;
    }

    protected void m_38884_(ContainerData data) { // addDataSlots
        for (int i = 0; i < data.m_6499_(); i++) m_38895_(DataSlot.m_39403_(data, i));
    }

    public Slot m_38853_(int index) { return f_38839_.get(index); } // getSlot

    public NonNullList<ItemStack> m_38927_() { // getItems
        NonNullList<ItemStack> out = NonNullList.m_122779_();
        for (Slot slot : f_38839_) out.add(slot.m_7993_());
        return out;
    }

    public void m_7511_(int index, int value) { dataSlots.get(index).m_6422_(value); } // setData

    public void m_182406_(int index, ItemStack stack) { f_38839_.get(index).m_5852_(stack); } // setItem (from server)

    public void m_150416_(ContainerSynchronizer synchronizer) { // setSynchronizer
        this.synchronizer = synchronizer;
        // This stub sends changes through broadcastChanges before the full send; Minecraft only
        // does the full send here.
        m_38946_();
        m_150429_();
    }

    /** Sends every slot, the carried stack and every data value. */
    public void m_150429_() { // sendAllDataToRemote
        for (int i = 0; i < f_38839_.size(); i++) lastSlots.set(i, f_38839_.get(i).m_7993_().m_41777_());
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = dataSlots.get(i).m_6501_();
            remoteData.set(i, data[i]);
        }
        remoteCarried = carried.m_41777_();
        if (synchronizer != null) synchronizer.m_142589_(this, m_38927_(), carried.m_41777_(), data);
    }

    /** Sends the slots, carried stack and data values that changed since the last call. */
    public void m_38946_() { // broadcastChanges
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack now = f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(lastSlots.get(i), now)) {
                ItemStack copy = now.m_41777_();
                lastSlots.set(i, copy);
                if (synchronizer != null) synchronizer.m_142074_(this, i, copy.m_41777_());
            }
        }
        if (!ItemStack.m_41728_(remoteCarried, carried)) {
            remoteCarried = carried.m_41777_();
            if (synchronizer != null) synchronizer.m_142529_(this, remoteCarried.m_41777_());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int now = dataSlots.get(i).m_6501_();
            if (remoteData.get(i) != now) {
                remoteData.set(i, now);
                if (synchronizer != null) synchronizer.m_142145_(this, i, now);
            }
        }
    }

    public abstract boolean m_6875_(Player player); // stillValid

    public abstract ItemStack m_7648_(Player player, int index); // quickMoveStack

    public boolean m_6366_(Player player, int id) { return false; } // clickMenuButton

    public void m_6199_(Container container) { m_38946_(); } // slotsChanged

    public boolean m_5882_(ItemStack stack, Slot slot) { return true; } // canTakeItemForPickAll

    public boolean m_5622_(Slot slot) { return true; } // canDragTo

    public ItemStack m_142621_() { return carried; } // getCarried

    public void m_142503_(ItemStack stack) { this.carried = stack == null ? ItemStack.f_41583_ : stack; } // setCarried

    /** When closed, the carried stack goes back to the player (or is dropped). */
    public void m_6877_(Player player) { // removed
        // This stub adds the carried stack to any player's inventory; Minecraft does this only for
        // a live, connected server player and drops the stack otherwise.
        if (!carried.m_41619_()) {
            player.m_150109_().m_150079_(carried);
            carried = ItemStack.f_41583_;
        }
    }

    protected void m_150411_(Player player, Container container) { // clearContainer
        // Items always go into the inventory here; Minecraft drops them when the player is dead or
        // disconnected.
        for (int i = 0; i < container.m_6643_(); i++) player.m_150109_().m_150079_(container.m_8016_(i));
    }

    /** A click on a slot (slotId -999 is outside the window). */
    public void m_150399_(int slotId, int button, ClickType type, Player player) { // clicked
        // QUICK_CRAFT (drag) and PICKUP_ALL (double-click) clicks do nothing in this stub;
        // Minecraft spreads the carried stack over the dragged slots or gathers matching stacks
        // onto the cursor.
        if (type == ClickType.QUICK_MOVE) {
            if (slotId < 0) return;
            Slot slot = f_38839_.get(slotId);
            if (!slot.m_8010_(player)) return;
            ItemStack moved = m_7648_(player, slotId);
            while (!moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved)) moved = m_7648_(player, slotId);
        } else if (type == ClickType.PICKUP) {
            if (slotId == -999) {
                if (!carried.m_41619_()) {
                    player.m_36176_(button == 0 ? carried : carried.m_41620_(1), true);
                    if (button == 0) carried = ItemStack.f_41583_;
                }
                return;
            }
            if (slotId < 0) return;
            Slot slot = f_38839_.get(slotId);
            // Item click overrides, such as bundles, are not consulted here as they are in
            // Minecraft.
            ItemStack here = slot.m_7993_();
            if (here.m_41619_()) {
                if (!carried.m_41619_()) {
                    int count = button == 0 ? carried.m_41613_() : 1;
                    carried = slot.m_150656_(carried, count);
                }
            } else if (slot.m_8010_(player)) {
                if (carried.m_41619_()) {
                    int count = button == 0 ? here.m_41613_() : (here.m_41613_() + 1) / 2;
                    slot.m_150641_(count, Integer.MAX_VALUE, player).ifPresent(taken -> {
                        carried = taken;
                        slot.m_142406_(player, taken);
                    });
                } else if (slot.m_5857_(carried)) {
                    if (ItemStack.m_150942_(here, carried)) {
                        carried = slot.m_150656_(carried, button == 0 ? carried.m_41613_() : 1);
                    } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                        ItemStack old = here;
                        slot.m_5852_(carried);
                        carried = old;
                        slot.m_142406_(player, old);
                    }
                } else if (ItemStack.m_150942_(here, carried)) {
                    int room = carried.m_41741_() - carried.m_41613_();
                    slot.m_150641_(here.m_41613_(), room, player).ifPresent(taken -> {
                        carried.m_41769_(taken.m_41613_());
                        slot.m_142406_(player, taken);
                    });
                }
            }
            slot.m_6654_();
        } else if (type == ClickType.SWAP) {
            if (slotId < 0) return;
            Slot slot = f_38839_.get(slotId);
            ItemStack held = player.m_150109_().m_8020_(button);
            ItemStack here = slot.m_7993_();
            if (held.m_41619_() && here.m_41619_()) return;
            if (!here.m_41619_() && !slot.m_8010_(player)) return;
            if (!held.m_41619_() && !slot.m_5857_(held)) return;
            player.m_150109_().m_6836_(button, here);
            // This stub places the whole held stack even past the slot's limit; Minecraft puts in
            // only what fits and keeps the rest in the hotbar.
            slot.m_5852_(held);
            if (!here.m_41619_()) slot.m_142406_(player, here);
        } else if (type == ClickType.THROW) {
            if (slotId < 0 || !carried.m_41619_()) return;
            Slot slot = f_38839_.get(slotId);
            int count = button == 0 ? 1 : slot.m_7993_().m_41613_();
            ItemStack thrown = slot.m_150647_(count, Integer.MAX_VALUE, player);
            if (!thrown.m_41619_()) player.m_36176_(thrown, true);
        } else if (type == ClickType.CLONE) {
            if (player.m_150110_().f_35937_ && carried.m_41619_() && slotId >= 0) {
                ItemStack here = f_38839_.get(slotId).m_7993_();
                if (!here.m_41619_()) carried = here.m_255036_(here.m_41741_());
            }
        }
    }

    /** Moves the stack into slots start..end-1 (backwards if reverse): first onto equal stacks, then into empty slots. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) { // moveItemStackTo
        boolean moved = false;
        if (stack.m_41753_()) {
            for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                ItemStack here = slot.m_7993_();
                if (!here.m_41619_() && ItemStack.m_150942_(stack, here)) {
                    int max = slot.m_5866_(here);
                    int total = here.m_41613_() + stack.m_41613_();
                    if (total <= max) {
                        stack.m_41764_(0);
                        here.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (here.m_41613_() < max) {
                        stack.m_41774_(max - here.m_41613_());
                        here.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
            }
        }
        if (!stack.m_41619_()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    int max = slot.m_5866_(stack);
                    slot.m_269060_(stack.m_41620_(Math.min(stack.m_41613_(), max)));
                    slot.m_6654_();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }
}
