// Replacement for the cultivation mod's `RejuvenationPillItem`: only the members this mod calls.
package com.teldavo.cultivation.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A rejuvenation pill: heals the eater by a fixed amount of health. */
public class RejuvenationPillItem extends PillItem {
    private final float healing;

    public RejuvenationPillItem(Item.Properties properties, float healing) {
        super(properties, 0L);
        this.healing = healing;
    }

    /** Health one pill gives back. */
    public float healing() {
        return healing;
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity eater) { // finishUsingItem
        if (!level.m_5776_()) { // isClientSide
            eater.m_21153_(Math.min(eater.m_21233_(), eater.m_21223_() + healing)); // setHealth, getMaxHealth, getHealth
        }
        return super.m_5922_(stack, level, eater);
    }
}
