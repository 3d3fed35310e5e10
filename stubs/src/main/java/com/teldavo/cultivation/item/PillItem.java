// Replacement for the cultivation mod's `PillItem`: only the members this mod calls.
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A pill. A qi pill, once swallowed, refills the eater's qi sea by its qi amount. */
public class PillItem extends Item {
    private final long qiAmount;

    public PillItem(Item.Properties properties, long qiAmount) {
        super(properties);
        this.qiAmount = qiAmount;
    }

    /** The qi one pill restores; 0 for a pill that restores none. */
    public long qiAmount() {
        return qiAmount;
    }

    /** Swallowing the pill: a player's qi sea gains the pill's qi, and the pill is used up. */
    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity eater) { // finishUsingItem
        if (!level.m_5776_() && eater instanceof Player player && qiAmount > 0) { // isClientSide
            CultivationCapability.get(player).ifPresent(data -> data.setCurrentQi(data.getCurrentQi() + qiAmount));
        }
        stack.m_41774_(1); // shrink
        return stack;
    }
}
