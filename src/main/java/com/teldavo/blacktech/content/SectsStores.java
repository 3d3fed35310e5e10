/*
 * Exposes the sects pack's reservoir stones as an IItemHandler that never changes them. of() first
 * matches the block entity by class name and checks that the pack is loaded. It then reads the
 * public stones field through a cached reflective Field and wraps the Container in InvWrapper and
 * ReadOnly. Because the class is named only as a string, nothing here links against the pack's
 * classes.
 */
package com.teldavo.blacktech.content;

import java.lang.reflect.Field;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;

/**
 * Read-only access to the sects pack's reservoir storage.
 *
 * The block entity is recognised by class name and its field is read by reflection, so this class
 * loads without the pack present.
 */
public final class SectsStores {

    /**
     * The name is compared exactly with getClass().getName(), so a subclass of the reservoir is
     * not recognised.
     */
    public static final String RESERVOIR = "com.teldavo.sectaddon.menu.ReservoirBlockEntity";
    /** The reservoir's public field holding its stones. */
    public static final String STONES = "stones";

    /**
     * The last block entity class seen and its stones field. They are shared statics written
     * together in of(), and the Field is reused while the class stays the same.
     */
    private static volatile Class<?> seenClass;
    private static volatile Field seenField;

    private SectsStores() {}

    /** A read-only handler onto the reservoir's stones (see {@link ReadOnly}), or null. Never throws:
     *  a changed block entity shape yields null. */
    public static IItemHandler of(BlockEntity be) {
        if (be == null || !RESERVOIR.equals(be.getClass().getName()) || !ModList.get().isLoaded("teldavo_sects")) {
            return null;
        }
        try {
            Field f = seenField;
            if (f == null || seenClass != be.getClass()) {
                // The field handle is cached and looked up again only when the class changes.
                f = be.getClass().getField(STONES);
                seenClass = be.getClass();
                seenField = f;
            }
            // Any value that is not a Container, including null, yields null on the next line.
            Object stones = f.get(be);
            return stones instanceof Container box ? new ReadOnly(new InvWrapper(box)) : null;
        } catch (ReflectiveOperationException | RuntimeException gone) {
            return null;
        }
    }

    /** True if this block entity is the sects pack's reservoir and the pack is loaded. */
    public static boolean reservoir(BlockEntity be) {
        // The same test as the guard in of(), but without reading the field.
        return be != null && RESERVOIR.equals(be.getClass().getName())
            && ModList.get().isLoaded("teldavo_sects");
    }

    /** An item handler that shows copies of the inner stacks and refuses every insert and extract. */
    static final class ReadOnly implements IItemHandler {
        private final IItemHandler inner;

        ReadOnly(IItemHandler inner) {
            this.inner = inner;
        }

        @Override
        public int getSlots() {
            return inner.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return inner.getStackInSlot(slot).m_41777_();
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // The whole stack is returned whatever simulate is, meaning nothing was inserted.
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Every extract returns this constant regardless of slot, amount or simulate.
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return inner.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // No stack is reported as acceptable in any slot.
            return false;
        }
    }
}
