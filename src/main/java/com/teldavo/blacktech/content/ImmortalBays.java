/*
 * Keeps the input, output and satchel item handlers of one immortal block host and shares them
 * through static caches, so every caller of of() edits the same three handlers. Each handler is
 * built from the bay entries in the host's record. Its size comes from the installed rank of its
 * family and from what the tag already holds. Ledger-held hosts stay cached in BY_PLACE until
 * forget() drops them, while entity hosts are held only weakly.
 */
package com.teldavo.blacktech.content;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The three item bays (input, output, satchel) of an immortal block, kept in
 * the block's record tag.
 *
 * Every slot change is written straight back into the tag and the host is
 * marked changed, so the handler and the tag cannot drift apart.
 *
 * Each handler is the larger of what the installed rank allows and what the
 * tag already holds, so a lower rank never cuts off stored slots.
 */
public final class ImmortalBays {
    /**
     * Bays of block-entity hosts, keyed by the entity with weak keys. The bays reach their entity
     * through the holder, so they are held weakly too, or the key could never be collected.
     */
    private static final Map<Object, WeakReference<ImmortalBays>> BY_ENTITY = new WeakHashMap<>();

    /** Bays of ledger-held hosts, keyed by the holder's key. */
    private static final Map<Object, ImmortalBays> BY_PLACE = new HashMap<>();

    /**
     * Each write-back calls holder.data() again rather than reusing the tag from construction, so
     * edits always land in the host's current record.
     */
    private final ImmortalBlocks.Holder holder;
    public final ItemStackHandler in;
    public final ItemStackHandler out;
    public final ItemStackHandler satchel;

    private ImmortalBays(ImmortalBlocks.Holder holder) {
        // The holder must be set before the handlers are built, because restoring stacks below
        // already fires the write-back, which reads this field.
        this.holder = holder;
        CompoundTag data = holder.data();
        in = handler(data, ImmortalBlocks.BAY_IN, ImmortalRules.inputSlots(ImmortalBlocks.rank(data, "input_bay")));
        out = handler(data, ImmortalBlocks.BAY_OUT, ImmortalRules.outputSlots(ImmortalBlocks.rank(data, "output_bay")));
        satchel = handler(data, ImmortalBlocks.SATCHEL, ImmortalRules.satchelSlots(ImmortalBlocks.rank(data, "satchel")));
    }

    /**
     * The shared bays for a host. A cached entry is rebuilt when it has become
     * smaller than the installed ranks allow.
     */
    public static synchronized ImmortalBays of(ImmortalBlocks.Holder holder) {
        if (holder == null) return null;
        // A host with an entity is keyed weakly by that entity, so its entry goes away with the
        // entity; other hosts stay until forget() is called.
        boolean entity = holder.entity() != null;
        WeakReference<ImmortalBays> held = entity ? BY_ENTITY.get(holder.key()) : null;
        ImmortalBays bays = entity ? (held == null ? null : held.get()) : BY_PLACE.get(holder.key());
        // A rebuild happens only when a rank now allows more slots, or when no caller kept an
        // entity host's bays. The tag is kept in step with the old handlers, so the new ones start
        // with the same contents.
        if (bays == null || bays.stale()) {
            bays = new ImmortalBays(holder);
            if (entity) BY_ENTITY.put(holder.key(), new WeakReference<>(bays));
            else BY_PLACE.put(holder.key(), bays);
        }
        return bays;
    }

    /** Drops the cached bays of a ledger-held host. */
    public static synchronized void forget(Object key) {
        BY_PLACE.remove(key);
    }

    /** Whether any bay has fewer slots than its installed rank now allows. */
    private boolean stale() {
        CompoundTag data = holder.data();
        // Only a shortfall counts. A 9-slot input bay under a rank allowing 9 is kept, and an
        // upgrade allowing 18 makes 9 < 18 true, so of() rebuilds.
        return in.getSlots() < ImmortalRules.inputSlots(ImmortalBlocks.rank(data, "input_bay"))
                || out.getSlots() < ImmortalRules.outputSlots(ImmortalBlocks.rank(data, "output_bay"))
                || satchel.getSlots() < ImmortalRules.satchelSlots(ImmortalBlocks.rank(data, "satchel"));
    }

    private ItemStackHandler handler(CompoundTag data, String name, int slots) {
        // This handler only parses the stored tag; the bay that is returned is a separate handler
        // of the final size.
        ItemStackHandler read = new ItemStackHandler();
        if (data.m_128441_(name)) read.deserializeNBT(data.m_128469_(name));
        // A handler that was never deserialised has the default single slot;
        // that means "nothing stored", not "one slot".
        int size = Math.max(slots, read.getSlots() == 1 && !data.m_128441_(name) ? 0 : read.getSlots());
        ItemStackHandler bay = new ItemStackHandler(size) {
            @Override
            protected void onContentsChanged(int slot) {
                // The whole handler is written under the bay's name on every slot change, so the
                // tag always mirrors all slots.
                holder.data().m_128365_(name, serializeNBT());
                holder.changed();
            }
        };
        // The bound skips only the default slot of an unparsed handler when size is 0. Otherwise
        // size is at least the stored count, so every stored slot is copied.
        for (int i = 0; i < Math.min(size, read.getSlots()); i++) {
            ItemStack stack = read.getStackInSlot(i);
            if (!stack.m_41619_()) bay.setStackInSlot(i, stack.m_41777_());
        }
        // Write the tag now, even when every slot is empty.
        if (size > 0) data.m_128365_(name, bay.serializeNBT());
        return bay;
    }

    /** Whether any slot of any bay holds a stack. */
    public boolean holdsAny() {
        // Checks the bays in order and returns on the first occupied slot.
        for (ItemStackHandler bay : new ItemStackHandler[]{in, out, satchel}) {
            for (int i = 0; i < bay.getSlots(); i++) if (!bay.getStackInSlot(i).m_41619_()) return true;
        }
        return false;
    }
}
