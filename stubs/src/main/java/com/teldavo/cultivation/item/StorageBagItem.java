// Replacement for the cultivation mod's `StorageBagItem`: only the members this mod calls.
package com.teldavo.cultivation.item;

import net.minecraft.world.item.Item;

/** A storage bag: an item that holds other items inside (the mod only needs to recognise it). */
public class StorageBagItem extends Item {
    private final int slots;

    public StorageBagItem(Item.Properties properties, int slots) {
        super(properties);
        this.slots = slots;
    }

    /** How many stacks the bag holds. */
    public int slots() {
        return slots;
    }
}
