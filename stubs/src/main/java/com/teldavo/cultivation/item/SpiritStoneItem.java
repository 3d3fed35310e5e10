// Replacement for the cultivation mod's `SpiritStoneItem`: only the members this mod calls.
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.ItemTier;

import net.minecraft.world.item.Item;

/** A spirit stone: solid qi of one tier; each stone holds a fixed amount of qi. */
public class SpiritStoneItem extends Item {
    private final ItemTier tier;
    private final long qiAmount;

    public SpiritStoneItem(Item.Properties properties, ItemTier tier, long qiAmount) {
        super(properties);
        this.tier = tier;
        this.qiAmount = qiAmount;
    }

    public ItemTier tier() {
        return tier;
    }

    /** The qi one stone holds. */
    public long qiAmount() {
        return qiAmount;
    }
}
